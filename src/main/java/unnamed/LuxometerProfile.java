/*
 * Tracks a light-level reading from one GATT service, keeps a rolling history and shows the latest
 * value. The constructor locates the data, config and period characteristics by UUID and seeds a
 * single zeroed sample. Each data notification is parsed into samples[0], appended to dataStore
 * and printed. getMeasurements later packages that same sample. The constructor also starts a
 * self-reposting Handler tick on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.BluetoothLeService;
import com.selvavel.cloudsensor.model.Measurement;

import com.jjoe64.graphview.series.DataPoint;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Light sensor shown as a single value. Only samples[0].x is read, stored and shown.
 */
public class LuxometerProfile extends ValueSensorProfile {

    public LuxometerProfile(final Context context, BluetoothDevice device, BluetoothGattService service, BluetoothLeService bleService) {
        super(context, device, service, bleService);

        // Seeded with zeros, so getMeasurements reports 0.0 if it is called before the first
        // notification arrives.
        samples = new AxisValues[1];
        samples[0] = new AxisValues(0.0, 0.0, 0.0);

        // Each characteristic is checked against all three UUIDs; a later match overwrites an
        // earlier one.
        for(final BluetoothGattCharacteristic ch : gattService.getCharacteristics())
        {
            if(ch.getUuid().toString().equals(SensorTagUuids.LUXOMETER_DATA.toString()))
            {
                dataCharacteristic = ch;
            }
            if(ch.getUuid().toString().equals(SensorTagUuids.LUXOMETER_CONFIG.toString()))
            {
                configCharacteristic = ch;
            }
            if(ch.getUuid().toString().equals(SensorTagUuids.LUXOMETER_PERIOD.toString()))
            {
                periodCharacteristic = ch;
            }
        }

        final Activity activity = (Activity) context;
        // The Handler is created inside runOnUiThread so it binds to the main thread's Looper; the
        // tick reposts itself every 100 ms until the activity is destroyed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeating tick on the UI thread every 100 ms
                final Handler timerHandler = new Handler();
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isDestroyed()) timerHandler.postDelayed(this, 100);
                    }
                });
            }
        });
    }

    public static boolean isLuxometerService(BluetoothGattService service)
    {
        return service.getUuid().toString().compareTo(SensorTagUuids.LUXOMETER_SERVICE.toString()) == 0;
    }


    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
        byte[] value = ch.getValue();

        // Update UI
        if(ch.equals(dataCharacteristic)) {
            // samples[0] is replaced rather than updated in place, so getMeasurements sees the
            // most recently parsed notification.
            samples[0] = SensorDataParser.LUXOMETER.parse(value);
            // GraphView's appendData scrolls to the newest point and keeps at most 200 points,
            // dropping the oldest beyond that.
            dataStore.appendData(new DataPoint(new Date(), samples[0].x), true, 200);
            // One decimal place: a reading of 123.46 is shown as 123.5.
            valueView.setText(String.format("%.1f", samples[0].x));
            updateTimestamp();
        }
    }

    @Override
    public Map<String, Object> getMeasurements() {
        Map<String, Object> m = new HashMap<String, Object>();

        // Built from samples[0], which holds the last parsed value or the zero seed, instead of
        // re-reading the characteristic the way MovementProfile does.
        Measurement luxMeasurement = buildSingleMeasurement(Measurement.FragmentName.LUXOMETER, "lux", getKey(), samples[0]);
        m.put(toSensorUri(luxMeasurement), luxMeasurement);

        return m;
    }

    @Override
    protected String getIconName() {
        return context.getString(R.string.sensor_icon_lux);
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.luxometer_label);
    }

    @Override
    public String getKey() {
        return "lux";
    }

    @Override
    public int getUpdateInterval() {
        // A fixed 1500 is returned regardless of anything written to the period characteristic.
        return 1500;
    }
}
