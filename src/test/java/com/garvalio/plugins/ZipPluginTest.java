/*
 * Exercises ZipPlugin's write and read modes through a Page: a zip is created by path or through
 * the picker, filled with addFile and zipFile and finished with closeZip, or else opened, listed,
 * read and extracted. The plugin keeps one open zip between calls, so the order of calls matters,
 * and the entry actions fail when none is open. Opening and closing send progress answers with
 * keepCallback set before a final one, and all collects the whole series.
 */
package com.garvalio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.garvalio.note.Page;

import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class ZipPluginTest {
	static final int OK = PluginResult.Status.OK.ordinal(), ERROR = PluginResult.Status.ERROR.ordinal();
	Page page;
	File dir;

	@Before
	public void start() {
		page = Page.start();
		dir = RuntimeEnvironment.getApplication().getFilesDir();
	}

	Page.Answers exec(String action, Object arg) throws Exception {
		return page.exec("ZipPlugin", action, arg);
	}

	PluginResult call(String action, Object arg) throws Exception {
		return CommonPluginTest.first(exec(action, arg));
	}

	/**
	 * Same pair builder as CommonPluginTest's.
	 */
	static JSONObject jo(Object... kv) throws Exception {
		return CommonPluginTest.jo(kv);
	}

	/**
	 * Writes a UTF-8 file into dir to serve as a source or as expected content.
	 */
	File file(String name, String content) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Answers until the one that ends the call; the last is that one. */
	static List<PluginResult> all(Page.Answers answers) throws Exception {
		List<PluginResult> list = new ArrayList<PluginResult>();
		PluginResult r;
		do {
			r = answers.next();
			assertNotNull(r);
			list.add(r);
		} while (r.getKeepCallback());
		return list;
	}

	/**
	 * Builds notes.zip by path and checks each step; the result holds five entries: a.txt, b.txt,
	 * c.txt, d/d.txt and e.txt.
	 */
	File makeZip() throws Exception {
		File zip = new File(dir, "notes.zip");
		assertEquals(OK, call("directCreateZip", jo("zipName", zip.getAbsolutePath())).getStatus());
		assertEquals(OK, call("addFile", jo("name", "a.txt", "content", "one ")).getStatus());
		// A second addFile with the same name appends to the same entry: "one " then "two" read
		// back as one two.
		assertEquals(OK, call("addFile", jo("name", "a.txt", "content", "two")).getStatus());
		assertEquals(OK, call("addFile", jo("name", "b.txt", "content", "bee")).getStatus());
		// zipFile copies a file from disk into the entry c.txt.
		assertEquals(OK, call("zipFile", jo("name", "c.txt", "path", file("c.txt", "sea").getAbsolutePath())).getStatus());
		// b.txt's entry is closed: more text can't go into it, nor into c.txt
		assertEquals(ERROR, call("addFile", jo("name", "b.txt", "content", "more")).getStatus());
		// In write mode, files maps each source path to its entry name. Two files give three
		// answers: a progress of count 1 out of total 2, another progress, then closed.
		List<PluginResult> closed = all(exec("closeZip", jo("files", jo(file("d.txt", "dee").getAbsolutePath(), "d/d.txt",
				file("e.txt", "ee").getAbsolutePath(), "e.txt"))));
		assertEquals(3, closed.size());
		JSONObject first = new JSONObject(closed.get(0).getMessage());
		assertEquals(1, first.getInt("count"));
		assertEquals(2, first.getInt("total"));
		assertEquals("\"closed\"", closed.get(2).getMessage());
		return zip;
	}

	@Test
	public void zipIsWrittenByPath() throws Exception {
		File zip = makeZip();
		try (ZipFile zf = new ZipFile(zip)) {
			assertEquals("one two", new String(zf.getInputStream(zf.getEntry("a.txt")).readAllBytes(), "UTF-8"));
			assertEquals("bee", new String(zf.getInputStream(zf.getEntry("b.txt")).readAllBytes(), "UTF-8"));
			assertEquals("sea", new String(zf.getInputStream(zf.getEntry("c.txt")).readAllBytes(), "UTF-8"));
			assertEquals("dee", new String(zf.getInputStream(zf.getEntry("d/d.txt")).readAllBytes(), "UTF-8"));
			assertEquals(5, zf.size());
		}
	}

	@Test
	public void zipIsReadByPath() throws Exception {
		File zip = makeZip();
		List<PluginResult> opened = all(exec("directOpenZip", jo("zipName", zip.getAbsolutePath())));
		assertEquals(6, opened.size());
		// Reading yields five progress answers, with count reaching 5 at the fifth, then the zip's
		// path: six answers in all.
		assertEquals(5, new JSONObject(opened.get(4).getMessage()).getInt("count"));
		assertEquals(zip.getAbsolutePath(), CommonPluginTest.text(opened.get(5)));
		JSONObject listed = new JSONObject(call("listFiles", jo()).getMessage());
		// Entries are listed in stored order, and JSONArray escapes the slash in d/d.txt; map
		// pairs each listed name with a name, here b.txt with itself.
		assertEquals("[\"a.txt\",\"b.txt\",\"c.txt\",\"d\\/d.txt\",\"e.txt\"]", listed.getJSONArray("list").toString());
		assertEquals("b.txt", listed.getJSONObject("map").getString("b.txt"));
		assertEquals("bee", new JSONObject(call("getFileContent", jo("name", "b.txt")).getMessage()).getString("content"));
		// A name with no entry answers ERROR.
		assertEquals(ERROR, call("getFileContent", jo("name", "z.txt")).getStatus());
		File out = new File(dir, "out.txt");
		assertEquals(OK, call("unzipFile", jo("name", "a.txt", "path", out.getAbsolutePath())).getStatus());
		assertEquals("one two", read(out));
		File c = new File(dir, "c2.txt"), d = new File(dir, "d2.txt");
		// In read mode, closeZip's files maps target paths to entry names and extracts each one
		// before closing.
		List<PluginResult> closed = all(exec("closeZip", jo("files", jo(c.getAbsolutePath(), "c.txt", d.getAbsolutePath(), "d/d.txt"))));
		assertEquals(3, closed.size());
		assertEquals("sea", read(c));
		assertEquals("dee", read(d));
	}

	@Test
	public void zipIsCreatedAndOpenedThroughThePicker() throws Exception {
		File zip = new File(dir, "picked.zip");
		// createZip answers with the path of the picked document once the picker returns.
		Page.Answers answers = exec("createZip", jo("zipName", "picked.zip"));
		page.pick(Activity.RESULT_OK, Uri.fromFile(zip));
		assertEquals(zip.getAbsolutePath(), CommonPluginTest.text(answers.next()));
		// These results go unchecked; the zip only needs x.txt and has to be closed before it is
		// reopened.
		call("addFile", jo("name", "x.txt", "content", "ex"));
		call("closeZip", jo());
		answers = exec("openZip", jo("zipName", "picked.zip"));
		page.pick(Activity.RESULT_OK, Uri.fromFile(zip));
		List<PluginResult> opened = all(answers);
		assertEquals(zip.getAbsolutePath(), CommonPluginTest.text(opened.get(opened.size() - 1)));
		assertEquals("ex", new JSONObject(call("getFileContent", jo("name", "x.txt")).getMessage()).getString("content"));
		answers = exec("openZip", jo("zipName", "picked.zip"));
		// A canceled picker answers with the message canceled.
		page.pick(Activity.RESULT_CANCELED, null);
		assertEquals("canceled", CommonPluginTest.text(answers.next()));
	}

	@Test
	public void actionsNeedAnOpenZip() throws Exception {
		// Opening a missing file ends in ERROR and leaves no zip open for the actions below.
		List<PluginResult> missing = all(exec("directOpenZip", jo("zipName", new File(dir, "none.zip").getAbsolutePath())));
		assertEquals(ERROR, missing.get(missing.size() - 1).getStatus());
		for (String action : new String[] { "addFile", "zipFile", "unzipFile", "getFileContent", "listFiles" }) {
			// One argument carries name, path and content, so each action has its inputs and fails
			// only for lack of an open zip.
			PluginResult r = call(action, jo("name", "a.txt", "path", "/tmp/a", "content", "x"));
			assertEquals(ERROR, r.getStatus());
			assertEquals("Zip not open", CommonPluginTest.text(r));
		}
	}
}
