/*
 * Robolectric tests of the settings tab and the pages it opens, run against a local app API server
 * that each test instance starts and tearDown closes. Fragments are placed with show into one of
 * the two containers of the host activity, and shownIn reads back which fragment a container holds
 * now. The first test taps every settings row and checks where each one lands: another tab
 * fragment, a system settings screen, an external URL, or a WebView in the settings container. The
 * two web tests check the headers each page is loaded with and how the my-page WebViewClient
 * reacts to the app's top link and to the account-destroyed page.
 */
package app.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.CARD_NO
import app.DEVICE_ID
import app.assertLoaded
import app.container
import app.hostActivity
import app.idleUntil
import app.isLoggedIn
import app.logIn
import app.mypage.MyPageFragment
import app.show
import app.startAppApi
import app.storedAccessToken
import faq.FaqFragment
import jp.apprelation.ozeki.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.AppApiStandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, and
     * tearDown closes it even when the test fails.
     */
    private val server = startAppApi()
    private val activity = hostActivity(R.id.tab_container, R.id.setting_container).get()

    @After
    fun tearDown() = server.close()

    private fun shownIn(containerId: Int): Fragment? = activity.supportFragmentManager.findFragmentById(containerId)

    /**
     * Throws a NullPointerException if the fragment's layout has no WebView with that id.
     */
    private fun webViewOf(fragment: Fragment, id: Int) = fragment.requireView().findViewById<WebView>(id)!!

    @Test
    fun eachRowOpensItsPageOrScreenAndTheVersionIsShown() {
        val titles = mutableListOf<String>()
        // Registered before the settings fragment is shown, so no title broadcast sent by a tap is
        // missed. Each intent must carry a title extra, or the !! throws inside onReceive.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { titles += intent.getStringExtra("title")!! }
        }, IntentFilter("BC_CHANGE_SETTING_TITLE"))
        val view = activity.show(SettingTopFragment(), R.id.setting_container).requireView()
        // Idling the main looper after each click runs the fragment transactions and posted work,
        // so the next assertion sees the screen the tap opened.
        fun tap(id: Int) = view.findViewById<View>(id).performClick().also { ShadowLooper.idleMainLooper() }

        assertEquals("1.7.16", view.findViewById<TextView>(R.id.lblVersion).text.toString())
        tap(R.id.settings_my_page_cfg_ll)
        assertTrue(shownIn(R.id.tab_container) is MyPageFragment)
        tap(R.id.settings_faq_cfg_ll)
        assertTrue(shownIn(R.id.tab_container) is FaqFragment)
        tap(R.id.settings_push_cfg_ll)
        // The notification row opens the system's application details screen for this package, not
        // an in-app page.
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:jp.apprelation.ozeki", it.dataString)
        }
        tap(R.id.settings_privacy_cfg_ll)
        // The privacy row hands its URL to another activity, while the two rows below load theirs
        // into a WebView placed in the settings container.
        assertEquals("https://portal.example/web/pages/privacy", shadowOf(activity).nextStartedActivity.dataString)
        tap(R.id.settings_usage_cfg_ll)
        assertEquals("https://portal.example/web/pages/terms", shadowOf(webViewOf(shownIn(R.id.setting_container)!!, R.id.webView)).lastLoadedUrl)
        tap(R.id.settings_howtouse_cfg_ll)
        assertEquals("https://portal.example/web/pages/howto", shadowOf(webViewOf(shownIn(R.id.setting_container)!!, R.id.webView)).lastLoadedUrl)
        // Only the terms and how-to rows broadcast a title change, in tap order. The other four
        // taps send none, or this list would be longer.
        assertEquals(listOf("利用規約", "このアプリの使い方"), titles)
    }

    @Test
    fun faqPageIsLoadedWithTheDeviceId() {
        val faq = activity.show(FaqFragment.newInstance(), R.id.tab_container)
        // The FAQ page is loaded with only the device id header and no access token.
        assertLoaded(webViewOf(faq, R.id.page_faq_web_view), "https://portal.example/web/pages/faq", mapOf("Device-Id" to DEVICE_ID))
    }

    @Test
    fun myPageIsLoadedWithAuthHeadersAndHandlesTheTopAndDestroyLinks() {
        // Logging in on the server yields the tokens whose access token the page must send. logIn
        // stores them in the app, and the card is registered before the page opens.
        val tokens = server.login(CARD_NO, DEVICE_ID, AppApiStandInServer.ACCESS_TOKEN_LIFETIME_MS)
        logIn(tokens)
        runBlocking { container.accountRepository.registerCard(CARD_NO) }
        val webView = webViewOf(activity.show(MyPageFragment.createInstance(), R.id.tab_container), R.id.page_my_page_web_view)
        assertLoaded(webView, "https://portal.example/web/user/mypage/input",
            mapOf("Access-Token" to tokens.accessToken(), "Device-Id" to DEVICE_ID))
        // The client is driven directly, as the WebView would call it while navigating.
        val client = shadowOf(webView).webViewClient

        // the app's top link is taken by the app, which refreshes the session
        assertTrue(client.shouldOverrideUrlLoading(webView, "ozeki://top"))
        // A changed stored access token shows that the refresh ran. The test waits until it
        // appears instead of assuming a fixed delay.
        idleUntil { storedAccessToken() != tokens.accessToken() }

        // once the account is destroyed the server refuses the session: it ends with the card number
        server.destroyAccount(CARD_NO)
        // Only the start of the completion page is reported. The app then finds the session
        // refused and logs out.
        client.onPageStarted(webView, "https://portal.example/web/user/destroy/complete", null)
        idleUntil { !isLoggedIn() }
        // Logging out also clears the stored member id.
        assertNull(runBlocking { container.accountRepository.getMemberId() })
    }
}
