package com.selvavel.cloudsensor.model;

import java.util.HashMap;

import com.google.gson.annotations.Expose;

/**
 * Class with measurements of sensors
 */
public class Measurement {
    /**
     * Enum with Fragment names used in Platform to plot data
     */
    public static enum FragmentName {
        /**
         * toString returns these names, which ManagedObjectSerializer uses as JSON keys, so
         * renaming one changes the data sent.
         */
        LUXOMETER("c8y_Luxometer"),
        SIMPLE_KEYS("c8y_SimpleKeys"),
        IR_TEMP("c8y_IRTemp"),
        HUMIDITY("c8y_Humidity"),
        GYROSCOPE("c8y_Gyroscope"),
        COMPASS("c8y_Compass"),
        BAROMETER("c8y_Barometer"),
        AMBIENT_TEMP("c8y_AmbientTemp"),
        ACCELERATION("c8y_Acceleration"),
        WIFI_SIGNAL_STRENGHT("c8y_SignalStrengthWifi"),
        MOBILE_NETWORK_SIGNAL_STRENGHT("c8y_SignalStrength");


        private final String name;

        private FragmentName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * name of the fragment this measurement belongs to
     */
    @Expose(serialize = false)
    private FragmentName fragmentName;

    /**
     * name of device
     */
    @Expose(serialize = false)
    private final String device;

    /**
     * prefix of the keys of the measurement values
     */
    @Expose(serialize = false)
    private final String legend;


    /**
     * threshold value of the measurement
     */
    @Expose(serialize = false)
    private final double threshold;

    /**
     * hash map with device measurements
     */
    private HashMap<String, MeasurementValue> measurementValueHashMap;

    /**
     * The device decides the fragment key. Only "smartphone" keeps the plain name, and a null
     * device makes serialization throw.
     */
    public Measurement(FragmentName fragmentName, String legend, String device,
                       double threshold) {
        this.fragmentName = fragmentName;
        this.device = device;
        this.legend = legend;
        this.threshold = threshold;

        measurementValueHashMap = new HashMap<String, MeasurementValue>();
    }

    /**
     * add single measurement to the list
     *
     * @param value measurement
     */
    public void addValue(MeasurementValue value) {
        // The key is the legend alone, so a second call replaces the first value.
        this.measurementValueHashMap.put(legend, value);
    }

    /**
     * add single measurement and label to the list
     *
     * @param label label of measurement to add
     * @param value measurement to add
     */
    public void addValue(String label, MeasurementValue value) {
        // The key is the legend followed by the label, e.g. legend "temp" with label "Min" gives
        // "tempMin". Label "X" collides with addXValue.
        this.measurementValueHashMap.put(legend + label, value);
    }

    /**
     * add single x measurement to the list
     *
     * @param value measurement
     */
    public void addXValue(MeasurementValue value) {
        // For example, legend "gyro" gives key "gyroX". The same rule applies to Y and Z.
        this.measurementValueHashMap.put(legend + "X", value);
    }

    /**
     * add single y measurement to the list
     *
     * @param value measurement
     */
    public void addYValue(MeasurementValue value) {
        this.measurementValueHashMap.put(legend + "Y", value);
    }

    /**
     * add single z measurement to the list
     *
     * @param value measurement
     */
    public void addZValue(MeasurementValue value) {
        this.measurementValueHashMap.put(legend + "Z", value);
    }

    /**
     * Equality uses only legend, device and fragment name. Threshold and stored values are
     * ignored, so two measurements with different readings are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Measurement that = (Measurement) o;

        if (legend != null ? !legend.equals(that.legend) : that.legend != null) {
            return false;
        }
        if (device != null ? !device.equals(that.device) : that.device != null) {
            return false;
        }
        if (fragmentName != that.fragmentName) {
            return false;
        }

        return true;
    }

    public String getDevice() {
        return device;
    }

    public FragmentName getFragmentName() {
        return fragmentName;
    }

    /**
     * This is the live map, so changes here alter what gets serialized.
     */
    public HashMap<String, MeasurementValue> getMeasurementValueHashMap() {
        return measurementValueHashMap;
    }

    public double getThreshold() {
        return threshold;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal measurements hash alike. Keep
        // both in step.
        int result = legend != null ? legend.hashCode() : 0;
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (fragmentName != null ? fragmentName.hashCode() : 0);
        return result;
    }
}
