/*
 * Checks KeyboardPlugin on a started Page. init keeps its callback open and sends a report each
 * time a global layout pass finds that the display height has changed; show and hide drive the
 * input method, and hide needs a focused view. The display is shortened by a number of dp times
 * the density to mimic a keyboard covering the screen.
 */
package com.garvalio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.garvalio.note.Page;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardPluginTest {

	@Test
	public void layoutChangesReportTheKeyboard() throws Exception {
		Page page = Page.start();
		Page.Answers answers = page.call("KeyboardPlugin", "init", "[]");
		PluginResult r = answers.next();
		assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
		// keepCallback stays set, so the later layout reports arrive through the same callback.
		assertTrue(r.getKeepCallback());
		View root = page.activity.getWindow().getDecorView().getRootView();
		int height = root.getHeight();
		float density = page.activity.getResources().getDisplayMetrics().density;
		Display display = ((WindowManager) page.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Lowering the display by 300 dp is reported as show with keyboardHeight 300, given in dp
		// rather than pixels.
		shadowOf(display).setHeight(height - (int) (300 * density));
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		JSONObject jo = new JSONObject(answers.next().getMessage());
		assertEquals("show", jo.getString("action"));
		assertEquals(300, jo.getInt("keyboardHeight"));

		// Restoring the full height is reported as hide.
		shadowOf(display).setHeight(height);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("hide", new JSONObject(answers.next().getMessage()).getString("action"));

		// A drop of only 40 dp is reported as layout, not as a keyboard.
		shadowOf(display).setHeight(height - (int) (40 * density));
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("layout", new JSONObject(answers.next().getMessage()).getString("action"));
	}

	@Test
	public void showTogglesAndHideNeedsAFocusedView() throws Exception {
		Page page = Page.start();
		InputMethodManager imm = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertEquals(PluginResult.Status.OK.ordinal(), page.call("KeyboardPlugin", "show", "[]").next().getStatus());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		PluginResult r = page.call("KeyboardPlugin", "hide", "[]").next();
		assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
		// hide without a focused view answers ERROR; once the web view holds focus, it succeeds
		// and the input is hidden.
		assertEquals("No current focus", CommonPluginTest.text(r));
		shadowOf(page.activity).setCurrentFocus(page.webView());
		assertEquals(PluginResult.Status.OK.ordinal(), page.call("KeyboardPlugin", "hide", "[]").next().getStatus());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
