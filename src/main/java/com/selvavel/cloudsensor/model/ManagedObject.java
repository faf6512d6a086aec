/*
 * Holds a time, type and source device plus a collection of fragment objects, which
 * ManagedObjectSerializer turns into JSON.
 */
package com.selvavel.cloudsensor.model;

import java.util.Collection;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Base class for objects sent to the platform, such as Event
 */
public class ManagedObject {
    /**
     * This stays null until setFragments is called. It holds only the map's values, so the keys
     * given there are dropped and the serializer derives each name from the object itself.
     */
    private Collection<Object> fragments;
    private Device source;
    private DateTime time;
    private String type;

    public ManagedObject(DateTime time, String type, Device source) {
        this.time = time;
        this.type = type;
        this.source = source;
    }

    public Collection<Object> getFragments() {
        return fragments;
    }

    public Device getSource() {
        return source;
    }

    public DateTime getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public void setFragments(Map<String, Object> objectHashMap) {
        this.fragments = objectHashMap.values();
    }

    public void setSource(Device source) {
        this.source = source;
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}
