/*
 * Cordova plugin that reports soft keyboard and layout changes to the web side and can show or
 * hide the keyboard. execute routes the init, show and hide actions to their handlers, and any
 * exception goes to error. init attaches a GlobalLayoutListener to the activity's root view and
 * keeps the callback open, so each later layout pass sends one JSON message through it. The
 * message holds the visible frame in dp and an action of show, hide or layout. The layoutListener
 * field is the state shared between init calls.
 */
package com.garvalio.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.garvalio.util.Action;
import com.garvalio.util.BaseUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyboardPlugin extends BasePlugin {
    GlobalLayoutListener layoutListener;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    public Action[] validActions() {
        return BaseUtil.array(Action.init, Action.show, Action.hide);
    }

    @Override
    public boolean isSynchronize() {
        return false;
    }

    @Override
    public boolean execute(Action action, JSONArray args, final CallbackContext callbackContext) {
        boolean result = true;
        try {
            switch (action) {
                case init:
                    initKeyboard(callbackContext);
                    break;
                case show:
                    showKeyboard(callbackContext);
                    break;
                case hide:
                    hideKeyboard(callbackContext);
                    break;
                // Reached for any action other than the three cases, which is reported as
                // INVALID_ACTION.
                default:
                    result = error(callbackContext, PluginResult.Status.INVALID_ACTION);
            }
            return result;
        } catch (Exception e) {
            return error(callbackContext, e);
        }
    }

    /**
     * A new init replaces the listener of the one before, so each layout event is sent once.
     */
    protected void initKeyboard(final CallbackContext callbackContext) {
        Activity activity = cordova.getActivity();
        Window w = activity.getWindow();
        // Pixels are divided by this density to get the dp values sent to the web side.
        float d = BaseUtil.getDensity(activity);
        View rootView = w.getDecorView().findViewById(android.R.id.content).getRootView();
        final ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The old listener is removed from its own stored root view's observer, not from vto,
        // because that view may differ from the current one.
        if (layoutListener != null)
            layoutListener.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        vto.addOnGlobalLayoutListener(layoutListener = new GlobalLayoutListener(callbackContext, rootView, d));
        successAndKeep(callbackContext);
    }

    protected void showKeyboard(final CallbackContext callbackContext) {
        InputMethodManager inputMgr = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the keyboard, so calling show while the keyboard is already visible can
        // hide it.
        inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        callbackContext.success();
    }

    protected void hideKeyboard(final CallbackContext callbackContext) {
        InputMethodManager inputManager = (InputMethodManager) cordova.getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View v = cordova.getActivity().getCurrentFocus();
        // Hiding needs a focused view's window token, so without focus the call fails with an
        // error.
        if (v == null) {
            callbackContext.error("No current focus");
        } else {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            callbackContext.success();
        }
    }

    class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Height of the hidden area in dp at the last event, starting at 0.
         */
        int previousHeightDiff = 0;
        CallbackContext callbackContext;
        View rootView;
        float density;

        public GlobalLayoutListener(CallbackContext callbackContext, View rootView, float density) {
            this.callbackContext = callbackContext;
            this.rootView = rootView;
            this.density = density;
        }

        @Override
        public void onGlobalLayout() {
            try {
                Rect r = new Rect();
                JSONObject jo = new JSONObject();
                rootView.getWindowVisibleDisplayFrame(r);
                // The pixel height below the visible frame. For example, a 1920 px root with frame
                // bottom 1200 and density 3 gives 720 px, or 240 dp.
                int heightDiff = rootView.getRootView().getHeight() - r.bottom;
                int dpHeightDiff = (int) (heightDiff / density);

                // The frame is converted to dp and then cut to int with (int).
                double l = r.left;
                double t = r.top;
                double w = Math.abs(r.right - r.left);
                double h = Math.abs(r.bottom - r.top);
                l /= density;
                t /= density;
                w /= density;
                h /= density;
                BaseUtil.put(jo, "l", (int) l);
                BaseUtil.put(jo, "t", (int) t);
                BaseUtil.put(jo, "w", (int) w);
                BaseUtil.put(jo, "h", (int) h);

                // Going from 0 to 240 dp gives show. A later change from 240 to 180 also gives
                // show, with the new height. Going from 240 to 0 fails the first test but drops by
                // more than 100, so it gives hide. Any other pass gives layout.
                if (dpHeightDiff > 100 && dpHeightDiff != previousHeightDiff) {
                    BaseUtil.put(jo, "action", "show");
                    BaseUtil.put(jo, "keyboardHeight", dpHeightDiff);
                } else if (dpHeightDiff != previousHeightDiff && (previousHeightDiff - dpHeightDiff) > 100) {
                    BaseUtil.put(jo, "action", "hide");
                } else {
                    BaseUtil.put(jo, "action", "layout");
                }

                successAndKeep(callbackContext, jo);
                // This is stored only after a successful send, so the next pass compares against
                // it. A thrown error leaves the old value.
                previousHeightDiff = dpHeightDiff;
            } catch (Throwable e) {
                BaseUtil.error(e, "onGlobalLayout");
            }
        }
    }

    class KeyListener implements View.OnKeyListener {
        CallbackContext callbackContext;

        public KeyListener(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DEL:
                    // The message is K followed by the key code, for back and delete only.
                    String msg = BaseUtil.append("K", keyCode);
                    successAndKeep(callbackContext, msg);
                    break;
            }
            // Returning true marks every key as handled, including those that send nothing.
            return true;
        }
    }
}
