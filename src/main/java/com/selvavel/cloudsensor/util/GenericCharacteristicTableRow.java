package com.selvavel.cloudsensor.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvavel.cloudsensor.ble.common.view.CustomFontTextView;

/**
 * A table row for one characteristic, built in code: icon (leftView) on the left; title, UUID,
 * value and x/y/z graphs beside it. A click toggles config mode, which shows the period bar in
 * place of the graphs. Every view has an id so that RelativeLayout rules can refer to it.
 */
public class GenericCharacteristicTableRow extends TableRow implements View.OnClickListener {
    /** Line colours of the x, y and z graphs (those of the value labels). */
    public static final int X_COLOR = Color.RED;
    public static final int Y_COLOR = 0xFF00967D;
    public static final int Z_COLOR = Color.BLACK;

    protected final Context context;
    public final RelativeLayout rowLayout;
    public final TextView titleLabel;
    public final TextView leftView;
    public final TextView uuidLabel;
    public final TextView valueLabel;
    public final SeekBar periodBar;
    public final SparkLineView xGraph;
    public final SparkLineView yGraph;
    public final SparkLineView zGraph;
    /** The x/y/z graphs of valueLabel side by side. */
    protected final LinearLayout graphLayout;
    public boolean configMode;

    public GenericCharacteristicTableRow(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(this);

        rowLayout = new RelativeLayout(context);
        rowLayout.setId(View.generateViewId());
        rowLayout.setPadding(16, 16, 16, 16);

        leftView = new CustomFontTextView(context);
        leftView.setId(View.generateViewId());
        leftView.setTextSize(32);
        leftView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.setMargins(0, 0, 24, 0);
        leftView.setLayoutParams(iconParams);

        titleLabel = new TextView(context);
        titleLabel.setId(View.generateViewId());
        titleLabel.setTextSize(18);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.RIGHT_OF, leftView.getId());
        titleLabel.setLayoutParams(titleParams);

        uuidLabel = new TextView(context);
        uuidLabel.setTextSize(10);
        addBelow(uuidLabel, titleLabel);

        valueLabel = new TextView(context);
        addBelow(valueLabel, uuidLabel);

        xGraph = new SparkLineView(context, X_COLOR);
        yGraph = new SparkLineView(context, Y_COLOR);
        zGraph = new SparkLineView(context, Z_COLOR);
        graphLayout = graphRow(xGraph, yGraph, zGraph);
        addBelow(graphLayout, valueLabel);

        periodBar = new SeekBar(context);
        periodBar.setVisibility(View.GONE);
        addBelow(periodBar, graphLayout);

        rowLayout.addView(leftView);
        rowLayout.addView(titleLabel);
        rowLayout.addView(uuidLabel);
        rowLayout.addView(valueLabel);
        rowLayout.addView(graphLayout);
        rowLayout.addView(periodBar);
        addView(rowLayout);
    }

    /**
     * Gives view an id and places it below anchor, right of the icon; the caller adds it to
     * rowLayout.
     */
    protected void addBelow(View view, View anchor) {
        if (view.getId() == View.NO_ID) {
            view.setId(View.generateViewId());
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, anchor.getId());
        params.addRule(RelativeLayout.RIGHT_OF, leftView.getId());
        view.setLayoutParams(params);
    }

    /** Three graphs of equal width in one horizontal layout. */
    protected LinearLayout graphRow(SparkLineView x, SparkLineView y, SparkLineView z) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int height = (int) (40 * context.getResources().getDisplayMetrics().density);
        for (SparkLineView graph : new SparkLineView[]{x, y, z}) {
            layout.addView(graph, new LinearLayout.LayoutParams(0, height, 1));
        }
        return layout;
    }

    /**
     * Shows the icon text (in the icon font) and names the icon by the characteristic's UUID.
     */
    public void setIcon(String iconText, String uuid) {
        leftView.setText(iconText);
        leftView.setContentDescription(uuid);
    }

    /** Toggles config mode: the period bar replaces the graphs. */
    @Override
    public void onClick(View v) {
        configMode = !configMode;
        periodBar.setVisibility(configMode ? View.VISIBLE : View.GONE);
        graphLayout.setVisibility(configMode ? View.GONE : View.VISIBLE);
    }
}
