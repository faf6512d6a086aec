package com.selvavel.cloudsensor.model;

/**
 * The platform's managed object of this phone. Written as the source of events and measurements
 * ({"id": 123}); read by Gson from a managed object, whose string id parses into the int.
 */
public class Device {

    private int id;

    private String name;

    public Device(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
