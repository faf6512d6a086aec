/*
 * Callback that receives the scan result the user picked from the list.
 */
package unnamed;

public interface SensorTagSelectionListener {

    void onSensorTagSelected(SensorTagScanResult selectedSensorTag);
}
