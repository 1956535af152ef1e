/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;

import java.util.List;

public class Filters {
	public static <T> Filter eq(final SearchableField<T> field, final T value) {
		return new Filter() {
			@Override
			public boolean matches(Metadata metadata) {
				return value.equals(field.valueOf(metadata));
			}
		};
	}

	public static Filter in(final SearchableField<List<String>> field, final DriveId value) {
		return new Filter() {
			@Override
			public boolean matches(Metadata metadata) {
				List<String> values = field.valueOf(metadata);
				return values != null && values.contains(value.encodeToString());
			}
		};
	}
}
