/*
 * Extends the generic characteristic row with gyroscope and magnetometer sections below the
 * accelerometer graphs, plus a wake-on-motion switch. Each section is a value label over three
 * x/y/z spark lines. The constructor chains each new view below the previous one through addBelow,
 * then moves the period bar below the switch.
 */
package com.selvavel.cloudsensor.ble.sensortag;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selvavel.cloudsensor.R;
import com.selvavel.cloudsensor.util.GenericCharacteristicTableRow;
import com.selvavel.cloudsensor.util.SparkLineView;

/**
 * Movement row: the accelerometer in the generic value label and graphs, then gyroscope and
 * magnetometer labels and graphs, and the config switch (shown in config mode).
 */
public class SensorTagMovementTableRow extends GenericCharacteristicTableRow {
    public final TextView gyroValueLabel;
    public final TextView magValueLabel;
    public final SparkLineView gyroXGraph;
    public final SparkLineView gyroYGraph;
    public final SparkLineView gyroZGraph;
    public final SparkLineView magXGraph;
    public final SparkLineView magYGraph;
    public final SparkLineView magZGraph;
    public final Switch configSwitch;

    public SensorTagMovementTableRow(Context context) {
        super(context);
        gyroValueLabel = new TextView(context);
        // graphLayout is the inherited accelerometer graph row, so the gyroscope section starts
        // right below it.
        addBelow(gyroValueLabel, graphLayout);

        gyroXGraph = new SparkLineView(context, X_COLOR);
        gyroYGraph = new SparkLineView(context, Y_COLOR);
        gyroZGraph = new SparkLineView(context, Z_COLOR);
        LinearLayout gyroGraphs = graphRow(gyroXGraph, gyroYGraph, gyroZGraph);
        addBelow(gyroGraphs, gyroValueLabel);

        magValueLabel = new TextView(context);
        addBelow(magValueLabel, gyroGraphs);

        magXGraph = new SparkLineView(context, X_COLOR);
        magYGraph = new SparkLineView(context, Y_COLOR);
        magZGraph = new SparkLineView(context, Z_COLOR);
        LinearLayout magGraphs = graphRow(magXGraph, magYGraph, magZGraph);
        addBelow(magGraphs, magValueLabel);

        configSwitch = new Switch(context);
        configSwitch.setText(R.string.sensortag_wake_on_motion);
        // Hidden at first, like the period bar, because configMode starts false.
        configSwitch.setVisibility(View.GONE);
        addBelow(configSwitch, magGraphs);
        // The period bar follows the last graphs instead of the accelerometer's.
        addBelow(periodBar, configSwitch);

        // addBelow only sets layout params, so each new view must still be added to rowLayout,
        // where the RelativeLayout resolves the BELOW rules by id.
        rowLayout.addView(gyroValueLabel);
        rowLayout.addView(gyroGraphs);
        rowLayout.addView(magValueLabel);
        rowLayout.addView(magGraphs);
        rowLayout.addView(configSwitch);
    }

    /** Config mode also shows the config switch. */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick has already flipped configMode, so the switch shows and hides together
        // with the period bar.
        configSwitch.setVisibility(configMode ? View.VISIBLE : View.GONE);
    }
}
