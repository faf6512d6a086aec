package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.View;

import com.selvavel.cloudsensor.ble.common.BluetoothLeService;
import com.selvavel.cloudsensor.util.GenericCharacteristicTableRow;

/**
 * A profile shown as a table row; the subclass builds the row. Without a row it has no view.
 */
public abstract class TableSensorProfile extends SensorTagProfile {
    protected GenericCharacteristicTableRow row;

    public TableSensorProfile(Context context, BluetoothDevice device, BluetoothGattService service, BluetoothLeService bleService) {
        super(context, device, service, bleService);
    }

    @Override
    public View getView() {
        return row;
    }
}
