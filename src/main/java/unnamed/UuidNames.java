/*
 * Gives display names for the SensorTagUuids constants. The static block fills the map once, and
 * nameFor only reads it. An unknown UUID is shown as its own string.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Human names of the SensorTag's GATT UUIDs.
 */
public class UuidNames {

    /**
     * Only the static block writes this map; nameFor reads it.
     */
    private static final Map<UUID, String> NAMES = new HashMap<UUID, String>();

    static {
        NAMES.put(SensorTagUuids.LUXOMETER_SERVICE, "Luxometer Service");
        NAMES.put(SensorTagUuids.LUXOMETER_DATA, "Luxometer Data");
        NAMES.put(SensorTagUuids.LUXOMETER_CONFIG, "Luxometer Config");
        NAMES.put(SensorTagUuids.LUXOMETER_PERIOD, "Luxometer Period");
        NAMES.put(SensorTagUuids.MOVEMENT_SERVICE, "Movement Service");
        NAMES.put(SensorTagUuids.MOVEMENT_DATA, "Movement Data");
        NAMES.put(SensorTagUuids.MOVEMENT_CONFIG, "Movement Config");
        NAMES.put(SensorTagUuids.MOVEMENT_PERIOD, "Movement Period");
        NAMES.put(SensorTagUuids.KEY_STATE_SERVICE, "Simple Keys Service");
        NAMES.put(SensorTagUuids.KEY_STATE_DATA, "Key Press State");
        NAMES.put(SensorTagUuids.UNIMPLEMENTED_SERVICE, "Barometer Service");
        NAMES.put(SensorTagUuids.CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
    }

    /** @return the name of a known UUID, otherwise the UUID's string */
    public static String nameFor(UUID uuid) {
        // A UUID with no entry comes back as uuid.toString(); a null uuid finds no entry and then
        // throws a NullPointerException at toString.
        String name = NAMES.get(uuid);
        return name != null ? name : uuid.toString();
    }
}
