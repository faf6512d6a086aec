package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.MainInitialActivity;

/**
 * Lists discovered services as table rows and reports connection changes and start-up to the main
 * activity.
 */
public class ServicesFragment extends Fragment {

    // Track if currently connected
    private boolean connected;                  

    View view;

    // Main activity
    private MainInitialActivity activity;       

    // Used when clearing the view
    public boolean firstLoad = true;

    private TableLayout servicesLayout;

    /**
     * servicesLayout is null until onCreateView or addService has run.
     */
    public void clearServices() {
        servicesLayout.removeAllViews();
    }

    /**
     * Add a newly discovered service
     * 
     * @param service
     */
    public void addService(View service) {
        // getView is null before onCreateView and after the view is destroyed; the service is then
        // dropped, not queued.
        this.view = this.getView();

        if (view != null) {
            // Lookup the container
            servicesLayout = (TableLayout) view.findViewById(R.id.generic_services_layout);

            // Clear on first add
            if (firstLoad) {
                // The first addition empties the table, so only discovered services remain in it.
                servicesLayout.removeAllViews();
                servicesLayout.addView(service);
                servicesLayout.requestLayout();
                firstLoad = false;
            } else {
                servicesLayout.addView(service);
                servicesLayout.requestLayout();
            }
        }
    }

    public void setConnected(boolean state) {
        // The activity hears only real transitions; setting the same state again does nothing.
        if (state != connected) {
            // When the connected state changes (but not just when set to the same state)
            if (activity != null) {
                activity.onConnectionChanged(state);
            }
            // Updated after the callback, so the activity is notified while the old state is still
            // stored.
            connected = state;
        }
    }

    // Needed to access an active view
    public static ServicesFragment current = null;

    /**
     * Attach to the main app activity
     * 
     * @see android.support.v4.app.Fragment#onAttach(android.content.Context)
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity is not a MainInitialActivity.
        activity = (MainInitialActivity) getActivity();
    }

    /**
     * Creates the layout area
     * 
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Points at the fragment whose view was created last; it is never cleared here.
        current = this;
        view = inflater.inflate(R.layout.generic_services_browser, container, false);

        // Setup table (show nothing initially)
        servicesLayout = (TableLayout) view.findViewById(R.id.generic_services_layout);
        return view;
    }

    /**
     * @see
     * android.support.v4.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /** 
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Start - notify the main activity
     * 
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // The activity was set in onAttach, which runs before onStart.
        activity.onFragmentStart();
    }
}
