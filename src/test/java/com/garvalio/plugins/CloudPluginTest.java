/*
 * Calls CloudPlugin as the page would, through Page, against the Drive client the plugin connects.
 * The tests check the backup folder's creation, file upload, listing, download and delete, how
 * backup versions are merged, two-way sync decided by saved time, the testSynch maintenance
 * actions, and how calls waiting for the connection are answered. Helpers place files both in a
 * local backups folder and in the plugin's Drive backup folder, each with a fixed saved time, so
 * every test sets up both sides before its call. start() gives each test a fresh Page and with it
 * fresh settings.
 */
package com.garvalio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvalio.note.Page;
import com.garvalio.util.BaseUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudPluginTest {
	/**
	 * getStatus returns the status ordinal, so the expected values are ordinals too.
	 */
	static final int OK = PluginResult.Status.OK.ordinal(), ERROR = PluginResult.Status.ERROR.ordinal();
	Application app;
	Page page;
	File dir;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		page = Page.start();
		dir = new File(app.getFilesDir(), "backups");
		dir.mkdirs();
	}

	Page.Answers exec(String action, Object arg) throws Exception {
		return page.exec("CloudPlugin", action, arg);
	}

	PluginResult call(String action, Object arg) throws Exception {
		return CommonPluginTest.first(exec(action, arg));
	}

	/**
	 * Fails with the answer's message as text unless it is OK, then parses that message.
	 */
	JSONObject json(String action, Object arg) throws Exception {
		PluginResult r = call(action, arg);
		assertEquals(r.getMessage(), OK, r.getStatus());
		return new JSONObject(r.getMessage());
	}

	static JSONObject jo(Object... kv) throws Exception {
		return CommonPluginTest.jo(kv);
	}

	/**
	 * The saved time is set explicitly so sync comparisons use fixed times; the size listed is the
	 * content's byte length.
	 */
	File file(String name, String content, long modified) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		f.setLastModified(modified);
		return f;
	}

	/** name to entry of a file list answer. */
	static Map<String, JSONObject> byName(JSONArray list, String key) throws Exception {
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		for (int i = 0; i < list.length(); i++)
			map.put(list.getJSONObject(i).getString(key), list.getJSONObject(i));
		return map;
	}

	/**
	 * Counts directory entries named allNoteBackup; expecting exactly one catches a folder made
	 * twice.
	 */
	int backupFolders(JSONArray flist) throws Exception {
		int n = 0;
		for (int i = 0; i < flist.length(); i++)
			if (flist.getJSONObject(i).getString("name").equals("allNoteBackup") && flist.getJSONObject(i).getBoolean("dir"))
				n++;
		return n;
	}

	@Test
	public void firstCallMakesTheBackupFolderOnceThenRunsTheAction() throws Exception {
		// The first call makes the backup folder, which is then the only entry; a second call must
		// not make another.
		JSONArray flist = json("fileList", false).getJSONArray("flist");
		assertEquals(1, backupFolders(flist));
		assertEquals(1, flist.length());
		assertEquals(1, backupFolders(json("fileList", false).getJSONArray("flist")));
	}

	@Test
	public void filesAreUploadedListedDownloadedAndDeleted() throws Exception {
		File a = file("a.txt", "alpha", 1000000000000L);
		String id = json("uploadFile", jo("path", a.getAbsolutePath())).getString("fileId");
		// appFolder true puts the upload in the app folder, which only fileList with true lists.
		String appId = json("uploadFile", jo("path", file("b.txt", "beta", 1000000000000L).getAbsolutePath(), "appFolder", true)).getString("fileId");
		Map<String, JSONObject> all = byName(json("fileList", false).getJSONArray("flist"), "name");
		assertEquals(id, all.get("a.txt").getString("id"));
		// 5 is the byte length of "alpha".
		assertEquals(5, all.get("a.txt").getLong("size"));
		assertEquals(false, all.get("a.txt").getBoolean("dir"));
		JSONArray inApp = json("fileList", true).getJSONArray("flist");
		assertEquals(1, inApp.length());
		assertEquals(appId, inApp.getJSONObject(0).getString("id"));

		File copy = new File(dir, "copy.txt");
		assertEquals(id, json("downloadFile", jo("id", id, "path", copy.getAbsolutePath())).getString("fileId"));
		assertEquals("alpha", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

		assertEquals(id, json("deleteFile", id).getString("fileId"));
		assertTrue(!byName(json("fileList", false).getJSONArray("flist"), "name").containsKey("a.txt"));
		// An upload with no path answers ERROR.
		assertEquals(ERROR, call("uploadFile", jo("appFolder", true)).getStatus());
	}

	@Test
	public void requestSyncAnswersOkOrTheList() throws Exception {
		// With false requestSync answers plain OK; with true it answers a file list like
		// fileList's.
		PluginResult r = call("requestSync", false);
		assertEquals(OK, r.getStatus());
		assertEquals(1, backupFolders(json("requestSync", true).getJSONArray("flist")));
	}

	/**
	 * Fixed base time; 60000 ms later marks the newer side of a pair.
	 */
	static final long T = 1700000000000L;

	/**
	 * Registers a callback, idles the main looper so the result is delivered, and returns it; if
	 * nothing arrives during the idle, get(0) throws.
	 */
	static <R extends Result> R await(PendingResult<R> pending) {
		final List<R> got = new ArrayList<R>();
		pending.setResultCallback(r -> got.add(r));
		Page.idle();
		return got.get(0);
	}

	CloudPlugin plugin() {
		return (CloudPlugin) page.activity.getPlugin("CloudPlugin");
	}

	/** A file put in the backup folder from another device, with the time it was saved there. */
	void cloudFile(String name, String content, long modified) throws Exception {
		GoogleApiClient client = plugin().getGoogleApiClient();
		DriveContents dc = await(Drive.DriveApi.newDriveContents(client)).getDriveContents();
		dc.getOutputStream().write(content.getBytes("UTF-8"));
		MetadataChangeSet set = new MetadataChangeSet.Builder().setTitle(name).setMimeType("application/octet-stream")
				.setCustomProperty(ICloud.FileModified, Long.toString(modified)).build();
		await(plugin().backupFolder.createFile(client, set, dc));
	}

	/** The backup folder's files: name to content and saved time. */
	Map<String, String> cloud() throws Exception {
		GoogleApiClient client = plugin().getGoogleApiClient();
		Map<String, String> map = new HashMap<String, String>();
		for (com.google.android.gms.drive.Metadata m : await(plugin().backupFolder.listChildren(client)).getMetadataBuffer()) {
			DriveContents dc = await(m.getDriveId().asDriveFile().open(client, com.google.android.gms.drive.DriveFile.MODE_READ_ONLY, null)).getDriveContents();
			// Values take the form content@time, the same form local() builds, so both sides can
			// be compared directly.
			map.put(m.getTitle(), new String(dc.getInputStream().readAllBytes(), "UTF-8") + "@" + FileAction.getCloudTime(m));
		}
		return map;
	}

	String local(String name) throws Exception {
		File f = new File(dir, name);
		return new String(Files.readAllBytes(f.toPath()), "UTF-8") + "@" + f.lastModified();
	}

	@Test
	public void backupVersionsMergeLocalAndCloud() throws Exception {
		file("backup_1.zip", "1", T + 60000);
		file("backup_2.zip", "2", T);
		file("notes.txt", "n", T);
		// notes.txt is left out: only the two backup_ files are listed as versions.
		JSONArray files = json("getBackupVerion", jo("path", dir.getAbsolutePath())).getJSONArray("files");
		assertEquals(2, files.length());
		assertEquals(byName(files, "name").keySet(), new java.util.HashSet<String>(java.util.Arrays.asList("backup_1.zip", "backup_2.zip")));
		// Makes the backup folder first, because cloudFile writes into plugin().backupFolder.
		json("fileList", false);
		cloudFile("backup_1.zip", "1", T);
		cloudFile("backup_2.zip", "2", T + 60000);
		cloudFile("backup_3.zip", "3", T);
		// With sync the newer side of each name is listed, entries with an id being cloud ones:
		// backup_1 is local (local T+60000 against cloud T), backup_2 cloud (cloud newer),
		// backup_3 cloud (cloud only).
		files = json("getBackupVerion", jo("path", dir.getAbsolutePath(), "sync", true)).getJSONArray("files");
		List<String> local = new ArrayList<String>(), cloud = new ArrayList<String>();
		for (int i = 0; i < files.length(); i++)
			(files.getJSONObject(i).has("id") ? cloud : local).add(files.getJSONObject(i).getString("name"));
		java.util.Collections.sort(local);
		java.util.Collections.sort(cloud);
		assertEquals("[backup_1.zip, backup_2.zip]", local.toString());
		assertEquals("[backup_2.zip, backup_3.zip]", cloud.toString());
	}

	List<PluginResult> sync(File notes) throws Exception {
		// The folder path ends with a slash, and notes.db comes from outside it through the files
		// list.
		Page.Answers answers = exec("syncToCloud", jo("path", dir.getAbsolutePath() + "/",
				"files", new JSONArray().put(jo("path", notes.getAbsolutePath(), "name", "notes.db"))));
		List<PluginResult> list = new ArrayList<PluginResult>();
		PluginResult r;
		// Collects answers, waiting up to 20 s for each, until one no longer keeps the callback.
		do {
			r = answers.next(20000);
			assertNotNull(r);
			list.add(r);
		} while (r.getKeepCallback());
		return list;
	}

	@Test
	public void syncSendsEachFileTheNewerWay() throws Exception {
		json("fileList", false);
		file("backup_1.zip", "local one v2", T + 60000);
		cloudFile("backup_1.zip", "one", T);
		file("backup_2.zip", "two", T);
		cloudFile("backup_2.zip", "two v2", T + 60000);
		cloudFile("backup_3.zip", "three", T);
		file("backup_5.zip", "five", T);
		cloudFile("backup_5.zip", "five", T);
		cloudFile("other.txt", "other", T);
		File notes = new File(app.getFilesDir(), "notes.db");
		Files.write(notes.toPath(), "db".getBytes("UTF-8"));
		notes.setLastModified(T);

		// Expected per file: backup_1 uploads (local newer), backup_2 downloads (cloud newer),
		// backup_3 downloads (cloud only), notes.db uploads (local only), backup_5 has equal times
		// and is skipped, and other.txt is not a backup so it is not among the five.
		List<PluginResult> answers = sync(notes);
		// a file's progress goes out as it ends; the last one may come after the sync's answer
		assertTrue(answers.size() >= 5);
		// The fourth answer is expected to report the total of five files.
		assertEquals(5, new JSONObject(answers.get(3).getMessage()).getInt("total"));
		JSONObject done = new JSONObject(answers.get(answers.size() - 1).getMessage());
		assertTrue(done.getBoolean("done"));
		Map<String, JSONObject> steps = byName(done.getJSONArray("files"), "name");
		assertEquals(5, steps.size());
		for (String name : new String[] { "backup_1.zip", "backup_2.zip", "backup_3.zip", "notes.db" })
			assertEquals(name, 2, steps.get(name).getInt("step"));
		assertEquals(ICloud.StepNoSync, steps.get("backup_5.zip").getInt("step"));

		// A downloaded file takes the cloud's saved time as its modification time.
		assertEquals("two v2@" + (T + 60000), local("backup_2.zip"));
		assertEquals("three@" + T, local("backup_3.zip"));
		Map<String, String> cloud = cloud();
		assertEquals("local one v2@" + (T + 60000), cloud.get("backup_1.zip"));
		assertEquals("db@" + T, cloud.get("notes.db"));
		// backup_1, 2, 3, 5, other.txt and the uploaded notes.db.
		assertEquals(6, cloud.size());

		// A second sync finds every pair with equal times, so each file is skipped and the cloud
		// is unchanged.
		answers = sync(notes);
		done = new JSONObject(answers.get(answers.size() - 1).getMessage());
		for (int i = 0; i < done.getJSONArray("files").length(); i++)
			assertEquals(ICloud.StepNoSync, done.getJSONArray("files").getJSONObject(i).getInt("step"));
		assertEquals(cloud, cloud());
	}

	@Test
	public void testSynchListsAndRemovesBackups() throws Exception {
		// testSynch works on the external files dir, not the backups folder.
		File root = app.getExternalFilesDir(null);
		Files.write(new File(root, "backup_7.zip").toPath(), new byte[] { 7 });
		Files.write(new File(root, "misc.txt").toPath(), new byte[] { 1 });
		json("fileList", false);
		cloudFile("backup_8.zip", "8", T);
		cloudFile("autoBackup1", "a", T);

		JSONObject test = json("testSynch", jo("test", "test"));
		// "test" lists every local file, misc.txt included, and both cloud files.
		assertEquals(byName(test.getJSONArray("local"), "name").keySet(), new java.util.HashSet<String>(java.util.Arrays.asList("backup_7.zip", "misc.txt")));
		assertEquals(2, test.getJSONArray("cloud").length());

		JSONObject removel = json("testSynch", jo("test", "removel"));
		// "removel" deletes only local backup_ files, reporting rc true; misc.txt stays.
		assertEquals(true, byName(removel.getJSONArray("local"), "name").get("backup_7.zip").getBoolean("rc"));
		assertTrue(!new File(root, "backup_7.zip").exists() && new File(root, "misc.txt").exists());

		JSONObject removec = json("testSynch", jo("test", "removec"));
		assertEquals(2, removec.getJSONArray("cloud").length());
		// "removec" removes every cloud file, each listed with its saved time formatted by
		// BaseUtil.getDateTimeString.
		assertEquals(BaseUtil.getDateTimeString(T), byName(removec.getJSONArray("cloud"), "name").get("backup_8.zip").getString("time"));
		assertTrue(cloud().isEmpty());

		Files.write(new File(root, "backup_9.zip").toPath(), new byte[] { 9 });
		cloudFile("backup_9.zip", "9", T);
		// "remove" clears both sides.
		JSONObject remove = json("testSynch", jo("test", "remove"));
		assertEquals(1, remove.getJSONArray("cloud").length());
		assertTrue(!new File(root, "backup_9.zip").exists() && cloud().isEmpty());
		cloudFile("notes.txt", "n", T);
		assertEquals(1, json("testSynch", jo("test", "removec")).getJSONArray("cloud").length());
	}

	@Test
	public void callsWaitingForTheConnectionAreEachAnswered() throws Exception {
		// Started without waiting; the loop below lasts until the client has connected.
		Page.Answers list = exec("fileList", false);
		for (int i = 0; i < 500 && !plugin().getGoogleApiClient().isConnected(); i++)
			Thread.sleep(10);
		Page.Answers versions = exec("getBackupVerion", jo("path", dir.getAbsolutePath(), "sync", true));
		// the second call has taken the first one's place before the connection comes
		for (int i = 0; i < 500 && plugin().mCallbackContext != versions; i++)
			Thread.sleep(10);
		// The displaced first call is still answered, with ERROR, while the second call gets its
		// OK.
		assertEquals(ERROR, CommonPluginTest.first(list).getStatus());
		assertEquals(OK, CommonPluginTest.first(versions).getStatus());
	}

	@Test
	public void aReconnectRunsNoActionAgain() throws Exception {
		json("fileList", false);
		json("uploadFile", jo("path", file("a.txt", "alpha", T).getAbsolutePath()));
		// A suspension followed by onConnected stands in for a reconnect; idling for about a
		// second lets any action it might rerun finish.
		plugin().onConnectionSuspended(1);
		plugin().onConnected(null);
		for (int i = 0; i < 100; i++) {
			Page.idle();
			Thread.sleep(10);
		}
		GoogleApiClient client = plugin().getGoogleApiClient();
		int copies = 0;
		for (com.google.android.gms.drive.Metadata m : await(Drive.DriveApi.getRootFolder(client).listChildren(client)).getMetadataBuffer())
			if (m.getTitle().equals("a.txt"))
				copies++;
		// Only one a.txt in the root: the earlier upload was not run again.
		assertEquals(1, copies);
	}
}
