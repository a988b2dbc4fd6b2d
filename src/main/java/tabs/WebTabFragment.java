package tabs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.web2.ProgressWebChromeClient;
import app.web2.SettingsLoader;
import jp.apprelation.ozeki.R;

/**
 * A tab showing a web page: its own url unless the main screen asks for another. Links to pages
 * the settings' whitelists name (by prefix) stay in the tab; others open outside the app. Each
 * finished page is announced with PAGE_FINISHED, carrying this tab's settings entry.
 */
public class WebTabFragment extends TabFragment {
    /**
     * shouldOverrideUrlLoading reads this, so it must be set before any link is followed.
     */
    public SettingsLoader settings;

    private WebView webView;
    private ProgressWebChromeClient chromeClient;
    private String url;
    /**
     * This is never reset, so it stays true after the first finished page, even across a new view.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (WebView) inflater.inflate(R.layout.web_tab_fragment, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // A matching prefix returns false, which lets the web view load the link itself;
                // with an empty whitelist every link goes outside.
                for (String prefix : settings.getWhitelists()) {
                    if (link.startsWith(prefix)) return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                loaded = true;
                LocalBroadcastManager.getInstance(view.getContext().getApplicationContext())
                        .sendBroadcast(new Intent("PAGE_FINISHED").putExtra("fragmentContents", tabInfo));
            }
        });
        // A client given before the view existed is attached now, since setWebChromeClient only
        // stores it while webView is null.
        if (chromeClient != null) {
            setWebChromeClient(chromeClient);
        }
        // A url passed to loadUrl before the view existed is used instead of the tab's own.
        webView.loadUrl(url != null ? url : tabInfo.url);
        return webView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so isReady, reload, canGoBack and loadUrl leave the destroyed view alone until a
        // new one exists.
        webView = null;
        super.onDestroyView();
    }

    public void setWebChromeClient(ProgressWebChromeClient client) {
        chromeClient = client;
        if (webView != null) {
            webView.setWebChromeClient(client);
            // This runs again for each new view, because onCreateView reattaches the stored
            // client.
            client.registerView(webView);
        }
    }

    /** Loads now, or as the first page once the view exists. */
    public void loadUrl(String url) {
        // Kept so a recreated view opens this url rather than the tab's.
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    /** Whether a page has finished loading. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Whether the page's view exists. */
    public boolean isReady() {
        return webView != null;
    }

    /** Goes back a page when the page has history; false when it has none. */
    public boolean canGoBack() {
        // This both checks and navigates, so true means the back press was used.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
