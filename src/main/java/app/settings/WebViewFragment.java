/*
 * Shows one web page whose address the caller must put in the public url field before the view is
 * created. The WebView is paused and resumed along with the fragment. The page fits the screen
 * width with pinch zoom on and the on-screen zoom buttons hidden, and links open inside the same
 * view.
 */
package app.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

import jp.apprelation.ozeki.R;

public class WebViewFragment extends Fragment {
    private WebView webView;

    /**
     * The url is read once, in onCreateView, so changing it afterwards does not reload the page.
     */
    public String url;

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        webView = view.findViewById(R.id.webView);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        WebSettings webSettings = webView.getSettings();

        // From API 11 the zoom buttons can be hidden while pinch zoom stays on. Older versions
        // lack that call, so the private flag is set by reflection, and if that fails zoom is
        // turned off entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // for android 3.0 api level 11
            webSettings.setDisplayZoomControls(false);
        } else {
            //for android 2.3 (api level 10 or less)
            try {
                Field field = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
                field.setAccessible(true);
                field.set(webSettings, false);
            } catch (Exception e) {
                webSettings.setBuiltInZoomControls(false);
            }
        }

        webView.loadUrl(url);



        webView.setWebViewClient(new WebViewClient() {

            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
