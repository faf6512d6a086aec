package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvavel.cloudsensor.ble.common.BluetoothLeService;

/**
 * A profile shown as a card with a title and an icon; the subclass inflates the card.
 */
public abstract class CardSensorProfile extends SensorTagProfile {
    protected View cardView;
    protected TextView titleView;
    protected TextView iconView;

    public CardSensorProfile(Context context, BluetoothDevice device, BluetoothGattService service, BluetoothLeService bleService) {
        super(context, device, service, bleService);
    }

    @Override
    public View getView() {
        return cardView;
    }
}
