/*
 * Keeps one process-wide link between this phone and a cloud device-management endpoint. It gets
 * device credentials, finds or creates the phone's managed object, and uploads sensor readings,
 * positions and device details. Startup either polls a credentials endpoint with the shortened
 * serial number or reuses saved credentials, and both paths end in lookupOrRegister. The shared
 * CloudConfig profile carries the state (UNREGISTERED_IDLING, PENDING, REGISTERED) and is saved
 * after most changes, while the in-memory registered flag decides whether reportSensorData sends
 * anything. HTTP calls run asynchronously through OkHttp, and most authorization or server errors
 * end in unregisterWithReason, which marks the profile unregistered and broadcasts the reason.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.design.DeviceViewActivity;
import com.selvavel.cloudsensor.ble.common.design.PendingActivity;
import com.selvavel.cloudsensor.ble.common.design.RegisterDeviceStatusActivity;
import com.selvavel.cloudsensor.model.Configuration;
import com.selvavel.cloudsensor.model.ConfigurationParserImpl;
import com.selvavel.cloudsensor.model.Device;
import com.selvavel.cloudsensor.model.Event;
import com.selvavel.cloudsensor.model.ManagedObject;
import com.selvavel.cloudsensor.model.ManagedObjectSerializer;
import com.selvavel.cloudsensor.model.Measurement;
import com.selvavel.cloudsensor.model.MeasurementValue;
import com.selvavel.cloudsensor.model.Operation;
import com.selvavel.cloudsensor.model.OperationDeserializer;
import com.selvavel.cloudsensor.model.c8y_Configuration;
import com.selvavel.cloudsensor.model.c8y_Position;
import com.selvavel.cloudsensor.services.OperationService;
import com.jaredrummler.android.device.DeviceName;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

/**
 * Obtained only through the static getInstance methods, because the constructor is private;
 * shutdown clears the instance so that the next getInstance(context, ...) builds a fresh one.
 */
public class CloudProfile {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * In milliseconds, because reportSensorData compares it with differences of
     * System.currentTimeMillis(); 1200000 ms is 20 minutes between regular uploads.
     */
    public static int defaultInterval = 1200000;
    /**
     * One client serves every request in this class, so disconnect can cancel all queued and
     * running calls through its dispatcher.
     */
    OkHttpClient httpClient;
    /**
     * Starts as a bootstrap profile or a loaded saved one, and is replaced when credentials arrive
     * or on disconnect; markUnregistered and most callbacks dereference it without a null check.
     */
    private CloudConfig profile;
    private Context context;
    /**
     * Minimum gap in milliseconds between uploads when no reading changed significantly; set by
     * the constructor, setUpdateInterval, or the interval in the server-side configuration.
     */
    private int updateInterval;
    private boolean notificationEnabled = false;
    /**
     * Gate for reportSensorData: readings are only uploaded while this is true, even if the saved
     * profile state already says REGISTERED.
     */
    private boolean registered = false;
    /**
     * Latest value per sensor key, accumulated across reportSensorData calls;
     * checkMeasurementChanges compares incoming readings with it before they overwrite it.
     */
    private Map<String, Object> sensorData = new HashMap<>();
    /**
     * Zero means no upload timing has started yet; the first registered report sets it to the
     * current time, so the first interval is counted from that moment.
     */
    private long lastSendTime;
    private String serial;
    private String logTag = CloudProfile.class.getCanonicalName();
    /**
     * Guarded by the CloudProfile class lock in the synchronized getInstance and in shutdown.
     */
    private static CloudProfile instance;
    /**
     * May be null; when null, some failure paths adopt the PendingActivity instance instead or
     * broadcast an unregister reason.
     */
    private ConnectionListener statusListener;
    private CredentialsFetcher credentialsFetcher;

    private AlertDisplayer alertDisplayer;

    /**
     * Polls the device-credentials endpoint with this phone's serial until the server answers with
     * credentials, a refusal or an error; it is posted to a Handler so retries can be scheduled
     * and cancelled.
     */
    class CredentialsFetcher implements Runnable {
        private JSONObject requestBody = new JSONObject();
        private CredentialsListener listener;
        /**
         * The no-argument Handler binds to the Looper of the thread that constructs the fetcher,
         * so startCredentialFetch must run on a thread that has one.
         */
        private Handler handler = new Handler();

