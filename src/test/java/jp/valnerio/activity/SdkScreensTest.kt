package jp.valnerio.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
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
    private val host = SdkHost()
    private val app = host.app

    @After
    fun tearDown() = host.close()

    private fun terms(): BbTermsActivity {
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(BbTermsActivity::class.java, intent).setup().get()
        val web = activity.findViewById<WebView>(R.id.wb_bb_terms)
        assertEquals(AppSettings.serverUrl + "/bbsdkapi/v1/terms_of_use?key=" + SdkHost.KEY, shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    @Test
    fun theTermsAreAgreedOrDeclinedOnTheTermsScreen() {
        host.initialize()
        assertTrue(!host.manager.isTermsAgreed2())

        // scrolling is asked for; the page fits, so agreeing is possible once it has loaded
        host.manager.confirmTermsOfUse2(false, false, true, "Please read to the end")
        var activity = terms()
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btn_bb_not_agree).visibility)
        activity.findViewById<Button>(R.id.btn_bb_agree).performClick()
        assertTrue(activity.isFinishing)
        assertTrue(host.manager.isTermsAgreed2())
        assertTrue(host.events.contains("BB_TERMS_AGREED"))

        host.manager.confirmTermsOfUse2(false, true, false, null)
        activity = terms()
        activity.findViewById<Button>(R.id.btn_bb_not_agree).performClick()
        assertTrue(host.events.contains("BB_TERMS_NOTAGREED"))
        assertTrue(BbSettingsDao.getInstance().getBbSettings().agreementTimeStamp > 0)
    }

    private fun tap(content: BeaconContent) = host.manager.showLocalContent(Bundle().apply {
        putLong("BB_BeaconID", 101L)
        putParcelable("BB_Content", content)
    })

    @Test
    fun aTappedContentOpensInTheBrowserTheRichPushScreenOrAPopup() {
        host.initialize()
        tap(BeaconContent(id = 301, url = "https://example.jp/welcome", groupId = 11))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        tap(BeaconContent(id = 302, richUrl = host.server.url() + "/rich/302", groupId = 12))
        val rich = Robolectric.buildActivity(BbRichPushActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = rich.findViewById<WebView>(R.id.wb_bb_rich_push)
        val close = rich.findViewById<Button>(R.id.btn_bb_rich_push_close)
        val reload = rich.findViewById<Button>(R.id.btn_bb_rich_push_reload)
        val client = shadowOf(web).webViewClient
        client.onReceivedError(web, -2, "offline", host.server.url() + "/rich/302")
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(close.visibility, reload.visibility))
        reload.performClick()
        assertEquals(host.server.url() + "/rich/302", shadowOf(web).lastLoadedUrl)
        client.onPageFinished(web, host.server.url() + "/rich/302")
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(rich.isFinishing)

        tap(BeaconContent(id = 303, title = "New year", message = "Open from the 2nd."))
        val popup = Robolectric.buildActivity(BbPopupActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val dialog = (popup.supportFragmentManager.findFragmentByTag("POPUP") as DialogFragment).dialog as android.app.AlertDialog
        assertEquals("New year", shadowOf(dialog).title)
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        host.idle()
        assertTrue(popup.isFinishing)
    }
}
