/*
 * Starts MainActivity through Page with different intents and checks what it hands to the page.
 * The Page.Loaded shadow records every url the web views load, so the expected javascript calls
 * can be checked: handleShareExtension for shares, handleView for viewed files and _notify for
 * shortcuts. Other tests check the activity's side effects directly: the store intent, the
 * broadcast receiver, JSUtil's preference and keyboard calls, the NoteWebView input connection and
 * BaseActivity's moving of a floating selection rect away from the top bar.
 */
package com.garvalio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import com.garvalio.note.MainActivity;
import com.garvalio.note.Page;
import com.garvalio.util.BaseUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Loaded.class)
public class BaseActivityTest {
	Application app;

	@Before
	public void clear() {
		app = RuntimeEnvironment.getApplication();
		// Loaded.urls is static and outlives each test, so it is emptied here; tests that send a
		// second intent clear it again so only that intent's urls count.
		Page.Loaded.urls.clear();
	}

	/**
	 * Keeps the recorded urls that start with the prefix, in load order; its size tells how many
	 * times a given page function was called.
	 */
	static List<String> scripts(String prefix) {
		List<String> list = new ArrayList<String>();
		for (String url : Page.Loaded.urls)
			if (url.startsWith(prefix))
				list.add(url);
		return list;
	}

	/** The project the page gets through _shareProject, checked against handleShareExtension's. */
	static JSONObject shared(String type) throws Exception {
		List<String> set = scripts("javascript:try{_shareProject = ");
		List<String> call = scripts("javascript:try{handleShareExtension(");
		// Exactly one assignment and one call are expected per intent, so an intent handled twice
		// fails here.
		assertEquals(1, set.size());
		assertEquals(1, call.size());
		// The project JSON is cut from after the assignment prefix up to the first ";}catch", so
		// this relies on the JSON text never holding that sequence itself.
		String prj = set.get(0).substring("javascript:try{_shareProject = ".length(), set.get(0).indexOf(";}catch"));
		// The call must pass the same JSON text as the assignment, preceded by the quoted mime
		// type and wrapped in a try/catch that logs to console.error.
		assertEquals("javascript:try{handleShareExtension(\"" + type + "\"," + prj + ")}catch(e){console.error(e.message,e);}", call.get(0));
		return new JSONObject(prj);
	}

