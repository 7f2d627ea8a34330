/*
 * Full-screen web page viewer started through showUrl with a URL extra. onInitView sets up the
 * WebView and loads the URL, and a WebChromeClient copies each page title into the toolbar kept by
 * onInitToolbar. onDestroy releases the WebView.
 */
package cn.evledor.gongyi.app.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.widget.Titlebar;

/**
 * Shows a web page; the toolbar takes the page title, and back goes back in the page history first.
 */
public class WebViewActivity extends BaseActivity<Void> {

    private static final String INTENT_URL = "intent_url";

    private WebView mWebView;
    private Titlebar mToolbar;

    public static void showUrl(Context ctx, String url) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra(INTENT_URL, url);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, such as the application or a service.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    protected int onInitLayout() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        mToolbar = toolbar;
        // The arrow finishes the screen at once. The back key, handled below, first walks back
        // through the page history.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                mToolbar.setTitle(title);
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra(INTENT_URL));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy. This relies on onInitView having set mWebView.
        mWebView.destroy();
        super.onDestroy();
    }
}
