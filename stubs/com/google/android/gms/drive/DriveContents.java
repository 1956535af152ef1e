/*
 * Stand-in for Google Play services, which is not served here: only what the app calls.
 * Contents opened for reading read the stored file; new or writable contents are written to a
 * file of their own until commit or createFile stores them.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
	final String id;
	final File file;

	DriveContents(String id, File file) {
		this.id = id;
		this.file = file;
	}

	public InputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public OutputStream getOutputStream() throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
		return new PendingResult<Status>(client.drive.update(id, changeSet, file));
	}
}
