package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Sets the app's icon font (assets/fonts/sensor_font.ttf) on a text view. The typeface is read
 * from the assets once and then shared.
 */
public class FontLoader {

    private static final String FONT_PATH = "fonts/sensor_font.ttf";

    private static Typeface typeface;

    /**
     * The attributes and style are those the view was built with; the font is the same for all.
     */
    public static void apply(TextView view, Context context, AttributeSet attrs, int defStyle) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
        }
        view.setTypeface(typeface);
    }
}
