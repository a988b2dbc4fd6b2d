/*
 * Hosts a tabbed web UI: each tab that settings describes becomes a fragment in tab_container. At
 * startup all tabs are created hidden, and then showTab shows one at a time as the TabLayout
 * selection changes. Links in the launch intent or in later intents choose the tab and url.
 * pendingIntent carries the latest intent from onCreate or onNewIntent to onResume, which handles
 * it and clears it. A local PAGE_FINISHED broadcast marks tabs as loaded, and onStart starts an
 * update check whose result may show an update dialog. The back key is taken over to pop fragment
 * back stacks or to ask before closing the app.
 */
package jp.co.midelor.plusm.activities;

import updater.AppLaunchHelper;
import updater.UpdateApiListener;

import alerts.UpdateDialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import device.IdentifierType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.apprelation.ozeki.R;
import jp.co.midelor.plusm.utils.AnalyticsApplication;

import app.settings.ConfirmCloseDialog;

import tabs.TabFragment;
import tabs.TabFragmentFactory;
import tabs.WebTabFragment;

import app.web2.AnalyticsLogger;
import app.web2.DialogDismissListener;
import app.web2.ProgressWebChromeClient;
import app.web2.TabInfo;
import app.web2.VersionNumber;

public class MainActivity extends BaseSettingsActivity implements DialogDismissListener, UpdateApiListener{
    boolean appActive = false;
    /**
     * Holds the latest intent from onCreate or onNewIntent; onResume reads it and always sets it
     * back to null at the end.
     */
    private Intent pendingIntent;

    /**
     * Every web tab is given this one client, so geolocation prompts and progress from any tab
     * come back to this activity; it must be built in setupWebChromeClient before any tab is
     * created.
     */
    private ProgressWebChromeClient webChromeClient;

    /**
     * Keys are the tabs with a non-empty url, all starting false. A PAGE_FINISHED broadcast sets
     * its tab to true; a TabInfo that is not equal to a key is added as a new true entry.
     */
    private Map<TabInfo, Boolean> tabLoaded;

    private void loadUpdateUrl(){
        // Any failure while reading the config, such as a missing key, leaves updateApiUrl null,
        // and then launchUpdate does nothing.
        try {
            updateApiUrl = settings.getConfigString("update_api_url");
        }
        catch(Exception e){
            updateApiUrl = null;
        }
    }

    /**
     * Calls onTabHidden on every TabFragment except the given one; fragments of any other type are
     * skipped.
     */
    private void pauseOtherTabs(TabFragment currentTabFragment){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments == null) return;

