/*
 * Shows an untitled license dialog whose WebView displays a page bundled with the app and whose OK
 * button closes it. As in the about dialog, the constructor stores the dialog and listener
 * statically before onCreate attaches that listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.selvavel.cloudsensor.R;

// Define the dialog box
public class LicenseDialog extends Dialog {
	
	/**
	 * Overwritten on each construction, so the listener closes the newest dialog.
	 */
	private static LicenseDialog instance;
	private static LicenseDismissListener dismissListener;

	// Constructor
	public LicenseDialog(Context context) {
		super(context);
		
		// Used to allow callbacks to close
		instance = this;
		dismissListener = new LicenseDismissListener();
	}

	// Close the dialog
	private class LicenseDismissListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			instance.dismiss();
		}
	}
	
	// Create
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_license);
		
		// Load the web page (HTML)
		WebView view = (WebView) findViewById(R.id.webpage_license);
		// Loads license.html from the app's assets folder.
		view.loadUrl("file:///android_asset/license.html");
		
		// Button
		Button button = (Button) findViewById(R.id.buttonOK);
		button.setOnClickListener(dismissListener);
	}
}
