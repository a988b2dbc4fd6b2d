/*
 * Runs as a WorkManager job that posts one scanned beacon and the device's position, with the
 * stored API key and user id, to the wildcard-beacon endpoint, and then stores the reply. doWork
 * gathers settings, user status and input, checks three preconditions, and builds a form-encoded
 * body. onPostExecute parses the reply through ResponseBody and ResponseData and writes it through
 * GeoDao and BeaconDao. It reports either the beacon id or a failure reason as output data.
 */
package jp.valnerio.worker.api.wildcardbeacon

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.beacon.db.BbSettingsDao
import app.beacon.db.BeaconDao
import app.beacon.db.GeoDao
import app.beacon.db.UserStatusDao
import app.db.DatabaseHelper
import app.log.ApiClient
import app.log.DebugLog
import app.log.LibraryUtil
import app.config.AppSettings
import java.io.IOException
import java.net.URLEncoder
import org.json.JSONObject

/**
 * ワイルドカードビーコン
 * スキャンした結果を付けてサーバAPIに問い合わせ、結果を保存する。
 */
class WildcardBeaconWorker(private val context: Context,
                           workerParameters: WorkerParameters)
    : Worker(context, workerParameters) {

    companion object {
        private const val TAG = "WildcardBeaconWorker"
        const val NAME = "jp.valnerio.worker.api.apikey.WildcardBeaconWorker"
    }

    init {
        // The database helper is initialized at construction, before doWork reaches any DAO.
        DatabaseHelper.initialize(context)
    }

    @Throws(IOException::class)
    override fun doWork(): Result {
        DebugLog.logger.debug(TAG, "ワイルドカードビーコン取得開始")

        // ----------------------------------------------------------- パラメータ取得
        // bbsettingsを取得
        val bbSetting = BbSettingsDao.getInstance().getBbSettings()

        // userstatusを取得
        val userstatus = UserStatusDao.getInstance().getUserStatus()

        // --------------------------------------- API Keyチェック等
        val apikey = bbSetting.apiKey

        // Missing input falls back to empty strings and zeros, so a job started without these keys
        // still sends zeros to the server once the checks below pass.
        val uuid = inputData.getString(WildcardBeaconInputKeys.UUID.key) ?: ""
        val major = inputData.getInt(WildcardBeaconInputKeys.MAJOR.key, 0)
        val minor = inputData.getInt(WildcardBeaconInputKeys.MINOR.key, 0)
        val rssi = inputData.getInt(WildcardBeaconInputKeys.RSSI.key, 0)
        val lat = inputData.getDouble(WildcardBeaconInputKeys.LATITUDE.key, 0.0)
        val lng = inputData.getDouble(WildcardBeaconInputKeys.LONGITUDE.key, 0.0)
        val alt = inputData.getDouble(WildcardBeaconInputKeys.ALTITUDE.key, 0.0)
        val address = inputData.getString(WildcardBeaconInputKeys.ADDRESS.key) ?: ""
        val acch = inputData.getDouble(WildcardBeaconInputKeys.ACCURACY_HORIZONTAL.key, 0.0)
        val acca = inputData.getDouble(WildcardBeaconInputKeys.ACCURACY_ALTITUDE.key, 0.0)
        val timelag = inputData.getInt(WildcardBeaconInputKeys.TIMELAG.key, 0)
        val detectedDistance = inputData.getDouble(WildcardBeaconInputKeys.DETECTED_DISTANCE.key, 0.0)
        val userdeviceId = bbSetting.userId
        val finder = LibraryUtil.helper.getDeviceModel()

        // The checks run in this order and the first one that fails decides the reason: empty key,
        // then apikeyAuthorized other than 1, then user id 0. None of them contacts the server.
        if (apikey.isEmpty())
            return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "Not found API Key."))

        if (userstatus.apikeyAuthorized != 1)
            return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "Not authrised."))

        if (userdeviceId == 0L)
            return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "Not found userId."))

        // ----------------------------------------------------------- API キー取得チェック（ここまで）

        // サーバAPIに問い合わせ
        val baseUrl = AppSettings.wildcardBeaconInfoUrl
        // Text values are URL-encoded, so one holding & or = stays one parameter.
        val param = "uuid=" + URLEncoder.encode(uuid, "UTF-8") +
                "&major=" + major +
                "&minor=" + minor +
                "&rssi=" + rssi +
                "&lat=" + lat +
                "&lng=" + lng +
                "&address=" + URLEncoder.encode(address, "UTF-8") +
                "&userdevice_id=" + userdeviceId +
                "&key=" + URLEncoder.encode(apikey, "UTF-8") +
                "&alt=" + alt +
                "&acch=" + acch +
                "&acca=" + acca +
                "&timelag=" + timelag +
                "&detected_distance=" + detectedDistance +
                "&finder=" + URLEncoder.encode(finder, "UTF-8")

        // 結果を変換して保存
        return onPostExecute(ApiClient.post(baseUrl, param), uuid, major, minor, address, lat, lng)
    }

    /**
     * Maps the reply to a Result. Null or unparseable replies and non-ok statuses fail with a
     * reason, and only an ok status with data stores anything. The scan values are forwarded to
     * the two beacon writes along with the server data.
     */
    fun onPostExecute(result: JSONObject?, uuid: String, major: Int, minor: Int, address: String, lat: Double, lng: Double): Result {
        val responseBody = ResponseBody.fromJson(result)
        if (responseBody == null)
            return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "response.body is null."))

        // The comparison ignores case, so "OK" also counts as success; any other status takes the
        // failure branch.
        if (responseBody.status.equals("ok", true)) {
            // ok の場合

            val data = responseBody.data
            DebugLog.logger.debug(TAG, "onPostExecute data:" + data)
            if (data != null) {
                val geodao = GeoDao.getInstance();
                // Contents, user groups and beacon groups are saved before the wildcard beacon
                // itself, and then the nearest beacon is updated with the server's beaconId and
                // the scanned position.
                geodao.saveContents(data.contents)
                geodao.saveUserGroups(data.usergroups)
                geodao.saveBeaconGroups(data.groups)

                geodao.saveWildcardBeacon(uuid, major, minor, address, data)
                val dao = BeaconDao.getInstance()
                dao.updateNearestBeacon(data.beaconId, uuid, major, minor, address, lat, lng)

                DebugLog.logger.debug(TAG, "ワイルドカードビーコン取得終了")
                // On success the output carries beaconId as a Long.
                return Result.success(workDataOf(WildcardBeaconOutputKeys.SUCCESS_BEACON_ID.key to data.beaconId))
            } else {
                // Reached when "data" was present but ResponseData.fromJson failed on it, which
                // leaves the body's data null.
                return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to "response.body parse error."))
            }
        } else {
            // ng の場合
            DebugLog.logger.debug(TAG, result.toString())
            // The reason is the server's message field as parsed.
            return Result.failure(workDataOf(WildcardBeaconOutputKeys.FAILURE_REASON.key to responseBody.message))
        }
    }
}
