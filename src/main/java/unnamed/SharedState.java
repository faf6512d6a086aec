package unnamed;

import java.util.List;

/**
 * Shared state between connected devices
 */
public enum SharedState {
	
	/**
	 * Single shared instance; volatile fields make writes from one thread visible to others.
	 */
	INSTANCE;
	// Sensors active
    public volatile List<Integer> sensorIds;					    	                    
    
    // Update interval
    public volatile double interval;                                                               
}
