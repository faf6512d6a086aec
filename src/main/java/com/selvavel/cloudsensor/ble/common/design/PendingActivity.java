package com.selvavel.cloudsensor.ble.common.design;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

import com.selvavel.cloudsensor.R;

import unnamed.AwaitingAuthorizationFragment;
import unnamed.CloudConfig;
import unnamed.CloudProfile;
import unnamed.ConnectionListener;
import unnamed.Logger;

/**
 * Waits while the platform accepts the device. It is CloudProfile's status listener: a connection
 * opens the registration status screen with the phone name, a failure opens it with the retry.
 */
public class PendingActivity extends FragmentActivity implements ConnectionListener {

    private static PendingActivity instance;
    private String tag = PendingActivity.class.getCanonicalName();

    /**
     * Returns to the welcome screen with the reason of the UNREGISTER broadcast.
     */
    private BroadcastReceiver unregisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent welcomeIntent = new Intent(PendingActivity.this, WelcomeScreenActivity.class);
            welcomeIntent.putExtra("UNREGISTER_REASON", intent.getStringExtra("UNREGISTER_REASON"));
            leave(welcomeIntent);
        }
    };

    /**
     * The live pending screen, or null when none is shown.
     */
    public static PendingActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending);
        instance = this;

        String title = getIntent().getStringExtra("PENDING_TOOLBAR_TITLE");
        setTitle(title);
        ((Toolbar) findViewById(R.id.pending_toolbar)).setTitle(title);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pending_container, new AwaitingAuthorizationFragment())
                    .commit();
        }

        CloudProfile profile = CloudProfile.getInstance();
        if (profile != null) {
            profile.setStatusListener(this);
        }
        registerReceiver(unregisterReceiver, new IntentFilter("com.example.ti.ble.common.SelvavelCloudProfile.UNREGISTER"));
        // The platform may have registered and mapped the device before this screen opened.
        if (profile != null && profile.getProfile().getState() == CloudConfig.DeviceState.REGISTERED) {
            onConnected();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(unregisterReceiver);
        detachFromProfile();
        super.onDestroy();
    }

    /**
     * Called from an OkHttp thread once the device is registered and mapped.
     */
    @Override
    public void onConnected() {
        Logger.debug(tag, "connected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRegistrationStatus(true);
            }
        });
    }

    /**
     * Called from an OkHttp thread when the credentials or the lookup failed.
     */
    @Override
    public void onDisconnected() {
        Logger.debug(tag, "disconnected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRegistrationStatus(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Stop polling for credentials before leaving.
        detachFromProfile();
        CloudProfile profile = CloudProfile.getInstance();
        if (profile != null) {
            profile.disconnect(this);
        }
        leave(new Intent(this, WelcomeScreenActivity.class));
    }

    private void showRegistrationStatus(boolean registered) {
        Intent intent = new Intent(this, RegisterDeviceStatusActivity.class);
        intent.putExtra(RegisterDeviceStatusActivity.EXTRA_REGISTERED, registered);
        leave(intent);
    }

    /**
     * Opens the next screen once and closes this one. Later callbacks no longer reach it.
     */
    private void leave(Intent next) {
        if (isFinishing()) {
            return;
        }
        detachFromProfile();
        startActivity(next);
        finish();
    }

    private void detachFromProfile() {
        if (instance == this) {
            instance = null;
            CloudProfile profile = CloudProfile.getInstance();
            if (profile != null) {
                profile.setStatusListener(null);
            }
        }
    }
}
