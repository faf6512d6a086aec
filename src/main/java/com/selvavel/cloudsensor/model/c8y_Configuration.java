package com.selvavel.cloudsensor.model;

import java.io.Serializable;

/**
 * POJO for fragment c8y_Configuration, e.g. {"config": "interval=60000"}. Serializable, as it
 * travels as an Intent extra.
 */
public class c8y_Configuration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String config;

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
