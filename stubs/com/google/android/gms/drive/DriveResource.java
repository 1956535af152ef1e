/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DriveResource {
	interface MetadataResult extends Result {
		Metadata getMetadata();
	}

	DriveId getDriveId();

	PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

	PendingResult<Status> trash(GoogleApiClient client);

	PendingResult<Status> delete(GoogleApiClient client);
}
