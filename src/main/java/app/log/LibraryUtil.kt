/*
 * Gathers stateless helpers for the beacon features. They parse iBeacon advertisement bytes into
 * UUID, major and minor, and estimate distance and proximity from RSSI and TX power. They read
 * locale, device, Bluetooth, notification and advertising-id state, convert stored beacon, content
 * and user-group records into models, and serialize log records into JSON arrays for sending.
 * extractIBeaconData works on a raw scan record, and the byte offsets used by getUuid, getMajor
 * and getMinor line up with the 23-byte array it returns. isProximityMatch relies on
 * estimateProximity, which turns calculateDistance into a bucket using the thresholds in
 * AppSettings. filterGroups and filterUserGroups change the id lists of the objects passed to them
 * rather than copying them.
 */
package app.log

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.beacon.LocalBeaconGroup
import app.beacon.LocalBeaconLog
import app.beacon.LocalContents
import app.beacon.LocalContentsLog
import app.beacon.LocalGeofenceInfo
import app.beacon.LocalLocationLog
import app.beacon.LocalTargetBeaconInfo
import app.beacon.LocalUserGroup
import app.config.AppSettings
import app.log.DebugLog.DebugLogger
import beacon.BeaconTargetType
import app.usergroup.BeaconCampaign
import app.usergroup.BeaconContent
import app.usergroup.ContentBeacon
import app.usergroup.UserGroupInfo
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * ライブラリユーティリティー
 */
class LibraryUtil {
    companion object LibraryHelper {
        /** ログ用のタグ  */
        private val tag = LibraryUtil::class.java.simpleName

        /** Callers also reach these helpers as LibraryUtil.helper. */
        val helper get() = LibraryHelper

        /**
         * 言語コードを取得
         * @param context コンテキスト
         * @return 言語コード
         */
        fun getLanguage(context: Context): String {
            // The language comes from the locale getLocale picks, so from API 24 it is the first
            // entry of the configured locale list, for example "ja".
            return getLocale(context).language
        }

        /*
         * SDKバージョンに応じてロケールを取得
         */
        @Suppress("DEPRECATION")
        fun getLocale(context: Context): Locale {
            val sdk = Build.VERSION.SDK_INT
            // From API 24 (N) the configuration holds a LocaleList and locales[0] is the top
            // preference; older versions only expose the deprecated single locale field, hence the
            // Suppress annotation.
            val locale = if (sdk >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales[0]
            } else {
                context.resources.configuration.locale
            }

            return locale
        }

        /**
         * iBeaconからメジャーIDを取得
         * @param scanRecord スキャンレコード
         * @return メジャーID
         */
        fun getMajor(scanRecord: ByteArray): Int {
            // Major is big-endian in bytes 18–19 of the extracted iBeacon data; masking with 0xFF
            // stops sign extension, so bytes 0x01 and 0x2C give (1 shl 8) or 44 = 300, and the
            // range is 0..65535. An array shorter than 20 bytes throws an index exception.
            var value: Int = (scanRecord[18].toInt() and 0xFF) shl 8
            value = value or (scanRecord[19].toInt() and 0xFF)
            return value
        }

        /**
         * iBeaconからマイナーIDを取得
         * @param scanRecord スキャンレコード
         * @return マイナーID
         */
        fun getMinor(scanRecord: ByteArray): Int {
            // Minor uses the same big-endian decoding on bytes 20–21, directly after major.
            var value: Int = (scanRecord[20].toInt() and 0xFF) shl 8
            value = value or (scanRecord[21].toInt() and 0xFF)
            return value
        }

        fun getDeviceModel(): String {
            return Build.MANUFACTURER + " " + Build.MODEL
        }

        /**
         * Returns 1 when notifications can be shown, 0 when they are off, and 9 below API 19 where
         * no check is made; isNotificationEnabled treats both 1 and 9 as enabled.
         */
        fun getNotificationChannelStatus(context: Context, channelId: String): Int {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val m = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = m.getNotificationChannel(channelId)
                // 通知設定オンでも個別のチャンネルのimportanceが0だとオフ扱いになるためこれも判定に加える
                return if (NotificationManagerCompat.from(context).areNotificationsEnabled() && channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE) {
                    1
                } else {
                    0
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    1
                } else {
                    0
                }
            } else {
                return 9
            }
        }

