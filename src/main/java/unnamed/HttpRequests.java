package unnamed;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds the HTTP client and the requests sent to the platform. Every platform request goes to
 * the config's base URL plus the path, authenticated with the device credentials.
 */
public class HttpRequests {

    /**
     * Location of the list of cloud instances, an XML document of server names.
     */
    public static final String SERVER_LIST_URL = "https://files.example/storage/d/SERVER_LIST_ID";

    private HttpRequests() {
    }

    /**
     * The client holds no credentials, so config may still be null here; each request carries
     * its own Authorization header.
     */
    public static OkHttpClient createClient(CloudConfig config, String tag) {
        Logger.debug(tag, "Creating HTTP client");
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    private static Request.Builder baseBuilder(CloudConfig config, String path) {
        return new Request.Builder()
                .url(config.getBaseUrl() + path)
                .header("Authorization", Credentials.basic(config.getDeviceUserName(), config.getPassword()))
                .header("Accept", "application/json");
    }

    /**
     * An authenticated GET of the given path.
     */
    public static Request buildBaseRequest(CloudConfig config, String path) {
        return baseBuilder(config, path).get().build();
    }

    /**
     * An authenticated GET of the given path with the map's entries as query parameters.
     */
    public static Request buildGetRequest(CloudConfig config, String path, Map<String, String> queryParams) {
        HttpUrl.Builder url = HttpUrl.get(config.getBaseUrl() + path).newBuilder();
        if (queryParams != null) {
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        return baseBuilder(config, path).url(url.build()).get().build();
    }

    public static Request buildPostRequest(CloudConfig config, String path, String json) {
        return baseBuilder(config, path).post(RequestBody.create(CloudProfile.JSON_MEDIA_TYPE, json)).build();
    }

    public static Request buildPutRequest(CloudConfig config, String path, String json) {
        return baseBuilder(config, path).put(RequestBody.create(CloudProfile.JSON_MEDIA_TYPE, json)).build();
    }

    /**
     * The unauthenticated GET of the server list.
     */
    public static Request buildConfigRequest() {
        return new Request.Builder().url(SERVER_LIST_URL).get().build();
    }

    public static void logHeaders(Response response, String tag) {
        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            Logger.debug(tag, headers.name(i) + ": " + headers.value(i));
        }
    }
}
