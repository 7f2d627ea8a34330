/*
 * Shows a group-buying web page in a WebView, loading it from a URL given by a system property or
 * a default. The fragment's pause, resume and destroy calls are passed on to the WebView, and
 * canGoBack/goBack let the host handle the back key. Pages load from cache when one is available.
 * Once the first page has finished, links the user follows open in WebViewActivity instead of this
 * WebView.
 */
package cn.evledor.gongyi.app.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseFragment;
import cn.evledor.gongyi.app.presenter.GroupbuyingPresenter;
import cn.evledor.gongyi.app.utils.ViewUtils;
import cn.evledor.gongyi.app.view.GroupbuyingView;
import cn.evledor.gongyi.app.view.activity.WebViewActivity;

public class GroupbuyingFragment extends BaseFragment<GroupbuyingPresenter>
        implements GroupbuyingView {

    /**
     * Read once when the class loads, from the system property "gongyi.groupbuy.url", with the
     * given default when the property is not set.
     */
    private static final String HOST_URL = System.getProperty("gongyi.groupbuy.url", "http://groupbuy.example/");

    private WebView webView;

    @Override
    protected int onInitLayout() {
        return R.layout.fragment_groupbuying;
    }

    @Override
    protected void onInitView(View view, Bundle savedInstanceState) {
        webView = (WebView) view.findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // Uses a cached copy whenever one exists, even if it has expired, and goes to the network
        // only when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        webView.setWebViewClient(new LoadingClient());
        webView.loadUrl(HOST_URL);
    }

    @Override
    protected GroupbuyingPresenter onInitPresenter() {
        return super.onInitPresenter();
    }

    @Override
    protected void onViewDidLoad() {
        super.onViewDidLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The reference is cleared after destroy, so a repeated onDestroy skips the call.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    private class LoadingClient extends WebViewClient {

        /**
         * Stays false until the first onPageFinished, so redirects during the first load stay
         * inside this WebView; after that every link is opened in WebViewActivity and returning
         * true stops this WebView from loading it.
         */
        private boolean hostLoaded = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every finished page. The loading label is removed from its parent (while the
            // fragment has its view) and the host counts as loaded.
            if (getView() != null) {
                ViewUtils.removeSelf(getView().findViewById(R.id.tv_loading));
            }
            hostLoaded = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            if (hostLoaded) {
                WebViewActivity.showUrl(getContext(), url);
                handled = true;
            }
            return handled;
        }
    }
}
