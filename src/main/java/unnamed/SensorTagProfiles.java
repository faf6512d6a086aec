package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.selvavel.cloudsensor.ble.common.BluetoothLeService;

/**
 * Picks the profile for a discovered SensorTag service.
 */
public class SensorTagProfiles {

    /**
     * @return MovementProfile, LuxometerProfile, KeyStateProfile, an UnimplementedSensorProfile
     * (no view) for UNIMPLEMENTED_SERVICE, or null for any other service
     */
    public static SensorTagProfile create(Context context, BluetoothDevice device, BluetoothGattService service, BluetoothLeService bleService) {
        if (MovementProfile.isMovementService(service)) {
            return new MovementProfile(context, device, service, bleService);
        }
        if (LuxometerProfile.isLuxometerService(service)) {
            return new LuxometerProfile(context, device, service, bleService);
        }
        if (KeyStateProfile.isKeyStateService(service)) {
            return new KeyStateProfile(context, device, service, bleService);
        }
        if (UnimplementedSensorProfile.matchesServiceUuid(service)) {
            return new UnimplementedSensorProfile() {
            };
        }
        return null;
    }
}
