/*
 * Maps Android BluetoothGatt status codes to readable labels for display or logging.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Map;

public class GattStatusCodes {
    /**
     * The static block fills this map once when the class loads; get returns null for any status
     * code not listed, so callers need a fallback for other values.
     */
    public final static Map<Integer, String> statusMessages = new HashMap<Integer, String>();
    static {
        statusMessages.put(BluetoothGatt.GATT_SUCCESS, "GATT Success");
        statusMessages.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, "GATT Read Not Permitted");
        statusMessages.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, "GATT Write Not Permitted");
        statusMessages.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, "GATT Insufficient Authentication");
        statusMessages.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, "GATT Request Not Supported");
        statusMessages.put(BluetoothGatt.GATT_INVALID_OFFSET, "GATT Invalid Offset");
        statusMessages.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, "GATT Invalid Attribute Length");
        statusMessages.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, "GATT Insufficient Encryption");
        statusMessages.put(BluetoothGatt.GATT_CONNECTION_CONGESTED, "GATT Connection Congested");
        statusMessages.put(BluetoothGatt.GATT_FAILURE, "GATT Failure");
    }
}
