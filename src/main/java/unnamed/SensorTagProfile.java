package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.selvavel.cloudsensor.ble.common.BluetoothLeService;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.HashMap;
import java.util.Map;

/**
 * A SensorLogger for one GATT service of the SensorTag. BluetoothLeService hands it the events of
 * its characteristics; its measurements are named sensor://CC2650_SensorTag/...
 */
public abstract class SensorTagProfile extends SensorLogger {
    /** Source id of every SensorTag measurement. */
    public static final String SOURCE_ID = "CC2650_SensorTag";

    protected BluetoothGattService gattService;
    protected BluetoothGattCharacteristic dataCharacteristic;
    protected BluetoothGattCharacteristic configCharacteristic;
    protected BluetoothGattCharacteristic periodCharacteristic;
    protected BluetoothLeService bleService;
    protected BluetoothDevice device;
    protected boolean active;
    protected boolean notificationsEnabled;
    /** Graph points of the latest readings. */
    protected LineGraphSeries<DataPoint> dataStore = new LineGraphSeries<DataPoint>();

    public SensorTagProfile(Context context, BluetoothDevice device, BluetoothGattService service, BluetoothLeService bleService) {
        super(context);
        this.device = device;
        this.gattService = service;
        this.bleService = bleService;
    }

    /** A notification of one of the service's characteristics; the value is on ch. */
    public void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic ch) {
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic ch) {
    }

    /** The profile's screen shows: notifications on (unless they already are). */
    public void onActivated() {
        if (!notificationsEnabled) {
            enableNotifications();
        }
        active = true;
    }

    /** The profile's screen is hidden: notifications off. */
    public void onDeactivated() {
        disableNotifications();
        active = false;
    }

    /** Switches the sensor on (config 0x01) and then its data notifications. */
    public void enableNotifications() {
        switchSensor(true);
    }

    /** Switches the sensor off (config 0x00) and then its data notifications. */
    public void disableNotifications() {
        switchSensor(false);
    }

    private void switchSensor(boolean on) {
        int status;
        if (configCharacteristic != null) {
            status = bleService.writeCharacteristic(configCharacteristic, new byte[]{(byte) (on ? 0x01 : 0x00)});
            if (status != BluetoothGatt.GATT_SUCCESS) Logger.error(getClass().getSimpleName(), "Sensor config failed: " + configCharacteristic.getUuid() + " Error: " + status);
        }
        status = bleService.setCharacteristicNotification(dataCharacteristic, on);
        if (status != BluetoothGatt.GATT_SUCCESS) Logger.error(getClass().getSimpleName(), "Sensor notification switch failed. Error: " + status);
        notificationsEnabled = on;
    }

    /** The characteristic whose notifications carry this profile's readings (null if absent). */
    public BluetoothGattCharacteristic getDataCharacteristic() {
        return dataCharacteristic;
    }

    /** @return the icon text (a sensor_icon_* string, shown in the icon font) */
    public String getIcon() {
        return getIconName();
    }

    protected abstract String getIconName();

    /** Gives the SensorTag time between GATT operations. */
    protected void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The readings as text, keyed by value name; empty for profiles without text values. */
    public Map<String, String> getStringValues() {
        return new HashMap<String, String>();
    }

    /** Short name of the profile's value. */
    public String getKey() {
        return getClass().getSimpleName();
    }

    /** Notification period the profile wants, in ms (the SensorTag's default is 1 s). */
    public int getUpdateInterval() {
        return 1000;
    }

    /** @return the current measurements keyed by toSensorUri, or null when the profile has none */
    public abstract Map<String, Object> getMeasurements();

    @Override
    public Map<String, Object> getValueMap() {
        return getMeasurements();
    }

    @Override
    protected String getLabel() {
        return UuidNames.nameFor(gattService.getUuid());
    }

    /** -1: CloudProfile applies its default threshold, a 2% relative change. */
    @Override
    public double getInterval() {
        return -1;
    }

    @Override
    public String getSourceId() {
        return SOURCE_ID;
    }
}
