/*
 * Shows a list of sensors in a ListFragment. newInstance stores the sensor list before the
 * fragment is attached, onCreate wraps it in a SensorListAdapter, and onViewCreated sets that
 * adapter with no dividers. When updates are enabled, a receiver for the "fragmentupdater"
 * broadcast is registered on resume and unregistered on pause, and each broadcast redraws the
 * list. refreshList redraws it on demand.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selvavel.cloudsensor.R;

import java.util.List;

public class SensorListFragment extends ListFragment {



    private static final String logTag = SensorListFragment.class.getCanonicalName();

    private boolean updatesEnabled = false;

    private SensorListAdapter adapter;

    public static SensorListFragment newInstance(List<? extends SensorInfo> sensors) {
        SensorListFragment fragment = new SensorListFragment();
        // The fragment keeps the caller's list reference rather than a copy of its own.
        fragment.setSensors(sensors);
        return fragment;
    }

    public void refreshList() {
        // Before onCreate the adapter is null, and the call is ignored.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private List<? extends SensorInfo> sensors;

    private void setSensors(List<? extends SensorInfo> sensors) {
        this.sensors = sensors;
    }

    /**
     * Both onResume and onPause read this flag, so it should change only while the fragment is
     * paused. Unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    public void updatesEnabled(boolean enabled) {
        this.updatesEnabled = enabled;
    }

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Logger.debug(logTag, "DeviceSensorListFragment--->onActivityCreated");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // getListView needs the inflated layout to contain a ListView with the id android:id/list.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        setListAdapter(adapter);

        adapter.notifyDataSetChanged();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.debug(logTag, "DeviceSensorListFragment--->onCreateView");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sensors is whatever newInstance set. A fragment built with the plain constructor passes
        // null here.
        adapter = new SensorListAdapter(getActivity(), sensors);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sensorlist_fragment, container, false);
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
        }
        // Every item returns true, so the menu event counts as handled even when it is not the
        // home button.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(updatesEnabled) {
            getActivity().unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updatesEnabled) {
            // The receiver is registered on the host activity, and it stays there until onPause
            // removes it.
            getActivity().registerReceiver(updateReceiver, new IntentFilter("fragmentupdater"));
        }
    }
}
