/*
 * Sends operation JSON as a "ProcessSelvavelOperation" broadcast to the app's manifest receiver
 * and checks what each operation fragment causes. A relay state switches the vibrator on or off. A
 * message posts a notification that opens DeviceViewActivity with the operation. A configuration
 * is re-broadcast as "measurement.interval.update". The deliver helper builds each operation
 * around the given id and fragment, then idles the main looper so the receiver has run before any
 * assertion.
 */
package com.selvavel.cloudsensor.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;

import com.selvavel.cloudsensor.ble.common.design.DeviceViewActivity;
import com.selvavel.cloudsensor.model.c8y_Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The operations OperationService broadcasts, delivered to the manifest's receiver. The receiver
 * remembers the last id across tests, so each test uses its own ids.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationBroadCastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void deliver(int id, String fragment) {
        // setPackage makes the broadcast explicit to this app, and the JSON wraps the fragment
        // with the fixed creationTime, deviceId 42 and EXECUTING status, for example id 101 with a
        // closed relay.
        app.sendBroadcast(new Intent("ProcessSelvavelOperation").setPackage(app.getPackageName())
                .putExtra("operations", "{\"creationTime\":\"2020-01-01T00:00:00.000Z\",\"deviceId\":42,\"id\":" + id
                        + ",\"status\":\"EXECUTING\"," + fragment + "}"));
        // Broadcasts are delivered on the main looper, so idling it runs onReceive before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closedRelayVibratesUntilOpenAndRepeatedIdOrUnknownStateChangesNothing() {
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        deliver(101, "\"c8y_Relay\":{\"relayState\":\"CLOSED\"}");
        // Advancing the simulated clock a minute shows the vibration is still on while the relay
        // stays closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(vibrator.isVibrating());
        // Same id 101 as the last delivery, so this OPEN state is ignored.
        deliver(101, "\"c8y_Relay\":{\"relayState\":\"OPEN\"}");
        assertTrue(vibrator.isVibrating());
        deliver(103, "\"c8y_Relay\":{\"relayState\":\"HALF\"}");
        assertTrue(vibrator.isVibrating());
        // 102 is accepted although it is lower than 103, so only a repeat of the last id is
        // skipped, and OPEN stops the vibration.
        deliver(102, "\"c8y_Relay\":{\"relayState\":\"OPEN\"}");
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void backgroundMessageIsNotifiedAndConfigurationIsPassedOn() {
        final List<Intent> updates = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("measurement.interval.update"));
        deliver(201, "\"c8y_Message\":{\"text\":\"Hello phone\"}");
        deliver(202, "\"c8y_Configuration\":{\"config\":\"interval=60000\"}");

        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Only the message produces a notification; the configuration does not.
        assertEquals(1, notifications.size());
        assertEquals("Hello phone", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opened = shadowOf(notifications.get(0).contentIntent).getSavedIntents();
        // The last of the pending intent's saved intents is the activity that the notification
        // opens.
        Intent open = opened[opened.length - 1];
        assertEquals(DeviceViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("operations").contains("\"id\":201"));

        // Exactly one update arrives, from operation 202; message 201 is not forwarded.
        assertEquals(1, updates.size());
        assertEquals("interval=60000", ((c8y_Configuration) updates.get(0).getSerializableExtra("config")).getConfig());
    }
}
