/*
 * A row whose click, in place of the inherited handling, sends a broadcast with a fixed action
 * string and no extras, for any receiver registered on that action.
 */
package com.selvavel.cloudsensor.ble.ti.profiles;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.selvavel.cloudsensor.util.GenericCharacteristicTableRow;

public class TIOADProfileTableRow extends GenericCharacteristicTableRow {
    public TIOADProfileTableRow(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(
                "com.example.ti.ble.ti.profiles.TIOADProfileTableRow.ACTION_VIEW_CLICKED");
        context.sendBroadcast(i);

    }
}
