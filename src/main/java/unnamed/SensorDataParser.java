package unnamed;

/**
 * Turns the raw bytes of a SensorTag (CC2650) notification into values, by the data formats TI
 * documents for the CC2650 sensors. Multi-byte values are little-endian.
 */
public enum SensorDataParser {

    /**
     * Two bytes (OPT3001): 4-bit exponent e and 12-bit mantissa m, lux = m * 0.01 * 2^e. In x.
     */
    LUXOMETER {
        @Override
        public AxisValues parse(byte[] value) {
            int raw = unsigned16(value, 0);
            int mantissa = raw & 0x0FFF;
            int exponent = (raw & 0xF000) >> 12;
            return new AxisValues(mantissa * (0.01 * Math.pow(2, exponent)), 0, 0);
        }
    },

    /** Gyroscope, bytes 0-5 of the 18-byte movement data: +-250 deg/s, deg/s = raw * 500 / 65536. */
    MOVEMENT_GYRO {
        @Override
        public AxisValues parse(byte[] value) {
            return axes(value, 0, 500.0 / 65536.0);
        }
    },

    /**
     * Accelerometer, bytes 6-11 of the movement data. Byte 1 of the config that MovementProfile
     * writes is 0, which selects the 2 G range: G = raw / (32768 / 2).
     */
    MOVEMENT_ACC {
        @Override
        public AxisValues parse(byte[] value) {
            return axes(value, 6, 2.0 / 32768.0);
        }
    },

    /** Magnetometer, bytes 12-17 of the movement data: uT = raw * 4912 / 32768. */
    MOVEMENT_MAG {
        @Override
        public AxisValues parse(byte[] value) {
            return axes(value, 12, 4912.0 / 32768.0);
        }
    };

    /** @return the reading in the sensor's unit; single values are in x */
    public abstract AxisValues parse(byte[] value);

    private static int unsigned16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }

    private static int signed16(byte[] value, int offset) {
        return (short) unsigned16(value, offset);
    }

    /** Three signed 16-bit values starting at offset, each multiplied by scale. */
    private static AxisValues axes(byte[] value, int offset, double scale) {
        return new AxisValues(
                signed16(value, offset) * scale,
                signed16(value, offset + 2) * scale,
                signed16(value, offset + 4) * scale);
    }
}
