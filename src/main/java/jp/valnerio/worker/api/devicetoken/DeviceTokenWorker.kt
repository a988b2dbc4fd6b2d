/*
 * Registers a push device token with the server as a WorkManager job. The token comes from input
 * data, and the user id and API key come from stored settings. doWork checks the retry count, API
 * key authorisation and terms agreement, then posts a form-style parameter string. It hands the
 * JSON reply to onPostExecute, which maps it to success, retry or failure.
 */
package jp.valnerio.worker.api.devicetoken

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.config.AppSettings
import app.beacon.db.BbSettingsDao
import app.beacon.db.SdkConfigDao
import app.beacon.db.UserStatusDao
import app.db.DatabaseHelper
import app.log.ApiClient
import app.log.DebugLog
import org.json.JSONObject

class DeviceTokenWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {
    companion object {
        const val NAME = "jp.valnerio.worker.api.apikey.DeviceTokenWorker"
        private const val TAG = "DeviceTokenWorker"
    }

    init {
        DatabaseHelper.initialize(context)
    }

    override fun doWork(): Result {

        DebugLog.debug(TAG, "デバイストークン登録開始")

        // runAttemptCount starts at 0, so runs 0 through 10 go ahead and the twelfth run fails for
        // good.
        if (runAttemptCount > 10) {
            return Result.failure(
                workDataOf(
                    DeviceTokenOutputKeys.FAILURE_REASON.key to "Limit retry."
                )
            )
        }

        val bbSettings = BbSettingsDao.getInstance().getBbSettings()
        val userStatus = UserStatusDao.getInstance().getUserStatus()
        val sdkConfig = SdkConfigDao.getInstance().getSdkConfig()
        // While the API key is unauthorised, or agreement is missing and the SDK config requires
        // it, the job returns retry so WorkManager runs it again later instead of failing.
        if (userStatus.apikeyAuthorized != 1) {
            return Result.retry()
        }
        if (bbSettings.agreementTimeStamp <= 0 && !sdkConfig.isAgreementNotRequired) {
            return Result.retry()
        }

        val token = inputData.getString(DeviceTokenInputKeys.TOKEN.key)
        // Retrying cannot supply a missing token, so the job fails with a reason.
        if (token == null) {
            return Result.failure(
                workDataOf(
                    DeviceTokenOutputKeys.FAILURE_REASON.key to "Not found token."
                )
            )
        }

        val params = "token=" + token +
                "&userdevice_id=" + bbSettings.userId +
                "&key=" + bbSettings.apiKey

        // The token and the API key are masked in the log
        DebugLog.debug(TAG, "param: token=***&userdevice_id=" + bbSettings.userId + "&key=***")

        val result = ApiClient.post(AppSettings.registerDeviceTokenUrl, params)
        return onPostExecute(result)
    }

    /**
     * A null or unparsable reply means retry, a status of "ok" in any letter case means success,
     * and any other status means failure carrying the server message.
     */
    fun onPostExecute(result: JSONObject?): Result {

        val body = ResponseBody.fromJson(result)
        return if (body == null) {

            Result.retry()
        } else if (body.status.equals("ok", ignoreCase = true)) {

            DebugLog.debug(TAG, "デバイストークン登録完了")
            Result.success()
        } else {
            DebugLog.debug(TAG, "$result")
            Result.failure(
                workDataOf(
                    DeviceTokenOutputKeys.FAILURE_REASON.key to body.message
                )
            )
        }
    }
}
