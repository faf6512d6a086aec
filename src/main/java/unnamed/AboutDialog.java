/*
 * Shows an untitled "About" dialog built from the dialog_about layout. onCreate fills the title
 * with "About " plus the app name, the header with the revision string and the footer with the
 * device and OS details, then wires the OK button. The constructor must run first: it stores the
 * dialog and its dismiss listener in static fields, and the button's listener closes the dialog
 * through that static reference.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;

/**
 * 'About Us' dialog box
 */
// Define the dialog box
public class AboutDialog extends Dialog {
	
	private Context context;
	/**
	 * Shared by every AboutDialog, so each new construction overwrites it and the listener
	 * dismisses the most recently constructed dialog.
	 */
	private static AboutDialog instance;
	private static AboutDismissListener dismissListener;
	
	private final String errorPage = "<html><body><h1>Failed to load web page</h1></body></html>";

	// Constructor
	public AboutDialog(Context context) {
		super(context);
		this.context = context;
		
		// Used to allow callbacks to close
		instance = this;
		// Replaced on each construction; onCreate attaches whichever listener is current at that
		// time.
		dismissListener = new AboutDismissListener();
	}

	// Close the dialog
	private class AboutDismissListener implements View.OnClickListener {
		public void onClick(View v) {
			instance.dismiss();
		}
	}
	
	// Create
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_about);
		
		// Load the web page (HTML)
		WebView view = (WebView) findViewById(R.id.web_content);
		view.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);
		        // Returning false lets this WebView keep loading the link itself rather than
		        // passing it to another app.
		        return false; // then it is not handled by default action
		    }
		    
		    @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Any load error replaces the page with the inline errorPage markup.
                view.loadData(errorPage, "text/html", "UTF-8");
            }
		    
		    @Override
		    public void onPageFinished(WebView view, String url) { }
		});
		
		// App name
		Resources res = context.getResources();
		String appName = res.getString(R.string.app_name);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("About " + appName);
		
		// App version
		TextView header = (TextView) findViewById(R.id.header);
		header.setText(res.getString(R.string.revision));

		// Button
		Button button = (Button) findViewById(R.id.buttonOK);
		button.setOnClickListener(dismissListener);
		
		// Device and OS version
		TextView details = (TextView) findViewById(R.id.footer);
		// Produces "MANUFACTURER Model Android Release Display", with only the manufacturer
		// upper-cased.
		details.setText(
			Build.MANUFACTURER.toUpperCase()			+ " " + 
			Build.MODEL									+ " Android " +
			Build.VERSION.RELEASE						+ " " +
			Build.DISPLAY
		);
	}
}
