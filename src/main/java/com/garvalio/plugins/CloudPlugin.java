/*
 * A Cordova plugin that serves JavaScript calls for cloud backups on Google Drive through a
 * GoogleApiClient that initialize builds once. execute saves the callback and action, and each
 * per-action method copies its arguments into fields before calling testConnect. When the client
 * is not connected, or the backup folder is not yet cached, the work is deferred: onConnected or
 * GetBackupFolder later replays the saved action through process, which reads those fields back.
 * Every result, whether from the plugin or its Runner helpers, goes to the callback of the latest
 * execute call through okCallback or errorCallback.
 */
package com.garvalio.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.garvalio.util.Action;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.FileUtil;
import com.garvalio.util.Name;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudPlugin extends BasePlugin implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ICloud, ICloudAdapter {

	/**
	 * Builds Drive metadata for a file: the given title plus the shared CommonMimeType constant.
	 */
	public static MetadataChangeSet getFileMCS(String filename) {
		return new MetadataChangeSet.Builder().setMimeType(CommonMimeType)
				.setTitle(filename).build();
	}

	/**
	 * Builds Drive metadata for a folder with the given title, marked as starred.
	 */
	public static MetadataChangeSet getFloderMCS(String foldername) {
		return new MetadataChangeSet.Builder()
				.setMimeType(FolderMimeType).setTitle(foldername)
				.setStarred(true).build();
	}

	/**
	 * putOpt adds nothing when the name or the data is null, so the result can be an empty object.
	 * A JSONException, such as one from a non-finite number, is logged and null is returned.
	 */
	public static JSONObject jo(String name, Object data) {
		JSONObject jo;
		try {
			jo = new JSONObject().putOpt(name, data);
		}
		catch (Exception ex) {
			error(ex);
			jo = null;
		}
		return jo;
	}

	public static void error(Throwable e) {
		error(e, null);
	}

	/**
	 * The message is the formatted text, if any, followed by the exception. error(e) passes no
	 * format, so only ",Exception:..." is logged. Any throwable raised while formatting or logging
	 * is swallowed, so logging never fails the caller.
	 */
	public static void error(Throwable e, String fmt, Object... args) {
		try {
			StringBuilder sb = new StringBuilder();
			if (fmt != null)
				sb.append(BaseUtil.fmt(fmt, args));
			if (e != null)
				sb.append(",Exception:").append(e);
			Log.e(TAG, sb.toString());
		}
		catch (Throwable ex) {
		}
	}

	public static void error(String fmt, Object... args) {
		Log.e(TAG, BaseUtil.fmt(fmt, args));
	}

	public static void debug(String fmt, Object... args) {
		Log.d(TAG, BaseUtil.fmt(fmt, args));
	}

	public static void info(String fmt, Object... args) {
		Log.i(TAG, BaseUtil.fmt(fmt, args));
	}

	public static void warn(String fmt, Object... args) {
		Log.w(TAG, BaseUtil.fmt(fmt, args));
	}

	public static List<File> listBackupFile(Context ctx, String path) {
		// listFiles returns null when the directory is missing or unreadable; that case yields an
		// empty list. The filter keeps only backup names that sit directly in this directory.
		final File dirFile = new File(FileUtil.getFilePath(ctx, path));
		File[] farr = dirFile.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return BaseUtil.equals(dirFile, dir) && CloudPlugin.isBackupName(filename);
			}
		});
		List<File> lst = new ArrayList<File>();
		if (farr != null && farr.length > 0)
			lst.addAll(BaseUtil.asList(farr));
		return lst;
	}

	public static boolean isBackupName(String name) {
		// The check ignores case, so "Backup_7.ZIP" passes while null, empty or "backup_7.tar"
		// fail.
		String sn = BaseUtil.isEmpty(name) ? null : name.toLowerCase();
		return sn != null && sn.startsWith("backup_") && sn.endsWith(".zip");
	}

	// 文件类型，备份，旧备份，图片
	public static String getFileType(String name) {
		// Only the part before the first slash is classified, so "backup_1.zip/extra" gives
		// "backup". The autoBackup test looks at the whole name and is case-sensitive. A name
		// matching none of the rules returns null, and a null name throws.
		int slash = name.indexOf("/");
		String path = name;
		if (slash >= 0)
			path = name.substring(0, slash);
		String lower = path.toLowerCase();
		String type = null;
		if (lower.startsWith("backup_") && lower.endsWith(".zip"))
			type = "backup";
		else if (name.startsWith("autoBackup"))
			type = "oldbak";
		else {
			for (int i = 0; i < ValidNames.length; i++) {
				if (path.equalsIgnoreCase(ValidNames[i])) {
					type = "image";
					break;
				}
			}
		}
		return type;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The client is built only once per plugin instance, so a later initialize keeps the
		// existing client and its callbacks.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(cordova.getActivity())
					.addApi(Drive.API).addScope(Drive.SCOPE_FILE)
					.addScope(Drive.SCOPE_APPFOLDER)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}
		info("Plugin initialized");
	}

	@Override
	public DriveFolder getBackupFolder() {
		return backupFolder;
	}

	@Override
	public DriveFolder getDriveFolder(boolean appFolder) {
		// Chooses the app's private app folder or the user's root folder.
		return appFolder ? Drive.DriveApi.getAppFolder(mGoogleApiClient) : Drive.DriveApi
				.getRootFolder(mGoogleApiClient);
	}

	@Override
	public boolean okCallback(CloudBaseAction runner, JSONObject... datas) {
		// The runner is ignored; every result goes to the callback saved by the latest execute.
		return okCallback(mCallbackContext, datas);
	}

	public boolean okCallback(JSONObject... datas) {
		return okCallback(mCallbackContext, datas);
	}

	@Override
	public boolean errorCallback(CloudBaseAction runner, String fmt, Object... args) {
		return errorCallback(mCallbackContext, fmt, args);
	}

	public boolean errorCallback(String fmt, Object... args) {
		return errorCallback(mCallbackContext, fmt, args);
	}

	@Override
	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	@Override
	public InputStream getInputStream(Uri uri) throws FileNotFoundException {
		// Opens the stream through the activity's ContentResolver and throws FileNotFoundException
		// when the uri cannot be opened.
		return cordova.getActivity().getContentResolver().openInputStream(uri);
	}

	protected boolean keepCallbackResult(JSONObject... datas) {
		return keepCallbackResult(mCallbackContext, datas);
	}

	/**
	 * With no data the result is a bare OK, with one object it is that object, and with several
	 * they are combined by BaseUtil.translateJSONArray. It always returns true, and a failed send
	 * is only logged.
	 */
	protected boolean okCallback(CallbackContext callbackContext, JSONObject... datas) {
		try {
			if (datas != null && datas.length > 0) {
				if (datas.length == 1)
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.OK, datas[0]));
				else
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.OK, BaseUtil.translateJSONArray(datas)));
			}
			else
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.OK));
		}
		catch (Exception ex) {
			error(ex);
		}
		return true;
	}

	protected boolean errorCallback(CallbackContext callbackContext, String fmt,
			Object... args) {
		try {
			// The message is formatted once for the error result and logged again with an
			// "errorCallback:" prefix.
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, BaseUtil.fmt(fmt, args)));
			warn(BaseUtil.append("errorCallback:", fmt), args);
		}
		catch (Exception ex) {
			error(ex);
		}
		return true;
	}

	/**
	 * Callback of the latest execute; every deferred result is sent here.
	 */
	protected CallbackContext mCallbackContext;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * The action waiting for a connection or for the backup folder lookup; null when nothing is
	 * pending.
	 */
	private Action mAction = null;
	/**
	 * The fields from here through test hold the parsed arguments of the latest call, so process
	 * can replay it after connecting.
	 */
	protected boolean appFolder;
	protected boolean listOfFiles;
	private String fileid;
	String path;
	/**
	 * Cached once found or created. While it is null, testConnect starts a folder lookup before
	 * any action runs.
	 */
	DriveFolder backupFolder;
	private JSONArray files;
	protected boolean progress;
	String test;

	protected boolean okCallback(CallbackContext callbackContext, String name,
			Object data) {
		return okCallback(callbackContext, jo(name, data));
	}

	@Override
	public boolean execute(Action action, JSONArray args,
			CallbackContext callbackContext) {
		boolean ok = true;
		try {
			// The callback and action are stored before dispatch, because connection and folder
			// lookups finish asynchronously and answer through these fields. A call still waiting
			// there is answered first, since this one takes its place.
			if (mAction != null && !mCallbackContext.isFinished())
				errorCallback(mCallbackContext, "%s replaced by %s", mAction, action);
			mCallbackContext = callbackContext;
			mAction = action;
			// Each handler parses its arguments into fields first, so a call deferred by
			// testConnect can later be run by process from those fields.
			switch (action) {
				case requestSync:
					ok = requestSync(args, callbackContext);
					break;
				case uploadFile:
					ok = uploadFile(args, callbackContext);
					break;
				case downloadFile:
					ok = downloadFile(args, callbackContext);
					break;
				case fileList:
					ok = fileList(args, callbackContext);
					break;
				case deleteFile:
					ok = deleteFile(args, callbackContext);
					break;
				case getBackupVerion:
					ok = getBackupVerion(args, callbackContext);
					break;
				case syncToCloud:
					ok = syncToCloud(args, callbackContext);
					break;
				case testSynch:
					ok = testSynch(args, callbackContext);
					break;
				default:
					ok = error(callbackContext, PluginResult.Status.INVALID_ACTION);
					break;
			}
		}
		catch (Exception ex) {
			// An exception from any handler, such as a missing JSON argument, is turned into an
			// error result for this call.
			ok = error(callbackContext, ex);
		}
		return ok;
	}

	protected boolean testConnect() {
		// There are three outcomes. If not connected, it starts connecting and returns false,
		// leaving mAction for onConnected. If connected without a folder, GetBackupFolder takes
		// over the action and it returns false. If connected with a folder, it returns true.
		final boolean b = mGoogleApiClient.isConnected();
		if (!b) {
			info("no contected");
			mGoogleApiClient.connect();
		}
		else if (backupFolder == null) {
			new GetBackupFolder(mAction);
			return false;
		}
		else
			// The caller runs the action now, so it no longer waits for the connection.
			mAction = null;

		return b;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code matches the one passed to startResolutionForResult in onConnectionFailed.
		// Any other code, or a cancelled resolution, reports an auth error to the current
		// callback.
		if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK) {

			final boolean b = mGoogleApiClient.isConnected();
			info("onActivityResult ok:%d,%d,connected[%s]action[%s]", requestCode,
					resultCode, b, mAction);
			// The action is captured first because testConnect clears mAction when it returns
			// true.
			Action action = mAction;
			// When testConnect returns false, the connection or the folder lookup runs the action
			// later.
			if (testConnect() && action != null) {
				process(action);
			}
		}
		else {
			warn("onActivityResult fail:%d,%d", requestCode, resultCode);
			// The error result carries auth:true next to the message, so it is distinct from
			// ordinary failures.
			JSONObject jo = new JSONObject();
			put(jo, "auth", true).put(jo, "message", "user cancelled authorization");
			mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, jo));
		}
	}

	/**
	 * Sets a key while ignoring JSON errors, and returns this plugin so calls can chain as in
	 * onActivityResult.
	 */
	public CloudPlugin put(JSONObject jo, String key, Object value) {
		try {
			jo.put(key, value);
		}
		catch (Exception ex) {
		}

		return this;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		info("onConnected.");
		// The folder lookup comes first; GetBackupFolder runs the pending action once the folder
		// is known.
		if (backupFolder == null) {
			new GetBackupFolder(mAction);
		}
		else if (mAction != null) {
			process(mAction);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		info("onConnectionFailed:" + result.toString());
		// Without a resolution, only the Play services error dialog is shown.
		if (!result.hasResolution()) {
			// show the localized error dialog.
			GoogleApiAvailability.getInstance().getErrorDialog(cordova.getActivity(),
					result.getErrorCode(), 0).show();
			return;
		}
		try {
			info("trying to resolve issue...");
			// Registers this plugin for the activity result, so the outcome of the resolution
			// arrives in onActivityResult with REQUEST_CODE_RESOLUTION.
			cordova.setActivityResultCallback(this);
			result.startResolutionForResult(cordova.getActivity(), REQUEST_CODE_RESOLUTION);
		}
		catch (IntentSender.SendIntentException e) {
			error("Exception while starting resolution activity", e);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		info("GoogleApiClient connection suspended");
		// Nothing waits for the connection while connected, so a reconnect replays no action.
		mAction = null;
	}

	/**
	 * Only getBackupVerion is run here, because its failure path still answers with the local
	 * list; it returns true in that case and false for all other actions.
	 */
	boolean errorProcess(Action action) {
		boolean yes = false;
		if (action != null) {
			switch (action) {
				default:
					break;
				case getBackupVerion:
					process(action);
					yes = true;
					break;
			}
		}
		return yes;
	}

	/**
	 * Replays the action from the argument fields stored by its handler. The finally block clears
	 * mAction even when the action throws, and the exception is reported to the current callback.
	 */
	void process(Action action) {
		try {
			switch (action) {
				case requestSync:
					requestSync(listOfFiles);
					break;
				case uploadFile:
					uploadFile(path, appFolder);
					break;
				case downloadFile:
					downloadFile(path, fileid);
					break;
				case fileList:
					fileList(appFolder);
					break;
				case deleteFile:
					deleteFile(fileid);
					break;
				case getBackupVerion:
					getBackupVerion(sync, path);
					break;
				case syncToCloud:
					syncToCloud(files, path, progress);
					break;
				case testSynch:
					testSynch(test);
					break;
				default:
					break;
			}
		}
		catch (Exception ex) {
			errorCallback("%s error[%s]", action, ex);
		}
		finally {
			mAction = null;
		}
	}

	boolean sync;
	protected synchronized boolean downloadFile(JSONArray args, CallbackContext cbc)
			throws JSONException {
		boolean ok = true;
		JSONObject jo = args.getJSONObject(0);
		// The id and path are stored before connecting, so a deferred download reads them back in
		// process.
		fileid = BaseUtil.getString(jo, Name.id);
		path = BaseUtil.getString(jo, Name.path);

		if (testConnect()) {
			// The emptiness check runs only on the connected path; when testConnect returns false,
			// this method returns true.
			if (isOneOfEmpty(path, fileid)) {
				ok = errorCallback(cbc, "one of the parameters is empty");
			}
			else {
				downloadFile(path, fileid);
			}
		}
		return ok;
	}

	protected synchronized boolean uploadFile(JSONArray args, CallbackContext cbc)
			throws JSONException {
		boolean ok = true;
		JSONObject jo = args.getJSONObject(0);
		appFolder = BaseUtil.getBoolean(jo, Name.appFolder, false);
		path = BaseUtil.getString(jo, Name.path);

		if (testConnect()) {
			if (isEmpty(path)) {
				ok = errorCallback(cbc, "one of the parameters is empty");
			}
			else {
				uploadFile(path, appFolder);
			}
		}
		return ok;
	}

	protected synchronized boolean fileList(JSONArray args, CallbackContext cbc)
			throws JSONException {
		// getBoolean throws when the first argument is missing or not a boolean, and execute
		// reports that as an error.
		appFolder = args.getBoolean(0);

		if (testConnect()) {
			fileList(appFolder);
		}
		return true;

	}

	protected synchronized boolean deleteFile(JSONArray args, CallbackContext cbc)
			throws JSONException {
		boolean ok = true;
		fileid = args.getString(0);

		if (testConnect()) {
			if (isEmpty(fileid)) {
				ok = errorCallback(cbc, "one of the parameters is empty");
			}
			else {
				deleteFile(fileid);
			}
		}
		return ok;
	}

	protected synchronized boolean requestSync(JSONArray args, CallbackContext cbc)
			throws JSONException {
		listOfFiles = args.getBoolean(0);
		if (testConnect()) {
			requestSync(listOfFiles);
		}
		return true;
	}

	protected synchronized boolean testSynch(JSONArray args, CallbackContext cbc)
			throws JSONException {
		JSONObject jo = args.getJSONObject(0);
		test = BaseUtil.getString(jo, Name.test);
		if (!BaseUtil.isEmpty(test)) {
			if (testConnect()) {

				testSynch(test);
			}
		}

		return true;
	}

	protected synchronized boolean getBackupVerion(JSONArray args, CallbackContext cbc)
			throws JSONException {
		JSONObject jo = args.getJSONObject(0);
		sync = BaseUtil.getBoolean(jo, Name.sync, false);
		path = BaseUtil.getString(jo, Name.path);

		// Without sync only the local files are listed, so no Drive connection is needed.
		if (!sync || testConnect())
			getBackupVerion(sync, path);
		return true;
	}

	// 合并本地与云端备份列表，本地文件较新时忽略云端同名备份
	protected List<JSONObject> getBackupList(List<File> lst,
			MetadataBuffer flist) {
		// Local names go in first, once each. A cloud entry with a backup name is added with its
		// Drive id unless the same name is local and the local copy is newer. For example, local
		// backup_a.zip modified at 2000 and cloud at 1500 gives only the local entry, while cloud
		// at 2500 gives both entries. A second cloud entry with the same title finds a String in
		// the map and is skipped. Errors on single entries are ignored.
		List<JSONObject> rlst = new ArrayList<JSONObject>();
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jo;
			if (lst != null)
				for (File f : lst) {
					try {
						String name = f.getName();
						if (map.get(name) == null) {
							map.put(name, f);
							jo = new JSONObject().put("name", name);
							rlst.add(jo);
						}
					}
					catch (Exception ex) {
					}
				}
			if (flist == null)
				return rlst;
			for (Metadata m : flist) {
				try {
					String name = m.getTitle();
					if (isBackupName(name)) {
						Object o = map.get(name);
						if (o != null) {
							if (!(o instanceof File))
								continue;
							final File f = (File) o;
							final long fmtm = f.lastModified();
							final long fctm = FileAction.getCloudTime(m);
							if (fmtm > fctm)
								continue;
						}
						map.put(name, name);
						String id = m.getDriveId().toString();
						jo = new JSONObject().put("name", name).put("id", id);
						rlst.add(jo);
					}
				}
				catch (Exception ex) {
				}
			}
		}
		catch (Exception ex) {
			error("append MetadataBuffer error[%s]", ex);
		}

		return rlst;
	}

	protected void getBackupVerion(List<File> lst, MetadataBuffer lstMetadata) {
		// okCallback always runs; if building the list failed, the result lacks "files".
		JSONObject result = new JSONObject();
		try {

			List<JSONObject> jlst = getBackupList(lst, lstMetadata);
			result.put("files", new JSONArray(jlst));
		}
		catch (Exception ex) {
			error("getBackupVerion error[%s]", ex);
		}
		okCallback(result);
	}

	protected void testSynch(String test) {
		new CloudTester(this, test);
	}

	protected void getBackupVerion(boolean sync, String path) {
		// The local list is built first, so the plain answer, the Drive answer and the failure
		// fallback all share it.
		final List<File> lst = listBackupFile(getActivity(), path);
		if (!sync) {
			getBackupVerion(lst, null);
		}
		else {
			new Runner() {
				@Override
				protected boolean errorCallback(String fmt, Object... args) {
					CloudPlugin.this.getBackupVerion(lst, null);
					return true;
				}

				@Override
				protected void _realList(MetadataBuffer lstMetadata)
						throws JSONException {

					CloudPlugin.this.getBackupVerion(lst, lstMetadata);
				}
			}.listBackupChildren();
		}
	}

	protected synchronized boolean syncToCloud(JSONArray args, CallbackContext cbc)
			throws JSONException {
		JSONObject jo = args.optJSONObject(0);

		// A missing or non-array "files" value becomes an empty array, and progress defaults to
		// true.
		if ((files = BaseUtil.getJSONArray(jo, Name.files)) == null)
			files = new JSONArray();

		path = BaseUtil.getString(jo, Name.path);
		progress = BaseUtil.getBoolean(jo, Name.progress, true);

		if (testConnect()) {
			syncToCloud(files, path, progress);
		}
		return true;
	}

	protected void downloadFile(String path, String fileid) {
		new Runner().download(path, fileid);
	}

	protected void uploadFile(String path, boolean appFolder) {
		new Runner().upload(path, appFolder);
	}

	protected void fileList(boolean appFolder) {
		new Runner().list(appFolder);
	}

	protected void deleteFile(String fileid) {
		new Runner().delete(fileid);
	}

	protected void requestSync(boolean listOfFiles) {
		new Runner().requestSync(listOfFiles);
	}

	protected void syncToCloud(JSONArray jarr, String path, boolean progress) {
		// The upload work is handed to a new CloudSync bound to this plugin.
		CloudSync cs = new CloudSync(this);
		cs.startSync(jarr, path, progress);
	}

	/**
	 * A CloudAction whose adapter is this plugin, so its folder access, streams and callbacks go
	 * through the plugin's shared client and current callback.
	 */
	class Runner extends CloudAction {

		@Override
		public ICloudAdapter adapter() {
			return CloudPlugin.this;
		}

	}

	class GetBackupFolder extends Runner {
		Action action;

		public GetBackupFolder(Action action) {
			super();
			this.action = action;
			// Takes ownership of the pending action and clears mAction, so onConnected does not
			// replay it as well. The listing starts at once.
			CloudPlugin.this.mAction = null;
			listRootChildren();
		}

		@Override
		protected void _realList(MetadataBuffer flist) throws JSONException {
			// The first folder whose title matches BackupFolder, ignoring case, is cached. An
			// error on one entry is logged and the scan goes on.
			for (Metadata m : flist) {
				try {
					if (!m.isFolder())
						continue;
					String name = m.getTitle();
					if (BackupFolder.equalsIgnoreCase(name)) {
						CloudPlugin.this.backupFolder = m.getDriveId().asDriveFolder();
						break;
					}
				}
				catch (Exception ex) {
					CloudPlugin.error("##GetBackupFolder list error:%s", ex);
				}
			}
			if (CloudPlugin.this.backupFolder == null) {
				CloudPlugin.debug("##GetBackupFolder no backupFolder exists,action[%s]", action);
				// onResult counts the listing after this returns, so -1 brings the folder's result
				// to onFirst.
				callTime = -1;
				// The new folder arrives in realCreateFolder, which then runs the action.
				createFolder(BackupFolder, false);
				return;
			}
			else if (action != null) {
				CloudPlugin.debug("##GetBackupFolder got it in list,action[%s]", action);
				CloudPlugin.this.process(action);
				// Clearing the action keeps a later callback on this runner from running it a
				// second time.
				action = null;
			}
		}

		@Override
		protected boolean okCallback(JSONObject... datas) {
			// Results of the lookup itself are only logged and never reach the JavaScript
			// callback.
			CloudPlugin.error("##GetBackupFolder can't call back here");
			return true;
		}

		@Override
		protected boolean errorCallback(String fmt, Object... args) {
			String prefix = BaseUtil.fmt("##GetBackupFolder errorCallback,action[%s]->", action);
			CloudPlugin.error(BaseUtil.append(prefix, fmt), args);
			if (action != null) {
				CloudPlugin.this.process(action);
				action = null;
			}
			return true;
		}

		@Override
		protected void realCreateFolder(DriveFolder df) {
			CloudPlugin.debug("##GetBackupFolder got it in createFolder,action[%s]", action);
			// Caches the newly created folder, so later testConnect calls skip the lookup.
			CloudPlugin.this.backupFolder = df;
			if (action != null) {
				CloudPlugin.this.process(action);
				action = null;
			}
		}
	}

}
