/*
 * Exposes keyboard control and index selection to JavaScript running in the Cordova web view,
 * through @JavascriptInterface methods. Each call uses the activity's input method service against
 * the web view's own View.
 */
package com.garvalio.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import com.garvalio.base.BaseActivity;

import org.apache.cordova.CordovaWebView;

public class JSUtil {

  private CordovaWebView cdvWebView;
  private BaseActivity cdvActivity;

  public JSUtil(BaseActivity a, CordovaWebView v) {
    cdvWebView = v;
    cdvActivity = a;
  }

  @JavascriptInterface
  public void showKeyBoard() {
    View view = cdvWebView.getView();
    InputMethodManager manager = (InputMethodManager) cdvActivity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // Requests the keyboard twice, first with SHOW_IMPLICIT and then with no flags.
    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    manager.showSoftInput(view, 0);
  }

  @JavascriptInterface
  public void hideKeyBoard() {
    View view = cdvWebView.getView();
    InputMethodManager manager = (InputMethodManager) cdvActivity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard using the web view's window token.
    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  @JavascriptInterface
  public void setIndex(int index) {
    // Any exception from the activity is logged instead of being passed back to the JavaScript
    // caller.
    try {
      cdvActivity.setIndex(index);
    } catch (Exception e) {
      BaseUtil.error("JSUtil.setIndex(%d) error[%s]", index, e);
    }
  }
}
