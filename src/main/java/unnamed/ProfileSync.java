/*
 * Makes sure that each matching inventory object on the cloud carries a dashboard.
 * fetchManagedObjects asks for the first page of up to 100 objects. When the list comes back, each
 * object without a non-empty c8y_Dashboard fragment gets a downloaded template PUT onto it, and an
 * empty or absent list leads to POSTing one new object built from the template. Every request goes
 * through ApiCallback, so failures are only logged and nothing is returned to the caller.
 */
package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSync {

    final static String TAG = ProfileSync.class.getCanonicalName();
    private OkHttpClient client;
    private final CloudConfig cloudConfig;

    public ProfileSync(OkHttpClient client, CloudConfig cloudConfig) {
        this.client = client;
        this.cloudConfig = cloudConfig;
    }

    /**
     * A null or empty array means no object matched, so a new object is created from the template
     * instead of existing ones being updated.
     */
    private void processManagedObjects(JSONArray objects) throws JSONException {
        if (objects != null && objects.length() != 0) {
            createDashboardsForObjects(objects);
        } else {
            postNewDashboard();
        }
    }

    private void createDashboardIfMissing(JSONObject managedObject) throws JSONException {
        // Objects whose dashboard fragment exists and is non-empty are left alone.
        if (!managedObject.has("c8y_Dashboard") || managedObject.getJSONObject("c8y_Dashboard").length() == 0) {
            JSONObject dashboard = loadDashboardTemplate();
            // An empty template signals a failed download, so no request is sent.
            if (dashboard.length() == 0) {
                return;
            }
            // The template JSON is sent as the body of a PUT to the object's own path, keyed by
            // its id field; getString throws if the id is missing.
            Request request = HttpRequests.buildPutRequest(cloudConfig, "/inventory/managedObjects/" + managedObject.getString("id"), dashboard.toString());
            // The empty anonymous subclass keeps the default onSuccess, so the reply is only
            // checked for errors and closed.
            client.newCall(request).enqueue(new ApiCallback() {});
        }
    }

    private void createDashboardsForObjects(JSONArray objects) throws JSONException {
        // Each object triggers its own template download and request.
        for (int i = 0; i < objects.length(); i++) {
            createDashboardIfMissing(objects.getJSONObject(i));
        }
    }

    /**
     * This is a blocking execute, so it must run off the main thread. Here it is reached from
     * inside an OkHttp enqueue callback. On an I/O or parse error it returns an empty object, and
     * the callers then send nothing.
     */
    private JSONObject loadDashboardTemplate() {
        Request request = new Request.Builder()
                .url("https://files.example/storage/d/DASHBOARD_TEMPLATE_ID")
                .build();
        JSONObject dashboard = null;
        try {
            Response response = client.newCall(request).execute();
            dashboard = new JSONObject(response.body().string());
        } catch (IOException | JSONException e) {
            Logger.error(TAG, "error while calling url: " + request.method() + ": " + request.url(), e);
            dashboard = new JSONObject();
        }
        return dashboard;
    }

    private void postNewDashboard() {
        JSONObject dashboard = loadDashboardTemplate();
        if (dashboard.length() == 0) {
            return;
        }
        Request request = HttpRequests.buildPostRequest(cloudConfig, "/inventory/managedObjects", dashboard.toString());
        client.newCall(request).enqueue(new ApiCallback() {});
    }

    public void fetchManagedObjects() {
        // Only page 1 with pageSize 100 is requested, so at most 100 objects are examined per
        // call.
        Request request = HttpRequests.buildBaseRequest(cloudConfig, "/inventory/managedObjects?fragmentType=c8y_Dashboard!type!c8y_SensorPhone&withTotalPages=true&pageSize=100&currentPage=1");
        client.newCall(request)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(Call call, Response response) {
                        try {
                            // The body is read here, before ApiCallback closes the response once
                            // onSuccess returns.
                            JSONObject jsonResponse = new JSONObject(response.body().string());
                            JSONArray objects = jsonResponse.getJSONArray("managedObjects");
                            processManagedObjects(objects);
                        } catch (JSONException | IOException e) {
                            Logger.error(TAG, "error while reading JSON from response: " + response.body(), e);
                        }
                    }
                });
    }

    /**
     * This is the base callback for every call in this class. Responses from 200 to 299 go to
     * onSuccess, which does nothing unless overridden. Transport failures and other status codes
     * are only logged, with the headers. The response is closed once handled.
     */
    class ApiCallback implements Callback {

        /**
         * Does nothing by default; subclasses override it to read the body of a successful
         * response.
         */
        public void onSuccess(Call call, Response response) {

        }

        @Override
        public void onFailure(Call call, IOException e) {
            Logger.error(TAG, "error while calling url: " + call.request().method() + ": " + call.request().url(), e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (response.isSuccessful()) {
                onSuccess(call, response);
            } else {
                Logger.error(TAG, "unsuccessful response while calling url: " + call.request().method() + ": " + call.request().url() + "; response: " + response.code() + ": " + response.message());
                HttpRequests.logHeaders(response, TAG);
            }
            response.close();
        }
    }

}
