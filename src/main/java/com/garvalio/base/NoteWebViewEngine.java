/*
 * Cordova web view engine whose context-and-preferences constructor builds a NoteWebView, so the
 * delete-key events are active; the other constructors use the web view they are given.
 */
package com.garvalio.base;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class NoteWebViewEngine extends SystemWebViewEngine {
	public NoteWebViewEngine(Context context, CordovaPreferences preferences) {
		super(new NoteWebView(context), preferences);
	}
	public NoteWebViewEngine(SystemWebView webView) {
		super(webView);
	}
	public NoteWebViewEngine(SystemWebView webView, CordovaPreferences preferences) {
		super(webView, preferences);
	}
}
