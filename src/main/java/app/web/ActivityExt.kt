/*
 * Maps a failure to the dialog shown for it, and reaches the shared AppContainer from an Activity;
 * the container is null when no Application is attached.
 */
package app.web

import android.app.Activity
import androidx.fragment.app.FragmentManager
import dialog.ErrorDialog
import dialog.NetworkErrorDialog
import app.network.isAuthFailure
import app.network.isHttpException
import java.util.concurrent.CancellationException
import jp.apprelation.ozeki.R

val Activity.appContainer get() = application?.appContainer

fun Activity.showErrorDialog(error: Throwable, fragmentManager: FragmentManager) {
    // Cancellation returns before any dialog is built, so cancelled work shows nothing to the
    // user.
    if (error is CancellationException) {
        // ignore
        return
    }
    val (dialog, tag) =
        if (error.isAuthFailure()) {
            NetworkErrorDialog.newInstance() to NetworkErrorDialog.dialogTag
        } else {
            val title = if (error.isHttpException()) {
                getString(R.string.app_dialog_title_error_http)
            } else {
                getString(R.string.app_dialog_title_error)
            }

            ErrorDialog.newInstance(title) to ErrorDialog.dialogTag
        }
    fragmentManager.beginTransaction()
        .add(dialog, tag)
        .commit()
}
