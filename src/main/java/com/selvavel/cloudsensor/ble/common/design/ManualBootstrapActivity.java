/*
 * Shows the manual bootstrap layout with its toolbar title and places ManualRegistrationFragment
 * in the container, but only on the first creation.
 */
package com.selvavel.cloudsensor.ble.common.design;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selvavel.cloudsensor.R;

import unnamed.ManualRegistrationFragment;

/**
 * Hosts ManualRegistrationFragment, where the user picks the cloud instance to register with.
 */
public class ManualBootstrapActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_bootstrap);
        setTitle(R.string.manual_bootstrap_toolbar_text);
        // A restored activity already gets the fragment back from the fragment manager, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.manual_bootstrap_container, new ManualRegistrationFragment())
                    .commit();
        }
    }
}
