/*
 * Relay fragment holding an id and a state that is stored as the enum but read and written as
 * text.
 */
package com.selvavel.cloudsensor.model;

/**
 * POJO for operation fragment c8y_Relay
 */
public class c8y_Relay {
    private int id;

    private RelayStateEnum relayState;

    public int getId() {
        return id;
    }

    public String getRelayState() {
        return relayState == null ? null : relayState.getState();
    }

    public RelayStateEnum getRelayStateEnum() {
        return relayState;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRelayState(String relayState) {
        // Null or empty input keeps the current state, while unknown text such as "open" sets it
        // to null.
        if (relayState != null && !relayState.isEmpty()) {
            this.relayState = RelayStateEnum.getRelayStateEnumByState(relayState);
        }
    }
}
