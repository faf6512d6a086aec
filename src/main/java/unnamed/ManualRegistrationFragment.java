/*
 * Lets the user pick a cloud instance from CloudConfig.instanceNames and register with it by hand.
 * A click on the save button runs registerWithInstance. That method refuses while the current
 * profile is registered; otherwise it replaces the saved config with a bootstrap config for the
 * chosen instance, restarts the credential fetch and enables notifications. Only when it returns
 * true does startPendingActivity open the pending screen, showing the device serial number, and
 * finish the host.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.design.PendingActivity;

public class ManualRegistrationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.register_manually_view, container, false);
        if (view != null) {
            final Spinner instanceSpinner = (Spinner) view.findViewById(R.id.cloud_instance_selection);

            ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, CloudConfig.instanceNames);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            instanceSpinner.setAdapter(arrayAdapter);

            Button saveButton = (Button) view.findViewById(R.id.register_manually_device_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text of the selected spinner entry is used as the instance name.
                    if (registerWithInstance(instanceSpinner.getSelectedItem().toString())) {
                        startPendingActivity();
                    }
                }
            });
        }

        return view;
    }

    private void startPendingActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, PendingActivity.class);
            intent.putExtra("PENDING_TOOLBAR_TITLE", getString(R.string.manual_bootstrap_toolbar_text));

            // The instruction resource is a format string, and its first placeholder receives the
            // device serial number.
            String displayedInformation = String.format(getString(R.string.short_register_instruction),
                    CloudProfile.getSerialNumber(activity));

            intent.putExtra("DISPLAYED_PENDING_TEXT", displayedInformation);

            startActivity(intent);
            // The host activity is finished so that the pending screen replaces it.
            activity.finish();
        }
    }

    /**
     * @return false when the change is refused because the device is still registered
     */
    private boolean registerWithInstance(String instanceName) {
        // The bootstrap config is built before any check, even when the change is then refused.
        CloudConfig cloudConfig = CloudConfig.createBootstrap(instanceName);

        final Activity activity = getActivity();
        // With no host activity, nothing is saved and true is still returned. The caller's
        // startPendingActivity then finds no activity and does nothing.
        if (activity != null) {
            CloudProfile cp = CloudProfile.getInstance();
            // The change is refused only when a profile exists and its state equals REGISTERED. A
            // missing CloudProfile or a missing profile counts as free to change.
            if (cp != null && cp.getProfile() != null && CloudConfig.DeviceState.REGISTERED.equals(cp.getProfile().getState())) {
                // runOnUiThread runs the Toast at once when the caller is already on the UI
                // thread, as it is in a click handler.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Please, unregister before selecting a new instance.", Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            } else {
                // The old config is cleared before the new one is saved; in the other order the
                // new config would be cleared with the old.
                CloudConfig.clearSaved(activity);
                CloudConfig.save(cloudConfig, activity);
                if (cp != null) {
                    // a profile left unregistered (back, refused credentials) asks again for the chosen instance
                    cp.setProfile(cloudConfig);
                    cp.startCredentialFetch();
                }
                // Notifications are enabled through getInstance(activity), even when cp was null.
                CloudProfile.getInstance(activity).setNotificationEnabled(true);
            }
        }
        return true;
    }
}
