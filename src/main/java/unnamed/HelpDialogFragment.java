/*
 * Shows a help message in a dialog with a single OK button. The text comes from the "string"
 * argument when present; otherwise a "stringId" argument picks one of three formatted resource
 * strings, filled with the app name, the cloud instance or the configured base URL. Pressing OK
 * after the BLE instruction also closes the hosting activity.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;

public class HelpDialogFragment extends DialogFragment {


    /**
     * Stores only the literal message, so a fragment built here reaches the resource switch only
     * when the message passed in is null.
     */
    public static HelpDialogFragment newInstance(String message) {
        HelpDialogFragment fragment = new HelpDialogFragment();
        final Bundle args = new Bundle();
        args.putString("string", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("string");
        // Bundle.getInt returns 0 when the key is absent, which matches no case and falls through
        // to default.
        final int stringId = getArguments().getInt("stringId");
        if (message == null) {


            switch (stringId) {
                case R.string.help_ble_instruction:
                    message = String.format(getString(R.string.help_ble_instruction), getString(R.string.app_name));
                    break;

                case R.string.help_cloud_instruction:
                    // With no config instance a fixed text is shown; with a config but no cloud
                    // instance the message stays null and the dialog text is empty.
                    if (CloudConfig.getInstance() == null) {
                        message = "The cloud instance could not be resolved. Please, check that the connection credentials are valid and host is available.";
                    } else if (CloudConfig.getInstance().getCloudInstance() != null) {
                        message = String.format(getString(R.string.help_cloud_instruction), CloudConfig.getInstance().getCloudInstance());
                    }
                    break;

                case R.string.help_no_connection:
                    // Builds a config through CloudConfig.load from the context rather than using
                    // getInstance.
                    CloudConfig cloudConfig = CloudConfig.load(getContext());
                    String baseUrl = cloudConfig.getBaseUrl();
                    message = String.format(getString(R.string.help_no_connection), baseUrl);
                    break;

                default:
                    break;
            }

        }


        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.selvavel_help_dialog, null);

        ((TextView) dialogView.findViewById(R.id.selvavelHelp)).setText(message);
        builder.setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                HelpDialogFragment.this.dismiss();
                // stringId is final so the click handler can still compare it after onCreateDialog
                // returns.
                if (stringId == R.string.help_ble_instruction)
                    getActivity().finish();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }


}
