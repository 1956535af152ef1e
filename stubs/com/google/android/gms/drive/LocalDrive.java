/*
 * Stand-in for Google Play services, which is not served here: the Drive itself, kept in a folder
 * on the device. Each file has <id>.json (title, MIME type, parents, starred, trashed, custom
 * properties, dates) and, unless it is a folder, <id>.data with its bytes. The root folder and the
 * app folder always exist.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDrive {
	static final String ROOT = "root";
	static final String APP = "appfolder";
	static final String FOLDER = "application/vnd.google-apps.folder";
	static final Status NOT_FOUND = new Status(1502, "Drive item not found");

	private static final Map<String, LocalDrive> drives = new HashMap<String, LocalDrive>();

	private final File dir;

	private LocalDrive(File dir) {
		this.dir = dir;
	}

	public static synchronized LocalDrive get(Context context) {
		File dir = context.getDir("drive", Context.MODE_PRIVATE);
		LocalDrive drive = drives.get(dir.getAbsolutePath());
		if (drive == null) {
			drive = new LocalDrive(dir);
			drive.folder(ROOT, null);
			drive.folder(APP, null);
			drives.put(dir.getAbsolutePath(), drive);
		}
		return drive;
	}

	private File json(String id) {
		return new File(dir, id + ".json");
	}

	File data(String id) {
		return new File(dir, id + ".data");
	}

	private synchronized void folder(String id, String title) {
		if (!json(id).exists())
			write(id, new JSONObject(), null, FOLDER, title, null);
	}

	synchronized Metadata metadata(String id) {
		try {
			File f = json(id);
			if (!f.exists())
				return null;
			JSONObject jo = new JSONObject(new String(readAll(new FileInputStream(f)), "UTF-8"));
			Metadata m = new Metadata(new DriveId(id));
			m.title = jo.optString("title", null);
			m.mimeType = jo.optString("mimeType", null);
			m.trashed = jo.optBoolean("trashed");
			m.created = jo.optLong("created");
			m.modified = jo.optLong("modified");
			m.parents = new ArrayList<String>();
			JSONArray parents = jo.optJSONArray("parents");
			for (int i = 0; parents != null && i < parents.length(); i++)
				m.parents.add(parents.getString(i));
			JSONArray props = jo.optJSONArray("properties");
			for (int i = 0; props != null && i < props.length(); i++) {
				JSONArray p = props.getJSONArray(i);
				m.properties.put(new CustomPropertyKey(p.getString(0), p.getInt(1)), p.getString(2));
			}
			m.size = data(id).length();
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Applies a change set (and new bytes, when content is given) to the file's record.
	 */
	private synchronized Status write(String id, JSONObject jo, String parent, String mimeType, String title,
			File content) {
		try {
			long now = System.currentTimeMillis();
			if (!jo.has("created")) {
				jo.put("created", now);
				jo.put("parents", new JSONArray());
			}
			if (parent != null)
				jo.getJSONArray("parents").put(DriveId.PREFIX + parent);
			if (mimeType != null)
				jo.put("mimeType", mimeType);
			if (title != null)
				jo.put("title", title);
			jo.put("modified", now);
			if (content != null) {
				OutputStream os = new FileOutputStream(data(id));
				try {
					os.write(readAll(new FileInputStream(content)));
				} finally {
					os.close();
				}
				content.delete();
			}
			OutputStream os = new FileOutputStream(json(id));
			try {
				os.write(jo.toString().getBytes("UTF-8"));
			} finally {
				os.close();
			}
			return Status.SUCCESS;
		} catch (Exception e) {
			return new Status(8, e.toString());
		}
	}

	private Status write(String id, JSONObject jo, String parent, MetadataChangeSet set, File content)
			throws JSONException {
		if (set.starred != null)
			jo.put("starred", set.starred);
		JSONArray props = new JSONArray();
		JSONArray old = jo.optJSONArray("properties");
		for (int i = 0; old != null && i < old.length(); i++) {
			JSONArray p = old.getJSONArray(i);
			if (!set.properties.containsKey(new CustomPropertyKey(p.getString(0), p.getInt(1))))
				props.put(p);
		}
		for (Map.Entry<CustomPropertyKey, String> e : set.properties.entrySet())
			props.put(new JSONArray().put(e.getKey().getKey()).put(e.getKey().getVisibility()).put(e.getValue()));
		jo.put("properties", props);
		return write(id, jo, parent, set.mimeType, set.title, content);
	}

	synchronized Metadata create(String parent, MetadataChangeSet set, File content) throws Exception {
		Metadata folder = metadata(parent);
		if (folder == null || !folder.isFolder())
			return null;
		String id = UUID.randomUUID().toString().replace("-", "");
		Status status = write(id, new JSONObject(), parent, set, content);
		if (!status.isSuccess())
			throw new IOException(status.getStatusMessage());
		return metadata(id);
	}

	synchronized Status update(String id, MetadataChangeSet set, File content) {
		try {
			if (metadata(id) == null)
				return NOT_FOUND;
			JSONObject jo = new JSONObject(new String(readAll(new FileInputStream(json(id))), "UTF-8"));
			return write(id, jo, null, set, content);
		} catch (Exception e) {
			return new Status(8, e.toString());
		}
	}

	/**
	 * Only this record is marked trashed, and its children keep their own flag. On Google Drive,
	 * trashing a folder also trashes what it holds.
	 */
	synchronized Status trash(String id) {
		try {
			if (metadata(id) == null)
				return NOT_FOUND;
			JSONObject jo = new JSONObject(new String(readAll(new FileInputStream(json(id))), "UTF-8"));
			jo.put("trashed", true);
			return write(id, jo, null, null, null, null);
		} catch (Exception e) {
			return new Status(8, e.toString());
		}
	}

	synchronized Status delete(String id) {
		if (metadata(id) == null)
			return NOT_FOUND;
		for (Metadata child : children(id, true))
			delete(child.getDriveId().id);
		data(id).delete();
		json(id).delete();
		return Status.SUCCESS;
	}

	synchronized List<Metadata> all() {
		List<Metadata> list = new ArrayList<Metadata>();
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			String id = names[i].endsWith(".json") ? names[i].substring(0, names[i].length() - 5) : null;
			if (id != null && !ROOT.equals(id) && !APP.equals(id)) {
				Metadata m = metadata(id);
				if (m != null)
					list.add(m);
			}
		}
		return list;
	}

	synchronized List<Metadata> children(String parent, boolean withTrashed) {
		List<Metadata> list = new ArrayList<Metadata>();
		for (Metadata m : all())
			if (m.parents.contains(DriveId.PREFIX + parent) && (withTrashed || !m.trashed))
				list.add(m);
		return list;
	}

	DriveApi.MetadataBufferResult query(Query query) {
		List<Metadata> list = new ArrayList<Metadata>();
		for (Metadata m : all())
			if (query.matches(m))
				list.add(m);
		return new BufferAnswer(Status.SUCCESS, new MetadataBuffer(list));
	}

	synchronized File newFile() {
		return new File(dir, "new-" + UUID.randomUUID() + ".tmp");
	}

	DriveApi.DriveContentsResult newContents() {
		return new ContentsAnswer(Status.SUCCESS, new DriveContents(null, newFile()));
	}

	static byte[] readAll(InputStream is) throws IOException {
		try {
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * A file or folder of the device folder, by id; every call reads and writes the folder
	 * behind the client that is given.
	 */
	static class Resource implements DriveFile, DriveFolder {
		final DriveId driveId;

		Resource(DriveId driveId) {
			this.driveId = driveId;
		}

		@Override
		public DriveId getDriveId() {
			return driveId;
		}

		/**
		 * The operation runs to completion when the method is called, and only its answer arrives
		 * later. With Google's client, the work itself is done asynchronously.
		 */
		@Override
		public PendingResult<DriveResource.MetadataResult> getMetadata(GoogleApiClient client) {
			Metadata m = client.drive.metadata(driveId.id);
			return new PendingResult<DriveResource.MetadataResult>(new MetadataAnswer(m == null ? NOT_FOUND : Status.SUCCESS, m));
		}

		@Override
		public PendingResult<Status> trash(GoogleApiClient client) {
			return new PendingResult<Status>(client.drive.trash(driveId.id));
		}

		@Override
		public PendingResult<Status> delete(GoogleApiClient client) {
			return new PendingResult<Status>(client.drive.delete(driveId.id));
		}

		/**
		 * The progress listener is never called. Any mode other than MODE_READ_ONLY gets a new
		 * empty file instead of the stored bytes, unlike Google's MODE_READ_WRITE, which opens the
		 * existing contents.
		 */
		@Override
		public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
				DownloadProgressListener listener) {
			LocalDrive drive = client.drive;
			Metadata m = drive.metadata(driveId.id);
			DriveContents contents = null;
			if (m != null && !m.isFolder())
				contents = new DriveContents(driveId.id, mode == MODE_READ_ONLY ? drive.data(driveId.id) : drive.newFile());
			return new PendingResult<DriveApi.DriveContentsResult>(
					new ContentsAnswer(contents == null ? NOT_FOUND : Status.SUCCESS, contents));
		}

		@Override
		public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
			Metadata m = client.drive.metadata(driveId.id);
			return new PendingResult<DriveApi.MetadataBufferResult>(new BufferAnswer(
					m == null ? NOT_FOUND : Status.SUCCESS,
					m == null ? null : new MetadataBuffer(client.drive.children(driveId.id, false))));
		}

		@Override
		public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
			Metadata m = null;
			try {
				changeSet.mimeType = FOLDER;
				m = client.drive.create(driveId.id, changeSet, null);
			} catch (Exception e) {
			}
			return new PendingResult<DriveFolderResult>(new FolderAnswer(m == null ? NOT_FOUND : Status.SUCCESS,
					m == null ? null : new Resource(m.getDriveId())));
		}

		@Override
		public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
				DriveContents contents) {
			Metadata m = null;
			try {
				m = client.drive.create(driveId.id, changeSet, contents.file);
			} catch (Exception e) {
			}
			return new PendingResult<DriveFileResult>(new FileAnswer(m == null ? NOT_FOUND : Status.SUCCESS,
					m == null ? null : new Resource(m.getDriveId())));
		}
	}

	static class Answer<T> {
		final Status status;
		final T value;

		Answer(Status status, T value) {
			this.status = status;
			this.value = value;
		}

		public Status getStatus() {
			return status;
		}
	}

	static class ContentsAnswer extends Answer<DriveContents> implements DriveApi.DriveContentsResult {
		ContentsAnswer(Status status, DriveContents value) {
			super(status, value);
		}

		@Override
		public DriveContents getDriveContents() {
			return value;
		}
	}

	static class BufferAnswer extends Answer<MetadataBuffer> implements DriveApi.MetadataBufferResult {
		BufferAnswer(Status status, MetadataBuffer value) {
			super(status, value);
		}

		@Override
		public MetadataBuffer getMetadataBuffer() {
			return value;
		}
	}

	static class MetadataAnswer extends Answer<Metadata> implements DriveResource.MetadataResult {
		MetadataAnswer(Status status, Metadata value) {
			super(status, value);
		}

		@Override
		public Metadata getMetadata() {
			return value;
		}
	}

	static class FolderAnswer extends Answer<DriveFolder> implements DriveFolder.DriveFolderResult {
		FolderAnswer(Status status, DriveFolder value) {
			super(status, value);
		}

		@Override
		public DriveFolder getDriveFolder() {
			return value;
		}
	}

	static class FileAnswer extends Answer<DriveFile> implements DriveFolder.DriveFileResult {
		FileAnswer(Status status, DriveFile value) {
			super(status, value);
		}

		@Override
		public DriveFile getDriveFile() {
			return value;
		}
	}
}
