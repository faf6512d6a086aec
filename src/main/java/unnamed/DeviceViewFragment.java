/*
 * Shows the Bluetooth device list and passes device and cloud-profile events on to the host
 * screen. onCreate registers the fragment as CloudProfile's status listener and builds the adapter
 * before any view exists; onActivityCreated then attaches that adapter to the RecyclerView. The
 * scan button opens a scanning screen under request code 126. The device it returns is added to
 * the adapter, connected through the BluetoothScanner singleton and handed to DeviceViewActivity,
 * and the scan button stays hidden until a disconnect shows it again. Cloud callbacks either fill
 * in the phone name on the UI thread or send the user to the registration status screen.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.design.DeviceViewActivity;
import com.selvavel.cloudsensor.ble.common.design.RegisterDeviceStatusActivity;
import com.selvavel.cloudsensor.ble.common.design.ScanningSensorTagsActivity;

public class DeviceViewFragment extends Fragment implements DeviceViewListener, ConnectionListener {

    private RecyclerView deviceList;
    private LinearLayoutManager layoutManager;

    private DeviceViewAdapter adapter;

    @Override
    public void unregister() {
        // If no CloudProfile instance is returned, nothing is shut down.
        CloudProfile instance = CloudProfile.getInstance();
        if (instance != null) {
            instance.shutdown();
        }
    }

    /**
     * The device is added to the list before the connection starts. The scan button is found
     * through the host activity's view tree and hidden.
     */
    public void connectDevice(BluetoothDevice device) {
        adapter.addBluetoothDevice(device);
        getActivity().findViewById(R.id.scan_button).setVisibility(View.GONE);
        BluetoothScanner.getInstance(getActivity()).connect(device);
    }

    @Override
    public void onDeviceStatus(DeviceStatus status) {
        FragmentActivity activity = getActivity();
        if (activity instanceof DeviceViewActivity) {
            DeviceViewActivity deviceActivity = (DeviceViewActivity) activity;
            // A null status is ignored and the activity's display is left as it was. Only a
            // DeviceViewActivity host is ever updated.
            if (status == null) {
                return;
            }

            if (status.isConnected()) {
                deviceActivity.showConnectedDevice(status.getDevice());
            } else {
                deviceActivity.showNotConnected();
            }
        }
    }

    @Override
    public void onDeviceDisconnected() {
        FragmentActivity activity = getActivity();
        if (activity instanceof DeviceViewActivity) {
            DeviceViewActivity deviceActivity = (DeviceViewActivity) activity;
            // The steps run in order: the activity shows the disconnected state, the scanner drops
            // its connection, the adapter is asked to remove its device, and the scan button
            // returns so a new scan can start.
            deviceActivity.showDisconnected();
            BluetoothScanner.getInstance(deviceActivity).disconnect();
            adapter.removeBluetoothDevice(null);
            getActivity().findViewById(R.id.scan_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is set here because onCreateView has already returned the inflated layout.
        Button scanButton = (Button) getView().findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without the permissions, a click only requests them, so the user must tap again
                // after granting them.
                if (PermissionUtils.hasPermissions(getActivity())) {
                    Intent intent = new Intent(getActivity(), ScanningSensorTagsActivity.class);
                    // Request code 126 must match the check in onActivityResult.
                    startActivityForResult(intent, 126);
                } else {
                    PermissionUtils.requestPermissions(getActivity());
                }
            }
        });

        deviceList = (RecyclerView) getView().findViewById(R.id.deviceList);
        deviceList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        deviceList.setLayoutManager(layoutManager);
        // The adapter was created in onCreate, so it can already hold a device when the view is
        // rebuilt.
        deviceList.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no Intent is ignored. resultCode is not checked here; it is only passed on
        // to the activity.
        if (data != null) {
            if (requestCode == 126) {
                // getParcelableExtra returns null when the EXTRA_DEVICE extra is missing.
                BluetoothDevice selectedDevice = data.getParcelableExtra("EXTRA_DEVICE");
                connectDevice(selectedDevice);
                FragmentActivity activity = getActivity();
                if (activity instanceof DeviceViewActivity) {
                    ((DeviceViewActivity) activity).onDeviceSelected(requestCode, resultCode, selectedDevice);
                }
            }
        }
    }

    /**
     * CloudProfile's lookup found the device and loaded its name from the platform (on an OkHttp
     * thread): the phone's card shows it.
     */
    @Override
    public void onConnected() {
        final FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the name update is dropped instead of posted.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setPhoneName(CloudProfile.getInstance().getDeviceName());
                }
            });
        }
    }

    /**
     * The lookup was refused: the registration status screen shows the failure and its retry.
     */
    @Override
    public void onDisconnected() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The host is finished after the status screen starts, so Back does not return to the
            // device view.
            Intent intent = new Intent(activity, RegisterDeviceStatusActivity.class);
            intent.putExtra(RegisterDeviceStatusActivity.EXTRA_REGISTERED, false);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Listener registration and adapter creation happen once per fragment instance. The
        // adapter therefore outlives any recreation of the view, and onCreateView can query it.
        CloudProfile.getInstance(getActivity()).setStatusListener(this);
        adapter = new DeviceViewAdapter(getActivity(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_view, container, false);

        // Hide the scan button while a device is already in the list.
        if (adapter != null && adapter.hasConnectedDevice()) {
            view.findViewById(R.id.scan_button).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
