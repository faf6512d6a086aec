/*
 * Receives broadcasts without acting on them, ignoring both the context and the intent.
 */
package com.selvavel.cloudsensor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
