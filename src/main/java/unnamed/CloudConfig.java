/*
 * Holds one device's cloud connection settings: credentials, tenant, base URL, device id, update
 * interval, client id and registration state. It moves them to and from a PrefsHelper store keyed
 * by the device serial number from CloudProfile. A setup step builds a bootstrap config with
 * create or createBootstrap and writes it with save, and load later rebuilds an object from the
 * stored keys. Only create assigns the static instance that getInstance returns, and load leaves
 * it untouched. A static list of instance names gives the configuration dialog its choices.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CloudConfig {

    /**
     * Registration states, each stored in preferences under its string value rather than its enum
     * name.
     */
    public enum DeviceState {
        UNREGISTERED_IDLING("unregisteredIdling"),
        PENDING("pending"),
        REGISTERED("registered");

        private String value = null;

        DeviceState(String value) {
            this.value = value;
        }

        /**
         * Searches the three states in order; a null or unrecognized string gives null, which load
         * passes straight to setState.
         */
        public static DeviceState fromValue(String otherValue) {
            for (DeviceState state: values()) {
                if (state.matches(otherValue)) {
                    return state;
                }
            }
            return null;
        }

        public boolean matches(String otherValue) {
            return otherValue == null ? false : value.equals(otherValue);
        }
    }

    private String baseUrl = null;
    private String tenant = null;
    private String userName = null;
    private String password = null;
    private String cloudInstance = null;
    private int updateInterval;
    private String clientId;
    private DeviceState state;
    /**
     * Mutable and shared by every caller; the dialog's spinner reads it as its list of selectable
     * instances.
     */
    public static List<String> instanceNames = new ArrayList<>();
    /**
     * Stays -1 until a value is set, as on a config built by create.
     */
    private int deviceId = -1;

    private static CloudConfig instance;

    private CloudConfig(String cloudInstance, String baseUrl, String tenant, String username, String password) {
        this.cloudInstance = cloudInstance;
        this.baseUrl = baseUrl;
        this.tenant = tenant;
        this.password = password;
        this.userName = username;
    }

    /**
     * Reads each field back under the same keys save uses; deviceState goes through fromValue, so
     * an absent or unknown string leaves state null.
     */
    public static CloudConfig load(Context context) {
        PrefsHelper prefs = new PrefsHelper(CloudProfile.getSerialNumber(context), context);
        String userName = prefs.getString("c8yDeviceUserName");
        String password = prefs.getString("c8yDevicePassword");
        String tenant = prefs.getString("c8yTenant");
        String baseUrl = prefs.getString("c8yBaseUrl");
        String cloudInstance = prefs.getString("c8yCloudInstance");

        CloudConfig result = new CloudConfig(cloudInstance, baseUrl, tenant, userName, password);
        result.setDeviceId(prefs.getInt("deviceId"));
        result.setUpdateInterval(prefs.getInt("updateInterval"));
        result.setClientId(prefs.getString("BayeuxClientId"));
        result.setState(DeviceState.fromValue(prefs.getString("deviceState")));

        return result;
    }

    public static CloudConfig createBootstrap(String cloudInstance) {
        return create(cloudInstance, "bootstrap", "devicebootstrap", "BOOTSTRAP_PASSWORD");
    }

    public static CloudConfig create(String instance, String tenant, String username, String password) {
        String baseUrl = "https://" + tenant + "." + instance;
        CloudConfig.instance = new CloudConfig(instance, baseUrl, tenant, username, password);

        return CloudConfig.instance;
    }

    public static void save(CloudConfig config, Context context) {
        PrefsHelper prefs = new PrefsHelper(CloudProfile.getSerialNumber(context), context);
        // Marks the store so that hasSavedCredentials reads this flag as true.
        prefs.putBoolean("credentials_available", true);
        // Stores the derived name, so a bootstrap user is saved as "management/devicebootstrap";
        // after load, getDeviceUserName returns that name unchanged because it no longer equals
        // "devicebootstrap".
        prefs.putString("c8yDeviceUserName", config.getDeviceUserName());
        prefs.putString("c8yDevicePassword", config.getPassword());
        prefs.putString("c8yTenant", config.getTenant());
        prefs.putString("c8yBaseUrl", config.getBaseUrl());
        prefs.putString("c8yCloudInstance", config.getCloudInstance());
        prefs.putInt("deviceId", config.getDeviceId());
        prefs.putInt("updateInterval", config.getUpdateInterval());
        prefs.putString("BayeuxClientId", config.getClientId());
        // A null state writes nothing, so an older deviceState key survives unless clearSaved ran
        // first.
        if (config.getState() != null)
            prefs.putString("deviceState", config.getState().value);
    }

    public static boolean hasSavedCredentials(Context context) {
        PrefsHelper prefs = new PrefsHelper(CloudProfile.getSerialNumber(context), context);
        return prefs.getBoolean("credentials_available");
    }

    public static CloudConfig getInstance() {
        return instance;
    }

    /**
     * Removes the same keys that save writes, flag included.
     */
    public static void clearSaved(Context context) {
        PrefsHelper prefs = new PrefsHelper(CloudProfile.getSerialNumber(context), context);
        prefs.remove("credentials_available");
        prefs.remove("c8yDeviceUserName");
        prefs.remove("c8yDevicePassword");
        prefs.remove("c8yTenant");
        prefs.remove("c8yBaseUrl");
        prefs.remove("c8yCloudInstance");
        prefs.remove("deviceId");
        prefs.remove("updateInterval");
        prefs.remove("BayeuxClientId");
        prefs.remove("deviceState");
    }

    public DeviceState getState() {
        return state;
    }

    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDeviceUserName() {
        // Only the exact bootstrap user name gets the "management/" prefix; any other name is
        // returned as it is.
        return userName.equals("devicebootstrap") ? getManagementUsername() : userName;
    }

    public String getManagementUsername() {
        return "management/" + userName;
    }

    public String getPassword() {
        return password;
    }

    public String getTenant() {
        return tenant;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCloudInstance() {
        return cloudInstance;
    }
}
