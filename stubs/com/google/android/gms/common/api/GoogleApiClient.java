/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 * Sign-in is not rebuilt: connect() connects at once and calls onConnected on the main looper. The
 * client carries the device folder that stands in for the Drive.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.LocalDrive;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public final LocalDrive drive;
	private final List<ConnectionCallbacks> callbacks;
	private volatile boolean connected;

	GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.drive = LocalDrive.get(context);
		this.callbacks = callbacks;
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect() {
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (ConnectionCallbacks cb : callbacks)
					cb.onConnected(null);
			}
		});
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		/**
		 * The listener is dropped because this stub never fails to connect.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}
}
