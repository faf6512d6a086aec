package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import com.selvavel.cloudsensor.ble.common.BluetoothLeService;

/**
 * Scans for SensorTags (advertised name containing "SensorTag" or "CC2650") and connects one
 * through BluetoothLeService.
 */
public class BluetoothScanner {
    private static final String TAG = "BluetoothScanner";

    /** Hears each SensorTag advertisement, on the main thread. */
    public interface Listener {
        void onSensorTagFound(BluetoothDevice device, int rssi);
    }

    private static BluetoothScanner instance;

    private final Context context;
    private ScanCallback scanCallback;

    private BluetoothScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BluetoothScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothScanner(context);
        }
        return instance;
    }

    /** @return whether the phone has Bluetooth and it is switched on */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts a BLE scan (stopping a running one) that reports SensorTags to listener.
     *
     * @return false when Bluetooth is missing or off
     */
    public boolean startScan(final Listener listener) {
        stopScan();
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            return false;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (isSensorTag(result)) {
                    listener.onSensorTagFound(result.getDevice(), result.getRssi());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Logger.error(TAG, "Scan failed: " + errorCode);
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        scanner.startScan(null, settings, scanCallback);
        return true;
    }

    public void stopScan() {
        if (scanCallback != null) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanCallback = null;
        }
    }

    /**
     * Connects device: directly when BluetoothLeService runs, otherwise the service is started
     * with the device as its EXTRA_DEVICE.
     */
    public void connect(BluetoothDevice device) {
        BluetoothLeService service = BluetoothLeService.getInstance();
        if (service != null) {
            service.connect(device);
        } else {
            Intent intent = new Intent(context, BluetoothLeService.class);
            intent.putExtra(BluetoothLeService.EXTRA_DEVICE, device);
            context.startService(intent);
        }
    }

    /** Closes the SensorTag connection and stops BluetoothLeService. */
    public void disconnect() {
        BluetoothLeService service = BluetoothLeService.getInstance();
        if (service != null) {
            service.disconnect();
        }
        context.stopService(new Intent(context, BluetoothLeService.class));
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return adapter.getBluetoothLeScanner();
    }

    /** The name comes from the advertisement, else from the device. */
    private static boolean isSensorTag(ScanResult result) {
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null && result.getDevice() != null) {
            name = result.getDevice().getName();
        }
        return name != null && (name.contains("SensorTag") || name.contains("CC2650"));
    }
}
