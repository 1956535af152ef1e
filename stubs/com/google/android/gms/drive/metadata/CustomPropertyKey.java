/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 */
package com.google.android.gms.drive.metadata;

public class CustomPropertyKey {
	private final String key;
	private final int visibility;

	/**
	 * Unchecked here; the real key validates its name and visibility.
	 */
	public CustomPropertyKey(String key, int visibility) {
		this.key = key;
		this.visibility = visibility;
	}

	public String getKey() {
		return key;
	}

	public int getVisibility() {
		return visibility;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CustomPropertyKey))
			return false;
		CustomPropertyKey k = (CustomPropertyKey) o;
		return key.equals(k.key) && visibility == k.visibility;
	}

	@Override
	public int hashCode() {
		return key.hashCode() * 31 + visibility;
	}
}
