/*
 * Robolectric tests cover registration from a scanned QR code. They exercise the welcome screen's
 * scan button with its network and camera-permission checks, the capture activity's processor that
 * validates a code and returns a QrPayload, and the registration that follows against a
 * MockWebServer. Codes are built the way the decryptor reads them: a scheme and host, then the
 * user and password each encrypted with AES/CBC/NoPadding and Base64-encoded. The key and IV come
 * from AesCredentialDecryptor itself, read by reflection. scan runs the whole round trip from
 * button to scanner to a detected code and back to the welcome screen, so each test only primes
 * the platform and checks what follows.
 */
package com.selvavel.cloudsensor.ble.common.design;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.CaptureQrCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.AesCredentialDecryptor;
import unnamed.CloudConfig;
import unnamed.CloudProfile;
import unnamed.QrPayload;
import unnamed.TestCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration from a scanned QR code. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeRegistrationTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * The Robolectric application, used to grant permissions, read connectivity and load the saved
     * CloudConfig.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started only by tests that need the platform, hence the null check in tearDown.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestCloud.reset();
        // Replaces the list so that exactly these two instances are known. processorRules relies
        // on this to accept a host under eu.cloud.test and reject one under other.test.
        CloudConfig.instanceNames = new ArrayList<>(Arrays.asList("cloud.test", "eu.cloud.test"));
    }

    @After
    public void tearDown() {
        if (server != null) {
            TestCloud.shutdown(server);
        }
    }

    /** AES/CBC/NoPadding with AesCredentialDecryptor's key and IV; text padded to whole blocks. */
    private static String encrypt(String text, char pad) throws Exception {
        byte[] plain = text.getBytes("UTF-8");
        // NoPadding needs whole 16-byte blocks, so the length is rounded up: 5 bytes become 16, 16
        // stay 16, 17 become 32, and an empty text stays empty.
        byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
        // The pad byte depends on the field: code pads the user with spaces and the password with
        // NUL bytes.
        Arrays.fill(padded, plain.length, padded.length, (byte) pad);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret("keyBytes"), "AES"), new IvParameterSpec(secret("ivBytes")));
        return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
    }

    private static byte[] secret(String name) throws Exception {
        // A static field, hence get(null). Reading the decryptor's own bytes keeps encryption here
        // in step with decryption in the app.
        Field field = AesCredentialDecryptor.class.getDeclaredField(name);
        field.setAccessible(true);
        return (byte[]) field.get(null);
    }

    private static String code(String host, String user, String password) throws Exception {
        // Three parts joined by semicolons. Base64 output never contains a semicolon, so only the
        // joins separate the parts.
        return "c8y://" + host + ";" + encrypt(user, ' ') + ";" + encrypt(password, '\0');
    }

    /** The detector's part (not operational here): a found code to the processor. */
    private static void detect(CaptureQrCodeActivity capture, String rawValue) {
        Barcode barcode = new Barcode();
        barcode.rawValue = rawValue;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // The final true marks the detector as operational, and the frame metadata is empty.
        capture.getProcessor().receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        // Runs any work the processor posted to the main thread, such as showing a dialog or
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WelcomeScreenActivity welcome() {
        // Granted before the screen exists, so the scan button can start the scanner without a
        // permission request.
        shadowOf(app).grantPermissions(CAMERA);
        return Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
    }

    /** The next activity started for a result, past the permission requests. */
    private static ShadowActivity.IntentForResult scanner(WelcomeScreenActivity welcome) {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(welcome).getNextStartedActivityForResult();
        } while (next != null && next.intent.getComponent() == null);
        return next;
    }

    /** Scan button, the scanner it starts, a found code, the scanner's result back to the welcome screen. */
    private void scan(WelcomeScreenActivity welcome, String rawValue) {
        welcome.findViewById(R.id.scan_qr_code_button).performClick();
        // Relies on the camera already being granted, so the first activity started for a result
        // is the scanner.
        ShadowActivity.IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        CaptureQrCodeActivity capture = Robolectric.buildActivity(CaptureQrCodeActivity.class, started.intent).setup().get();
        detect(capture, rawValue);
        // A valid code must finish the scanner at once.
        assertTrue(capture.isFinishing());
        // The scanner's result code and intent are fed back to the welcome screen as if the
        // scanner had returned.
        shadowOf(welcome).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The platform: a known device (id 5) or a new one, created as 77 and mapped. */
    private static Dispatcher platform(final boolean known) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String line = request.getMethod() + " " + request.getPath();
                // Only a known platform answers the serial lookup, with device 5. Otherwise the
                // lookup gets 404 and the device is created.
                if (known && line.startsWith("GET /identity/externalIds/c8y_Serial/")) {
                    return new MockResponse().setBody("{\"managedObject\":{\"id\":5}}");
                }
                // Creating the object and mapping id 77 answer 201, and every other request gets
                // 404. All answers carry the body with id 77.
                boolean created = line.equals("POST /inventory/managedObjects") || line.equals("POST /identity/globalIds/77/externalIds");
                return new MockResponse().setResponseCode(created ? 201 : 404).setBody("{\"id\":77}");
            }
        };
    }

    @Test
    public void scannedCodeRegistersThePhoneAndAPendingScreenOpenedLaterAsksForItsName() throws Exception {
        server = TestCloud.start(platform(false));
        WelcomeScreenActivity welcome = welcome();
        scan(welcome, code("t1.cloud.test", "t1/qr_device_user1", "s3cret"));
        Intent pending = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PendingActivity.class.getName(), pending.getComponent().getClassName());

        // The first request must be the serial lookup. It is sent to the code's full host, with
        // basic auth built from the decrypted user and password.
        RecordedRequest lookup = TestCloud.next(server, 10);
        assertEquals("GET /identity/externalIds/c8y_Serial/" + CloudProfile.getSerialNumber(app), lookup.getMethod() + " " + lookup.getPath());
        assertEquals("t1.cloud.test", lookup.getHeader("Host"));
        assertEquals(Credentials.basic("t1/qr_device_user1", "s3cret"), lookup.getHeader("Authorization"));
        // a new device: created, mapped, saved as registered
        TestCloud.await(() -> CloudConfig.load(app).getState() == CloudConfig.DeviceState.REGISTERED);
        assertEquals(77, CloudConfig.load(app).getDeviceId());

        // the pending screen comes up only after the platform's answers
        PendingActivity late = Robolectric.buildActivity(PendingActivity.class, pending).setup().get();
        // The phone is already registered by now, so the pending screen forwards straight to the
        // status screen and finishes.
        Intent status = shadowOf(late).getNextStartedActivity();
        assertTrue(late.isFinishing());
        assertEquals(RegisterDeviceStatusActivity.class.getName(), status.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(RegisterDeviceStatusActivity.class, status).setup().get().findViewById(R.id.set_phone_name));
    }

    @Test
    public void processorRules() throws Exception {
        CaptureQrCodeActivity capture = Robolectric.buildActivity(CaptureQrCodeActivity.class).setup().get();
        // One extra semicolon-separated part holding a valid ciphertext.
        String u = ";" + encrypt("u", ' ');
        // The rejected shapes are no parts, one part, no scheme, three parts, and a first part
        // that is not Base64. None of them may finish the scanner or show a dialog.
        for (String other : new String[]{"c8y://t1.cloud.test", "c8y://t1.cloud.test" + u, "t1.cloud.test" + u + u,
                "c8y://t1.cloud.test" + u + u + u, "c8y://t1.cloud.test;not base64!" + u}) {
            detect(capture, other);
        }
        assertFalse(capture.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A host outside the known instances brings up a dialog. It lists each instance on a
        // tab-indented line and ends with other.test, and the scanner keeps running.
        detect(capture, code("t1.other.test", "u", "p"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) alert.findViewById(R.id.infoText)).getText().toString();
        assertTrue(message, message.contains("\tcloud.test\n\teu.cloud.test\n") && message.endsWith("other.test"));
        assertFalse(capture.isFinishing());

        // The host t1.eu.cloud.test splits into tenant t1 and instance eu.cloud.test. The
        // decrypted user keeps its tenant prefix.
        detect(capture, code("t1.eu.cloud.test", "t1/device", "pw"));
        assertTrue(capture.isFinishing());
        // The scanner's result carries the payload as the serializable QR_DATA extra.
        QrPayload payload = (QrPayload) shadowOf(capture).getResultIntent().getSerializableExtra("QR_DATA");
        // as WelcomeScreenActivity reads it: instance, tenant, user, password
        assertEquals(Arrays.asList("eu.cloud.test", "t1", "t1/device", "pw"),
                Arrays.asList(payload.instance(), payload.tenant(), payload.username(), payload.password()));
    }

    @Test
    public void scanButtonNeedsNetworkAndCameraPermission() {
        WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
        View button = welcome.findViewById(R.id.scan_qr_code_button);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without a network the button shows the no-connection dialog and requests no permission.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button.performClick();
        assertEquals(app.getString(R.string.no_connection_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(welcome).getLastRequestedPermission());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        button.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(request.requestedPermissions));
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial gives a toast and starts no scanner.
        assertEquals(app.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertNull(scanner(welcome));

        // rationale first, the request when it is dismissed; a grant opens the scanner
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        button.performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.camera_access_title), shadowOf(rationale).getTitle());
        // While the rationale is showing, no new request is made, so the last request is still the
        // earlier one.
        assertSame(request, shadowOf(welcome).getLastRequestedPermission());
        rationale.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the rationale and idling produces a fresh request.
        assertNotSame(request, shadowOf(welcome).getLastRequestedPermission());
        request = shadowOf(welcome).getLastRequestedPermission();
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureQrCodeActivity.class.getName(), scanner(welcome).intent.getComponent().getClassName());
    }

    @Test
    public void liveProfileKeptOrSwitchedAfterConsent() throws Exception {
        server = TestCloud.start(platform(true));
        // A saved registration as device 5, which the known platform confirms, so the live profile
        // reaches REGISTERED.
        CloudConfig config = CloudConfig.create("cloud.test", "t1", "t1/device_1", "secret");
        config.setDeviceId(5);
        CloudConfig.save(config, app);
        final CloudProfile profile = CloudProfile.getInstance(app);
        TestCloud.await(() -> profile.getProfile().getState() == CloudConfig.DeviceState.REGISTERED);

        WelcomeScreenActivity welcome = welcome();
        scan(welcome, code("t1.cloud.test", "t1/device_1", "secret"));
        // The same instance and tenant only brings a toast and keeps the welcome screen open.
        assertEquals(app.getString(R.string.already_connected_to) + "cloud.test", ShadowToast.getTextOfLatestToast());
        assertFalse(welcome.isFinishing());

        scan(welcome, code("t2.cloud.test", "t2/device_1", "secret"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.new_cloud_connection_requested), shadowOf(ask).getTitle());
        // A different tenant first asks for consent, and until then the saved tenant stays t1.
        assertEquals("t1", CloudConfig.load(app).getTenant());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming switches the live profile to t2 and opens the pending screen.
        assertEquals("t2", profile.getProfile().getTenant());
        assertEquals(PendingActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
