/*
 * Loads app settings from a plist stream once in the constructor and answers queries about tabs,
 * URLs and screen brightness. parseConfig builds the tab list, the whitelist and the blacklist,
 * and reads the how-to-use URL and query parameters; the getters then read those fields. The
 * window brightness at construction time is kept so that restoreBrightness can undo setBrightness.
 */
package app.web2;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.apprelation.ozeki.R;

import app.json.PlistArray;
import app.json.PlistDict;
import app.json.PlistDocument;
import app.json.PlistNumber;
import app.json.PlistString;
import app.jsonreader.PlistStreamParser;
import app.jsonreader.PlistTreeHandler;

// アプリ全体の設定系をとりまとめ
public class SettingsLoader {
    private PlistDict config;   // 設定パラメータ plist の展開
    private List<TabInfo> webViews;
    private List<String> whitelists;
    private List<String> blacklists;
    /**
     * Stays at -1 until the constructor copies the window's brightness; restoreBrightness writes
     * that value back.
     */
    private float savedBrightness = -1.0f;   // 明るさ設定値の保持
    private String howToUseUrl = null;
    private PlistDict queryParameter = null;

    public SettingsLoader(InputStream inputStream, Window window) {
        parseConfig(inputStream);

        savedBrightness = window.getAttributes().screenBrightness;
    }

    private boolean isBrightnessAllowed(float newBrightness, Context context) {
        float systemBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        // The level uses a 0-to-1 scale and the system setting uses 0 to 255, so the level is
        // scaled before comparing. For example, 0.5 gives 127.5, which is allowed when the system
        // value is 127 or lower and refused at 128. A negative level such as -1 is always refused.
        return !(newBrightness * 255 < systemBrightness);
    }

    // 設定パラメータ plist の展開
    private void parseConfig(InputStream inputStream) {
        PlistTreeHandler plistHandler = new PlistTreeHandler();
        PlistStreamParser plistParser = new PlistStreamParser();
        plistParser.setHandler(plistHandler);
        // Parse and I/O errors are swallowed, and processing continues with whatever document the
        // handler returns.
        try {
            plistParser.parse(inputStream);
        } catch (IllegalStateException e) {
            // 入力が壊れていた
        } catch (IOException e) {
            // 入出力エラー
        }
        plistHandler = (PlistTreeHandler) plistParser.getHandler();

        PlistDocument rootDocument = plistHandler.getDocument();

        config = (PlistDict) rootDocument.getRoot();

        // howtouse url
        howToUseUrl = config.getString("howtouseapp_url") != null ? config.getString("howtouseapp_url").getValue() : null;
        queryParameter = (PlistDict) config.get("query_parameter");

        whitelists = new ArrayList<String>();

        // A missing whitelists or blacklists key leaves that list empty. Each element is cast to
        // PlistString, so a non-string entry throws ClassCastException.
        if (config.getArray("whitelists") != null) {
            PlistArray whitelistsArray = config.getArray("whitelists");
            for (int i = 0; i < whitelistsArray.toArray().length; i++) {
                PlistString whitelist = (PlistString) whitelistsArray.get(i);
                String text = whitelist.getValue();
                whitelists.add(text);
            }
        }

        blacklists = new ArrayList<String>();
        if (config.getArray("blacklists") != null) {
            PlistArray blacklistsArray = config.getArray("blacklists");

            for (int i = 0; i < blacklistsArray.toArray().length; i++) {
                PlistString blacklist = (PlistString) blacklistsArray.get(i);
                String text = blacklist.getValue();
                blacklists.add(text);
            }
        }

        // List<TabInfo>
        PlistArray webviewsArray = config.getArray("webviews");
        webViews = new ArrayList<TabInfo>();
        for (int i = 0; i < webviewsArray.toArray().length; i++) {
            PlistDict argWebView = (PlistDict) webviewsArray.get(i);

            try {
                // A tab is kept only if it has a non-empty title and a non-empty url or
                // storyboardid; other entries are skipped without notice.
                if (((argWebView.getString("url") != null && argWebView.getString("url").getValue().length() > 0) || (argWebView.getString("storyboardid") != null && argWebView.getString("storyboardid").getValue().length() > 0)) &&
                        argWebView.getString("title") != null &&
                        argWebView.getString("title").getValue().length() > 0) {
                    TabInfo webView = new TabInfo();
                    webView.title = argWebView.getString("title") != null ? argWebView.getString("title").getValue() : null;
                    webView.url = argWebView.getString("url") != null ? argWebView.getString("url").getValue() : null;
                    webView.tabImage = argWebView.getString("tabimage") != null ? argWebView.getString("tabimage").getValue() : null;
                    webView.storyboardId = argWebView.getString("storyboardid") != null ? argWebView.getString("storyboardid").getValue() : null;
                    webView.openScheme = argWebView.getString("openScheme") != null ? argWebView.getString("openScheme").getValue() : null;

                    // A missing brightness is stored as -1, which setBrightness would refuse.
                    if (argWebView.get("brightness") != null) {
                        webView.brightness = ((PlistNumber) argWebView.get("brightness")).floatValue();
                    } else {
                        webView.brightness = -1;
                    }
                    webViews.add(webView);
                }
            } catch (Exception e) {
                Log.d("tag", argWebView.getString("title").getValue());
            }
        }

        // The "その他" (other) tab is always appended last, so the list is never empty and index 0
        // always exists.
        TabInfo other = new TabInfo();
        other.title = "その他";
        other.url = "";
        other.tabImage = "icon_other";
        webViews.add(other);
    }

