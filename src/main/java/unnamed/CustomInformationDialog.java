/*
 * Builds an AlertDialog from a custom layout that shows a title and a message, with its own OK
 * button that dismisses it. Values are gathered through the nested Builder and copied into this
 * object by build. create then inflates the view, wires the dismiss listener and returns the
 * dialog without showing it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;

public class CustomInformationDialog {

    private String title;
    private String message;
    private Activity activity;
    private DialogInterface.OnDismissListener dismissListener;


    /**
     * Takes the builder's fields as they are at call time, so later builder changes do not reach
     * this dialog.
     */
    public CustomInformationDialog(Builder builder) {
        this.activity = builder.activity;
        this.message = builder.message;
        this.title = builder.title;
        this.dismissListener = builder.dismissListener;
    }

    public AlertDialog create() {
        // Stays null when no activity was set, so callers must check the result before calling
        // show.
        AlertDialog result = null;
        if (activity != null) {
            final AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(activity);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.custom_information_dialog, null);
            TextView messageView = (TextView) dialogView.findViewById(R.id.infoText);
            TextView headerView = (TextView) dialogView.findViewById(R.id.infoHeader);
            headerView.setText(title);
            StringBuilder sb = new StringBuilder();
            for (String cloudInstance : CloudConfig.instanceNames) {
                sb.append("\t");
                sb.append(cloudInstance);
                sb.append("\n");
            }

            messageView.setText(message);




            builder.setView(dialogView);

            // The dismiss listener runs however the dialog closes, including through the OK button
            // below, since that button calls dismiss.
            builder.setOnDismissListener(dismissListener);

            final AlertDialog alert = builder.create();
            result = alert;
            final Button okButton = (Button) dialogView.findViewById(R.id.infoOkButton);

            // The click listener needs the created dialog, so it can only be attached after
            // builder.create.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
        }

        return result;
    }

    /**
     * Each fluent setter returns this so calls can be chained; any value left unset stays null.
     */
    public static class Builder {
        private String title;
        private String message;
        private Activity activity;
        private DialogInterface.OnDismissListener dismissListener;
        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public CustomInformationDialog build() {
            return new CustomInformationDialog(this);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
