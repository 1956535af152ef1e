/*
 * Drives CommonPlugin through a Robolectric-started Page, sending each action with a JSON argument
 * and checking the PluginResult answers together with what they leave on disk or in shadowed
 * Android services. Calls go through exec, which yields a stream of answers, or call, which takes
 * only the first. Actions that open the document picker are finished with pick, which feeds in the
 * picked result and then waits for the plugin to drop its callback, so the next picker call starts
 * with none pending. Permission flows use asked to catch the plugin's request and answer to
 * deliver the user's reply.
 */
package com.garvalio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.garvalio.note.MainActivity;
import com.garvalio.note.Page;
import com.garvalio.util.AndroidCode;
import com.garvalio.util.BaseUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest {
	/**
	 * getStatus returns the ordinal of PluginResult.Status, so expected statuses are kept as ints
	 * to compare against it.
	 */
	static final int OK = PluginResult.Status.OK.ordinal(), ERROR = PluginResult.Status.ERROR.ordinal();
	/**
	 * Set anew before each test by start; dir is the app's files directory, where each test writes
	 * its inputs and outputs.
	 */
	Application app;
	Page page;
	File dir;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		// Each test gets its own started page, so no plugin state carries over between tests.
		page = Page.start();
		dir = app.getFilesDir();
	}

	/**
	 * Sends one CommonPlugin action with arg as its argument; the answers then arrive one by one
	 * through the returned Answers.
	 */
	Page.Answers exec(String action, Object arg) throws Exception {
		return page.exec("CommonPlugin", action, arg);
	}

	PluginResult call(String action, Object arg) throws Exception {
		// For actions that answer at once; first fails the test if no answer comes.
		return first(exec(action, arg));
	}

	/** The first answer of a call, which must come. */
	static PluginResult first(Page.Answers answers) throws Exception {
		PluginResult r = answers.next();
		assertNotNull(r);
		return r;
	}

	/** A string answer as the page reads it. */
	static String text(PluginResult r) throws Exception {
		// The message is a JSON literal, such as "canceled" with its quotes; wrapping it in
		// brackets makes a one-element array from which getString returns the unquoted text.
		return new JSONArray("[" + r.getMessage() + "]").getString(0);
	}

	/**
	 * Builds an object from alternating keys and values: jo("path", p, "content", c) gives {path:
	 * p, content: c}. An odd count throws, because the last key has no value.
	 */
	static JSONObject jo(Object... kv) throws Exception {
		JSONObject jo = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			jo.put(kv[i].toString(), kv[i + 1]);
		return jo;
	}

	/** The user picks a document for the request the plugin opened; the plugin's answer. */
	PluginResult pick(Page.Answers answers, int resultCode, Uri picked) throws Exception {
		// Hands the result code and uri to the activity as the picker's result; the plugin's
		// answer comes after that.
		page.pick(resultCode, picked);
		PluginResult r = answers.next();
		// the plugin lets go of the call after answering: the page's next pick comes after that
		CommonPlugin plugin = (CommonPlugin) page.activity.getPlugin("CommonPlugin");
		// Polls up to 500 times at 10 ms, about 5 s, until callbackContext is cleared; after that
		// the answer is returned anyway.
		for (int i = 0; i < 500 && plugin.callbackContext != null; i++)
			Thread.sleep(10);
		return r;
	}

	@Test
	public void filesAreWrittenReadAndDeleted() throws Exception {
		String path = new File(dir, "a.txt").getAbsolutePath();
		// héllo holds a non-ASCII letter, so the round trip checks that writeFile and readFile
		// agree on the encoding when no codePage is given.
		assertEquals(OK, call("writeFile", jo("path", path, "content", "héllo")).getStatus());
		// readFile answers a JSON object; here only the presence of the text in its message is
		// checked.
		assertEquals("héllo", call("readFile", jo("path", path)).getMessage().contains("héllo") ? "héllo" : null);
		assertEquals(OK, call("writeFile", jo("path", Uri.fromFile(new File(path)).toString(), "content", "中文", "codePage", "GBK")).getStatus());
		assertEquals(4, new File(path).length());
		assertEquals("中文", new JSONObject(call("readFile", jo("path", path, "codePage", "GBK")).getMessage()).getString("content"));
		assertEquals(OK, call("deleteFile", jo("path", path)).getStatus());
		assertTrue(!new File(path).exists());
		// Reading a file that no longer exists answers ERROR rather than empty content.
		assertEquals(ERROR, call("readFile", jo("path", path)).getStatus());
	}

	@Test
	public void pickerSavesAndOpensDocuments() throws Exception {
		File picked = new File(dir, "picked.txt");
		Uri uri = Uri.fromFile(picked);
		// saveFile opens the picker; once a document is chosen, the content is written into it and
		// the answer is that document's uri.
		PluginResult r = pick(exec("saveFile", jo("filename", "note.txt", "content", "saved text")), Activity.RESULT_OK, uri);
		assertEquals(OK, r.getStatus());
		assertEquals(uri.toString(), text(r));
		assertEquals("saved text", new String(Files.readAllBytes(picked.toPath()), "UTF-8"));
		// openFile answers with the chosen uri, not with the file's content.
		r = pick(exec("openFile", jo("filename", "note.txt")), Activity.RESULT_OK, uri);
		assertEquals(uri.toString(), text(r));
		// A canceled picker answers ERROR with the message canceled.
		r = pick(exec("openFile", jo("filename", "note.txt")), Activity.RESULT_CANCELED, null);
		assertEquals(ERROR, r.getStatus());
		assertEquals("canceled", text(r));
	}

	/**
	 * Entry names in the order the zip stores them, so the assertions also check the order in
	 * which entries were written.
	 */
	static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile zf = new ZipFile(zip)) {
			zf.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	/**
	 * Reads one entry as UTF-8 text; the entry must exist.
	 */
	static String entry(File zip, String name) throws Exception {
		try (ZipFile zf = new ZipFile(zip)) {
			return new String(zf.getInputStream(zf.getEntry(name)).readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void pagesZipWithTheirImagesAndDocxFromTheTemplate() throws Exception {
		File img = new File(dir, "cat.png");
		Files.write(img.toPath(), new byte[] { 1, 2, 3 });
		File zip = new File(dir, "page.zip");
		// zipHTML stores content as name.html and each listed file under images/ by its file name,
		// with the page first.
		assertEquals(OK, call("zipHTML", jo("path", zip.getAbsolutePath(), "name", "page", "content", "<p>hi</p>",
				"files", new JSONArray().put(img.getAbsolutePath()))).getStatus());
		assertEquals("[page.html, images/cat.png]", entries(zip).toString());
		assertEquals("<p>hi</p>", entry(zip, "page.html"));

		File saved = new File(dir, "saved.zip");
		// With action save, the zip lands in the picked document, here saved.zip; with no files
		// listed it holds only p.html.
		pick(exec("zipHTML", jo("action", "save", "path", "page.zip", "name", "p", "content", "x")), Activity.RESULT_OK,
				Uri.fromFile(saved));
		assertEquals("[p.html]", entries(saved).toString());

		File docx = new File(dir, "note.docx");
		// zipDocx wraps the content in a Word package: the content becomes word/afchunk.mht, which
		// document.xml.rels links to, beside the four fixed parts listed below.
		assertEquals(OK, call("zipDocx", jo("path", docx.getAbsolutePath(), "content", "MIME-Version: 1.0")).getStatus());
		assertEquals("[[Content_Types].xml, _rels/.rels, word/document.xml, word/_rels/document.xml.rels, word/afchunk.mht]",
				entries(docx).toString());
		assertEquals("MIME-Version: 1.0", entry(docx, "word/afchunk.mht"));
		assertTrue(entry(docx, "word/_rels/document.xml.rels").contains("Target=\"afchunk.mht\""));
		// Without content, zipDocx answers ERROR.
		assertEquals(ERROR, call("zipDocx", jo("path", docx.getAbsolutePath())).getStatus());
	}

	/**
	 * Writes a blank w by h JPEG into dir; a nonzero orientation is then saved as its EXIF
	 * orientation tag, while zero leaves the tag unset.
	 */
	File jpeg(String name, int w, int h, int orientation) throws Exception {
		File f = new File(dir, name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
			exif.saveAttributes();
		}
		return f;
	}

	/**
	 * Decoded width and height of an image file; the file has to decode, or getWidth is called on
	 * a null bitmap.
	 */
	static int[] size(String path) {
		Bitmap b = BitmapFactory.decodeFile(path);
		return new int[] { b.getWidth(), b.getHeight() };
	}

	@Test
	public void imagesAreResizedThumbedAndCanvasSaved() throws Exception {
		String src = jpeg("big.jpg", 80, 40, 0).getAbsolutePath();
		String dst = new File(dir, "small.jpg").getAbsolutePath();
		// Bounding 80x40 by width 40 keeps the aspect: a scale of 0.5 gives 40x20.
		assertEquals(OK, call("imageResize", jo("source", src, "target", dst, "width", 40)).getStatus());
		assertEquals("[40, 20]", java.util.Arrays.toString(size(dst)));
		// With both bounds and force, the smaller scale wins: min(40/80, 10/40) = 0.25 gives
		// 20x10.
		assertEquals(OK, call("imageResize", jo("source", src, "target", dst, "width", 40, "height", 10, "force", true)).getStatus());
		assertEquals("[20, 10]", java.util.Arrays.toString(size(dst)));
		// Without force, the target still measures 20x10 as the previous call left it, not the
		// 60x30 that width 60 would give.
		assertEquals(OK, call("imageResize", jo("source", src, "target", dst, "width", 60)).getStatus());
		assertEquals("[20, 10]", java.util.Arrays.toString(size(dst)));
		String turned = jpeg("turned.jpg", 80, 40, ExifInterface.ORIENTATION_ROTATE_90).getAbsolutePath();
		// The 80x40 image tagged to turn 90 degrees comes out upright as 20x40: scaling the stored
		// 80x40 by 40/80 gives 40x20, and turning that swaps the sides.
		assertEquals(OK, call("imageResize", jo("source", turned, "target", dst, "width", 40, "force", true)).getStatus());
		assertEquals("[20, 40]", java.util.Arrays.toString(size(dst)));
		// With neither width nor height given, the resize answers ERROR.
		assertEquals(ERROR, call("imageResize", jo("source", src, "target", dst, "force", true)).getStatus());

		PluginResult r;
		File video = new File(dir, "clip.mp4");
		Files.write(video.toPath(), new byte[] { 0 });
		// The shadow retriever reports a 32x24 video lasting 2000 ms for this path; the file
		// itself is a single byte.
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
		ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The one frame is registered at 1 000 000 µs, which is 1 s or half the duration; the
		// thumbnail is then checked only for decoding as an image.
		ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1000000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
		String thumb = new File(dir, "clip.jpg").getAbsolutePath();
		r = call("thumbVideo", jo("source", video.getAbsolutePath(), "target", thumb));
		// The message is the failure text, so a failed thumbnail shows the plugin's own error.
		assertEquals(r.getMessage(), OK, r.getStatus());
		assertNotNull(BitmapFactory.decodeFile(thumb));

		String canvas = new File(dir, "canvas.png").getAbsolutePath();
		// saveCanvas decodes the Base64 data and writes the bytes exactly as they are, with no
		// image encoding in between.
		r = call("saveCanvas", jo("path", canvas, "data", Base64.encodeToString(new byte[] { 9, 8, 7 }, Base64.DEFAULT)));
		assertEquals(OK, r.getStatus());
		assertEquals("[9, 8, 7]", java.util.Arrays.toString(Files.readAllBytes(new File(canvas).toPath())));
		// Without data, saveCanvas answers ERROR.
		assertEquals(ERROR, call("saveCanvas", jo("path", canvas)).getStatus());
	}

	@Test
	public void pageIsSavedAsArchiveOrImage() throws Exception {
		File warc = new File(dir, "page.mht");
		// fileTest with action warc writes the page archive into the picked document; the answer's
		// message is shown if the status is not OK.
		PluginResult r = pick(exec("fileTest", jo("action", "warc", "filename", "page.mht")), Activity.RESULT_OK, Uri.fromFile(warc));
		assertEquals(r.getMessage(), OK, r.getStatus());
		assertTrue(warc.exists());
		File png = new File(dir, "page.png");
		// With action wimg, the picked document receives an image of the page, which must decode
		// as a bitmap.
		r = pick(exec("fileTest", jo("action", "wimg", "filename", "page.png")), Activity.RESULT_OK, Uri.fromFile(png));
		assertEquals(r.getMessage(), OK, r.getStatus());
		assertNotNull(BitmapFactory.decodeFile(png.getAbsolutePath()));
	}

	@Test
	public void settingsActions() throws Exception {
		// set stores a password that get returns; after remove, get answers an empty string, and
		// set without a password answers ERROR.
		assertEquals(OK, call("password", jo("action", "set", "password", "s3")).getStatus());
		assertEquals("s3", text(call("password", jo("action", "get"))));
		assertEquals(OK, call("password", jo("action", "remove")).getStatus());
		assertEquals("", text(call("password", jo("action", "get"))));
		assertEquals(ERROR, call("password", jo("action", "set")).getStatus());

		// codePage answers the list of available charset names together with the JVM's default
		// charset.
		JSONObject cp = new JSONObject(call("codePage", jo()).getMessage());
		assertTrue(cp.getJSONArray("list").toString().contains("\"GBK\""));
		assertEquals(java.nio.charset.Charset.defaultCharset().name(), cp.getString("charset"));

		// lock pins the activity to portrait and unlock returns it to unspecified; any other
		// action answers ERROR.
		assertEquals(OK, call("setLock", jo("action", "lock")).getStatus());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
		assertEquals(OK, call("setLock", jo("action", "unlock")).getStatus());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
		assertEquals(ERROR, call("setLock", jo("action", "spin")).getStatus());

		// The width key is spelled widht in the argument; the resulting rect is left 0, top 60,
		// right 300 and bottom 60+40=100.
		assertEquals(OK, call("setBarTopHeight", jo("x", 0, "y", 60, "widht", 300, "height", 40)).getStatus());
		assertEquals(new android.graphics.Rect(0, 60, 300, 100), com.garvalio.util.ConfigUtil.get().getBarRect());
		// Without y and widht, the call answers ERROR.
		assertEquals(ERROR, call("setBarTopHeight", jo("x", 0, "height", 40)).getStatus());
	}

	@Test
	public void deviceInfoAndTheCodeCheck() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// cc comes from the SIM's country and ncc from the network's; the two are set to differ so
		// that a swap would show.
		shadowOf(tm).setSimCountryIso("fr");
		shadowOf(tm).setNetworkCountryIso("de");
		String uuid = "0CTNMRW06WH52YY3SKQ133G";
		JSONObject info = new JSONObject(call("getDeviceInfo", jo("uuid", uuid)).getMessage());
		assertEquals("fr", info.getString("cc"));
		assertEquals("de", info.getString("ncc"));
		assertEquals(java.util.Locale.getDefault().getLanguage(), info.getString("loc").substring(0, 2));
		// tid is AndroidCode.code applied to the uuid the page sends.
		assertEquals(AndroidCode.code(uuid), info.getString("tid"));

		// AndroidCode.main prints to System.out; its output is captured as UTF-8, and the old
		// stream is restored even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			AndroidCode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString("UTF-8").split("\n");
		assertEquals(18, lines.length);
		for (String line : lines)
			assertTrue(line, line.endsWith("same[true]"));
	}

	/** The permission request the plugin makes after the one given. */
	ShadowActivity.PermissionsRequest asked(ShadowActivity.PermissionsRequest before) throws Exception {
		// Starting from before makes the loop wait for a different request, and passing null
		// accepts the first one made; after about 5 s, before may come back unchanged.
		ShadowActivity.PermissionsRequest asked = before;
		for (int i = 0; i < 500 && asked == before; i++) {
			Thread.sleep(10);
			asked = shadowOf(page.activity).getLastRequestedPermission();
		}
		return asked;
	}

	/**
	 * The user's answer, as Android's dispatch of a permission result gives it: only once
	 * requestPermissions, after Robolectric records the request, has marked it pending.
	 */
	void answer(ShadowActivity.PermissionsRequest asked, int... grants) throws Exception {
		// Waits up to 5 s for requestPermissions to mark the request pending, so the reply cannot
		// overtake it.
		for (int i = 0; i < 500 && !Boolean.TRUE.equals(BaseUtil.getFieldValue(Boolean.class, page.activity, "mHasCurrentPermissionsRequest")); i++)
			Thread.sleep(10);
		// Clearing the flag, as Android's own dispatch does, lets a later requestPermissions in
		// the same activity go ahead.
		BaseUtil.setFieldValue(page.activity, "mHasCurrentPermissionsRequest", false);
		page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
	}

	@Test
	public void accountsAndPermissionsAreAskedForWhenMissing() throws Exception {
		AccountManager am = AccountManager.get(app);
		// Two accounts of different types, so filtering by type shows in the count.
		shadowOf(am).addAccount(new Account("me@example.org", "com.google"));
		shadowOf(am).addAccount(new Account("me", "org.example"));
		Page.Answers answers = exec("getAccount", jo("type", "com.google"));
		// getAccount first requests GET_ACCOUNTS and answers only after the reply.
		ShadowActivity.PermissionsRequest asked = asked(null);
		assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
		// The grant is set before the reply, so the permission holds when the plugin handles it.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// 0 is PERMISSION_GRANTED.
		answer(asked, 0);
		JSONArray accounts = new JSONArray(answers.next().getMessage());
		assertEquals(1, accounts.length());
		assertEquals("me@example.org", accounts.getJSONObject(0).getString("name"));
		// A type given as the string null lists accounts of every type, so both are returned here.
		assertEquals(2, new JSONArray(call("getAccount", jo("type", "null")).getMessage()).length());

		// With storage denied, getPermission requests both permissions; replying -1,
		// PERMISSION_DENIED, to each makes it answer ILLEGAL_ACCESS_EXCEPTION.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answers = exec("getPermission", jo());
		asked = asked(asked);
		answer(asked, -1, -1);
		assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), answers.next().getStatus());
		// Once both permissions are granted, the call answers OK as its first answer, with no
		// reply needed.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(OK, call("getPermission", jo()).getStatus());
	}

	@Test
	public void notificationShortcutStoreAndHome() throws Exception {
		// notifycation posts a notification headed by title whose tap intent opens MainActivity,
		// carrying action as the intent action and projectId as an extra.
		assertEquals(OK, call("notifycation", jo("action", "Remind", "title", "Call", "text", "Bob", "projectId", "5")).getStatus());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Call", shadowOf(n).getContentTitle().toString());
		Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
		assertEquals("Remind", reopen.getAction());
		assertEquals("5", reopen.getStringExtra("projectId"));
		// Without title and text, the call answers ERROR.
		assertEquals(ERROR, call("notifycation", jo("action", "Remind")).getStatus());

		// A pinned shortcut takes projectId both as its id and as an intent extra, and takes title
		// as its long label.
		assertEquals(OK, call("shortcut", jo("action", "pin", "name", "Trip", "title", "Trip plan", "projectId", "42")).getStatus());
		android.content.pm.ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
		assertEquals("42", pinned.getId());
		assertEquals("42", pinned.getIntent().getStringExtra("projectId"));
		assertEquals("Trip plan", pinned.getLongLabel().toString());

		// linkToApp takes a plain array, so page.call passes raw JSON; it opens the package's
		// store page through a market: uri, and an empty array answers ERROR.
		assertEquals(OK, page.call("CommonPlugin", "linkToApp", "[\"com.example.app\"]").next().getStatus());
		assertEquals("market://details?id=com.example.app", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(ERROR, page.call("CommonPlugin", "linkToApp", "[]").next().getStatus());

		// gotoHome starts the home screen from the activity.
		assertEquals(OK, call("gotoHome", jo()).getStatus());
		assertTrue(shadowOf(page.activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
