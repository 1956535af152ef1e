/*
 * Starts BackgroundService whenever any broadcast reaches this receiver, since onReceive never
 * checks the intent's action.
 */
package com.garvalio.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		checkStartService(context);
	}
	void checkStartService(Context context) {
		Intent pushIntent = new Intent(context, BackgroundService.class);
		context.startService(pushIntent);
	}
}
