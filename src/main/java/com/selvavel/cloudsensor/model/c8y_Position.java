package com.selvavel.cloudsensor.model;

/**
 * POJO for fragment c8y_Position: latitude, longitude and altitude.
 */
public class c8y_Position {

    private double lat;

    private double lng;

    private double alt;

    public c8y_Position() {
    }

    public c8y_Position(double lat, double lng, double alt) {
        this.lat = lat;
        this.lng = lng;
        this.alt = alt;
    }
}
