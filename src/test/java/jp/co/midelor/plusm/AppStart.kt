package jp.co.midelor.plusm

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.config.AppSettings
import com.google.android.material.tabs.TabLayout
import jp.apprelation.ozeki.R
import jp.co.midelor.plusm.activities.MainActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sdkserver.SdkServer
import standin.AppApiStandInServer

/**
 * The start (README): `mvn -B -ntp test -Dtest=AppStart`. The app as Android starts it, under
 * Robolectric: the stand-in servers run and the app's base URLs point at them, the Application is
 * created, the launcher intent starts the splash screen, and a user confirms the location notice,
 * grants the permissions, agrees to the terms in the SDK's screen and grants notifications. It
 * follows the app into MainActivity and prints what the screen shows. (Its name keeps it out of the
 * normal test run.)
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * The servers are started once for the class, and the properties and server URL are set before
     * the test's Application and screens read them.
     */
    companion object {
        private lateinit var appApi: AppApiStandInServer
        private lateinit var sdkServer: SdkServer

        @BeforeClass
        @JvmStatic
        fun startTheServers() {
            appApi = AppApiStandInServer()
            sdkServer = SdkServer.start()
            System.setProperty("app.api.baseUrl", appApi.baseUrl())
            System.setProperty("app.update.url", appApi.updateUrl())
            AppSettings.serverUrl = sdkServer.url()
        }

        @AfterClass
        @JvmStatic
        fun stopTheServers() {
            appApi.close()
            sdkServer.stop()
        }
    }

    /**
     * Hidden views and everything under them are skipped, and blank texts are dropped. Any
     * TextView subclass counts, buttons included. The order is depth-first through the view tree.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Resolved from the manifest rather than by class name, so the run starts from whatever
        // the launcher activity is.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherActivity = Class.forName(launcher.component!!.className) as Class<FragmentActivity>
        val splash = Robolectric.buildActivity(launcherActivity, launcher).setup().get()

        // the location notice, then the permissions it announces
        (splash.supportFragmentManager.findFragmentByTag("LocationInfoDialog") as DialogFragment)
            .let { (it.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick() }
        ShadowLooper.idleMainLooper()
        // This grant answers the location and Bluetooth request. The one after the terms answers
        // the notification request.
        grantRequested(splash)
        agreeToTheTerms(app)
        grantRequested(splash)

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)!!
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        println("activity: ${main.javaClass.name}")
        println("tabs: " + titles.mapIndexed { i, t -> if (i == tabs.selectedTabPosition) "[$t]" else t }.joinToString(" "))
        println("texts: " + texts(main.window.decorView).joinToString(" | "))
        for (i in titles.indices) {
            // Tabs that are not web pages, or have no fragment yet, are skipped.
            val page = main.supportFragmentManager.findFragmentByTag("TAB_" + titles[i])?.view as? WebView ?: continue
            println("web tab ${titles[i]}: ${shadowOf(page).lastLoadedUrl}")
        }
        // Prints null when the main screen opened nothing.
        println("opened next: ${shadowOf(main).nextStartedActivity?.component?.className}")

        assertEquals(listOf("ホーム", "会員証", "チラシ", "その他"), titles)
        assertEquals("https://portal.example/web/pages/home",
            shadowOf(main.supportFragmentManager.findFragmentByTag("TAB_ホーム")!!.view as WebView).lastLoadedUrl)
    }
}
