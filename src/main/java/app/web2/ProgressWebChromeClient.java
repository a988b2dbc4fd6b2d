/*
 * Tracks load progress for each registered WebView and averages it: registerView starts a view at
 * 0, onProgressChanged records increases, and getOverallProgress combines the values.
 */
package app.web2;

import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class ProgressWebChromeClient extends WebChromeClient {
    // 各Viewごとのプログレス記録
    private Map<WebView, Integer> progressByView = new HashMap<>();

    private void updateProgress(WebView view, int newProgress) {
        // Keeps the highest value seen for each view, so a lower report is ignored; a view not yet
        // registered is added on its first report.
        if (progressByView.get(view) == null || progressByView.get(view) < newProgress){
            progressByView.put(view, newProgress);
        }
    }
    public void registerView(WebView webView) {
        if (progressByView == null) {
            Log.d("tag", "empty fragment progress");
            return;
        }
        if (webView == null) {
            Log.d("tag", "empty webview");
            return;
        } else {
            Log.d("tag", "no empty");
        }
        progressByView.put(webView, 0);
    }

    public int getOverallProgress() {
        float progressSum = 0f;
        float progressMax = 0f;
        for (WebView webView : progressByView.keySet()) {
            progressSum += progressByView.get(webView);
            progressMax += 100f;
        }
        if (progressSum < 1f || progressMax < 1f) {
            return 0;
        }
        // Average of all entries as a percentage. For example, views at 100 and 50 give 150 / 200
        // * 100 = 75. With no entries or no progress, the result is 0.
        return (int)(progressSum / progressMax * 100.0);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        updateProgress(view, newProgress);
    }
}