        fun getTodayDate(): String {
            // The date is taken in the Asia/Tokyo zone whatever the device zone is, so near
            // midnight it can differ from the device's local date; Calendar.MONTH is zero-based,
            // hence the +1, and the result is eight digits in year, month, day order.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
            return String.format(
                "%04d%02d%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH))
        }

        /**
         * 電波強度とTXパワーから距離を計算
         * @param rssi 電波強度
         * @param txPower Txパワー
         * @return 距離
         */
        fun calculateDistance(rssi: Int, txPower: Int): Double {
            // Log-distance model with exponent 2: distance = 10^((txPower − rssi) / 20). With
            // txPower −59 and rssi −79 the exponent is 20 / 20 = 1, giving 10.0; rssi equal to
            // txPower gives 1.0, and each further 6 dB weaker roughly doubles the result.
            return Math.pow(10.0, (txPower.toDouble() - rssi) / (10.0 * 2))
        }

        /**
         * 電波強度とTXパワーから近接判定
         * @param rssi 電波強度
         * @param txPower TXパワー
         * @return 近接
         */
        private fun estimateProximity(rssi: Int, txPower: Int): Int {
            // The comparisons are strict, so a distance exactly equal to
            // AppSettings.immediateDistance counts as near and one equal to nearDistance counts as
            // far; the debug line prints the same bucket through proximityLabel.
            val distance = calculateDistance(rssi = rssi, txPower = txPower)
            DebugLogger.debug(tag, String.format("rssi:%d  txPower:%d  distance:%f  [%s]", rssi, txPower, distance, proximityLabel(distance = distance)))
            return if (distance < AppSettings.immediateDistance) {
                AppSettings.proximityImmediate
            } else if (distance < AppSettings.nearDistance) {
                AppSettings.proximityNear
            } else {
                AppSettings.proximityFar
            }
        }

        /**
         * Repeats the thresholds of estimateProximity only to label log text, so a change to the
         * bucketing there must be matched here.
         */
        private fun proximityLabel(distance: Double): String {
            return if (distance < AppSettings.immediateDistance) {
                "Immediate"
            } else if (distance < AppSettings.nearDistance) {
                "Near"
            } else {
                "Far"
            }
        }

        /*
        * 現在のUNIX時間を取得
        * @return 現在のUNIX時間の秒数
        */
        fun getCurrentTimeSeconds(): Long {
            // Integer division truncates the milliseconds, so 1999 ms gives 1 s.
            return System.currentTimeMillis() / 1000L
        }

        /**
         * iBeaconからUUIDを取得
         * @param scanRecord スキャンレコード
         * @return UUID
         */
        fun getUuid(scanRecord: ByteArray): String {
            // Bytes 2–17 of the extracted iBeacon data are the 16-byte UUID; each byte becomes two
            // uppercase hex digits, and hyphens follow bytes 5, 7, 9 and 11, giving the 8-4-4-4-12
            // form that normalizeUuid also produces.
            return (
                    toHexByte(scanRecord[2].toInt() and 0xff)
                        + toHexByte(scanRecord[3].toInt() and 0xff)
                        + toHexByte(scanRecord[4].toInt() and 0xff)
                        + toHexByte(scanRecord[5].toInt() and 0xff)
                        + "-"
                        + toHexByte(scanRecord[6].toInt() and 0xff)
                        + toHexByte(scanRecord[7].toInt() and 0xff)
                        + "-"
                        + toHexByte(scanRecord[8].toInt() and 0xff)
                        + toHexByte(scanRecord[9].toInt() and 0xff)
                        + "-"
                        + toHexByte(scanRecord[10].toInt() and 0xff)
                        + toHexByte(scanRecord[11].toInt() and 0xff)
                        + "-"
                        + toHexByte(scanRecord[12].toInt() and 0xff)
                        + toHexByte(scanRecord[13].toInt() and 0xff)
                        + toHexByte(scanRecord[14].toInt() and 0xff)
                        + toHexByte(scanRecord[15].toInt() and 0xff)
                        + toHexByte(scanRecord[16].toInt() and 0xff)
                        + toHexByte(scanRecord[17].toInt() and 0xff)
                    )
        }

        /**
         * iBeaconフォーマットのデータを取得する
         */
        // The format of an iBeacon advertisement is comprised of a number of length-prefixed AD structures:
        // (Length) 0x02 0x01 0x06
        // (Length) 0x1A 0xFF 0x4C 0x00 0x02 0x15 (AD data, "4C000215" identifies iBeacon)
        // (Data, 21 bytes) <Proximity UUID> <Major> <Minor> <TX Power>
        // So irrespective of the scan record size, we first examine all AD structures and once we find one with length of 0x1A and following first byte of 0xFF, we know this is an iBeacon AD structure. From there on, 23 bytes starting at 0x02 0x15 are copied.
        fun extractIBeaconData(scanRecord: ByteArray): ByteArray? {
            // startByte always points at a length byte, and each AD structure takes its length
            // value plus the length byte itself.
            var startByte = 0
            while (startByte < scanRecord.size) {
                // Kotlin bytes are signed; the length byte is read unsigned, as 0..255.
                val patternLength = scanRecord[startByte].toInt() and 0xff
                // The bounds check guarantees that index startByte + 26, the last byte of a
                // 0x1A-length structure, exists; the type byte is compared to -1 because 0xFF read
                // as a signed byte is -1.
                if (patternLength == 0x1a
                        && startByte + patternLength < scanRecord.size && scanRecord[startByte+1].toInt() == -1
                        && scanRecord[startByte+2].toInt() == 0x4c
                        && scanRecord[startByte+3].toInt() == 0x00
                        && scanRecord[startByte+4].toInt() == 0x02
                        && scanRecord[startByte+5].toInt() == 0x15) {
                    // Copies 23 bytes from the 0x02 0x15 pair onward; with the flags structure 02
                    // 01 06 first, the iBeacon structure starts at index 3 and indices 7 until 30
                    // are returned.
                    return scanRecord.copyOfRange(startByte + 4, startByte + 27)
                }
                // A zero length byte still moves on by one, so the loop always ends; when no
                // structure matches, including one whose length runs past the end, null is
                // returned.
                startByte += patternLength + 1
            }
            return null
        }

        /**
         * 文字列のHH:mmを分数のintに変換。失敗時-1
         */
        fun parseHhmmToMinutes(hhmm: String): Int {
            // For example "09:30" splits into two parts and gives 9 * 60 + 30 = 570, while "0930"
            // or "9:30:00" gives -1 because the part count is not two; hours and minutes are not
            // range-checked, so "25:90" yields 1590.
            val splitted = hhmm.split(":")
            if (splitted.size != 2) {
                return -1
            }
            val h = try { Integer.parseInt(splitted[0]) } catch (e: Exception) { return -1 }
            val m = try { Integer.parseInt(splitted[1]) } catch (e: Exception) { return -1 }
            return h * 60 + m
        }

        /**
         * Bluetooth設定の取得
         */
        fun isBluetoothEnabled(): Boolean {
            // getDefaultAdapter returns null on devices without Bluetooth, which counts here as
            // disabled.
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            return mBluetoothAdapter.isEnabled
        }

        /**
         * 通知設定の取得
         */
        fun isNotificationEnabled(context: Context, channelId: String): Boolean {
            // Only status 0 means disabled; status 9, where no check is possible below API 19, is
            // treated as enabled.
            val status = getNotificationChannelStatus(
                    context = context, channelId = channelId
            )
            return status == 1 || status == 9
        }

        /**
         * A requested proximity accepts its own bucket and any closer one. Far accepts everything,
         * near accepts near or immediate, and immediate accepts only immediate. Proximity values
         * outside the four AppSettings constants never match.
         */
        fun isProximityMatch(proximity: Int, rssi: Int, power: Int): Boolean {
            estimateProximity(rssi = rssi, txPower = power)
            // unknownProximityの場合は距離に関係なく一致とする
            if (proximity == AppSettings.proximityUnknown) {
                return true
            }
            // For example a requested near with an estimated far matches no branch and returns
            // false, while a requested far accepts any of the three estimates.
            val estimatedProximity = estimateProximity(rssi = rssi, txPower = power)
            if (proximity == AppSettings.proximityImmediate) {
                if (estimatedProximity == AppSettings.proximityImmediate) {
                    return true
                }
            }
            if (proximity == AppSettings.proximityNear) {
                if (estimatedProximity == AppSettings.proximityImmediate) {
                    return true
                }
                if (estimatedProximity == AppSettings.proximityNear) {
                    return true
                }
            }
            if (proximity == AppSettings.proximityFar) {
                if (estimatedProximity == AppSettings.proximityImmediate) {
                    return true
                }
                if (estimatedProximity == AppSettings.proximityNear) {
                    return true
                }
                if (estimatedProximity == AppSettings.proximityFar) {
                    return true
                }
            }
            return false
        }

        fun normalizeUuid(uuid: String): String {
            // Uppercasing uses the default locale; only a 32-character input gets hyphens, so an
            // already hyphenated 36-character UUID, or any other length, is returned just
            // uppercased.
            val appendedUuid = uuid.uppercase(Locale.getDefault())
            // ハイフンなしの32桁の場合はハイフンを挿入する
            if (appendedUuid.length == 32) {
                val sb = StringBuilder(appendedUuid)
                // Each insert shifts later characters right by one, so offsets 8, 13, 18 and 23 in
                // the growing builder yield groups of 8-4-4-4-12.
                sb.insert(8, "-")
                sb.insert(13, "-")
                sb.insert(18, "-")
                sb.insert(23, "-")
                return sb.toString()
            }
            return appendedUuid
        }

        /**
         * 曜日コード(Calendar)を曜日の略称に変換
         */
        fun getWeekdayName(code: Int): String {
            // Codes follow Calendar.SUNDAY (1) through Calendar.SATURDAY (7); any other value maps
            // to an empty string.
            return when(code) {
                Calendar.SUNDAY -> "Sun"
                Calendar.MONDAY -> "Mon"
                Calendar.TUESDAY -> "Tue"
                Calendar.WEDNESDAY -> "Wed"
                Calendar.THURSDAY -> "Thu"
                Calendar.FRIDAY -> "Fri"
                Calendar.SATURDAY -> "Sat"
                else -> ""
            }
        }

        /**
         * DBの要素をmodelへ変換
         * @param group ローカルのキャンペーン(グループ)
         * @return 広告キャンペーン(グループ)
         */
        fun toGroupModel(
                group: LocalBeaconGroup,
        ): BeaconCampaign {
            val groupId = group.groupId
            val groupName = group.name
            val prio = group.type
            val extraInfo = group.extraInfo
            // Contents are referenced by their id, but user groups by localId, the same value
            // toUserGroupModel passes first to UserGroupInfo.
            val contentIds = mutableListOf<Long>()
            for (l in group.contents) {
                contentIds.add(l.id)
            }
            val userGroupIds = mutableListOf<Long>()
            for (s in group.userGroups) {
                userGroupIds.add(s.localId)
            }

            return BeaconCampaign(groupId, groupName, prio, extraInfo, contentIds, userGroupIds)
        }

        /**
         * DBの要素をmodelへ変換
         * @param content ローカルのコンテンツ
         * @return 広告コンテンツ
         */
        fun toContentModel(
                content: LocalContents,
                groupId: Long,
                userGroupId: Long
        ): BeaconContent {
            val id = content.id
            val contentImageUrl = content.contentImageUrl
            val contentText = content.contentMessage
            val contentTitle = content.contentTitle
            val contentUrl = content.contentUrl
            val contentRichUrl = content.contentRichUrl
            val contentThumbnailRect = content.contentThumbnailRect
            // A null popup interval becomes 0; the other fields are passed through as stored.
            val contentPopupInterval = content.contentPopupInterval ?: 0
            val contentPopupEvent = content.contentPopupEvent
            val contentPubFrom = content.contentPubFrom
            val contentPubTo = content.contentPubTo
            val contentBeacons = mutableListOf<ContentBeacon>()
            // Each send setting becomes one ContentBeacon carrying popupDay, popupStartTime,
            // popupEndTime, isNopopNatlholiday and nopopDate in that order.
            for (cs in content.sendSettings) {
                contentBeacons.add(ContentBeacon(cs.popupDay, cs.popupStartTime, cs.popupEndTime, cs.isNopopNatlholiday, cs.nopopDate))
            }

            // groupId and userGroupId come from the caller rather than from the content, so the
            // same stored content can become several models under different groups.
            return BeaconContent(
                    id, contentUrl, contentRichUrl, contentImageUrl,
                    contentTitle, contentText, contentThumbnailRect, contentPopupInterval, contentPopupEvent,
                    contentPubFrom, contentPubTo, contentBeacons, groupId, userGroupId
            )
        }

        /**
         * 国コードを取得
         */
        fun getCountry(context: Context): String {
            // The country comes from the same locale getLocale picks, for example "JP", and is
            // empty when that locale has no region.
            return getLocale(context).country
        }

        /**
         * 2点間の距離(m)を算出する
         * @param lat1 ポイント1の緯度
         * @param lng1 ポイント1の経度
         * @param lat2 ポイント2の緯度
         * @param lng2 ポイント2の経度
         * @return 2点間の距離(m)
         */
        fun calculateGeoDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // Haversine formula on a sphere with the equatorial radius 6378137 m: d =
            // 2R·asin(√(sin²(Δφ/2) + cos φ1·cos φ2·sin²(Δλ/2))). From (0, 0) to (0, 1) the root is
            // sin(0.5°), so d = R·π/180 ≈ 111,319 m.
            val radLat1 = toRadians(deg = lat1)
            val radLng1 = toRadians(deg = lng1)
            val radLat2 = toRadians(deg = lat2)
            val radLng2 = toRadians(deg = lng2)
            // 半径6378137m(赤道)
            return 2 * 6378137.0 * asin(
                    sqrt(
                        (sin((radLat1 - radLat2) / 2.0).pow(2.0)
                            + (cos(radLat1) * cos(radLat2) * sin((radLng1 - radLng2) / 2.0).pow(2.0))
                        )
            ))
        }

