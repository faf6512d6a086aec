package com.selvavel.cloudsensor.ble.common.design;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.MainInitialActivity;
import com.selvavel.cloudsensor.model.Operation;
import com.selvavel.cloudsensor.model.OperationDeserializer;
import com.selvavel.cloudsensor.model.c8y_Message;
import com.selvavel.cloudsensor.services.measurement.MeasurementService;

import unnamed.AboutDialog;
import unnamed.CloudConfig;
import unnamed.CloudConfigDialog;
import unnamed.CloudProfile;
import unnamed.CustomInformationDialog;
import unnamed.DeviceViewFragment;
import unnamed.HelpPageFragment;
import unnamed.LicenseDialog;
import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.SensorListFragment;

/**
 * The main screen of a registered phone: the device cards (DeviceViewFragment), the phone's
 * sensor list, the SensorTag screen, messages sent by the platform and the options menu.
 */
public class DeviceViewActivity extends FragmentActivity {

    private static boolean visible = false;
    private String tag = DeviceViewActivity.class.getCanonicalName();
    /**
     * Set while switching to another cloud instance, so the UNREGISTER broadcast of the old
     * profile's shutdown does not lead to the welcome screen.
     */
    private boolean switchingInstance = false;

    private BroadcastReceiver operationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showOperationMessage(intent.getStringExtra("operations"));
        }
    };

    private BroadcastReceiver unregisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (switchingInstance || isFinishing()) {
                return;
            }
            stopService(new Intent(DeviceViewActivity.this, MeasurementService.class));
            Intent welcomeIntent = new Intent(DeviceViewActivity.this, WelcomeScreenActivity.class);
            welcomeIntent.putExtra("UNREGISTER_REASON", intent.getStringExtra("UNREGISTER_REASON"));
            startActivity(welcomeIntent);
            finish();
        }
    };

    /**
     * CloudConfigDialog saved a bootstrap config for the chosen instance: register with it.
     */
    private BroadcastReceiver instanceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                registerWithChosenInstance();
            }
        }
    };

    /**
     * True between onResume and onPause of a device view, and while the SensorTag screen opened
     * from it shows (CloudProfile sends the SensorTag's readings only then).
     */
    public static boolean isVisible() {
        return visible;
    }

    /** MainInitialActivity's onResume (true) and onPause (false). */
    public static void setSensorTagScreenShown(boolean shown) {
        visible = shown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.device_view_toolbar);
        toolbar.setTitle(getTitle());
        toolbar.inflateMenu(R.menu.device_view_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.device_view_container, new DeviceViewFragment())
                    .commit();
        }

        CloudProfile profile = CloudProfile.getInstance(this);
        profile.setContext(this);
        profile.setNotificationEnabled(true);
        if (isRegistered(CloudConfig.load(this))) {
            profile.updateDeviceInformation();
        }
        startService(new Intent(this, MeasurementService.class));
        // The position needs the location permission; once it is granted the service is started again.
        if (!PermissionUtils.hasPermissions(this)) {
            PermissionUtils.requestPermissions(this);
        }

        registerReceiver(operationReceiver, new IntentFilter("new.opperation.available"));
        registerReceiver(unregisterReceiver, new IntentFilter("com.example.ti.ble.common.SelvavelCloudProfile.UNREGISTER"));
        registerReceiver(instanceUpdateReceiver, new IntentFilter("com.example.ti.ble.common.SelvavelCloudProfile.UPDATE"));

        if (savedInstanceState == null) {
            showOperationMessage(getIntent().getStringExtra("operations"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showOperationMessage(intent.getStringExtra("operations"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(operationReceiver);
        unregisterReceiver(unregisterReceiver);
        unregisterReceiver(instanceUpdateReceiver);
        super.onDestroy();
    }

    /**
     * A granted location permission (asked for here or by the scan button) starts MeasurementService
     * again, which then reads the position too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.hasPermissions(this)) {
            startService(new Intent(this, MeasurementService.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_about) {
            new AboutDialog(this).show();
        } else if (id == R.id.menu_license) {
            new LicenseDialog(this).show();
        } else if (id == R.id.menu_help) {
            showInContainer(HelpPageFragment.newInstance("about.html"));
        } else if (id == R.id.menu_cloud_instance) {
            CloudConfigDialog.newInstance().show(getFragmentManager(), "cloud_config");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows the phone's own sensors (the "view sensors" button of the phone's card).
     */
    public void showNotConnected() {
        SensorListFragment fragment = SensorListFragment.newInstance(MeasurementService.getSensors());
        fragment.updatesEnabled(true);
        showInContainer(fragment);
    }

    /**
     * Opens the SensorTag screen for a connected device.
     */
    public void showConnectedDevice(BluetoothDevice device) {
        Intent intent = new Intent(this, MainInitialActivity.class);
        intent.putExtra("EXTRA_DEVICE", device);
        startActivity(intent);
    }

    public void showDisconnected() {
        Toast.makeText(this, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
    }

    /**
     * The SensorTag picked in the scanning screen (request code 126); DeviceViewFragment connects it.
     */
    public void onDeviceSelected(int requestCode, int resultCode, BluetoothDevice device) {
        Logger.debug(tag, "Selected device " + device + " (request " + requestCode + ", result " + resultCode + ")");
    }

    private void showInContainer(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.device_view_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Shows the text of a c8y_Message operation given as JSON; other operations are ignored.
     */
    private void showOperationMessage(String json) {
        if (json == null) {
            return;
        }
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Operation.class, new OperationDeserializer())
                .create();
        Operation operation = gson.fromJson(json, Operation.class);
        if (operation != null && operation.getFragment() instanceof c8y_Message) {
            new CustomInformationDialog.Builder()
                    .setActivity(this)
                    .setTitle(getString(R.string.operation_message_title))
                    .setMessage(((c8y_Message) operation.getFragment()).getText())
                    .build()
                    .create()
                    .show();
        }
    }

    /**
     * Registers with the instance CloudConfigDialog saved, as ManualRegistrationFragment does: the
     * old profile is shut down (which clears the saved config, so the bootstrap config is saved
     * again), a new profile fetches the credentials and the pending screen waits for them.
     */
    private void registerWithChosenInstance() {
        String instanceName = CloudConfig.load(this).getCloudInstance();
        CloudProfile oldProfile = CloudProfile.getInstance();
        if (oldProfile != null) {
            switchingInstance = true;
            oldProfile.shutdown();
            CloudConfig.save(CloudConfig.createBootstrap(instanceName), this);
        }
        stopService(new Intent(this, MeasurementService.class));
        CloudProfile.getInstance(this).setNotificationEnabled(true);

        Intent intent = new Intent(this, PendingActivity.class);
        intent.putExtra("PENDING_TOOLBAR_TITLE", getString(R.string.manual_bootstrap_toolbar_text));
        intent.putExtra("DISPLAYED_PENDING_TEXT", String.format(getString(R.string.short_register_instruction),
                CloudProfile.getSerialNumber(this)));
        startActivity(intent);
        finish();
    }

    /**
     * The splash screen's rule: a config with a state other than UNREGISTERED_IDLING and a tenant
     * other than "bootstrap" belongs to a registered device.
     */
    private static boolean isRegistered(CloudConfig config) {
        return config.getState() != null
                && !CloudConfig.DeviceState.UNREGISTERED_IDLING.equals(config.getState())
                && !"bootstrap".equals(config.getTenant());
    }
}