    public TabInfo getWebView(int idx) {
        return webViews.get(idx);
    }

    public int findWebViewIndex(Uri uri) {
        if (uri == null) return 0;
        for (int i = 0; i < getWebViewCount(); i++) {
            TabInfo webView = getWebView(i);
            if (webView.openScheme == null) continue;
            String fullScheme = uri.getScheme() + "://";
            if (fullScheme.equals(webView.openScheme)) {
                return i;
            }
        }
        return 0;
    }

    public int getWebViewCount() {
        return webViews.size();
    }

    public String getHowToUseUrl() {
        // An empty URL is reported as null, so callers only need to check for null.
        return (howToUseUrl != null && howToUseUrl.length() > 0) ? howToUseUrl : null;
    }

    // 通知を起動する url を決定する
    public String getNotificationUrl(Uri schemeUri, Context context) {
        if (schemeUri == null) return null;
        if (findWebViewIndex(schemeUri) >= webViews.size()) return null;
        Uri configURI = Uri.parse(webViews.get(findWebViewIndex(schemeUri)).url);
        String run_notification_url = context.getResources().getString(R.string.notification_base_url);
        Uri notificationURI = Uri.parse(run_notification_url);
        if (!configURI.getHost().equals(notificationURI.getHost())) {
            return configURI.toString();
        } else {
            String fullScheme = schemeUri.getScheme() + "://";
            return schemeUri.toString().replace(fullScheme, context.getResources().getString(R.string.notification_base_url));
        }
    }

    public String getConfigString(String key) {
        return config.getString(key).getValue();
    }

    public String getHomeUrl() {
        // Index 0 always exists because parseConfig appends the other tab. This returns the first
        // configured tab's url, or "" when no tab was configured.
        if (getWebView(0) != null) {
            return getWebView(0).url;
        } else {
            return null;
        }
    }

    public List<String> getWhitelists() {
        return whitelists;
    }

    public void setBrightness(float brightnessLevel, Window window, Context context) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Levels at or above the system setting are applied; lower levels leave the window
        // unchanged.
        if (!isBrightnessAllowed(brightnessLevel, context)) {
            return;
        }
        layoutParams.screenBrightness = brightnessLevel;
        window.setAttributes(layoutParams);
    }

    public void restoreBrightness(Window window) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = savedBrightness;
        window.setAttributes(layoutParams);
    }
}