        fun toHexByte(i: Int): String {
            // Takes the high nibble and then the low nibble of the lowest byte, so 0xAB gives "AB"
            // and 0x05 gives "05"; bits above the lowest eight are ignored.
            return String(charArrayOf(Character.forDigit(i shr 4 and 0xf, 16),
                    Character.forDigit(i and 0xf, 16))).uppercase()
        }

        fun toRadians(deg: Double): Double {
            // Degrees to radians, so 180.0 gives π.
            return (deg * Math.PI / 180.0)
        }

        fun toUserGroupModel(userGroup: LocalUserGroup): UserGroupInfo {
            // Only the ids of the user group's contents are kept.
            return UserGroupInfo(userGroup.localId, userGroup.groupName, userGroup.extraInfo, userGroup.groupId, userGroup.contents.map { it.id })
        }

        /**
         * ビーコンログを送信用JSONに変換
         * @param beaconLogs ビーコンログ
         * @return beaconsJsonArray:JSONArray
         */
        fun toBeaconLogsJson(beaconLogs: List<LocalBeaconLog>): JSONArray {
            // Each log becomes one object in input order, and the debug key is always an empty
            // string.
            val beaconsJsonArray = JSONArray()
            val jsonObjects = beaconLogs.map { contextLog ->
                val json = JSONObject()
                json.put("event", contextLog.eventKind)
                        .put("date", contextLog.dateTime)
                        .put("lat", contextLog.latitude)
                        .put("lng", contextLog.longitude)
                        .put("timezone", contextLog.timezone)
                        .put("acch", contextLog.accuracyHorizontal)
                        .put("acca", contextLog.accuracyVertical)
                        .put("alt", contextLog.altitude)
                        .put("lag", contextLog.timeLag)
                        .put("debug", "")
                        .put("rssi", contextLog.rssi)
                        .put("group_ids", contextLog.groupIds)
                        .put("wildcard_beacon_id", contextLog.wildcardBeaconId)
                        .put("detected_distance", contextLog.detectedDistance)
                        .put("address", contextLog.address)
                        .also {
                            // Logs of the TARGET_BEACON kind are identified by beacon_id and also
                            // send the noticed value as notified; all other kinds send uuid, major
                            // and minor instead.
                            if (contextLog.logKind == BeaconTargetType.TARGET_BEACON.flag) {
                                it.put("beacon_id", contextLog.beaconId)
                                        .put("notified", contextLog.noticed)
                            } else {
                                it.put("uuid", contextLog.uuid)
                                        .put("major", contextLog.major)
                                        .put("minor", contextLog.minor)
                            }
                        }
                json
            }
            jsonObjects.forEach { beaconsJsonArray.put(it) }
            return beaconsJsonArray
        }