	@Test
	public void shareTextOrLinkMakesAProject() throws Exception {
		// Subject and text: the subject becomes the title and the text one item with dt "text".
		Page page = Page.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Shopping").putExtra(Intent.EXTRA_TEXT, "milk"));
		JSONObject prj = shared("text/plain");
		assertEquals("Shopping", prj.getString("title"));
		assertEquals(1, prj.getJSONArray("items").length());
		assertEquals("milk", prj.getJSONArray("items").getJSONObject(0).getString("text"));
		assertEquals("text", prj.getJSONArray("items").getJSONObject(0).getString("dt"));

		Page.Loaded.urls.clear();
		// The app's own NoteSEND action is handled like ACTION_SEND; with no subject the whole
		// text is the title, and because it holds a link the item keeps the whole text under url
		// with dt "url".
		page.controller.newIntent(new Intent(MainActivity.NoteSEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "see https://example.org"));
		prj = shared("text/plain");
		assertEquals("see https://example.org", prj.getString("title"));
		assertEquals("see https://example.org", prj.getJSONArray("items").getJSONObject(0).getString("url"));
		assertEquals("url", prj.getJSONArray("items").getJSONObject(0).getString("dt"));

		Page.Loaded.urls.clear();
		page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		// With neither subject nor text the title still gets a value: two groups of six digits
		// joined by a dash.
		assertTrue(shared("text/plain").getString("title").matches("\\d{6}-\\d{6}"));

		Page.Loaded.urls.clear();
		// A pdf share produces no "javascript:try{" url at all, so this type is dropped before any
		// page call.
		page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_TEXT, "x"));
		assertTrue(scripts("javascript:try{").isEmpty());
	}

	/**
	 * Writes an 8x4 JPEG into the files dir; a non-zero orientation is then stored as its EXIF
	 * orientation tag so the share code can read a rotation, while 0 leaves the tag unset.
	 */
	File jpeg(String name, int orientation) throws Exception {
		File f = new File(app.getFilesDir(), name);
		FileOutputStream os = new FileOutputStream(f);
		Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		// Saving EXIF attributes rewrites the file, so the stream is closed first.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
			exif.saveAttributes();
		}
		return f;
	}

	/**
	 * Fields sit on two levels and have no accessors, so translateJSON must read declared fields
	 * up the superclass chain to find both.
	 */
	static class Note {
		String title = "t";
	}

	static class SharedNote extends Note {
		String url = "u";
	}

	@Test
	public void objectsAreWrittenWithTheirSuperclassFields() throws Exception {
		JSONObject jo = BaseUtil.translateJSON(new SharedNote());
		assertEquals("t", jo.getString("title"));
		assertEquals("u", jo.getString("url"));
		// Exactly two keys: nothing beyond the two declared fields is written.
		assertEquals(2, jo.length());
	}

	@Test
	public void shareImagesGivesOneItemEach() throws Exception {
		// a carries ORIENTATION_ROTATE_90 and is expected as rotate 90; b has no tag and is
		// expected as rotate 0.
		File a = jpeg("a.jpg", ExifInterface.ORIENTATION_ROTATE_90), b = jpeg("b.jpg", 0);
		ArrayList<Uri> streams = new ArrayList<Uri>();
		streams.add(Uri.fromFile(a));
		streams.add(Uri.fromFile(b));
		Page.start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
		// Each EXTRA_STREAM uri becomes one item, in the list's order, with the file's absolute
		// path, its name and dt "image".
		JSONArray items = shared("image/jpeg").getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals(a.getAbsolutePath(), items.getJSONObject(0).getString("path"));
		assertEquals("a.jpg", items.getJSONObject(0).getString("filename"));
		assertEquals(90, items.getJSONObject(0).getInt("rotate"));
		assertEquals("b.jpg", items.getJSONObject(1).getString("filename"));
		assertEquals(0, items.getJSONObject(1).getInt("rotate"));
		assertEquals("image", items.getJSONObject(1).getString("dt"));
	}

	/** A provider's row for a content uri that maps to no file: only its display name. */
	public static class NameCursor extends org.robolectric.fakes.BaseCursor {
		final String name;

		public NameCursor(String name) {
			this.name = name;
		}

		/**
		 * FileUtil.getFileInfo only calls moveToFirst and reads column 0, so a row that always
		 * exists and returns the name for any column is enough.
		 */
		@Override
		public boolean moveToFirst() {
			return true;
		}

		@Override
		public String getString(int column) {
			return name;
		}

		/**
		 * Nothing to release; getFileInfo still closes the cursor in its finally block.
		 */
		@Override
		public void close() {
		}
	}

	@Test
	public void viewAFileSendsItsUri() throws Exception {
		// An empty file is enough: a file: uri that exists goes to handleView unchanged, after the
		// mime type.
		File f = new File(app.getFilesDir(), "note.txt");
		new FileOutputStream(f).close();
		Page page = Page.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain"));
		assertEquals(1, scripts("javascript:try{handleView(").size());
		assertTrue(Page.Loaded.urls.contains("javascript:try{handleView('text/plain','" + Uri.fromFile(f) + "');}catch(e){console.error(e.message,e);}"));

		// This content uri has no file behind it: the shadow resolver serves "hello" as its stream
		// and NameCursor gives the display name letter.txt.
		Uri content = Uri.parse("content://com.example.files/document/12");
		shadowOf(app.getContentResolver()).registerInputStream(content, new java.io.ByteArrayInputStream("hello".getBytes()));
		shadowOf(app.getContentResolver()).setCursor(content, new NameCursor("letter.txt"));
		Page.Loaded.urls.clear();
		page.controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "text/plain"));
		// The content is expected to be copied into the cache's temp folder, the one
		// FileUtil.getTempDirectoryFile makes, as temp.txt, and handleView gets that file's uri
		// instead of the content uri.
		File temp = new File(new File(app.getCacheDir(), "temp"), "temp.txt");
		assertTrue(Page.Loaded.urls.contains("javascript:try{handleView('text/plain','" + Uri.fromFile(temp) + "');}catch(e){console.error(e.message,e);}"));
		assertEquals("hello", new String(java.nio.file.Files.readAllBytes(temp.toPath())));

		Page.Loaded.urls.clear();
		// A file: uri whose file does not exist produces no handleView call.
		page.controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(app.getFilesDir(), "gone.txt")), "text/plain"));
		assertTrue(scripts("javascript:try{handleView(").isEmpty());
	}

	@Test
	public void shortcutIntentOpensItsNote() throws Exception {
		Page page = Page.start();
		// The shortcut's third argument, "42", comes back as projectId 42 in the _notify call with
		// the VIEW action and itemId 0 when its intent arrives as a new intent.
		new com.garvalio.util.ShortcutUtil(page.activity).addDynamicShortcut("Groceries", "Groceries", "42");
		Intent shortcut = app.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
		Page.Loaded.urls.clear();
		page.controller.newIntent(shortcut);
		assertTrue(Page.Loaded.urls.contains("javascript:_notify({name:'android.intent.action.VIEW',projectId:42,itemId:0},0); "));
	}

	@Test
	public void linkToAppOpensTheStorePage() {
		// The url extra is taken as a package name and opened as a market details uri with
		// ACTION_VIEW.
		Page page = Page.start(new Intent("LinkToApp").putExtra("url", "com.example.app"));
		Intent store = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.app", store.getDataString());
		// Without the extra nothing is started.
		page.controller.newIntent(new Intent("LinkToApp"));
		assertNull(shadowOf(page.activity).getNextStartedActivity());
	}

	@Test
	public void appBroadcastBringsMainActivityToTheFront() throws Exception {
		Page page = Page.start();
		// The receiver may not be registered yet when setup returns; this waits up to 200 times 10
		// ms, because a broadcast sent earlier would reach no one.
		for (int i = 0; i < 200 && shadowOf(app).getRegisteredReceivers().isEmpty(); i++)
			Thread.sleep(10);
		app.sendBroadcast(new Intent(MainActivity.NoteSEND).putExtra(Intent.EXTRA_TEXT, "from a widget"));
		// Idling runs the receiver; it must start MainActivity with the same action and text and
		// with FLAG_ACTIVITY_REORDER_TO_FRONT, so the running instance comes forward.
		Page.idle();
		Intent front = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
		assertEquals(MainActivity.NoteSEND, front.getAction());
		assertEquals("from a widget", front.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	@Test
	public void jsUtilSavesTheIndexAndDrivesTheKeyboard() throws Exception {
		Page page = Page.start();
		// The instance the activity registered on its web view under "JSUtil", the same one the
		// page calls.
		com.garvalio.util.JSUtil js = (com.garvalio.util.JSUtil) shadowOf(page.webView()).getJavascriptInterface("JSUtil");
		Page.Loaded.urls.clear();
		js.setIndex(2);
		// Idling lets any work setIndex posts finish; the index must land in the "SharedPerf"
		// preferences without any url being loaded.
		Page.idle();
		assertEquals(2, app.getSharedPreferences("SharedPerf", Context.MODE_PRIVATE).getInt("index", 0));
		assertTrue(Page.Loaded.urls.isEmpty());
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) app
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The shadow InputMethodManager records whether the soft keyboard is shown, so each call's
		// effect can be read back.
		js.showKeyBoard();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		js.hideKeyBoard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void backspaceAndImeDeletionReachThePage() {
		Page page = Page.start();
		NoteWebView view = (NoteWebView) page.webView();
		// Key events and IME deletions sent through the web view's input connection must reach the
		// page as onWVEvent document events, read back here with getLastEvaluatedJavascript.
		android.view.inputmethod.InputConnection ic = view.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
		assertNotNull(ic);
		ic.sendKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
		Page.idle();
		// action 0 and 1 are KeyEvent.ACTION_DOWN and ACTION_UP, keyCode 67 is KEYCODE_DEL.
		assertEquals("cordova.fireDocumentEvent('onWVEvent',{name:'keyDown',action:0,keyCode:67});", shadowOf(view).getLastEvaluatedJavascript());
		ic.sendKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DEL));
		Page.idle();
		assertEquals("cordova.fireDocumentEvent('onWVEvent',{name:'keyUp',action:1,keyCode:67});", shadowOf(view).getLastEvaluatedJavascript());
		// A deletion with no key event is still reported, as name delete with action 2 and keyCode
		// 0.
		ic.deleteSurroundingText(1, 0);
		Page.idle();
		assertEquals("cordova.fireDocumentEvent('onWVEvent',{name:'delete',action:2,keyCode:0});", shadowOf(view).getLastEvaluatedJavascript());
	}

	@Test
	public void selectionNearTheBarIsMovedBelowIt() throws Exception {
		Page page = Page.start();
		// The bar sits at y 50 with height 40, so its bottom is at 90.
		page.call("CommonPlugin", "setBarTopHeight", "[{\"x\":0,\"y\":50,\"widht\":320,\"height\":40}]").next();
		android.view.ActionMode mode = page.webView().startActionMode(new android.view.ActionMode.Callback2() {
			public boolean onCreateActionMode(android.view.ActionMode m, android.view.Menu menu) {
				return true;
			}

			public boolean onPrepareActionMode(android.view.ActionMode m, android.view.Menu menu) {
				return true;
			}

			public boolean onActionItemClicked(android.view.ActionMode m, android.view.MenuItem item) {
				return false;
			}

			public void onDestroyActionMode(android.view.ActionMode m) {
			}
		}, android.view.ActionMode.TYPE_FLOATING);
		// initClass must find the floating action mode's hidden fields, or the two getFieldValue
		// calls below cannot reach its rects.
		assertTrue(BaseActivity.initClass(mode));
		android.graphics.Rect selection = com.garvalio.util.BaseUtil.getFieldValue(android.graphics.Rect.class, BaseActivity.fieldContentRect, mode);
		// The view starts 20 px down the screen; the selection is in view coordinates, and density
		// 1 makes dp equal px.
		com.garvalio.util.BaseUtil.getFieldValue(android.graphics.Rect.class, BaseActivity.fieldViewRectOnScreen, mode).set(0, 20, 320, 480);
		selection.set(10, 120, 60, 160);
		BaseActivity activity = page.activity;
		activity.density = 1;
		// A selection at 120..160 gives a new rect 118 px lower, same x and height 40.
		assertEquals(new android.graphics.Rect(10, 238, 60, 278), activity.testActionModeRect(mode));
		selection.set(10, 200, 60, 240);
		// At 200..240 the selection is left alone: no new rect, and the mode's own Rect keeps its
		// values.
		assertNull(activity.testActionModeRect(mode));
		assertEquals(new android.graphics.Rect(10, 200, 60, 240), selection);
	}
}
