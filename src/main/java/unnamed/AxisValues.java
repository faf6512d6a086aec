package unnamed;

/**
 * One three-axis reading. Single-value sensors use x only.
 */
public class AxisValues {
    public double x, y, z;

    public AxisValues(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
