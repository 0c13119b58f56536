/*
 * Shows a web page in a WebView, with pull-to-refresh and back navigation through the page
 * history. onCreate sets up the toolbar, finds the views, wires the refresh listener and then
 * calls loadPage with homeUrl. WebClient hides the progress bar and stops the refresh spinner each
 * time a page finishes loading. onStart registers a scroll listener that allows pull-to-refresh
 * only while the page sits at the top. onStop removes that same listener, so scrollListener must
 * always hold the instance that was registered.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evdalio.codeweavers.carsecuregold.R;

public class OtherDevicesActivity extends AppCompatActivity {
    WebView webView;
    SwipeRefreshLayout swipeRefreshLayout;
    ProgressBar progressBar;
    /**
     * Read once, in onCreate; because it is public and static, a value assigned before the
     * activity is created decides the first page shown.
     */
    public static String homeUrl="https://www.vendor.example/";

    /**
     * Keeps the listener added in onStart so that onStop can remove that exact instance.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Applies the settings and the client on every call, before loadUrl, so they already hold for
     * the requested load.
     */
    void loadPage(String url)
    {
        WebSettings settings=webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // 10 * 1024 * 1024 = 10,485,760 bytes of cache, stored under the app's own cache
        // directory.
        webView.getSettings().setAppCacheMaxSize( 10 * 1024 * 1024 );
        webView.getSettings().setAppCachePath( getApplicationContext().getCacheDir().getAbsolutePath() );
        webView.getSettings().setAllowFileAccess( true );
        webView.getSettings().setAppCacheEnabled( true );
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT );
        // The client must be in place before loadUrl; otherwise onPageFinished for this load would
        // not reach WebClient, and the progress bar and spinner would never be cleared.
        webView.setWebViewClient(new WebClient());
        webView.loadUrl(url);
    }
    /**
     * Navigation keeps the default WebViewClient behavior; this class only logs, hides the
     * progress bar and ends a pull-to-refresh.
     */
    public class WebClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("OtherDevicesAct", "onReceivedError: "+error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("OtherDevicesAct", "onPageStarted: ");
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("OtherDevicesAct", "onPageFinished: ");
            super.onPageFinished(view, url);
            // No other code in this class changes the progress bar's visibility, so it stays
            // hidden after the first page finishes, including during later reloads.
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Must run before setupSwipeRefresh and loadPage, because both use these fields.
     */
    void findViews()
    {
        webView=findViewById(R.id.webview_id);
        progressBar=findViewById(R.id.progressBar_othersActivity);
        swipeRefreshLayout=findViewById(R.id.swipelayout_otherActivity);
    }

    void setupSwipeRefresh()
    {
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,R.color.colorPrimary,R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until WebClient.onPageFinished switches it off for the
                // reloaded page.
                webView.reload();
                swipeRefreshLayout.setRefreshing(true);
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first, and leaves the activity only when there is
        // no earlier page.
        if(webView.canGoBack())
            webView.goBack();

        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_devices);
        Toolbar toolbar=findViewById(R.id.toolbarMoreDevice);
        toolbar.setTitle("Other Smart Devices");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was set as the action bar just
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViews();
        setupSwipeRefresh();
        Log.d("OtherDevicesAct", "onCreate: url:"+homeUrl);
        loadPage(homeUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
        // pull-to-refresh only while the page is scrolled to the top
        swipeRefreshLayout.getViewTreeObserver()
                .addOnScrollChangedListener(scrollListener =
                        new ViewTreeObserver.OnScrollChangedListener() {
                            @Override
                            public void onScrollChanged() {
                                // A scrollY of 0 means the page is at its top; anywhere lower, the
                                // layout is disabled so that a downward drag scrolls the page
                                // instead of refreshing it.
                                swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
                            }
                        });
    }

    @Override
    public void onStop() {
        // Pairs with onStart, which adds a new listener on every start; without this removal,
        // listeners would pile up on the observer.
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onStop();
    }
}
