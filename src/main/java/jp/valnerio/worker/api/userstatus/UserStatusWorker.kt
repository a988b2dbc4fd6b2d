/*
 * Runs as a WorkManager job that fetches the user's status from the server and stores it locally.
 * doWork reads the stored settings and local user status, and stops with a failure reason unless
 * an API key exists and the key is authorised. It then calls ApiClient.get with the key and hands
 * the JSON to onPostExecute. onPostExecute parses the reply. On an "ok" status it saves the
 * returned settings and the user status with the current time; otherwise it fails with a reason
 * under FAILURE_REASON.
 */
package jp.valnerio.worker.api.userstatus

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.log.ApiClient
import app.log.DebugLog
import app.beacon.db.BbSettingsDao
import app.beacon.db.SdkConfigDao
import app.beacon.db.UserStatusDao
import app.config.AppSettings
import app.db.DatabaseHelper
import org.json.JSONObject

// ユーザーステータス取得WorkManager
class UserStatusWorker(private val context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {
    companion object {
        const val NAME = "jp.valnerio.worker.api.apikey.UserStatusWorker"
        private const val TAG = "UserStatusWorker"
    }

    /**
     * The database is initialised at construction, before doWork runs, because both DAO reads in
     * doWork rely on it.
     */
    init {
        // Database初期化
        DatabaseHelper.initialize(context)
    }

    override fun doWork(): Result {
        DebugLog.debug(TAG, "ユーザーステータス取得開始")
        // BBSettings取得
        val settings = BbSettingsDao.getInstance().getBbSettings()
        // LocalUserStatus取得
        val localUserStatus = UserStatusDao.getInstance().getUserStatus()

        if (settings.apiKey.isEmpty()) {
            return Result.failure(
                workDataOf(
                    // エラーメッセージ
                    UserStatusOutputKeys.FAILURE_REASON.key to "Not found API Key."
                )
            )
        }
        // Only a stored value of exactly 1 counts as authorised; any other value fails here
        // without a network request.
        if (localUserStatus.apikeyAuthorized != 1) {
            return Result.failure(
                workDataOf(
                    // エラーメッセージ
                    UserStatusOutputKeys.FAILURE_REASON.key to "Not authrised."
                )
            )
        }

        // パラメータ生成
        val params = "key=${settings.apiKey}"

        // APIリクエスト
        return onPostExecute(ApiClient.get(AppSettings.getStatusUrl, params))
    }

    /**
     * Three outcomes: a reply that parses to null fails, a status of "ok" in any letter case
     * succeeds, and any other status fails with the server's message.
     */
    fun onPostExecute(result: JSONObject?): Result {
        val response = ResponseBody.fromJson(result)
        // 失敗
        if (response == null) {
            // 取得処理を中止。
            return Result.failure(
                workDataOf(
                    // エラーメッセージ
                    UserStatusOutputKeys.FAILURE_REASON.key to "response.body is null."
                )
            )
        } else if (response.status.equals("ok", true)) {
            // The settings are written to SdkConfig before the user status and check time, so the
            // check time is saved only after that update returns.
            val data = response.data
            DebugLog.debug(TAG, "onPostExecute data:${data}")
            // 成功
            // SdkConfigに保存
            SdkConfigDao.getInstance().updateFromUserStatusResponse(data)

            // ユーザーステータスと更新日時を保存
            UserStatusDao.getInstance()
                .updateUserStatus(status = data.userStatus, lastCheckUserStatusTime = System.currentTimeMillis())

            DebugLog.debug(TAG, "ユーザーステータス取得完了")

            // Workerの完了
            return Result.success()
        } else {
            // 失敗：
            // サーバーからのメッセージを返す
            DebugLog.debug(TAG, "${result}")
            return Result.failure(
                workDataOf(
                    // エラーメッセージ
                    UserStatusOutputKeys.FAILURE_REASON.key to response.message
                )
            )
        }
    }
}
