/*
 * Tests which dialog showErrorDialog picks for an error, from an HTTP status and request path down
 * to an IO failure or a cancellation. httpError builds a Retrofit HttpException whose response has
 * the given code and a request URL ending in the given path. dialogFor clears the fragment
 * manager, shows the dialog for one error and returns the single fragment left, so each check sees
 * only that error's dialog.
 */
package app.web

import android.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.hostActivity
import dialog.ErrorDialog
import dialog.NetworkErrorDialog
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ErrorDialogTest {
    private val activity = hostActivity().get()

    private fun httpError(code: Int, path: String) = HttpException(Response.error<Any>("".toResponseBody(),
        okhttp3.Response.Builder().code(code).message("refused").protocol(Protocol.HTTP_1_1)
            .request(Request.Builder().url("https://service.example/$path").build()).build()))

    /** The dialog showErrorDialog adds for the error, or null. */
    private fun dialogFor(error: Throwable): DialogFragment? {
        val fragments = activity.supportFragmentManager
        // Every earlier fragment is removed first, so singleOrNull finds only the dialog added for
        // this error, or null when none was added.
        fragments.fragments.forEach { fragments.beginTransaction().remove(it).commitNow() }
        activity.showErrorDialog(error, fragments)
        fragments.executePendingTransactions()
        return fragments.fragments.singleOrNull() as DialogFragment?
    }

    private fun DialogFragment.title() = shadowOf(dialog as AlertDialog).title.toString()

    @Test
    fun authFailuresOpenTheNetworkErrorDialogAndOtherErrorsTheErrorDialog() {
        val networkError = dialogFor(httpError(403, "v1/card"))!!
        assertTrue(networkError is NetworkErrorDialog)
        // A back press does not dismiss the network error dialog; it stays showing.
        networkError.dialog!!.onBackPressed()
        assertTrue(networkError.dialog!!.isShowing)
        assertTrue(dialogFor(httpError(401, "v1/card")) is NetworkErrorDialog)

        // A 401 on the token refresh path gets the plain error dialog with its own title, not the
        // network error dialog used for 401 and 403 elsewhere.
        val refreshRefused = dialogFor(httpError(401, "v1/auth/token_refresh"))!!
        assertTrue(refreshRefused is ErrorDialog)
        assertEquals("通信エラー", refreshRefused.title())
        assertEquals("エラー", dialogFor(IOException("no route"))!!.title())
        // A cancellation adds no dialog at all.
        assertEquals(null, dialogFor(CancellationException()))
    }
}
