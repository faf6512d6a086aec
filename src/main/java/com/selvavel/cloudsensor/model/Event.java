package com.selvavel.cloudsensor.model;

import org.joda.time.DateTime;

/**
 * An event sent to the platform: a managed object with a text.
 */
public class Event extends ManagedObject {

    private String text;

    public Event(DateTime time, String type, Device source, String text) {
        super(time, type, source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
