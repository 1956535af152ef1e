/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {
	int MODE_READ_ONLY = 268435456;
	int MODE_WRITE_ONLY = 536870912;

	interface DownloadProgressListener {
		void onProgress(long bytesDownloaded, long bytesExpected);
	}

	PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
			DownloadProgressListener listener);
}
