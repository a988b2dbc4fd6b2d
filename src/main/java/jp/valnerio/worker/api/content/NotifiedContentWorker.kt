/*
 * Runs as a WorkManager Worker that fetches one page of notification contents from the server and
 * keeps the raw reply. doWork reads the send category, page, page size and from/to range from
 * inputData, and takes the API key and user id from the stored BbSettings. It then builds a query
 * string and calls ApiClient.get. onPostExecute parses the reply through ResponseBody and either
 * stores the whole JSON text in notifiedContentResponse or fails. Every failure path returns a
 * FAILURE_REASON string in the output data.
 */
package jp.valnerio.worker.api.content

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.log.ApiClient
import app.log.DebugLog
import delegate.PrefStringDelegate
import app.db.DatabaseHelper
import preference.PreferenceProvider
import app.config.AppSettings
import app.beacon.db.BbSettingsDao
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 通知コンテンツ取得 ワーカー
 *
 * @param [context] コンテキスト
 * @param [workerParameters] ワーカー設定
 */
class NotifiedContentWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    companion object {
        const val NAME = "jp.valnerio.worker.api.content.NotifiedContentWorker"
        private const val TAG = "NotifiedContentWorker"
    }

    // SharedPreferences
    private val pref: SharedPreferences = PreferenceProvider.getPreferences(context)

    // 通知コンテンツレスポンス
    var notifiedContentResponse: String by PrefStringDelegate(
        pref = pref,
        key = AppSettings.notifiedResponseBodyKey,
        default = "")

    override fun doWork(): Result {
        DebugLog.logger.debug(TAG, "通知コンテンツ取得開始")

        // 端末設定取得
        val bbSettings = BbSettingsDao.getInstance().getBbSettings()

        // Integer inputs default to 0 when absent, while from and to stay null, and the encoding
        // below turns null into an empty value.
        val sendCategory = inputData.getInt(NotifiedContentInputKeys.SEND_CATEGORY.key, 0)
        val page = inputData.getInt(NotifiedContentInputKeys.PAGE.key, 0)
        val pageSize = inputData.getInt(NotifiedContentInputKeys.PAGE_SIZE.key, 0)
        val from = inputData.getString(NotifiedContentInputKeys.FROM.key)
        val to = inputData.getString(NotifiedContentInputKeys.TO.key)
        val apiKey = bbSettings.apiKey
        val userId = bbSettings.userId

        if (apiKey.isEmpty()) {
            // API キーが存在しない
            return Result.failure(workDataOf(
                NotifiedContentOutputKeys.FAILURE_REASON.key to "Not found API Key."))
        }
        // A user id of 0 is treated as no user.
        if (userId == 0L) {
            // ユーザーIDが存在しない
            return Result.failure(workDataOf(
                NotifiedContentOutputKeys.FAILURE_REASON.key to "Not found userId."))
        }

        // The dates are URL-encoded, and a missing from or to input is sent empty.
        var params = ""
        // Parameters are joined in a fixed order that starts with key=, so the masking in the log
        // line below finds the key at the front; with no dates the string ends in from=&to=.
        params += "key=$apiKey"
        params += "&userdevice_id=$userId"
        params += "&send_category=$sendCategory"
        params += "&page=$page"
        params += "&page_size=$pageSize"
        params += "&from=" + URLEncoder.encode(from ?: "", "UTF-8")
        params += "&to=" + URLEncoder.encode(to ?: "", "UTF-8")

        // API キーはログに出さない
        DebugLog.logger.debug(TAG, "param: ${params.replaceFirst("key=$apiKey", "key=***")}")

        val response = ApiClient.get(AppSettings.notifiedContentsUrl, params)
        return onPostExecute(response)
    }

    /**
     * API の結果を処理する
     *
     * @param [result] API の結果
     */
    fun onPostExecute(result: JSONObject?) : Result {
        val responseBody = ResponseBody.fromJson(result)
        if (responseBody == null) {
            // A null or unparseable reply fails here, before any status check.
            return Result.failure(workDataOf(
                NotifiedContentOutputKeys.FAILURE_REASON.key to "response.body is null.")
            )
        }

        // The status check ignores case, so "OK" and "ok" both count as success.
        return if (responseBody.status.equals("ok", true)) {
            // The full reply is stored as text through the delegate under
            // AppSettings.notifiedResponseBodyKey, not just its data part.
            notifiedContentResponse = result.toString()
            Result.success()
        } else {
            DebugLog.logger.debug(TAG, "$result")
            return Result.failure(workDataOf(
                NotifiedContentOutputKeys.FAILURE_REASON.key to responseBody.message)
            )
        }
    }

    /**
     * Property initializers run first in declaration order, then this block. The database helper
     * is therefore initialized at construction, before doWork is called.
     */
    init {
        DatabaseHelper.initialize(context)
    }
}
