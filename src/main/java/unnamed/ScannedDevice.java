/*
 * Pairs a Bluetooth device found in a scan with its signal strength; the device is fixed, while
 * setRssi lets a later scan result replace the reading.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {

    private BluetoothDevice device;
    private int rssi;

    public ScannedDevice(BluetoothDevice dev, int rssi) {
        device = dev;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
