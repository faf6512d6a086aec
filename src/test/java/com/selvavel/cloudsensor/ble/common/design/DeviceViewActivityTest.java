/*
 * Robolectric tests of DeviceViewActivity against a MockWebServer. Its dispatcher records every
 * request and answers the identity lookup with managed object 42 and the inventory read with the
 * name "Platform Phone". The inventory update gets an empty object, a measurement post gets 403,
 * and every other call gets 404. Before each test, setUp saves a registered configuration for
 * device 42. The tests then check the phone card and sensor list, unregistering by button and by a
 * 403, dialogs for message operations, and each toolbar menu entry.
 */
package com.selvavel.cloudsensor.ble.common.design;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;
import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.model.Measurement;
import com.selvavel.cloudsensor.model.MeasurementValue;
import com.selvavel.cloudsensor.services.OperationService;
import com.selvavel.cloudsensor.services.measurement.MeasurementService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.AboutDialog;
import unnamed.CloudConfig;
import unnamed.CloudProfile;
import unnamed.LicenseDialog;
import unnamed.SensorListFragment;
import unnamed.TestCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device view of a registered phone (t1 on cloud.test, managed object 42). */
@RunWith(RobolectricTestRunner.class)
public class DeviceViewActivityTest {
    /** A message operation as OperationService writes it with OperationSerializer. */
    private static final String MESSAGE = "{\"creationTime\":\"2024-05-01T10:00:00.000Z\",\"deviceId\":42,\"id\":%d,"
            + "\"status\":\"EXECUTING\",\"self\":\"/devicecontrol/operations/%<d\",\"c8y_Message\":{\"text\":\"%s\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The dispatcher adds to this list on the server's thread while await streams over it on the
     * test thread, so a copy-on-write list is used.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestCloud.reset();
        // Each test starts as a registered device with id 42, and the dispatcher answers the calls
        // for that id.
        saveRegisteredConfig();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // the position's, asked for otherwise
        server = TestCloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String call = request.getMethod() + " " + request.getPath();
                MockResponse response = new MockResponse().setBody("{}");
                // A prefix match, because the serial at the end of the path is not fixed.
                if (call.startsWith("GET /identity/externalIds/c8y_Serial/")) {
                    return response.setBody("{\"managedObject\":{\"id\":\"42\"}}");
                } else if (call.equals("GET /inventory/managedObjects/42")) {
                    return response.setBody("{\"id\":\"42\",\"name\":\"Platform Phone\"}");
                }
                // For example, PUT /inventory/managedObjects/42 gets 200 with "{}", and POST
                // /measurement/measurements gets 403. The unauthorized path in the second test
                // depends on that 403. Any other call, such as a GET on an unknown path, gets 404,
                // still with the body "{}".
                return call.equals("PUT /inventory/managedObjects/42") ? response
                        : response.setResponseCode(call.equals("POST /measurement/measurements") ? 403 : 404);
            }
        });
    }

    @After
    public void tearDown() {
        TestCloud.shutdown(server);
    }

    private void saveRegisteredConfig() {
        CloudConfig config = CloudConfig.create(TestCloud.INSTANCE, "t1", "t1/device_1", "secret");
        config.setDeviceId(42);
        config.setState(CloudConfig.DeviceState.REGISTERED);
        CloudConfig.save(config, app);
    }

    /** Waits for the call (method and path) to reach the server. */
    private RecordedRequest await(String call) throws Exception {
        // The wait ends once any recorded request matches. The first match is returned, so an
        // earlier identical call wins over a later one.
        TestCloud.await(() -> requests.stream().anyMatch(r -> call.equals(r.getMethod() + " " + r.getPath())));
        return requests.stream().filter(r -> call.equals(r.getMethod() + " " + r.getPath())).findFirst().get();
    }

    private static DeviceViewActivity deviceView(Intent intent) {
        // setup() drives the activity through create, start and resume. A null intent opens it as
        // the splash screen does.
        return Robolectric.buildActivity(DeviceViewActivity.class, intent).setup().get();
    }

    private static View phoneCard(DeviceViewActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.deviceList);
        // The phone's own card is at adapter position 0.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String message() {
        // Reads the infoText view of the newest alert dialog rather than its plain message.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.infoText)).getText().toString();
    }

    private static Map<String, Object> reading(double value) {
        Measurement measurement = new Measurement(Measurement.FragmentName.AMBIENT_TEMP, "T", "smartphone", -1);
        measurement.addValue(new MeasurementValue(value, "C"));
        // The key is the sensor URI that reportSensorData looks up for the smartphone's ambient
        // temperature.
        return Collections.<String, Object>singletonMap("sensor://smartphone/c8y_AmbientTemp", measurement);
    }

    @Test
    public void registeredPhoneShowsItsCardAndSensors() throws Exception {
        // With telephony on and the operator code "26201", the update's c8y_Mobile gets mcc "262".
        // The second test leaves the feature off and expects no c8y_Mobile at all.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setNetworkOperator("26201");
        // opened from the splash screen: the device view's profile looks the phone up
        DeviceViewActivity activity = deviceView(null);
        JSONObject update = new JSONObject(await("PUT /inventory/managedObjects/42").getBody().readUtf8());
        assertEquals(Build.MODEL, update.getJSONObject("c8y_Hardware").getString("model"));
        assertEquals("262", update.getJSONObject("c8y_Mobile").getString("mcc"));
        // The first service the lookup starts is the MeasurementService.
        assertEquals(MeasurementService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The card shows the name from the inventory response only after the GET is answered, so
        // the test polls for it.
        TestCloud.await(() -> "Platform Phone".equals(text(phoneCard(activity), R.id.deviceNameCard)));
        View card = phoneCard(activity);
        assertEquals(DeviceName.getDeviceName(Build.DEVICE, Build.MODEL), text(card, R.id.deviceBrandCard));
        assertEquals(app.getString(R.string.unregister), text(card, R.id.leftButtonCard));
        card.findViewById(R.id.rightButtonCard).performClick();
        // Running the main looper commits the fragment transaction that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.device_view_container) instanceof SensorListFragment);
    }

    @Test
    public void unregisterAndUnauthorizedReturnToWelcomeScreen() throws Exception {
        DeviceViewActivity activity = deviceView(null);
        // Telephony is off here, so the update carries no c8y_Mobile fragment.
        assertFalse(new JSONObject(await("PUT /inventory/managedObjects/42").getBody().readUtf8()).has("c8y_Mobile"));
        // notifications are on: the lookup starts OperationService
        // (OkHttp's thread starts it while the list is read: a clash is read again)
        TestCloud.await(() -> {
            try {
                return shadowOf(app).getAllStartedServices().stream()
                        .anyMatch(service -> OperationService.class.getName().equals(service.getComponent().getClassName()));
            } catch (java.util.ConcurrentModificationException e) {
                return false;
            }
        });
        // Lists OperationService as running so that unregistering finds it and stops it, as
        // checked by getNextStoppedService below.
        ActivityManager.RunningServiceInfo operations = new ActivityManager.RunningServiceInfo();
        operations.service = new ComponentName(app, OperationService.class);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(operations));

        // The left button is the one labelled unregister, as the first test checks.
        phoneCard(activity).findViewById(R.id.leftButtonCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CloudProfile.getInstance());
        assertFalse(CloudConfig.hasSavedCredentials(app));
        assertEquals(OperationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeScreenActivity.class.getName(), welcome.getComponent().getClassName());
        Robolectric.buildActivity(WelcomeScreenActivity.class, welcome).setup();
        assertNull("no reason, no dialog", ShadowAlertDialog.getLatestAlertDialog());

        // registered again: a 403 on a measurement post unregisters with a reason
        saveRegisteredConfig();
        // Cleared so that the awaits below see only the calls of the second activity.
        requests.clear();
        DeviceViewActivity second = deviceView(null);
        await("GET /inventory/managedObjects/42");
        // A one-element array gives the lambda a counter it can change. The first call reports 25,
        // the second 20, and so on. Every report is posted, gets 403, and polling stops once the
        // activity is finishing.
        int[] count = {0};
        TestCloud.await(() -> {
            CloudProfile.getInstance().reportSensorData(reading(++count[0] % 2 == 0 ? 20 : 25));
            return second.isFinishing();
        });
        welcome = shadowOf(second).getNextStartedActivity();
        Robolectric.buildActivity(WelcomeScreenActivity.class, welcome).setup();
        // This time the welcome screen is opened with a reason and shows it as the unauthorized
        // message.
        assertEquals(app.getString(R.string.unauthorized), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void messageOperationsShowTheirText() throws Exception {
        // the notification's intent carries the operation
        Intent intent = new Intent(app, DeviceViewActivity.class).putExtra("operations", String.format(MESSAGE, 6001, "From the notification"));
        deviceView(intent);
        assertEquals("From the notification", message());

        // OperationService hands an operation over while the app is in front
        app.sendBroadcast(new Intent("ProcessSelvavelOperation").setPackage(app.getPackageName())
                .putExtra("operations", String.format(MESSAGE, 6002, "While in front")));
        // Delivers the broadcast to the receiver that the activity registered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("While in front", message());
    }

    @Test
    public void menuOpensAboutLicenseHelpAndCloudInstance() throws Exception {
        // The selected instance is the second name, chosen by setSelection(1) below.
        CloudConfig.instanceNames = Arrays.asList("other.test", TestCloud.INSTANCE);
        DeviceViewActivity activity = deviceView(null);
        Menu menu = ((Toolbar) activity.findViewById(R.id.device_view_toolbar)).getMenu();

        menu.performIdentifierAction(R.id.menu_about, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog && about.isShowing());
        about.findViewById(R.id.buttonOK).performClick();
        assertFalse(about.isShowing());

        menu.performIdentifierAction(R.id.menu_license, 0);
        Dialog license = ShadowDialog.getLatestDialog();
        assertTrue(license instanceof LicenseDialog && license.isShowing());
        assertEquals("file:///android_asset/license.html",
                shadowOf((WebView) license.findViewById(R.id.webpage_license)).getLastLoadedUrl());

        menu.performIdentifierAction(R.id.menu_help, 0);
        // Running the looper commits the help fragment before its WebView is read.
        shadowOf(Looper.getMainLooper()).idle();
        View help = activity.getSupportFragmentManager().findFragmentById(R.id.device_view_container).getView();
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) help.findViewById(R.id.webpage)).getLastLoadedUrl());

        // the chosen instance (not the first) is registered with, without passing the welcome screen
        await("GET /inventory/managedObjects/42");
        menu.performIdentifierAction(R.id.menu_cloud_instance, 0);
        // Runs the pending transaction so the dialog fragment is attached and findFragmentByTag
        // can return it.
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog choice = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("cloud_config")).getDialog();
        ((Spinner) choice.findViewById(R.id.instanceSelection)).setSelection(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(PendingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // PendingActivity is the only activity started; no welcome screen follows it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The Host header shows that the credentials request went to the bootstrap host of the
        // chosen instance.
        assertEquals("bootstrap.cloud.test", await("POST /devicecontrol/deviceCredentials").getHeader("Host"));
    }
}
