/*
 * Base for sensor cards that show one value above a graph. The constructor inflates the card
 * layout, fills in the view fields inherited from CardSensorProfile, and sets the title and icon
 * text. It then sets the graph to the last minute and adds the styled dataStore series.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.ble.common.BluetoothLeService;

/**
 * A card showing one value (valueView) and a graph of dataStore. Title and icon come from
 * getLabel() and getIconName().
 */
public abstract class ValueSensorProfile extends CardSensorProfile {
    public ValueSensorProfile(Context context, BluetoothDevice device, BluetoothGattService service, BluetoothLeService bleService) {
        super(context, device, service, bleService);
        // The layout is inflated with no parent, so its root's layout_ attributes are not applied
        // until the card is added to a container.
        cardView = LayoutInflater.from(context).inflate(R.layout.sensor_tag_value_card, null);
        titleView = (TextView) cardView.findViewById(R.id.sensortTitle);
        iconView = (TextView) cardView.findViewById(R.id.sensorIcon);
        valueView = (TextView) cardView.findViewById(R.id.sensorValue);
        lastUpdatedView = (TextView) cardView.findViewById(R.id.sensorLastUpdate);
        graphView = (GraphView) cardView.findViewById(R.id.sensorGraph);
        // getLabel() and getIconName() run inside this constructor, before any subclass
        // constructor body. An override must not depend on fields that the subclass sets itself.
        titleView.setText(getLabel());
        iconView.setText(getIconName());

        showLastMinute();
        // The series is styled before it is added to the graph.
        styleSeries(dataStore, R.color.graph_blue);
        graphView.addSeries(dataStore);
    }
}
