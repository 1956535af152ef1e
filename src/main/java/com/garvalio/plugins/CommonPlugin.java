/*
 * Handles a set of Cordova actions for the web layer: reminder updates, image resizing and video
 * thumbnails, permissions, notifications, document dialogs and file access, zip export, a stored
 * password, orientation lock, shortcuts and account listing. execute sends each action to a
 * handler and turns the value it returns into a callback result, unless the handler answered
 * itself or returned KeepIt. Actions that need a system dialog or permission prompt keep their
 * callback in the callbackContext field, and any pending data in content, file or zipData. They
 * are answered later from onRequestPermissionResult or onActivityResult. These fields hold one
 * pending request at a time, so a dialog started before the previous one returns replaces the
 * stored callback and data.
 */
package com.garvalio.plugins;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.garvalio.service.BackgroundUtil;
import com.garvalio.util.Action;
import com.garvalio.util.AndroidCode;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.ConfigUtil;
import com.garvalio.util.FileUtil;
import com.garvalio.util.Name;
import com.garvalio.util.ShortcutUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonPlugin extends BasePlugin {

	/**
	 * Holds the inputs of the latest zipHTML or zipDocx request so they survive until the save
	 * dialog returns; zipDocx updates only filepath and content, so name and files from an earlier
	 * zipHTML call stay set.
	 */
	static class ZipData {
		String filepath;
		JSONArray files;
		String name, content;
	}

	/**
	 * Created on the first zip request and reused afterwards; zipHTML(Uri) and zipDocx(Uri) throw
	 * when it is still null.
	 */
	ZipData zipData;

	/**
	 * Operation codes passed to fileAction to choose between read, write and delete.
	 */
	public static final int FileActionRead = 0;
	public static final int FileActionWrite = 1;
	public static final int FileActionDelete = 2;

	/**
	 * Request codes for startActivityForResult; onActivityCallback uses them to decide what to
	 * write to the chosen Uri, and GetOpenFilePath has no case there, so for it only the Uri is
	 * reported.
	 */
	public static final int GetOpenFilePath = 101;
	public static final int GetSaveFilePath = 102;
	public static final int SaveWebArchive = 103;
	public static final int SaveImage = 104;
	public static final int MoveFile = 105;

	public static final int ZipHTML = 106;
	public static final int ZipDOCX = 107;

	/**
	 * Callback of the request waiting for a permission or activity result; it is set before the
	 * prompt starts and cleared once answered.
	 */
	CallbackContext callbackContext;
	/**
	 * Source file waiting for moveFile(Uri) after its save dialog returns.
	 */
	File file;
	/**
	 * Pending text for a GetSaveFilePath dialog, or the requested account type while the
	 * GET_ACCOUNTS permission prompt is open.
	 */
	String content;

	ShortcutUtil getShortcutUtil() {
		return ShortcutUtil.one(getActivity());
	}

	public Action[] validActions() {
		return BaseUtil.array(
			Action.updateAllReminds, Action.updateOneReminds,
			Action.linkToApp, Action.testReadReminds,
			Action.imageResize, Action.getPermission,
			Action.thumbVideo, Action.getDeviceInfo,
			Action.notifycation, Action.setBarTopHeight,
			Action.saveFile, Action.openFile,
			Action.writeFile, Action.readFile, Action.deleteFile,
			Action.fileTest, Action.zipHTML, Action.zipDocx, Action.password, Action.codePage, Action.setLock,
			Action.saveCanvas, Action.getAccount);
	}

	@Override
	public boolean execute(Action action, JSONArray args, CallbackContext callbackContext) {
		boolean result = true;
		try {
			// Handlers return a Boolean for plain success or failure, KeepIt when the callback is
			// answered elsewhere, a Throwable to report as an error, or another value to send as
			// success data.
			Object ret = true;
			switch (action) {
			case updateAllReminds:
				ret = updateAllReminds(args, callbackContext);
				break;
			case updateOneReminds:
				ret = updateOneReminds(args, callbackContext);
				break;
			case testReadReminds:
				ret = BackgroundUtil.testReadReminds();
				break;
			case linkToApp:
				ret = linkToApp(args, callbackContext);
				break;
			// the following actions report their result through the callback themselves
			case imageResize:
				imageResize(args, callbackContext);
				return true;
			case getPermission:
				getPermission(args, callbackContext);
				return true;
			case thumbVideo:
				thumbVideo(args, callbackContext);
				return true;
			case getDeviceInfo:
				getDeviceInfo(args, callbackContext);
				return true;
			case notifycation:
				notifycation(args, callbackContext);
				return true;
			case setBarTopHeight:
				setBarTopHeight(args, callbackContext);
				return true;
			case saveFile:
			case openFile:
				openFile(action == Action.saveFile, args, callbackContext);
				return true;
			case writeFile:
				ret = writeFile(args, callbackContext);
				break;
			case readFile:
				ret = readFile(args, callbackContext);
				break;
			case deleteFile:
				ret = deleteFile(args, callbackContext);
				break;
			case fileTest:
				fileTest(args, callbackContext);
				return true;
			// zipHTML returns null when it opened a save dialog; the callback is then answered
			// from onActivityCallback, so nothing is sent here.
			case zipHTML:
				ret = zipHTML(args, callbackContext);
				if (ret == null)
					return true;
				break;
			case zipDocx:
				ret = zipDocx(args, callbackContext);
				if (ret == null)
					return true;
				break;
			case password:
				ret = password(args, callbackContext);
				break;
			case codePage:
				ret = codePage(args, callbackContext);
				break;
			case setLock:
				ret = setLock(args, callbackContext);
				break;
			case saveCanvas:
				ret = saveCanvas(args, callbackContext);
				break;
			case gotoHome:
				ret = gotoHome(args, callbackContext);
				break;
			case getAccount:
				ret = getAccount(args, callbackContext);
				break;
			case shortcut:
				ret = shortcut(args, callbackContext);
				break;
			default:
				return error(callbackContext, Status.INVALID_ACTION);
			}
			if (ret instanceof Boolean) {
				if ((boolean)ret) success(callbackContext);
				else error(callbackContext);
			} else if (ret != KeepIt) {
				if (ret instanceof Throwable) error(callbackContext, (Throwable) ret);
				else success(callbackContext, ret);
			}
		} catch (Exception e) {
			// Any exception from a handler, including JSON errors from missing arguments, is
			// reported through the callback.
			result = error(callbackContext, e);
		}
		return result;
	}

	protected boolean linkToApp(JSONArray args, CallbackContext callbackContext) {
		boolean result = false;
		String pkg = BaseUtil.getString(args, 0);
		if (!BaseUtil.isEmpty(pkg)) {
			Context context = cordova.getActivity().getApplicationContext();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			result = true;
		}
		return result;
	}

	/**
	 * Expects args[0] to be an object whose reminds field is an array and hands that array to
	 * BackgroundUtil; a missing or non-array value is logged and reported as failure.
	 */
	protected boolean updateAllReminds(JSONArray args, CallbackContext callbackContext) {
		boolean result = true;
		JSONObject jo = args.optJSONObject(0);
		Object obj = BaseUtil.get(jo, Name.reminds);
		if (obj instanceof JSONArray) {
			BackgroundUtil.updateAllReminds((JSONArray) obj);
		} else {
			BaseUtil.error("updateAllReminds parameter error,reminds not set");
			result = false;
		}
		return result;
	}

	/**
	 * Unlike updateAllReminds, a missing reminds array is only logged and the action still reports
	 * success.
	 */
	protected boolean updateOneReminds(JSONArray args, CallbackContext callbackContext) {
		JSONObject jo = args.optJSONObject(0);
		Object obj = BaseUtil.get(jo, Name.reminds);
		if (obj instanceof JSONArray) {
			BackgroundUtil.updateOneReminds((JSONArray) obj);
		} else {
			BaseUtil.error("updateOneRemind parameter error,remind not set");
		}
		return true;
	}

	/**
	 * Resizes src into a JPEG at dst and answers with dst. Unless force is set, an existing dst is
	 * returned without re-encoding. At least one of width or height must be positive;
	 * calculateAspectRatio derives the other from the source aspect ratio.
	 */
	protected synchronized boolean imageResize(JSONArray args, CallbackContext callbackContext) {
		JSONObject jo = args.optJSONObject(0);
		String src = BaseUtil.getString(jo, Name.source);
		String dst = BaseUtil.getString(jo, Name.target);
		boolean rc;
		boolean force = BaseUtil.getBoolean(jo, Name.force, false);
		if (!force) {
			File df = getExistFile(dst);
			if (df != null) {
				return success(callbackContext, dst);
			}
		}
		File fs = getExistFile(src);
		if (fs ==  null) {
			rc = error(callbackContext, String.format("file %s not exist", src));
		} else {
			int quality = BaseUtil.getInt(jo, Name.quality, -1);
			int width = BaseUtil.getInt(jo, Name.width, -1);
			int height = BaseUtil.getInt(jo, Name.height, -1);
			if (width <= 0 && height <= 0) {
				rc = error(callbackContext, String.format("width or height no defined"));
			} else {
				// A quality at or below 20, including the -1 default when none is given, becomes
				// 20; higher values pass through unchanged, so 85 stays 85.
				if (quality <= 20) quality = 20;
				String saveError = saveScaledBitmap(src, dst, width, height, quality);
				if (saveError != null) {
					rc = error(callbackContext, String.format("saveFile[%s]error[%s]", dst, saveError));
				} else {
					rc = success(callbackContext, dst);
				}
			}
		}
		return rc;
	}

	
	@SuppressLint("NewApi")
	String saveScaledBitmap(String src, String dst, int width, int height, int quality) {
		String error = null;
		try {
			String realPath = getRealPath(src, cordova);
			ExifHelper exif = new ExifHelper();
		    exif.createInFile(realPath);
		    exif.readExifData();
            InputStream fis = FileUtil.getInputStreamFromUriString(src, cordova);
			Bitmap fullScaleBitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			int[] newSize = calculateAspectRatio(fullScaleBitmap.getWidth(), fullScaleBitmap.getHeight(), width, height);
			int rotate = exif.getOrientation();
			if (rotate != 0) {
				fullScaleBitmap = BaseUtil.getScaledRotatedBitmap(rotate, fullScaleBitmap, newSize[0], newSize[1], exif);
			} else {
				fullScaleBitmap = Bitmap.createScaledBitmap(fullScaleBitmap, newSize[0], newSize[1], true);
			}
			File dstfile = new File(getRealPath(dst, cordova));
			// Any existing target is removed before the new output stream is opened.
			if (dstfile.exists()) dstfile.delete();
			OutputStream fos = FileUtil.getOutputStreamFromUriString(dst, cordova);
			fullScaleBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
			fos.close();
			// EXIF tags are written only after the JPEG stream is flushed and closed, so they go
			// into the finished file.
			exif.createOutFile(dst);
			exif.writeExifData();
		} catch (FileNotFoundException e) {
			error = "File not found";
		} catch (IOException e) {
			error = "IO Exception";
		} catch (Exception e) {
			error = e.toString();
		}
		return error;
	}

	/**
	 * Calculates the target size. If one of the width or height is not positive, the
	 * original aspect ratio is maintained. If both are not positive, the
	 * original width and height are used.
	 */
	private int[] calculateAspectRatio(int origWidth, int origHeight, int width, int height) {
		// Example: a 4000x3000 source with width 800 and height -1 gives height 800*3000/4000 =
		// 600. With 800x800 requested, the source ratio 1.33 is above 1.0, so height becomes 600
		// and the result is 800x600. Integer division truncates any fraction.
		int newWidth = width;
		int newHeight = height;
		// If no new width or height were specified keep the original size
		if (newWidth <= 0 && newHeight <= 0) {
			newWidth = origWidth;
			newHeight = origHeight;
		}
		// Only the width was specified
		else if (newWidth > 0 && newHeight <= 0) {
			newHeight = ((newWidth * origHeight) / origWidth);
		}
		// only the height was specified
		else if (newWidth <= 0 && newHeight > 0) {
			newWidth = ((newHeight * origWidth) / origHeight);
		}
		// Both a positive width and height were specified:
		// the width or height is scaled so that the image fits while maintaining aspect ratio.
		else {
			double newRatio = newWidth / (double) newHeight;
			double origRatio = origWidth / (double) origHeight;
			if (origRatio > newRatio) {
				newHeight = (newWidth * origHeight) / origWidth;
			} else if (origRatio < newRatio) {
				newWidth = (newHeight * origWidth) / origHeight;
			}
		}
		return new int[] { newWidth, newHeight };
	}

	/**
	 * Requests, with request code 0, every permission from BaseUtil.Permissions that is not yet
	 * granted. If none are missing it answers at once; otherwise onRequestPermissionResult answers
	 * the stored callback.
	 */
	protected synchronized boolean getPermission(JSONArray args, CallbackContext callbackContext) {
		ArrayList<String> pl = new ArrayList<String> ();
		for (String p : BaseUtil.Permissions) {
			if (!PermissionHelper.hasPermission(this, p)) {
				pl.add(p);
			}
		}
		if (pl.size() <= 0) {
			success(callbackContext);
		} else {
			String[] permissions = pl.toArray(new String[pl.size()]);
			this.callbackContext = callbackContext;
			PermissionHelper.requestPermissions(this, 0, permissions);
		}
		return true;
	}

	public static final int RequestCodeGetAccount = 100;

	/**
	 * Copies every non-empty string field of args[0] into the notification data. title and action
	 * are also required, and an error is sent when either is missing. The notification uses id 100
	 * and targets the current activity class.
	 */
	protected synchronized boolean notifycation(JSONArray args, CallbackContext callbackContext) {
		JSONObject jo = args.optJSONObject(0);
		Map <CharSequence, String> info = new HashMap<CharSequence, String>();
		String title = null;
		String action = null;
		for (Iterator<String> it = jo.keys(); it.hasNext();) {
			String k = it.next();
			if (!BaseUtil.isEmpty(k)) {
				String v = BaseUtil.getString(jo, k);
				if (!BaseUtil.isEmpty(v)) {
					info.put(k, v);
					if (BaseUtil.equals(Name.title.name(), k)) {
						title = v;
					} else if (BaseUtil.equals(Name.action.name(), k)) {
						action = v;
					}
				}
			}
		}
		boolean rc;
		if (BaseUtil.isEmpty(action) || BaseUtil.isEmpty(title)) {
			rc = error(callbackContext, "action or title not set");
		} else {
			Activity activity = cordova.getActivity();
			int icon = BaseUtil.getIconId(activity);
			BaseUtil.sendNotification(activity, 100, activity.getClass(), icon, info);
			rc = success(callbackContext);
		}
		return rc;
	}

	/**
	 * Adds a tid entry derived by AndroidCode.code from the uuid field of args[0]; the map comes
	 * back unchanged when uuid or the derived value is empty.
	 */
	protected Map translateUID(JSONArray args, Map map) {
		JSONObject jo = args.optJSONObject(0);
		String uid = BaseUtil.getString(jo, "uuid");
		if (!BaseUtil.isEmpty(uid)) {
			String tid = AndroidCode.code(uid);
			if (!BaseUtil.isEmpty(tid)) {
				map.put("tid", tid);
			}
		}
		return map;
	}

	/**
	 * Answers with the device information map from BaseUtil as a JSON object, with tid added when
	 * a uuid is passed.
	 */
	protected synchronized boolean getDeviceInfo(JSONArray args, CallbackContext callbackContext) {
		Map map = BaseUtil.getDeviceInfo(getActivity());
		map = translateUID(args, map);
		JSONObject jo = new JSONObject(map);
		return success(callbackContext, jo);
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		if (callbackContext != null) {
			try {
				for (int r : grantResults) {
					if (r == PackageManager.PERMISSION_DENIED) {
						BaseUtil.warn("Permission Denied!");
						PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
						callbackContext.sendPluginResult(result);
						return;
					}
				}
	
				if (requestCode == RequestCodeGetAccount) {
					success(callbackContext, getAccounts(content, callbackContext));
					content = null;
				} else {
					success(callbackContext);
				}
			} catch (Exception e) {
				error(callbackContext, e);
			}
			callbackContext = null;
		}
	}

	/**
	 * Creates a JPEG thumbnail at dst from the video at src, using the MINI_KIND size. As in
	 * imageResize, an existing dst is reused unless force is set. A missing quality defaults to
	 * 20, but unlike imageResize any value from 0 upward is kept.
	 */
	protected synchronized boolean thumbVideo(JSONArray args, CallbackContext callbackContext) {
		JSONObject jo = args.optJSONObject(0);
		String src = BaseUtil.getString(jo, Name.source);
		String dst = BaseUtil.getString(jo, Name.target);
		boolean force = BaseUtil.getBoolean(jo, Name.force, false);
		OutputStream fos = null;
		try {
			if (!force) {
				File df = getExistFile(dst);
				if (df != null) {
					return success(callbackContext, dst);
				}
			}
			File fs = getExistFile(src);
			if (fs ==  null) {
				return error(callbackContext, String.format("file %s not exist", src));
			}
			int quality = BaseUtil.getInt(jo, Name.quality, -1);
			if (quality < 0) quality = 20;
		    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(fs.getAbsolutePath(), Thumbnails.MINI_KIND);
	        fos = FileUtil.getOutputStreamFromUriString(dst, cordova);
			thumb.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// The stream is closed here because the success path closes it only inside the try.
			FileUtil.close(fos);
			return error(callbackContext, String.format("create thumbnail file %s error[%s]", dst, e));
		}
		return success(callbackContext, dst);
	}

	/**
	 * Stores the rectangle built from x, y, widht and height in ConfigUtil. Only y >= 0 and a
	 * positive height are checked, so x and widht may stay at -1. Example: x=0, y=24, widht=1080,
	 * height=120 gives left 0, top 24, right 1080, bottom 144.
	 */
	protected synchronized boolean setBarTopHeight(JSONArray args, CallbackContext callbackContext) {
		JSONObject jo = args.optJSONObject(0);
		int x = BaseUtil.getInt(jo, Name.x, -1);
		int y = BaseUtil.getInt(jo, Name.y, -1);
		int w = BaseUtil.getInt(jo, Name.widht, -1);
		int h = BaseUtil.getInt(jo, Name.height, -1);
		boolean rc;
		if (y >= 0 && h > 0) {
			ConfigUtil.one(getActivity()).setBarRect(x, y, x + w, y + h);
			rc = success(callbackContext);
		} else {
			rc = error(callbackContext, "invalid parameter");
		}
		return rc;
	}

	/**
	 * Starts a save or open document dialog. For save, the text to write is kept in content until
	 * onActivityCallback writes it to the chosen Uri.
	 */
	protected synchronized boolean openFile(boolean save, JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject jo = args.getJSONObject(0);
		Object ot = BaseUtil.get(jo, Name.title);
		String filename = BaseUtil.getString(jo, Name.filename);
		String title = ot == null ? null : ot.toString();
		if (save) content = BaseUtil.getString(jo, Name.content);
		return startFileDialog(callbackContext, save ? GetSaveFilePath : GetOpenFilePath, save, title, filename);
	}

	/**
	 * Keeps f in the file field and asks the user where to save it; moveFile(Uri) performs the
	 * move when the dialog returns.
	 */
	public void moveFile(CallbackContext callbackContext, String title, File f) {
		this.file = f;
		this.callbackContext = callbackContext;
		startFileDialog(callbackContext, MoveFile, true, title, f.getName());
	}

	boolean startFileDialog(CallbackContext callbackContext, int request, boolean save, String title, String filename) {
		String mime = null;
		String extension;
		String action = save ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT;
		Intent intent = new Intent(action);
		extension = MimeTypeMap.getFileExtensionFromUrl(filename);
		mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (title == null) {
			title = save ? "chooce a folder" : "chooce a file";
		}
		if (FileUtil.isEmpty(mime)) mime = "*/*";
		intent.setType(mime);
		intent.putExtra(Intent.EXTRA_TITLE, filename);
		startActivityForResult(Intent.createChooser(intent, title), request);
		this.callbackContext = callbackContext;
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		try {
			if (resultCode == Activity.RESULT_OK) {
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						onActivityCallback(requestCode, resultCode, data);
					}
				});
			} else {
				String msg = resultCode == Activity.RESULT_CANCELED ? "canceled" : "error";
				callbackResult(callbackContext, Status.ERROR, msg);
				callbackContext = null;
			}
		} catch (Throwable e) {
			error(callbackContext, e);
		}
	}

	/**
	 * Writes content as UTF-8 to the document behind uri; returns false without writing when
	 * content is null or the resolver gives no stream.
	 */
	boolean saveFileContent(Uri uri, String content) throws UnsupportedEncodingException, IOException {
		ContentResolver cr = getActivity().getContentResolver();
		if (content != null) {
			OutputStream os = cr.openOutputStream(uri);
			if (os != null) {
				FileUtil.copyFile(new ByteArrayInputStream(content.getBytes(BaseUtil.UTF8)), os, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the file kept by moveFile(CallbackContext, String, File) to uri. The source is also
	 * marked for deletion on exit, and the field is cleared so a later result cannot move it
	 * again.
	 */
	boolean moveFile(Uri uri) throws UnsupportedEncodingException, IOException {
		boolean rc;
		if (file == null) {
			rc = false;
		} else {
			FileUtil.moveFile(getActivity(), file, uri);
			file.deleteOnExit();
			file = null;
			rc = true;
		}
		return rc;
	}

	/**
	 * Runs the write that matches the request code, then reports the chosen Uri string as success;
	 * any failure is sent as an error instead. The stored callback is cleared in both cases.
	 */
	void onActivityCallback(final int requestCode, final int resultCode, final Intent data) {
		try {
			Uri uri = data.getData();
			switch (requestCode) {
			case GetSaveFilePath:
				saveFileContent(uri, content);
				content = null;
				break;
			case SaveWebArchive:
				FileUtil.saveWebArchive(getActivity(), getWebView(), uri);
				break;
			case SaveImage:
				FileUtil.saveWebView(getActivity(), getWebView(), uri);
				break;
			case MoveFile:
				moveFile(uri);
				break;
			case ZipHTML:
				zipHTML(uri);
				break;
			case ZipDOCX:
				zipDocx(uri);
				break;
			}
			callbackResult(callbackContext, Status.OK, uri.toString());
		} catch (Throwable e) {
			error(callbackContext, e);
		}
		callbackContext = null;
	}

	/**
	 * Reads, writes or deletes the Uri parsed from path and returns a JSON object holding that
	 * uri, plus the decoded text under content for reads. The charset comes from codePage and
	 * defaults to UTF-8. Exceptions are returned rather than thrown, so execute reports them as an
	 * error.
	 */
	protected synchronized Object fileAction(int action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject params = args.getJSONObject(0);
		String path = BaseUtil.getString(params, Name.path);
		String content = BaseUtil.getString(params, Name.content);
		String charset = BaseUtil.getString(params, Name.codePage);
		InputStream is = null;
		OutputStream os = null;
		Object ret;
		try {
			Uri uri = Uri.parse(path);
			JSONObject r =  new JSONObject();
			r.put("uri", uri);
			ret = r;
			if (FileUtil.isEmpty(charset)) charset = BaseUtil.UTF8;
			if (action == FileActionWrite) {
				FileUtil.writeFile(getActivity(), uri, content, charset);
			}  else if (action == FileActionDelete) {
				FileUtil.deleteFile(getActivity(), uri);
			} else if (action == FileActionRead) {
				byte[] data = FileUtil.readFile(getActivity(), uri);
				r.put("content", new String(data, charset));
			}
		} catch (Exception e) {
			ret = e;
		} finally {
			FileUtil.close(is, os);
		}
		return ret;
	}

	protected synchronized Object writeFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
		return fileAction(FileActionWrite, args, callbackContext);
	}

	protected synchronized Object readFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
		return fileAction(FileActionRead, args, callbackContext);
	}

	protected synchronized Object deleteFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
		return fileAction(FileActionDelete, args, callbackContext);
	}

	/**
	 * Source location and zip entry name of one attachment for zipHTML.
	 */
	class FileEntry {
		String path;
		String name;
	}
	
	FileEntry getFileEntry(JSONArray files, int index) {
		FileEntry fn = new FileEntry();
		Object o = files.opt(index);
		if (o == null) {
			fn = null;
		} else {
			if (o instanceof CharSequence) {
				fn.path = o.toString();
			} else if (o instanceof JSONArray) {
				JSONArray ja = (JSONArray) o;
				if (ja.length() > 0) fn.path = ja.optString(0);
				if (ja.length() > 1) fn.name = ja.optString(1);
			}
			if (FileUtil.isEmpty(fn.path)) {
				fn = null;
			} else {
				if (FileUtil.isEmpty(fn.name)) {
					int ix = fn.path.lastIndexOf("/");
					fn.name = ix >= 0 ? fn.path.substring(ix + 1) : fn.path;
					fn.name = FileUtil.append("images/", fn.name);
				}
			}
		}
		return fn;
	}

	/**
	 * Writes a zip to uri that holds the HTML content as name plus .html, followed by each
	 * attachment from zipData.files under its FileEntry name. A failing attachment is logged and
	 * skipped, so the rest are still written; failures outside the loop propagate to the caller.
	 */
	protected synchronized boolean zipHTML(Uri uri) throws Exception {
		OutputStream os = null;
		ZipOutputStream zos = null;
		InputStream is = null;
		boolean rc = false;
		String path = null;
		String zen = null;
		try {
			if (zipData == null) throw new RuntimeException("invalid parameter");
			os = FileUtil.getOutputStream(getActivity(), uri);
			zos = new ZipOutputStream(os);
			// Reassigning os to the zip stream makes the final close finish the zip and close the
			// underlying stream as well.
			os = zos;
			zos.putNextEntry(new ZipEntry(zipData.name + ".html"));
			if (!FileUtil.isEmpty(zipData.content)) zos.write(zipData.content.getBytes(BaseUtil.UTF8));
			int len = zipData.files == null ? 0 : zipData.files.length();
			for (int i = 0; i < len; i++) {
				try {
					FileEntry fn = getFileEntry(zipData.files, i);
					if (fn == null || FileUtil.isEmpty(fn.path)) continue;
					is = FileUtil.getInputStreamFromUriString(fn.path, cordova);
					if (is == null) continue;
					zos.putNextEntry(new ZipEntry(fn.name));
					FileUtil.copyFile(is,zos, false);
				} catch (Exception e) {
					FileUtil.error("Zip[%s][%s]error[%s]", path, zen, e);
				} finally {
					FileUtil.close(is);
				}
			}
			rc = true;
		} finally {
			FileUtil.close(os);
		}
		return rc;
	}
	
	// Copies the bundled docx template and adds the content as word/afchunk.mht
	protected synchronized boolean zipDocx(Uri uri) throws Exception {
		ZipOutputStream zos = null;
		ZipInputStream zis = null;
		try {
			// getString gives "" for a missing content, never null
			if (zipData == null || FileUtil.isEmpty(zipData.content)) throw new RuntimeException("invalid parameter");
			// The template ./docx.zip is resolved like any other source. Each of its entries is
			// copied by name only, so timestamps and other entry metadata are not kept.
			zis = new ZipInputStream(FileUtil.getInputStreamFromUriString("./docx.zip", cordova));
			zos  = new ZipOutputStream(FileUtil.getOutputStream(getActivity(), uri));
			ZipEntry ze;
			for (;;) {
				ze = zis.getNextEntry();
				if (ze == null) {
					break;
				}
				zos.putNextEntry(new ZipEntry(ze.getName()));
				if (!ze.isDirectory()) {
					FileUtil.copyFile(zis, zos, false);
				}
			}
			// The content is added last, as word/afchunk.mht, after all template entries.
			ze = new ZipEntry("word/afchunk.mht");
			zos.putNextEntry(ze);
			zos.write(zipData.content.getBytes(BaseUtil.UTF8));
		} finally {
			FileUtil.close(zos, zis);
		}
		return true;
	}

	/**
	 * With action save, a dialog picks the target and null is returned, so execute sends nothing
	 * yet. Otherwise path is parsed as the target, the docx is written at once, and the Uri is
	 * returned as success data.
	 */
	protected synchronized Object zipDocx(JSONArray args, CallbackContext callbackContext) throws Exception {
		JSONObject jo = args.getJSONObject(0);
		Object ot = BaseUtil.get(jo, Name.title);
		String action = BaseUtil.getString(jo, Name.action);
		Uri uri = null;
		String title = ot == null ? null : ot.toString();
		if (zipData == null) zipData = new ZipData();
		zipData.filepath = BaseUtil.getString(jo, Name.path);
		zipData.content = BaseUtil.getString(jo, Name.content);
		if (FileUtil.equals(action, "save")) {
			startFileDialog(callbackContext, ZipDOCX, true, title, zipData.filepath);
		} else {
			uri = Uri.parse(zipData.filepath);
			zipDocx(uri);
		}
		return uri;
	}

	
	/**
	 * Follows the same flow as zipDocx, but also stores the entry name and the attachment list
	 * that zipHTML(Uri) needs.
	 */
	protected synchronized Object zipHTML(JSONArray args, CallbackContext callbackContext) throws Exception {
		JSONObject jo = args.getJSONObject(0);
		Object ot = BaseUtil.get(jo, Name.title);
		String action = BaseUtil.getString(jo, Name.action);
		Uri uri = null;
		String title = ot == null ? null : ot.toString();
		if (zipData == null) zipData = new ZipData();
		zipData.filepath = BaseUtil.getString(jo, Name.path);
		zipData.content = BaseUtil.getString(jo, Name.content);
		zipData.name = BaseUtil.getString(jo, Name.name);
		zipData.files = BaseUtil.getJSONArray(jo, Name.files);
		if (FileUtil.equals(action, "save")) {
			startFileDialog(callbackContext, ZipHTML, true, title, zipData.filepath);
		} else {
			uri = Uri.parse(zipData.filepath);
			zipHTML(uri);
		}
		return uri;
	}
	
	/**
	 * Opens a save dialog for a web archive (warc) or a web view image (wimg), matching
	 * case-insensitively. For any other action no dialog starts, and because execute returns
	 * directly for this action, no result is sent.
	 */
	protected synchronized boolean fileTest(JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject jo = args.getJSONObject(0);
		Object ot = BaseUtil.get(jo, Name.title);
		String filename = BaseUtil.getString(jo, Name.filename);
		String title = ot == null ? null : ot.toString();
		boolean rc = true;
		String action = BaseUtil.getString(jo, Name.action);
		if (FileUtil.equalsIgnoreCase(action, "warc")) {
			rc = startFileDialog(callbackContext, SaveWebArchive, true, title, filename);
		} else if (FileUtil.equalsIgnoreCase(action, "wimg")) {
			rc = startFileDialog(callbackContext, SaveImage, true, title, filename);
		}
		return rc;
	}

	/**
	 * Keeps one password in the private UserInfo preferences. set stores a non-empty value and
	 * returns it, remove deletes it and returns an empty string, and any other action returns the
	 * stored value or null when none is saved. commit writes synchronously before the result is
	 * returned.
	 */
	protected synchronized String password(JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject params = args.getJSONObject(0);
		String a = BaseUtil.getString(params, Name.action);
		String password = "";
		Activity activity = cordova.getActivity();
		SharedPreferences userInfo = activity.getSharedPreferences(Name.UserInfo.toString(), Context.MODE_PRIVATE);
		if (FileUtil.equalsIgnoreCase(a, "set")) {
			password = BaseUtil.getString(params, Name.password);
			if (FileUtil.isEmpty(password)) throw new RuntimeException("password no set");
			userInfo.edit().putString(Name.password.name(), password).commit();
		}  else if (FileUtil.equalsIgnoreCase(a, "remove")) {
			userInfo.edit().remove(Name.password.name()).commit();
		} else {
			password = userInfo.getString(Name.password.name(), null);
		}
		return password;
	}

	/**
	 * Returns the names of all charsets the runtime supports under list and the default charset
	 * under charset; these names are valid codePage values for fileAction.
	 */
	protected synchronized Object codePage(JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject ret =  new JSONObject();
		SortedMap<String,Charset> sm = Charset.availableCharsets();
		if (sm != null) {
			Set<String> set = sm.keySet();
			if (set != null) ret.put("list", new JSONArray(set));
		}
		Charset cs = Charset.defaultCharset();
		if (cs != null) ret.put("charset", cs.name());
		return ret;
	}
	
	/**
	 * lock pins the activity to portrait and unlock lets the system choose again; any other value
	 * returns false, which execute reports as an error.
	 */
	protected synchronized Object setLock(JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject params = args.getJSONObject(0);
		String a = BaseUtil.getString(params, Name.action);
		boolean ret = true;
		if (BaseUtil.equals(a, "lock")) {
			cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (BaseUtil.equals(a, "unlock")) {
			cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Decodes the Base64 data and writes the bytes to the file for path, returning path as success
	 * data. For missing arguments the error is sent here, and KeepIt stops execute from answering
	 * a second time.
	 */
	protected synchronized Object saveCanvas(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException {
		JSONObject jo = args.getJSONObject(0);
		String data = BaseUtil.getString(jo, Name.data);
		String dst = BaseUtil.getString(jo, Name.path);
		Object ret = dst;
		if (BaseUtil.isEmpty(dst) || BaseUtil.isEmpty(data)) {
			error(callbackContext, "invalid parameter");
			ret = KeepIt;
		} else {
			File fs = getFile(dst);
			if (fs ==  null) {
				ret = error(callbackContext, String.format("file %s not exist", dst));
			} else {
				byte[] b = Base64.decode(data, Base64.DEFAULT);
				FileUtil.writeFile(fs,b);
			}
		}
		return ret;
	}

	/**
	 * Brings the home screen to the front with an ACTION_MAIN intent in the HOME category; the
	 * app's activity is not finished.
	 */
	protected synchronized Object gotoHome(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(startMain);
		return true;
	}

	/**
	 * Passes action, name, title and projectId to ShortcutUtil.addShortcut; any exception it
	 * throws is reported by execute.
	 */
	protected synchronized Object shortcut(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException, PackageManager.NameNotFoundException {
		ShortcutUtil su = getShortcutUtil();
		JSONObject jo = args.optJSONObject(0);
		String a = BaseUtil.getString(jo, Name.action);
		String name = BaseUtil.getString(jo, Name.name);
		String title = BaseUtil.getString(jo, Name.title);
		String pid = BaseUtil.getString(jo, Name.projectId);
		su.addShortcut(a, name ,title, pid);
		return true;
	}

	/**
	 * Lists accounts once GET_ACCOUNTS is granted. Without that permission, the callback and the
	 * requested type are kept in fields and KeepIt is returned; onRequestPermissionResult then
	 * answers with the list or with ILLEGAL_ACCESS_EXCEPTION.
	 */
	protected synchronized Object getAccount(JSONArray args, CallbackContext callbackContext) throws JSONException, IOException {
		JSONObject jo = args.optJSONObject(0);
		String type = BaseUtil.getString(jo, Name.type);
		boolean hasPermission = PermissionHelper.hasPermission(this, Manifest.permission.GET_ACCOUNTS);
		Object ret;
		if (!hasPermission) {
			this.callbackContext = callbackContext;
			content = type;
			PermissionHelper.requestPermission(this, RequestCodeGetAccount, Manifest.permission.GET_ACCOUNTS);
			ret = KeepIt;
		} else {
			ret = getAccounts(type, callbackContext);
		}
		return ret;
	}

	/**
	 * An empty type, or the text null in any case, lists all accounts; otherwise only accounts of
	 * that type are listed. Each entry is an object with name and type keys, and null entries are
	 * skipped.
	 */
	JSONArray getAccounts(String type, CallbackContext callbackContext) throws JSONException, IOException {
	    AccountManager manager = AccountManager.get(cordova.getActivity().getApplicationContext());
	    Account[] accounts;
		if (BaseUtil.isEmpty(type) || BaseUtil.equalsIgnoreCase(type, "null")) {
			accounts = manager.getAccounts();
		} else {
			accounts = manager.getAccountsByType(type);
		}
	    JSONArray ja = new JSONArray();
	    for (Account ac: accounts) {
	    	if (ac != null) {
	    		JSONObject jo = new JSONObject();
	    		jo.put(Name.name.name(), ac.name);
	    		jo.put(Name.type.name(), ac.type);
	    		ja.put(jo);
	    	}
	    }
		return ja;
	}
}
