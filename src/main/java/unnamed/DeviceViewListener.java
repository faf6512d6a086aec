package unnamed;

public interface DeviceViewListener {

    void retryConnection();

    void onDeviceStatus(DeviceStatus status);

    void onDeviceDisconnected();
}
