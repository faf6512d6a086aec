package com.selvavel.cloudsensor.model;

/**
 * Settings parsed from a c8y_Configuration text.
 */
public class Configuration {

    /**
     * Interval of sensor data updates, in milliseconds.
     */
    private int updateInterval;

    public int getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }
}
