/*
 * Callbacks for unregistering and for reporting device status or disconnection.
 */
package unnamed;

public interface DeviceViewListener {

    void unregister();

    void onDeviceStatus(DeviceStatus status);

    void onDeviceDisconnected();
}
