package unnamed;

import android.os.Vibrator;

/**
 * Drives the phone's vibrator for relay operations: CLOSED starts a vibration that repeats until
 * OPEN stops it.
 */
public class VibrationController {

    private static VibrationController instance;

    private Vibrator vibrator;

    private VibrationController() {
    }

    public static synchronized VibrationController getInstance() {
        if (instance == null) {
            instance = new VibrationController();
        }
        return instance;
    }

    public void setVibrator(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    /**
     * Vibrates for ms, pauses for ms, and repeats until {@link #stop()}.
     */
    @SuppressWarnings("deprecation")
    public void vibrate(long ms) {
        vibrator.vibrate(new long[]{0, ms, ms}, 0);
    }

    public void stop() {
        vibrator.cancel();
    }
}
