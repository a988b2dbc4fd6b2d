/*
 * Drives MainActivity under Robolectric against a local app API server, checking the tab titles
 * and icons, which links stay inside a tab, brightness and analytics on tab switches, restoration
 * after recreate, deep links, the back key and the update prompt. Each test reaches the screen
 * through the lazy activity property, so the first read decides when MainActivity starts; the
 * update test publishes a version before that read. The helpers select, click and back each drain
 * the main looper after acting, so posted work and fragment transactions have settled before the
 * next assertion. The server's update URL reaches the app through a system property that is set
 * when the server starts and cleared in tearDown.
 */
package jp.co.midelor.plusm

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import app.CARD_NO
import app.DEVICE_ID
import app.assertLoaded
import app.idleUntil
import app.logIn
import app.mypage.MyPageFragment
import faq.FaqFragment
import app.startAppApi
import jp.apprelation.ozeki.R
import jp.co.midelor.plusm.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import standin.AppApiStandInServer
import standin.ShadowFirebaseAnalytics
import tabs.SettingsTabFragment
import tabs.TabFragmentFactory
import tabs.WebTabFragment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server, and the
     * property is set before any activity exists.
     */
    private val server = startAppApi().also { System.setProperty("app.update.url", it.updateUrl()) }
    /**
     * setup() runs create, start, postCreate, resume and visible; it is lazy so a test can prepare
     * the server before the activity starts.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * The first read builds the activity and then drains the main looper, so work posted during
     * start-up has run before any assertion.
     */
    private val activity by lazy { controller.get().also { ShadowLooper.idleMainLooper() } }
    private val tabs by lazy { activity.findViewById<TabLayout>(R.id.tabLayout) }

    @After
    fun tearDown() {
        // Cleared so that a later test in the same JVM does not read the URL of a server that has
        // already closed.
        System.clearProperty("app.update.url")
        server.close()
    }

    /**
     * Tab fragments are tagged TAB_ followed by their title; !! makes a missing tab fail the test
     * at once.
     */
    private fun tab(title: String) = activity.supportFragmentManager.findFragmentByTag("TAB_$title")!!

    /**
     * Valid only for tabs whose root view is a WebView; the shadow exposes lastLoadedUrl, the
     * client and the goBack state that the tests read and set.
     */
    private fun page(title: String) = shadowOf(tab(title).view as WebView)

    private fun select(index: Int) {
        tabs.getTabAt(index)!!.select()
        ShadowLooper.idleMainLooper()
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Only ACTION_DOWN is sent, so the screen must react to the key-down alone; the result of
     * dispatchKeyEvent is returned.
     */
    private fun back() = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)).also { ShadowLooper.idleMainLooper() }

    @Test
    fun tabsComeFromThePlistAndSwitchingSetsBrightnessAndIsLogged() {
        // Exactly four tabs, in this order, and each one has an icon.
        assertEquals(listOf("ホーム", "会員証", "チラシ", "その他"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        (0 until tabs.tabCount).forEach { assertNotNull(tabs.getTabAt(it)!!.icon) }
        assertEquals("https://portal.example/web/pages/home", page("ホーム").lastLoadedUrl)
        // The flyer tab has loaded its page although it has not been selected yet.
        assertEquals("https://portal.example/web/pages/flyer", page("チラシ").lastLoadedUrl)
        // links to the whitelisted sites stay in the tab, others open outside the app
        val home = tab("ホーム").view as WebView
        // false lets the WebView load the member site itself; true means the client has taken the
        // link over.
        assertFalse(page("ホーム").webViewClient.shouldOverrideUrlLoading(home, "https://member.example/web/user/login"))
        assertTrue(page("ホーム").webViewClient.shouldOverrideUrlLoading(home, "https://maps.example/shop/12"))
        // The outside link is started as an activity whose data is the same URL;
        // nextStartedActivity pops it.
        assertEquals("https://maps.example/shop/12", shadowOf(activity).nextStartedActivity.dataString)

        select(1)
        assertTrue(tab("会員証").isVisible)
        // The membership card tab forces full brightness, and leaving it for the flyer tab sets
        // BRIGHTNESS_OVERRIDE_NONE, so the system setting applies again.
        assertEquals(1.0f, activity.window.attributes.screenBrightness)
        select(2)
        assertTrue(tab("チラシ").isVisible)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)

        // Each tracker hit is logged under AnalyticsTracker as a query string: t is the hit type,
        // ec/ea/el are category/action/label, and cd is the screen name.
        val hits = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }
        assertTrue(hits.any { "&t=event" in it && "&ec=click" in it && "&ea=会員証タグ" in it && "&el=会員証" in it })
        assertTrue(hits.any { "&t=screenview" in it && "&cd=チラシ画面" in it })
        // Each Firebase event becomes its name paired with a map of its Bundle's string values, so
        // whole events can be matched with in.
        val events = ShadowFirebaseAnalytics.events.map { it.name to it.params.keySet().associateWith { k -> it.params.getString(k) } }
        assertTrue(("log_like_ga" to mapOf("category" to "click", "action" to "会員証タグ", "label" to "会員証")) in events)
        assertTrue(("screen" to mapOf("screen_name" to "チラシ画面")) in events)

        // a rotation re-creates the screen and its restored tabs
        controller.recreate()
        // recreate() replaces controller.get(), while the lazy activity still holds the old
        // instance; the restored flyer fragment must build its WebView again.
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("TAB_チラシ")!!.view is WebView)
    }

    @Test
    fun screensRestoredAfterARotationLoadTheirContentAgain() {
        val tokens = server.login(CARD_NO, DEVICE_ID, AppApiStandInServer.ACCESS_TOKEN_LIFETIME_MS)
        logIn(tokens)
        // The card is a child fragment in the membership tab's member_container; the screen is a
        // parameter because, after recreate, the new activity has to be searched.
        fun card(screen: MainActivity) = screen.supportFragmentManager.findFragmentByTag("TAB_会員証")!!
            .childFragmentManager.findFragmentById(R.id.member_container)
        select(1)
        // idleUntil keeps running the looper until the condition holds, because the card appears
        // only after the login state has been read.
        idleUntil { card(activity) is app.rentarel.MemberFragment }
        select(3)
        // Opening my page and then the FAQ from the settings rows adds both pages to the
        // activity's fragment manager, where the restored activity is searched below.
        for (row in listOf(R.id.settings_my_page_cfg_ll, R.id.settings_faq_cfg_ll)) {
            tab("その他").requireView().findViewById<android.view.View>(row).performClick()
            ShadowLooper.idleMainLooper()
        }

        controller.recreate()
        ShadowLooper.idleMainLooper()
        val restored = controller.get()
        idleUntil { card(restored) is app.rentarel.MemberFragment }
        val pages = restored.supportFragmentManager.fragments
        // The FAQ page is loaded with Device-Id only, while my page also sends the access token
        // from the login; single() requires exactly one of each after restore.
        assertLoaded(pages.filterIsInstance<FaqFragment>().single().requireView().findViewById(R.id.page_faq_web_view),
            "https://portal.example/web/pages/faq", mapOf("Device-Id" to DEVICE_ID))
        assertLoaded(pages.filterIsInstance<MyPageFragment>().single().requireView().findViewById(R.id.page_my_page_web_view),
            "https://portal.example/web/user/mypage/input", mapOf("Access-Token" to tokens.accessToken(), "Device-Id" to DEVICE_ID))
    }

    @Test
    fun deepLinkOpensItsTabWithTheMappedPage() {
        // Reading activity first starts the screen, so the intent below arrives as a new intent
        // rather than as the launch intent.
        activity
        // pause, newIntent and resume follow the order in which Android delivers onNewIntent to a
        // running activity.
        controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ozekiflyer://web/pages/flyer?week=2"))).resume()
        ShadowLooper.idleMainLooper()
        assertEquals(2, tabs.selectedTabPosition)
        assertTrue(tab("チラシ").isVisible)
        // The path web/pages/flyer maps to tab index 2, and its query string is kept on the portal
        // URL.
        assertEquals("https://portal.example/web/pages/flyer?week=2", page("チラシ").lastLoadedUrl)
    }

    @Test
    fun backGoesBackPopsTheSettingsPageOrAsksToExit() {
        select(3)
        val settings = tab("その他") as SettingsTabFragment
        settings.requireView().findViewById<android.view.View>(R.id.settings_usage_cfg_ll).performClick()
        ShadowLooper.idleMainLooper()
        val title = settings.requireView().findViewById<TextView>(R.id.setting_title)
        assertEquals("利用規約", title.text)
        // Back leaves the terms page inside the settings tab, and the activity's back stack stays
        // empty, so the page change is handled within the tab.
        back()
        assertEquals("その他", title.text)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)

        select(0)
        // The shadow's canGoBack flag decides the branch: with history, back calls goBack once and
        // shows no dialog.
        page("ホーム").setCanGoBack(true)
        back()
        assertEquals(1, page("ホーム").goBackInvocations)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        page("ホーム").setCanGoBack(false)
        // Without history, back asks for confirmation, and the positive button finishes the
        // activity.
        back()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("このアプリを終了しますか？", shadowOf(confirm).message)
        click(confirm, DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateCheckAsksForAnOptionalUpdateAndKeepsAskingForAForcedOne() {
        // Version 1.8.0 is published with false, which leads to the optional prompt checked below.
        server.publish("1.8.0", false)
        activity
        // The prompt appears only after the update check answers, so the looper is run until a
        // dialog exists.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val optional = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.DIALOG_UPDATE_MESSAGE), shadowOf(optional).message)
        click(optional, DialogInterface.BUTTON_POSITIVE)
        assertEquals(AppApiStandInServer.STORE_URL, shadowOf(activity).nextStartedActivity.dataString)

        server.publish("2.0.0", true)
        // The check has to run again on restart for the forced version to be noticed.
        controller.stop().restart()
        // !== compares identity, so this waits for a new dialog rather than the optional one still
        // recorded as the latest.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== optional }
        val forced = ShadowAlertDialog.getLatestAlertDialog()
        // The forced prompt cannot be dismissed by back or by an outside touch.
        assertFalse(shadowOf(forced).isCancelable)
        click(forced, DialogInterface.BUTTON_POSITIVE)
        assertEquals(AppApiStandInServer.STORE_URL, shadowOf(activity).nextStartedActivity.dataString)
        // After the store is opened, another dialog appears, so the forced prompt is shown again.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== forced }
    }
}