        /**
         * The request body is built once and reused for every retry, holding only the shortened
         * serial number as "id".
         */
        CredentialsFetcher() {
            try {
                requestBody.put("id", CloudProfile.getSerialNumber(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes pending posts of this runnable, including a scheduled 404 retry; a request
         * already sent is not affected here.
         */
        public void cancel() {
            handler.removeCallbacks(this);
        }

        /**
         * The listener is kept for the whole polling cycle and called once credentials arrive.
         */
        public void requestCredentials(CredentialsListener listener) {
            this.listener = listener;
            handler.post(this);
        }

        @Override
        public void run() {
            // Each run sends one POST; the outcome is handled in the callbacks below, which OkHttp
            // runs on its own background threads.
            Request request = HttpRequests.buildPostRequest(profile, "/devicecontrol/deviceCredentials", requestBody.toString());
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // Only acts when the network is down; a transport failure while connected is
                    // printed and polling simply stops.
                    if (context != null && !TelephonyUtils.isNetworkConnected(context) && profile != null) {
                        markUnregistered();
                        if(statusListener != null){
                            statusListener.onDisconnected();
                        } else if(PendingActivity.getInstance() != null){
                            statusListener = PendingActivity.getInstance();
                            statusListener.onDisconnected();
                        } else {
                            // Last resort when no screen is listening: the registration status
                            // screen is started from the stored context.
                            Intent intent = new Intent(context, RegisterDeviceStatusActivity.class);
                            context.startActivity(intent);
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    HttpRequests.logHeaders(response, logTag);
                    switch (response.code()) {

                        // 201 means the server released credentials; the body must hold username,
                        // password and tenantId, and a missing key ends in the JSONException
                        // branch with no retry.
                        case HTTP_CREATED:
                            String body;
                            try {
                                body = response.body().string();
                                JSONObject jsonObject = new JSONObject(body);
                                String username = jsonObject.getString("username");
                                String password = jsonObject.getString("password");
                                String tenantId = jsonObject.getString("tenantId");
                                // Drops any retry still queued so polling stops once credentials
                                // are in hand.
                                handler.removeCallbacks(CredentialsFetcher.this);
                                if (profile != null) {
                                    // The login name is the tenant id and username joined by a
                                    // slash, e.g. tenantId "t1" and username "dev" give "t1/dev",
                                    // on the same cloud instance as the bootstrap profile.
                                    CloudConfig profile = CloudConfig.create(CloudProfile.this.profile.getCloudInstance(), tenantId, String.format("%s/%s", tenantId, username), password);
                                    listener.onCredentialsReceived(profile);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case HTTP_FORBIDDEN:
                            unregisterWithReason(context.getString(R.string.unauthorized));
                            break;
                        case HTTP_NOT_FOUND:
                            // 404 means the server has no credentials for this id yet, so the same
                            // runnable is re-posted after 1000 ms; this keeps polling until
                            // another status arrives or cancel is called.
                            handler.postDelayed(CredentialsFetcher.this, 1000);
                            break;
                        default:
                            // Any other status ends polling and broadcasts an unregister reason
                            // that includes the numeric status code.
                            unregisterWithReason(String.format(context.getString(R.string.fail_retrieving_credentials), String.valueOf(response.code())));
                            break;
                    }
                    // Runs for every status, after the switch has read whatever body it needed.
                    response.body().close();
                }
            });
        }
    }

    /**
     * Receives the working profile built from the credentials response.
     */
    interface CredentialsListener {
        void onCredentialsReceived(CloudConfig profile);
    }

    /**
     * Outcome of looking up the managed object registered for this phone's serial.
     */
    interface LookupCallback {
        void onNotRegistered();

        void onRegistered(int deviceId);
    }


    /**
     * Returns null before the first getInstance(context, ...) call and again after shutdown.
     */
    public static CloudProfile getInstance() {
        return instance;
    }

    public static CloudProfile getInstance(Context context) {
        return getInstance(context, defaultInterval, false);
    }

    /**
     * Only the first successful call uses its arguments; later calls return the existing instance
     * and ignore updateInterval and waitForUserInput.
     */
    public synchronized static CloudProfile getInstance(Context context, int updateInterval, boolean waitForUserInput) {
        if (instance == null) {
            instance = new CloudProfile(context, updateInterval, waitForUserInput);
        }
        return instance;
    }

    /**
     * Asks the identity service which managed object owns the external id of type c8y_Serial equal
     * to the given serial, and reports the result through the callback.
     */
    private void findManagedObjectBySerial(String serial, final LookupCallback callback) {
        Request request = HttpRequests.buildBaseRequest(profile, "/identity/externalIds/c8y_Serial/" + serial);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                //if network is not connected
                if (!TelephonyUtils.isNetworkConnected(context)) {
                    // Without a network the state drops to UNREGISTERED_IDLING and is saved; with
                    // a network the failure is only printed.
                    profile.setState(CloudConfig.DeviceState.UNREGISTERED_IDLING);
                    markUnregistered();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                HttpRequests.logHeaders(response, logTag);
                switch (response.code()) {
                    // The object id is read from managedObject.id in the body; a malformed body
                    // makes parseManagedObjectId return 0, which is passed on as is.
                    case HTTP_OK:
                        callback.onRegistered(parseManagedObjectId(response.body().string()));
                        break;
                    // 403 is reported quietly to a listener when one is set, otherwise as an
                    // unauthorized unregister broadcast.
                    case HTTP_FORBIDDEN:
                        if (statusListener != null) {
                            profile.setState(CloudConfig.DeviceState.UNREGISTERED_IDLING);
                            statusListener.onDisconnected();
                        } else {
                            unregisterWithReason(context.getString(R.string.unauthorized));
                        }
                        break;
                    // 404 means no object holds this serial yet, which leads the caller to create
                    // one.
                    case HTTP_NOT_FOUND:
                        callback.onNotRegistered();
                        break;
                    // Other statuses leave the profile idle and either tell the listener or
                    // broadcast a reason with the status code.
                    default:
                        profile.setState(CloudConfig.DeviceState.UNREGISTERED_IDLING);
                        if (statusListener != null) {
                            statusListener.onDisconnected();
                        } else {
                            unregisterWithReason(String.format(context.getString(R.string.error_while_checking_if_registered), String.valueOf(response.code())));
                        }
                        break;
                }
                response.body().close();
            }
        });
    }

    /**
     * Returns true as soon as one key present in both readings changed by at least the relative
     * threshold of a, measured against a's value.
     */
    private boolean isSignificantChange(Measurement a, Measurement b) {
        boolean result = false;
        Map<String, MeasurementValue> aValues = a.getMeasurementValueHashMap();
        Map<String, MeasurementValue> bValues = b.getMeasurementValueHashMap();
        for (Map.Entry<String, MeasurementValue> entry : aValues.entrySet()) {
            if (entry == null)
                continue;
            String key = entry.getKey();
            MeasurementValue value = entry.getValue();
            if (!bValues.containsKey(key)) {
                continue;
            }
            MeasurementValue bValue = bValues.get(key);
            Number aNumber = value.getValue();
            Number bNumber = bValue.getValue();
            // A threshold of -1 on the older reading means "not set" and falls back to 2 percent.
            double threshold = a.getThreshold() == -1 ? 0.02 : a.getThreshold();
            // A zero old value is skipped because the relative change would divide by zero, so a
            // move away from zero never counts as significant here.
            if (aNumber.doubleValue() == 0) {
                continue;
            }
            // Relative change, e.g. old 10.0 and new 10.3 give 0.3 / 10.0 = 0.03, which meets the
            // 0.02 default and returns true; new 10.1 gives 0.01 and does not.
            double score = Math.abs(bNumber.doubleValue() - aNumber.doubleValue()) / Math.abs(aNumber.doubleValue());
            if (score >= threshold) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Fetches the managed object by id and applies its name and, if present, the update interval
     * from its c8y_Configuration fragment.
     */
    private void loadManagedObject(int id) {
        Request managedObjectRequest = HttpRequests.buildBaseRequest(profile, "/inventory/managedObjects/" + id);
        try {
            // execute blocks the calling thread until the response arrives; it is called from an
            // OkHttp callback, not from the UI thread.
            Response response = httpClient.newCall(managedObjectRequest).execute();
            int code = response.code();
            if (response.isSuccessful()) {
                if (code == HttpURLConnection.HTTP_OK) {
                    String body = response.body().string();
                    try {
                        JSONObject managedObject = new JSONObject(body);
                        // The server-side device name replaces the locally derived name used for
                        // later creation requests.
                        Device device = jsonMapper.fromJson(body, Device.class);
                        setDeviceName(device.getName());
                        if (managedObject.has("c8y_Configuration")) {
                            JSONObject configJson = managedObject.getJSONObject("c8y_Configuration");
                            c8y_Configuration configuration = jsonMapper.fromJson(configJson.toString(), c8y_Configuration.class);
                            if (configuration != null) {
                                // The raw config text is parsed into a Configuration; a null parse
                                // result leaves the current update interval unchanged.
                                Configuration parsedConfiguration = new ConfigurationParserImpl().parse(configuration.getConfig());
                                if (parsedConfiguration != null) setUpdateInterval(parsedConfiguration.getUpdateInterval());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Logger.error(logTag, "Received response on fetch device properties " + code);
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(logTag, "Failed to extract managed object from the platform");
        }
    }

    /**
     * ensures at least one of the sensors has a significant change to warrant a data update.
     *
     * @param newData the received sensor data
     * @return true if there was a significant change in data, false otherwise.
     */
    private boolean checkMeasurementChanges(Map<String, Object> newData) {
        boolean changed = false;
        if (newData == null)
            return changed;
        for (Map.Entry<String, Object> entry : newData.entrySet()) {
            if (entry == null)
                continue;
            String key = entry.getKey();
            if (key == null)
                continue;
            // Only keys already stored are compared, so the first reading for any key never counts
            // as a change.
            if (sensorData.containsKey(key)) {
                Object sensorValue = sensorData.get(key);
                if(sensorValue instanceof Measurement){
                    Measurement measurementValue = (Measurement)sensorValue;
                    Object newReading = entry.getValue();
                    if(newReading instanceof Measurement){
                        // Both stored and new values must be Measurement objects; positions and
                        // other fragment types are ignored by the change check.
                        changed = isSignificantChange(measurementValue, (Measurement)newReading);
                        if(changed) {
                            return true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * The same six-character value is used as the credential request id, the lookup serial and the
     * mapped external id, so all three stay consistent; e.g. a serial "ABCDEF1234" gives "ABCDEF",
     * and a null serial gives the fixed fallback.
     */
    public static String getSerialNumber(Context context) {
        return android.os.Build.SERIAL == null ? "123456" : android.os.Build.SERIAL.substring(0, 6);
    }

    /**
     * Maps the device serial as external id of the given managed object. On success the
     * profile is marked as registered and a ProfileSync is started.
     *
     * @param deviceId the managed object id
     */
    private void mapExternalId(final int deviceId) {
        // Links the new managed object to this phone by an external id of type c8y_Serial, which
        // findManagedObjectBySerial later resolves.
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "c8y_Serial");
            payload.put("externalId", getSerialNumber(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The device id is inserted with %d into the global-id path, e.g. 42 gives
        // /identity/globalIds/42/externalIds.
        Request request = HttpRequests.buildPostRequest(profile, String.format("/identity/globalIds/%d/externalIds", deviceId), payload.toString());
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure here leaves the created object without its serial mapping
                // and broadcasts the error with the device id.
                unregisterWithReason(String.format(context.getString(R.string.error_mapping_external_id), String.valueOf(deviceId)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The status code stays readable after close, since only the body is released.
                response.close();
                if (response.code() != HTTP_CREATED) {
                    HttpRequests.logHeaders(response, logTag);
                    unregisterWithReason(response.code() == HTTP_FORBIDDEN ? context.getString(R.string.unauthorized) : String.format(context.getString(R.string.error_while_registering), String.valueOf(deviceId), String.valueOf(response.code())));
                } else {
                    // at this stage we are successfully registered and mapped.
                    profile.setDeviceId(deviceId);
                    // Registration completes only here for a new device: id, state and saved
                    // profile are updated before the flag lets uploads start.
                    profile.setState(CloudConfig.DeviceState.REGISTERED);
                    CloudConfig.save(profile, context);
                    registered = true;
                    if (notificationEnabled) {
                        startNotificationService();
                    }
                    if(statusListener != null){
                        statusListener.onConnected();
                    }
                    // After registering, ProfileSync receives the shared client and the updated
                    // profile to fetch managed objects.
                    new ProfileSync(httpClient, profile).fetchManagedObjects();
                }
            }
        });
    }

    /**
     * Observers receive the reason under the extra "UNREGISTER_REASON"; shutdown passes null, so
     * receivers must allow a missing reason.
     */
    private void sendUnregisterBroadcast(@Nullable String reason) {
        Intent broadcast = new Intent();
        broadcast.putExtra("UNREGISTER_REASON", reason);
        broadcast.setAction("com.example.ti.ble.common.SelvavelCloudProfile.UNREGISTER");
        context.sendBroadcast(broadcast);
    }

    /**
     * Marks device profile state as unregistered and sends a broadcast notifying observers.
     *
     * @param reason the reason passed along with the broadcast
     */
    private void unregisterWithReason(@Nullable String reason) {
        // mark as no longer registered
        markUnregistered();
        // notify unregistered state
        this.sendUnregisterBroadcast(reason);
    }

    /**
     * @param payload json string holding the registration response from the cloud stack
     * @return the managed object id
     */
    private int parseManagedObjectId(String payload) {
        // Stays 0 when the payload is not JSON or lacks managedObject.id.
        int id = 0;
        JSONObject object;
        try {
            object = new JSONObject(payload);
            JSONObject managedObject = object.getJSONObject("managedObject");
            id = managedObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * stop background service
     */
    private void stopNotificationService() {
        Logger.info(logTag, "Stop notification service");
        // Stops OperationService only if it is running, so repeated calls are harmless.
        if (ServiceUtils.isServiceRunning(OperationService.class, context)) {
            Logger.info(logTag, "Service was running, turning off.");
            Intent i = new Intent(context, OperationService.class);
            context.stopService(i);
        } else {
            Logger.info(logTag, "Service was not running");
        }
    }

    /**
     * Requires a non-null profile; clears the upload flag and saves the idle state so a restart
     * sees the device as unregistered.
     */
    private void markUnregistered() {
        registered = false;
        profile.setState(CloudConfig.DeviceState.UNREGISTERED_IDLING);
        CloudConfig.save(profile, context);
    }

    /**
     * Resolves this phone's serial to a managed object: an unknown serial leads to
     * createManagedObject, then createObjectCallback, then mapExternalId; a known one is adopted
     * directly.
     */
    private void lookupOrRegister() {
        String serial = getSerial();
        findManagedObjectBySerial(serial, new LookupCallback() {

            @Override
            public void onNotRegistered() {
                // Runs on an OkHttp callback thread, so the creation request is queued from there.
                createManagedObject();
            }

            @Override
            public void onRegistered(int deviceId) {
                // Adopts the existing object: its id and REGISTERED state are saved before the
                // object's name and configuration are loaded.
                profile.setDeviceId(deviceId);
                profile.setState(CloudConfig.DeviceState.REGISTERED);
                CloudConfig.save(profile, context);
                // Blocks until the managed object is fetched, so the listener and service start
                // below run only after the name and interval are applied.
                loadManagedObject(deviceId);
                if(statusListener != null){
                    statusListener.onConnected();
                }
                if (notificationEnabled) {
                    startNotificationService();
                }
                String cloudInstance = null;
                if (profile != null) {
                    // Uploads are enabled only for a non-null, non-empty cloud instance other than
                    // "NS" (case-insensitive); otherwise the saved state says REGISTERED while the
                    // flag stays false.
                    if (profile.getCloudInstance() != null && !"NS".equalsIgnoreCase(profile.getCloudInstance())) {
                        cloudInstance = profile.getCloudInstance();
                    }
                    if (cloudInstance != null && !cloudInstance.isEmpty()) {
                        registered = true;
                    }
                }
            }
        });
    }

    /**
     * Always derives the serial from Build rather than from the field set by setSerial.
     */
    private String getSerial() {
        return getSerialNumber(context);
    }

    /**
     * Unlike getSerialNumber, this reports the full Build.SERIAL alongside model and board.
     */
    private JSONObject buildHardwareInfo() {
        JSONObject c8y_Hardware = new JSONObject();
        try {
            c8y_Hardware.put("model", Build.MODEL);
            c8y_Hardware.put("serialNumber", Build.SERIAL);
            c8y_Hardware.put("revision", Build.BOARD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return c8y_Hardware;
    }

    private void startNotificationService() {
        Logger.info(logTag, "Start notification service");
        // The extra tells OperationService it was started from here; nothing is started if it is
        // already running.
        if (!ServiceUtils.isServiceRunning(OperationService.class, context)) {
            Logger.info(logTag, "service was not running, turning on.");
            Intent i = new Intent(context, OperationService.class);
            i.putExtra("is_started_by_activity", true);
            context.startService(i);
        } else {
            Logger.info(logTag, "Service already running!");
        }
    }

    /**
     * The in-memory interval always changes, but the profile is only written and saved when one
     * exists and its stored interval differs.
     */
    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
        if (profile != null && profile.getUpdateInterval() != updateInterval) {
            profile.setUpdateInterval(updateInterval);
            CloudConfig.save(profile, context);
        }
    }

    /**
     * Wraps the configuration under a c8y_Configuration key and PUTs it onto the current device's
     * managed object; the outcome is only logged.
     */
    public void uploadConfiguration(c8y_Configuration config) {
        JSONObject configJson = new JSONObject();
        try {
            configJson.put("c8y_Configuration", new JSONObject(jsonMapper.toJson(config)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the profile's current device id, so this is meaningful only after registration has
        // set it.
        Request request = HttpRequests.buildPutRequest(profile, "/inventory/managedObjects/" + profile.getDeviceId(), configJson.toString());
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(logTag, "Failed configuration update");
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                int code = response.code();
                if (response.isSuccessful()) {
                    // Only 200 is logged as saved; other 2xx statuses pass silently.
                    if (code == HTTP_OK) {
                        Logger.info(logTag, "Saved configuration on managed object");
                    }
                } else {
                    Logger.error(logTag, "Received response on configuration update " + code);
                }
            }
        });
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Merges new readings into sensorData and, while registered, uploads when the interval has
     * passed or a reading changed significantly.
     */
    public void reportSensorData(Map<String, Object> newMeasurements) {
        // The change check must run before putAll, because afterwards the stored values already
        // equal the new ones.
        boolean significantChanges = checkMeasurementChanges(newMeasurements);
        // Readings are stored even while unregistered, so the first upload after registration
        // includes the latest values.
        sensorData.putAll(newMeasurements);
        if (registered) {
            long currentTime = System.currentTimeMillis();
            // Starts the interval clock on the first registered report, so a regular upload
            // happens one full interval later unless a significant change comes first.
            if (lastSendTime == 0) {
                lastSendTime = currentTime;
            }
            // E.g. with 1200000 ms, a report 1199999 ms after the last send goes out only if
            // significant, while one at 1200000 ms always goes out.
            if ((currentTime - lastSendTime) >= updateInterval || significantChanges) {
                lastSendTime = currentTime;
                // The position is removed from sensorData so it is not repeated in the measurement
                // upload; it is sent once as an event and once as the managed object's position.
                if (sensorData.containsKey("sensor://smartphone/c8y_Position")) {
                    // the position is sent as a location update event and as managed object position
                    Event posMeasurementEvent = new Event(new DateTime(currentTime), "c8y_LocationUpdate",
                            new Device(profile.getDeviceId()), "LocUpdate");
                    Map<String, Object> ev = new HashMap<>();
                    // The cast assumes any value under this key is a c8y_Position.
                    c8y_Position position = (c8y_Position) sensorData.remove("sensor://smartphone/c8y_Position");
                    if (position != null) {
                        ev.put("sensor://smartphone/c8y_Position", position);
                        posMeasurementEvent.setFragments(ev);
                        JsonObject managedPosition = new JsonObject();
                        managedPosition.add("c8y_Position", jsonMapper.toJsonTree(position));
                        Request request = HttpRequests.buildPutRequest(profile, "/inventory/managedObjects/" + profile.getDeviceId(), managedPosition.toString());
                        // The inventory position update and the event are queued independently, so
                        // either can fail without affecting the other.
                        httpClient.newCall(request).enqueue(positionCallback);
                        Logger.info(logTag, "EEE:" + jsonMapper.toJson(posMeasurementEvent));
                        Request eventRequest = HttpRequests.buildPostRequest(profile, "/event/events", jsonMapper.toJson(posMeasurementEvent));
                        httpClient.newCall(eventRequest).enqueue(eventCallback);
                    }
                }
                // drop SensorTag readings while the device view is not visible
                if (!DeviceViewActivity.isVisible()) {
                    // Removal is from sensorData itself, so these readings are gone until reported
                    // again, not just left out of this upload.
                    for (Iterator<Map.Entry<String, Object>> iterator = sensorData.entrySet().iterator(); iterator.hasNext(); ) {
                        String dataKey = iterator.next().getKey();
                        if (dataKey.contains("sensor://CC2650_SensorTag/")) {
                            iterator.remove();
                        }
                    }
                }
                // All remaining fragments in sensorData become one measurement stamped with the
                // current time for this device id.
                ManagedObject mo = new ManagedObject(new DateTime(currentTime), "c8ydemoAndroid", new Device(profile.getDeviceId()));
                mo.setFragments(sensorData);
                Logger.info(logTag, "MMM:" + jsonMapper.toJson(mo));
                // Stored values are not cleared after sending, so each later upload repeats the
                // latest value of every remaining key.
                Request mRequest = HttpRequests.buildPostRequest(profile, "/measurement/measurements", jsonMapper.toJson(mo));
                httpClient.newCall(mRequest).enqueue(measurementCallback);
            }
        }
    }

    /**
     * Handles the response to createManagedObject: a 201 body yields the new object id, which is
     * then mapped to this phone's serial.
     */
    private Callback createObjectCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            unregisterWithReason(context.getString(R.string.error_creating_managed_object));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A non-2xx status broadcasts the error and then throws, which ends this callback
            // without further handling.
            if (!response.isSuccessful()) {
                unregisterWithReason(context.getString(R.string.error_creating_managed_object));
                response.body().close();
                throw new IOException("Unexpected code " + response);
            } else {
                HttpRequests.logHeaders(response, logTag);
                // Only 201 continues registration; a JSON problem in the body is printed and no
                // mapping is attempted.
                if (response.code() == HTTP_CREATED) {
                    String body;
                    try {
                        body = response.body().string();
                        JSONObject jsonObject = new JSONObject(body);
                        Logger.info(logTag + "Repsonse:", jsonObject.toString());
                        int deviceId = jsonObject.getInt("id");
                        mapExternalId(deviceId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A 2xx status other than 201 is treated as a failed creation.
                    unregisterWithReason(context.getString(R.string.error_creating_managed_object));
                }
                response.body().close();
            }
        }
    };
    /**
     * Reports measurement upload results; any status other than 201 unregisters the device, so
     * later reports stop uploading.
     */
    private Callback measurementCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // Offline failures show a no-connection alert only when the context is an Activity,
            // hopping to the UI thread because OkHttp callbacks run on background threads.
            if (!TelephonyUtils.isNetworkConnected(context)) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDisplayer.show(context.getString(R.string.device_went_offline), context.getString(R.string.no_connection_title), (Activity) context);
                        }
                    });
                }
            } else {
                // With a network available the failure goes through showAlert, which shows nothing
                // unless the context is a FragmentActivity.
                showAlert(context.getString(R.string.error_could_not_post_measurements));
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            HttpRequests.logHeaders(response, logTag);
            if (response.code() == HTTP_CREATED) {
                Logger.info(logTag, "onMeasurementPostedListener:" + response.body().string());

            } else {
                // 403 yields the unauthorized text; other statuses embed their code in the
                // message.
                unregisterWithReason(response.code() == HTTP_FORBIDDEN ? context.getString(R.string.unauthorized) : String.format(context.getString(R.string.error_saving_measurements), String.valueOf(response.code())));
            }
            response.body().close();
        }
    };
    /**
     * Same handling as measurementCallback, for location-update events, including unregistering on
     * any status other than 201.
     */
    private Callback eventCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            if (!TelephonyUtils.isNetworkConnected(context)) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDisplayer.show(context.getString(R.string.device_went_offline), context.getString(R.string.no_connection_title), (Activity) context);
                        }
                    });
                }
            } else {
                showAlert(context.getString(R.string.error_posting_event));
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            HttpRequests.logHeaders(response, logTag);
            if (response.code() == HTTP_CREATED) {
                Logger.info(logTag, "onEventPostedListener:" + response.body().string());
            } else {
                Logger.info(logTag, "onEventPostedListener:" + response.body().string());
                unregisterWithReason(response.code() == HTTP_FORBIDDEN ? context.getString(R.string.unauthorized) : String.format(context.getString(R.string.failed_to_save_event), String.valueOf(response.code())));
            }
            response.body().close();
        }
    };
    /**
     * Same handling for the inventory position update, except that any 2xx status counts as
     * success.
     */
    private Callback positionCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            if (!TelephonyUtils.isNetworkConnected(context)) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDisplayer.show(context.getString(R.string.device_went_offline), context.getString(R.string.no_connection_title), (Activity) context);
                        }
                    });
                }
            } else {
                showAlert(context.getString(R.string.fail_sending_position_update));
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            HttpRequests.logHeaders(response, logTag);
            if (response.isSuccessful()) {
                Logger.info(logTag, "onDevicePositionUpdatedListener:" + response.body().string());
            } else {
                Logger.info(logTag, "onDevicePositionUpdatedListener:" + response.body().string());
                unregisterWithReason(response.code() == HTTP_FORBIDDEN ? context.getString(R.string.unauthorized) : String.format(context.getString(R.string.error_saving_position_update), String.valueOf(response.code())));
            }
            response.body().close();
        }
    };
    /**
     * Replaces the bootstrap profile with the one built from received credentials, saves it, and
     * continues with lookup or registration.
     */
    private CredentialsListener credentialsListener = new CredentialsListener() {
        @Override
        public void onCredentialsReceived(CloudConfig profile) {
            CloudProfile.this.profile = profile;
            CloudConfig.save(profile, context);
            lookupOrRegister();
        }
    };

    /**
     * ManagedObjectSerializer is registered for both ManagedObject and Event, so measurements and
     * events share one serialized form; Operation uses its own deserializer.
     */
    private Gson jsonMapper = new GsonBuilder()
            .registerTypeAdapter(ManagedObject.class, new ManagedObjectSerializer())
            .registerTypeAdapter(Event.class, new ManagedObjectSerializer())
            .registerTypeAdapter(Operation.class, new OperationDeserializer())
            .create();
    /**
     * Field initializers run before the constructor body, so this default name and jsonMapper are
     * ready before initialize or the credential fetch start; loadManagedObject may later replace
     * the name.
     */
    private String deviceName = DeviceName.getDeviceName(Build.DEVICE, Build.MODEL);

    /**
     * Chooses the startup path from whether credentials were saved, then settles the update
     * interval.
     */
    private CloudProfile(Context context, int updateInterval, boolean waitForUserInput) {
        this.context = context;
        this.httpClient = HttpRequests.createClient(profile, CloudProfile.class.getCanonicalName());
        // Without saved credentials a bootstrap profile for the configured cloud instance is
        // created and credential polling starts, which moves the state to PENDING.
        if (!CloudConfig.hasSavedCredentials(context)) {
            profile = CloudConfig.createBootstrap(CloudConfig.getInstance().getCloudInstance());
            profile.setState(CloudConfig.DeviceState.UNREGISTERED_IDLING);
            startCredentialFetch();
        } else {
            // With saved credentials the loaded profile is marked PENDING and initialize decides
            // between lookup and a new credential fetch.
            profile = CloudConfig.load(context);
            profile.setState(CloudConfig.DeviceState.PENDING);
            CloudConfig.save(profile, context);
            initialize(waitForUserInput);
        }
        // A stored interval wins only when it is non-zero and differs from the argument, e.g.
        // argument 1200000 and stored 600000 give 600000, while stored 0 gives 1200000.
        if (profile == null || profile.getUpdateInterval() == 0 || profile.getUpdateInterval() == updateInterval) {
            this.updateInterval = updateInterval;
        } else {
            this.updateInterval = profile.getUpdateInterval();
        }
        alertDisplayer = new AlertDisplayer();
    }

    public void setProfile(CloudConfig p) {
        profile = p;
    }

    public void setStatusListener(ConnectionListener listener) {
        this.statusListener = listener;
    }

    /**
     * Requires a non-null profile, since the first line writes to it before the saved profile is
     * reloaded.
     */
    public void initialize(boolean waitForUserInput) {
        this.profile.setState(CloudConfig.DeviceState.PENDING);
        CloudConfig.save(profile, context);
        if (CloudConfig.hasSavedCredentials(context)) {
            profile = CloudConfig.load(context);
            // A saved profile with a device id other than -1, or with waitForUserInput set, goes
            // straight to lookup; anything else falls through to fetching credentials.
            if (profile != null && (profile.getDeviceId() != -1 || waitForUserInput)) {
                lookupOrRegister();
                return;
            }
        }
        // Reached when nothing is saved or the saved profile cannot be used for lookup.
        startCredentialFetch();
    }

    /**
     * Tears down the session: stops the service, clears saved credentials, drops the singleton and
     * broadcasts an unregister with no reason.
     */
    public void shutdown() {
        // Uses the class lock, the same one the static synchronized getInstance holds, so clearing
        // the instance cannot interleave with creating one.
        synchronized (CloudProfile.class) {
            if (context != null) {
                stopNotificationService();
                registered = false;
                // remove credentials
                CloudConfig.clearSaved(context);
                instance = null;
                // send broadcast
                sendUnregisterBroadcast(null);
            }
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    /**
     * Marks and saves PENDING when a profile exists, then starts a fresh fetcher; the fetcher's
     * Handler binds to the calling thread's Looper.
     */
    public void startCredentialFetch() {
        if (profile != null) {
            profile.setState(CloudConfig.DeviceState.PENDING);
            CloudConfig.save(profile, context);
        }
        // The new fetcher replaces the reference used by disconnect, so disconnect cancels only
        // the most recent fetcher's retries.
        credentialsFetcher = new CredentialsFetcher();
        credentialsFetcher.requestCredentials(credentialsListener);
    }

    /**
     * Shows nothing unless the context is a FragmentActivity, and posts to the UI thread because
     * callers are often OkHttp background threads.
     */
    public void showAlert(final String message) {
        if (context instanceof FragmentActivity) {
            final FragmentActivity activity = (FragmentActivity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDisplayer.show(message, context.getString(R.string.cloud_profile_alert_title), activity);
                }
            });
        }
    }

    /**
     * Re-runs lookup or registration with the current credentials, without fetching new ones.
     */
    public void refreshRegistration() {
        profile.setState(CloudConfig.DeviceState.PENDING);
        CloudConfig.save(profile, context);
        lookupOrRegister();
    }

    /**
     * Stops network activity: queued and running calls on the shared client are cancelled and
     * pending credential retries are removed.
     */
    public void disconnect(Context context) {
        httpClient.dispatcher().cancelAll();
        // The working profile is replaced with CloudConfig.getInstance().
        profile = CloudConfig.getInstance();
        if(credentialsFetcher != null){
            credentialsFetcher.cancel();
        }
    }

    /**
     * Creates the managed object for this phone with marker fragments, the current device name,
     * type and supported operations; the reply goes to createObjectCallback.
     */
    public void createManagedObject() {
        JSONObject device = new JSONObject();
        String createRequestPayload = null;
        try {
            device.put("c8y_IsDevice", new JSONObject());
            device.put("c8y_IsSensorPhone", new JSONObject());
            device.put("com_selvavel_model_Agent", new JSONObject());
            device.put("name", getDeviceName());
            device.put("type", "c8y_SensorPhone");
            // Declares the operation types this device accepts: c8y_Message, c8y_Relay and
            // c8y_Configuration.
            device.put("c8y_SupportedOperations", new JSONArray().put("c8y_Message").put("c8y_Relay").put("c8y_Configuration"));
            createRequestPayload = device.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = HttpRequests.buildPostRequest(profile, "/inventory/managedObjects", createRequestPayload);
        httpClient.newCall(request).enqueue(createObjectCallback);
    }

    /**
     * PUTs hardware details, phone details when telephony exists, and a required availability onto
     * the current device's managed object; the result is only logged.
     */
    public void updateDeviceInformation() {
        JSONObject updateDevice = new JSONObject();
        try {
            updateDevice.put("c8y_Hardware", buildHardwareInfo());
            if (TelephonyUtils.hasTelephony(context)) {
                updateDevice.put("c8y_Mobile", TelephonyUtils.collectPhoneInfo(context));
            }
            // A responseInterval of 5 is sent inside c8y_RequiredAvailability.
            updateDevice.put("c8y_RequiredAvailability", new JSONObject().put("responseInterval", 5));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = HttpRequests.buildPutRequest(profile, "/inventory/managedObjects/" + profile.getDeviceId(), updateDevice.toString());
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing first is fine here, because only the status is checked afterwards.
                response.close();
                if (response.isSuccessful()) {
                    Logger.info(logTag, "update of device information success");
                } else {
                    Logger.info(logTag, "update of device information failed");
                }
            }
        });
    }

    public String getDeviceName() {
        return deviceName;
    }

    public CloudConfig getProfile() {
        return this.profile;
    }
}
