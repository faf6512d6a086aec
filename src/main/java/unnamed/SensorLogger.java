/*
 * Shared base for sensor loggers: subclasses supply the readings, label, source id and interval,
 * and this class turns them into Measurement objects, builds sensor URIs, styles graph series and
 * keeps the graph and last-updated text current. Measurements take getSourceId and getInterval
 * from the subclass, so both must be ready before a build method is called. Subclasses set the
 * views; showLastMinute expects graphView to be set, while updateTimestamp tolerates a missing
 * lastUpdatedView.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.model.Measurement;
import com.selvavel.cloudsensor.model.MeasurementValue;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Super class that collects common functionality for concrete SensorLoggers
 */
public abstract class SensorLogger implements SensorInfo {
    /**
     * Color resource ids, in the order given to the constructor.
     */
    protected final ArrayList<Integer> colorIds;
    protected AxisValues samples[];
    protected Context context;
    protected View view;
    protected TextView nameView, unitView, lastUpdatedView, valueView;
    protected GraphView graphView;

    public SensorLogger(Context context, Integer ... colorIds) {
        this.context = context;
        // Copies the varargs into a growable list, since Arrays.asList alone is fixed-size and
        // backed by the array.
        this.colorIds = new ArrayList<Integer>(Arrays.asList(colorIds));
    }

    /**
     * A Measurement is named by its fragment name, and anything else by its simple class name.
     */
    private String describeSource(Object fragment) {
        if((fragment instanceof Measurement)) {
            return ((Measurement) fragment).getFragmentName().toString();
        } else {
            return fragment.getClass().getSimpleName();
        }
    }

    /** @return the logger's view */
    @Override
    public View getView() {
        return view;
    }

    protected Measurement buildMeasurement(
            Measurement.FragmentName fragmentName,
            String fragmentSeriesValue,
            String unit,
            AxisValues samples) {
        // The source id and interval come from the subclass at call time.
        Measurement measurement = new Measurement(
                fragmentName,
                fragmentSeriesValue,
                getSourceId(),
                getInterval());
        // All three axes share one unit and read the x, y and z of the same samples object.
        measurement.addXValue(
                new MeasurementValue(samples.x, unit));
        measurement.addYValue(
                new MeasurementValue(samples.y, unit));
        measurement.addZValue(
                new MeasurementValue(samples.z, unit));
        return measurement;

    }

    public String toSensorUri(Object fragment) {
        return "sensor://" + getSourceId() + "/" + describeSource(fragment);
    }

    /**
     * Here color is a resource id resolved through ContextCompat, not an ARGB value; it is applied
     * after setARGB, so it decides the stroke color.
     */
    protected void styleSeries(LineGraphSeries<DataPoint> series, int color) {
        series.setDrawDataPoints(true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5);
        paint.setAntiAlias(true);
        paint.setARGB(255, 255, 0, 0);
        paint.setColor(ContextCompat.getColor(context, color));
        series.setCustomPaint(paint);
        series.setDrawAsPath(true);
    }

    protected Measurement buildSingleMeasurement(
            Measurement.FragmentName fragmentName,
            String fragmentSeriesValue,
            String unit,
            AxisValues samples) {
        Measurement measurement = new Measurement(
                fragmentName,
                fragmentSeriesValue,
                getSourceId(),
                getInterval());
        // Only the x reading is used; any y and z in samples are ignored.
        measurement.addValue(
                new MeasurementValue(samples.x, unit));

        return measurement;
    }

    /**
     * Shows the last minute of graphView, with reading times as x labels; the series' scrollToEnd
     * needs these manual x bounds.
     */
    protected void showLastMinute() {
        // The window spans 60000 ms up to now, so a reading taken 30000 ms ago sits at the middle
        // of the axis.
        long now = System.currentTimeMillis();
        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setMinX(now - 60000);
        graphView.getViewport().setMaxX(now);
        graphView.getGridLabelRenderer().setLabelFormatter(
                new DateAsXAxisLabelFormatter(context, new SimpleDateFormat("HH:mm:ss")));
        graphView.getGridLabelRenderer().setNumHorizontalLabels(3);
    }

    public abstract Map<String,Object> getValueMap();
    protected abstract String getLabel();

    public abstract double getInterval();
    public abstract String getSourceId();

    public ArrayList<Integer> getColorIds() {
        return colorIds;
    }

    /**
     * Skipped when a subclass has no last-updated view; otherwise the lastUpdateSince string is
     * formatted with the current time as HH:mm:ss.
     */
    protected void updateTimestamp() {
        if (lastUpdatedView != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            lastUpdatedView.setText(String.format(context.getString(R.string.lastUpdateSince), formatter.format(new Date())));        }
    }
}
