/*
 * Decides which beacon or geofence contents are due to be shown, posts them as system
 * notifications, and handles the tap that opens them. Candidates come from
 * extractContentInfosToNotify, which checks each content's event, publication window, weekly send
 * schedule and repeat interval. registerBeaconContentNotification then posts the notification,
 * writes a PUSH content log and records the show time in the shared preferences that
 * checkPopupInterval reads. Remote pushes arrive as JSON and are posted on a background thread,
 * with an optional downloaded picture. showLocalContent turns a tapped notification's extras into
 * a browser, web view or popup screen and writes a VIEW log.
 */
package jp.valnerio.manager.notification

import delegate.PrefStringDelegate

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

import androidx.core.app.NotificationCompat

import app.beacon.LocalBeaconGroup
import app.beacon.LocalContents
import app.beacon.LocalGeofenceInfo
import app.beacon.LocalTargetBeaconInfo
import app.beacon.db.BeaconStore
import app.beacon.db.HolidayDao
import app.beacon.db.UserStatusDao
import app.log.DebugLog
import app.log.LibraryUtil
import app.usergroup.BeaconContent

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import jp.valnerio.activity.BbPopupActivity
import jp.valnerio.activity.BbRichPushActivity

import kotlin.math.roundToInt

import preference.PreferenceProvider

import app.config.AppSettings

import beacon.BeaconActionType
import beacon.BeaconEvent
import beacon.BeaconExtraKey
import beacon.PopupType as DialogStyle

/**
 * Single shared instance: the private constructor forces callers through getInstance, so the
 * notification channel and preferences stay tied to one object.
 */
internal class BbNotificationManager private constructor(private val context: Context) {
  companion object {
    private const val TAG = "BbNotificationManager"

    /**
     * Display name given to the system channel when createNotificationChannel is called without a
     * name.
     */
    private const val DEFAULT_CHANNEL_NAME = "ValneRio\u30b7\u30b9\u30c6\u30e0"

    private const val PREF_KEY_NOTIFICATION_CHANNEL_ID =
      "jp.valnerio.logic.channel.notification.channel.id"

    /**
     * Preference key pattern for the last time a content was shown: content id 12 gives
     * "popup_12". savePopupLog writes it and checkPopupInterval reads it.
     */
    private val POPUP_LOG_FORMAT = "popup_%d"

    private var instance: BbNotificationManager? = null
    /**
     * Only the first call's context is stored; the context passed on any later call is ignored.
     */
    fun getInstance(context: Context): BbNotificationManager {
      return instance ?: synchronized(this) {
        instance ?: BbNotificationManager(context).also { instance = it }
      }
    }
  }

  /**
   * Zero means no icon was configured, so both notification builders fall back to the application
   * icon.
   */
  var smallIconResId: Int = 0
  internal val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
          as NotificationManager
  private val pref = PreferenceProvider.getPreferences(context)
  /**
   * Backed by PrefStringDelegate over the shared preferences, with the key and default shown here.
   * Both notification builders read it, so a change made through createNotificationChannel or
   * setNotificationChannel applies to later notifications.
   */
  var channelId: String by PrefStringDelegate(
      pref,
      PREF_KEY_NOTIFICATION_CHANNEL_ID,
      AppSettings.systemsChannelId
  )
  /**
   * An empty key means notifications are posted without a group.
   */
  var notificationGroupKey: String = ""

