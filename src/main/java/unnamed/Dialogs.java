package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selvavel.cloudsensor.R;

/**
 * Common dialogs.
 */
public class Dialogs {

    private Dialogs() {
    }

    /**
     * Tells the user there is no network connection. OK calls okListener; a null listener just
     * closes the dialog.
     */
    public static void showNetworkErrorDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.no_connection_title)
                .setMessage(R.string.network_error_message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setCancelable(false)
                .show();
    }
}
