/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveFolder extends DriveResource {
	interface DriveFolderResult extends Result {
		DriveFolder getDriveFolder();
	}

	interface DriveFileResult extends Result {
		DriveFile getDriveFile();
	}

	PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client);

	PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet);

	PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
			DriveContents contents);
}