        /**
         * コンテンツログを送信用JSONに変換
         * @param contextsLogs LocalContentsLog
         * @return jsonArray:JSONArray
         */
        fun toContextLogsJson(contextsLogs: List<LocalContentsLog>): JSONArray {
            val jsonArray = JSONArray()
            val jsonObjects = contextsLogs.map { contextLog ->
                val json = JSONObject()
                // Objects keep input order, debug is always empty, and date is taken from
                // detectedTime.
                json.put("log_category", contextLog.logCategory)
                        .put("beacon_id", contextLog.beaconId)
                        .put("timezone", contextLog.timezone)
                        .put("debug", "")
                        .put("date", contextLog.detectedTime)
                        .put("content_id", contextLog.contentsId)
                        .put("group_id", contextLog.groupId)
                        .put("usergroup_id", contextLog.userGroupId)
                        .put("lat", contextLog.latitude)
                        .put("lng", contextLog.longitude)
                        .put("alt", contextLog.altitude)
                        .put("acch", contextLog.accuracyHorizontal)
                        .put("acca", contextLog.accuracyVertical)
                        .put("lag", contextLog.timeLag)
                json
            }
            jsonObjects.forEach { jsonArray.put(it) }
            return jsonArray
        }

        /**
         * 位置情報ログを送信用JSONに変換
         */
        fun toLocationLogsJson(locationLogs: List<LocalLocationLog>): JSONArray {
            val jsonArray = JSONArray()
            val jsonObjects = locationLogs.map { locationLog ->
                JSONObject().apply {
                    // Unlike the other two serializers, debug is taken from the log record and
                    // local_time is sent in addition to date.
                    put("event", locationLog.eventKind)
                            .put("lat", locationLog.latitude)
                            .put("lng", locationLog.longitude)
                            .put("alt", locationLog.altitude)
                            .put("acch", locationLog.acch)
                            .put("acca", locationLog.acca)
                            .put("date", locationLog.locationDate)
                            .put("local_time", locationLog.localTime)
                            .put("timezone", locationLog.timezone)
                            .put("debug", locationLog.debug)
                }
            }
            jsonObjects.forEach { jsonArray.put(it) }
            return jsonArray
        }

