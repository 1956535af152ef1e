/*
 * Hosts a Cordova web view and turns incoming Android intents into JavaScript calls on the loaded
 * page. onCreate loads the launch page. It then routes the start intent, and later ones from
 * onNewIntent or the broadcast receiver, through prepareStartIntent, which dispatches by action to
 * share, view, remind and store-link handlers that inject script with javascript: URLs. A
 * background thread starts the subclass's service and registers one receiver for the subclass's
 * actions, which onDestroy unregisters. loadConfig and setIndex choose the start page from a
 * stored index, and for floating text-selection toolbars reflection swaps the action mode's
 * callback for a wrapper that moves the content rect away from a configured bar.
 */
package com.garvalio.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.garvalio.service.BaseBackgroundService;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.ConfigUtil;
import com.garvalio.util.FileUtil;
import com.garvalio.util.JSUtil;
import com.garvalio.util.Name;
import com.garvalio.util.Print;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public abstract class BaseActivity extends CordovaActivity {

	static final String DTText = "text";
	static final String DTUrl = "url";
	static final String DTImage = "image";
	static final String DTAudio = "audio";
	static final String DTVideo = "video";
	/**
	 * Order matters for getDataType: the first entry found as a substring of the type wins.
	 */
	static final String[] types = new String[] { DTText, DTUrl, DTImage, DTAudio, DTVideo };

	/**
	 * Matches by substring, so a MIME type such as "image/jpeg" gives "image" and "text/plain"
	 * gives "text". It returns null when no entry occurs, and a null type throws
	 * NullPointerException.
	 */
	public static String getDataType(String type) {
		for (int i = 0; i < types.length; i++) {
			if (type.indexOf(types[i]) >= 0) {
				return types[i];
			}
		}
		return null;
	}

	public CordovaInterfaceImpl getCordova() {
		return cordovaInterface;
	}

	public BaseActivity() {
		super();
		startTime = System.currentTimeMillis();
	}

	/**
	 * Runs initMainActivity on a new thread, so starting the service and registering receivers
	 * happen outside onCreate's call on the main thread.
	 */
	void startService() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				initMainActivity();
			}
		};
		Thread thread = new Thread(run);
		thread.start();
	}

	/**
	 * Holds the receiver registered for every action from getReceiverIntentActions; it stays null
	 * when there are no actions, so onDestroy then skips unregistering.
	 */
	SendReceiver sendReceiver;

	/**
	 * One receiver instance is registered once per action, so the single unregisterReceiver call
	 * in onDestroy removes all of its filters.
	 */
	protected void initMainActivity() {
		Class<? extends BaseBackgroundService> clazz = getBackgroundServiceCalss();
		BaseUtil.triggerService(this, clazz, true);
		String[] actions = getReceiverIntentActions();
		if (actions != null && actions.length > 0) {
			SendReceiver sendReceiver = new SendReceiver();
			for (int i = 0; i < actions.length; i++) {
				registerReceiver(sendReceiver, new IntentFilter(actions[i]));
			}
			// Kept once registered, so onDestroy unregisters it.
			this.sendReceiver = sendReceiver;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The launch page is requested before the start intent is handled, so the javascript:
		// calls that handling issues come after the page load request.
		super.onCreate(savedInstanceState);
		this.loadUrl(this.launchUrl);
		prepareStartIntent(savedInstanceState);
		startService();
	}

	@Override
	public void onDestroy() {
		BaseUtil.debug("onDestroy");
		if (sendReceiver != null)
			unregisterReceiver(sendReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		BaseUtil.debug("onNewIntent");
		// The new intent is handled directly and is not stored with setIntent, so getIntent still
		// returns the intent that started the activity.
		prepareStartIntent(intent);
	}

	protected void prepareStartIntent(Bundle savedInstanceState) {
		Intent intent = this.getIntent();
		prepareStartIntent(intent);
	}

	protected void prepareStartIntent(Intent intent) {
		// A null intent is ignored; otherwise dispatch is by the intent's action.
		if (intent != null) {
			String action = intent.getAction();
			prepareStartIntent(action, intent);
		}
	}

	protected void prepareLinkToApp(String action, Intent notifyIntent) {
		// The url extra is read as an application id and its market details page is opened in a
		// new task; an empty or missing extra does nothing.
		String url = notifyIntent.getStringExtra(Name.url.name());
		if (!BaseUtil.isEmpty(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	protected void prepareRemindIntent(String action, Intent intent) {
		String projectId = intent.getStringExtra(Name.projectId.name());
		String itemId = intent.getStringExtra(Name.itemId.name());
		launchNote(action, projectId, itemId);
	}

	protected void launchNote(String action, String projectId, String itemId) {
		BaseUtil.debug("onNewIntent[%s][%s][%s]", action, projectId, itemId);

		// Nothing happens unless projectId parses to a non-zero number. Both ids are re-rendered
		// with Long.toString, so only digits reach the script, where they are written unquoted.
		// For example, "0042" becomes 42, and an itemId that parses to 0, which is also the
		// fallback given, becomes 0. The first script stores the message in _notifyMsg, and the
		// second passes it to _notify with 0 as the second argument.
		if (projectId != null && BaseUtil.parseLong(projectId, 0) != 0) {
			Print print = new Print("javascript:");
			projectId = Long.toString(BaseUtil.parseLong(projectId, 0));
			if (BaseUtil.parseLong(itemId, 0) == 0) {
				itemId = "0";
			} else {
				itemId = Long.toString(BaseUtil.parseLong(itemId, 0));
			}
			// The action is placed inside single quotes, so it is escaped first.
			String name = escapeJs(action);
			print.format("_notifyMsg = {name:'%s',projectId:%s,itemId:%s}; ", name, projectId, itemId);
			super.loadUrl(print.toString());

			print = new Print("javascript:");
			print.format("_notify({name:'%s',projectId:%s,itemId:%s},0); ", name, projectId, itemId);
			super.loadUrl(print.toString());
		}
	}

	@Override
	protected void init() {
		BaseUtil.debug("MainActivity.init()");
		super.init();
		View view = this.appView.getView();
		// The JSUtil bridge is added only when the Cordova view is a WebView, and addJI is posted
		// to the UI thread.
		if (view instanceof WebView) {
			final JSUtil jsUtil = new JSUtil(this, this.appView);
			final WebView wv = (WebView) view;
			runOnUiThread(new Runnable() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
				@Override
				public void run() {
					addJI(wv, jsUtil, "JSUtil");
				}
			});
		}
		// This scale factor lets testActionModeRect convert pixel rects before comparing them with
		// the bar rect.
		density = BaseUtil.getDensity(this);
	}

	protected void addJI(WebView wv, Object obj, String name) {
		wv.addJavascriptInterface(obj, name);
	}

	public PluginManager getPluginManager() {
		return this.appView.getPluginManager();
	}

	public CordovaPlugin getPlugin(String pluginName) {
		PluginManager pm = getPluginManager();
		// Returns null when the web view has no plugin manager.
		return pm == null ? null : pm.getPlugin(pluginName);
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		BaseUtil.error("!!onReceivedError,ec[%d]desc[%s]url[%s]", errorCode, description, failingUrl);
	}

	@Override
	protected void loadConfig() {
		BaseUtil.debug("MainActivity.loadConfig()");

		// The superclass config is loaded first, so a stored start page can replace launchUrl
		// afterwards; an index of 0 or no stored page keeps the existing launchUrl.
		super.loadConfig();
		ConfigUtil.Setting setting = ConfigUtil.one(this).getSetting();
		if (setting.index != 0) {
			String value = getIndexHtml(setting.index);
			if (value != null) {
				launchUrl = value;
			}
		}
	}

	protected String getIndexHtml(int index) {
		// The preference key is Name.index combined with the index number. A stored relative page
		// name such as b.html is prefixed with the asset www folder, and null is returned when
		// nothing is stored for that index.
		String value = preferences.getString(BaseUtil.append(Name.index, index), null);
		if (value != null) {
			value = BaseUtil.append("file:///android_asset/www/", value);
		}
		return value;
	}

	public void setIndex(int index) {
		// The new index is persisted first. Only when it differs from the cached setting are the
		// setting and the matching page updated, and that happens on the UI thread. Any exception
		// is swallowed.
		try {
			final ConfigUtil.Setting setting = ConfigUtil.get().getSetting();
			ConfigUtil.get().saveConfig(Name.index, index);
			if (index != setting.index) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setting.index = index;
						String url = getIndexHtml(index);
						if (url != null)
							BaseActivity.this.loadUrl(url);
					}
				});
			}
		} catch (Exception e) {
		}
	}

	ViewType getViewType(String type) {
		// Only a null type is forced to InApp; any other string is resolved by BaseUtil.getEnum.
		ViewType vt = BaseUtil.getEnum(ViewType.class, type);
		if (type == null)
			vt = ViewType.InApp;
		return vt;
	}

	public static enum ViewType {
		InApp, ReadText, OpenView
	}

	Uri copyToTemp(Uri uri) {
		// Copies the content behind uri into the temp directory as "temp." plus the first element
		// from getFileExtension, replacing any earlier copy with that name. It returns the copy's
		// file Uri. It returns null when file info, a path or at least two extension parts are
		// missing, or when the copy throws; the streams are closed either way.
		File dir = FileUtil.getTempDirectoryFile(this);
		FileUtil.FileInfo fi = FileUtil.getFileInfo(this, uri);
		if (fi != null && !FileUtil.isEmpty(fi.path)) {
			String[] ss = FileUtil.getFileExtension(fi.path);
			if (ss != null && ss.length >= 2) {
				File file;
				InputStream is = null;
				OutputStream os = null;
				String filename = FileUtil.append("temp.", ss[0]);
				file = new File(dir, filename);
				try {
					is = getContentResolver().openInputStream(uri);
					os = new FileOutputStream(file);
					FileUtil.copyFile(is, os, false);

					return Uri.fromFile(file);
				} catch (Exception e) {
				} finally {
					FileUtil.close(is, os);
				}
			}
		}
		return null;
	}

	Uri processUri(Uri uri) {
		// The file is used directly when the resolved path exists on disk; otherwise a temporary
		// copy is made.
		String path = FileUtil.getSmartFilePath(this, uri);
		File file = new File(path);
		return file.exists() ? Uri.fromFile(file) : copyToTemp(uri);
	}

	public void loadUrl(String fmt, Object... args) {
		// Formats with FileUtil.fmt before loading, so callers must escape any value they place
		// inside script quotes.
		String js = FileUtil.fmt(fmt, args);
		super.loadUrl(js);
	}

	// escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(Object value) {
		if (value == null)
			return null;
		return value.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	void processUrl(String type, Uri uri, Bundle bundle) {
		ViewType vt = getViewType(type);
		// A null view type is handled like InApp. The page's handleView receives the type and the
		// escaped file Uri as two single-quoted strings.
		if (vt == ViewType.InApp || vt == null) {
			Uri fileUri = processUri(uri);
			if (fileUri != null) {
				String fmt = "javascript:try{handleView('%s','%s');}catch(e){console.error(e.message,e);}";
				loadUrl(fmt, escapeJs(type), escapeJs(fileUri));
				BaseUtil.info("uri[%s]\ntype[%s]\npath[%s]\n", uri, type, fileUri);
			} else {
				BaseUtil.error("uri[%s]type[%s]path not found\n", uri, type);
			}
		} else if (vt == ViewType.ReadText) {
		} else if (vt == ViewType.OpenView) {
			// OpenView reads projectId from the extras and opens that note at item 0; launchNote
			// ignores it unless it is a non-zero number.
			Object o = bundle.get(Name.projectId.name());
			launchNote(Intent.ACTION_VIEW, o == null ? null : o.toString(), "0");
		}
	}

	void handleView(boolean multi, Intent intent) {
		Bundle bundle = intent.getExtras();
		String type = null;
		String url = null;
		Object o = null;

		// With extras, a non-empty "Type" extra wins over the intent's MIME type. The "Data" extra
		// is used as a Uri, or is converted to a string and parsed. Without extras, the intent's
		// type and data are used.
		if (bundle != null) {
			type = bundle.getString("Type");
			if (BaseUtil.isEmpty(type)) {
				type = intent.getType();
			}
			o = bundle.get("Data");
			if (o != null)
				url = o.toString();

		} else {
			type = intent.getType();
			o = intent.getData();
		}
		Uri uri = null;
		if (o instanceof Uri) {
			uri = (Uri) o;
		} else if (url != null) {
			uri = Uri.parse(url);
		}
		processUrl(type, uri, bundle);
	}

	void handleSend(boolean multi, Intent intent) {

		String type = intent.getType();
		String dt = null;
		// The intent's MIME type is tried first. When it is empty or matches no known type, the
		// "Type" extra must match one, or the share is dropped. type keeps whichever string was
		// accepted and is later passed to handleShareExtension.
		if (BaseUtil.isEmpty(type) || (dt = getDataType(type)) == null) {
			type = intent.getStringExtra("Type");
			if (!BaseUtil.isEmpty(type)) {
				dt = getDataType(type);
				if (dt == null) {
					BaseUtil.debug("onCreate handleSend no support type[%s]", type);
					return;
				}
			} else {
				BaseUtil.debug("onCreate handleSend no support type[%s]", type);
				return;
			}
		}
		JSONObject prj = new JSONObject();
		JSONArray items = new JSONArray();
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		// The current time in milliseconds becomes the new project's id.
		String projectId = Long.toString(System.currentTimeMillis());
		BaseUtil.put(prj, "projectId", projectId);
		// The title falls back to the text. After that it falls back to a timestamp of two-digit
		// year, month and day, a dash, then hour, minute and second.
		if (BaseUtil.isEmpty(title) && !BaseUtil.isEmpty(text)) {
			title = text;
		}
		if (BaseUtil.isEmpty(text))
			text = "";
		if (BaseUtil.isEmpty(title)) {
			title = String.format("%1$ty%1$tm%1$td-%1$tH%1$tM%1$tS", BaseUtil.getCalendar());
		}
		BaseUtil.put(prj, "title", title);

		BaseUtil.put(prj, "items", items);
		BaseUtil.debug("Share Project[%s][%s][%s]", projectId, title, text);
		if (BaseUtil.equalsIgnoreCaseOneOf(dt, DTText, DTUrl)) {
			JSONObject item = new JSONObject();
			// A text or url share becomes one item. Any text containing "://" is stored under the
			// url key with dt set to url, even when the type said text.
			if (text.indexOf("://") >= 0) {
				dt = DTUrl;
				BaseUtil.put(item, DTUrl, text);
			} else {
				BaseUtil.put(item, DTText, text);
			}
			BaseUtil.put(item, "dt", dt);
			items.put(item);
			BaseUtil.debug("ShareItem[%s]", dt, text);
		} else if (BaseUtil.equalsIgnoreCaseOneOf(dt, DTImage, DTAudio, DTVideo)) {
			List<Uri> uriList;
			// A multiple share reads a Uri list from EXTRA_STREAM, and a single share wraps its
			// one Uri; null entries are skipped below.
			if (multi) {
				uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			} else {
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				uriList = BaseUtil.asList(uri);
			}
			for (Uri uri : uriList) {
				if (uri != null) {
					try {
						String path = FileUtil.getSmartFilePath(this, uri);
						String filename = null;
						// The file name is the last "/"-separated part of the resolved path.
						String[] ss = BaseUtil.parseStrings(path, "/");
						JSONObject item = new JSONObject();
						BaseUtil.put(item, "path", path);
						if (ss != null) {
							if (ss.length > 0) {
								filename = ss[ss.length - 1];
								if (!BaseUtil.isEmpty(filename)) {
									BaseUtil.put(item, "filename", filename);
								}
							}
						}

						// EXIF orientation read from the path is sent as rotate. If anything fails
						// for one Uri, the error is logged and that item is left out while the
						// rest continue.
						ExifHelper exif = new ExifHelper();
						exif.createInFile(path);
						exif.readExifData();
						BaseUtil.put(item, "rotate", exif.getOrientation());
						BaseUtil.put(item, "dt", dt);
						items.put(item);
						BaseUtil.debug("ShareItem[%s][%s][%s]", dt, path, filename);
					} catch (Throwable e) {
						BaseUtil.error(e);
					}
				}
			}
		}

		// Two scripts run: the first stores the project in _shareProject, and the second calls
		// handleShareExtension with the accepted type and the project. Each script catches and
		// logs its own errors.
		String js = BaseUtil.appendJsonString(new Print("javascript:try{_shareProject = "), prj)
				.append(";}catch(e){console.error(e.message,e);}").toString();
		loadUrl(js);
		js = BaseUtil.appendJsonParam(new Print("javascript:try{handleShareExtension("), type, prj)
				.append(")}catch(e){console.error(e.message,e);}").toString();
		loadUrl(js);
	}

	protected void debugIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			if (keys != null) {
				for (String k : keys) {
					Object o = bundle.get(k);
					BaseUtil.debug("[%s]=[%s]", k, o);
				}
			}
		}
	}

	protected void prepareStartIntent(String action, Intent intent) {
		// Dispatch order decides overlaps: the subclass's send, multiple-send and view tests come
		// before the literal Remind and LinkToApp actions, which are compared ignoring case. Any
		// exception is logged, so a bad intent does not stop the activity.
		try {
			BaseUtil.debug("MainActivity prepareStartIntent action[%s]", action);
			if (isSend(action)) {
				handleSend(false, intent);
			} else if (isSendMutiple(action)) {
				handleSend(true, intent);
			} else if (isView(action)) {
				handleView(true, intent);
			} else if (BaseUtil.equalsIgnoreCaseOneOf("Remind", action)) {
				prepareRemindIntent(action, intent);
			} else if (BaseUtil.equalsIgnoreCaseOneOf("LinkToApp", action)) {
				prepareLinkToApp(action, intent);
			}
		} catch (Exception exception) {
			BaseUtil.error("prepareStartIntent error[%s]", exception);
		}
	}

	protected abstract String[] getReceiverIntentActions();

	protected void onShareReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String[] actions = getReceiverIntentActions();
		// Only actions this activity registered for are forwarded. The activity class is started
		// with the broadcast's action and extras and reordered to the front, so the action comes
		// back through intent handling.
		if (BaseUtil.equalsIgnoreCaseOneOf(action, actions)) {
			Intent newIntent = new Intent(this, this.getClass());
			newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			newIntent.setAction(action);
			newIntent.replaceExtras(intent);
			startActivity(newIntent);
		}
	}

	class SendReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onShareReceive(context, intent);
		}
	}

	public abstract boolean isEdit(String action);

	public abstract boolean isView(String action);

	public abstract boolean isSend(String action);

	public abstract boolean isSendMutiple(String action);

	public abstract Class<? extends BaseBackgroundService> getBackgroundServiceCalss();

	public abstract int getMainIconId();

	float density = 1.0f;

	/**
	 * This static state is shared by all instances, so the reflective lookup runs at most once per
	 * process.
	 */
	static boolean _initActionMode = false;

	static Field fieldContentRect;
	static Field fieldViewRectOnScreen;
	static Method methodRepositionToolbar;
	static Field fieldCallback;

	static synchronized boolean initClass(ActionMode mode) {
		// Handles are resolved from the first action mode's class only once. Later calls, with any
		// mode, just report whether all four were found, and a throw during the lookup returns
		// false.
		if (_initActionMode) {
			return fieldContentRect != null && fieldViewRectOnScreen != null && methodRepositionToolbar != null
					&& fieldCallback != null;
		}
		_initActionMode = true;
		try {
			Class clazz = mode.getClass();
			if (fieldContentRect == null)
				fieldContentRect = BaseUtil.getField(clazz, "mContentRect");
			if (fieldViewRectOnScreen == null)
				fieldViewRectOnScreen = BaseUtil.getField(clazz, "mViewRectOnScreen");
			if (fieldCallback == null) {
				fieldCallback = BaseUtil.getField(clazz, "mCallback");
			}
			if (methodRepositionToolbar == null) {
				methodRepositionToolbar = BaseUtil.getMethod(clazz, "repositionToolbar");
			}
		} catch (Throwable throwable) {
			return false;
		}
		return fieldContentRect != null && fieldViewRectOnScreen != null && methodRepositionToolbar != null
				&& fieldCallback != null;
	}

	// moves the selection rect down when it lies close to the bar, so the floating toolbar does not cover it
	Rect testActionModeRect(ActionMode mode) {
		// Coordinates are divided by density, with top and bottom taken relative to the view's top
		// on screen. It returns null, leaving the rect alone, when the scaled top is more than 32
		// below barRect.bottom. Otherwise it shifts the rect down in place by its own height plus
		// 78 density-scaled units. Example at density 2: top 400, bottom 440 and view top 100 give
		// t = 150. With bar bottom 130, 150 is not above 162, so h = 40, lh = 156, and the rect
		// becomes top 596, bottom 636.
		Rect rect = BaseUtil.getFieldValue(Rect.class, fieldContentRect, mode);
		if (rect != null) {
			Rect viewRect = BaseUtil.getFieldValue(Rect.class, fieldViewRectOnScreen, mode);
			if (viewRect != null) {
				ConfigUtil configUtil = ConfigUtil.one(this);
				Rect barRect = configUtil.getBarRect();
				if (barRect != null) {
					int l = (int) ((rect.left) / density);
					int t = (int) ((rect.top - viewRect.top) / density);
					int r = (int) ((rect.right) / density);
					int b = (int) ((rect.bottom - viewRect.top) / density);

					Log.d("ActionMode",
							BaseUtil.fmt("ActionMode,bottom[%d]rect[%d,%d,%d,%d],rr[%d,%d,%d,%d]", barRect.bottom,
									rect.left, rect.top, rect.right, rect.bottom, l, t, r, b));
					if (t > barRect.bottom + 32)
						return null;
					int h = rect.bottom - rect.top;
					int lh = (int) (78 * density);
					rect.top = rect.top + h + lh;
					rect.bottom = rect.top + h;
					return rect;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the action mode's original callback and forwards every call to delegate. When
	 * testActionModeRect returns a rect, it replaces the content rect the delegate reported.
	 * Errors there are swallowed, leaving whatever outRect already holds.
	 */
	public class AMCallback extends ActionMode.Callback2 {
		ActionMode.Callback2 delegate;
		ActionMode mode;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return delegate.onCreateActionMode(mode, menu);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return delegate.onPrepareActionMode(mode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return delegate.onActionItemClicked(mode, item);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			delegate.onDestroyActionMode(mode);
		}

		@Override
		public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
			try {
				delegate.onGetContentRect(mode, view, outRect);
				Rect rect = testActionModeRect(mode);
				if (rect != null) {
					outRect.set(rect);
				}
			} catch (Throwable throwable) {

			}

		}
	}

	/**
	 * One wrapper is shared by all action modes of this activity; testActionMode repoints its
	 * delegate and mode each time.
	 */
	AMCallback amcallback;
	public final String ActionModeClass = "FloatingActionMode";
	String launchUrl1;

	synchronized void testActionMode(boolean start, ActionMode mode) {
		try {
			// Only floating action modes are handled, matched by the suffix of the class's simple
			// name. The wrapper is installed only when the rect currently needs moving, and the
			// mode's callback field is written only when it does not already hold the wrapper.
			// invalidateContentRect then makes the mode ask for a new content rect.
			String clazz = mode.getClass().getSimpleName();
			if (clazz.endsWith(ActionModeClass)) {
				if (initClass(mode)) {
					Rect rect = testActionModeRect(mode);
					if (rect != null) {
						ActionMode.Callback2 delegate = BaseUtil.getFieldValue(ActionMode.Callback2.class,
								fieldCallback, mode);
						if (delegate != null) {
							if (amcallback == null) {
								amcallback = new AMCallback();
							}
							if (amcallback != delegate) {
								BaseUtil.setFieldValue(fieldCallback, mode, amcallback);
							}
							amcallback.mode = mode;
							amcallback.delegate = delegate;
							mode.invalidateContentRect();
						}
					}
				}
			}
		} catch (Throwable throwable) {
			BaseUtil.error(throwable);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActionModeStarted(ActionMode mode) {
		View view = mode.getCustomView();

		int[] loc = new int[] { -1, -1 };
		if (view != null) {
			view.getLocationOnScreen(loc);
		}

		// The callback is swapped before the superclass is told the mode has started.
		testActionMode(true, mode);
		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
	}

	/**
	 * Set in the constructor to the creation time of the instance, in milliseconds.
	 */
	long startTime;
}
