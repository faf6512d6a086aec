/*
 * Lists scan results as cards. Each card shows the title, the address subtitle and the signal
 * strength, with a connect button that passes its result to the selection listener. setItems swaps
 * in a whole new list and redraws every card.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;

import java.util.ArrayList;

public class ScanResultsAdapter extends CardAdapter<SensorTagScanResult> {
    private final SensorTagSelectionListener listener;

    public ScanResultsAdapter(Context context, SensorTagSelectionListener listener) {
        super(context);
        this.listener = listener;
    }


    public void setItems(ArrayList<SensorTagScanResult> cardItems) {
        // The given list becomes the adapter's own, so changes the caller makes to it later show
        // up only after another notify.
        this.items = cardItems;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardHolder, int position) {
        final SensorTagScanResult item = items.get(position);
        Button connectButton = (Button) cardHolder.cardView.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSensorTagSelected(item);
            }
        });

        TextView deviceName = (TextView) cardHolder.cardView.findViewById(R.id.detectedSensorTagNameCard);
        TextView deviceBrand = (TextView) cardHolder.cardView.findViewById(R.id.detectedSensorTagBrandCard);
        TextView rssiText = (TextView) cardHolder.cardView.findViewById(R.id.rssiValueText);
        deviceName.setText(item.getTitle());
        deviceBrand.setText(item.getSubtitle());
        // The rssi string resource is formatted with the number as text; a result without a
        // scanned device shows -1.
        rssiText.setText(String.format(context.getString(R.string.rssi_value), String.valueOf(item.getRssi())));

    }

    @Override
    protected int getLayoutId() {
        return R.layout.detected_sensor_tag_card;
    }

}
