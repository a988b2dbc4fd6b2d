/*
 * Robolectric tests of the app shell around the beacon SDK: the Application, the splash, tutorial
 * and main screens, beacon content notifications, and pushes received through Firebase. Each test
 * instance starts a local app API server and an SDK server, whose URL goes into AppSettings before
 * any test code runs, and tearDown stops both. sdkReady runs the SDK's API key work and stores a
 * terms agreement, so a test can start past the SDK's first run. Content logs are read from
 * BeaconStore through contentLogs, and posted notifications through the shadow
 * NotificationManager.
 */
package jp.co.midelor.plusm

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebView
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import app.beacon.db.BbSettingsDao
import app.beacon.db.BeaconStore
import app.config.AppSettings
import app.idleUntil
import app.usergroup.BeaconContent
import beacon.BeaconActionType
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ShadowFirebaseMessaging
import jp.apprelation.ozeki.R
import jp.co.midelor.plusm.activities.MainActivity
import jp.co.midelor.plusm.activities.SplashActivity
import jp.co.midelor.plusm.activities.TutorialActivity
import jp.co.midelor.plusm.utils.AnalyticsApplication
import jp.valnerio.manager.BbManager
import jp.valnerio.runWork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sdkserver.SdkServer
import standin.AppApiStandInServer

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * The cast fails unless the test runs with AnalyticsApplication as its Application.
     */
    private val app = RuntimeEnvironment.getApplication() as AnalyticsApplication
    private val server = AppApiStandInServer()
    /**
     * The URL is set while the test instance is built, before any test touches the SDK.
     */
    private val sdkServer = SdkServer.start().also { AppSettings.serverUrl = it.url() }
    /**
     * A getter, so each use asks for the shadow again instead of keeping one from construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() {
        server.close()
        sdkServer.stop()
    }

    /** The SDK after a first run: its key checked and its terms agreed. */
    private fun sdkReady() {
        runWork(app, API_KEY_WORK)
        // Stamping the agreement time records the terms as agreed without going through the SDK's
        // terms screen.
        BbSettingsDao.getInstance().updateSettings(agreementTimestamp = System.currentTimeMillis())
    }

    /**
     * Each log reads as category, content id, beacon id, group id and user group id.
     */
    private fun contentLogs() = BeaconStore.getInstance().queryContentsLogs(Long.MAX_VALUE, 10)
        .map { "${it.logCategory} ${it.contentsId} ${it.beaconId} ${it.groupId} ${it.userGroupId}" }

    @Test
    fun appStartConfiguresTheSdkCreatesTheChannelAndRegistersTheToken() {
        // Creating the Application has already made the app the SDK's listener and created the
        // notification channel.
        assertSame(app, BbManager.getOrCreate(app).listener)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("NOTIFICATION_CHANNEL_ID"))
        sdkReady()
        runWork(app, DEVICE_TOKEN_WORK)
        // After the device token work, the SDK server holds exactly one token: the one Firebase
        // currently reports.
        assertEquals(listOf(ShadowFirebaseMessaging.currentToken()), sdkServer.tokens.values.toList())
    }

    @Test
    fun firstRunExplainsAsksForPermissionsShowsTheTermsAndEndsInTheTutorial() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash stores a device id in the preferences and the same value in the SDK's
        // settings.
        val deviceId = app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("DEVICE_ID", null)!!
        assertEquals(deviceId, BbSettingsDao.getInstance().getBbSettings().extra1)

        // Confirming the location notice leads to the request for location and Bluetooth scan
        // permissions.
        val explanation = splash.supportFragmentManager.findFragmentByTag("LocationInfoDialog") as DialogFragment
        (explanation.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN), grantRequested(splash))
        agreeToTheTerms(app)
        // The notification permission is asked for only after the terms are agreed.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), grantRequested(splash))
        val main = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(splash.isFinishing)

        val mainActivity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        // On a first run, the main screen opens the tutorial straight away.
        assertEquals(TutorialActivity::class.java.name, shadowOf(mainActivity).nextStartedActivity.component!!.className)
    }

    @Test
    fun tutorialPagesEndInTheMainScreen() {
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        val pager = tutorial.findViewById<ViewPager>(R.id.viewPager)
        val button = tutorial.findViewById<ImageButton>(R.id.btnTutorial)
        // There are four pages. Three clicks reach the last one, where the button shows the start
        // image, and a fourth click leaves for the main screen.
        assertEquals(4, pager.adapter!!.count)
        repeat(3) { button.performClick() }
        assertEquals(3, pager.currentItem)
        assertEquals(R.drawable.tutorial_btn_start, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(tutorial).nextStartedActivity.component!!.className)
    }

    /**
     * The url uses the app's flyer scheme, and the image comes from the local server at 320 by 160
     * pixels.
     */
    private fun content() = BeaconContent(id = 42, url = "ozekiflyer://web/pages/flyer?week=2", imageUrl = server.baseUrl() + "images/320x160/sale.png",
        title = "本日限定", message = "レジで10%引き", groupId = 7, userGroupId = 9)

    @Test
    fun beaconContentIsNotifiedWithItsPictureAndLoggedAsPushed() {
        // Content reported for beacon 3 is posted only once its picture has been fetched, so the
        // test waits until the notification exists.
        app.onBeaconsChanged(3L, emptyList(), emptyList(), listOf(content()))
        idleUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("NOTIFICATION_CHANNEL_ID", notification.channelId)
        assertEquals("本日限定", notification.extras.getString(Notification.EXTRA_TITLE))
        val picture = notification.extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)!!
        // The big picture keeps the image's full 320 by 160 size.
        assertEquals(320 to 160, picture.width to picture.height)
        // Posting the notification logs a PUSH for content 42 from beacon 3, with group 7 and user
        // group 9.
        assertEquals(listOf("${BeaconActionType.PUSH.category} 42 3 7 9"), contentLogs())
        // A tap reopens the splash screen with the beacon id, the path the tap helper below
        // reproduces.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        assertEquals(3L, tap.getLongExtra("BB_BeaconID", 0))
    }

    /** A tap on a beacon notification of this content: the launcher opens with its extras. */
    private fun tap(content: BeaconContent): SplashActivity {
        // The intent carries the beacon id and the content itself as extras.
        val tap = Intent(app, SplashActivity::class.java).putExtra("BB_BeaconID", 3L).putExtra("BB_Content", content)
        return Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
    }

    @Test
    fun notificationTapLogsTheViewAndOpensTheContentPageInItsTab() {
        // Both permissions are granted up front, so this test answers no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        sdkReady()
        val splash = tap(content())
        // Opening from the tap logs a VIEW for the same content, beacon, group and user group.
        assertEquals(listOf("${BeaconActionType.VIEW.category} 42 3 7 9"), contentLogs())
        val main = shadowOf(splash).nextStartedActivity
        // The content url is passed on to the main screen as the intent's data.
        assertEquals("ozekiflyer://web/pages/flyer?week=2", main.dataString)

        // The update URL property is set only while the main screen starts, then cleared so later
        // tests do not see it.
        System.setProperty("app.update.url", server.updateUrl())
        val mainActivity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        ShadowLooper.idleMainLooper()
        System.clearProperty("app.update.url")
        val tabs = mainActivity.findViewById<TabLayout>(R.id.tabLayout)
        // The flyer url selects the third tab, at position 2.
        assertEquals(2, tabs.selectedTabPosition)
        val flyer = mainActivity.supportFragmentManager.fragments.single { it.tag == "TAB_チラシ" }
        assertTrue(flyer.isVisible)
        // The flyer scheme is turned into the portal's https URL with the same path and query.
        assertEquals("https://portal.example/web/pages/flyer?week=2", shadowOf(flyer.view as WebView).lastLoadedUrl)

        // the pages finish loading; the user switches away and back, then taps ホーム twice
        for (page in mainActivity.supportFragmentManager.fragments.mapNotNull { it.view as? WebView }) {
            shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        }
        // Moving to tab 1 and back to 2 leaves the flyer page visible.
        for (position in listOf(1, 2)) tabs.getTabAt(position)!!.select()
        ShadowLooper.idleMainLooper()
        assertTrue(flyer.isVisible)
        // Tapping the home tab twice in a row leaves only the home tab visible.
        for (position in listOf(0, 0)) tabs.getTabAt(position)!!.select()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("TAB_ホーム"), mainActivity.supportFragmentManager.fragments.filter { it.isVisible }.map { it.tag })
    }

    @Test
    fun notificationTapOnContentWithoutAUrlShowsItThroughTheSdkAndOpensTheMainScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        sdkReady()
        // the screens opened since the last call, newest first
        fun opened() = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component != null }
            .map { it.component!!.className.substringAfterLast('.') to it.dataString }.toList()
        // Content with an empty url but a rich url opens the main screen and the SDK's rich push
        // screen. Without a rich url, the SDK's popup opens instead.
        grantRequested(tap(content().copy(id = 43, url = "", richUrl = "https://portal.example/rich/43")))
        assertEquals(listOf("MainActivity" to null, "BbRichPushActivity" to null), opened())
        tap(content().copy(id = 44, url = ""))
        assertEquals(listOf("MainActivity" to null, "BbPopupActivity" to null), opened())
        // Both taps log a VIEW. The logs are compared sorted, so their order does not matter.
        assertEquals(listOf(43, 44).map { "${BeaconActionType.VIEW.category} $it 3 7 9" }, contentLogs().sorted())
    }

    @Test
    fun valnerioPushesAreShownOnTheSdkChannelOnceNotificationsAreGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        sdkReady()
        grantRequested(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        val service = Robolectric.setupService(AppFirebaseMessagingService::class.java)
        // A message without the valnerio key posts nothing, which the single() below confirms.
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("other" to "x")).build())
        // The valnerio payload is JSON naming the user group and the content, and the content
        // title becomes the notification title.
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("valnerio" to
            """{"usergroup_id":9,"content":{"content_id":51,"content_title":"雨の日セール","content_msg":"傘ポイント2倍"}}""")).build())
        idleUntil { notifications.allNotifications.isNotEmpty() }
        val push = notifications.allNotifications.single()
        assertEquals("雨の日セール", push.extras.getString(Notification.EXTRA_TITLE))
        // The push is posted on a channel that exists.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(push.channelId))
    }
}
