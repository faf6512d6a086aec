package unnamed;

/**
 * Make the origin global, so all sensors, services and activities can make reference to it
 * 
 *
 */
public enum Origin {
    INSTANCE;
    /**
     * Starts at zero on all three axes; package-private.
     */
    AxisValues origin = new AxisValues(0d, 0d, 0d);
}
