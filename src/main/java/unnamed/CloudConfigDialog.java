/*
 * Shows a dialog with a spinner over CloudConfig.instanceNames. Saving replaces the stored cloud
 * settings with a bootstrap config for the chosen instance and broadcasts an update action, and
 * cancelling just dismisses the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.selvavel.cloudsensor.R;

public class CloudConfigDialog extends DialogFragment {
    /**
     * The arguments bundle stays empty because the dialog takes its choices from the static
     * instance list.
     */
    public static CloudConfigDialog newInstance() {
        CloudConfigDialog frag = new CloudConfigDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * clearSaved runs before save so that keys save may skip, such as a null deviceState, keep no
     * values from the previous setup. createBootstrap also replaces the shared CloudConfig
     * instance.
     */
    private void applyInstance(String instance) {
        CloudConfig config = CloudConfig.createBootstrap(instance);
        CloudConfig.clearSaved(getActivity());
        CloudConfig.save(config, getActivity());

        // Receivers registered for this action learn that the stored settings changed.
        Intent intent = new Intent();
        intent.setAction("com.example.ti.ble.common.SelvavelCloudProfile.UPDATE");
        this.getActivity().sendBroadcast(intent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.selvavel_instance_configuration_dialog, null);

        final Spinner instanceSpinner = (Spinner) view.findViewById(R.id.instanceSelection);
        // The adapter wraps the shared list directly, so the list's contents at dialog creation
        // set the choices.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, CloudConfig.instanceNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        instanceSpinner.setAdapter(adapter);

        builder.setView(view).setPositiveButton(R.string.config_dialog_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The spinner holds the strings from instanceNames, so toString yields the chosen
                // instance host.
                applyInstance(instanceSpinner.getSelectedItem().toString());

            }
        }).setNegativeButton(R.string.config_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                CloudConfigDialog.this.getDialog().cancel();
            }
        });

        return builder.create();
    }
}