        fun filterGroups(groups: MutableList<BeaconCampaign>, userGroups: List<UserGroupInfo>, contents: List<BeaconContent>): MutableList<BeaconCampaign> {
            // A campaign keeps an id only if it appears among the passed contents or user groups,
            // and the kept ids stay in the campaign's original order.
            val planningContentIds = mutableListOf<Long>()
            for (content in contents) {
                planningContentIds.add(content.id)
            }
            val planningUserGroupIds = mutableListOf<Long>()
            for (userGroup in userGroups) {
                planningUserGroupIds.add(userGroup.id)
            }
            // キャンペーンのコンテンツID・ユーザグループIDでフィルタリング
            for (apiCamp in groups) {
                val filteredContentIds = mutableListOf<Long>()
                for (contentId in apiCamp.contentIds) {
                    if (planningContentIds.contains(contentId)) {
                        filteredContentIds.add(contentId)
                    }
                }
                apiCamp.contentIds = filteredContentIds
                val filteredUserGroupIds = mutableListOf<Long>()
                for (userGroupId in apiCamp.userGroupIds) {
                    if (planningUserGroupIds.contains(userGroupId)) {
                        filteredUserGroupIds.add(userGroupId)
                    }
                }
                apiCamp.userGroupIds = filteredUserGroupIds
            }
            return groups
        }

