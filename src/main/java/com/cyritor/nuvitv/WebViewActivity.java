/*
 * Hosts the portal page in a full-screen WebView and watches the requests the page makes to find
 * its ajax loader URL. The intent extras give the page URL, HTTP auth credentials and a mac
 * cookie. The first request whose URL contains load.php or portal.php has its query string
 * removed, is stored in StalkerProtocol, and ends the activity with RESULT_OK. If the page
 * finishes loading without such a request, the activity closes 5 s later without setting a result.
 */
package com.cyritor.nuvitv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the portal page and watches its requests for the ajax loader (load.php or portal.php),
 * which StalkerProtocol then uses; HomeActivity reads the result (1122 = cancelled with Back).
 */
public class WebViewActivity extends Activity {

    static final String TAG = "WebViewActivity";
    /**
     * Set on the first matching request so that later matches neither overwrite the stored loader
     * nor post another finish.
     */
    boolean loaderFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final String url = getIntent().getStringExtra("portalUrl");
        final String user = getIntent().getStringExtra("user");
        final String pass = getIntent().getStringExtra("pass");
        // Set before loadUrl so that the mac cookie is already sent with the first page request.
        CookieManager.getInstance().setCookie(url, "mac=" + getIntent().getStringExtra("mac"));

        WebView webView = new WebView(this);
        setContentView(webView);
        HomeActivity.hideActionBar(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String requestUrl) {
                // Runs on a WebView worker thread for every resource, so finishing has to be
                // posted to the UI thread below.
                if (!loaderFound && (requestUrl.contains("load.php") || requestUrl.contains("portal.php"))) {
                    loaderFound = true;
                    int query = requestUrl.indexOf('?');
                    // Only the part before '?' is kept:
                    // "…/server/load.php?type=stb&action=handshake" becomes "…/server/load.php"; a
                    // URL without a query is stored whole.
                    StalkerProtocol.setAjaxLoader(query < 0 ? requestUrl : requestUrl.substring(0, query));
                    Log.d(TAG, "ajax loader: " + StalkerProtocol.getAjaxLoader());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
                // Returning null lets the WebView fetch every request itself, including the
                // matched one.
                return null;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Each HTTP auth challenge is answered with the user and pass extras, whatever
                // host or realm it names.
                handler.proceed(user, pass);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // No setResult here, so unless a loader was found first, the caller gets the
                // default cancelled result rather than 1122.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 5000);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        setResult(1122);
        finish();
    }
}
