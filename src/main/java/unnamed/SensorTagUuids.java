package unnamed;

import java.util.UUID;

/**
 * GATT UUIDs of the CC2650 SensorTag. TI's own services use the base
 * F000xxxx-0451-4000-b000-000000000000; the simple keys service and the client characteristic
 * configuration descriptor use the Bluetooth base 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
public class SensorTagUuids {

    public static final UUID LUXOMETER_SERVICE = ti("aa70");
    public static final UUID LUXOMETER_DATA = ti("aa71");
    public static final UUID LUXOMETER_CONFIG = ti("aa72");
    public static final UUID LUXOMETER_PERIOD = ti("aa73");

    public static final UUID MOVEMENT_SERVICE = ti("aa80");
    public static final UUID MOVEMENT_DATA = ti("aa81");
    public static final UUID MOVEMENT_CONFIG = ti("aa82");
    public static final UUID MOVEMENT_PERIOD = ti("aa83");

    public static final UUID KEY_STATE_SERVICE = bluetooth("ffe0");
    public static final UUID KEY_STATE_DATA = bluetooth("ffe1");

    /** The barometer service: the SensorTag has it, the app does not read it. */
    public static final UUID UNIMPLEMENTED_SERVICE = ti("aa40");

    /** Client characteristic configuration descriptor: switches notifications on and off. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = bluetooth("2902");

    private static UUID ti(String shortId) {
        return UUID.fromString("f000" + shortId + "-0451-4000-b000-000000000000");
    }

    private static UUID bluetooth(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
