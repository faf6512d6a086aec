package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences stored under the device serial. Writes are committed synchronously, so a
 * following load sees them.
 */
public class PrefsHelper {

    private final SharedPreferences preferences;

    public PrefsHelper(String serial, Context context) {
        this.preferences = context.getSharedPreferences(serial, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is missing.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Returns 0 when the key is missing.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * Returns false when the key is missing.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
