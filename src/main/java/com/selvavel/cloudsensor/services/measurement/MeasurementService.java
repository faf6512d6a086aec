package com.selvavel.cloudsensor.services.measurement;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;

import com.selvavel.cloudsensor.model.Configuration;
import com.selvavel.cloudsensor.model.ConfigurationParserImpl;
import com.selvavel.cloudsensor.model.c8y_Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.CloudProfile;
import unnamed.LocationItem;
import unnamed.Logger;
import unnamed.PhoneSensorLogger;
import unnamed.SensorInfo;
import unnamed.SensorLogger;

/**
 * Reads the phone's sensors and position while running. Each reading goes to
 * CloudProfile.reportSensorData and is announced with the "fragmentupdater" broadcast, so
 * SensorListFragment redraws. A "measurement.interval.update" broadcast sets the reporting interval.
 */
public class MeasurementService extends Service {
    private static final String TAG = MeasurementService.class.getCanonicalName();
    /** The phone sensors read, in the order they are listed. */
    private static final int[] SENSOR_TYPES = {
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_LIGHT,
            Sensor.TYPE_PRESSURE,
            Sensor.TYPE_AMBIENT_TEMPERATURE,
            Sensor.TYPE_RELATIVE_HUMIDITY};
    /** Requested time between sensor readings (a hint to the platform). */
    private static final int SAMPLING_PERIOD_US = 1000000;
    private static final long LOCATION_MIN_TIME_MS = 10000;
    private static final float LOCATION_MIN_DISTANCE_M = 0f;

    /** The running instance; set in onCreate, cleared in onDestroy. */
    private static MeasurementService running;

    private final List<SensorInfo> sensors = new ArrayList<SensorInfo>();
    private final SparseArray<PhoneSensorLogger> loggers = new SparseArray<PhoneSensorLogger>();
    private SensorManager sensorManager;
    private LocationManager locationManager;
    private LocationItem locationItem;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            PhoneSensorLogger logger = loggers.get(event.sensor.getType());
            if (logger != null) {
                logger.update(event.values);
                report(logger);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The position row is listed from the first fix on.
            if (locationItem == null) {
                locationItem = new LocationItem(MeasurementService.this, location);
                sensors.add(locationItem);
            } else {
                locationItem.setLocation(location);
            }
            report(locationItem);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** Extra "config": the c8y_Configuration of a configuration operation, e.g. "interval=60000". */
    private final BroadcastReceiver intervalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            c8y_Configuration config = (c8y_Configuration) intent.getSerializableExtra("config");
            if (config == null) {
                return;
            }
            Configuration configuration = new ConfigurationParserImpl().parse(config.getConfig());
            CloudProfile cloudProfile = CloudProfile.getInstance();
            if (configuration != null && cloudProfile != null) {
                cloudProfile.setUpdateInterval(configuration.getUpdateInterval());
                cloudProfile.uploadConfiguration(config);
            }
        }
    };

    /**
     * @return the running service's sensors (phone sensors, then the position once known) as a
     * live read-only list; an empty list when the service is not running
     */
    public static List<SensorInfo> getSensors() {
        MeasurementService service = running;
        if (service == null) {
            return new ArrayList<SensorInfo>();
        }
        return Collections.unmodifiableList(service.sensors);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        for (int type : SENSOR_TYPES) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                PhoneSensorLogger logger = new PhoneSensorLogger(this, type);
                loggers.put(type, logger);
                sensors.add(logger);
                // Without a Handler the readings arrive on the main thread.
                sensorManager.registerListener(sensorListener, sensor, SAMPLING_PERIOD_US);
            }
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        registerReceiver(intervalReceiver, new IntentFilter("measurement.interval.update"));
        Logger.info(TAG, "Reading " + loggers.size() + " phone sensors");
    }

    /**
     * Each start asks for the position, so starting the service again once the location
     * permission is granted is enough; a request for the same listener replaces the earlier one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                try {
                    locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME_MS,
                            LOCATION_MIN_DISTANCE_M, locationListener);
                } catch (SecurityException e) {
                    Logger.error(TAG, "No permission for location updates from " + provider, e);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(sensorListener);
        locationManager.removeUpdates(locationListener);
        unregisterReceiver(intervalReceiver);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** Hands the logger's values to the cloud profile, if any, and asks the sensor list to redraw. */
    private void report(SensorLogger logger) {
        CloudProfile cloudProfile = CloudProfile.getInstance();
        if (cloudProfile != null) {
            cloudProfile.reportSensorData(logger.getValueMap());
        }
        Intent intent = new Intent("fragmentupdater");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
