/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 * A field that a query's filters read from a file's metadata.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField<T> {
	public static final SearchableField<Boolean> TRASHED = new SearchableField<Boolean>() {
		@Override
		Boolean valueOf(Metadata metadata) {
			return metadata.isTrashed();
		}
	};

	public static final SearchableField<java.util.List<String>> PARENTS = new SearchableField<java.util.List<String>>() {
		@Override
		java.util.List<String> valueOf(Metadata metadata) {
			return metadata.getParents();
		}
	};

	abstract T valueOf(Metadata metadata);
}
