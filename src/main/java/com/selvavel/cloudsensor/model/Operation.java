/*
 * Plain holder for an operation that OperationDeserializer reads from JSON and OperationSerializer
 * writes back. The fragment is kept as a plain Object, and its class decides the JSON key it is
 * written under.
 */
package com.selvavel.cloudsensor.model;

import org.joda.time.DateTime;

/**
 * POJO for operations
 */
public class Operation {
    /**
     * These are the known status strings, but setStatus accepts any string and does not check it
     * against them.
     */
    public static final String EXECUTING = "EXECUTING";

    public static final String PENDING = "PENDING";

    public static final String FAILED = "FAILED";

    public static final String SUCCESSFUL = "SUCCESSFUL";

    private DateTime creationTime;

    private int deviceId;

    private String deviceName;

    private Object fragment;

    /**
     * Ids are ints and stay 0 when the JSON has no id.
     */
    private int id;

    private String self;

    private String status;

    public Operation() {
    }

    public DateTime getCreationTime() {
        return creationTime;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Object getFragment() {
        return fragment;
    }

    public String getFragmentName() {
        // The simple class name doubles as the JSON key, so a c8y_Relay fragment gives
        // "c8y_Relay", the same key the deserializer looks for.
        return fragment == null ? null : fragment.getClass().getSimpleName();
    }

    public int getId() {
        return id;
    }

    public String getSelf() {
        return self;
    }

    public String getStatus() {
        return status;
    }

    public void setCreationTime(DateTime creationTime) {
        this.creationTime = creationTime;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setFragment(Object fragment) {
        this.fragment = fragment;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
