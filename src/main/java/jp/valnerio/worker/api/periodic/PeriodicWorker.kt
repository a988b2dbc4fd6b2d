/*
 * WorkManager worker that, on each run, gets the shared BbManager for its context and calls
 * enqueueSendLogs on it, ending in success, or in failure with a reason message in its output
 * data.
 */
package jp.valnerio.worker.api.periodic

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.log.DebugLog
import app.db.DatabaseHelper
import jp.valnerio.manager.BbManager
import jp.valnerio.worker.api.log.SendLogOutputKeys
import app.config.AppSettings

class PeriodicWorker(
    private val context: Context,
    workerParameters: WorkerParameters,
) : Worker(context, workerParameters) {
    companion object {
        private const val TAG = "PeriodicWorker"

        const val NAME = "jp.valnerio.lib.PeriodicWorker"
    }

    /**
     * Runs at construction, so the database helper is initialized before doWork touches the
     * manager.
     */
    init {
        DatabaseHelper.initialize(context)
    }

    override fun doWork(): Result {

        DebugLog.debug(TAG, "定期処理実行")

        try {
            val bbManager = BbManager.getOrCreate(context)
            bbManager.enqueueSendLogs()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception ends the run as failure, not retry, with the reason stored under the
            // FAILURE_REASON key.
            return Result.failure(
                workDataOf(
                    SendLogOutputKeys.FAILURE_REASON.key to AppSettings.unknownErrorMessage
                )
            )
        }

        return Result.success()
    }
}
