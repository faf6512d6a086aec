package unnamed;

import android.view.View;

/**
 * A sensor that can be shown as a row of SensorListFragment.
 */
public interface SensorInfo {
    /** @return the view showing this sensor's latest state */
    View getView();
}
