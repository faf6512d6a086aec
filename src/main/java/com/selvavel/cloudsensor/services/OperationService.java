/*
 * Runs a started service that receives device operations from the platform through HTTP long
 * polling and reports their status back. Each start command is forwarded as a message to a private
 * handler thread. There, handleStartCommand either performs a fresh handshake and subscribe,
 * saving the new client id through CloudConfig, or reuses the stored id. It then schedules a
 * runnable that sends connect requests on a client with a 5400000 ms read timeout. Operations
 * returned by a connect reply are marked EXECUTING, broadcast within the app and usually marked
 * SUCCESSFUL, while operations still PENDING when a start command runs are marked FAILED. The
 * registration, httpClient and the reconnect runnable are shared between the handler thread and
 * OkHttp callback threads.
 */
package com.selvavel.cloudsensor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.model.Operation;
import com.selvavel.cloudsensor.model.OperationDeserializer;
import com.selvavel.cloudsensor.model.OperationSerializer;
import com.selvavel.cloudsensor.model.c8y_Configuration;
import com.selvavel.cloudsensor.services.measurement.MeasurementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import unnamed.CloudConfig;
import unnamed.CloudConfig.DeviceState;
import unnamed.CloudProfile;
import unnamed.HttpRequests;
import unnamed.Logger;
import unnamed.PrefsHelper;
import unnamed.ServiceUtils;

import static java.net.HttpURLConnection.HTTP_OK;

public class OperationService extends Service {

    private String TAG;
    /**
     * Holds the device id, the registration state and the notification client id. It is reloaded
     * by each reconnect run and each start command, and connectAndSubscribe overwrites its client
     * id.
     */
    private CloudConfig deviceRegistration;
    /**
     * Client for the short requests (handshake, subscribe, status updates and the pending fetch),
     * built by HttpRequests from the registration. It is created lazily, or rebuilt by
     * connectAndSubscribe.
     */
    private OkHttpClient httpClient;
    /**
     * Used only for connect. Its read timeout of 5400000 ms equals the timeout advice sent in the
     * connect message, so the client waits as long as the server is told it may hold the request.
     */
    private OkHttpClient longPollClient;
    private HandlerThread handlerThread;
    private Looper handlerLooper;
    /**
     * Start commands and reconnect runnables all run one after another on this handler's single
     * thread.
     */
    private ServiceHandler handler;
    private Gson gson;
    /**
     * Set to the service in handleStartCommand. The string lookups and CloudConfig calls in other
     * methods depend on a start command having run first.
     */
    private Context context;
    /** The polling runnable last posted by scheduleReconnect; only it re-posts itself. */
    private volatile Runnable reconnect;

