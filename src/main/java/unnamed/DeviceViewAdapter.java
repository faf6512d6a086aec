/*
 * Feeds the device card list. The first card describes the phone itself and is created in the
 * constructor, and Bluetooth devices are appended after it as connected cards. Binding picks the
 * icon and the left-button action from the connected flag and forwards clicks to the listener. The
 * most recently added Bluetooth card is remembered in selectedDevice, and that card is the one
 * removeBluetoothDevice takes out.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;
import com.jaredrummler.android.device.DeviceName;

public class DeviceViewAdapter extends CardAdapter<DeviceStatus> {
    private DeviceViewListener listener;
    /**
     * Holds only the card created by the latest addBluetoothDevice call and is cleared after
     * removal.
     */
    private DeviceStatus selectedDevice;


    public DeviceViewAdapter(Context context, DeviceViewListener listener) {
        super(context);
        this.listener = listener;
        final DeviceStatus selvavelDeviceStatus = new DeviceStatus();
        // The phone card takes the profile's device name as its title when both a profile and a
        // name exist; otherwise the title stays null and an error is logged.
        if (CloudProfile.getInstance() != null && CloudProfile.getInstance().getDeviceName() != null) {
            selvavelDeviceStatus.setTitle(CloudProfile.getInstance().getDeviceName());
        } else {
            Logger.error(DeviceViewAdapter.class.getCanonicalName(), "SelvavelCloudProfile.getInstance() == null");
        }


        // The model name from the platform build values becomes the subtitle only when a title
        // exists and differs from it, so a matching name is not shown twice.
        String crowdName = DeviceName.getDeviceName(Build.DEVICE, Build.MODEL);
        if (selvavelDeviceStatus.getTitle() != null && !selvavelDeviceStatus.getTitle().equals(crowdName)) {
            selvavelDeviceStatus.setSubtitle(crowdName);
        }
        selvavelDeviceStatus.setLeftButtonText(context.getString(R.string.unregister));
        selvavelDeviceStatus.setRightButtonText(context.getString(R.string.view_sensors));

        // This card sits at index 0, which setPhoneName relies on.
        items.add(selvavelDeviceStatus);


    }


    public void addBluetoothDevice(BluetoothDevice bluetoothDevice) {
        selectedDevice = new DeviceStatus();
        selectedDevice.setTitle(bluetoothDevice.getName());
        selectedDevice.setSubtitle(bluetoothDevice.getAddress());
        // Marking the card connected gives it the sensor icon and a left button that disconnects.
        selectedDevice.setConnected(true);
        selectedDevice.setDevice(bluetoothDevice);
        selectedDevice.setLeftButtonText(context.getString(R.string.remove));
        selectedDevice.setRightButtonText(context.getString(R.string.view_sensors));
        addDevice(selectedDevice);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder cardHolder, int position) {
        final DeviceStatus status = items.get(position);

        // Listeners are set anew on every bind because a recycled holder may have shown another
        // item before.
        final Button leftButton = (Button) cardHolder.cardView.findViewById(R.id.leftButtonCard);
        final Button rightButton = (Button) cardHolder.cardView.findViewById(R.id.rightButtonCard);
        leftButton.setText(status.getLeftButtonText());
        rightButton.setText(status.getRightButtonText());
        // A connected card's left button disconnects. A card with connected false, such as the
        // phone card, triggers unregister instead.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status.isConnected())
                    listener.onDeviceDisconnected();
                else
                    listener.unregister();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceStatus(status);
            }
        });
        ImageView imageView = (ImageView) cardHolder.cardView.findViewById(R.id.cardIcon);

        if (status.isConnected()) {
            imageView.setImageResource(R.drawable.sensor_tag_polished);

        } else {
            imageView.setImageResource(R.drawable.hand_phone);
        }

        TextView deviceName = (TextView) cardHolder.cardView.findViewById(R.id.deviceNameCard);
        TextView deviceBrand = (TextView) cardHolder.cardView.findViewById(R.id.deviceBrandCard);
        deviceName.setText(status.getTitle());
        deviceBrand.setText(status.getSubtitle());
    }

    /**
     * Shows the phone's name from the platform on its card, the first, with the model as subtitle
     * when it differs (as the constructor does).
     */
    public void setPhoneName(String name) {
        DeviceStatus phone = items.get(0);
        phone.setTitle(name);
        String crowdName = DeviceName.getDeviceName(Build.DEVICE, Build.MODEL);
        phone.setSubtitle(name != null && !name.equals(crowdName) ? crowdName : null);
        notifyItemChanged(0);
    }

    /**
     * notifyDataSetChanged rebinds every card rather than just the new one.
     */
    public void addDevice(DeviceStatus deviceStatus) {
        items.add(deviceStatus);
        notifyDataSetChanged();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.device_card;
    }

    public boolean removeBluetoothDevice(BluetoothDevice bluetoothDevice) {


        for (DeviceStatus item : items) {
            if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(item.getSubtitle())) {

            }
        }

        // The result depends on selectedDevice: its card is removed and true is returned, or false
        // is returned when no card is selected; the list is refreshed in both cases.
        boolean removed = items.remove(selectedDevice);
        selectedDevice = null;
        notifyDataSetChanged();
        return removed;
    }

    /**
     * Returns true as soon as any card has the connected flag, so a list holding only the phone
     * card yields false.
     */
    public boolean hasConnectedDevice() {
        for (DeviceStatus device : items) {
            if (device.isConnected()) {
                return true;
            }
        }
        return false;
    }


}
