/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 */
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
	private final List<Metadata> list;

	MetadataBuffer(List<Metadata> list) {
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	@Override
	public Iterator<Metadata> iterator() {
		return new ArrayList<Metadata>(list).iterator();
	}

	/**
	 * Does nothing here; the real buffer frees its data.
	 */
	public void release() {
	}
}
