package com.selvavel.cloudsensor.model;

/**
 * One measured value with its unit, written as {"value": 21.5, "unit": "C"}.
 */
public class MeasurementValue {

    private Number value;

    private String unit;

    public MeasurementValue(Number value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public Number getValue() {
        return value;
    }
}
