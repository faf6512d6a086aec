package unnamed;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.model.c8y_Position;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's position. Its view holds the coordinates and an osmdroid map (R.id.mapview) that
 * SensorListAdapter centres on {@link #getLocation()}; its value is a c8y_Position under
 * "sensor://smartphone/c8y_Position".
 */
public class LocationItem extends SensorLogger {
    private Location location;

    public LocationItem(Context context, Location location) {
        super(context);
        // osmdroid sends this as the tile servers' User-Agent, which they require.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue(context.getPackageName());
        view = LayoutInflater.from(context).inflate(R.layout.location_item, null);
        nameView = (TextView) view.findViewById(R.id.locationName);
        valueView = (TextView) view.findViewById(R.id.locationCoordinates);
        lastUpdatedView = (TextView) view.findViewById(R.id.locationLastUpdate);
        nameView.setText(getLabel());
        setLocation(location);
    }

    /** Shows a new fix. Call on the main thread. */
    public void setLocation(Location location) {
        this.location = location;
        valueView.setText(String.format(context.getString(R.string.phone_sensor_coordinates),
                location.getLatitude(), location.getLongitude()));
        updateTimestamp();
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public Map<String, Object> getValueMap() {
        c8y_Position position = new c8y_Position(location.getLatitude(), location.getLongitude(), location.getAltitude());
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(toSensorUri(position), position);
        return map;
    }

    @Override
    protected String getLabel() {
        return context.getString(R.string.phone_sensor_position);
    }

    /** Not used for positions: CloudProfile sends them with the next report, not by threshold. */
    @Override
    public double getInterval() {
        return -1;
    }

    @Override
    public String getSourceId() {
        return PhoneSensorLogger.SOURCE_ID;
    }
}
