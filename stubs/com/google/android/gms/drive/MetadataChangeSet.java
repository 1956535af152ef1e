/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.HashMap;
import java.util.Map;

/**
 * The builder fills one change set; build returns that same instance, so setter calls made
 * afterward still change it, and starred stays null unless set.
 */
public final class MetadataChangeSet {
	String title;
	String mimeType;
	Boolean starred;
	final Map<CustomPropertyKey, String> properties = new HashMap<CustomPropertyKey, String>();

	public static class Builder {
		private final MetadataChangeSet set = new MetadataChangeSet();

		public Builder setTitle(String title) {
			set.title = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			set.mimeType = mimeType;
			return this;
		}

		public Builder setStarred(boolean starred) {
			set.starred = starred;
			return this;
		}

		public Builder setCustomProperty(CustomPropertyKey key, String value) {
			set.properties.put(key, value);
			return this;
		}

		public MetadataChangeSet build() {
			return set;
		}
	}
}
