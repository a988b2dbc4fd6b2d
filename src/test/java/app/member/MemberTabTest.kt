package app.member

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.CARD_NO
import app.DEVICE_ID
import app.assertLoaded
import app.hostActivity
import app.idleUntil
import app.isLoggedIn
import app.logIn
import app.show
import app.startAppApi
import app.storedAccessToken
import app.register.RegisterFragment
import app.ui.main.LoginFragment
import app.ui.member.MemberForbiddenFragment
import app.web2.TabInfo
import jp.apprelation.ozeki.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.AppApiStandInServer
import tabs.TabFragmentFactory

@RunWith(RobolectricTestRunner::class)
class MemberTabTest {
    private val server = startAppApi()
    private lateinit var controller: ActivityController<FragmentActivity>
    private lateinit var tab: Fragment

    @After
    fun tearDown() = server.close()

    private fun openMemberTab() {
        controller = hostActivity(R.id.tab_container)
        // The factory is given storyboard id member, and the tab then fills its member container.
        val info = TabInfo().apply { title = "会員証"; storyboardId = "member" }
        tab = controller.get().show(TabFragmentFactory.create(info), R.id.tab_container)
        // The child fragment is added asynchronously, so the looper is run until it appears.
        idleUntil { shown() != null }
    }

    /**
     * This is the fragment currently in the tab's member container, or null before any is added.
     */
    private fun shown(): Fragment? = tab.childFragmentManager.findFragmentById(R.id.member_container)

    private fun tap(id: Int) {
        shown()!!.requireView().findViewById<View>(id).performClick()
        // The wait ends once the forbidden screen has been replaced by the page the tap opened.
        idleUntil { shown() !is MemberForbiddenFragment }
    }

    @Test
    fun memberTabShowsTheCardOnlyWhenLoggedIn() {
        openMemberTab()
        assertTrue(shown() is MemberForbiddenFragment)

        logIn(server.login(CARD_NO, DEVICE_ID, AppApiStandInServer.ACCESS_TOKEN_LIFETIME_MS))
        // Pausing and resuming the activity makes the tab check the login state again, now with
        // tokens stored.
        controller.pause().resume()
        idleUntil { shown() is app.rentarel.MemberFragment }
    }

    @Test
    fun loginPageSendsTheDeviceIdAndItsMemberCardLinkOpensTheCard() {
        openMemberTab()
        tap(R.id.page_member_forbidden_login)
        // back returns to the member screen
        controller.get().onBackPressedDispatcher.onBackPressed()
        idleUntil { shown() is MemberForbiddenFragment }
        tap(R.id.page_member_forbidden_login)
        val webView = shown()!!.requireView().findViewById<WebView>(R.id.page_login_web_view)!!
        assertTrue(shown() is LoginFragment)
        // The login page must be requested with the device id as a Device-Id header.
        assertLoaded(webView, "https://member.example/web/user/login", mapOf("Device-Id" to DEVICE_ID))

        // the site sets another cookie between the two tokens
        val tokens = server.login(CARD_NO, DEVICE_ID, AppApiStandInServer.ACCESS_TOKEN_LIFETIME_MS)
        // The cookies set here include lang=ja and theme=dark between and after the two tokens.
        storePageSetsCookies(webView, "AccessToken=${tokens.accessToken()}", "lang=ja", "RefreshToken=${tokens.refreshToken()}", "theme=dark")
        // The access token stored on the device is the one taken from the cookie.
        assertEquals(tokens.accessToken(), storedAccessToken())
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "ozeki://member_card"))
        idleUntil { shown() is app.rentarel.MemberFragment }
    }

    @Test
    fun registrationPageSendsTheDeviceIdAndStoresTheCookieTokens() {
        openMemberTab()
        tap(R.id.page_member_forbidden_register)
        val webView = shown()!!.requireView().findViewById<WebView>(R.id.page_register_web_view)!!
        assertTrue(shown() is RegisterFragment)
        assertLoaded(webView, "https://member.example/web/membership/input", mapOf("Device-Id" to DEVICE_ID))

        // a store page without the token cookies leaves the member logged out
        shadowOf(webView).webViewClient.onPageStarted(webView, STORE_URL, null)
        assertFalse(isLoggedIn())
        // A lifetime of 0 gives tokens that have already expired, yet isLoggedIn is true once they
        // are stored.
        val tokens = server.login(CARD_NO, DEVICE_ID, 0)
        storePageSetsCookies(webView, "AccessToken=${tokens.accessToken()}", "RefreshToken=${tokens.refreshToken()}", "lang=ja")
        assertTrue(isLoggedIn())
    }

    private fun storePageSetsCookies(webView: WebView, vararg cookies: String) {
        // Each cookie is set for the store URL and then the page start is reported, because the
        // client reads the token cookies when that page starts.
        CookieManager.getInstance().apply { cookies.forEach { setCookie(STORE_URL, it) } }
        shadowOf(webView).webViewClient.onPageStarted(webView, STORE_URL, null)
    }

    companion object {
        const val STORE_URL = "https://member.example/web/user/store"
    }
}
