/*
 * Drives the SDK's own screens (terms, rich push and popup) on top of SdkHost, and every test
 * first initializes the manager. A manager call records an activity start on the application; the
 * helpers build that activity from nextStartedActivity and then play WebView callbacks by hand
 * through the shadow's client, because Robolectric's WebView loads nothing. Results are read from
 * button visibility, isFinishing, stored settings and the strings SdkHost appends to events from
 * listener callbacks.
 */
package jp.valnerio.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.beacon.db.BbSettingsDao
import app.config.AppSettings
import app.usergroup.BeaconContent
import jp.valnerio.R
import jp.valnerio.SdkHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SdkScreensTest {
    /**
     * A new host for each test instance; tearDown stops its server.
     */
    private val host = SdkHost()
    private val app = host.app

    @After
    fun tearDown() = host.close()

    /**
     * Pops the latest started activity, so it must follow directly the confirmTermsOfUse call that
     * launched the terms screen.
     */
    private fun terms(): BbTermsActivity {
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(BbTermsActivity::class.java, intent).setup().get()
        val web = activity.findViewById<WebView>(R.id.wb_bb_terms)
        // The terms URL is the server URL with the terms_of_use path and the key passed to
        // initialize, which defaults to KEY.
        assertEquals(AppSettings.serverUrl + "/bbsdkapi/v1/terms_of_use?key=" + SdkHost.KEY, shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // One second of looper time lets whatever the screen delays after loading run before the
        // buttons are used.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    @Test
    fun theTermsAreAgreedOrDeclinedOnTheTermsScreen() {
        host.initialize()
        assertTrue(!host.manager.isTermsAgreed())

        // scrolling is asked for; the page fits, so agreeing is possible once it has loaded
        host.manager.confirmTermsOfUse(false, false, true, "Please read to the end")
        var activity = terms()
        // With these arguments the decline button is GONE; in the second call the second argument
        // is true, and decline can be clicked.
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btn_bb_not_agree).visibility)
        activity.findViewById<Button>(R.id.btn_bb_agree).performClick()
        assertTrue(activity.isFinishing)
        assertTrue(host.manager.isTermsAgreed())
        // onBeaconError records "type message" trimmed, so an empty message leaves the bare code.
        assertTrue(host.events.contains("BB_TERMS_AGREED"))

        host.manager.confirmTermsOfUse(false, true, false, null)
        activity = terms()
        activity.findViewById<Button>(R.id.btn_bb_not_agree).performClick()
        assertTrue(host.events.contains("BB_TERMS_NOTAGREED"))
        // Declining keeps the timestamp from the earlier agreement, so it stays above 0.
        assertTrue(BbSettingsDao.getInstance().getBbSettings().agreementTimeStamp > 0)
    }

    /**
     * The Bundle a notification tap carries: beacon 101 and the content; the screen opened depends
     * on which fields of the content are set.
     */
    private fun tap(content: BeaconContent) = host.manager.showLocalContent(Bundle().apply {
        putLong("BB_BeaconID", 101L)
        putParcelable("BB_Content", content)
    })

    @Test
    fun aTappedContentOpensInTheBrowserTheRichPushScreenOrAPopup() {
        host.initialize()
        tap(BeaconContent(id = 301, url = "https://example.jp/welcome", groupId = 11))
        // A plain url opens outside the SDK with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        tap(BeaconContent(id = 302, richUrl = host.server.url() + "/rich/302", groupId = 12))
        val rich = Robolectric.buildActivity(BbRichPushActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = rich.findViewById<WebView>(R.id.wb_bb_rich_push)
        val close = rich.findViewById<Button>(R.id.btn_bb_rich_push_close)
        val reload = rich.findViewById<Button>(R.id.btn_bb_rich_push_reload)
        val client = shadowOf(web).webViewClient
        // ERROR_HOST_LOOKUP on the page hides close and shows reload.
        client.onReceivedError(web, -2, "offline", host.server.url() + "/rich/302")
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(close.visibility, reload.visibility))
        reload.performClick()
        // Reload requests the same rich URL again, and close returns only once that page has
        // finished.
        assertEquals(host.server.url() + "/rich/302", shadowOf(web).lastLoadedUrl)
        client.onPageFinished(web, host.server.url() + "/rich/302")
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(rich.isFinishing)

        tap(BeaconContent(id = 303, title = "New year", message = "Open from the 2nd."))
        val popup = Robolectric.buildActivity(BbPopupActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The popup's dialog lives in a DialogFragment tagged POPUP; its negative button finishes
        // the activity once the looper has run.
        val dialog = (popup.supportFragmentManager.findFragmentByTag("POPUP") as DialogFragment).dialog as android.app.AlertDialog
        assertEquals("New year", shadowOf(dialog).title)
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        host.idle()
        assertTrue(popup.isFinishing)
    }

    /** What a WebView asks while loading a page of its own: an image, or the page itself. */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The page's certificate fails and the user answers yes to the dialog: what the WebView is told. */
    private fun yesToACertificateError(activity: AppCompatActivity, web: WebView): String {
        val handler = object : SslErrorHandler() {
            // Stays empty unless the client calls proceed or cancel, so an untouched handler
            // yields an empty string.
            var said = ""
            override fun proceed() { said = "proceed" }
            override fun cancel() { said = "cancel" }
        }
        shadowOf(web).webViewClient.onReceivedSslError(web, handler, null)
        host.idle()
        // The dialog is a DialogFragment tagged SSL_ERROR; the callers expect cancel even after
        // yes, so the WebView is never told to proceed.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("SSL_ERROR") as DialogFragment).dialog as android.app.AlertDialog
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        return handler.said
    }

    @Test
    fun theSdkPagesKeepToTheirServerAndTheirLoadedPage() {
        host.initialize()
        host.manager.confirmTermsOfUse(false, false, true, null)
        val terms = terms()
        val web = terms.findViewById<WebView>(R.id.wb_bb_terms)
        val client = shadowOf(web).webViewClient
        // the password is given to the SDK's server only
        val answers = listOf(Uri.parse(AppSettings.serverUrl).host, "other.example").map { host ->
            var said = ""
            client.onReceivedHttpAuthRequest(web, object : HttpAuthHandler() {
                override fun proceed(username: String?, password: String?) { said = "proceed $username" }
                override fun cancel() { said = "cancel" }
            }, host, "sdk")
            said
        }
        assertEquals(listOf("proceed bbtester", "cancel"), answers)
        // an image that fails leaves the page and its buttons
        val page = shadowOf(web).lastLoadedUrl
        // A failed sub-resource with a null error must neither change the loaded URL nor hide the
        // agree button.
        client.onReceivedError(web, request("$page/logo.png", false), null)
        assertEquals(listOf(page, View.VISIBLE), listOf(shadowOf(web).lastLoadedUrl, terms.findViewById<Button>(R.id.btn_bb_agree).visibility))
        assertEquals("cancel", yesToACertificateError(terms, web))

        tap(BeaconContent(id = 302, richUrl = host.server.url() + "/rich/302", groupId = 12))
        val rich = Robolectric.buildActivity(BbRichPushActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val richWeb = rich.findViewById<WebView>(R.id.wb_bb_rich_push)
        shadowOf(richWeb).webViewClient.onReceivedError(richWeb, request(host.server.url() + "/rich/302/banner.png", false), null)
        // On the rich screen, a failed banner also leaves the rich page loaded.
        assertEquals(host.server.url() + "/rich/302", shadowOf(richWeb).lastLoadedUrl)
        assertEquals("cancel", yesToACertificateError(rich, richWeb))
        // a link to an app that isn't installed closes the page, and nothing else happens
        shadowOf(app).checkActivities(true)
        // The client catches that case, returns true and finishes the screen.
        assertTrue(shadowOf(richWeb).webViewClient.shouldOverrideUrlLoading(richWeb, "noapp://open"))
        assertTrue(rich.isFinishing)
    }
}
