/*
 * Runs OperationService against a MockWebServer that plays the platform. The server resolves the
 * phone's identity to object 42, lists one PENDING operation 5 and echoes each status update. It
 * also answers the notification channel's handshake, subscribe and connect messages, taking
 * connect replies from a queue. Each request is logged, and exchange() condenses the log into
 * short entries such as "subscribe c1 /42" or "7 EXECUTING" so a test can compare the whole
 * conversation. Tests save a registered CloudConfig, start the service, wait for the expected
 * exchange, then check the shown dialog or the polling looper's queue.
 */
package com.selvavel.cloudsensor.services;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.design.DeviceViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import unnamed.CloudConfig;
import unnamed.TestCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The platform's operations reaching the phone through OperationService's long poll. */
@RunWith(RobolectricTestRunner.class)
public class OperationServiceTest {
    private static final String TIME = "\"creationTime\":\"2020-01-01T00:00:00.000Z\",\"deviceId\":42";
    private final Application app = RuntimeEnvironment.getApplication();
    /** "METHOD path body" of each platform request, in arrival order. */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /** Replies to /meta/connect, one each; once empty, connect is held like a real long poll. */
    private final Queue<String> connects = new ConcurrentLinkedQueue<>();
    private MockWebServer server;
    private ServiceController<OperationService> service;

