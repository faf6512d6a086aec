/*
 * Handles one operation delivered as JSON in the "operations" string extra. It deserializes the
 * JSON with the custom Operation adapters, drops the operation if its id equals the previous one,
 * and then acts on the fragment's type. A relay fragment starts or stops vibration. A message
 * fragment is either rebroadcast inside the app while it is in the foreground, or posted as a
 * notification that opens DeviceViewActivity. A configuration fragment is rebroadcast with the
 * "measurement.interval.update" action. The two static counters are shared by every receiver
 * instance in the process.
 */
package com.selvavel.cloudsensor.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.design.DeviceViewActivity;
import com.selvavel.cloudsensor.ble.sensortag.SensorTagApplicationClass;
import com.selvavel.cloudsensor.model.Operation;
import com.selvavel.cloudsensor.model.OperationDeserializer;
import com.selvavel.cloudsensor.model.OperationSerializer;
import com.selvavel.cloudsensor.model.c8y_Configuration;
import com.selvavel.cloudsensor.model.c8y_Message;
import com.selvavel.cloudsensor.model.c8y_Relay;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import unnamed.Logger;
import unnamed.VibrationController;

public class OperationBroadCastReceiver extends BroadcastReceiver {

    public static final String TAG = OperationBroadCastReceiver.class
            .getCanonicalName();

    private Gson gson;
    /**
     * Static, because Android creates a new receiver object for each broadcast, and an instance
     * field would forget the id. The value -1 means no operation has been seen yet. Only the
     * single previous id is kept, so the sequence 5, 5, 7, 5 handles 5, 7 and then 5 again.
     */
    private static int lastOperationId = -1;
    /**
     * Serves as both the notification id and the PendingIntent request code. It grows by one after
     * each notification, so each notification gets its own slot and its own pending intent instead
     * of replacing the last one.
     */
    private static int notificationId = 0;

    private void showPendingNotification(Context context, String jsonString,
                                         c8y_Message messageFragment) {

        // While the app is in the foreground, the raw JSON is sent as an in-app broadcast and no
        // notification is shown.
        if (SensorTagApplicationClass.isAppInForeground()) {

            Intent broadcast = new Intent();
            broadcast.setAction("new.opperation.available");
            // Restricting the broadcast to this package keeps it from reaching receivers in other
            // apps.
            broadcast.setPackage(context.getPackageName());
            broadcast.putExtra("operations", jsonString);

            context.sendBroadcast(broadcast);

        } else {

            // Create notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context).setSmallIcon(R.drawable.cloud_notification)
                    .setContentTitle("New pending operations")
                    .setContentText(messageFragment.getText()).setAutoCancel(true);

            // start an activity
            Intent intent = new Intent(context, DeviceViewActivity.class);
            // The full operation JSON rides on the launch intent, so the activity can read the
            // same "operations" extra the broadcast path uses.
            intent.putExtra("operations", jsonString);

            // Adding the parent stack means that pressing Back from the opened activity leads to
            // its declared parent rather than out of the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Add back activity
            stackBuilder.addParentStack(DeviceViewActivity.class);

            // Add intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(intent);
            // FLAG_UPDATE_CURRENT makes a pending intent with the same request code take the
            // newest extras. Because the code differs for each notification, every notification
            // opens with its own JSON.
            PendingIntent pIntent = stackBuilder.getPendingIntent(
                    notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pIntent);

            // Get an instance of the Notification manager
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Build the notification and issues it with notification manager.
            mNotificationManager.notify(notificationId, mBuilder.build());
            // The counter is incremented after notify, so the first notification uses id 0, the
            // next uses 1, and so on.
            notificationId++;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no context there is no way to reach system services or send broadcasts, so the
        // intent is dropped.
        if (context == null) {
            Logger.error(TAG, " Context is empty.");
            return;
        }
        // Gson combines the separately registered deserializer and serializer into one adapter for
        // Operation. The instance is rebuilt for each broadcast.
        gson = new GsonBuilder()
                .registerTypeAdapter(Operation.class,
                        new OperationDeserializer()).
                        registerTypeAdapter(Operation.class,
                                new OperationSerializer()).create();
        Logger.debug(TAG, " onReceive");
        Bundle extras = intent.getExtras();
        // The extra is expected to hold the JSON of a single operation object.
        String jsonString = extras.getString("operations");
        // Gson returns null for null or empty input, and that case lands in the error branch
        // below.
        Operation operation = gson.fromJson(jsonString, Operation.class);
        if (operation == null) {
            Logger.error(TAG, " Json object could not be deserialized from "
                    + jsonString);
        } else {
            Object fragment = operation.getFragment();
            int operationId = operation.getId();
            if (operationId == lastOperationId) {
                // ignore repeated operation
                return;
            }
            // The id is recorded before the fragment is handled, so a repeat is skipped even if
            // the first delivery's handling did nothing useful.
            lastOperationId = operationId;
            if (fragment instanceof c8y_Relay) {
                // The singleton controller is handed the system Vibrator on each relay operation,
                // before vibrate or stop is called.
                VibrationController vibrationController = VibrationController
                        .getInstance();
                Vibrator vibrator = (Vibrator) context
                        .getSystemService(Context.VIBRATOR_SERVICE);
                vibrationController.setVibrator(vibrator);
                c8y_Relay relayFragment = (c8y_Relay) fragment;
                // A relay fragment with no parsed state is ignored. OPEN stops any vibration, and
                // CLOSED starts it with the argument 100.
                if (relayFragment.getRelayStateEnum() != null) switch (relayFragment.getRelayStateEnum()) {
                    case OPEN:
                        vibrationController.stop();
                        break;
                    case CLOSED:
                        vibrationController.vibrate(100);
                        break;
                }
            }
            // The three checks are independent if statements, so each matching fragment type is
            // handled on its own.
            if (fragment instanceof c8y_Message) {
                c8y_Message messageFragment = (c8y_Message) fragment;
                // add a notification
                showPendingNotification(context, jsonString, messageFragment);
            }
            if (fragment instanceof c8y_Configuration) {
                c8y_Configuration configuration = (c8y_Configuration) fragment;

                // Notify via broadcast that configuration has changed
                Intent broadcast = new Intent();
                broadcast.setAction("measurement.interval.update");
                broadcast.setPackage(context.getPackageName());
                // This putExtra overload accepts only Serializable or Parcelable values, so the
                // configuration object travels in serialized form.
                broadcast.putExtra("config", configuration);
                context.sendBroadcast(broadcast);
            }

        }
    }
}
