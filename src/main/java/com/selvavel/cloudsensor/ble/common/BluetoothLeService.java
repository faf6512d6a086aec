package com.selvavel.cloudsensor.ble.common;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.Logger;
import unnamed.SensorTagProfile;
import unnamed.SensorTagUuids;

/**
 * Owns the GATT connection to the SensorTag. Started with the device as EXTRA_DEVICE it connects
 * to it; the running service is getInstance(). After connecting it discovers the services.
 * Characteristic events go to the registered profiles, then to the listeners, on the main thread.
 * One GATT operation runs at a time: writes wait for their callback and return its status.
 */
public class BluetoothLeService extends Service {
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    private static final String TAG = "BluetoothLeService";
    /** Longest wait for the callback of a write. */
    private static final long OPERATION_TIMEOUT_MS = 1000;

    /** Connection, discovery and notification events, delivered on the main thread. */
    public interface Listener {
        void onGattConnectionChanged(boolean connected);

        void onServicesDiscovered(List<BluetoothGattService> services);

        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    }

    private static BluetoothLeService instance;

    private final List<SensorTagProfile> profiles = new CopyOnWriteArrayList<SensorTagProfile>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object operationLock = new Object();
    private boolean operationPending;
    private int operationStatus;

    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private volatile boolean connected;

    /** @return the running service, or null */
    public static BluetoothLeService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BluetoothDevice extra = intent != null ? (BluetoothDevice) intent.getParcelableExtra(EXTRA_DEVICE) : null;
        if (extra != null) {
            connect(extra);
        }
        return START_NOT_STICKY;
    }

    /** Not bound: clients use getInstance(). */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        disconnect();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Drops any previous connection and connects to device. */
    public void connect(BluetoothDevice device) {
        if (gatt != null) {
            gatt.close();
        }
        this.device = device;
        connected = false;
        gatt = device.connectGatt(this, false, gattCallback);
    }

    /** Disconnects and closes the GATT connection; listeners hear of it once. */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (connected) {
            connected = false;
            notifyConnection(false);
        }
    }

    /** @return the device connected (or being connected) to, or null */
    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    /** @return the discovered services (empty before discovery or without connection) */
    public List<BluetoothGattService> getServices() {
        return gatt != null ? gatt.getServices() : new ArrayList<BluetoothGattService>();
    }

    public void registerProfile(SensorTagProfile profile) {
        profiles.add(profile);
    }

    public void unregisterProfile(SensorTagProfile profile) {
        profiles.remove(profile);
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Writes bytes to ch and waits for the write's callback.
     *
     * @return the callback's status, or GATT_FAILURE without connection or characteristic, when
     * the write cannot start or its callback does not come in time
     */
    public int writeCharacteristic(BluetoothGattCharacteristic ch, byte[] bytes) {
        if (gatt == null || ch == null) {
            return BluetoothGatt.GATT_FAILURE;
        }
        ch.setValue(bytes);
        startOperation();
        return finishOperation(gatt.writeCharacteristic(ch));
    }

    /**
     * Switches notifications of ch on or off, locally and, when ch has one, in its client
     * characteristic configuration descriptor (0x2902).
     *
     * @return GATT_SUCCESS, the descriptor write's status, or GATT_FAILURE
     */
    public int setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        if (gatt == null || ch == null) {
            return BluetoothGatt.GATT_FAILURE;
        }
        if (!gatt.setCharacteristicNotification(ch, enable)) {
            return BluetoothGatt.GATT_FAILURE;
        }
        BluetoothGattDescriptor ccc = ch.getDescriptor(SensorTagUuids.CLIENT_CHARACTERISTIC_CONFIG);
        if (ccc == null) {
            return BluetoothGatt.GATT_SUCCESS;
        }
        ccc.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        startOperation();
        return finishOperation(gatt.writeDescriptor(ccc));
    }

    private void startOperation() {
        synchronized (operationLock) {
            operationPending = true;
        }
    }

    /** Waits for the callback of an operation that started; its status is the result. */
    private int finishOperation(boolean started) {
        synchronized (operationLock) {
            if (!started) {
                operationPending = false;
                return BluetoothGatt.GATT_FAILURE;
            }
            long deadline = System.currentTimeMillis() + OPERATION_TIMEOUT_MS;
            long left;
            while (operationPending && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    operationLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (operationPending) {
                operationPending = false;
                Logger.error(TAG, "GATT operation timed out");
                return BluetoothGatt.GATT_FAILURE;
            }
            return operationStatus;
        }
    }

    private void operationDone(int status) {
        synchronized (operationLock) {
            operationStatus = status;
            operationPending = false;
            operationLock.notifyAll();
        }
    }

    /** Runs r now on the main thread, otherwise posts it there. */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    private void notifyConnection(final boolean state) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onGattConnectionChanged(state);
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.debug(TAG, "Connected, discovering services");
                connected = true;
                notifyConnection(true);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                Logger.debug(TAG, "Disconnected, status " + status);
                connected = false;
                notifyConnection(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.error(TAG, "Service discovery failed: " + status);
                return;
            }
            final List<BluetoothGattService> services = g.getServices();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onServicesDiscovered(services);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic ch) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    for (SensorTagProfile profile : profiles) {
                        profile.onCharacteristicChanged(ch);
                    }
                    for (Listener listener : listeners) {
                        listener.onCharacteristicChanged(ch);
                    }
                }
            });
        }

        /** API 33 and later: the value comes separately; it is kept on ch for the profiles. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            ch.setValue(value);
            onCharacteristicChanged(g, ch);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, final BluetoothGattCharacteristic ch, int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    for (SensorTagProfile profile : profiles) {
                        profile.onCharacteristicRead(ch);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic ch, int status) {
            operationDone(status);
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    for (SensorTagProfile profile : profiles) {
                        profile.onCharacteristicWrite(ch);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            operationDone(status);
        }
    };
}
