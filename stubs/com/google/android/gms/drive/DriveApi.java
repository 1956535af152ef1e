/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 * Every call works on the client's device folder (LocalDrive).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

public class DriveApi {
	public interface DriveContentsResult extends Result {
		DriveContents getDriveContents();
	}

	public interface MetadataBufferResult extends Result {
		MetadataBuffer getMetadataBuffer();
	}

	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		return new PendingResult<DriveContentsResult>(client.drive.newContents());
	}

	public DriveFolder getRootFolder(GoogleApiClient client) {
		return DriveId.decodeFromString(DriveId.PREFIX + LocalDrive.ROOT).asDriveFolder();
	}

	public DriveFolder getAppFolder(GoogleApiClient client) {
		return DriveId.decodeFromString(DriveId.PREFIX + LocalDrive.APP).asDriveFolder();
	}

	public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
		return new PendingResult<MetadataBufferResult>(client.drive.query(query));
	}

	/**
	 * Returns success at once without syncing anything. Google's requestSync asks the Drive
	 * service to sync and can fail.
	 */
	public PendingResult<Status> requestSync(GoogleApiClient client) {
		return new PendingResult<Status>(Status.SUCCESS);
	}
}
