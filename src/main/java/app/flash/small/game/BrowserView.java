/*
 * A WebView with JavaScript turned on from construction, so the pages it loads can run scripts.
 * The two nested client types only narrow which WebViewClient and WebChromeClient the setters
 * accept. release detaches the view from its parent, then stops loading, clears its children and
 * destroys it; onDestroy just forwards there.
 */
package app.flash.small.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 承载 H5 页面的 WebView：页面通过 JsBridge 调用 App，App 通过 javascript: 调用页面
 */
public class BrowserView extends WebView {

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    public void setBrowserViewClient(BrowserViewClient client) {
        setWebViewClient(client);
    }

    public void setBrowserChromeClient(BrowserChromeClient client) {
        setWebChromeClient(client);
    }

    // 释放 WebView
    public void release() {
        // The instanceof check also covers a view that was never attached, whose parent is null.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        stopLoading();
        removeAllViews();
        destroy();
    }

    public void onDestroy() {
        release();
    }

    public static class BrowserViewClient extends WebViewClient {
    }

    public static class BrowserChromeClient extends WebChromeClient {
        /**
         * The view this chrome client was built for, kept for subclasses to use.
         */
        protected final BrowserView browserView;

        public BrowserChromeClient(BrowserView browserView) {
            this.browserView = browserView;
        }
    }
}
