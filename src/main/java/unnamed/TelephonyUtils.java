/*
 * Reports whether a network is connected and whether the device has telephony, and builds the
 * c8y_Mobile JSON object from the TelephonyManager. collectPhoneInfo reads each fact on its own,
 * so a SecurityException on the IMEI or the phone number drops only that key. putIfPresent keeps
 * null and empty values out of the object. The operator code is taken from the network and, when
 * that gives no MNC, from the SIM.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network state and the mobile facts reported as the c8y_Mobile fragment.
 */
public class TelephonyUtils {

    private static final String TAG = TelephonyUtils.class.getCanonicalName();

    private TelephonyUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so the method
        // returns false instead of throwing.
        NetworkInfo activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Collects imei, mcc, mnc and msisdn. Facts the phone does not give (missing permission, no
     * SIM) are left out.
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static JSONObject collectPhoneInfo(Context context) {
        JSONObject mobile = new JSONObject();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the caller still gets an empty object, never null.
        if (telephonyManager == null) {
            return mobile;
        }
        // A JSONException from any put ends collection there; the keys already added are still
        // returned.
        try {
            try {
                putIfPresent(mobile, "imei", telephonyManager.getDeviceId());
            } catch (SecurityException e) {
                Logger.debug(TAG, "No permission to read the IMEI");
            }
            // MCC is the first three digits of the operator code, MNC the rest.
            String operator = telephonyManager.getNetworkOperator();
            // A null code, or one of three or fewer characters, has no MNC part, so the SIM
            // operator is tried instead.
            if (operator == null || operator.length() <= 3) {
                operator = telephonyManager.getSimOperator();
            }
            if (operator != null && operator.length() > 3) {
                // For the operator code "26201" this puts mcc "262" and mnc "01".
                mobile.put("mcc", operator.substring(0, 3));
                mobile.put("mnc", operator.substring(3));
            }
            try {
                putIfPresent(mobile, "msisdn", telephonyManager.getLine1Number());
            } catch (SecurityException e) {
                Logger.debug(TAG, "No permission to read the phone number");
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Could not collect phone info", e);
        }
        return mobile;
    }

    /**
     * Null and empty values are skipped, so a key that is present always holds text.
     */
    private static void putIfPresent(JSONObject json, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            json.put(key, value);
        }
    }
}
