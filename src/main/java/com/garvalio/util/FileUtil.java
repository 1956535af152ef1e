package com.garvalio.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.camera.FileHelper;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * File and uri helpers of the plugins and the activity; plain paths, file: and content: uris are
 * all accepted where a file is named.
 */
public class FileUtil extends BaseUtil {

	/**
	 * Holds what getFileInfo found: a file path, or only the display name for a content: uri.
	 */
	public static class FileInfo {
		public String path;
	}

	public static File getTempDirectoryFile(Context context) {
		// The temp folder under the cache dir is created when missing, so callers can put files in
		// it directly.
		File dir = new File(context.getCacheDir(), "temp");
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static File getTempDirectoryFile(CordovaInterface cordova) {
		return getTempDirectoryFile(cordova.getActivity());
	}

	public static String getTempDirectoryPath(CordovaInterface cordova) {
		return getTempDirectoryFile(cordova).getAbsolutePath();
	}

	/**
	 * The path of a file: uri, or the display name a content: uri's provider gives; null when
	 * neither is known.
	 */
	public static FileInfo getFileInfo(Context context, Uri uri) {
		FileInfo fi = new FileInfo();
		// The scheme check ignores case, so "CONTENT:" takes this branch too.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
						null, null, null);
				// A null cursor or a cursor with no row leaves path null, so the method returns
				// null.
				if (cursor != null && cursor.moveToFirst())
					fi.path = cursor.getString(0);
			} catch (Exception e) {
				// A failing query is only logged, and the method then returns null.
				error(e, "getFileInfo(%s)", uri);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} else {
			fi.path = uri.getPath();
		}
		// An empty path counts as unknown, the same as null.
		return isEmpty(fi.path) ? null : fi;
	}

	/**
	 * {extension, file name without it}, or null when the name has no extension.
	 */
	public static String[] getFileExtension(String path) {
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// For "/a/b.txt", slash is 2 and dot is 4, giving {"txt", "b"}. The result is null for
		// ".profile" (dot is slash + 1), for names with no dot (-1 <= slash + 1), for "a." and for
		// "/x.d/f".
		if (dot <= slash + 1 || dot == path.length() - 1)
			return null;
		return new String[] { path.substring(dot + 1), path.substring(slash + 1, dot) };
	}

	/**
	 * The file path behind a uri; the uri's own path when nothing better is known.
	 */
	public static String getSmartFilePath(Context context, Uri uri) {
		String path = null;
		try {
			// Any exception from the helper is only logged at debug level, and the uri's own path
			// is used instead.
			path = FileHelper.getRealPathFromURI_API11_And_Above(context, uri);
		} catch (Exception e) {
			debug("getSmartFilePath(%s)[%s]", uri, e);
		}
		return isEmpty(path) ? uri.getPath() : path;
	}

	public static String getPath(Context context, Uri uri) {
		return getSmartFilePath(context, uri);
	}

	public static String getFilePath(Context context, String uriString) {
		return getSmartFilePath(context, getUri(uriString));
	}

	/**
	 * A string with a scheme is parsed as it is; a plain path becomes a file: uri.
	 */
	public static Uri getUri(String uriString) {
		Uri uri = Uri.parse(uriString);
		return isEmpty(uri.getScheme()) ? Uri.fromFile(new File(uriString)) : uri;
	}

	/**
	 * A path that starts with "./" is relative to the page, the assets' www folder.
	 */
	public static InputStream getInputStreamFromUriString(String uriString, CordovaInterface cordova)
			throws IOException {
		// "./img/a.png" opens the asset "www/img/a.png".
		if (uriString.startsWith("./"))
			return cordova.getActivity().getAssets().open(append("www/", uriString.substring(2)));
		return FileHelper.getInputStreamFromUriString(uriString, cordova);
	}

	public static OutputStream getOutputStreamFromUriString(String uriString, CordovaInterface cordova)
			throws IOException {
		return getOutputStream(cordova.getActivity(), getUri(uriString));
	}

	public static OutputStream getOutputStream(Context context, Uri uri) throws IOException {
		// The uri goes through getUri again, so a schemeless path is opened as a file rather than
		// through the resolver.
		uri = getUri(uri.toString());
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return new FileOutputStream(uri.getPath());
		return context.getContentResolver().openOutputStream(uri);
	}

	static InputStream getInputStream(Context context, Uri uri) throws IOException {
		uri = getUri(uri.toString());
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return new FileInputStream(uri.getPath());
		return context.getContentResolver().openInputStream(uri);
	}

	public static byte[] readFile(Context context, Uri uri) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copyFile(getInputStream(context, uri), bos);
		return bos.toByteArray();
	}

	public static void writeFile(Context context, Uri uri, String content, String charset) throws IOException {
		OutputStream os = getOutputStream(context, uri);
		try {
			// The string is encoded with the given charset. The stream is closed even when the
			// write throws.
			os.write(content.getBytes(charset));
		} finally {
			close(os);
		}
	}

	public static boolean deleteFile(Context context, Uri uri) {
		uri = getUri(uri.toString());
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return new File(uri.getPath()).delete();
		// True only when the provider reports at least one deleted row.
		return context.getContentResolver().delete(uri, null, null) > 0;
	}

	public static void writeFile(File file, byte[] data) throws IOException {
		// FileOutputStream truncates an existing file before writing.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
		} finally {
			close(fos);
		}
	}

	/**
	 * Copies the file's bytes to the uri; the file itself is left where it is.
	 */
	public static void moveFile(Context context, File file, Uri uri) throws IOException {
		copyFile(new FileInputStream(file), getOutputStream(context, uri));
	}

	public static JSONArray readJSONArray(File file) throws IOException, JSONException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copyFile(new FileInputStream(file), bos);
		// Decoded as UTF-8, the same charset writeJSONArray writes.
		return new JSONArray(bos.toString(UTF8));
	}

	public static void writeJSONArray(File file, JSONArray ja) throws IOException {
		writeFile(file, ja.toString().getBytes(UTF8));
	}

	/**
	 * Runs the work on the activity's UI thread and waits for it, as WebView calls need.
	 */
	static <T> T runOnUiThread(Activity activity, Callable<T> work) throws Exception {
		// FutureTask.get rethrows anything the work throws, wrapped in an ExecutionException.
		FutureTask<T> task = new FutureTask<T>(work);
		// Activity.runOnUiThread runs the task at once when already on the UI thread, so get does
		// not wait forever there.
		activity.runOnUiThread(task);
		return task.get();
	}

	public static void saveWebArchive(Activity activity, final WebView webView, Uri uri) throws Exception {
		final File file = new File(getTempDirectoryFile(activity), "page.mht");
		// Deleted first so an archive from an earlier call is never copied when this one writes
		// nothing.
		file.delete();
		runOnUiThread(activity, new Callable<Object>() {
			@Override
			public Object call() {
				webView.saveWebArchive(file.getAbsolutePath());
				return null;
			}
		});
		OutputStream os = getOutputStream(activity, uri);
		// The archive is copied only if the WebView wrote it. Otherwise the output is just closed,
		// leaving it empty.
		if (file.exists())
			copyFile(new FileInputStream(file), os);
		else
			close(os);
	}

	public static void saveWebView(Activity activity, final WebView webView, Uri uri) throws Exception {
		Bitmap bitmap = runOnUiThread(activity, new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				// createBitmap throws for a zero width or height, so a view not yet laid out gives
				// a 1x1 bitmap.
				Bitmap b = Bitmap.createBitmap(Math.max(webView.getWidth(), 1), Math.max(webView.getHeight(), 1),
						Bitmap.Config.ARGB_8888);
				webView.draw(new Canvas(b));
				return b;
			}
		});
		OutputStream os = getOutputStream(activity, uri);
		try {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} finally {
			close(os);
			// Recycled only after compress has finished writing it.
			recycle(bitmap);
		}
	}
}
