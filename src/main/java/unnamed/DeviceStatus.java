/*
 * Holds the card data for one entry of the device list. Besides the inherited title and subtitle,
 * it keeps the two button labels, whether the entry counts as a connected device, and its
 * Bluetooth device.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public class DeviceStatus extends CardItem {
    /**
     * Starts false; the adapter treats a false value as the phone entry when it chooses the icon
     * and the left-button action.
     */
    private boolean connected = false;

    private String rightButtonText;
    private String leftButtonText;
    private BluetoothDevice device;

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setRightButtonText(String rightButtonText) {
        this.rightButtonText = rightButtonText;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getRightButtonText() {
        return rightButtonText;
    }

    public void setLeftButtonText(String leftButtonText) {
        this.leftButtonText = leftButtonText;
    }

    public String getLeftButtonText() {
        return leftButtonText;
    }

    /**
     * The Bluetooth device of this card; null for the phone card.
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }
}
