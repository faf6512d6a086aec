/*
 * Wraps one of the phone's own sensors for display and upload. The constructor maps the sensor
 * type to a fragment name, legend, unit, label and axis count, inflates the row, and adds one
 * graph line per colour. update stores each reading in samples[0], shows it and appends it to
 * those lines, while getValueMap turns samples[0] into a Measurement. Readings and graph state are
 * kept only for the latest value and the recent graph points.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.model.Measurement;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SensorLogger for one of the phone's own SensorManager sensors. Acceleration, gyroscope and
 * compass are sent as x/y/z values; light, pressure, ambient temperature and humidity as one value.
 */
public class PhoneSensorLogger extends SensorLogger {
    /** Source id of every phone measurement; ManagedObjectSerializer keeps plain fragment names for it. */
    public static final String SOURCE_ID = "smartphone";
    /** Points kept per graph line. */
    private static final int MAX_POINTS = 200;

    /**
     * These fields are set once by the constructor's switch. threeAxes decides how many graph
     * lines update writes to and which measurement builder getValueMap calls.
     */
    private final Measurement.FragmentName fragmentName;
    private final String legend;
    private final String unit;
    private final int labelId;
    private final boolean threeAxes;
    /**
     * Holds one line per colour from colorsFor: indexes 0 to 2 hold x, y and z for the axis
     * sensors, and index 0 alone holds the value for the others.
     */
    private final List<LineGraphSeries<DataPoint>> series = new ArrayList<LineGraphSeries<DataPoint>>();

    /**
     * @param sensorType Sensor.TYPE_ACCELEROMETER, GYROSCOPE, MAGNETIC_FIELD, LIGHT, PRESSURE,
     *                   AMBIENT_TEMPERATURE or RELATIVE_HUMIDITY
     * @throws IllegalArgumentException for any other type
     */
    public PhoneSensorLogger(Context context, int sensorType) {
        // colorsFor is static because it runs before any field is set. Its three-axis cases must
        // match the switch's threeAxes cases, or update would index a series that was never added.
        super(context, colorsFor(sensorType));
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                fragmentName = Measurement.FragmentName.ACCELERATION;
                legend = "acceleration";
                unit = "m/s\u00b2";
                labelId = R.string.phone_sensor_acceleration;
                threeAxes = true;
                break;
            case Sensor.TYPE_GYROSCOPE:
                fragmentName = Measurement.FragmentName.GYROSCOPE;
                legend = "gyro";
                unit = "rad/s";
                labelId = R.string.phone_sensor_gyroscope;
                threeAxes = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                fragmentName = Measurement.FragmentName.COMPASS;
                legend = "compass";
                unit = "uT";
                labelId = R.string.phone_sensor_compass;
                threeAxes = true;
                break;
            case Sensor.TYPE_LIGHT:
                fragmentName = Measurement.FragmentName.LUXOMETER;
                legend = "lux";
                unit = "lux";
                labelId = R.string.phone_sensor_light;
                threeAxes = false;
                break;
            case Sensor.TYPE_PRESSURE:
                fragmentName = Measurement.FragmentName.BAROMETER;
                legend = "pressure";
                unit = "hPa";
                labelId = R.string.phone_sensor_pressure;
                threeAxes = false;
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                fragmentName = Measurement.FragmentName.AMBIENT_TEMP;
                legend = "temperature";
                unit = "\u00b0C";
                labelId = R.string.phone_sensor_ambient_temperature;
                threeAxes = false;
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                fragmentName = Measurement.FragmentName.HUMIDITY;
                legend = "humidity";
                unit = "%RH";
                labelId = R.string.phone_sensor_humidity;
                threeAxes = false;
                break;
            // Any other type is rejected before the view is inflated.
            default:
                throw new IllegalArgumentException("Unsupported sensor type " + sensorType);
        }
        // This single slot is overwritten by each update. It starts at zero so getValueMap has a
        // value to send before the first reading.
        samples = new AxisValues[]{new AxisValues(0d, 0d, 0d)};

        view = LayoutInflater.from(context).inflate(R.layout.phone_sensor_item, null);
        nameView = (TextView) view.findViewById(R.id.phoneSensorName);
        unitView = (TextView) view.findViewById(R.id.phoneSensorUnit);
        valueView = (TextView) view.findViewById(R.id.phoneSensorValue);
        lastUpdatedView = (TextView) view.findViewById(R.id.phoneSensorLastUpdate);
        graphView = (GraphView) view.findViewById(R.id.phoneSensorGraph);
        nameView.setText(getLabel());
        unitView.setText(unit);

        showLastMinute();
        // colorIds is the array handed to super, so this loop builds three lines or one, matching
        // the indexes update writes.
        for (Integer colorId : colorIds) {
            LineGraphSeries<DataPoint> line = new LineGraphSeries<DataPoint>();
            styleSeries(line, colorId);
            graphView.addSeries(line);
            series.add(line);
        }
    }

    /** One line colour for a single value, three (x, y, z) for the axis sensors. */
    private static Integer[] colorsFor(int sensorType) {
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_GYROSCOPE:
            case Sensor.TYPE_MAGNETIC_FIELD:
                return new Integer[]{R.color.phone_graph_x, R.color.phone_graph_y, R.color.phone_graph_z};
            default:
                return new Integer[]{R.color.graph_blue};
        }
    }

    /**
     * Takes a new reading (SensorEvent.values) and updates the view and graph. Call on the main
     * thread.
     */
    public void update(float[] values) {
        // Single-value sensors read only values[0] and store zeros for y and z. Axis sensors need
        // at least three entries in values.
        AxisValues reading = threeAxes
                ? new AxisValues(values[0], values[1], values[2])
                : new AxisValues(values[0], 0d, 0d);
        samples[0] = reading;

        Date time = new Date();
        if (threeAxes) {
            valueView.setText(String.format(context.getString(R.string.phone_sensor_xyz_value),
                    reading.x, reading.y, reading.z));
            // appendData with scrolling on and MAX_POINTS caps each line at 200 points, dropping
            // the oldest. All lines share one timestamp per reading.
            series.get(0).appendData(new DataPoint(time, reading.x), true, MAX_POINTS);
            series.get(1).appendData(new DataPoint(time, reading.y), true, MAX_POINTS);
            series.get(2).appendData(new DataPoint(time, reading.z), true, MAX_POINTS);
        } else {
            valueView.setText(String.format(context.getString(R.string.phone_sensor_single_value), reading.x));
            series.get(0).appendData(new DataPoint(time, reading.x), true, MAX_POINTS);
        }
        updateTimestamp();
    }

    /**
     * @return one Measurement under its sensor URI, e.g. "sensor://smartphone/c8y_Luxometer"
     */
    @Override
    public Map<String, Object> getValueMap() {
        // The builder choice follows threeAxes: x, y and z values for the axis sensors, and only x
        // for the rest.
        Measurement measurement = threeAxes
                ? buildMeasurement(fragmentName, legend, unit, samples[0])
                : buildSingleMeasurement(fragmentName, legend, unit, samples[0]);
        Map<String, Object> map = new HashMap<String, Object>();
        // The map always holds exactly one entry, keyed by toSensorUri of the measurement just
        // built.
        map.put(toSensorUri(measurement), measurement);
        return map;
    }

    @Override
    protected String getLabel() {
        return context.getString(labelId);
    }

    /** -1: CloudProfile applies its default threshold, a 2% relative change. */
    @Override
    public double getInterval() {
        return -1;
    }

    @Override
    public String getSourceId() {
        return SOURCE_ID;
    }
}
