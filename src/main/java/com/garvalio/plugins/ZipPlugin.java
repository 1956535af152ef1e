/*
 * Exposes one shared zip archive to Cordova JavaScript calls. execute routes each known action to
 * a handler that works on the zip field, and any thrown error becomes an error callback. Opening
 * or creating an archive either resolves a name straight to a Uri, or launches the system document
 * picker, whose answer arrives in onActivityResult and is handled on the Cordova thread pool. An
 * archive must be open before the per-file actions, which otherwise report "Zip not open".
 * closeZip can process a batch of files before closing, and it clears the field.
 */
package com.garvalio.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.garvalio.util.Action;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.FileUtil;
import com.garvalio.util.Name;
import com.garvalio.util.Zip;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipPlugin extends BasePlugin {
	static final String LOG_TAG = ZipPlugin.class.getSimpleName();
	/**
	 * The current archive, shared by every handler; _createZip closes and replaces it, and
	 * closeZip sets it to null.
	 */
	Zip zip;
	/**
	 * Holds the callback of the pending picker call so onActivityResult can answer it; a second
	 * picker call before the first returns overwrites it.
	 */
	CallbackContext zipCallbackContext;
	/**
	 * Request codes tell a create-document result from an open-document result; onActivityResult
	 * ignores any other code.
	 */
	private static final int READ_REQUEST_CODE = 42;
	private static final int WRITE_REQUEST_CODE = 43;
	@Override
	public synchronized boolean execute(Action action, JSONArray args, final CallbackContext callbackContext) {
		boolean result = true;
		try {
			switch (action) {
				// The two flags are (create, direct): create makes a new archive instead of
				// opening one, and direct skips the picker.
				case directCreateZip: result = createZip(args, callbackContext, true, true); break;
				case directOpenZip: result = createZip(args, callbackContext, false, true); break;
				case createZip: result = createZip(args, callbackContext, true, false); break;
				case openZip: result = createZip(args, callbackContext, false, false); break;
				case closeZip: result = closeZip(args, callbackContext); break;
				case addFile: result =  addFile(args, callbackContext); break;
				case zipFile: result = zipFile(args, callbackContext); break;
				case unzipFile: result = unzipFile(args, callbackContext); break;
				case listFiles: result = listFiles(args, callbackContext); break;
				case getFileContent: result = getFileContent(args, callbackContext); break;
				// An unrecognised action leaves result true and sends no callback.
				default: break;
			}
		} catch (Throwable e) {
			result = error(callbackContext, e);
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Read into a local before the thread-pool hop, so a later createZip that replaces the
		// field does not redirect this answer.
		final CallbackContext callbackContext  = zipCallbackContext;
		try{
			if (resultCode == Activity.RESULT_OK) {
				final Uri uri = resultData.getData();
				final boolean create = requestCode==WRITE_REQUEST_CODE;
				// A RESULT_OK with an unknown request code sends no callback at all.
				if(requestCode==WRITE_REQUEST_CODE || requestCode==READ_REQUEST_CODE){
					// Opening the archive runs off the calling thread so the picker result handler
					// returns at once.
					cordova.getThreadPool().execute(new Runnable(){
						public void run() { _createZip(callbackContext, uri,create); }
					});
				}
			}else{
				String info = "error";
				if(resultCode==Activity.RESULT_CANCELED) info = "canceled";
				callbackResult(callbackContext, PluginResult.Status.ERROR, info);
			}
		}catch (Throwable e) {
			error(callbackContext, e);
		}
	}

	protected boolean createZip(JSONArray args, CallbackContext callbackContext, boolean create, boolean direct) 
		throws JSONException, IOException{
		JSONObject jsonObject = args.getJSONObject(0);
		boolean result;
		if(direct) result = _autoCreateZip(jsonObject, callbackContext, create);
		else{	
			String title = null,action = null, zipName;
			// The title may be any JSON value; it is turned into a string with toString.
			Object titleObj = BaseUtil.get(jsonObject, Name.title);
			zipName = BaseUtil.getString(jsonObject, Name.zipName);
			if(titleObj!=null) title = titleObj.toString();
			
			int requestCode = create?WRITE_REQUEST_CODE:READ_REQUEST_CODE;
			
			if(create)
				action = Intent.ACTION_CREATE_DOCUMENT;
			else
				action = Intent.ACTION_OPEN_DOCUMENT;
			
			Intent intent = new Intent(action);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			if(title==null) title = create?"chooce a folder":"chooce a file";
			String path = Environment.getExternalStorageDirectory().getPath();
			Uri uri = Uri.parse( path );
			intent.setDataAndType( uri, "*/*" );
			
			// The zip name becomes the suggested document name in the picker.
			intent.putExtra(Intent.EXTRA_TITLE, zipName);
			startActivityForResult(Intent.createChooser(intent, title), requestCode);
			// Stored after the picker is launched; the call gets its answer only later, through
			// onActivityResult.
			zipCallbackContext = callbackContext;
			result = true;
		}
		return result;
	}

	/**
	 * Resolves the name with FileUtil.getUri and opens it at once; this always returns true,
	 * because _createZip reports its own errors.
	 */
	boolean _autoCreateZip(JSONObject jsonObject, CallbackContext callbackContext, boolean create) {
		String zipName = BaseUtil.getString(jsonObject, Name.zipName);
		Uri uri = FileUtil.getUri(zipName);
		_createZip(callbackContext, uri, create);
		return true;
	}

	/**
	 * Closes any open archive first, so only one is ever held. The listener streams kept OK
	 * results of name, count and total, and the final result is the Uri's path.
	 */
	synchronized void _createZip(final CallbackContext callbackContext, Uri uri,final boolean create){
		try{
			if (zip!=null) zip.close();
			Zip.ProgressListener progressListener = new Zip.ProgressListener(){
				public void setProgress(int total, int count, String uriPath) {
					JSONObject obj = getJSON("name", uriPath, "count", count, "total", total);
					keepCallbackResult(callbackContext, PluginResult.Status.OK, obj);
				}
			};
			zip = new Zip(this, uri, create, progressListener);
			callbackResult(callbackContext, PluginResult.Status.OK, uri.getPath());
		}catch (Throwable e) {
			error(callbackContext, e);
		}
	}

	protected boolean closeZip(JSONArray args, CallbackContext callbackContext) throws JSONException {

		JSONObject jsonObject = args.getJSONObject(0);
		JSONObject files = BaseUtil.getJSONObject(jsonObject, Name.files);
		if(zip!=null){
			// The files map is processed before close so the archive is still open for it.
			if(files!=null) zipOrUnzip(files, callbackContext);
			zip.close();
		}
		// Cleared even when nothing was open, so closeZip always reports "closed".
		zip = null;
		return callbackResult(callbackContext, PluginResult.Status.OK, "closed");
	}

	/**
	 * Each key is passed as the second argument and its value as the first, to zipFile or
	 * unzipFile depending on zip.write. A failing entry is logged and reported in its own progress
	 * object, and the loop goes on to the next entry.
	 */
	public void zipOrUnzip(JSONObject files, CallbackContext callbackContext) {
		try{
			String path = null, uriPath = null, error = null;
			// Floats, so progress is sent as decimals: with 3 entries, count goes 1.0, 2.0, 3.0
			// against a total of 3.0.
			float length = files.length(), count = 0;
			Iterator<String> it = files.keys();
			Map<String,String> zipMap = new HashMap<>();
			while (it.hasNext()) {
				// Reset on each pass so an earlier failure is not reported again for later
				// entries.
				error = null;
				try {
					uriPath = it.next();
					path = files.optString(uriPath);
					count++;
					// An entry with an empty key or value is skipped but still counted and
					// reported.
					if (!BaseUtil.isOneOfEmpty(uriPath, path)) {
						if(zip.write){
							// zipMap is keyed by value, so {"a":"x","b":"x"} zips "x" once, for
							// "a", and only logs it for "b".
							if (zipMap.get(path) == null) zip.zipFile(path, uriPath);
							else BaseUtil.info("ZipFile[%s] exists !!", path);
							zipMap.put(path, uriPath);
						}else
							zip.unzipFile(path, uriPath);
					}
				} catch (Exception e) {
					BaseUtil.error("zipFiles at[%s,%s]error[%s]",path,uriPath,e);
					error = e.toString();
				}
				
				// Sent for every entry, including skipped and failed ones.
				JSONObject obj = getJSON("name", path, "path", uriPath, "count", count, "total",length, "error", error);
				keepCallbackResult(callbackContext, PluginResult.Status.OK, obj);
			}
		}catch (Exception e) {
			// A failure outside a single entry is only logged; no callback is sent, and closeZip
			// still goes on to close the archive.
			BaseUtil.error("zipFiles error[%s]",e);
		}
	}

	protected boolean addFile(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException {
		boolean result;
		if(zip == null) result = callbackResult(callbackContext, PluginResult.Status.ERROR, "Zip not open");
		else{
			JSONObject jsonObject = args.getJSONObject(0);
			String name = BaseUtil.getString(jsonObject, Name.name);
			String content = BaseUtil.getString(jsonObject, Name.content);
			// Writes the given string content under the given name in the open archive.
			zip.addFile(name, content);
			result = callbackResult(callbackContext, PluginResult.Status.OK);
		}
		return result;
	}

	protected boolean zipFile(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException {
		boolean result;
		if(zip == null) result = callbackResult(callbackContext, PluginResult.Status.ERROR, "Zip not open");
		else{
			JSONObject jsonObject = args.getJSONObject(0);
			String name = BaseUtil.getString(jsonObject, Name.name);
			String path = BaseUtil.getString(jsonObject, Name.path);
			zip.zipFile(name, path);
			result = callbackResult(callbackContext, PluginResult.Status.OK);
		}
		return result;
	}

	protected boolean unzipFile(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException {
		boolean result;
		if(zip == null) result = callbackResult(callbackContext, PluginResult.Status.ERROR, "Zip not open");
		else{
			JSONObject jsonObject = args.getJSONObject(0);
			String name = BaseUtil.getString(jsonObject, Name.name);
			String path = BaseUtil.getString(jsonObject, Name.path);
			zip.unzipFile(name, path);
			result = callbackResult(callbackContext, PluginResult.Status.OK);
		}
		return result;
	}

	protected boolean listFiles(JSONArray args, CallbackContext callbackContext) throws JSONException {
		if(zip!=null){
			// A null list from the archive is also reported as "Zip not open".
			List<ZipEntry> list = zip.listFiles();
			if(list!=null){
				JSONArray ja = new JSONArray();
				for (ZipEntry ze : list) {
					ja.put(ze.getName());
				}
				Map<String,ZipEntry> map = zip.getMap();
				JSONObject jsonObject = new JSONObject();
				BaseUtil.put(jsonObject, Name.list, ja);
				// The entry map is added only when the archive supplies one; the list of entry
				// names is always sent.
				if(map!=null)BaseUtil.put(jsonObject, Name.map, new JSONObject(map));
				return callbackResult(callbackContext, PluginResult.Status.OK, jsonObject);
			}
		}
		return callbackResult(callbackContext, PluginResult.Status.ERROR, "Zip not open");
	}
	protected boolean getFileContent(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException {
		boolean result;
		if(zip == null) result = callbackResult(callbackContext, PluginResult.Status.ERROR, "Zip not open");
		else{
			JSONObject jsonObject = args.getJSONObject(0);
			String name = BaseUtil.getString(jsonObject, Name.name);
			// The reply echoes the requested name alongside the content read from the archive.
			String content = zip.getFileContent(name);
			JSONObject json = new JSONObject();
			BaseUtil.put(json, Name.name, name);
			BaseUtil.put(json, Name.content, content);
			result = callbackResult(callbackContext, PluginResult.Status.OK, json);
		}
		return result;
	}
	
}
