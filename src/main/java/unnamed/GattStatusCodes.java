package unnamed;

import java.util.HashMap;
import java.util.Map;

public class GattStatusCodes {
    /**
     * Maps GATT status codes to readable messages, filled once at class load; get returns null for
     * unlisted codes.
     */
    public final static Map<Integer, String> statusMessages = new HashMap<Integer, String>();
    static {
        statusMessages.put(0, "GATT Success");
        statusMessages.put(0x0002, "GATT Read Not Permitted");
        statusMessages.put(0x0003, "GATT Write Not Permitted");
        statusMessages.put(0x0005, "GATT Insufficient Authentication");
        statusMessages.put(0x0006, "GATT Request Not Supported");
        statusMessages.put(0x0007, "GATT Invalid Offset");
        statusMessages.put(0x000d, "GATT Invalid Attribute Length");
        statusMessages.put(0x000f, "GATT Insufficient Encryption");
        statusMessages.put(0x008f, "GATT Connection Congested");
        statusMessages.put(0x0101, "GATT Failure");
    }
}
