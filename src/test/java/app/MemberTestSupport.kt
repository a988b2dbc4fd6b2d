package app

import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.web.AppContainer
import app.web.appContainer
import jp.co.midelor.plusm.utils.AnalyticsApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.AppApiStandInServer

const val DEVICE_ID = "device-0001"
const val CARD_NO = "4912345678904"

/**
 * Starts the stand-in app API, points the app at it (the application built its container at start,
 * so it is built again, as a new process would) and stores the device id as the splash screen does.
 */
fun startAppApi(): AppApiStandInServer = AppApiStandInServer().also {
    System.setProperty("app.api.baseUrl", it.baseUrl())
    (RuntimeEnvironment.getApplication() as AnalyticsApplication).appContainer = AppContainer(RuntimeEnvironment.getApplication())
    // commit writes synchronously, so nothing is still pending when the test goes on.
    RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
        .edit().putString("DEVICE_ID", DEVICE_ID).commit()
}

/**
 * The !! fails the test at once if the application holds no container.
 */
val container: AppContainer get() = RuntimeEnvironment.getApplication().appContainer!!

/** Stores tokens the way the member site's cookie hands them over. */
fun logIn(tokens: AppApiStandInServer.Tokens) = runBlocking {
    // Both tokens come in one cookie string, with an unrelated lang pair beside them.
    container.contentRepository.receiveAccessor("AccessToken=${tokens.accessToken()}; RefreshToken=${tokens.refreshToken()}; lang=ja")
}

fun storedAccessToken() = runBlocking { container.contentRepository.getAccessToken() }

fun isLoggedIn() = runBlocking { container.contentRepository.isLoggedIn() }

/** A plain activity whose content holds the containers the screens put their fragments in. */
fun hostActivity(vararg containerIds: Int): ActivityController<FragmentActivity> =
    Robolectric.buildActivity(FragmentActivity::class.java).setup().also { controller ->
        val activity = controller.get()
        // Each container takes its id from containerIds, so screens can add fragments to it by id.
        activity.setContentView(LinearLayout(activity).apply {
            containerIds.forEach { addView(FrameLayout(activity).apply { id = it }) }
        })
    }

fun <T : Fragment> FragmentActivity.show(fragment: T, containerId: Int): T = fragment.also {
    // commitNow runs the transaction before returning, so the fragment is already added.
    supportFragmentManager.beginTransaction().add(containerId, it).commitNow()
}

/** Runs the main looper until the condition holds: network replies arrive from other threads. */
fun idleUntil(condition: () -> Boolean) {
    // After ten seconds the test fails with "timed out" instead of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each turn runs the tasks posted to the main thread, then sleeps briefly so that
        // background threads can deliver.
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}

/** Waits for the web view's load and checks its URL and extra headers. */
fun assertLoaded(webView: WebView, url: String, headers: Map<String, String>) {
    // The load may only be issued after a network reply, so this waits for it first.
    idleUntil { shadowOf(webView).lastLoadedUrl != null }
    assertEquals(url, shadowOf(webView).lastLoadedUrl)
    assertEquals(headers, shadowOf(webView).lastAdditionalHttpHeaders)
}
