/*
 * Handles barcodes from a Mobile Vision detector. The first detected code must hold three
 * ';'-separated fields: a URL, then two encrypted fields that AesCredentialDecryptor turns into
 * the username and password. The URL's host is matched against CloudConfig.instanceNames. On a
 * match, the host is split into tenant and instance, these are packed with the credentials into a
 * QrPayload, and the activity finishes with result code 322. A host with no known instance instead
 * shows a dialog listing the supported instances. Malformed codes and decryption errors are
 * dropped, leaving only a log line.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.selvavel.cloudsensor.R;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;

public class QrCodeProcessor implements Detector.Processor<Barcode> {

    private final Activity activity;
    private final CredentialDecryptor decryptor;
    private final AlertDisplayer dialogHelper;
    private String logTag = QrCodeProcessor.class.getCanonicalName();

    public QrCodeProcessor(Activity activity) {
        this.activity = activity;
        this.decryptor = new AesCredentialDecryptor();
        this.dialogHelper = new AlertDisplayer();
    }

    private String findCloudInstance(String qrCode) {
        ArrayList<String> matchingInstanceNames = new ArrayList<>();

        for (String instanceName : CloudConfig.instanceNames) {
            // This is a plain substring match anywhere in the text, so several names can match at
            // once.
            if (qrCode.contains(instanceName)) {
                matchingInstanceNames.add(instanceName);
            }
        }

        // longest matching instance name wins
        int length = 0;
        String matchedInstanceName = null;
        for (String s : matchingInstanceNames) {
            // The strict less-than keeps the first of several equal-length matches. If "cloud" and
            // "eu.cloud" both match, the 8-character name beats the 5-character one. When nothing
            // matched, null is returned.
            if  (length < s.length()) {
                length = s.length();
                matchedInstanceName = s;
            }
        }

        return matchedInstanceName;
    }


    private void handleScannedPayload(final String url, final String username, final String password) {
        if (url != null && !url.isEmpty() && url.contains("//")) {
            String host = url.substring(url.indexOf("//") + "//".length());

            if (containsCloudInstance(host)) {
                String stackName = findCloudInstance(host);
                // The tenant is the text before the instance name, minus the one separator
                // character in front of it. With host "acme.inst" and instance "inst", indexOf
                // gives 5, so substring(0, 4) yields "acme". If the host starts with the name,
                // substring(0, -1) throws and receiveDetections catches the exception.
                String tenant = host.substring(0, host.indexOf(stackName) - 1);
                finishWithPayload(stackName, tenant, username, password);
            } else if (activity != null
                    && host!=null && host.contains(".")) {

                // The endpoint is the host after its first dot, and it is shown to the user as the
                // unrecognised instance.
                int startIndex = host.indexOf(".") + ".".length();
                String endpoint = host.substring(startIndex);

                String dialogMessage = activity.getString(R.string.invalid_cloud_instance_message);

                String title = activity.getString(R.string.invalid_cloud_instance_title);

                StringBuilder sb = new StringBuilder();

                for (String cloudInstance : CloudConfig.instanceNames) {
                    sb.append("\t").append(cloudInstance).append("\n");
                }
                sb.append("\n").append("\n");

                // The message resource takes two placeholders: first the tab-indented instance
                // list, then the endpoint.
                dialogMessage = String.format(dialogMessage, sb.toString(), endpoint);

                dialogHelper.show(dialogMessage, title, activity);

            }
        }
    }

    private void finishWithPayload(String instanceName, String tenant, String username, String password) {
        Intent data = new Intent();
        QrPayload qrPayload = new QrPayload();
        qrPayload.instance(instanceName);
        qrPayload.tenant(tenant);
        qrPayload.username(username);
        qrPayload.password(password);
        data.putExtra("QR_DATA", qrPayload);
        if (activity != null) {
            // Callers must look for result code 322 and the QR_DATA extra.
            activity.setResult(322, data);
            activity.finish();
        }
    }

    private boolean containsCloudInstance(String host) {
        return findCloudInstance(host) != null;
    }


    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        final SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();
        // Only the first barcode in the detections is used; any others in the same frame are
        // ignored.
        if (barcodeSparseArray.size() == 0) {
            return;
        }
        final String rawValue = barcodeSparseArray.valueAt(0).rawValue;
        Logger.debug(logTag, "Scanned QR code");

        if (rawValue == null || !rawValue.contains(";")) {
            return;
        }

        final String[] parts = rawValue.split(";");
        // split drops trailing empty strings, so "url;user;" gives two parts and is rejected, just
        // as "a;b;c;d" is.
        if (parts.length != 3) {
            return;
        }

        final String url = parts[0];
        try {
            final String username = decryptor.decrypt(parts[1]);
            final String password = decryptor.decrypt(parts[2]);
            handleScannedPayload(url, username, password);
        } catch (Exception e) {
            Logger.error(logTag, "Error decrypting credentials.");
        }
    }

    @Override
    public void release() {
    }
}
