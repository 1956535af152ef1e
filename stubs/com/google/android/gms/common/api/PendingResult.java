/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 * Like Google's client, the result reaches its callback later on the main looper, never inside
 * setResultCallback.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
	private static final Handler main = new Handler(Looper.getMainLooper());
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
