/*
 * Drives the accelerometer, gyroscope and magnetometer of one GATT service as a table row with
 * labels and per-axis graphs. The constructor finds the data, config and period characteristics,
 * fills the row with placeholder text and hooks the row's switch so that it rewrites the config
 * characteristic. enableNotifications writes the config and then turns notifications on, and
 * disableNotifications writes zeros and turns them off. While notifications are on, each
 * notification of the data characteristic is parsed three ways from the same bytes.
 * getMeasurements and getStringValues re-parse the characteristic's cached value instead of
 * keeping parsed state.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.Html;
import android.widget.CompoundButton;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.BluetoothLeService;
import com.selvavel.cloudsensor.ble.sensortag.SensorTagMovementTableRow;
import com.selvavel.cloudsensor.model.Measurement;
import com.selvavel.cloudsensor.model.MeasurementValue;

import java.util.HashMap;
import java.util.Map;

public class MovementProfile extends TableSensorProfile {


	public MovementProfile(Context context, BluetoothDevice device, BluetoothGattService service, BluetoothLeService bleService) {
		super(context, device, service, bleService);
		// The row must exist before the code below sets its icon and labels; it is cast to
		// SensorTagMovementTableRow wherever the gyro or magnetometer views are needed.
		row = new SensorTagMovementTableRow(context);

		for(final BluetoothGattCharacteristic ch : gattService.getCharacteristics())
		{
			if(ch.getUuid().toString().equals(SensorTagUuids.MOVEMENT_DATA.toString()))
			{
				dataCharacteristic = ch;
			}
			if(ch.getUuid().toString().equals(SensorTagUuids.MOVEMENT_CONFIG.toString()))
			{
				configCharacteristic = ch;
			}
			if(ch.getUuid().toString().equals(SensorTagUuids.MOVEMENT_PERIOD.toString()))
			{
				periodCharacteristic = ch;
			}
		}

		// dataCharacteristic is dereferenced here, so it must be non-null once the loop has
		// finished.
		row.setIcon(getIcon(), dataCharacteristic.getUuid().toString());
		row.titleLabel.setText( UuidNames.nameFor(dataCharacteristic.getUuid()) );
		row.uuidLabel.setText(dataCharacteristic.getUuid().toString());

		row.valueLabel.setText("X:0.00G, Y:0.00G, Z:0.00G");
		SensorTagMovementTableRow movementRow = (SensorTagMovementTableRow) row;
		movementRow.gyroValueLabel.setText("X:0.00'/s, Y:0.00'/s, Z:0.00'/s");
		movementRow.magValueLabel.setText("X:0.00mT, Y:0.00mT, Z:0.00mT");
		// Starting checked means enableNotifications writes 0xFF as the first config byte until
		// the user flips the switch.
		movementRow.configSwitch.setChecked(true);
		movementRow.configSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checked writes {0xFF, 0x00} and unchecked writes {0x7F, 0x00}; the write is sent
				// at once, whether or not notifications are enabled.
				byte[] value = new byte[2];
				value[0] = (byte) 0x7F;
				value[1] = 0;
				if (isChecked) value[0] = (byte)0xFF;
				int status = MovementProfile.this.bleService.writeCharacteristic(configCharacteristic, value);
				// A failed write is only logged; the switch keeps its new position.
				if (status != BluetoothGatt.GATT_SUCCESS && configCharacteristic != null) Logger.error("SensorTagMovementProfile", "Sensor config failed: " + configCharacteristic.getUuid().toString()+" Error: " + status);
				pause(500);
			}
		});
		row.periodBar.setProgress(50);

	}

	public static boolean isMovementService(BluetoothGattService service)
	{
		return service.getUuid().toString().compareTo(SensorTagUuids.MOVEMENT_SERVICE.toString()) == 0;
	}

	/**
	 * Write and read completions are ignored; only change notifications update the row.
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGattCharacteristic ch)
	{

	}

	@Override
	public void onCharacteristicRead(BluetoothGattCharacteristic ch) 
	{

	}

	@Override
	public void onCharacteristicChanged(BluetoothGattCharacteristic ch) 
	{
		byte[] value = ch.getValue();

		// Update UI
		if(ch.equals(dataCharacteristic))
		{
			// The same notification bytes are handed to three parsers in turn, one per sensor.
			AxisValues acc = SensorDataParser.MOVEMENT_ACC.parse(value);

			// In config mode the acceleration label is left alone, but the graphs and the gyro and
			// magnetometer labels keep updating.
			if(!row.configMode) {
				// Html.fromHtml turns the font tags into coloured spans, one per axis.
				row.valueLabel.setText(Html.fromHtml(String.format("<font color=#FF0000>X:%.2fG</font>, <font color=#00967D>Y:%.2fG</font>, <font color=#00000>Z:%.2fG</font>", acc.x, acc.y, acc.z)));
			}

			// Values are narrowed to float for the graphs.
			row.xGraph.addValue((float)acc.x);
			row.yGraph.addValue((float)acc.y);
			row.zGraph.addValue((float)acc.z);

			AxisValues gyr = SensorDataParser.MOVEMENT_GYRO.parse(value);
			SensorTagMovementTableRow movementRow = (SensorTagMovementTableRow) row;
			movementRow.gyroValueLabel.setText(Html.fromHtml(String.format("<font color=#FF0000>X:%.2f\u00b0/s</font>, <font color=#00967D>Y:%.2f\u00b0/s</font>, <font color=#00000>Z:%.2f\u00b0/s</font>",
					gyr.x, gyr.y, gyr.z)));
			movementRow.gyroXGraph.addValue((float)gyr.x);
			movementRow.gyroYGraph.addValue((float)gyr.y);
			movementRow.gyroZGraph.addValue((float)gyr.z);

			AxisValues mag = SensorDataParser.MOVEMENT_MAG.parse(value);
			movementRow.magValueLabel.setText(Html.fromHtml(String.format("<font color=#FF0000>X:%.2fuT</font>, <font color=#00967D>Y:%.2fuT</font>, <font color=#00000>Z:%.2fuT</font>",
					mag.x, mag.y, mag.z)));
			movementRow.magXGraph.addValue((float)mag.x);
			movementRow.magYGraph.addValue((float)mag.y);
			movementRow.magZGraph.addValue((float)mag.z);
		}
	}

	@Override
	public Map<String, Object> getMeasurements() {
		AxisValues accValues = SensorDataParser.MOVEMENT_ACC.parse(dataCharacteristic.getValue());
		Map<String, Object> m = new HashMap<>();

		// Each of the three measurements carries x, y and z values with its own unit and is stored
		// under the key toSensorUri produces for it. If two measurements produced the same key,
		// the later one would replace the earlier.
		Measurement accMeasurement = new Measurement(Measurement.FragmentName.ACCELERATION, "acceleration", getSourceId(), getInterval());
		accMeasurement.addXValue(new MeasurementValue(accValues.x, "G"));
		accMeasurement.addYValue(new MeasurementValue(accValues.y, "G"));
		accMeasurement.addZValue(new MeasurementValue(accValues.z, "G"));
		m.put(toSensorUri(accMeasurement), accMeasurement);

		AxisValues gyroValues = SensorDataParser.MOVEMENT_GYRO.parse(dataCharacteristic.getValue());

		Measurement gyroMeasurement = new Measurement(Measurement.FragmentName.GYROSCOPE, "gyro", getSourceId(), getInterval());
		gyroMeasurement.addXValue(new MeasurementValue(gyroValues.x, "\u00b0/s"));
		gyroMeasurement.addYValue(new MeasurementValue(gyroValues.y, "\u00b0/s"));
		gyroMeasurement.addZValue(new MeasurementValue(gyroValues.z, "\u00b0/s"));
		m.put(toSensorUri(gyroMeasurement), gyroMeasurement);

		AxisValues magValues = SensorDataParser.MOVEMENT_MAG.parse(dataCharacteristic.getValue());
		Measurement compassMeasurement = new Measurement(Measurement.FragmentName.COMPASS, "compass", getSourceId(), getInterval());
		compassMeasurement.addXValue(new MeasurementValue(magValues.x, "uT"));
		compassMeasurement.addYValue(new MeasurementValue(magValues.y, "uT"));
		compassMeasurement.addZValue(new MeasurementValue(magValues.z, "uT"));
		m.put(toSensorUri(compassMeasurement), compassMeasurement);

		return m;
	}

	@Override
	protected String getIconName() {
		return context.getString(R.string.sensor_icon_sensor_speed);
	}

	@Override
	public void enableNotifications() 
	{
		byte[] value = new byte[2];
		value[0] = (byte) 0x7F;
		value[1] = 0;
		// The config is written before notifications are enabled, using the same two-byte encoding
		// as the switch listener.
		if (((SensorTagMovementTableRow)row).configSwitch.isChecked()) value[0] = (byte) 0xFF;
		int status = bleService.writeCharacteristic(configCharacteristic, value);
		if (status != BluetoothGatt.GATT_SUCCESS && configCharacteristic != null) Logger.error("SensorTagMovementProfile", "Sensor config failed: " + configCharacteristic.getUuid().toString()+" Error: " + status);

		status = bleService.setCharacteristicNotification(dataCharacteristic, true);
		if (status != BluetoothGatt.GATT_SUCCESS && dataCharacteristic != null) Logger.error("SensorTagMovementProfile", "Sensor notification enable failed: " + dataCharacteristic.getUuid().toString()+" Error: " + status);
		pause(500);
		// The flag is set even when either call failed, because failures are only logged.
		notificationsEnabled = true;
	}

	@Override
	public void disableNotifications() {
		// Two zero bytes are written to switch the sensor off, unlike the 0x7F or 0xFF first byte
		// used when enabling.
		int status = bleService.writeCharacteristic(configCharacteristic, new byte[] {0x00, 0x00});
		if (status != BluetoothGatt.GATT_SUCCESS && configCharacteristic != null) Logger.error("SensorTagMovementProfile", "Sensor config failed: " + configCharacteristic.getUuid().toString()+" Error: " + status);

		status = bleService.setCharacteristicNotification(dataCharacteristic, false);
		if (status != BluetoothGatt.GATT_SUCCESS && dataCharacteristic != null) Logger.error("SensorTagMovementProfile", "Sensor notification disable failed: " + configCharacteristic.getUuid().toString()+" Error: " + status);
		notificationsEnabled = false;
	}

	@Override
	public Map<String, String> getStringValues() {
		// Keys combine the prefixes acc_, gyro_ and compass_ with an axis suffix, and each value
		// is formatted to two decimals, so 0.987 becomes "0.99".
		AxisValues accValues = SensorDataParser.MOVEMENT_ACC.parse(dataCharacteristic.getValue());
		Map<String, String> m = new HashMap<String, String>();
		m.put("acc_x", String.format("%.2f", accValues.x)); m.put("acc_y", String.format("%.2f", accValues.y)); m.put("acc_z", String.format("%.2f", accValues.z));
		AxisValues gyroValues = SensorDataParser.MOVEMENT_GYRO.parse(dataCharacteristic.getValue());
		m.put("gyro_x", String.format("%.2f", gyroValues.x)); m.put("gyro_y", String.format("%.2f", gyroValues.y)); m.put("gyro_z", String.format("%.2f", gyroValues.z));
		AxisValues magValues = SensorDataParser.MOVEMENT_MAG.parse(dataCharacteristic.getValue());
		m.put("compass_x", String.format("%.2f", magValues.x)); m.put("compass_y", String.format("%.2f", magValues.y)); m.put("compass_z", String.format("%.2f", magValues.z)); 
		return m;
	}

}
