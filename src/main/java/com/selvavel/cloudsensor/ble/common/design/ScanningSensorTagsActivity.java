package com.selvavel.cloudsensor.ble.common.design;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selvavel.cloudsensor.R;

import java.util.ArrayList;

import unnamed.BluetoothScanner;
import unnamed.HelpDialogFragment;
import unnamed.ScannedDevice;
import unnamed.ScanningFragment;
import unnamed.SensorTagScanResult;

/**
 * Lists the SensorTags that BluetoothScanner finds (ScanningFragment) while the screen shows; a
 * SensorTag seen again gets its new RSSI. The chosen one is returned as EXTRA_DEVICE. With
 * Bluetooth missing or off it shows help_ble_instruction instead, whose OK closes this screen.
 */
public class ScanningSensorTagsActivity extends FragmentActivity implements BluetoothScanner.Listener {
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    private static final String FRAGMENT_TAG = "scanning";
    private static final String HELP_TAG = "help_ble";

    private ScanningFragment scanningFragment;
    private View scanView;
    private final ArrayList<SensorTagScanResult> scanResults = new ArrayList<SensorTagScanResult>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sensortag_scanning_title);
        if (savedInstanceState == null) {
            scanningFragment = new ScanningFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, scanningFragment, FRAGMENT_TAG)
                    .commit();
        } else {
            scanningFragment = (ScanningFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }

        if (!BluetoothScanner.getInstance(this).isBluetoothEnabled()
                && getSupportFragmentManager().findFragmentByTag(HELP_TAG) == null) {
            // No text: with the help_ble_instruction id the dialog formats the text with the
            // app's name itself, and its OK also finishes this activity.
            HelpDialogFragment help = HelpDialogFragment.newInstance(null);
            help.getArguments().putInt("stringId", R.string.help_ble_instruction);
            help.show(getSupportFragmentManager(), HELP_TAG);
        }
    }

    /** ScanningFragment's view; results are shown once it is bound. */
    public void bindView(View view) {
        scanView = view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothScanner.getInstance(this).startScan(this);
    }

    @Override
    protected void onPause() {
        BluetoothScanner.getInstance(this).stopScan();
        super.onPause();
    }

    @Override
    public void onSensorTagFound(BluetoothDevice device, int rssi) {
        boolean known = false;
        for (SensorTagScanResult result : scanResults) {
            ScannedDevice scanned = result.getSensorTag();
            if (scanned != null && scanned.getDevice().getAddress().equals(device.getAddress())) {
                scanned.setRssi(rssi);
                known = true;
            }
        }
        if (!known) {
            SensorTagScanResult result = new SensorTagScanResult();
            result.setSensorTag(new ScannedDevice(device, rssi));
            scanResults.add(result);
        }
        if (scanView != null && scanningFragment != null) {
            scanningFragment.updateSensors(scanResults);
        }
    }

    /** Returns device (EXTRA_DEVICE) to the caller and closes the screen. */
    public void selectDevice(BluetoothDevice device) {
        BluetoothScanner.getInstance(this).stopScan();
        Intent data = new Intent();
        data.putExtra(EXTRA_DEVICE, device);
        setResult(RESULT_OK, data);
        finish();
    }
}
