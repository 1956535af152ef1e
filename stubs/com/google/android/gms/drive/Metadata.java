/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 * A snapshot of one file's metadata, read from the device folder.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Metadata {
	final DriveId driveId;
	String title;
	String mimeType;
	List<String> parents;
	boolean trashed;
	long created;
	long modified;
	long size;
	final Map<CustomPropertyKey, String> properties = new HashMap<CustomPropertyKey, String>();

	Metadata(DriveId driveId) {
		this.driveId = driveId;
	}

	public DriveId getDriveId() {
		return driveId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isFolder() {
		return "application/vnd.google-apps.folder".equals(mimeType);
	}

	public boolean isTrashed() {
		return trashed;
	}

	public boolean isTrashable() {
		return !LocalDrive.ROOT.equals(driveId.id) && !LocalDrive.APP.equals(driveId.id);
	}

	public List<String> getParents() {
		return parents;
	}

	public Date getCreatedDate() {
		return new Date(created);
	}

	public Date getModifiedDate() {
		return new Date(modified);
	}

	public long getFileSize() {
		return size;
	}

	public Map<CustomPropertyKey, String> getCustomProperties() {
		return properties;
	}
}
