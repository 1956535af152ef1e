/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 * A DriveId's string is "DriveId:" and the file's id in the device folder.
 */
package com.google.android.gms.drive;

public final class DriveId {
	static final String PREFIX = "DriveId:";
	final String id;

	DriveId(String id) {
		this.id = id;
	}

	public static DriveId decodeFromString(String s) {
		if (s == null || !s.startsWith(PREFIX) || s.length() == PREFIX.length())
			throw new IllegalArgumentException("Invalid DriveId: " + s);
		return new DriveId(s.substring(PREFIX.length()));
	}

	public String encodeToString() {
		return PREFIX + id;
	}

	public DriveFile asDriveFile() {
		return new LocalDrive.Resource(this);
	}

	public DriveFolder asDriveFolder() {
		return new LocalDrive.Resource(this);
	}

	public DriveResource asDriveResource() {
		return new LocalDrive.Resource(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DriveId && ((DriveId) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return encodeToString();
	}
}
