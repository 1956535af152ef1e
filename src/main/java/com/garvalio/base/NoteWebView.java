/*
 * Subclasses Cordova's system web view so that delete keys from the soft keyboard reach the page's
 * JavaScript. The web view's input connection is wrapped in NoteInputConnection, which passes each
 * key or delete call through and then calls sendWVEvent. sendWVEvent builds a
 * cordova.fireDocumentEvent('onWVEvent', ...) script and runs it on the UI thread of the Activity
 * that getActivity finds by unwrapping the view's context. That Activity is cached after the first
 * successful lookup.
 */
package com.garvalio.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.ValueCallback;

import com.garvalio.util.BaseUtil;
import com.garvalio.util.Print;

import org.apache.cordova.engine.SystemWebView;

public class NoteWebView extends SystemWebView {
	public static final String Tag = NoteWebView.class.getSimpleName();
	Activity activity;

	/**
	 * Forwards every call to the wrapped connection first, so the editor's own handling runs
	 * before the page hears about it.
	 */
	class NoteInputConnection extends InputConnectionWrapper {
		public NoteInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			int ac = event.getAction(), kc = event.getKeyCode()
					, sc = event.getScanCode(), uc = event.getUnicodeChar();
			boolean rc = super.sendKeyEvent(event);
			// Only the down and up actions of the delete key are forwarded, as keyDown or keyUp
			// with the raw action and key code.
			if (ac == KeyEvent.ACTION_UP || ac == KeyEvent.ACTION_DOWN) {
				switch (kc) {
				case KeyEvent.KEYCODE_DEL:
					NoteWebView.this.sendWVEvent(ac == KeyEvent.ACTION_DOWN ? "keyDown" : "keyUp", ac, kc);
					break;
				}
			}
			Log.d(Tag, BaseUtil.fmt("sendKeyEvent,rc[%s]ac=[%d]kc=[%d]sc=[%d]uc=[%d]", rc, ac, kc, sc, uc));
			return rc;
		}
		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			boolean rc = super.deleteSurroundingText(beforeLength, afterLength);
			Log.d(Tag, BaseUtil.fmt("deleteSurroundingText,rc[%s]b=[%d]a=[%d]", rc, beforeLength, afterLength));
			// Fires on every call, even when the wrapped delete returned false, with a fixed
			// action 2 and key code 0.
			NoteWebView.this.sendWVEvent("delete", 2, 0);
			return rc;
		}
	}
	/**
	 * Receives the script's result and discards it.
	 */
	ValueCallback vc = new ValueCallback<String>() {
		public void onReceiveValue(String value) {			
		}
	};
	public Activity getActivity() {
		try {
			if (activity!=null) return activity;
			Context context = getContext();
			// Walks the chain of base contexts until it reaches an Activity, and returns null if
			// the chain ends first.
			while (context instanceof ContextWrapper) {
				if (context instanceof Activity) {
					return activity = (Activity)context;
				}
				context = ((ContextWrapper)context).getBaseContext();
			}
		} catch (Exception e) {
		}
		return null;
	}

	public NoteWebView(Context context) {
		super(context);
	}
	public NoteWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void sendWVEvent(String name, int action, int keyCode) {
		try {
			String script = new Print()
					.format("cordova.fireDocumentEvent('onWVEvent',{name:'%s',action:%d,keyCode:%d});"
							,name, action, keyCode).toString();
			// If no Activity is found, this throws and the event is only logged by the catch
			// below.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NoteWebView.this.evaluateJavascript(script, vc);
				}
			});
		} catch(Throwable e) {
			Log.d(Tag, BaseUtil.fmt("sendWVEvent exception[%s]", e));
		}
	}
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		Log.d(Tag, BaseUtil.fmt("onCreateInputConnection ic[%s]", ic==null?"null":"ok"));
		// Wrapping is mutable so the wrapped target may be replaced later; a null connection is
		// passed back unwrapped.
		return ic==null?null:new NoteInputConnection(ic, true);
	}
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		Log.d(Tag, BaseUtil.fmt("onSizeChanged[%d,%d,%d,%d]", w, h, ow, oh));
		super.onSizeChanged(w, h, ow, oh);
	}
}