        /*
         * コンテンツ紐付いてないユーザグループ除外
         */
        fun filterUserGroups(userGroups: List<UserGroupInfo>, contents: List<BeaconContent>): List<UserGroupInfo> {
            // For example a user group with contentIds [1, 2] and contents [2, 3] keeps [2]; a
            // group left with no ids is missing from the result, but its contentIds on the
            // passed-in object have still been emptied.
            val planningContentIds = contents.map { it.id }
            // ユーザグループのコンテンツIDでフィルタリング
            for (userGroup in userGroups) {
                val filteredContentIds = mutableListOf<Long>()
                for (contentId in userGroup.contentIds) {
                    if (planningContentIds.contains(contentId)) {
                        filteredContentIds.add(contentId)
                    }
                }
                userGroup.contentIds = filteredContentIds
            }
            return userGroups.filter { it.contentIds.isNotEmpty() }
        }

        /*
         * GAIDを取得する
         * 取得できない場合は空文字を返す
         */
        fun getAdvertisingId(context: Context): String {
            // An empty string is returned when no info is available, when ad tracking is limited,
            // or when the call throws; getAdvertisingIdInfo blocks and throws on the main thread,
            // so a main-thread call also ends with an empty result.
            var retValue = ""

            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)

                if (info != null && (info.isLimitAdTrackingEnabled == false)) {
                    DebugLogger.debug(tag, "adid: " + info.id)
                    retValue = info.id ?: ""
                } else {
                    DebugLogger.debug(tag, "adidは許可されていないため取得できません")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return retValue
        }

