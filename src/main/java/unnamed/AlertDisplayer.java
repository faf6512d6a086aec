package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a title and message to the user in a {@link CustomInformationDialog}.
 */
public class AlertDisplayer {

    public AlertDisplayer() {
    }

    /**
     * May be called from any thread; the dialog is shown on the activity's UI thread.
     */
    public void show(final String message, final String title, final Activity activity) {
        // runOnUiThread runs at once on the UI thread and posts to it from any other thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(message, title, activity);
            }
        });
    }

    private void showDialog(String message, String title, Activity activity) {
        AlertDialog dialog = new CustomInformationDialog.Builder()
                .setActivity(activity)
                .setTitle(title)
                .setMessage(message)
                .build()
                .create();
        if (dialog != null) {
            dialog.show();
        }
    }
}
