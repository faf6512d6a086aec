package com.selvavel.cloudsensor.ble.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.design.DeviceViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.BluetoothScanner;
import unnamed.CloudProfile;
import unnamed.SensorTagProfile;
import unnamed.SensorTagProfiles;
import unnamed.ServicesFragment;

/**
 * The SensorTag's screen (started with the device as EXTRA_DEVICE): one profile view per
 * discovered service in ServicesFragment. Profiles are active while the screen shows; the values
 * of the profile whose characteristic notified go to CloudProfile.reportSensorData, which keeps
 * them while the device view (or this screen, opened from it) shows.
 */
public class MainInitialActivity extends FragmentActivity implements BluetoothLeService.Listener {
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    private static final String FRAGMENT_TAG = "services";

    private BluetoothDevice device;
    private BluetoothLeService bleService;
    private ServicesFragment servicesFragment;
    private final List<SensorTagProfile> profiles = new ArrayList<SensorTagProfile>();
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sensortag_services_title);
        device = getIntent().getParcelableExtra(EXTRA_DEVICE);
        if (savedInstanceState == null) {
            servicesFragment = new ServicesFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, servicesFragment, FRAGMENT_TAG)
                    .commit();
        } else {
            servicesFragment = (ServicesFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }

        // Connect the device unless the service already is (or is connecting) to it.
        BluetoothLeService service = BluetoothLeService.getInstance();
        if (device != null && (service == null || !device.equals(service.getDevice()))) {
            BluetoothScanner.getInstance(this).connect(device);
        }
        attachService();
    }

    /** Listens to the running BluetoothLeService, once it exists. */
    private void attachService() {
        if (bleService == null) {
            bleService = BluetoothLeService.getInstance();
            if (bleService != null) {
                bleService.addListener(this);
            }
        }
    }

    /** ServicesFragment has started: it learns the connection state. */
    public void onFragmentStart() {
        attachService();
        servicesFragment.setConnected(bleService != null && bleService.isConnected());
    }

    /** From ServicesFragment.setConnected, on a change only. */
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            showServices(bleService.getServices());
        } else {
            removeProfiles();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        DeviceViewActivity.setSensorTagScreenShown(true);
        attachService();
        for (SensorTagProfile profile : profiles) {
            profile.onActivated();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        DeviceViewActivity.setSensorTagScreenShown(false);
        for (SensorTagProfile profile : profiles) {
            profile.onDeactivated();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (bleService != null) {
            for (SensorTagProfile profile : profiles) {
                bleService.unregisterProfile(profile);
            }
            bleService.removeListener(this);
        }
        profiles.clear();
        super.onDestroy();
    }

    /**
     * Builds one profile per known service (once), shows its view, switches its notifications on
     * and activates it while the screen shows.
     */
    private void showServices(List<BluetoothGattService> services) {
        if (!profiles.isEmpty() || servicesFragment.getView() == null) {
            return;
        }
        for (BluetoothGattService service : services) {
            SensorTagProfile profile = SensorTagProfiles.create(this, device, service, bleService);
            if (profile == null) {
                continue;
            }
            profiles.add(profile);
            bleService.registerProfile(profile);
            View view = profile.getView();
            if (view != null) {
                servicesFragment.addService(view);
            }
            profile.enableNotifications();
            if (resumed) {
                profile.onActivated();
            }
        }
    }

    /** The connection is gone: the profiles and their views go too. */
    private void removeProfiles() {
        for (SensorTagProfile profile : profiles) {
            bleService.unregisterProfile(profile);
        }
        profiles.clear();
        if (servicesFragment.getView() != null) {
            servicesFragment.clearServices();
            servicesFragment.firstLoad = true;
        }
    }

    @Override
    public void onGattConnectionChanged(boolean connected) {
        if (servicesFragment != null) {
            servicesFragment.setConnected(connected);
        }
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
        showServices(services);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        CloudProfile cloudProfile = CloudProfile.getInstance();
        if (cloudProfile == null) {
            return;
        }
        for (SensorTagProfile profile : profiles) {
            if (characteristic.equals(profile.getDataCharacteristic())) {
                Map<String, Object> values = profile.getValueMap();
                if (values != null) {
                    cloudProfile.reportSensorData(values);
                }
            }
        }
    }
}
