/*
 * Base class for Cordova plugins. It turns the action-name string from JavaScript into an Action,
 * then runs the subclass's execute(Action, ...) in one of three places: inline, on the UI thread
 * or on Cordova's thread pool. The success, error and keep helpers all end in _callbackResult,
 * which packs their arguments into one PluginResult. Other helpers resolve file paths and MIME
 * types, launch intents with extras, take screenshots of the root view (saved under external
 * Pictures or returned as a JPEG data URI) and build JSON objects.
 */
package com.garvalio.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.garvalio.util.Action;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.FileUtil;
import com.garvalio.util.Name;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.mediacapture.FileHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePlugin extends CordovaPlugin {

	public static final Object KeepIt = new Object();
	
	/**
	 * Returns null instead of throwing when Action.valueOf rejects the name, including null.
	 * execute(String, ...) turns that null into an INVALID_ACTION result.
	 */
	public Action getAction(String actionName) {
		Action act = null;
		try {
			act = Action.valueOf(actionName);
		} catch (Throwable th) {
		}
		return act;
	}

	/**
	 * Stays null while webView is unset, so getPlugin then also gives null rather than failing.
	 */
	public PluginManager getPluginManager() {
		return (webView == null ? null : webView.getPluginManager());
	}

	public CordovaPlugin getPlugin(String pluginName) {
		PluginManager pm = getPluginManager();
		return (pm == null ? null : pm.getPlugin(pluginName));
	}

	/**
	 * When true, execute runs the action on the caller's thread and passes its boolean back to
	 * Cordova. Otherwise the work is queued and true is returned at once.
	 */
	public boolean isSynchronize() {
		return false;
	}

	/**
	 * Stops at the first value BaseUtil.isEmpty accepts; for example ("a", "") gives true at index
	 * 1. With no arguments it returns false.
	 */
	public boolean isOneOfEmpty(final CharSequence... values) {
		boolean r = false;
		for (int i = 0; i < values.length; i++) {
			if (BaseUtil.isEmpty(values[i])) {
				r = true;
				break;
			}
		}		
		return r;
	}

	public boolean isEmpty(final Object value) {
		return BaseUtil.isEmpty(value);
	}

	/**
	 * Read only when isSynchronize is false: true posts to the activity's UI thread, false to
	 * Cordova's thread pool.
	 */
	public boolean isRunOnUI() {
		return false;
	}

	public abstract boolean execute(Action action, JSONArray args,  CallbackContext callbackContext);

	@Override
	public boolean execute(String actionName, JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		// Starts true because in asynchronous mode the action counts as handled now; its result
		// arrives later through callbackContext, and the runner's return value is dropped.
		boolean r = true;
		try {
			final Action action = getAction(actionName);
			if (action == null) {
				// callbackResult always returns true, so an unknown action still reports true
				// after sending INVALID_ACTION.
				r = callbackResult(callbackContext, PluginResult.Status.INVALID_ACTION);
			} else
			if (isSynchronize()) {
				r = execute(action, args, callbackContext);
			} else {
				final JSONArray _args = args;
				Runnable runner = new Runnable() {
					public void run() {
						execute(action, _args, callbackContext);
					}
				};
				if (isRunOnUI()) {
					cordova.getActivity().runOnUiThread(runner);
				} else {
					cordova.getThreadPool().execute(runner);
				}
			}
		} catch (Exception ex) {
			// Only exceptions thrown while dispatching are logged here; one thrown inside the
			// queued runner happens on another thread.
			BaseUtil.error(ex, "%s.execute(%s)", this.getClass().getSimpleName(), actionName);
		}
		return r;
	}

	public boolean error(CallbackContext callbackContext, Throwable ex) {
		// A null throwable still yields an ERROR result, with a fixed message.
		String message = (ex == null ? "unknow error" : ex.getMessage());
		if (ex != null) {
			ex.printStackTrace();
		}
		return callbackResult(callbackContext, PluginResult.Status.ERROR, message);
	}

	/**
	 * Sends an ERROR whose payload is one JSON object holding the code and message under the
	 * Name.rc and Name.message keys.
	 */
	public boolean error(CallbackContext callbackContext, int rc, String message) {
		JSONObject jo = new JSONObject();
		BaseUtil.put(jo, Name.rc, rc);
		BaseUtil.put(jo, Name.message, message);
		return callbackResult(callbackContext, PluginResult.Status.ERROR, jo);
	}

	public boolean error(CallbackContext callbackContext, Object... msgs) {
		return callbackResult(callbackContext, PluginResult.Status.ERROR, msgs);
	}

	public boolean success(CallbackContext callbackContext, Object... msgs) {
		return callbackResult(callbackContext, PluginResult.Status.OK, msgs);
	}

	/**
	 * Keeps the callback open so further results can be sent later on the same context.
	 */
	public boolean successAndKeep(CallbackContext callbackContext, Object... msgs) {
		return keepCallbackResult(callbackContext, PluginResult.Status.OK, msgs);
	}

	protected boolean keepCallbackResult(CallbackContext callbackContext, Object... msgs) {
		return _callbackResult(callbackContext, PluginResult.Status.OK, true, msgs);
	}

	protected boolean keepCallbackResult(CallbackContext callbackContext, PluginResult.Status status, Object... msgs) {
		return _callbackResult(callbackContext, status, true, msgs);
	}

	protected boolean callbackResult(CallbackContext callbackContext, PluginResult.Status status, Object... msgs) {
		return _callbackResult(callbackContext, status, false, msgs);
	}

	/**
	 * Packing rule: no messages send only the status; one JSONObject or JSONArray goes as is; any
	 * other single value goes as its string, with null sent as ""; two or more go as a JSONArray.
	 * For example, success(ctx, "a", 1) sends ["a",1].
	 */
	protected boolean _callbackResult(CallbackContext callbackContext, PluginResult.Status status, boolean keep,
			Object... msgs) {
		try {
			int length = (msgs == null ? 0 : msgs.length);
			PluginResult pr = null;
			if (length <= 0) {
				pr = new PluginResult(status);
			} else
			if (length == 1) {
				if (msgs[0] instanceof JSONObject) {
					pr = new PluginResult(status, (JSONObject)msgs[0]);
				} else
				if (msgs[0] instanceof JSONArray) {
					pr = new PluginResult(status, (JSONArray)msgs[0]);
				} else {
					pr = new PluginResult(status, (msgs[0] == null ? "" : msgs[0].toString()));
				}
			} else {
				pr = new PluginResult(status, new JSONArray(Arrays.asList(msgs)));
			}
			if (keep) {
				pr.setKeepCallback(true);
			}
			callbackContext.sendPluginResult(pr);
		} catch (Throwable th) {
			// Send failures are only logged, and true is returned regardless.
			BaseUtil.error(th);
		}
		return true;
	}

	protected String getFilePath(String uriString) {
		return FileUtil.getFilePath(cordova.getActivity(), uriString);
	}

	protected File getFile(String uriString) {
		String path = FileUtil.getFilePath(cordova.getActivity(), uriString);
		return new File(path);
	}

	/**
	 * Uses FileUtil.getSmartFilePath for a parsed Uri, unlike the string overloads above, which
	 * use getFilePath.
	 */
	protected String getFilePath(Uri uri) {
		return FileUtil.getSmartFilePath(cordova.getActivity(), uri);
	}

	protected String getMimeType(Uri uri) {
		// Falls back to text/plain whenever FileHelper throws.
		String mimeType = "text/plain";
		try {
			mimeType = FileHelper.getMimeType(uri, cordova);
		} catch (Throwable ex) {
		}
		return mimeType;
	}

	protected void startActivity(final String action, final Uri uri, String type, Map<String, String> extras) {
		Intent intent;
		if (uri != null) {
			intent = new Intent(action, uri);
		} else {
			intent = new Intent(action);
		}
		// setDataAndType is used because setting data and type one after the other would clear the
		// first. An empty type is replaced by the type looked up from the URI.
		if (uri != null) {
			if (BaseUtil.isEmpty(type)) {
				type = getMimeType(uri);
			}
			intent.setDataAndType(uri, type);
		} else
		if (!BaseUtil.isEmpty(type)) {
			intent.setType(type);
		}
		// Extras must be non-null. EXTRA_TEXT is read as HTML only when the type is text/html; with
		// no URI and no type it goes as plain text.
		for (String key : extras.keySet()) {
			String value = extras.get(key);
			// With a URI, type may now be the looked-up MIME type, so the HTML check sees that
			// value.
			if (key.equals(Intent.EXTRA_TEXT) && "text/html".equals(type)) {
				intent.putExtra(key, Html.fromHtml(value));
			} else if (key.equals(Intent.EXTRA_STREAM)) {
				CordovaResourceApi resourceApi = webView.getResourceApi();
				// The stream value is parsed into a Uri and remapped through the Cordova resource
				// API before it is attached.
				Uri fileUri = FileUtil.getUri(value);
				intent.putExtra(key, resourceApi.remapUri(fileUri));
			} else if (key.equals(Intent.EXTRA_EMAIL)) {
				// Wrapped in a one-element array because the email extra is read as a String
				// array.
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { value });
			} else {
				intent.putExtra(key, value);
			}
		}
		// Request code 0; results come back to this plugin's onActivityResult.
		cordova.startActivityForResult(this, intent, 0);
	}

	public Activity getActivity() {
		return cordova.getActivity();
	}

	protected void startActivityForResult(Intent intent, int code) {
		cordova.startActivityForResult(this, intent, code);
	}

	/**
	 * to get a web view
	 * @return the engine view as a WebView, or null if it is not one
	 */
	protected WebView getWebView() {
		View view = webView.getView();
		// Cordova's engine view need not be an Android WebView, so other view types give null.
		return (view instanceof WebView ? (WebView)view : null);
	}

	/**
	 * Capture a screenshot
	 * 
	 * @return bitmap
	 */
	@SuppressWarnings("deprecation")
	protected Bitmap getBitmap() {
		View view = webView.getView().getRootView();
		view.setDrawingCacheEnabled(true);
		// The drawing cache is copied before it is turned off, so the returned bitmap stays usable
		// afterwards.
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		return bitmap;
	}

	protected void scanPhoto(String imageFileName) {
		// The broadcast asks the media scanner to index the new file so gallery apps can list it.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(imageFileName);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		cordova.getActivity().sendBroadcast(mediaScanIntent);
	}

	protected void _saveScreenshot(CallbackContext callbackContext, String format, Integer quality, String fileName) {
		try {
			// Only "png" and "jpg" are accepted; PNG always uses quality 100, and JPEG uses the
			// given quality or 100 when it is null.
			if (!format.equals("png") && !format.equals("jpg")) {
				callbackContext.error("format " + format + " not found");
			} else {
				Bitmap bitmap = getBitmap();
				File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
				if (!folder.exists()) {
					folder.mkdirs();
				}
				File f = new File(folder, fileName + "." + format);
				// The canonical check rejects names such as "../x" that would resolve outside
				// Pictures.
				if (!isInsideFolder(folder, f)) {
					callbackContext.error("invalid file name " + fileName);
					return;
				}
				FileOutputStream fos = new FileOutputStream(f);

				if (format.equals("png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				if (format.equals("jpg")) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, (quality!=null ? quality : 100), fos);
				}
				fos.close();

				JSONObject jsonRes = new JSONObject();
				jsonRes.put("filePath", f.getAbsolutePath());
				PluginResult result = new PluginResult(PluginResult.Status.OK, jsonRes);

				// The result carries the absolute path under "filePath" and is sent before the
				// scan request.
				callbackContext.sendPluginResult(result);
				scanPhoto(f.getAbsolutePath());

			}
		} catch (JSONException e) {
			callbackContext.error(e.getMessage());
		} catch (IOException e) {
			callbackContext.error(e.getMessage());
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// The trailing separator stops a sibling such as ".../Pictures2/a.png" from matching the
		// prefix ".../Pictures".
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Arguments are positional: format, quality, fileName. The casts throw if the JSON values have
	 * other types. Capture runs on the UI thread because it reads the view hierarchy.
	 */
	boolean saveScreenshot(final CallbackContext callbackContext, JSONArray args) throws JSONException {

		final String format = (String) args.get(0);
		final Integer quality = (Integer) args.get(1);
		final String fileName = (String) args.get(2);

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				_saveScreenshot(callbackContext, format, quality, fileName);
			}
		});
		return true;
	}

	/**
	 * Compresses in memory, Base64-encodes without line breaks and sends a
	 * "data:image/jpeg;base64," URI under "URI". If compress returns false, nothing is sent.
	 */
	void _getScreenshotAsURI(CallbackContext callbackContext, Integer quality) {
		try {
			Bitmap bitmap = getBitmap();

			ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg_data)) {
				byte[] code = jpeg_data.toByteArray();
				byte[] output = Base64.encode(code, Base64.NO_WRAP);
				String js_out = new String(output);
				js_out = "data:image/jpeg;base64," + js_out;
				JSONObject jsonRes = new JSONObject();
				jsonRes.put("URI", js_out);
				PluginResult result = new PluginResult(PluginResult.Status.OK, jsonRes);
				callbackContext.sendPluginResult(result);
			}
		} catch (JSONException e) {
			callbackContext.error(e.getMessage());
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	boolean getScreenshotAsURI(final CallbackContext callbackContext, JSONArray args) throws JSONException {
		// The only argument is the JPEG quality; the cast throws if it is not an integer.
		final Integer quality = (Integer) args.get(0);
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				_getScreenshotAsURI(callbackContext, quality);
			}
		});
		return true;
	}

	/**
	 * Returns the path as given if it exists; otherwise it tries the camera FileHelper's resolved
	 * path, and gives null if neither exists.
	 */
	public File getExistFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			path = org.apache.cordova.camera.FileHelper.getRealPath(path, cordova);
			File file2 = (path == null ? null : new File(path));
			file = (file2 != null && file2.exists() ? file2 : null);
		}
		return file;
	}

	public String getRealPath(String uri, CordovaInterface cordova) {
		String path = org.apache.cordova.camera.FileHelper.getRealPath(uri, cordova);
		// When the helper cannot resolve it, an absolute path string is used unchanged.
		if (path == null && uri.startsWith("/")) {
			path = uri;
		}
		return path;
	}

	public File getTempDirectoryFile() {
		return FileUtil.getTempDirectoryFile(cordova);
	}

	public String getTempDirectoryPath() {
		return FileUtil.getTempDirectoryPath(cordova);
	}

	/**
	 * Reads alternating key/value pairs; for example ("a", 1, "b", null, "c") gives {"a":1}.
	 * Non-text keys, null values and an odd trailing argument are skipped. Fewer than two
	 * arguments give null.
	 */
	public JSONObject getJSON(Object... args) {
		if (args == null || args.length < 2) {
			return null;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		for (int i = 0; i < args.length - 1; i += 2) {
			if (args[i] instanceof CharSequence) {
				if (args[i + 1] != null) {
					data.put(args[i].toString(), args[i + 1]);
				}
			}
		}
		return new JSONObject(data);
	}
}
