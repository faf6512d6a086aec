package unnamed;

import com.jjoe64.graphview.series.DataPoint;

import java.util.Date;

/**
 * One graph point: the time of a reading and its value.
 */
public class SensorReading extends DataPoint {

    public SensorReading(Date time, double value) {
        super(time, value);
    }
}