        /*
         * geofenceIdsを「,」区切り文字列にして取得
         */
        fun joinGeofenceIds(geofence: LocalGeofenceInfo): String {
            // Each linked group's groupId is joined in list order, so groups 3 and 7 give "3,7"
            // and no groups give an empty string.
            val groupInfo = mutableListOf<String>()
            for (g in geofence.groups) {
                groupInfo.add("${g.groupId}")
            }
            return groupInfo.joinToString(",")
        }

        /*
         * beaconIdsを「,」区切り文字列にして取得
         */
        fun joinBeaconIds(beacon: LocalTargetBeaconInfo): String {
            // Joins the beacon's group ids the same way joinGeofenceIds does.
            val groupInfo = mutableListOf<String>()
            for (g in beacon.groups) {
                groupInfo.add("${g.groupId}")
            }
            return groupInfo.joinToString(",")
        }

        /**
         * キーが存在しないかnullの場合はデフォルト値を返す
         */
        fun optStringOrDefault(jsonObject: JSONObject, key: String, default: String = ""): String {
            // isNull is true both for a missing key and for an explicit JSON null, so {} and {"k":
            // null} both return the default; getString converts other values, so 5 becomes "5".
            return if (!jsonObject.isNull(key)) {
                jsonObject.getString(key)
            }
            else {
                default
            }
        }

