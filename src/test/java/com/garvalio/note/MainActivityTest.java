/*
 * Builds MainActivity straight through Robolectric and checks that setup puts a NoteWebView first
 * in the content view, loads the bundled www/index.html, registers a JSUtil interface on it and
 * starts BackgroundService.
 */
package com.garvalio.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garvalio.base.NoteWebView;
import com.garvalio.util.JSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchLoadsPageExposesJSUtilAndAsksForService() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof NoteWebView);
		assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
		assertTrue(shadowOf(view).getJavascriptInterface("JSUtil") instanceof JSUtil);
		// The service may be started after setup returns, so this polls up to 100 times 20 ms
		// before failing.
		Intent service = null;
		for (int i = 0; i < 100 && service == null; i++) {
			Thread.sleep(20);
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertNotNull(service);
		assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
	}
}
