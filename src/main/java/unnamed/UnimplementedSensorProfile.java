/*
 * Matches one service UUID and gives it a profile whose overrides do nothing or return null; the
 * protected constructor passes null for the context, device, service and BLE service.
 */
package unnamed;

import android.bluetooth.BluetoothGattService;

import java.util.Map;

public class UnimplementedSensorProfile extends TableSensorProfile {


	public static boolean matchesServiceUuid(BluetoothGattService service)
	{
		return service.getUuid().toString().compareTo(SensorTagUuids.UNIMPLEMENTED_SERVICE.toString()) == 0;
	}

	@Override
	public void onActivated()
	{
	}
	
	@Override
	public void onDeactivated()
	{

	}

	@Override
	public Map<String, Object> getMeasurements() {
		// Callers receive null from getMeasurements, not an empty map.
		return null;
	}

	@Override
	protected String getIconName() {
		return null;
	}

	@Override
	public void enableNotifications() {
		
	}

	@Override
	public void disableNotifications() {
		
	}

	
	protected UnimplementedSensorProfile(){
		super(null, null, null, null);
	}



}