        /**
         * キーが存在しないかnullの場合はデフォルト値を返す
         */
        fun optDoubleOrDefault(jsonObject: JSONObject, key: String, defaultValue: Double = 0.0): Double {
            return if (!jsonObject.isNull(key)) {
                // getDouble also converts numeric strings such as "1.5"; a value that cannot be
                // converted throws JSONException instead of returning the default.
                jsonObject.getDouble(key)
            }
            else {
                defaultValue
            }
        }

        /**
         * キーが存在しないかnullの場合はデフォルト値を返す
         */
        fun optIntOrDefault(jsonObject: JSONObject, key: String, defaultValue: Int = 0): Int {
            return if (!jsonObject.isNull(key)) {
                // getInt truncates doubles and parses numeric strings; an unconvertible value such
                // as "abc" throws instead of returning the default.
                jsonObject.getInt(key)
            }
            else {
                defaultValue
            }
        }

        /**
         * キーが存在しないかnullの場合はデフォルト値を返す
         */
        fun optLongOrDefault(jsonObject: JSONObject, key: String, defaultValue: Long = 0): Long {
            return if (!jsonObject.isNull(key)) {
                // Converts values the same way as optIntOrDefault, but to Long.
                jsonObject.getLong(key)
            }
            else {
                defaultValue
            }
        }

        /**
         * キーが存在しないかnullの場合はデフォルト値を返す
         */
        fun optBooleanOrDefault(jsonObject: JSONObject, key: String, defaultValue: Boolean = false): Boolean {
            return if (!jsonObject.isNull(key)) {
                // getBoolean accepts true and false and the strings "true" and "false" in any
                // case; anything else throws.
                jsonObject.getBoolean(key)
            }
            else {
                defaultValue
            }
        }

        /** Callers also call the readers above as optString, optInt, optLong, optDouble and optBoolean. */
        fun optString(jsonObject: JSONObject, key: String) = optStringOrDefault(jsonObject, key)
        /**
         * The defaults are those of the OrDefault readers: "", 0, 0L, 0.0 and false.
         */
        fun optInt(jsonObject: JSONObject, key: String) = optIntOrDefault(jsonObject, key)
        fun optLong(jsonObject: JSONObject, key: String) = optLongOrDefault(jsonObject, key)
        fun optDouble(jsonObject: JSONObject, key: String) = optDoubleOrDefault(jsonObject, key)
        fun optBoolean(jsonObject: JSONObject, key: String) = optBooleanOrDefault(jsonObject, key)

        /**
         * Strict reads: a missing key or a value of another type throws JSONException.
         */
        fun getString(jsonObject: JSONObject, key: String): String = jsonObject.getString(key)
        /**
         * Unlike optInt, an explicit JSON null also throws here.
         */
        fun getInt(jsonObject: JSONObject, key: String): Int = jsonObject.getInt(key)
        fun getLong(jsonObject: JSONObject, key: String): Long = jsonObject.getLong(key)
        fun getDouble(jsonObject: JSONObject, key: String): Double = jsonObject.getDouble(key)

        /**
         * キーが存在しないかnullの場合はnullを返す
         */
        fun optStringOrNull(jsonObject: JSONObject, key: String): String? =
            if (jsonObject.isNull(key)) null else jsonObject.getString(key)
    }
}
