/*
 * Runs as a WorkManager Worker that authenticates the stored API key with the server. doWork reads
 * the key and user id from BbSettingsDao, gathers device, locale and permission details, and posts
 * them as one parameter string through ApiClient.post. It then hands the JSON reply to
 * onPostExecute, which parses it with ResponseBody.fromJson. On status "ok" it saves the returned
 * config through SdkConfigDao, marks UserStatusDao authorized and stores a positive user device
 * id; otherwise it fails with a reason under ApiKeyOutputKeys.FAILURE_REASON.
 */
package jp.valnerio.worker.api.apikey

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import beacon.AuthState
import app.beacon.db.BbSettingsDao
import app.beacon.db.SdkConfigDao
import app.beacon.db.UserStatusDao
import app.config.AppSettings
import app.db.DatabaseHelper
import app.log.ApiClient
import app.log.DebugLog
import app.log.LibraryUtil
import app.log.PermissionUtil
import jp.valnerio.manager.notification.BbNotificationManager
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

class ApiKeyWorker(
    private val context: Context,
    workerParameters: WorkerParameters
): Worker(context, workerParameters) {

    /**
     * Runs on every construction, before WorkManager calls doWork, so database setup comes before
     * the DAO reads and writes there.
     */
    init {
        DatabaseHelper.initialize(context)
    }

    companion object {
        private const val TAG = "ApiKeyWorker"
        private const val FLG_AUTHRISED: Int = 1

        const val NAME = "jp.valnerio.worker.api.apikey.ApiKeyWorker"
    }

    @Throws(IOException::class)
    override fun doWork(): Result {
        DebugLog.logger.debug(TAG, "APIキー認証開始")

        val bbSettings = BbSettingsDao.getInstance().getBbSettings()

        val key= bbSettings.apiKey
        val userId =  bbSettings.userId
        // A stored user id of 0 gives newdevice=1 and any other id gives 0; the same id is also
        // sent as user_device_id.
        val newdevice = if (userId == 0L) 1 else 0
        // Any positive agreement timestamp is sent as terms_agreed=1, and 0 or less as 0.
        val termsAgreed = if (bbSettings.agreementTimeStamp > 0) 1 else 0
        val lib = LibraryUtil.helper
        val adid = lib.getAdvertisingId(context)
        val model = lib.getDeviceModel()
        val manufacturer = Build.MANUFACTURER
        val os = "Android" + Build.VERSION.RELEASE
        val language = lib.getLanguage(context)
        val country = lib.getCountry(context)
        val sdk = AppSettings.version
        val isLocationEnabled = PermissionUtil.getLocationPermissionStatus(context).permission
        val isBluetoothEnabled = if (lib.isBluetoothEnabled()) 1 else 0
        val isNotificationEnabled = lib.getNotificationChannelStatus(context, BbNotificationManager.getInstance(context).channelId)

        // An empty key ends the work as a failure before any request is made, and the reason goes
        // into the output data.
        if (0 == key.length) {
            return Result.failure(workDataOf(
                ApiKeyOutputKeys.FAILURE_REASON.key to "Not found API Key."
            ))
        }
        // The device's own names are URL-encoded, so one holding "&" or "=" stays one parameter.
        var params = "key=$key"
        params += "&newdevice=$newdevice"
        params += "&adid=$adid"
        params += "&manufacturer=" + URLEncoder.encode(manufacturer, "UTF-8")
        params += "&model=" + URLEncoder.encode(model, "UTF-8")
        params += "&os=" + URLEncoder.encode(os, "UTF-8")
        params += "&language=$language"
        params += "&country=$country"
        params += "&sdk=$sdk"
        params += "&terms_agreed=$termsAgreed"
        params += "&location_enabled=$isLocationEnabled"
        params += "&bluetooth_enabled=$isBluetoothEnabled"
        params += "&notification_enabled=$isNotificationEnabled"
        params += "&user_device_id=$userId"

        // The post returns its JSON reply to this call, and that reply alone decides the Result.
        return onPostExecute(ApiClient.post(AppSettings.authApiKeyUrl, params))
    }

    /**
     * A reply that cannot be parsed, or one whose status is not ok, fails with a reason; only an
     * ok status writes to the database.
     */
    fun onPostExecute(result: JSONObject?): Result {
        val responseBody = ResponseBody.fromJson(result)
        if (null == responseBody) {
            return Result.failure(workDataOf(
                ApiKeyOutputKeys.FAILURE_REASON.key to "response.body is null."
            ))
        }
        else if (responseBody.status.equals("ok", true)) {
            val data = responseBody.data
            DebugLog.logger.debug(TAG, "onPostExecute data:$data")
            // SDK共通設定をDBへ
            SdkConfigDao.getInstance().updateFromApiKeyResponse(data)
            // APIキー認証成功
            UserStatusDao.getInstance().updateUserStatus(authorized = AuthState.AUTHORIZED)

            // Only a positive device id is stored; a missing or zero id skips updateSettings, and
            // the work still succeeds.
            if (data.userDeviceId != null && data.userDeviceId > 0L) {
                val bbSettings = BbSettingsDao.getInstance()
                bbSettings.updateSettings(data.userDeviceId)
                Log.d("BbManagedService", "userdevice_id: ${data.userDeviceId}")
            }
            return Result.success()
        }
        else {
            // The raw reply is logged before the work fails with the server's message as the
            // reason.
            DebugLog.logger.debug(TAG, "" + result)
            return Result.failure(workDataOf(
                ApiKeyOutputKeys.FAILURE_REASON.key to responseBody.message
            ))
        }
    }

}
