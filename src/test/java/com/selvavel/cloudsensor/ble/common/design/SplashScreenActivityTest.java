/*
 * Robolectric tests check where the splash screen goes at start. When the server list is served,
 * its names fill CloudConfig.instanceNames and the welcome screen opens, or the device view opens
 * if a registered config was saved. When the list can't be fetched, a dialog appears and its OK
 * button closes the splash. serveServerList answers the list from a MockWebServer, and
 * startedAfterSplash waits for the names, gives the main looper one more second and returns the
 * intent the splash started.
 */
package com.selvavel.cloudsensor.ble.common.design;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.CloudConfig;
import unnamed.TestCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestCloud.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            TestCloud.shutdown(server);
        }
    }

    private void serveServerList() throws Exception {
        server = TestCloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the list path with this Host header gets the two-server XML. Any other path
                // or host gets 404.
                if (request.getPath().equals("/storage/d/SERVER_LIST_ID") && "files.example".equals(request.getHeader("Host"))) {
                    return new MockResponse().setBody("<servers><server>cloud.test</server><server>other.test</server></servers>");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    private Intent startedAfterSplash() throws Exception {
        final SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TestCloud.await(() -> !CloudConfig.instanceNames.isEmpty());
        // The names arrive first, and the extra second lets any delayed main-thread step run
        // before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void serverListFillsInstancesAndOpensWelcomeScreen() throws Exception {
        serveServerList();
        Intent next = startedAfterSplash();
        assertEquals(Arrays.asList("cloud.test", "other.test"), CloudConfig.instanceNames);
        assertEquals(WelcomeScreenActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registeredConfigOpensDeviceView() throws Exception {
        CloudConfig config = CloudConfig.create("cloud.test", "t1", "t1/device_1", "secret");
        // The REGISTERED state saved before the splash starts is what sends it to the device view
        // instead of the welcome screen.
        config.setState(CloudConfig.DeviceState.REGISTERED);
        CloudConfig.save(config, RuntimeEnvironment.getApplication());
        serveServerList();
        assertEquals(DeviceViewActivity.class.getName(), startedAfterSplash().getComponent().getClassName());
    }

    @Test
    public void unreachableServerShowsNetworkErrorAndOkClosesSplash() throws Exception {
        // No server is started in this test. The looper is stepped a second at a time until some
        // dialog appears.
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TestCloud.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The positive button alone must finish the splash once the looper has idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
