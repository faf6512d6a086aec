/*
 * Represents a scan result card whose title is fixed and whose subtitle and signal strength are
 * read from the wrapped scanned device.
 */
package unnamed;

public class SensorTagScanResult extends CardItem {

    private ScannedDevice sensorTag;


    @Override
    public String getTitle() {
        return "Sensor Tag";
    }

    public void setSensorTag(ScannedDevice sensorTag) {
        this.sensorTag = sensorTag;
    }

    @Override
    public String getSubtitle() {
        return sensorTag!=null ? sensorTag.getDevice().getAddress() : null;
    }

    public int getRssi(){
        // -1 marks a result with no device set.
        return sensorTag!=null ? sensorTag.getRssi() : -1;

    }

    public ScannedDevice getSensorTag() {
        return sensorTag;
    }
}