        for(Fragment f : fragments){
            if(f != null && f instanceof TabFragment){
                if(f != currentTabFragment){
                    ((TabFragment) f).onTabHidden();
                }
            }
        }
    }

    private void updateProgress(int p){
    }

    private void onLoadComplete(){

    }

    /**
     * Finds the tab's fragment by its factory tag, then either creates and adds it or reuses it.
     * Each time it gives web tabs the settings and the shared chrome client, loads url when url is
     * not null, and reloads after that when forceReload is set. When invisible is false, every
     * current fragment is hidden and then the target is shown. When invisible is true, a new
     * fragment is added and then hidden, and an existing fragment keeps its visibility.
     */
    private TabFragment showTab(int tabPosition, boolean invisible,  String url, boolean forceReload){
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        TabInfo info = settings.getWebView(tabPosition);

        TabFragment fragment = (TabFragment) getSupportFragmentManager().findFragmentByTag(TabFragmentFactory.getTag(info));

        List<Fragment> current = getSupportFragmentManager().getFragments();

        // The hide-all transaction is committed before the target is added or shown, so only the
        // target ends up visible.
        if(!invisible) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (current != null) {
                for (Fragment f : current) {
                    if (f != null) {
                        transaction.hide(f);
                    }
                }
            }

            transaction.commit();
        }

        WebTabFragment webTab = null;

        if(fragment == null){
            fragment = TabFragmentFactory.create(info);

            if(fragment instanceof  WebTabFragment){
                webTab = ((WebTabFragment) fragment);
            }

            if(webTab != null) {
                webTab.settings = settings;

                webTab.setWebChromeClient(webChromeClient);

                if (url != null) {
                    webTab.loadUrl(url);
                }

                if (forceReload == true) {
                    webTab.reload();
                }
            }

            // Commits are queued, not run at once, so a fragment added here cannot be found by
            // findFragmentByTag until the queue runs; onCreate relies on this.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.tab_container, fragment,  TabFragmentFactory.getTag(info)).commit();

            if(!invisible){
                pauseOtherTabs(fragment);
            }
            else{
                // An invisible tab is added and then hidden in a second transaction, so it exists
                // and can start loading without being seen.
                ft = getSupportFragmentManager().beginTransaction();
                ft.hide(fragment).commit();
            }
        }
        else{
            // A fragment restored with the activity needs its tab info again.
            fragment.setTabInfo(info);
            if(fragment instanceof  WebTabFragment){
                webTab = ((WebTabFragment) fragment);
            }

            if(webTab != null) {
                webTab.settings = settings;

                webTab.setWebChromeClient(webChromeClient);

                if (url != null) {
                    webTab.loadUrl(url);
                }

                if (forceReload) {
                    webTab.reload();
                }
            }

            if(!invisible) {
                // make fragment visible.
                // onTabShown and pauseOtherTabs run before the show transaction commits.
                fragment.onTabShown();
                pauseOtherTabs(fragment);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.show(fragment).commit();
            }
        }

        if(webTab != null){
            // Once the web tab is loaded and ready, its own tab is selected in the TabLayout unless
            // it already is (a reselect would show it again).
            if(webTab.isLoaded() && webTab.isReady() == true) {
                TabLayout.Tab t = tabLayout.getTabAt(tabPosition);
                if(t != null && !t.isSelected()){
                    t.select();
                }
            }
        }

        return fragment;
    }

    /**
     * Thin wrappers: selectTabWithUrl never forces a reload, and selectTab also shows the tab
     * without loading a url.
     */
    private TabFragment selectTabWithUrl(int tabPosition, boolean invisible, String url){
        return showTab(tabPosition, invisible, url, false);
    }

    private TabFragment selectTab(int tabPosition){
        return selectTabWithUrl(tabPosition,  false, null);
    }

    /**
     * Returns null when there is no TabLayout, no TabInfo at that position, or no fragment added
     * under that tag yet.
     */
    private TabFragment findTabFragment(int tabPosition){
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        if(tabLayout == null){
            return null;
        }

        TabInfo info = settings.getWebView(tabPosition);
        if(info == null){
            return null;
        }

        return (TabFragment) getSupportFragmentManager().findFragmentByTag(TabFragmentFactory.getTag(info));
    }

    /**
     * Adds one TabLayout tab per configured web view, in settings order, so a tab's position
     * equals its settings index, which every handler below relies on.
     */
    private void setupTabs(int selectedIndex){
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        if(tabLayout == null){
            return;
        }

        for(int i = 0; i < settings.getWebViewCount(); ++i){
            TabInfo info = settings.getWebView(i);

            // The drawable is looked up by name as tabImage plus "_selector"; a missing resource
            // gives 0.
            int resId = getResources().getIdentifier(info.tabImage + "_selector", "drawable", getPackageName());
            TabLayout.Tab tab = tabLayout.newTab();

            tab.setIcon(resId);
            tab.setText(info.title);

            tabLayout.addTab(tab);
        }

        // The tab is selected before the listener is registered, so this first selection runs none
        // of the handlers below; onCreate shows that tab itself.
        tabLayout.getTabAt(selectedIndex).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab t){
            }

            // In this callback the matching tab is shown and its screen brightness applied, while
            // every other tab is told it was reselected.
            @Override
            public void onTabSelected(TabLayout.Tab t){
                for(int i = 0; i < tabLayout.getTabCount(); ++i){
                    TabLayout.Tab tab = tabLayout.getTabAt(i);

                    if(tab == null) continue;

                    if(tab.equals(t)){
                        // Shows the tab without loading a url; the tab keeps whatever page it
                        // already has.
                        selectTab(i);

                        TabInfo info = settings.getWebView(i);

                        // A positive brightness applies the tab's screen brightness; zero or less
                        // restores the default.
                        if(info.brightness > 0){
                            settings.setBrightness(info.brightness, getWindow(), getApplicationContext());
                        }
                        else{
                            settings.restoreBrightness(getWindow());
                        }


                        // tag
                        AnalyticsApplication.sendEvent(getApplicationContext(), getResources().getString(R.string.GA_CLICK_EVENTNAME),info.title +"タグ", info.title);
                        // Each click is reported twice, once through AnalyticsApplication and once
                        // through AnalyticsLogger by way of logTabEvent, with the same event name,
                        // category (title plus a suffix) and action (title).
                        logTabEvent(getApplicationContext(), getResources().getString(R.string.GA_CLICK_EVENTNAME),info.title +"タグ", info.title);
                        // screen
                        AnalyticsApplication.sendScreenView(getApplicationContext(),info.title+"画面");
                        logScreenView(MainActivity.this, info.title+"画面");
                    }
                    else{
                        if(tab != null){
                            TabFragment fragment = findTabFragment(i);

                            if(fragment != null){
                                fragment.onTabReselected();
                            }
                        }
                    }
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab t){
                // Only the tab that matches is handled: it is shown again and the same analytics
                // are sent, but brightness is left as it is and no other tab is told anything;
                // break stops at the first match.
                for(int i = 0; i < tabLayout.getTabCount(); ++i){
                    TabLayout.Tab tab = tabLayout.getTabAt(i);

                    if(tab == null || !tab.equals(t)) continue;

                    selectTab(i);
                    TabInfo info = settings.getWebView(i);

                    // tag
                    AnalyticsApplication.sendEvent(getApplicationContext(), getResources().getString(R.string.GA_CLICK_EVENTNAME),info.title +"タグ", info.title);
                    logTabEvent(getApplicationContext(), getResources().getString(R.string.GA_CLICK_EVENTNAME),info.title +"タグ", info.title);

                    // screen
                    AnalyticsApplication.sendScreenView(getApplicationContext(),info.title+"画面");
                    logScreenView(MainActivity.this, info.title+"画面");
                    break;
                }

            }

        });
    }

    private void setupWebChromeClient(){
        webChromeClient = new ProgressWebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                if (isConfiguredOrigin(origin)) {
                    callback.invoke(origin, true, false); // Allowed for the app's own pages
                    return;
                }
                // For any other origin the user is asked. OK grants, while Cancel or dismissing
                // the dialog denies. The false third argument means the choice is not kept, so the
                // same origin is asked again next time.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(origin + " が位置情報の利用を求めています。許可しますか？")
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // webView Loading Progress
                int progress = getOverallProgress();
                updateProgress(progress);
                // A value of 100 or more counts as complete.
                if (progress >= 100) {
                    onLoadComplete();
                }
            }
        };

    }

    private boolean isConfiguredOrigin(String origin){
        String host = origin == null ? null : Uri.parse(origin).getHost();
        if(host == null) return false;
        String startUrl = settings.getHomeUrl();
        if(startUrl != null && host.equalsIgnoreCase(Uri.parse(startUrl).getHost())) return true;
        for(int i = 0; i < settings.getWebViewCount(); ++i){
            TabInfo info = settings.getWebView(i);
            if(info != null && info.url != null && host.equalsIgnoreCase(Uri.parse(info.url).getHost())) return true;
        }
        return false;
    }

    public void logTabEvent(Context applicationContext, String GAEventName, String category, String actionName) {
        AnalyticsLogger.logLikeEvent(MainActivity.this, applicationContext, GAEventName, category, actionName);
    }

    /**
     * Both logging helpers always pass MainActivity.this as the first argument to AnalyticsLogger,
     * whatever activity or context is passed in.
     */
    public void logScreenView(Activity activity, String screenName) {
        AnalyticsLogger.setScreenName(MainActivity.this, activity, screenName);
    }

    /**
     * Registered in onCreate and removed in onDestroy. A broadcast without the TabInfo extra still
     * runs the all-loaded check.
     */
    private BroadcastReceiver pageFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TabInfo tabInfo = (TabInfo) intent.getSerializableExtra("fragmentContents");
            if(tabInfo != null) {
                tabLoaded.put(tabInfo, true);
            }

            // An empty tabLoaded counts as all loaded, so onLoadComplete runs on the first
            // broadcast.
            Boolean allLoaded = true;
            for(TabInfo finfo : tabLoaded.keySet()){
                if(tabLoaded.get(finfo) == false){
                    allLoaded = false;
                }
            }

            if(allLoaded == true){
                onLoadComplete();
            }
        }
    };

    /**
     * Finds a major.minor.patch version in which minor and patch have one or two digits each; for
     * example, "1.7.16" gives group 1 = "1.7.16".
     */
    private final Pattern versionPattern = Pattern.compile(".*(\\d+\\.\\d{1,2}\\.\\d{1,2}).*");
    private String updateApiUrl = null;
    AppLaunchHelper helper = new AppLaunchHelper();


    /**
     * Passes the version literal through versionPattern and returns the matched version, or an
     * empty string when nothing matches.
     */
    private String getCurrentVersion()
    {
        String version = "1.7.16";
        Matcher matcher = versionPattern.matcher(version);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private void launchUpdate(){
        // A check starts only for a url that is neither null nor empty, with this activity passed
        // to the helper.
        if(updateApiUrl != null) {
            if (updateApiUrl.length() != 0) {
                helper.checkForUpdate(this, updateApiUrl);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper.init(this);

        AnalyticsApplication.sendScreenView(getApplicationContext(),"トップ画面");
        logScreenView(MainActivity.this, "トップ画面");

        setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        // The launch intent is handled by onResume like a new one (the opt-in close action).
        pendingIntent = intent;

        // Fills settings, which every step below reads for tab and url data, so it must run before
        // them.
        loadSettings();

        //Cookie option setrting
        if(settings.getHomeUrl() != null) {
            // Any exception, for example from a home url that cannot be used, is ignored so that
            // startup goes on without the cookie.
            try {
                String startUrl = settings.getHomeUrl();
                Uri startUri = Uri.parse(startUrl);
                String startHost = startUri.getHost();

                // A saved RECENT_SETTING_VALUE is set as a "settings" cookie for both the https
                // and the http form of the home host. On releases before Lollipop,
                // CookieSyncManager is created before CookieManager is used.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String recent_val = preferences.getString("RECENT_SETTING_VALUE", null);
                if (recent_val != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        CookieSyncManager.createInstance(this);
                    }

                    CookieManager.getInstance().setCookie("https://" + startHost, "settings=" + recent_val + ";");
                    CookieManager.getInstance().setCookie("http://" + startHost, "settings=" + recent_val + ";");
                }
            } catch (Exception e) {
            }
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(pageFinishedReceiver, new IntentFilter("PAGE_FINISHED"));

        // Tabs with a null or empty url are left out, so they never hold back the all-loaded
        // check.
        tabLoaded = new HashMap<>();
        for(int i = 0; i < settings.getWebViewCount(); ++i){
            TabInfo info = settings.getWebView(i);
            if(info.url != null && info.url.length() > 0){
                tabLoaded.put(info, false);
            }
        }

        Intent deepLinkIntent = getIntent();

        // Defaults to tab 0's url; when the launch intent has data, the url that settings derives
        // from that link is used instead.
        String initUrl = settings.getWebView(0).url;
        Uri data = deepLinkIntent.getData();

        if(data == null){
            Log.d("tag-intent", "null intent");
        }
        else{
            Log.d("tag-intent", deepLinkIntent.getData().toString());
            initUrl = settings.getNotificationUrl(deepLinkIntent.getData(), this);
        }


        int firstTabIndex = settings.findWebViewIndex(deepLinkIntent.getData());

        // pendingIntent is this same Intent object, so clearing the data here also stops the first
        // onResume from handling the link a second time; it still sees the action for the opt-in
        // check.
        getIntent().setData(null);

        setupWebChromeClient();
        setupTabs(firstTabIndex);

        // Creates every tab hidden first so each starts loading; the linked tab (tab 0 without a
        // link) is then shown with the start url, once the created tabs can be found by tag.
        for(int i = 0; i < settings.getWebViewCount(); ++i){
            selectTabWithUrl(i, true, null);
        }

        // Without this, the add and hide commits are still queued, findFragmentByTag in showTab
        // returns null, and a second fragment would be created for the tab.
        getSupportFragmentManager().executePendingTransactions();
        // forceReload is true here, so the starting tab reloads after its url is loaded.
        showTab(firstTabIndex, false, initUrl, true);
        updateProgress(0);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(pageFinishedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Stored before the browsable check, so onResume, which runs after this, sees it even when
        // MainActivity is restarted with CLEAR_TOP below.
        pendingIntent = intent;

        if(intent.getCategories() != null){
            for(String category : intent.getCategories()){
                if(category.equals(Intent.CATEGORY_BROWSABLE)){
                    Log.d("tag", "from install log");

                    Intent backToMainActivity = new Intent(getApplicationContext(), MainActivity.class);
                    backToMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(backToMainActivity);
                    return;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("tag-pause", "Main pause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("tag-resume", "Main resume");

        // Only an ACTION_OPTIN_CLOSE intent while USE_TUTORIAL is on opens the tutorial; on every
        // other resume the chosen id is stored instead.
        if(pendingIntent != null && pendingIntent.getAction() != null &&
                pendingIntent.getAction().equals("ACTION_OPTIN_CLOSE") &&
                getResources().getBoolean(R.bool.USE_TUTORIAL) == true){

            Log.d("tag-resume", "open tutorial");

            Intent tutorialIntent = new Intent(this, TutorialActivity.class);
            startActivity(tutorialIntent);
        }
        else
        {
            Log.d("tag-resume", "normal resume");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // UUID
            SharedPreferences pref = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String uuid = pref.getString(IdentifierType.DEVICE_ID.toString(), "");

            String adid = preferences.getString("adid", "");

            // 使うID
            String useId = (getApplicationContext().getResources().getBoolean(R.bool.USE_PPUUID)) ? uuid : adid;

            Log.d("tag-env", "UUID : " + uuid);
            Log.d("tag-env", "ADID : " + adid);
            Log.d("tag-env", "USE ID : " + useId);

            // url_uuid gets the saved device id when USE_PPUUID is on and the adid otherwise;
            // either one is an empty string when it was never saved.
            preferences.edit().putString("url_uuid", useId).apply();
        }

        Intent intent = null;
        // A VIEW intent with data from getIntent() is used only when pendingIntent is null,
        // because pendingIntent, once set, takes its place.
        if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW) && getIntent().getData() != null){
            intent = getIntent();
        }

        if(pendingIntent != null){
            intent = pendingIntent;
        }

        if(intent != null){
            Uri data = intent.getData();

            if(data != null){
                int tabIndex = settings.findWebViewIndex(intent.getData());
                String url = settings.getNotificationUrl(intent.getData(), this);

                // getIntent()'s data is cleared even when the link came from pendingIntent, so a
                // later resume does not replay the launch link.
                getIntent().setData(null);
                // With no url derived from the link, the tab's own configured url is loaded.
                if(url  == null){
                    url = settings.getWebView(tabIndex).url;
                }

                TabFragment fragment = selectTabWithUrl(tabIndex, false, url);
                TabLayout tabLayout = findViewById(R.id.tabLayout);
                if(tabLayout != null){
                    if(fragment != null && fragment instanceof WebTabFragment){
                        ((WebTabFragment)fragment).loadUrl(url);
                    }
                    tabLayout.getTabAt(tabIndex).select();
                }
            }
        }

        // Cleared so that each intent is handled on one resume only.
        pendingIntent = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("tag-instance", "main instance state");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The url is read again on every start, so a changed config takes effect the next time the
        // activity starts.
        loadUpdateUrl();    // Load update url from settings
        launchUpdate();     // Launch update process
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // Only a back key ACTION_DOWN is taken over, and it returns false unless the child back
        // stack branch runs. A visible web tab that cannot go back asks to exit; one that can go
        // back gets nothing more here. Otherwise the top fragment back stack entry is popped, a
        // visible fragment with more than one child entry goes through onBackPressed, and anything
        // else asks to exit.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){

            result = false;

            Fragment visibleFragment = findVisibleFragment();
            if(visibleFragment instanceof WebTabFragment){
                WebTabFragment webTabFragment = ((WebTabFragment)visibleFragment);
                if(!webTabFragment.canGoBack()){
                    showExitConfirm();
                }
            }
            else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry e =
                        getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);

                if(e == null){
                    showExitConfirm();
                }
                else {
                    // Popping the entry named SETTING_BACKSTACK first broadcasts
                    // BC_CHANGE_SETTING_TITLE with the title to show.
                    if(e.getName().equals("SETTING_BACKSTACK")){
                        Intent intent = new Intent("BC_CHANGE_SETTING_TITLE").putExtra("title", "その他");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                    getSupportFragmentManager().popBackStack();
                }
            }
            else if(visibleFragment != null && visibleFragment.getChildFragmentManager().getBackStackEntryCount() > 1) {
                onBackPressed();
                return true;
            }
            else{
                showExitConfirm();
            }
        }
        else{
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * The dialog goes on the platform FragmentManager from getFragmentManager, not the support one
     * used for the tabs.
     */
    private void showExitConfirm() {
        ConfirmCloseDialog.newInstance(
                getResources().getString(R.string.app_name) + "アプリ",
                "このアプリを終了しますか？").show(getFragmentManager(), "confirmclose");
    }

    /**
     * Returns the first fragment that reports isVisible, in the order the support FragmentManager
     * lists them, or null when none does.
     */
    private Fragment findVisibleFragment(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment f : fragments){
            if(f.isVisible() == true){
                return f;
            }
        }
        return null;
    }

    @Override
    public void onDialogDismissed(String code) {
        // Only the "updateAPI" code starts UpdateDialogs.checkUpdate; any other code is ignored.
        if(code.equals("updateAPI")) {
            UpdateDialogs dialog = new UpdateDialogs();
            dialog.checkUpdate(this);
        }
    }

    @Override
    public void onUpdateResult(HashMap<Object, Object> map, String code) {
        // Reads required_version, type and update_url from the map. A dialog is shown only when
        // VersionNumber.compareTo returns exactly 1 for the required version against the version
        // from getCurrentVersion. "force" shows the forced dialog, "optional" adds a Cancel button
        // with no listener, and any other type shows nothing. Either OK button opens update_url
        // with an ACTION_VIEW intent.
        if(code.equals("updateAPI")){
            String requiredVersion = (String)map.get("required_version");
            final String updateType = (String)map.get("type");
            final String updateUrl = (String)map.get("update_url");

            VersionNumber currentVersion = new VersionNumber(getCurrentVersion());
            VersionNumber requiredVersionEntity = new VersionNumber(requiredVersion);

            if(requiredVersionEntity.compareTo(currentVersion) == 1){
                UpdateDialogs dialogs = new UpdateDialogs();
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                        startActivity(intent);
                    }
                };

                if(updateType.equals("force")){
                    dialogs.showForceUpdate(this, "", getString(R.string.DIALOG_UPDATE_MESSAGE),
                            getString(R.string.OK),  clickListener);
                }
                else if(updateType.equals("optional")){
                    dialogs.showOptionalUpdate(this,"", getString(R.string.DIALOG_UPDATE_MESSAGE),
                            getString(R.string.OK), getString(R.string.CANCEL),clickListener, null);
                }
            }
        }
    }


}