    @Before
    public void setUp() throws Exception {
        TestCloud.reset();
        server = TestCloud.start(new Dispatcher() {
            // Counts handshakes so each one hands out a new client id: c1, then c2.
            private int handshakes;

            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Requests may carry escaped slashes; unescaping them lets channel names such as
                // /meta/connect match below and keeps the log readable.
                String body = r.getBody().readUtf8().replace("\\/", "/");
                log.add(r.getMethod() + " " + r.getPath() + " " + body);
                if (r.getPath().startsWith("/identity/")) {
                    return json("{\"managedObject\":{\"id\":42}}");
                } else if (r.getPath().startsWith("/devicecontrol/operations?")) {
                    return json("{\"operations\":[{\"id\":5,\"status\":\"PENDING\"," + TIME + "}]}");
                } else if (r.getPath().startsWith("/devicecontrol/operations/")) {
                    // the platform answers with the operation in its new status
                    JsonObject operation = new JsonParser().parse(operation(r.getPath().substring(26))).getAsJsonObject();
                    // substring(26) drops the 26-character /devicecontrol/operations/ prefix, so
                    // /devicecontrol/operations/7 yields id 7, and the reply takes the status the
                    // client sent.
                    operation.add("status", new JsonParser().parse(body).getAsJsonObject().get("status"));
                    return json(operation.toString());
                } else if (body.contains("/meta/handshake")) {
                    return json("[{\"channel\":\"/meta/handshake\",\"successful\":true,\"clientId\":\"c" + ++handshakes + "\"}]");
                } else if (body.contains("/meta/subscribe")) {
                    return json("[{\"channel\":\"/meta/subscribe\",\"successful\":true}]");
                } else if (body.contains("/meta/connect")) {
                    String reply = connects.poll();
                    // With no queued reply the connection is left unanswered, so the client keeps
                    // waiting as in a real long poll.
                    return reply == null ? new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) : json(reply);
                }
                return json("{}");
            }
        });
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        TestCloud.shutdown(server);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Id 7 is a message operation; every other id is a configuration.
     */
    private static String operation(String id) {
        String fragment = "7".equals(id) ? "\"c8y_Message\":{\"text\":\"Hello phone\"}"
                : "\"c8y_Configuration\":{\"config\":\"interval=60000\"}";
        return "{\"id\":" + id + "," + TIME + "," + fragment + "}";
    }

    private static String delivered(String id) {
        // A connect reply carrying the operation as data on channel /42, the phone's object id,
        // followed by the connect's own success.
        return "[{\"channel\":\"/42\",\"data\":" + operation(id) + "},{\"channel\":\"/meta/connect\",\"successful\":true}]";
    }

    /** The notification requests and status updates, shortened to what tells them apart. */
    private List<String> exchange() {
        List<String> result = new ArrayList<>();
        for (String entry : log) {
            if (entry.startsWith("POST /devicecontrol/notifications")) {
                // 34 is the length of "POST /devicecontrol/notifications ", so the rest is the
                // body; only its first message is read.
                JsonObject message = new JsonParser().parse(entry.substring(34)).getAsJsonArray().get(0).getAsJsonObject();
                String channel = message.get("channel").getAsString();
                // substring(6) strips "/meta/": a subscribe by c1 to /42 becomes "subscribe c1
                // /42", while a handshake without a client id becomes just "handshake".
                result.add(channel.substring(6) + (message.has("clientId") ? " " + message.get("clientId").getAsString() : "")
                        + (message.has("subscription") ? " " + message.get("subscription").getAsString() : ""));
            } else if (entry.startsWith("PUT /devicecontrol/operations/")) {
                // 30 is the length of "PUT /devicecontrol/operations/"; the id runs to the next
                // space and the status comes from the body, giving for example "7 SUCCESSFUL".
                result.add(entry.substring(30, entry.indexOf(' ', 30)) + " "
                        + new JsonParser().parse(entry.substring(entry.indexOf(' ', 30) + 1)).getAsJsonObject().get("status").getAsString());
            }
        }
        return result;
    }

    private void startService(Intent intent) {
        // Creates the service and runs one start command with flags 0 and start id 1.
        service = Robolectric.buildService(OperationService.class, intent).create().startCommand(0, 1);
    }

    private void saveRegistered(String clientId) {
        // Registered as object 42; a null client id makes the service handshake first, while
        // "stale" makes it try the old id.
        CloudConfig config = CloudConfig.create(TestCloud.INSTANCE, "t1", "t1/device_1", "secret");
        config.setDeviceId(42);
        config.setClientId(clientId);
        config.setState(CloudConfig.DeviceState.REGISTERED);
        CloudConfig.save(config, app);
    }

    @Test
    public void registeredPhoneShowsMessageOperationAndReportsItsStatus() throws Exception {
        saveRegistered(null);
        // The first connect delivers operation 7; later connects are held.
        connects.add(delivered("7"));
        Robolectric.buildActivity(DeviceViewActivity.class).setup();
        final Intent[] started = new Intent[1];
        // Opening DeviceViewActivity for a registered phone should start OperationService; the
        // started intents are drained and the last matching one is kept.
        TestCloud.await(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent().getClassName().equals(OperationService.class.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        startService(started[0]);
        TestCloud.await(() -> exchange().contains("5 FAILED") && exchange().contains("7 SUCCESSFUL")
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        List<String> exchange = exchange();
        // The FAILED update for pending operation 5 is taken out before comparing, so its position
        // among the other requests does not matter.
        assertTrue(exchange.remove("5 FAILED"));
        // The handshake yields c1, which subscribes to the phone's channel /42 and connects; the
        // message is then marked EXECUTING and SUCCESSFUL.
        assertEquals(Arrays.asList("handshake", "subscribe c1 /42", "connect c1", "7 EXECUTING", "7 SUCCESSFUL"),
                exchange.subList(0, 5));
        TextView text = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.infoText);
        assertEquals("Hello phone", text.getText().toString());
    }

    /**
     * A stale client id is answered with 402; a configuration is SUCCESSFUL only while MeasurementService runs.
     * Each reply restarts the one polling loop instead of adding another.
     */
    @Test
    public void unknownClientSubscribesAgainAndPendingOperationsFail() throws Exception {
        saveRegistered("stale");
        // The first connect is refused with 402 for the stale id; the second delivers
        // configuration 8.
        connects.add("[{\"channel\":\"/meta/connect\",\"successful\":false,\"error\":\"402::Unknown client\"}]");
        connects.add(delivered("8"));
        startService(new Intent(app, OperationService.class).putExtra("is_started_by_activity", true));
        TestCloud.await(() -> exchange().size() >= 7);
        List<String> exchange = exchange();
        assertTrue(exchange.remove("5 FAILED"));
        // After the 402 the service handshakes again and subscribes as c1; configuration 8 appears
        // only as EXECUTING, and the next connect is held.
        assertEquals(Arrays.asList("connect stale", "handshake", "subscribe c1 /42", "connect c1", "8 EXECUTING", "connect c1"),
                exchange);
        // The service's polling runs on the live looper whose thread is named
        // ServiceStartArguments.
        Looper polling = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().isAlive() && l.getThread().getName().equals("ServiceStartArguments")).findFirst().get();
        shadowOf(polling).idle();
        // After idling, exactly one message is left queued, so the two replies did not each start
        // a separate loop.
        assertEquals(1, ((ShadowPausedMessageQueue) Shadow.extract(polling.getQueue())).internalGetSize());
        // The FAILED update for the pending operation also carries its failure reason.
        assertTrue(log.contains("PUT /devicecontrol/operations/5 {\"status\":\"FAILED\",\"failureReason\":\"The device is unregistered or offline.\"}"));
    }
}
