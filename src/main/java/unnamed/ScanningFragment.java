/*
 * Lists the Bluetooth sensor tags found by a scan and reports the user's choice. onCreateView
 * hands the inflated view to a ScanningSensorTagsActivity host. onActivityCreated builds the
 * RecyclerView and a ScanResultsAdapter whose selection callback sets result code 126 and passes
 * the chosen device to the host. updateSensors lets the host push in new scan results. The
 * message, error, scanning and progress methods take their arguments and do nothing.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.design.ScanningSensorTagsActivity;

import java.util.ArrayList;

public class ScanningFragment extends Fragment {

    private RecyclerView sensorTagsList;
    private LinearLayoutManager layoutManager;
    private ScanResultsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scanning_fragment_view, container, false);

        FragmentActivity activity = getActivity();
        if (activity instanceof ScanningSensorTagsActivity) {
            ((ScanningSensorTagsActivity) activity).bindView(view);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sensorTagsList = (RecyclerView) getView().findViewById(R.id.detectedSensorTagsList);
        layoutManager = new LinearLayoutManager(getActivity());
        sensorTagsList.setLayoutManager(layoutManager);

        adapter = new ScanResultsAdapter(getActivity(), new SensorTagSelectionListener() {
            @Override
            public void onSensorTagSelected(SensorTagScanResult selectedSensorTag) {
                FragmentActivity activity = getActivity();
                if (activity instanceof ScanningSensorTagsActivity) {
                    ScanningSensorTagsActivity scanningActivity = (ScanningSensorTagsActivity) activity;
                    // Result code 126 is set even when the tag holds no device; in that case
                    // selectDevice is skipped.
                    scanningActivity.setResult(126);
                    ScannedDevice scannedDevice = selectedSensorTag.getSensorTag();
                    if (scannedDevice != null) {
                        scanningActivity.selectDevice(scannedDevice.getDevice());
                    }
                }
            }
        });

        sensorTagsList.setAdapter(adapter);
    }

    public void updateSensors(ArrayList<SensorTagScanResult> scanResults) {
        // Results that arrive before onActivityCreated has built the adapter are dropped, not
        // queued.
        if (adapter != null) {
            adapter.setItems(scanResults);
        }
    }

    public void showMessage(String message) {

    }

    public void showError(String message) {

    }

    public void showMessageWithCode(String message, final int code) {
    }

    public void setScanningEnabled(boolean enabled) {

    }

    public void setProgressVisible(boolean visible) {

    }
}
