/*
 * Two relay states whose text equals their constant name, with a lookup from that text.
 */
package com.selvavel.cloudsensor.model;

public enum RelayStateEnum {
    OPEN("OPEN"),

    CLOSED("CLOSED");

    private final String state;

    RelayStateEnum(String state) {
        this.state = state;
    }

    /**
     * The match is exact and case-sensitive: "OPEN" gives OPEN, while "open" or null gives null.
     */
    public static RelayStateEnum getRelayStateEnumByState(String state) {
        for (RelayStateEnum relay : RelayStateEnum.values()) {
            if (relay.getState().equals(state)) {
                return relay;
            }
        }
        return null;
    }

    public String getState() {
        return this.state;
    }
}
