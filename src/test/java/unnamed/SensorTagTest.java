/*
 * Runs the app's SensorTag flow under Robolectric: TestCloud's HTTPS server records measurement
 * posts, and the shadow Bluetooth adapter and GATT play the part of a CC2650. The end-to-end test
 * goes through scan, connect, the sensor screen, notifications, cloud upload, config writes and
 * disconnect. The smaller tests check the help dialog shown when Bluetooth is off,
 * SensorDataParser against hand-computed values, and how SensorTagProfiles picks a profile and
 * decodes the key byte. setUp clears the app singletons before each test so one test's state
 * cannot reach the next, and tearDown stops the server only if a test started one.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.*;
import com.selvavel.cloudsensor.ble.common.design.*;
import com.selvavel.cloudsensor.ble.sensortag.SensorTagMovementTableRow;
import com.selvavel.cloudsensor.model.Measurement;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.*;

import static org.junit.Assert.*;
import static unnamed.SensorTagUuids.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SensorTag (CC2650) on Robolectric's Bluetooth shadows. Expected values by hand from TI's
 * CC2650 formulas (16-bit little-endian): lux = m * 0.01 * 2^e (e = raw >> 12, m = raw & 0xFFF);
 * movement = gyro, acc, mag, 3 x int16 each: deg/s = raw * 500 / 65536, G = raw / 16384 (2 G),
 * uT = raw * 4912 / 32768.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTagTest {
    /** 0x1234: e 1, m 0x234 = 564: 11.28 lux. 0xBFFF: e 11, m 4095: 4095 * 0.01 * 2048 = 83865.6 lux. */
    private static final byte[] LUX_A = {0x34, 0x12}, LUX_B = {(byte) 0xFF, (byte) 0xBF};
    /**
     * gyro 0x1000 = 4096: 31.25, 0xF000 = -4096: -31.25, 0x0080 = 128: 0.9765625 deg/s;
     * acc 0x4000 = 16384: 1 G, 0xC000: -1 G, 0x2000 = 8192: 0.5 G;
     * mag 0x2000: 8192 * 4912 / 32768 = 1228, 0xE000: -1228, 0x0010 = 16: 2.3984375 uT.
     */
    private static final byte[] MOVEMENT = {0x00, 0x10, 0x00, (byte) 0xF0, (byte) 0x80, 0x00,
            0x00, 0x40, 0x00, (byte) 0xC0, 0x00, 0x20, 0x00, 0x20, 0x00, (byte) 0xE0, 0x10, 0x00};

    /**
     * Only the end-to-end test starts a server, so in the other tests this stays null, and
     * tearDown checks for that.
     */
    private MockWebServer server;
    /**
     * The dispatcher appends to this list on the server's threads while the test thread polls it
     * in await, so the list must be safe to read and write from both.
     */
    private final List<String> measurements = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestCloud.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            TestCloud.shutdown(server);
        }
    }

    /**
     * Each characteristic allows both notify and write, so the shadow GATT can enable
     * notifications on it and accept the config writes checked later; with no ids the service has
     * no characteristics at all.
     */
    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    /**
     * A RecyclerView creates its child views only when measured and laid out. getChildAt counts
     * laid-out children, not adapter positions.
     */
    private static View item(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(position);
    }

    /**
     * findViewById returns the first match in the subtree, so on a whole table this reads the
     * first row that has that id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void scanConnectShowAndSendReadings() throws Exception {
        // The serial lookup answers managed object 42, which matches setDeviceId(42) below.
        // Measurement posts are recorded and answered 201, and every other request gets an id of
        // "42".
        server = TestCloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/identity/externalIds/c8y_Serial/")) {
                    return new MockResponse().setBody("{\"managedObject\":{\"id\":42}}");
                }
                if (request.getPath().equals("/measurement/measurements")) {
                    measurements.add(request.getBody().readUtf8());
                    return new MockResponse().setResponseCode(201);
                }
                return new MockResponse().setBody("{\"id\":\"42\"}");
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // a registered profile: its serial lookup answers the managed object
        CloudConfig config = CloudConfig.create(TestCloud.INSTANCE, "t1", "t1/device_1", "secret");
        config.setState(CloudConfig.DeviceState.REGISTERED);
        config.setDeviceId(42);
        CloudConfig.save(config, app);
        // Android requires location permission for BLE scan results.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice tag = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(tag).setName("CC2650 SensorTag");

        // "scan" on the device view; a SensorTag seen twice is one row with the newer RSSI
        ActivityController<DeviceViewActivity> deviceController = Robolectric.buildActivity(DeviceViewActivity.class).setup();
        DeviceViewActivity deviceView = deviceController.get();
        View scanButton = deviceView.findViewById(R.id.scan_button);
        scanButton.performClick();
        // The scan screen is started for a result, and its intent is kept so that the result can
        // be delivered by hand at the end of this step.
        Intent scanIntent = shadowOf(deviceView).getNextStartedActivityForResult().intent;
        ScanningSensorTagsActivity scanning = Robolectric.buildActivity(ScanningSensorTagsActivity.class, scanIntent).setup().get();
        // Takes the first callback registered on the LE scanner.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The same device is reported twice, RSSI -60 at time 0 and then -42 at time 1; the row
        // must show only the later value.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tag, null, -60, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tag, null, -42, 1));
        RecyclerView results = (RecyclerView) scanning.findViewById(R.id.detectedSensorTagsList);
        View result = item(results, 0);
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("RSSI: -42 dBm", text(result, R.id.rssiValueText));
        result.findViewById(R.id.connect_button).performClick();
        // Robolectric does not pass activity results back by itself, so the scanning screen's
        // result code and intent are handed to the device view here.
        shadowOf(deviceView).receiveResult(scanIntent, shadowOf(scanning).getResultCode(), shadowOf(scanning).getResultIntent());
        assertEquals(View.GONE, scanButton.getVisibility());

        // BluetoothScanner started BluetoothLeService with the device; the SensorTag connects
        Intent started;
        // The queue of started services may hold others ahead of BluetoothLeService, so entries
        // are taken until its class appears.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(BluetoothLeService.class.getName()));
        // create() followed by startCommand (flags 0, start id 1) passes the scan result's intent
        // to the service.
        ServiceController<BluetoothLeService> bleController = Robolectric.buildService(BluetoothLeService.class, started).create().startCommand(0, 1);
        // The first GATT opened on the device is the service's connection.
        BluetoothGatt gatt = shadowOf(tag).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback notify = shadowGatt.getGattCallback();
        BluetoothGattService movement = service(MOVEMENT_SERVICE, MOVEMENT_DATA, MOVEMENT_CONFIG);
        BluetoothGattService lux = service(LUXOMETER_SERVICE, LUXOMETER_DATA, LUXOMETER_CONFIG);
        BluetoothGattService keys = service(KEY_STATE_SERVICE, KEY_STATE_DATA);
        // The unimplemented service has no characteristics, so of the four it is the only one left
        // without allowed notifications.
        for (BluetoothGattService s : new BluetoothGattService[]{movement, lux, keys, service(UNIMPLEMENTED_SERVICE)}) {
            shadowGatt.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(c);
            }
        }
        // Reports the connection through the registered callback; the services added above are
        // what discovery then finds.
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // "view sensors" on its card: the SensorTag's screen covers the device view, one view a service read
        RecyclerView devices = (RecyclerView) deviceView.findViewById(R.id.deviceList);
        item(devices, 1).findViewById(R.id.rightButtonCard).performClick();
        // The device view is paused and stopped, as it would be when the sensor screen covers it.
        deviceController.pause().stop();
        Intent sensors = shadowOf(deviceView).getNextStartedActivity();
        // The new screen's intent must carry the chosen device.
        assertEquals(tag, sensors.getParcelableExtra(MainInitialActivity.EXTRA_DEVICE));
        ActivityController<MainInitialActivity> sensorsController = Robolectric.buildActivity(MainInitialActivity.class, sensors).setup();
        TableLayout table = (TableLayout) sensorsController.get().findViewById(R.id.generic_services_layout);
        // Three rows stand for movement, luxometer and keys; the unimplemented service gets no
        // view (see keyStatesAndProfileChoice).
        assertEquals(3, table.getChildCount());

        // notifications are shown...
        BluetoothGattCharacteristic luxData = lux.getCharacteristic(LUXOMETER_DATA);
        // Values are pushed straight into the GATT callback with the three-argument overload. The
        // key byte 0x01 sets bit 0, the user key.
        notify.onCharacteristicChanged(gatt, movement.getCharacteristic(MOVEMENT_DATA), MOVEMENT);
        notify.onCharacteristicChanged(gatt, keys.getCharacteristic(KEY_STATE_DATA), new byte[]{0x01});
        notify.onCharacteristicChanged(gatt, luxData, LUX_A);
        int r = 0;
        // The movement row's position among the rows is not fixed, so it is searched for.
        while (!(table.getChildAt(r) instanceof SensorTagMovementTableRow)) {
            r++;
        }
        SensorTagMovementTableRow row = (SensorTagMovementTableRow) table.getChildAt(r);
        // Acceleration: 16384 / 16384 = 1, 0xC000 gives -1, and 8192 / 16384 = 0.5, shown with two
        // decimals.
        assertEquals("X:1.00G, Y:-1.00G, Z:0.50G", row.valueLabel.getText().toString());
        // Magnetometer: 2.3984375 rounds to 2.40 at two decimals.
        assertEquals("X:1228.00uT, Y:-1228.00uT, Z:2.40uT", row.magValueLabel.getText().toString());
        // 11.28 lux is shown with one decimal as 11.3.
        assertEquals("11.3", text(table, R.id.sensorValue));
        assertEquals("Key pressed", text(table, R.id.pressed_key_label));

        // ...and sent once the profile is registered and a lux change counts (2% rule)
        final int[] count = {0};
        // Each poll alternates 83865.6 lux and 11.28 lux, so every new reading differs from the
        // one before by far more than 2%. await idles the main looper between polls and gives up
        // after ten seconds.
        TestCloud.await(() -> {
            notify.onCharacteristicChanged(gatt, luxData, count[0]++ % 2 == 0 ? LUX_B : LUX_A);
            return !measurements.isEmpty();
        });
        // The first post must carry all four fragments. Y acceleration from 0xC000 is exactly
        // -1.0, hence a delta of 0.
        JSONObject sent = new JSONObject(measurements.get(0));
        for (String fragment : new String[]{"Gyroscope", "Compass", "SimpleKeys", "Luxometer"}) {
            assertTrue(fragment, sent.has("c8y_Sensor Tag" + fragment));
        }
        assertEquals(-1.0, sent.getJSONObject("c8y_Sensor TagAcceleration").getJSONObject("accelerationY").getDouble("value"), 0);

        // the movement switch writes its config: first byte 0x7F off, 0xFF on
        row.configSwitch.setChecked(false);
        // getLatestWrittenBytes returns the most recent write, so each assert checks the write
        // made by the setChecked call just before it.
        assertArrayEquals(new byte[]{0x7F, 0x00}, shadowGatt.getLatestWrittenBytes());
        row.configSwitch.setChecked(true);
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x00}, shadowGatt.getLatestWrittenBytes());

        // a lost connection empties the screen; back on the device view "remove" brings back "scan"
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Every sensor row is removed from the table.
        assertEquals(0, table.getChildCount());
        sensorsController.pause().stop().destroy();
        // The device view is restarted and resumed so its card handles clicks again.
        deviceController.restart().resume();
        item(devices, 1).findViewById(R.id.leftButtonCard).performClick();
        assertEquals(View.VISIBLE, scanButton.getVisibility());
        assertEquals(1, devices.getAdapter().getItemCount());
        // Removing the device closes its GATT.
        assertTrue(shadowGatt.isClosed());
        bleController.destroy();
    }

    @Test
    public void bluetoothOffShowsHelpAndOkCloses() {
        // Bluetooth is off before the screen is built, so the screen's setup finds it disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity scanning = Robolectric.buildActivity(ScanningSensorTagsActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.selvavelHelp)).getText().toString().endsWith("start Cloud Sensor again."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button click is handled through the main looper, so the looper is idled
        // before checking isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanning.isFinishing());
    }

    /**
     * All three axes are compared in one call with a 1e-9 tolerance, so a failure shows them
     * together.
     */
    private static void assertAxes(double x, double y, double z, AxisValues values) {
        assertArrayEquals(new double[]{x, y, z}, new double[]{values.x, values.y, values.z}, 1e-9);
    }

    @Test
    public void parserFormats() {
        assertEquals(11.28, SensorDataParser.LUXOMETER.parse(LUX_A).x, 1e-9);
        // The larger value gets a looser tolerance of 1e-6.
        assertEquals(83865.6, SensorDataParser.LUXOMETER.parse(LUX_B).x, 1e-6);
        // All three parsers read the same 18 bytes, each its own slice: gyro bytes 0 to 5,
        // accelerometer 6 to 11, magnetometer 12 to 17.
        assertAxes(31.25, -31.25, 0.9765625, SensorDataParser.MOVEMENT_GYRO.parse(MOVEMENT));
        assertAxes(1, -1, 0.5, SensorDataParser.MOVEMENT_ACC.parse(MOVEMENT));
        assertAxes(1228, -1228, 2.3984375, SensorDataParser.MOVEMENT_MAG.parse(MOVEMENT));
    }

    @Test
    public void keyStatesAndProfileChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothDevice tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        BluetoothGattService keys = service(KEY_STATE_SERVICE, KEY_STATE_DATA);
        BluetoothGattCharacteristic data = keys.getCharacteristic(KEY_STATE_DATA);
        // A plain Activity is enough to host the profile's view.
        SensorTagProfile profile = SensorTagProfiles.create(activity, tag, keys, null);
        // simple keys byte: bit 0 user key, bit 1 power key, bit 2 reed relay; the user key counts
        int[] pressed = {0, 1, 0, 1, 0, 1, 0, 1};
        for (int b = 0; b < pressed.length; b++) {
            data.setValue(new byte[]{(byte) b});
            profile.onCharacteristicChanged(data);
            assertEquals(pressed[b] == 1 ? "Key pressed" : "", text(profile.getView(), R.id.pressed_key_label));
            Measurement sent = (Measurement) profile.getValueMap().get("sensor://CC2650_SensorTag/c8y_SimpleKeys");
            // The key_1 value sent must match what the label shows, 1 or 0.
            assertEquals(pressed[b], sent.getMeasurementValueHashMap().get("key_1").getValue().intValue());
        }
        // (the three read services: job test)
        SensorTagProfile unread = SensorTagProfiles.create(activity, tag, service(UNIMPLEMENTED_SERVICE), null);
        // An unimplemented service gives a profile without a view, which is why the sensor table
        // earlier had three rows rather than four.
        assertTrue(unread instanceof UnimplementedSensorProfile);
        assertNull(unread.getView());
        // A service whose UUID is the luxometer data characteristic's id, not its service id,
        // gives no profile at all.
        assertNull(SensorTagProfiles.create(activity, tag, service(LUXOMETER_DATA), null));
        // once a luxometer's screen is destroyed, nothing of it stays scheduled
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        SensorTagProfiles.create(screen.get(), tag, service(LUXOMETER_SERVICE, LUXOMETER_DATA), null);
        screen.pause().stop().destroy();
        // idleFor advances the paused clock by 200 ms and runs anything due by then. Duration.ZERO
        // from getNextScheduledTaskTime means the main looper's queue is then empty, so any read
        // the profile still had posted would fail this assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
