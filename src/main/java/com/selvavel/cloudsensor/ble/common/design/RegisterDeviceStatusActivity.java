package com.selvavel.cloudsensor.ble.common.design;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.selvavel.cloudsensor.R;

import unnamed.CloudConfig;
import unnamed.CloudProfile;
import unnamed.PhoneNameFragment;
import unnamed.RegisterFailFragment;
import unnamed.RegistrationHost;

/**
 * The outcome of a registration: the phone name form when the device is registered, the failure
 * with its retry otherwise.
 */
public class RegisterDeviceStatusActivity extends FragmentActivity implements RegistrationHost {

    /**
     * Boolean extra: true after a successful registration. Without it the saved config decides.
     */
    public static final String EXTRA_REGISTERED = "REGISTERED";

    /**
     * The retry of RegisterFailFragment shuts the profile down, which sends this broadcast.
     */
    private BroadcastReceiver unregisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }
            Intent welcomeIntent = new Intent(RegisterDeviceStatusActivity.this, WelcomeScreenActivity.class);
            welcomeIntent.putExtra("UNREGISTER_REASON", intent.getStringExtra("UNREGISTER_REASON"));
            startActivity(welcomeIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device_status);

        if (savedInstanceState == null) {
            boolean registered = getIntent().getBooleanExtra(EXTRA_REGISTERED,
                    CloudConfig.DeviceState.REGISTERED.equals(CloudConfig.load(this).getState()));
            Fragment fragment = registered ? new PhoneNameFragment() : new RegisterFailFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.register_status_container, fragment)
                    .commit();
        }
        registerReceiver(unregisterReceiver, new IntentFilter("com.example.ti.ble.common.SelvavelCloudProfile.UNREGISTER"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(unregisterReceiver);
        super.onDestroy();
    }

    /**
     * Looks the device up again with the saved credentials and opens the device view.
     */
    @Override
    public void refreshRegistration() {
        CloudProfile profile = CloudProfile.getInstance();
        if (profile != null) {
            profile.refreshRegistration();
        }
        startActivity(new Intent(this, DeviceViewActivity.class));
        finish();
    }
}
