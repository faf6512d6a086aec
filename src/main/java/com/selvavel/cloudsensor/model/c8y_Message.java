package com.selvavel.cloudsensor.model;

/**
 * POJO for operation fragment c8y_Message
 */
public class c8y_Message {

    private String text;

    public String getText() {
        return text;
    }
}
