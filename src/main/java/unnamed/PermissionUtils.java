package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The runtime permissions BLE scanning needs: BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12
 * (API 31), the fine location before.
 */
public class PermissionUtils {
    /** Request code of requestPermissions. */
    public static final int REQUEST_BLE_PERMISSIONS = 127;

    private static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasPermissions(Activity activity) {
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, requiredPermissions(), REQUEST_BLE_PERMISSIONS);
    }
}
