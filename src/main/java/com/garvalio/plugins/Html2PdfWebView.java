/*
 * WebView that takes its content size from its scroll ranges, and reports as height the larger of
 * the content height and the vertical scroll range.
 */
package com.garvalio.plugins;

import android.content.Context;
import android.webkit.WebView;

public class Html2PdfWebView extends WebView {

    public Html2PdfWebView(Context context) {
        super(context);
    }

    public int getContentWidth() {
        return computeHorizontalScrollRange();

    }

    @SuppressWarnings("deprecation")
    @Override
    public int getContentHeight() {
        int h=super.getContentHeight();
        int v=computeVerticalScrollRange();
        return h>v?h:v;
    }
}
