package com.wellevex.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog holding a WebView that loads a url. Every url the page navigates to is first offered
 * to the redirect parser: when it takes the url, the url is not loaded and the dialog closes;
 * otherwise the WebView loads it.
 */
public class WebDialog extends Dialog {

    static final String TAG = "WebDialog";

    public interface UrlRedirectParser {
        boolean onUrlLoading(String url);
    }

    private UrlRedirectParser mUrlRedirectParser;

    public WebDialog(Activity activity, String url) {
        super(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.v(TAG, "shouldOverrideUrlLoading " + url);
                if (mUrlRedirectParser != null && mUrlRedirectParser.onUrlLoading(url)) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
    }

    public void setUrlRedirectParser(UrlRedirectParser parser) {
        mUrlRedirectParser = parser;
    }
}