  init {
    DebugLog.logger.debug(TAG, "constructor start")
    // Notification channels exist only from Android O on, so the channel under
    // notificationsChannelId is deleted only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      removeOldChannel()
    }
    DebugLog.logger.debug(TAG, "constructor end")
  }

  /**
   * Registers the channel under systemsChannelId with high importance and points channelId at it.
   * Below Android O nothing is created and channelId keeps its stored value.
   */
  internal fun createNotificationChannel(channelName: String? = null) {
    DebugLog.logger.debug(TAG, "createNotificationChannel() start")

    val notificationChannelName = channelName ?: DEFAULT_CHANNEL_NAME

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
          AppSettings.systemsChannelId,
          notificationChannelName,
          NotificationManager.IMPORTANCE_HIGH
      )
      notificationManager.createNotificationChannel(channel)
      channelId = AppSettings.systemsChannelId
    }

    DebugLog.logger.debug(TAG, "createNotificationChannel() end")
  }

  internal fun extractContentInfosToNotify(
    geofenceInfo: LocalGeofenceInfo,
    event: BeaconEvent
  ): List<BeaconContent> {
    return extractContentInfosToNotify(geofenceInfo.groups, event)
  }

  internal fun extractContentInfosToNotify(
    targetBeaconInfo: LocalTargetBeaconInfo,
    event: BeaconEvent
  ): List<BeaconContent> {
    // A nonzero contentPopupNg blocks every content of this beacon, whatever the event.
    if (targetBeaconInfo.contentPopupNg != 0) {
      DebugLog.logger.debug(TAG, "targetBeaconInfo.contentPopupNg")
      return ArrayList()
    }
    return extractContentInfosToNotify(targetBeaconInfo.groups, event)
  }

  /**
   * Gathers a group's own contents, tagged with user group id 0, then each user group's contents,
   * tagged with that user group's localId. The holiday lookup runs once for the whole pass.
   * Nothing is written to the popup log here, so a content listed both in a group and in one of
   * its user groups is returned twice.
   */
  private fun extractContentInfosToNotify(
    groups: List<LocalBeaconGroup>,
    event: BeaconEvent
  ): List<BeaconContent> {
    val list = mutableListOf<BeaconContent>()
    val isHoliday = HolidayDao.getInstance()
        .hasHoliday(LibraryUtil.helper.getTodayDate())

    for (group in groups) {
      // 配信対象チェック
      val filtered = group.contents.filter { content ->
        event.flag == content.contentPopupEvent && isValidContent(content, isHoliday) &&
            checkPopupInterval(content.id, content.contentPopupInterval ?: 0)
      }
      for (item in filtered) {
        list.add(
            LibraryUtil.helper.toContentModel(
                item, group.groupId, 0L
            )
        )
      }
      for (userGroup in group.userGroups) {
        val subFiltered = userGroup.contents.filter { content ->
          event.flag == content.contentPopupEvent && isValidContent(content, isHoliday) &&
              checkPopupInterval(content.id, content.contentPopupInterval ?: 0)
        }
        for (item in subFiltered) {
          list.add(
              LibraryUtil.helper.toContentModel(
                  item, group.groupId, userGroup.localId
              )
          )
        }
      }
    }

    return list
  }

  /**
   * The publication window is checked first. A content with no send settings passes. Otherwise it
   * passes when at least one setting matches the weekday, the minute range, the holiday rule and
   * the excluded dates.
   */
  internal fun isValidContent(
    content: LocalContents,
    isHoliday: Boolean
  ): Boolean {
    if (!isMatchPubFromTo(content.contentPubFrom, content.contentPubTo)) {
      return false
    }

    if (content.sendSettings.isEmpty()) {
      DebugLog.logger.debug(TAG, "checkContentSendSetting: no sendSettings")
      return true
    }

    DebugLog.logger.debug(TAG, "checkContentSendSetting count:${content.sendSettings.size}")
    // Day of week and time of day are taken in the Asia/Tokyo zone, whatever the device's zone.
    // nowDate is only logged.
    val jst = TimeZone.getTimeZone("Asia/Tokyo")
    val c = Calendar.getInstance(jst)
    val dow = c[Calendar.DAY_OF_WEEK]
    val nowDate = String.format("%04d%02d%02d",
        c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
    val nowDateHyphen = String.format("%04d-%02d-%02d",
        c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
    // Minutes since midnight: 14:30 gives 14*60+30 = 870.
    val nowMinutes = c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE]
    DebugLog.logger.debug(
        TAG,
        "dow:$dow now_date:$nowDate now_date_hyphen:$nowDateHyphen now_min:$nowMinutes"
    )

    for (setting in content.sendSettings) {
      DebugLog.logger.debug(TAG, "popupDay: [${setting.popupDay}]")
      DebugLog.logger.debug(TAG, "popupStartTime: [${setting.popupStartTime}]")
      DebugLog.logger.debug(TAG, "popupEndTime: [${setting.popupEndTime}]")
      DebugLog.logger.debug(TAG, "isNopopNatlholiday: [${setting.isNopopNatlholiday}]")
      DebugLog.logger.debug(TAG, "nopopDate: [${setting.nopopDate}]")

      if (!isMatchPopupDay(dow, setting.popupDay)) {
        DebugLog.logger.debug(TAG, "isMatchPopupDay -> false")
        continue
      }

      val startTime = LibraryUtil.helper.parseHhmmToMinutes(setting.popupStartTime)
      val endTime = LibraryUtil.helper.parseHhmmToMinutes(setting.popupEndTime)
      // Both ends are inclusive. With 0900 and 1800 parsed to 540 and 1080, the setting matches
      // from 540 through 1080, so 18:00 still passes.
      if (nowMinutes < startTime || nowMinutes > endTime) {
        DebugLog.logger.debug(TAG, "starttime/endtime -> false")
        continue
      }

      // Skips the setting on a holiday only when its flag is exactly 1. The holiday state comes
      // from HolidayDao for today's date.
      if (setting.isNopopNatlholiday == 1 && isHoliday) {
        DebugLog.logger.debug(TAG, "isHoliday -> true")
        continue
      }

      // Excluded dates are compared as yyyy-MM-dd strings, the same form as nowDateHyphen.
      if (isMatchNopopDate(nowDateHyphen, setting.nopopDate)) {
        DebugLog.logger.debug(TAG, "isMatchNopopDate -> true")
        continue
      }

      return true
    }
    return false
  }

  private fun isMatchNopopDate(sNowDate: String, sNopopDate: String): Boolean {
    // Exact match after splitting on ";". Entries are not trimmed, so a space after a separator
    // stops that date from matching.
    return sNopopDate.split(";").contains(sNowDate)
  }

  private fun isMatchPopupDay(dow: Int, sPopupday: String): Boolean {
    // Matches the weekday name that getWeekdayName returns for the Calendar day number against the
    // ";"-separated list.
    return sPopupday.split(";").contains(LibraryUtil.helper
        .getWeekdayName(dow))
  }

  /**
   * An empty from or to leaves that bound at 0. A from of 0 admits any time, and a to of 0 means
   * no end. Strings must match the pattern exactly, with the literal Z, and are read as UTC. A
   * string that fails to parse rejects the content.
   */
  @SuppressLint("SimpleDateFormat")
  private fun isMatchPubFromTo(strFrom: String, strTo: String): Boolean {
    val now = Date().time
    DebugLog.logger.debug(
        TAG,
        "isMatchPubFromTo  from:$strFrom  to:$strTo"
    )
    var from = 0L
    var to = 0L

    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    sdf.timeZone = TimeZone.getTimeZone("UTC")

    try {
      if (strFrom.isNotEmpty()) {
        val date = sdf.parse(strFrom)
        if (date != null) {
          from = date.time
        }
      }
      if (strTo.isNotEmpty()) {
        val date = sdf.parse(strTo)
        if (date != null) {
          to = date.time
        }
      }
    } catch (e: Exception) {
      DebugLog.logger.debug(TAG, "  parse error $e")
      return false
    }

    // Example: from parsed, to empty gives to 0, so the content stays valid indefinitely once now
    // reaches from.
    return (now >= from) && (to == 0L || now <= to)
  }

  /**
   * The popup log is saved last. After this call, a content with interval 0 fails
   * checkPopupInterval, and one with interval 1 fails until the next day.
   */
  internal fun registerBeaconContentNotification(
    beaconId: Long,
    info: BeaconContent
  ) {
    DebugLog.logger.debug(TAG, "registerBeaconContentNotification() start")
    registerLocalContentNotification(beaconId, info)
    registerContentLog(
        type = BeaconActionType.PUSH,
        contentId = info.id,
        beaconId = beaconId,
        groupId = info.groupId,
        localId = info.userGroupId
    )
    savePopupLog(info.id)
    DebugLog.logger.debug(TAG, "registerBeaconContentNotification() end")
  }

  private fun registerLocalContentNotification(
    beaconId: Long,
    param: BeaconContent
  ) {
    DebugLog.logger.debug(TAG, "registerLocalContentNotification() start")
    // The explicit intent targets the package's launcher activity. Without one, no notification is
    // posted and nothing is logged here, but the caller still writes the content and popup logs.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (intent == null) {
      Log.d(TAG, "lunchIntent is null.")
      DebugLog.logger.debug(TAG, "registerContentNotification() end")
      return
    }
    val className = intent.component?.className
    if (className == null) {
      Log.d(TAG, "className is null.")
      DebugLog.logger.debug(TAG, "registerContentNotification() end")
      return
    }

    val launchIntent = Intent()
    launchIntent.setClassName(context.packageName, className)
    // Carries the beacon id and the content parcelable, the same extras that showLocalContent
    // reads back.
    launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    launchIntent.putExtra(BeaconExtraKey.BEACON_ID.key, beaconId)
    launchIntent.putExtra(BeaconExtraKey.CONTENT.key, param)
    // The PendingIntent gets its own request code because extras are not part of intent matching.
    // Sharing a request code could return an earlier PendingIntent that holds an older content.
    val notificationId = createUniqueId()

    var smallIconId = smallIconResId
    if (smallIconId == 0) {
      smallIconId = context.applicationInfo.icon
    }

    val builder = NotificationCompat.Builder(
        context,
        channelId
    )
    builder.setContentIntent(
        PendingIntent.getActivity(
            context,
            createUniqueId(),
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
    )
    builder.setTicker(param.title)
    builder.setSmallIcon(smallIconId)
    builder.setContentTitle(param.title)
    builder.setContentText(param.message)
    builder.setWhen(System.currentTimeMillis())
    builder.setPriority(4)
    // These defaults affect devices below Android O. From O on, the channel's settings decide
    // sound, vibration and lights.
    builder.setDefaults(
        NotificationCompat.DEFAULT_LIGHTS or
            NotificationCompat.DEFAULT_VIBRATE or
            NotificationCompat.DEFAULT_SOUND
    )
    builder.setAutoCancel(true)
    if (notificationGroupKey.isNotEmpty()) {
      builder.setGroup(notificationGroupKey)
    }

    val notification = builder.build()
    notificationManager.notify(notificationId, notification)
    DebugLog.logger.debug(TAG, "registerLocalContentNotification() end")
  }

  /**
   * Stores a content log row together with the last known position from UserStatusDao.
   */
  private fun registerContentLog(type: BeaconActionType, contentId: Long, beaconId: Long, groupId: Long, localId: Long) {
    DebugLog.logger.debug(TAG, "registerContentLog() start")
    val userStatus = UserStatusDao.getInstance().getUserStatus()
    // Age of the position fix in seconds: a fix taken 90,000 ms ago gives 90.
    val locationTime = (System.currentTimeMillis() - userStatus.locationTime) / 1000
    BeaconStore.getInstance().insertContentsLog(
        type,
        contentId,
        beaconId,
        groupId,
        localId,
        LibraryUtil.helper.getCurrentTimeSeconds(),
        userStatus.lastLat,
        userStatus.lastLon,
        userStatus.lastAlt,
        userStatus.lastAccuracy,
        userStatus.lastVerticalAccuracy,
        locationTime
    )
    DebugLog.logger.debug(TAG, "registerContentLog() end")
  }

  /**
   * JSON that cannot be parsed is logged and dropped. The notification is built off the main
   * thread because registerContentNotification downloads an image over HttpURLConnection, and
   * Android forbids network calls on the main thread. Beacon id 0 is sent for remote pushes.
   */
  internal fun registerRemotePushContentNotification(jsonString: String) {
    val param = BeaconContent.fromJson(jsonString)
    if (param == null) {
      DebugLog.logger.debug(TAG, "parse faild. jsonString=$jsonString")
      return
    }

    // 通知の登録はバックグラウンドスレッドで実施
    @Suppress("DEPRECATION")
    object : AsyncTask<Void, Void, Void>() {
      override fun doInBackground(vararg params: Void?): Void? {
        registerContentNotification(0, param)
        return null
      }
    }.execute()
  }

  @SuppressLint("ApplySharedPref")
  @Suppress("unused")
  internal fun setNotificationChannel(channel: NotificationChannel) {
    DebugLog.logger.debug(TAG, "setNotificationChannel() start")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      channelId = channel.id
      // Deletes the built-in system channel once another channel takes over, so two channels do
      // not appear.
      if (channelId != AppSettings.systemsChannelId &&
          notificationManager.getNotificationChannel(AppSettings.systemsChannelId) != null
      ) {
        DebugLog.logger.debug(TAG, "setNotificationChannel(): remove defualt channel")
        notificationManager.deleteNotificationChannel(
            AppSettings.systemsChannelId
        )
      }
    }
    DebugLog.logger.debug(TAG, "setNotificationChannel() end")
  }

  internal fun showLocalContent(extras: Bundle) {
    DebugLog.logger.debug(TAG, "showLocalContent() start")
    // getLong returns 0 when the beacon id extra is missing, and that 0 is what the VIEW log
    // records.
    val beaconId = extras.getLong(BeaconExtraKey.BEACON_ID.key)
    val param = extras.getParcelable<Parcelable>(BeaconExtraKey.CONTENT.key) as? BeaconContent

    if (param == null) {
      DebugLog.logger.debug(TAG, "content is null")
    } else {
      // Order of choice: an external url first, then a rich web view url, and otherwise a plain
      // popup with the title and message.
      if (param.url.isNotEmpty()) {
        launchBrowser(param.url)
      } else if (param.richUrl.isNotEmpty()) {
        launchWebView(param.richUrl)
      } else {
        launchPopup(param.title, param.message)
      }
      // The VIEW log is written only when the content extra could be read.
      registerContentLog(
          type = BeaconActionType.VIEW,
          contentId = param.id,
          beaconId = beaconId,
          groupId = param.groupId,
          localId = param.userGroupId
      )
      DebugLog.logger.debug(TAG, "showLocalContent() end")
    }
  }

  private fun launchWebView(url: String) {
    DebugLog.logger.debug(TAG, "launchWebView() start")
    val intent = Intent(context, BbRichPushActivity::class.java)
    // NEW_TASK is needed because the context may not be an Activity, and Android requires the flag
    // to start an activity from such a context.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtra(BbRichPushActivity.Companion.IntentKey.CONTENT_RICH_URL.key, url)
    context.startActivity(intent)

    DebugLog.logger.debug(TAG, "launchWebView() end")
  }

  private fun launchPopup(title: String, message: String) {
    DebugLog.logger.debug(TAG, "launchPopup() start")
    val intent = Intent(context, BbPopupActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtra(BbPopupActivity.Companion.IntentKey.DIALOG_TITLE.key, title)
    intent.putExtra(BbPopupActivity.Companion.IntentKey.DIALOG_MESSAGE.key, message)
    // Sends the POPUP style so BbPopupActivity shows it as a simple dialog.
    intent.putExtra(BbPopupActivity.Companion.IntentKey.DIALOG_STYLE.key, DialogStyle.POPUP)
    context.startActivity(intent)

    DebugLog.logger.debug(TAG, "launchPopup() end")
  }

  private fun launchBrowser(url: String) {
    DebugLog.logger.debug(TAG, "launchBrowser() start")

    // If no installed app can handle the URL, startActivity throws, and the exception is not
    // caught in this method.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)

    DebugLog.logger.debug(TAG, "launchBrowser() end")
  }

  private fun removeOldChannel() {
    DebugLog.logger.debug(TAG, "removeOldChannel() start")

    // Deletes the channel under notificationsChannelId only when the system still has it.
    if (notificationManager.getNotificationChannel(AppSettings.notificationsChannelId) != null) {
      DebugLog.logger.debug(TAG, "removeOldChannel(): delete channel")
      notificationManager
          .deleteNotificationChannel(AppSettings.notificationsChannelId)
    }

    DebugLog.logger.debug(TAG, "removeOldChannel() end")
  }

  @Suppress("SameParameterValue")
  private fun registerContentNotification(
    beaconId: Long,
    param: BeaconContent
  ) {
    DebugLog.logger.debug(TAG, "registerContentNotification() start")
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (intent == null) {
      Log.d(TAG, "lunchIntent is null.")
      DebugLog.logger.debug(TAG, "registerContentNotification() end")
      return
    }
    val className = intent.component?.className
    if (className == null) {
      Log.d(TAG, "className is null.")
      DebugLog.logger.debug(TAG, "registerContentNotification() end")
      return
    }

    val launchIntent = Intent()
    launchIntent.setClassName(context.packageName, className)
    launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    launchIntent.putExtra(BeaconExtraKey.BEACON_ID.key, beaconId)
    launchIntent.putExtra(BeaconExtraKey.CONTENT.key, param)

    val notificationId = createUniqueId()

    var iconResId = smallIconResId
    if (iconResId == 0) {
      iconResId = context.applicationInfo.icon
    }

    val builder = NotificationCompat.Builder(context, channelId)
    builder.setContentIntent(
        PendingIntent.getActivity(
            context,
            createUniqueId(),
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
    )
    builder.setTicker(param.title)
    builder.setSmallIcon(iconResId)
    builder.setContentTitle(param.title)
    builder.setContentText(param.message)
    builder.setWhen(System.currentTimeMillis())
    builder.setPriority(4)
    builder.setDefaults(
        NotificationCompat.DEFAULT_LIGHTS or
            NotificationCompat.DEFAULT_VIBRATE or
            NotificationCompat.DEFAULT_SOUND
    )
    builder.setAutoCancel(true)
    if (notificationGroupKey.isNotEmpty()) {
      builder.setGroup(notificationGroupKey)
    }

    // Blocks until the download finishes or fails; a failure only leaves the notification without
    // images.
    val bitmaps = downloadImage(param.imageUrl, param.thumbnailRect)

    if (bitmaps.first != null) {
      // The style binds itself to the builder, so its settings take effect when builder.build() runs
      // later.
      val bigPicture = NotificationCompat.BigPictureStyle(builder)
      bigPicture.bigPicture(bitmaps.first)
      bigPicture.setBigContentTitle(param.title)
      bigPicture.setSummaryText(param.message)
    }
    // The cropped square becomes the large icon even though the full picture is also set as the
    // big picture.
    if (bitmaps.second != null) {
      builder.setLargeIcon(
          bitmaps.second
      )
    }

    val notification = builder.build()
    notificationManager.notify(notificationId, notification)
    DebugLog.logger.debug(TAG, "registerContentNotification() end")
  }

  /**
   * Returns the full picture and a square thumbnail. A null or empty url, no active network, an
   * image that cannot be decoded or an IOException gives two nulls. Only IOException is caught
   * here.
   */
  private fun downloadImage(
    url: String?,
    thumbnailRect: String?
  ): Pair<Bitmap?, Bitmap?> {
    DebugLog.logger.debug(TAG, "downloadImage() start")
    if (url.isNullOrEmpty()) {
      DebugLog.logger.debug(TAG, "downloadImage() end")
      return Pair(null, null)
    }

    if (!isNetworkConnected()) {
      DebugLog.logger.debug(TAG, "downloadImage() network is disabled.")
      DebugLog.logger.debug(TAG, "downloadImage() end")
      return Pair(null, null)
    }

    return try {
      val conn = URL(url).openConnection() as HttpURLConnection
      conn.doInput = true
      conn.connect()
      val input = conn.inputStream
      val bigPictureImage = input.use { BitmapFactory.decodeStream(it) }

      if (bigPictureImage == null) {
        DebugLog.logger.debug(TAG, "downloadImage() end")
        Pair(null, null)
      } else {
        // サムネイル
        var x = 0.25
        var y = 0.0
        var w = 0.5
        var h = 1.0

        if (thumbnailRect != null && thumbnailRect.isNotEmpty()) {
          val arrparam = thumbnailRect.split(";")
          if (arrparam.size == 4) {
            x = arrparam[0].toDouble()
            y = arrparam[1].toDouble()
            w = arrparam[2].toDouble()
            h = arrparam[3].toDouble()
          }
        }
        x *= bigPictureImage.width
        y *= bigPictureImage.height
        w *= bigPictureImage.width
        h *= bigPictureImage.height

        // Trims the longer side to make a centered square. In a 400x300 image the default gives
        // x=100, y=0, w=200, h=300; since w<h, y becomes 50 and h becomes 200, so a 200x200 square
        // at (100,50).
        if (w < h) {
          y += (h - w) / 2
          h = w
        } else if (h < w) {
          x += (w - h) / 2
          w = h
        }

        val smallPictureImage = Bitmap.createBitmap(
            bigPictureImage,
            x.roundToInt(),
            y.roundToInt(),
            w.roundToInt(),
            h.roundToInt()
        )
        // 64dp in pixels: density 3.0 gives 192.
        val px =
            (64 * context.resources.displayMetrics.density).roundToInt() // notification thumbnail icon size (64dp)
        // Crops narrower than the target are scaled up to a px by px square; larger crops are kept
        // at their own size.
        val resizedIcon = if (px > smallPictureImage.width) {
          Bitmap.createScaledBitmap(smallPictureImage, px, px, false)
        } else {
          smallPictureImage
        }
        Pair(bigPictureImage, resizedIcon)
      }
    } catch (e: IOException) {
      Log.w(TAG, "failed to download image.")
      Log.w(TAG, e)
      DebugLog.logger.debug(TAG, "downloadImage end")
      Pair(null, null)
    }
  }

  private fun createUniqueId(): Int {
    // Milliseconds modulo Int.MAX_VALUE fit in a non-negative Int. Two calls in the same
    // millisecond return the same value, and a repeated notification id replaces the earlier
    // notification.
    return (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
  }

  private fun isNetworkConnected(): Boolean {
    val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
    val networkInfo = connMgr.activeNetworkInfo
    // No active network gives a null info, which counts as not connected.
    return networkInfo?.isConnected ?: false
  }

  /**
   * Stores the current time in seconds as an Int under the content's key. apply() writes to disk
   * in the background, but the new value can be read from pref at once.
   */
  internal fun savePopupLog(contentId: Long) {
    val editor = pref.edit()
    editor.putInt(
        String.format(POPUP_LOG_FORMAT, contentId),
        LibraryUtil.helper.getCurrentTimeSeconds().toInt()
    )
    editor.apply()
  }

  private fun checkPopupInterval(
    contentId: Long,
    intervalSetting: Int
  ): Boolean {
    // A stored 0 means the content has never been shown.
    val lastTime = pref.getInt(String.format(POPUP_LOG_FORMAT, contentId), 0)
    return when (intervalSetting) {
      // Once: allowed only if no show time has been recorded.
      0 -> { // once
        lastTime == 0
      }

      // Daily: allowed unless the last show falls on the same calendar day. Here that day is taken
      // in the device's default zone, not the Tokyo zone used by isValidContent.
      1 -> { // day
        val last = Calendar.getInstance()
        last.timeInMillis = lastTime * 1000L
        val current = Calendar.getInstance()
        !(last[Calendar.DAY_OF_MONTH] == current[Calendar.DAY_OF_MONTH] &&
            last[Calendar.MONTH] == current[Calendar.MONTH] &&
            last[Calendar.YEAR] == current[Calendar.YEAR])
      }

      2 -> { // always
        true
      }

      else -> {
        false
      }
    }
  }

}
