/*
 * Robolectric tests drive manual registration from the welcome screen through the manual and
 * pending screens to the status screen, and then on to the device view or back to the welcome
 * screen. The platform side is a MockWebServer whose Dispatcher, Platform, answers the REST paths
 * the app calls. Each test primes Platform's mutable fields before or between screens: queued
 * credential codes, whether the serial is mapped, and the create, map and rename status codes. It
 * then steps the main looper through register and leaves, and checks the requests Platform
 * recorded, read back through sent.
 */
package com.selvavel.cloudsensor.ble.common.design;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import unnamed.CloudConfig;
import unnamed.CloudProfile;
import unnamed.PhoneNameFragment;
import unnamed.TestCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManualRegistrationTest {
    /** A platform that maps the serial once asked to, and records what it is sent. */
    static class Platform extends Dispatcher {
        /**
         * Every request in arrival order. The queue is concurrent because dispatch runs on the
         * server's threads while the test reads it through sent.
         */
        final Queue<RecordedRequest> requests = new ConcurrentLinkedQueue<>();
        /**
         * Status codes for successive credential requests, one taken per request. Once the queue
         * is empty, credentials are answered 201 with a username, password and tenant, so two
         * queued 404s make the third request succeed.
         */
        final Queue<Integer> credentialCodes = new ConcurrentLinkedQueue<>();
        /**
         * While true, the serial lookup returns object 42 and the tests expect no object to be
         * created. A 201 mapping also sets it.
         */
        volatile boolean mapped;
        /**
         * Codes for creating the object, mapping the serial to 42 and renaming it. A negative
         * renameCode drops the connection after the request instead of answering.
         */
        volatile int createCode = 201, mapCode = 201, renameCode = 200;
        /**
         * Served on each GET of object 42, so the status screen's name field starts with it. Only
         * a rename answered 200 replaces it.
         */
        volatile String name = "Kitchen phone";
        /** While set, a rename is answered only once it is counted down. */
        volatile CountDownLatch renameHeld;

        @Override
        public MockResponse dispatch(RecordedRequest r) {
            requests.add(r);
            // The body buffer is cloned so that reading it here leaves the recorded request
            // readable later in sent.
            String path = r.getPath(), body = r.getBody().clone().readUtf8();
            // A body starting with a name field counts as a rename. The dashboard PUT to the same
            // object starts with another key, so it skips the rename branches and gets 200.
            boolean rename = body.startsWith("{\"name\"");
            if (path.equals("/devicecontrol/deviceCredentials")) {
                // poll returns null once the queue is empty, and null selects the success answer.
                Integer code = credentialCodes.poll();
                return code != null ? answer(code, "") : answer(201, "{\"username\":\"dev\",\"password\":\"pw\",\"tenantId\":\"t1\"}");
            } else if (path.startsWith("/identity/externalIds/c8y_Serial/")) {
                return mapped ? answer(200, "{\"managedObject\":{\"id\":\"42\"}}") : answer(404, "");
            } else if (path.equals("/inventory/managedObjects") && r.getMethod().equals("POST")) {
                // Creation always yields id 42, which is why the mapping, query and object paths
                // below are fixed to 42.
                return answer(createCode, "{\"id\":\"42\"}");
            } else if (path.equals("/identity/globalIds/42/externalIds")) {
                // Only a 201 mapping marks the serial as mapped, so later lookups find the device.
                mapped = mapCode == 201;
                return answer(mapCode, "");
            } else if (path.startsWith("/inventory/managedObjects?")) {
                return answer(200, "{\"managedObjects\":[{\"id\":\"42\"}]}");
            } else if (path.equals("/storage/d/DASHBOARD_TEMPLATE_ID")) {
                return answer(200, "{\"c8y_Dashboard\":{\"name\":\"Phone\"}}");
            } else if (path.equals("/inventory/managedObjects/42")) {
                if (r.getMethod().equals("GET")) {
                    return answer(200, "{\"id\":\"42\",\"name\":\"" + name + "\"}");
                } else if (rename && renameCode < 0) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                } else if (rename && renameHeld != null) {
                    try {
                        // This server thread waits up to ten seconds, long enough for the test to
                        // destroy the screen before the rename is answered. An interrupt just ends
                        // the wait.
                        renameHeld.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Only an accepted rename changes the stored name, so a later GET returns the new
                // one.
                if (rename && renameCode == 200) {
                    name = new JsonParser().parse(body).getAsJsonObject().get("name").getAsString();
                }
                // Writes that are not renames get 200, and a rename gets renameCode, for example
                // 422 to refuse it.
                return answer(rename ? renameCode : 200, "{}");
            }
            // Any path not matched above gets 404.
            return answer(404, "");
        }

        private static MockResponse answer(int code, String body) {
            return new MockResponse().setResponseCode(code).setBody(body);
        }

        /**
         * Matches the method and the exact path, query included, and keeps arrival order. Reading
         * clones leaves the bodies readable on later calls.
         */
        List<String> sent(String method, String path) {
            return requests.stream().filter(r -> r.getMethod().equals(method) && r.getPath().equals(path))
                    .map(r -> r.getBody().clone().readUtf8()).collect(Collectors.toList());
        }
    }

    /**
     * JUnit creates a new test instance for each test, so state primed in one test doesn't carry
     * over to the next.
     */
    private final Platform platform = new Platform();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestCloud.reset();
        // The instance is added after the reset, and register later asserts it is the spinner's
        // selected item.
        CloudConfig.instanceNames.add(TestCloud.INSTANCE);
        server = TestCloud.start(platform);
    }

    @After
    public void tearDown() {
        TestCloud.shutdown(server);
    }

    /** Welcome screen, manual registration with the only instance: returns the pending screen. */
    static PendingActivity register() {
        WelcomeScreenActivity welcome = Robolectric.setupActivity(WelcomeScreenActivity.class);
        welcome.findViewById(R.id.manual_registration_button).performClick();
        // The manual screen is built from the intent the welcome button started, so it gets
        // whatever that intent carries.
        Activity manual = Robolectric.buildActivity(ManualBootstrapActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        // Fails early if the test instance is not the selected item when the register button is
        // clicked.
        assertEquals(TestCloud.INSTANCE, ((Spinner) manual.findViewById(R.id.cloud_instance_selection)).getSelectedItem());
        manual.findViewById(R.id.register_manually_device_button).performClick();
        return Robolectric.buildActivity(PendingActivity.class, shadowOf(manual).getNextStartedActivity()).setup().get();
    }

    /** Advances the clock a second at a time until the activity leaves; returns what it opened. */
    static Intent leaves(final Activity activity) throws Exception {
        TestCloud.await(() -> {
            // One second per round is enough for the 1000 ms retry after a 404 to run, and the
            // round then reports whether the activity is finishing.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return activity.isFinishing();
        });
        // Null if the activity finished without starting anything.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void chosenInstanceRegistersAndNamesThePhone() throws Exception {
        // Two 404s and then the default 201 mean three credential requests with the same serial
        // body, as asserted after leaves.
        platform.credentialCodes.add(404);
        platform.credentialCodes.add(404);
        PendingActivity pending = register();
        String serial = CloudProfile.getSerialNumber(pending);
        assertEquals(pending.getString(R.string.manual_bootstrap_toolbar_text), pending.getTitle().toString());
        assertTrue(((TextView) pending.findViewById(R.id.awaiting_text_view)).getText().toString().contains(serial));

        Intent status = leaves(pending);
        assertEquals(Collections.nCopies(3, "{\"id\":\"" + serial + "\"}"), platform.sent("POST", "/devicecontrol/deviceCredentials"));
        // The serial lookup answered 404 because mapped is false, so the created object 42 gets
        // the serial as its external id.
        assertTrue(platform.sent("POST", "/identity/globalIds/42/externalIds").get(0).contains("\"externalId\":\"" + serial + "\""));

        Activity named = Robolectric.buildActivity(RegisterDeviceStatusActivity.class, status).setup().get();
        ((EditText) named.findViewById(R.id.set_phone_name)).setText("My phone");
        // Saving must PUT both the new name and the dashboard template onto object 42 before the
        // device view opens.
        named.findViewById(R.id.save_new_name_button).performClick();
        assertOpens(DeviceViewActivity.class, leaves(named));
        List<String> puts = platform.sent("PUT", "/inventory/managedObjects/42");
        assertTrue(puts.contains("{\"name\":\"My phone\"}") && puts.contains("{\"c8y_Dashboard\":{\"name\":\"Phone\"}}"));
    }

    @Test
    public void notFoundIsAskedAgainInASecondUntilBackAndOtherCodesUnregisterEachNewChoice() throws Exception {
        platform.credentialCodes.add(404);
        PendingActivity pending = register();
        // One 404 schedules the next credential request 1000 ms ahead.
        assertEquals(1000, retryIn());
        pending.onBackPressed();
        assertOpens(WelcomeScreenActivity.class, shadowOf(pending).getNextStartedActivity());
        // A zero next task time means nothing is scheduled any more, so going back cancelled the
        // pending retry.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());

        // A 403 sends the registration back to the welcome screen with the unauthorized text. A
        // 500 sends it back with the credential-failure text carrying "500".
        for (int code : new int[]{403, 500}) {
            platform.credentialCodes.add(code);
            assertWelcomesWith(code == 403 ? pending.getString(R.string.unauthorized)
                    : pending.getString(R.string.fail_retrieving_credentials, "500"), leaves(register()));
        }
    }

    @Test
    public void foundDeviceIsLoadedKeptAndFailedCreationOrMappingUnregisters() throws Exception {
        // With the serial already mapped, registration loads object 42, creates nothing and saves
        // the id.
        platform.mapped = true;
        Intent status = leaves(register());
        assertTrue(status.getBooleanExtra(RegisterDeviceStatusActivity.EXTRA_REGISTERED, false));
        assertEquals(Collections.emptyList(), platform.sent("POST", "/inventory/managedObjects"));
        assertEquals(42, CloudConfig.load(RuntimeEnvironment.getApplication()).getDeviceId());

        // another instance chosen while registered: refused, the registration kept, no pending screen
        CloudConfig.instanceNames.add("other.test");
        Activity manual = Robolectric.setupActivity(ManualBootstrapActivity.class);
        ((Spinner) manual.findViewById(R.id.cloud_instance_selection)).setSelection(1);
        manual.findViewById(R.id.register_manually_device_button).performClick();
        // Idling lets the refusal toast be posted before it is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("Please, unregister before selecting a new instance.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(manual).getNextStartedActivity() == null && !manual.isFinishing());
        assertEquals(42, CloudConfig.load(manual).getDeviceId());

        TestCloud.reset();
        CloudConfig.instanceNames.add(TestCloud.INSTANCE);
        platform.mapped = false;
        // The lookup answers 404 and creation 500, so the pending screen sends the user back with
        // the creation error.
        platform.createCode = 500;
        Activity pending = register();
        assertWelcomesWith(pending.getString(R.string.error_creating_managed_object), leaves(pending));
        platform.createCode = 201;
        // Creation succeeds as 42 but the mapping answers 500, so the reason carries both "42" and
        // "500".
        platform.mapCode = 500;
        assertWelcomesWith(pending.getString(R.string.error_while_registering, "42", "500"), leaves(register()));
    }

    @Test
    public void networkDownShowsRetryThatReturnsToWelcome() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo up = network.getActiveNetworkInfo();
        // With no active network the manual button shows the network error dialog and starts no
        // activity.
        shadowOf(network).setActiveNetworkInfo(null);
        WelcomeScreenActivity welcome = Robolectric.setupActivity(WelcomeScreenActivity.class);
        welcome.findViewById(R.id.manual_registration_button).performClick();
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        assertEquals(welcome.getString(R.string.network_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(network).setActiveNetworkInfo(up);
        platform.credentialCodes.add(404);
        PendingActivity pending = register();
        // Waits for the first 404 to schedule its retry, then cuts the network and stops the
        // server so that the retry fails.
        retryIn();
        shadowOf(network).setActiveNetworkInfo(null);
        server.shutdown();
        Intent status = leaves(pending);
        Activity fail = Robolectric.buildActivity(RegisterDeviceStatusActivity.class, status).setup().get();
        fail.findViewById(R.id.retry_button).performClick();
        assertOpens(WelcomeScreenActivity.class, leaves(fail));
        // Besides returning to the welcome screen, the retry leaves no profile instance and no
        // saved credentials.
        assertTrue(CloudProfile.getInstance() == null && !CloudConfig.hasSavedCredentials(fail));
    }

    @Test
    public void renameRefusedFailedRetriedAlreadySavedAndLeftPending() throws Exception {
        platform.mapped = true;
        Intent status = leaves(register());
        Activity named = Robolectric.buildActivity(RegisterDeviceStatusActivity.class, status).setup().get();
        EditText name = named.findViewById(R.id.set_phone_name);
        assertEquals("Kitchen phone", name.getText().toString());
        name.setText("My phone");
        // A 422 refusal and the dropped connection below each show their own snackbar text. The
        // second snackbar's action retries, and that retry succeeds once renameCode is 200.
        platform.renameCode = 422;
        named.findViewById(R.id.save_new_name_button).performClick();
        awaitSnackbar(named, R.string.error_message_on_change_device_name);
        platform.renameCode = -1;
        named.findViewById(R.id.save_new_name_button).performClick();
        awaitSnackbar(named, R.string.error_changing_device_name);
        platform.renameCode = 200;
        named.findViewById(R.id.snackbar_action).performClick();
        assertOpens(DeviceViewActivity.class, leaves(named));
        assertEquals("My phone", platform.name);

        // Reopening the screen with the unchanged name must report it already saved and send no
        // further PUT, which this count checks.
        int puts = platform.sent("PUT", "/inventory/managedObjects/42").size();
        named = Robolectric.buildActivity(RegisterDeviceStatusActivity.class, status).setup().get();
        named.findViewById(R.id.save_new_name_button).performClick();
        awaitSnackbar(named, R.string.smartphone_name_allready_saved);
        assertOpens(DeviceViewActivity.class, leaves(named));
        assertEquals(puts, platform.sent("PUT", "/inventory/managedObjects/42").size());

        // the screen is left before the rename is answered: the answer no longer reaches it
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread instead of letting them crash the run, so a
        // callback that reached the destroyed screen would show up in crashes.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The latch is set before the click so the rename waits on the server until the screen
            // is gone.
            platform.renameHeld = new CountDownLatch(1);
            ActivityController<RegisterDeviceStatusActivity> left = Robolectric.buildActivity(RegisterDeviceStatusActivity.class, status).setup();
            ((EditText) left.get().findViewById(R.id.set_phone_name)).setText("Hall phone");
            left.get().findViewById(R.id.save_new_name_button).performClick();
            java.lang.reflect.Field field = PhoneNameFragment.class.getDeclaredField("httpClient");
            field.setAccessible(true);
            // The fragment's OkHttpClient is read by reflection so the test can wait for its
            // running calls to end.
            OkHttpClient client = (OkHttpClient) field.get(left.get().getSupportFragmentManager().findFragmentById(R.id.register_status_container));
            left.pause().stop().destroy();
            platform.renameHeld.countDown();
            // No running call means the rename's answer has been handled. The server still applied
            // the name.
            TestCloud.await(() -> client.dispatcher().runningCallsCount() == 0);
            assertEquals("Hall phone", platform.name);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // The previous handler is restored even if an assertion above fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private static void awaitSnackbar(final Activity activity, final int text) throws Exception {
        TestCloud.await(() -> {
            // Steps 100 ms per round. findViewById returns null until a snackbar is showing, and
            // the text must equal the given string resource.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            TextView shown = activity.findViewById(R.id.snackbar_text);
            return shown != null && shown.getText().toString().equals(activity.getString(text));
        });
    }

    /** Waits until the 404 answer has queued the next request; returns how many ms ahead it is. */
    private static long retryIn() throws Exception {
        // The looper clock is SystemClock.uptimeMillis under Robolectric, so a task time past it
        // is the queued retry. The difference is 1000 in the 404 test.
        TestCloud.await(() -> shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        return shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private static void assertOpens(Class<?> activity, Intent intent) {
        // Compares class names only. A null intent throws NullPointerException rather than failing
        // the assertion.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    private static void assertWelcomesWith(String reason, Intent intent) {
        // The reason must travel in the UNREGISTER_REASON extra, and the welcome screen built from
        // that intent must show the same text in its dialog.
        assertEquals(reason, intent.getStringExtra("UNREGISTER_REASON"));
        Robolectric.buildActivity(WelcomeScreenActivity.class, intent).setup();
        assertEquals(reason, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
