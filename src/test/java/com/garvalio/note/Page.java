package com.garvalio.note;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garvalio.util.BaseUtil;
import com.garvalio.util.ConfigUtil;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's part under Robolectric: starts MainActivity and calls plugins through its
 * PluginManager as cordova.exec does, keeping each answer.
 */
public class Page {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	Page(Intent intent) {
		// The settings keep the first activity they are given: each test's app starts anew.
		BaseUtil.setFieldValue(ConfigUtil.class, "configUtil", null);
		// setup() takes the activity through create, start and resume with the given intent.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	public static Page start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static Page start(Intent intent) {
		return new Page(intent);
	}

	public WebView webView() {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user answers the document picker that the app opened last. */
	public void pick(int resultCode, Uri picked) throws InterruptedException {
		ShadowActivity.IntentForResult request = null;
		// Idles the main looper while polling, so the app can start the picker. After 500 × 10 ms
		// the request stays null.
		for (int i = 0; i < 500 && request == null; i++) {
			idle();
			Thread.sleep(10);
			request = shadowOf(activity).getNextStartedActivityForResult();
		}
		// A null picked uri answers with no data intent.
		shadowOf(activity).receiveResult(request.intent, resultCode, picked == null ? null : new Intent().setData(picked));
	}

	/** The page's call with one argument. */
	public Answers exec(String service, String action, Object arg) throws Exception {
		// The argument is sent as a one-element JSON array.
		return call(service, action, new JSONArray().put(arg).toString());
	}

	public Answers call(String service, String action, String args) throws Exception {
		CordovaPlugin plugin = activity.getPluginManager().getPlugin(service);
		Answers answers = new Answers(plugin, service);
		// When execute returns false, the call is answered with INVALID_ACTION, as Cordova does.
		if (!plugin.execute(action, new JSONArray(args), answers))
			answers.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		return answers;
	}

	/** Keeps every url the web views load (@Config(shadows = Page.Loaded.class)). */
	@Implements(WebView.class)
	public static class Loaded extends ShadowWebView {
		/**
		 * A CopyOnWriteArrayList, so loads from other threads don't break a test iterating the
		 * list. Being static, it is cleared by the tests.
		 */
		public static final List<String> urls = new CopyOnWriteArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			super.loadUrl(url);
		}
	}

	public static class Answers extends CallbackContext {
		final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

		Answers(CordovaPlugin plugin, String service) {
			// nanoTime keeps each call's callback id distinct.
			super(service + System.nanoTime(), plugin.webView);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			// As Cordova does, the page gets nothing after an answer that ends the call.
			if (!isFinished())
				results.add(result);
			// The base class is still told of every result, even after the call has finished.
			super.sendPluginResult(result);
		}

		/** The next answer, idling the main looper while it waits; null after the time given. */
		public PluginResult next(long millis) throws InterruptedException {
			// Polls 10 ms at a time and idles the main looper between polls, so work posted there
			// can run and answer.
			long end = System.currentTimeMillis() + millis;
			PluginResult r = null;
			while (r == null && System.currentTimeMillis() < end) {
				idle();
				r = results.poll(10, TimeUnit.MILLISECONDS);
			}
			return r;
		}

		public PluginResult next() throws InterruptedException {
			// Waits up to 10 s by default.
			return next(10000);
		}
	}
}
