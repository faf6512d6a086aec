/*
 * Builds a row titled "Light Control" that keeps only the inherited title and left view and adds a
 * "Set color" button beside them.
 */
package com.selvavel.cloudsensor.ble.ti.profiles;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.selvavel.cloudsensor.util.GenericCharacteristicTableRow;

public class TILampControlProfileTableRow extends
        GenericCharacteristicTableRow {
    public Button colorButton;

    public TILampControlProfileTableRow(Context context) {
        super(context);

        // No listener is set here, so the button does nothing until other code attaches one
        // through this public field.
        colorButton = new Button(context);
        colorButton.setText("Set color");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, titleLabel.getId());
        params.setMargins(70, 30, 30, 20);
        params.addRule(RelativeLayout.RIGHT_OF, leftView.getId());
        colorButton.setLayoutParams(params);
        
        titleLabel.setText("Light Control");
        // Clearing drops every view the parent put in the row, and the button's BELOW and RIGHT_OF
        // rules only work because the title and left view are added back to the same layout.
        this.rowLayout.removeAllViews();
        this.rowLayout.addView(titleLabel);
        this.rowLayout.addView(leftView);

        this.rowLayout.addView(colorButton);
    }
}