    /**
     * Returns the clientId from the first element of the JSON array reply, but only for HTTP 200
     * with "successful" true. For example, [{"successful":true,"clientId":"abc"}] yields "abc".
     * Any other status, a false flag or a JSON error is logged and gives null.
     */
    private String parseHandshakeResponse(Response response) {
        HttpRequests.logHeaders(response, TAG);
        String clientId = null;
        if (response.code() == HTTP_OK) {
            String responseBody = null;
            try {
                responseBody = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.debug(TAG, "handShakeResponseListener:" + responseBody);
            try {
                JSONArray jsonArray = new JSONArray(responseBody);
                if (jsonArray.getJSONObject(0).getBoolean("successful")) {
                    // Both return paths close the body, the early return here and the fall-through
                    // below.
                    response.body().close();
                    return jsonArray.getJSONObject(0).getString("clientId");
                } else {
                    Logger.debug(TAG, jsonArray.getJSONObject(0).getString("error"));
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        } else {
            Logger.debug(TAG, context.getString(R.string.error_message_notfications));
        }
        response.body().close();
        return clientId;
    }

    /**
     * Query parameters for listing operations. The device id is sent as its decimal string, so 42
     * becomes "42".
     */
    private Map<String, String> buildStatusParams(int deviceId, String status) {
        Map<String, String> params = new HashMap<>();
        params.put("status", status);
        params.put("deviceId", String.valueOf(deviceId));
        return params;
    }

    /**
     * Returns null for a null or empty status, and each caller sends no request when it gets null.
     * Otherwise it returns {"status": status}, to which markOperationFailed adds a reason.
     */
    private JSONObject buildStatusBody(String status) {
        JSONObject body = null;
        if (status != null && !status.isEmpty()) {
            body = new JSONObject();
            try {
                body.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return body;
    }

    /**
     * Used both for the first subscription and, from parseConnectResponse, when the platform no
     * longer knows the client id. It rebuilds httpClient, runs the handshake, subscribes, and only
     * then saves the registration and starts polling.
     */
    private void connectAndSubscribe() {
        httpClient = HttpRequests.createClient(deviceRegistration, TAG);
        String clientId = handshake();
        // Stored before the null check, so a failed handshake leaves the in-memory registration
        // without a client id. subscribe reads the id from here.
        deviceRegistration.setClientId(clientId);
        if (clientId != null) {
            if (subscribe()) {
                // The registration is saved only after a successful subscribe, so the stored
                // client id is one the platform has accepted. When subscribe fails, nothing is
                // saved and no polling starts.
                CloudConfig.save(deviceRegistration, context);
                scheduleReconnect();
            } else {
                Logger.error(TAG, "Unable to subscribe");
            }
        }
    }

    /**
     * Sends a PUT that sets the operation to EXECUTING, then proceeds only if the platform's reply
     * echoes that status. The returned operation is broadcast with the "ProcessSelvavelOperation"
     * action, limited to this package, and then marked SUCCESSFUL. An operation rejected at any
     * step keeps whatever status the platform last recorded.
     */
    private void executeOperation(final Operation operation) {
        Operation executingOperation = null;
        JSONObject body = buildStatusBody("EXECUTING");
        if (body != null) {
            String jsonString = body.toString();
            Request execReq = HttpRequests.buildPutRequest(deviceRegistration, "/devicecontrol/operations/" + operation.getId(), jsonString);
            try {
                Response response = httpClient.newCall(execReq).execute();
                executingOperation = parseOperationResponse(response);
                if (executingOperation != null && "EXECUTING".equals(executingOperation.getStatus())) {
                    // The platform accepted the EXECUTING state, propagate the operation as broadcast.
                    Bundle extras = new Bundle();
                    // The broadcast carries the operation as the platform returned it from the
                    // PUT, not the copy parsed from the connect reply.
                    extras.putString("operations", gson.toJson(executingOperation));
                    Intent intent = new Intent("ProcessSelvavelOperation");
                    intent.setPackage(getPackageName());
                    intent.putExtras(extras);
                    // Broadcast intent for receivers

                    if (CloudConfig.load(context).getState().equals(DeviceState.REGISTERED)) {
                        sendBroadcast(intent);

                        // A configuration operation is confirmed only while MeasurementService is
                        // running. Otherwise it is left in EXECUTING.
                        if (operation.getFragment() instanceof c8y_Configuration) {
                            if (ServiceUtils.isServiceRunning(MeasurementService.class, OperationService.this)) {
                                markOperationSuccessful(operation);
                            }
                        } else {
                            markOperationSuccessful(operation);
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds {"status":"FAILED","failureReason": reason} and sends it with the same PUT path that
     * updateOperationStatus uses.
     */
    private void markOperationFailed(Operation operation, String failureReason) throws JSONException {
        JSONObject body = buildStatusBody("FAILED");
        if (body != null) {
            body.put("failureReason", failureReason);
            updateOperationStatus(operation, body);
        }
    }

    /**
     * Sends the body as a PUT to the operation's URL. The update is logged as failed when the
     * reply is not 200 or its status differs from the one sent, for example when "FAILED" is sent
     * but the reply says "PENDING".
     */
    private void updateOperationStatus(Operation operation, JSONObject body) throws JSONException {
        if (operation == null) {
            Logger.error(TAG, "Can not process empty operation");
        } else {
            String jsonString = body.toString();
            Request execReq = HttpRequests.buildPutRequest(deviceRegistration, "/devicecontrol/operations/" + operation.getId(), jsonString);
            try {
                Response response = httpClient.newCall(execReq).execute();
                Operation updatedOperation = parseOperationResponse(response);
                if (updatedOperation == null || !body.getString("status").equals(updatedOperation.getStatus())) {
                    Logger.error(TAG, "Operation update failed at the platform");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a single-element array with a /meta/handshake message. The message offers only
     * long-polling and advises a timeout of 60000 ms and an interval of 30000 ms. It returns null
     * if building the JSON fails, if the request throws, or if the reply is rejected.
     */
    private String handshake() {
        JSONObject subscriptionObject = null;
        String clientId = null;
        JSONArray subscriptionArray = new JSONArray();
        try {
            subscriptionObject = new JSONObject()
                    .put("version", "1.0")
                    .put("minimumVersion", "0.9")
                    .put("channel", "/meta/handshake")
                    .put("supportedConnectionTypes", new JSONArray().put("long-polling"))
                    .put("advice", new JSONObject().put("timeout", 60000).put("interval", 30000));
            subscriptionArray.put(subscriptionObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return clientId;
        }
        String jsonString = subscriptionArray.toString();
        Request handshakeRequest = HttpRequests.buildPostRequest(deviceRegistration, "/devicecontrol/notifications", jsonString);
        try {
            Response response = httpClient.newCall(handshakeRequest).execute();
            clientId = parseHandshakeResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug(TAG, "handshaked");
        }
        return clientId;
    }

    /**
     * Uses the same PUT and status echo check as the failure path, with {"status":"SUCCESSFUL"}.
     */
    private void markOperationSuccessful(Operation operation) throws JSONException {
        JSONObject body = buildStatusBody("SUCCESSFUL");
        if (body != null) {
            updateOperationStatus(operation, body);
        }
    }

    /**
     * Returns true only for HTTP 200 whose first array element has "successful" true. Every other
     * outcome is logged and returns false, and the body is closed on all paths.
     */
    private boolean parseSubscribeResponse(Response response) {
        boolean isSuccessful = false;
        HttpRequests.logHeaders(response, TAG);
        if (response.code() == HTTP_OK) {
            String responseBody = null;
            try {
                responseBody = response.body().string();
                Logger.debug(TAG, context.getString(R.string.error_message_notfications));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.debug(TAG, "subscribeResponseListener:" + responseBody);
            try {
                JSONArray jsonArray = new JSONArray(responseBody);
                if (jsonArray.getJSONObject(0).getBoolean("successful")) {
                    isSuccessful = true;
                    response.body().close();
                    return isSuccessful;
                } else {
                    Logger.debug(TAG, jsonArray.getJSONObject(0).getString("error"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.debug(TAG, context.getString(R.string.error_message_notfications));
            }
        } else {
            Logger.debug(TAG, context.getString(R.string.error_message_notfications));
        }
        response.body().close();
        return isSuccessful;
    }

    /**
     * Expects a JSON object body with an "operations" array and returns that array. For example,
     * {"operations":[{...},{...}]} yields two elements. A non-200 reply, or a body without that
     * key, returns null.
     */
    private JsonArray parsePendingOperations(Response response) {
        JsonArray operations = null;
        if (response.code() == HTTP_OK) {
            String responseBody;
            try {
                responseBody = response.body().string();
                JsonElement jsonTree = new JsonParser().parse(responseBody);
                if (jsonTree instanceof JsonObject) {
                    JsonObject jsonObject = (JsonObject) jsonTree;
                    if (jsonObject.has("operations")) {
                        operations = jsonObject.getAsJsonArray("operations");
                        return operations;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.debug(TAG, "ConnectResponseListener: response success: false");
        }
        response.body().close();
        return operations;
    }

    /**
     * Subscribes the current client id to the channel "/" plus the device id, so device 42
     * subscribes to "/42". The client id must already be set by connectAndSubscribe or loaded from
     * CloudConfig.
     */
    private boolean subscribe() {
        JSONObject subscriptionObject;
        boolean isSubscribed = false;
        JSONArray subscriptionArray = new JSONArray();
        try {
            subscriptionObject = new JSONObject()
                    .put("channel", "/meta/subscribe")
                    .put("clientId", deviceRegistration.getClientId())
                    .put("subscription", "/" + deviceRegistration.getDeviceId());
            subscriptionArray.put(subscriptionObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = subscriptionArray.toString();
        Request subscribeRequest = HttpRequests.buildPostRequest(deviceRegistration, "/devicecontrol/notifications", jsonString);
        try {
            Response response = httpClient.newCall(subscribeRequest).execute();
            isSubscribed = parseSubscribeResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSubscribed;

    }

    /**
     * Deserializes the reply body with the custom Operation adapter on HTTP 200. Any other status
     * returns null after closing the body.
     */
    private Operation parseOperationResponse(Response response) {
        Operation operation = null;
        HttpRequests.logHeaders(response, TAG);
        if (response.code() == HTTP_OK) {
            String responseBody = null;
            try {
                responseBody = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            operation = gson.fromJson(responseBody, Operation.class);
        } else {
            Logger.debug(TAG, context.getString(R.string.error_message_notfications));
            response.body().close();
        }
        return operation;
    }

    /**
     * Builds a /meta/connect message with the stored client id, advising a timeout of 5400000 ms
     * and an interval of 30000 ms. The message is enqueued on longPollClient, so the reconnect
     * runnable never blocks while the server holds the request.
     */
    private void connect() {
        JSONObject connectObject;
        JSONArray connectArray = new JSONArray();
        try {
            connectObject = new JSONObject().put("clientId", deviceRegistration.getClientId())
                    .put("channel", "/meta/connect")
                    .put("connectionType", new JSONArray().put("long-polling"))
                    .put("advice", new JSONObject().put("timeout", 5400000).put("interval", 30000));
            connectArray.put(connectObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = connectArray.toString();

        Request connectRequest = HttpRequests.buildPostRequest(deviceRegistration, "/devicecontrol/notifications", jsonString);
        longPollClient.newCall(connectRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Runs on an OkHttp callback thread. The executeOperation calls below make
                // blocking requests on this same thread, one operation at a time.
                JsonArray pendingOperations = parseConnectResponse(response);
                if (pendingOperations != null) {
                    List<Operation> operations = new ArrayList<>();
                    if (pendingOperations.isJsonArray()) {
                        for (int i = 0; i < pendingOperations.size(); i++) {
                            JsonObject pendingOperation = pendingOperations.get(i).getAsJsonObject();
                            // Each element is a channel message whose "data" field holds the
                            // operation. Elements without data, such as other meta replies, are
                            // skipped.
                            JsonElement data = pendingOperation.get("data");
                            if (data != null) {
                                Operation operation = gson.fromJson(data.getAsJsonObject(), Operation.class);
                                operations.add(operation);
                            }
                        }
                    } else if (pendingOperations.isJsonObject()) {
                        Operation operation = gson.fromJson(pendingOperations.getAsJsonObject(), Operation.class);
                        operations.add(operation);
                    }
                    for (Operation operation : operations) {
                        executeOperation(operation);
                    }
                    // Polling is only rescheduled here when the reply parsed successfully; on
                    // failure or a null result, the runnable posted earlier keeps polling.
                    scheduleReconnect();
                }
            }
        });
    }

    /**
     * Expects a JSON array whose last element is the /meta/connect reply. On success, that element
     * is removed and the remaining channel messages are returned. For example,
     * [{"channel":"/42","data":{...}},{"channel":"/meta/connect","successful":true}] returns just
     * the first element.
     */
    private JsonArray parseConnectResponse(Response response) {
        JsonArray operations = null;
        if (response.code() == HTTP_OK) {
            String responseBody = null;
            try {
                responseBody = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.debug(TAG, "connectResponseListener:" + responseBody);
            // When the body could not be read, null is returned at once, so no reschedule follows.
            if (responseBody == null) {
                return operations;
            }
            JsonParser parser = new JsonParser();
            if (parser.parse(responseBody).isJsonArray()) {
                JsonArray array = parser.parse(responseBody).getAsJsonArray();
                if (array.get(array.size() - 1).getAsJsonObject().get("successful")
                        .getAsBoolean()) {
                    // Removing the meta reply leaves only the operation messages for the caller to
                    // iterate.
                    array.remove(array.size() - 1);
                    response.body().close();
                    return array;
                } else if (array.get(array.size() - 1).getAsJsonObject().get("error")
                        .getAsString().equals("402::Unknown client")) {
                    // The platform no longer knows this client, so a new handshake and subscribe
                    // run here on the callback thread. On success, connectAndSubscribe itself
                    // restarts the polling loop.
                    connectAndSubscribe();
                }
            }
        } else {
            Logger.debug(TAG, "ConnectResponseListener: response success: false");
        }
        response.body().close();
        return operations;
    }

    /**
     * Lists the device's operations still in PENDING status and marks each one FAILED with a fixed
     * reason. This runs at the end of every start command, whatever the registration state.
     */
    private void fetchPendingOperations() {
        if (httpClient == null) {
            httpClient = HttpRequests.createClient(deviceRegistration, TAG);
        }
        Map<String, String> params = buildStatusParams(deviceRegistration.getDeviceId(), "PENDING");
        Request request = HttpRequests.buildGetRequest(deviceRegistration, "/devicecontrol/operations", params);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JsonArray pendingOperations = parsePendingOperations(response);
                    if (pendingOperations != null) {
                        List<Operation> operations = new ArrayList<>();
                        if (pendingOperations.isJsonArray()) {
                            for (int i = 0; i < pendingOperations.size(); i++) {
                                JsonObject pendingOperation = pendingOperations.get(i).getAsJsonObject();
                                if (pendingOperation != null) {
                                    Operation operation = gson.fromJson(pendingOperation, Operation.class);
                                    operations.add(operation);
                                }
                            }
                        } else if (pendingOperations.isJsonObject()) {
                            Operation operation = gson.fromJson(pendingOperations.getAsJsonObject(), Operation.class);
                            operations.add(operation);
                        }
                        // Each update is a blocking PUT on the callback thread. A JSONException
                        // ends the loop, leaving any later operations untouched.
                        for (Operation operation : operations) {
                            markOperationFailed(operation, "The device is unregistered or offline.");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts a runnable to the handler thread that reloads the registration and, while it is
     * REGISTERED, connects and re-posts itself every 30000 ms. Each call replaces the runnable
     * posted before, so one loop polls.
     */
    private void scheduleReconnect() {
        // Cancels a queued run of the previous runnable, so only one loop is waiting on the
        // handler.
        handler.removeCallbacks(reconnect);
        reconnect = new Runnable() {
            @Override
            public void run() {
                // The registration is reloaded on each run, so an unregistration saved elsewhere
                // ends the loop at the next run. The not-registered branch does not re-post.
                deviceRegistration = CloudConfig.load(context);
                Logger.debug(TAG, "Will connect if registered.");
                if (deviceRegistration.getState().equals(DeviceState.REGISTERED)) {
                    connect();
                    // The identity check stops a replaced runnable from re-posting itself. Because
                    // each parsed connect reply calls scheduleReconnect, a new connect goes out
                    // right after every reply. The 30000 ms re-post also sends one while an
                    // earlier connect may still be held.
                    if (this == reconnect) handler.postDelayed(this, 30000L);
                } else {
                    Logger.debug(TAG, "Not registered");
                }
            }
        };
        handler.post(reconnect);
    }

    /**
     * Runs on the handler thread with the start intent's extras. The "is_started_by_activity" flag
     * decides whether a missing client id forces a new handshake.
     */
    protected void handleStartCommand(Bundle bundle) {
        context = this;
        boolean isStartedByActivity = bundle != null ? bundle.getBoolean("is_started_by_activity") : false;
        deviceRegistration = CloudConfig.load(this);

        // Constructs a PrefsHelper from the device serial number and the context; the instance is
        // not kept.
        new PrefsHelper(CloudProfile.getSerialNumber(context),context);

        // An activity start without a client id (none stored, or "NS": not subscribed) and a
        // REGISTERED state triggers a new handshake; any other registered start reuses the stored client id.
        if (isStartedByActivity && (deviceRegistration.getClientId() == null || deviceRegistration.getClientId().equals("NS")) && deviceRegistration.getState().equals(DeviceState.REGISTERED)) {
            connectAndSubscribe();
            Logger.debug(TAG, "on handle: receive operations");
        } else {
            // The null check on the state guards this branch, which only reuses the stored client
            // id and starts polling.
            if (deviceRegistration.getState() != null && deviceRegistration.getState().equals(DeviceState.REGISTERED)) {
                if (httpClient == null) {
                    httpClient = HttpRequests.createClient(deviceRegistration, TAG);
                }
                scheduleReconnect();
            }
        }
        // Called whether or not the branches above started polling.
        fetchPendingOperations();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // A dedicated thread with foreground priority runs the handler, so blocking work in start
        // commands never runs on the main thread.
        this.handlerThread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_FOREGROUND);
        this.handlerThread.start();
        this.handlerLooper = this.handlerThread.getLooper();
        this.handler = new ServiceHandler(this.handlerLooper);
        this.gson = new GsonBuilder()
                .registerTypeAdapter(Operation.class, new OperationDeserializer())
                .registerTypeAdapter(Operation.class, new OperationSerializer())
                .create();
        // Built once per service, unlike httpClient, because its settings do not depend on the
        // registration.
        this.longPollClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(5400000L, TimeUnit.MILLISECONDS)
                .build();
        // TAG is assigned here, and the other methods log with it only after onCreate has run.
        this.TAG = OperationService.class.getCanonicalName();
    }

    @Override
    public void onDestroy() {
        // A held long-poll connect is cancelled, so its reply no longer acts on this service.
        longPollClient.dispatcher().cancelAll();
        if (this.handler != null) {
            // Remove callbacks for service.
            final Runnable heartbeat = new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "removing callbacks..");
                }
            };
            this.handler.removeCallbacks(heartbeat);
            Looper serviceLooper = this.handler.getLooper();
            if (serviceLooper != null) {
                // The handler's looper is handlerLooper, and quitting it drops queued reconnect
                // runnables and start messages without running them.
                serviceLooper.quit();
            }
        }
        if (this.handlerLooper != null) {
            this.handlerLooper.quit();
        }
        if (this.handlerThread != null) {
            this.handlerThread.quit();
        }
        // Service default implementation
        super.onDestroy();
        Logger.debug(TAG, "Service:onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Retrieve the thread's message queue
        Message message = this.handler.obtainMessage();
        // For your use, you can attach the startId
        message.arg1 = startId;
        // This will be null if the service is being restarted
        if (intent != null) {
            // Pass the intent extras to the handler
            message.setData(intent.getExtras());
        } else {
            Logger.debug(TAG, "on start command: intent is null");
        }
        // Send the Message to the Service's MessageQueue
        this.handler.sendMessage(message);
        // Service will run until stopService() is called. If killed by the
        // system it will be retained with a null intent
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug(TAG, "Service:onTaskRemoved");
    }

    /**
     * Treats every message as a start command and ignores the arg1 start id.
     */
    final class ServiceHandler extends Handler {
        /*
         * Modified constructor to include looper
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // getData returns an empty Bundle when none was set, so a restart with a null intent
            // reads the activity flag as false.
            handleStartCommand(msg.getData());
        }
    }
}
