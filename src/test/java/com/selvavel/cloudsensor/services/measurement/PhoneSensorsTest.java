package com.selvavel.cloudsensor.services.measurement;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.CloudConfig;
import unnamed.CloudProfile;
import unnamed.TestCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's sensors and position read by MeasurementService, posted by the real CloudProfile of a
 * registered phone (its serial lookup answered with managed object 42) and listed on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSensorsTest {
    private static final String MEASUREMENTS = "/measurement/measurements";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private ActivityController<DeviceViewActivity> view;
    private ServiceController<MeasurementService> service;

    @Before
    public void setUp() throws Exception {
        TestCloud.reset();
        CloudConfig config = CloudConfig.create(TestCloud.INSTANCE, "t1", "t1/device_1", "secret");
        config.setDeviceId(42);
        config.setState(CloudConfig.DeviceState.REGISTERED);
        CloudConfig.save(config, app);
        server = TestCloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                if (request.getPath().startsWith("/identity/externalIds/c8y_Serial/")) {
                    return new MockResponse().setBody("{\"managedObject\":{\"id\":\"42\"}}");
                }
                if (request.getMethod().equals("GET")) {
                    return new MockResponse().setBody("{\"id\":\"42\",\"name\":\"My phone\"}");
                }
                return new MockResponse().setResponseCode(request.getMethod().equals("POST") ? 201 : 200).setBody("{}");
            }
        });
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (view != null) {
            view.pause();
        }
        TestCloud.shutdown(server);
    }

    /** The profile once its serial lookup has answered and it is registered. */
    private static CloudProfile registered(final CloudProfile profile) throws Exception {
        final java.lang.reflect.Field field = CloudProfile.class.getDeclaredField("registered");
        field.setAccessible(true);
        TestCloud.await(() -> field.getBoolean(profile));
        return profile;
    }

    /** Awaits at least count requests of the method to the path, and returns their bodies. */
    private List<String> bodies(String method, String path, int count) throws Exception {
        final List<String> bodies = new ArrayList<>();
        TestCloud.await(() -> {
            bodies.clear();
            for (RecordedRequest request : requests) {
                if (request.getMethod().equals(method) && request.getPath().equals(path)) {
                    bodies.add(request.getBody().clone().readUtf8());
                }
            }
            return bodies.size() >= count;
        });
        return bodies;
    }

    private JSONObject measurement(int count) throws Exception {
        List<String> posts = bodies("POST", MEASUREMENTS, count);
        assertEquals(count, posts.size());
        return new JSONObject(posts.get(count - 1));
    }

    private static Map<String, Object> reading(String source, Measurement.FragmentName name, double threshold, double value) {
        Measurement measurement = new Measurement(name, "v", source, threshold);
        measurement.addValue(new MeasurementValue(value, "u"));
        return Collections.singletonMap("sensor://" + source + "/" + name, (Object) measurement);
    }

    private static double value(JSONObject measurement, String fragment) throws Exception {
        return measurement.getJSONObject(fragment).getJSONObject("v").getDouble("value");
    }

    @Test
    public void sensorsAndPositionArePostedAndListed() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(light);
        shadowOf(sensors).addSensor(acceleration);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        view = Robolectric.buildActivity(DeviceViewActivity.class).setup();
        assertEquals(MeasurementService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service = Robolectric.buildService(MeasurementService.class).create();
        registered(CloudProfile.getInstance());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[]{100f}).setTimestamp(1).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acceleration).setValues(new float[]{1f, 2f, 9.81f}).setTimestamp(2).build());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1);
        location.setLongitude(11.5);
        location.setAltitude(520);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[]{150f}).setTimestamp(3).build()); // +50%: significant

        JSONObject measurement = measurement(1);
        assertEquals(42, measurement.getJSONObject("source").getInt("id"));
        JSONObject lux = measurement.getJSONObject("c8y_Luxometer").getJSONObject("lux");
        assertEquals(150, lux.getDouble("value"), 1e-3);
        assertEquals("lux", lux.getString("unit"));
        assertEquals(9.81, measurement.getJSONObject("c8y_Acceleration").getJSONObject("accelerationZ").getDouble("value"), 1e-3);
        assertFalse(measurement.has("c8y_Position"));
        JSONObject event = new JSONObject(bodies("POST", "/event/events", 1).get(0));
        assertEquals("c8y_LocationUpdate", event.getString("type"));
        assertEquals(11.5, event.getJSONObject("c8y_Position").getDouble("lng"), 1e-9);
        assertTrue(bodies("PUT", "/inventory/managedObjects/42", 2)
                .contains("{\"c8y_Position\":{\"lat\":48.1,\"lng\":11.5,\"alt\":520.0}}"));

        // "View sensors" on the phone's card lists both sensors and the position on its map
        RecyclerView cards = (RecyclerView) view.get().findViewById(R.id.deviceList);
        cards.getChildAt(0).findViewById(R.id.rightButtonCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ((ListFragment) view.get().getSupportFragmentManager()
                .findFragmentById(R.id.device_view_container)).getListView();
        assertEquals(3, rows.getAdapter().getCount());
        TextView accelerationValue = (TextView) rows.getChildAt(0).findViewById(R.id.phoneSensorValue);
        assertEquals("X 1.00 Y 2.00 Z 9.81", accelerationValue.getText().toString());
        TextView lightValue = (TextView) rows.getChildAt(1).findViewById(R.id.phoneSensorValue);
        assertEquals("150.00", lightValue.getText().toString());
        MapView map = (MapView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.mapview);
        assertEquals(48.1, ((ItemizedOverlayWithFocus<?>) map.getOverlays().get(0)).getItem(0).getPoint().getLatitude(), 1e-9);

        // a new reading redraws the list
        final int[] redrawn = {0};
        rows.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[]{151f}).setTimestamp(4).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, redrawn[0]);
        assertEquals("151.00", lightValue.getText().toString());

        // back on the welcome screen stops the service
        Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get().onBackPressed();
        assertEquals(MeasurementService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void onlyAChangeReachingTheThresholdIsSent() throws Exception {
        CloudProfile profile = registered(CloudProfile.getInstance(app));
        Measurement.FragmentName lux = Measurement.FragmentName.LUXOMETER;
        Measurement.FragmentName pressure = Measurement.FragmentName.BAROMETER;
        Measurement.FragmentName temperature = Measurement.FragmentName.AMBIENT_TEMP;
        profile.reportSensorData(reading("smartphone", lux, -1, 100));
        profile.reportSensorData(reading("smartphone", lux, -1, 101)); // 1% < default 2%
        profile.reportSensorData(reading("smartphone", lux, -1, 104)); // 3% of 101
        assertEquals(104, value(measurement(1), "c8y_Luxometer"), 0);
        profile.reportSensorData(reading("smartphone", pressure, 0.5, 10));
        profile.reportSensorData(reading("smartphone", pressure, 0.5, 14)); // 40% < its own 50%
        profile.reportSensorData(reading("smartphone", temperature, -1, 0));
        profile.reportSensorData(reading("smartphone", temperature, -1, 5)); // from zero: never significant
        profile.reportSensorData(reading("smartphone", pressure, 0.5, 21)); // 50% of 14
        JSONObject second = measurement(2);
        assertEquals(Arrays.asList(21.0, 5.0, 104.0), Arrays.asList(value(second, "c8y_Barometer"),
                value(second, "c8y_AmbientTemp"), value(second, "c8y_Luxometer")));
    }

    @Test
    public void configuredIntervalIsUploadedAndSendsUnchangedReadings() throws Exception {
        service = Robolectric.buildService(MeasurementService.class).create();
        CloudProfile profile = registered(CloudProfile.getInstance(app));
        for (String text : new String[]{"interval=abc", "", "rate=5", "interval=60000"}) {
            c8y_Configuration config = new c8y_Configuration();
            config.setConfig(text);
            app.sendBroadcast(new Intent("measurement.interval.update").putExtra("config", config));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("{\"c8y_Configuration\":{\"config\":\"interval=60000\"}}"),
                bodies("PUT", "/inventory/managedObjects/42", 1));
        assertEquals(60000, CloudConfig.load(app).getUpdateInterval());

        Map<String, Object> unchanged = reading("smartphone", Measurement.FragmentName.HUMIDITY, -1, 40);
        profile.reportSensorData(unchanged); // the first report starts the interval
        java.lang.reflect.Field lastSend = CloudProfile.class.getDeclaredField("lastSendTime");
        lastSend.setAccessible(true);
        lastSend.setLong(profile, System.currentTimeMillis() - 50000); // as if sent 50 s ago
        profile.reportSensorData(unchanged);
        lastSend.setLong(profile, System.currentTimeMillis() - 60000);
        profile.reportSensorData(unchanged);
        assertEquals(40, value(measurement(1), "c8y_Humidity"), 0);
    }

    @Test
    public void sensorTagReadingsAreSentUnderTheirNamesOnlyWhileTheDeviceViewShows() throws Exception {
        view = Robolectric.buildActivity(DeviceViewActivity.class).setup();
        CloudProfile profile = registered(CloudProfile.getInstance());
        Map<String, Object> readings = new java.util.HashMap<>(reading("smartphone", Measurement.FragmentName.LUXOMETER, -1, 100));
        readings.putAll(reading("CC2650_SensorTag", Measurement.FragmentName.LUXOMETER, -1, 10));
        profile.reportSensorData(readings);
        profile.reportSensorData(reading("CC2650_SensorTag", Measurement.FragmentName.LUXOMETER, -1, 20));
        JSONObject shown = measurement(1);
        assertEquals(20, value(shown, "c8y_Sensor TagLuxometer"), 0);
        assertEquals(100, value(shown, "c8y_Luxometer"), 0);

        view.pause();
        profile.reportSensorData(reading("CC2650_SensorTag", Measurement.FragmentName.LUXOMETER, -1, 40));
        JSONObject hidden = measurement(2);
        assertFalse(hidden.has("c8y_Sensor TagLuxometer"));
        assertEquals(100, value(hidden, "c8y_Luxometer"), 0);
    }
}
