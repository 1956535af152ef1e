/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 * Status code 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
	public static final Status SUCCESS = new Status(0, null);

	private final int code;
	private final String message;

	public Status(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Only code 0 succeeds here, while Play services also counts negative codes as success.
	 */
	public boolean isSuccess() {
		return code == 0;
	}

	public String getStatusMessage() {
		return message;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
