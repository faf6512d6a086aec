/*
 * Drives MeasurementService, DeviceViewActivity and CloudProfile for a phone saved as registered
 * object 42. They run against a MockWebServer that records every request: it answers the serial
 * lookup with 42, other GETs with a managed object, POSTs with 201 and anything else with 200.
 * Readings come in through Robolectric's sensor and location shadows or straight through
 * reportSensorData, and each test reads the recorded bodies back as measurements, location events
 * and inventory updates. Together the tests check which changes count as significant, the
 * configured send interval, when SensorTag readings are included, the location permission flow and
 * the sensor list shown to the user.
 */
package com.selvavel.cloudsensor.services.measurement;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.design.DeviceViewActivity;
import com.selvavel.cloudsensor.ble.common.design.WelcomeScreenActivity;
import com.selvavel.cloudsensor.model.Measurement;
import com.selvavel.cloudsensor.model.MeasurementValue;
import com.selvavel.cloudsensor.model.c8y_Configuration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.CloudConfig;
import unnamed.CloudProfile;
import unnamed.TestCloud;

import static com.selvavel.cloudsensor.model.Measurement.FragmentName.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone readings through MeasurementService and the real CloudProfile of a phone registered as object 42. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSensorsTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Filled on the server's thread while the test reads it, hence a copy-on-write list.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private ActivityController<DeviceViewActivity> view;
    private ServiceController<MeasurementService> service;

    @Before
    public void setUp() throws Exception {
        TestCloud.reset();
        // Saved before the server starts, so whatever loads the config sees a registered device
        // with id 42.
        CloudConfig config = CloudConfig.create(TestCloud.INSTANCE, "t1", "t1/device_1", "secret");
        config.setDeviceId(42);
        config.setState(CloudConfig.DeviceState.REGISTERED);
        CloudConfig.save(config, app);
        server = TestCloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                if (request.getPath().startsWith("/identity/externalIds/c8y_Serial/")) {
                    // The serial lookup resolves to object 42, matching the saved config.
                    return new MockResponse().setBody("{\"managedObject\":{\"id\":\"42\"}}");
                }
                if (request.getMethod().equals("GET")) {
                    return new MockResponse().setBody("{\"id\":\"42\",\"name\":\"My phone\"}");
                }
                // Creations get 201; updates such as PUT get 200.
                return new MockResponse().setResponseCode(request.getMethod().equals("POST") ? 201 : 200).setBody("{}");
            }
        });
    }

    @After
    public void tearDown() {
        // Only tests that built them have a service to destroy or a view to pause.
        if (service != null) {
            service.destroy();
        }
        if (view != null) {
            view.pause();
        }
        TestCloud.shutdown(server);
    }

    private static CloudProfile registered(CloudProfile profile) throws Exception {
        // Reads CloudProfile's private registered flag and waits until it is true, so readings are
        // not reported before registration finishes.
        Field registered = CloudProfile.class.getDeclaredField("registered");
        registered.setAccessible(true);
        TestCloud.await(() -> registered.getBoolean(profile));
        return profile;
    }

    /** Awaits at least count requests of the method to the path; returns their bodies. */
    private List<String> bodies(String method, String path, int count) throws Exception {
        List<String> bodies = new ArrayList<>();
        TestCloud.await(() -> {
            // await may run the check repeatedly, so the list is rebuilt from scratch each time.
            bodies.clear();
            for (RecordedRequest request : requests) {
                if (request.getMethod().equals(method) && request.getPath().equals(path)) {
                    // Reading consumes the body buffer; reading a clone leaves the body intact for
                    // later calls.
                    bodies.add(request.getBody().clone().readUtf8());
                }
            }
            return bodies.size() >= count;
        });
        return bodies;
    }

    /** The count-th and last measurement post. */
    private JSONObject measurement(int count) throws Exception {
        List<String> posts = bodies("POST", "/measurement/measurements", count);
        // Exactly count posts must exist, so an unexpected extra post fails the test.
        assertEquals(count, posts.size());
        return new JSONObject(posts.get(count - 1));
    }

    private static Map<String, Object> reading(String source, Measurement.FragmentName name, double threshold, double value) {
        // Each reading has one value series "v" in unit "u" and is keyed by a sensor URI built
        // from source and fragment name; threshold -1 leaves the default threshold in force.
        Measurement measurement = new Measurement(name, "v", source, threshold);
        measurement.addValue(new MeasurementValue(value, "u"));
        return Collections.singletonMap("sensor://" + source + "/" + name, (Object) measurement);
    }

    private static double value(JSONObject measurement, String fragment) throws Exception {
        return measurement.getJSONObject(fragment).getJSONObject("v").getDouble("value");
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sensorsAndPositionArePostedAndListed() throws Exception {
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(light);
        shadowOf(sensors).addSensor(acceleration);
        shadowOf(app).grantPermissions(LOCATION);
        view = Robolectric.buildActivity(DeviceViewActivity.class).setup();
        // Showing the device view starts MeasurementService; the test then builds that service
        // itself.
        assertEquals(MeasurementService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service = Robolectric.buildService(MeasurementService.class).create().startCommand(0, 1);
        registered(CloudProfile.getInstance());

        send(light, 100f);
        send(acceleration, 1f, 2f, 9.81f);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1);
        location.setLongitude(11.5);
        location.setAltitude(520);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        send(light, 150f); // +50%: significant

        // Only the second light reading triggered a post, and that post still carries the earlier
        // acceleration along with the new light value.
        JSONObject measurement = measurement(1);
        assertEquals(42, measurement.getJSONObject("source").getInt("id"));
        JSONObject lux = measurement.getJSONObject("c8y_Luxometer").getJSONObject("lux");
        assertEquals(Arrays.asList(150.0, "lux"), Arrays.asList(lux.getDouble("value"), lux.getString("unit")));
        assertEquals(9.81, measurement.getJSONObject("c8y_Acceleration").getJSONObject("accelerationZ").getDouble("value"), 1e-3);
        // The position is not a measurement fragment; it goes out as a c8y_LocationUpdate event
        // and as an inventory update instead.
        assertFalse(measurement.has("c8y_Position"));
        String position = "\"c8y_Position\":{\"lat\":48.1,\"lng\":11.5,\"alt\":520.0}}";
        String event = bodies("POST", "/event/events", 1).get(0);
        assertTrue(event, event.startsWith("{\"type\":\"c8y_LocationUpdate\"") && event.endsWith(position));
        // At least two PUTs to object 42 are awaited, and one of them sets only the position.
        assertTrue(bodies("PUT", "/inventory/managedObjects/42", 2).contains("{" + position));

        // "View sensors" on the phone's card lists both sensors, then the position on its map
        ((RecyclerView) view.get().findViewById(R.id.deviceList)).getChildAt(0).findViewById(R.id.rightButtonCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ((ListFragment) view.get().getSupportFragmentManager()
                .findFragmentById(R.id.device_view_container)).getListView();
        // Two sensor rows plus one map row for the position.
        assertEquals(3, rows.getAdapter().getCount());
        // Acceleration comes first, formatted with two decimals per axis.
        assertEquals("X 1.00 Y 2.00 Z 9.81", ((TextView) rows.getChildAt(0).findViewById(R.id.phoneSensorValue)).getText().toString());
        TextView lightValue = (TextView) rows.getChildAt(1).findViewById(R.id.phoneSensorValue);
        assertEquals("150.00", lightValue.getText().toString());
        // The map row is taken from the adapter directly; its first overlay's first item holds the
        // latitude.
        MapView map = (MapView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.mapview);
        assertEquals(48.1, ((ItemizedOverlayWithFocus<?>) map.getOverlays().get(0)).getItem(0).getPoint().getLatitude(), 0);

        int[] redrawn = {0};
        rows.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        // 151 is less than 1% above 150, yet the list still changes exactly once and shows the new
        // value.
        send(light, 151f);
        assertEquals(Arrays.asList(1, "151.00"), Arrays.asList(redrawn[0], lightValue.getText().toString()));

        // Pressing back on the welcome screen stops MeasurementService.
        Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get().onBackPressed();
        assertEquals(MeasurementService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Android's refusal of location updates without the permission, which Robolectric does not enforce. */
    @Implements(LocationManager.class)
    public static class RefusingLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            // The permission is checked on every request, so a grant made later in the test lets
            // the next request through.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = RefusingLocationManager.class)
    public void deniedLocationIsAskedForAndItsGrantSendsThePosition() throws Exception {
        view = Robolectric.buildActivity(DeviceViewActivity.class).setup();
        // Without a grant, opening the device view asks for fine location only.
        ShadowActivity.PermissionsRequest request = shadowOf(view.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(request.requestedPermissions));
        service = Robolectric.buildService(MeasurementService.class).create().startCommand(0, 1);
        registered(CloudProfile.getInstance()).setUpdateInterval(0); // every reading is sent

        // The permission is granted before the result is delivered, so the shadow's check passes
        // when the service asks again.
        shadowOf(app).grantPermissions(LOCATION);
        view.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The grant restarts MeasurementService, and its intent is the last one started.
        assertEquals(MeasurementService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        // Handing that start to the running service with start id 2 leads to the position being
        // posted below.
        service.startCommand(0, 2);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        String event = bodies("POST", "/event/events", 1).get(0);
        assertTrue(event, event.startsWith("{\"type\":\"c8y_LocationUpdate\"") && event.contains("\"lat\":48.1"));
    }

    @Test
    public void onlyAChangeReachingTheThresholdIsSent() throws Exception {
        CloudProfile profile = registered(CloudProfile.getInstance(app));
        // A fragment's first reading only sets its baseline: after these three luxometer readings
        // there is exactly one post, carrying 104.
        profile.reportSensorData(reading("smartphone", LUXOMETER, -1, 100));
        profile.reportSensorData(reading("smartphone", LUXOMETER, -1, 101)); // 1% < the default 2%
        profile.reportSensorData(reading("smartphone", LUXOMETER, -1, 104)); // 3% of 101
        assertEquals(104, value(measurement(1), "c8y_Luxometer"), 0);
        // Barometer readings carry their own threshold of 0.5, that is 50%.
        profile.reportSensorData(reading("smartphone", BAROMETER, 0.5, 10));
        profile.reportSensorData(reading("smartphone", BAROMETER, 0.5, 14)); // 40% < its own 50%
        profile.reportSensorData(reading("smartphone", AMBIENT_TEMP, -1, 0));
        profile.reportSensorData(reading("smartphone", AMBIENT_TEMP, -1, 5)); // from zero: never significant
        // This post also carries the latest values of fragments that did not change enough,
        // ambient temperature 5 and luxometer 104.
        profile.reportSensorData(reading("smartphone", BAROMETER, 0.5, 21)); // 50% of 14
        JSONObject second = measurement(2);
        assertEquals(Arrays.asList(21.0, 5.0, 104.0), Arrays.asList(value(second, "c8y_Barometer"),
                value(second, "c8y_AmbientTemp"), value(second, "c8y_Luxometer")));
        profile.reportSensorData(reading("smartphone", COMPASS, -1, -2.0));
        profile.reportSensorData(reading("smartphone", ACCELERATION, -1, -2.0));
        profile.reportSensorData(reading("smartphone", COMPASS, -1, -2.01)); // 0.5% of |-2.0|
        profile.reportSensorData(reading("smartphone", ACCELERATION, -1, -2.5)); // 25% of |-2.0|
        // The post triggered by acceleration also carries compass -2.01, although that change
        // alone was not significant.
        JSONObject third = measurement(3);
        assertEquals(Arrays.asList(-2.5, -2.01), Arrays.asList(value(third, "c8y_Acceleration"), value(third, "c8y_Compass")));
    }

    @Test
    public void configuredIntervalIsUploadedAndSendsUnchangedReadings() throws Exception {
        // Created but never started; the configuration broadcasts are still handled.
        service = Robolectric.buildService(MeasurementService.class).create();
        CloudProfile profile = registered(CloudProfile.getInstance(app));
        // A non-numeric value, an empty text and a wrong key are all ignored; only interval=60000
        // is uploaded and saved.
        for (String text : new String[]{"interval=abc", "", "rate=5", "interval=60000"}) {
            c8y_Configuration config = new c8y_Configuration();
            config.setConfig(text);
            app.sendBroadcast(new Intent("measurement.interval.update").putExtra("config", config));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("{\"c8y_Configuration\":{\"config\":\"interval=60000\"}}"),
                bodies("PUT", "/inventory/managedObjects/42", 1));
        // The accepted interval is stored in the saved config.
        assertEquals(60000, CloudConfig.load(app).getUpdateInterval());

        Map<String, Object> unchanged = reading("smartphone", HUMIDITY, -1, 40);
        profile.reportSensorData(unchanged); // the first report starts the interval
        Field lastSend = CloudProfile.class.getDeclaredField("lastSendTime");
        lastSend.setAccessible(true);
        lastSend.setLong(profile, System.currentTimeMillis() - 50000); // as if sent 50 s ago
        // 50 s is under the 60 s interval, so the unchanged reading is not sent.
        profile.reportSensorData(unchanged);
        lastSend.setLong(profile, System.currentTimeMillis() - 60000);
        // At 60 s the interval has passed and the unchanged humidity is posted, the only post in
        // this test.
        profile.reportSensorData(unchanged);
        assertEquals(40, value(measurement(1), "c8y_Humidity"), 0);
    }

    @Test
    public void sensorTagReadingsAreSentUnderTheirNamesOnlyWhileTheDeviceViewShows() throws Exception {
        view = Robolectric.buildActivity(DeviceViewActivity.class).setup();
        CloudProfile profile = registered(CloudProfile.getInstance());
        // One report holds the phone's luxometer 100 and the SensorTag's luxometer 10.
        Map<String, Object> readings = new HashMap<>(reading("smartphone", LUXOMETER, -1, 100));
        readings.putAll(reading("CC2650_SensorTag", LUXOMETER, -1, 10));
        profile.reportSensorData(readings);
        profile.reportSensorData(reading("CC2650_SensorTag", LUXOMETER, -1, 20));
        // The tag's jump to 20 is posted under its own fragment name, next to the phone's
        // fragment.
        JSONObject shown = measurement(1);
        assertEquals(Arrays.asList(20.0, 100.0), Arrays.asList(value(shown, "c8y_Sensor TagLuxometer"), value(shown, "c8y_Luxometer")));

        // Pausing hides the device view.
        view.pause();
        profile.reportSensorData(reading("CC2650_SensorTag", LUXOMETER, -1, 40));
        // The tag's reading still yields a second post, but without the tag's fragment; the
        // phone's 100 is carried along.
        JSONObject hidden = measurement(2);
        assertFalse(hidden.has("c8y_Sensor TagLuxometer"));
        assertEquals(100, value(hidden, "c8y_Luxometer"), 0);
    }
}
