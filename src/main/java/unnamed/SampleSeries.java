package unnamed;

import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;

/**
 * Line series that keeps the latest readings of a sensor.
 */
public class SampleSeries<E extends DataPointInterface> extends LineGraphSeries<E> {

    /**
     * Appends a point; the x value must not be smaller than the last one.
     *
     * @param point       the new point
     * @param scrollToEnd whether the viewport follows the new point
     * @param maxPoints   the oldest points are dropped beyond this count
     */
    public void store(E point, boolean scrollToEnd, int maxPoints) {
        appendData(point, scrollToEnd, maxPoints);
    }
}
