/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 * A query keeps the files that every filter matches.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
	private final List<Filter> filters;

	Query(List<Filter> filters) {
		this.filters = filters;
	}

	public boolean matches(Metadata metadata) {
		for (Filter f : filters)
			if (!f.matches(metadata))
				return false;
		return true;
	}

	public static class Builder {
		private final List<Filter> filters = new ArrayList<Filter>();

		public Builder addFilter(Filter filter) {
			filters.add(filter);
			return this;
		}

		public Query build() {
			return new Query(filters);
		}
	}
}
