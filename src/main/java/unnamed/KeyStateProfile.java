/*
 * Shows a key-press state on an inflated card and reports it as a measurement. The constructor
 * picks the data characteristic out of the GATT service by UUID string and wires up the card's
 * views. onCharacteristicChanged reads the first byte of each notification from that
 * characteristic to switch the label and arrow image. getMeasurements reads the characteristic's
 * latest cached value again and reports its bit 0. The static check lets a caller test whether a
 * service belongs here before constructing the profile.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.BluetoothLeService;
import com.selvavel.cloudsensor.model.Measurement;
import com.selvavel.cloudsensor.model.MeasurementValue;

import java.util.HashMap;
import java.util.Map;

public class KeyStateProfile extends CardSensorProfile {
	// UI
	private TextView pressedKeyLabel;
	private ImageView pressedArrow;

	public KeyStateProfile(Context con, BluetoothDevice device, BluetoothGattService service, BluetoothLeService bleService) {
		super(con, device, service, bleService);
		// Characteristics for this service
		for(final BluetoothGattCharacteristic c : gattService.getCharacteristics())
		{
			if(c.getUuid().toString().equals(SensorTagUuids.KEY_STATE_DATA.toString()))
			{
				dataCharacteristic = c;
			}
		}

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the card stays detached until a caller adds cardView to a
		// layout.
		cardView = layoutInflater.inflate(R.layout.sensor_tag_key_state_card, null);
		
		titleView = (TextView) cardView.findViewById(R.id.sensortTitle);
		titleView.setText(getTitle());
		lastUpdatedView = (TextView) cardView.findViewById(R.id.sensorLastUpdate);
		updateTimestamp();
		iconView = (TextView) cardView.findViewById(R.id.sensorIcon);
		iconView.setText(getIconName());
		pressedKeyLabel = (TextView) cardView.findViewById(R.id.pressed_key_label);
		pressedArrow = (ImageView) cardView.findViewById(R.id.pressed_arrow);
	}

	public static boolean isKeyStateService(BluetoothGattService service)
	{
		// compareTo returning 0 means the two UUID strings are equal character for character.
		return service.getUuid().toString().compareTo(SensorTagUuids.KEY_STATE_SERVICE.toString()) == 0;
	}	

	private String getTitle() {
		return context.getString(R.string.key_state_label);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGattCharacteristic ch)
	{
		// Notifications from other characteristics are ignored and leave the label, arrow and
		// timestamp untouched.
		if(ch.equals(dataCharacteristic))
		{
			final byte[] value = ch.getValue();
			final String text = context.getString(R.string.pressed_key_string);
			
			// Odd values have bit 0 set
			switch(value[0]) 
            {
                case 0x01:
                case 0x03:
                case 0x05:
                case 0x07:
                	pressedKeyLabel.setText(text);
                	pressedArrow.setImageResource(R.drawable.arrow_active);
                    break;
                default:
                	pressedKeyLabel.setText("");
                	pressedArrow.setImageResource(R.drawable.arrow_inactive);
            }			
			
			updateTimestamp();	
		}
	}

	@Override
	public void onActivated() 
	{
		active = true;
	}

	@Override
	public void onDeactivated() 
	{
		active = false;
	}

	@Override
	public Map<String, Object> getMeasurements()
	{
		Map<String, Object> measurements = new HashMap<>();
		byte[] data = dataCharacteristic.getValue();
		Measurement payload = new Measurement(Measurement.FragmentName.SIMPLE_KEYS, "key_", getSourceId(), getInterval());
		// Bit 0 of the first byte becomes the value, so a stored byte of 0x03 reports 1 and 0x02
		// reports 0.
		payload.addValue("1", new MeasurementValue((data[0] & 1), "V"));
		measurements.put(toSensorUri(payload), payload);
		return measurements;
	}

	@Override
	protected String getIconName() {
		return context.getString(R.string.sensor_icon_keypress_state);
	}	
}
