/*
 * Shared helpers for shell tests that involve the SDK: the unique work names of the API-key and
 * device-token workers, a simulated grant of the permissions last requested, and going through the
 * SDK's terms screen to agreement.
 */
package jp.co.midelor.plusm

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import jp.valnerio.R
import jp.valnerio.activity.BbTermsActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/**
 * Unique work names, for runWork and getWorkInfosForUniqueWork.
 */
const val API_KEY_WORK = "jp.valnerio.worker.api.apikey.ApiKeyWorker"
const val DEVICE_TOKEN_WORK = "jp.valnerio.worker.api.apikey.DeviceTokenWorker"

/** The user grants what the activity asked for last; the answer comes back as the system sends it. */
fun grantRequested(activity: Activity): List<String> {
    val request = shadowOf(activity).lastRequestedPermission
    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    // The results array holds zeros, and PERMISSION_GRANTED is 0, so every permission reads as
    // granted.
    val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size))
    // dispatchRequestPermissionsResult is a hidden Activity method, called through reflection so
    // the answer takes the path a system reply takes.
    ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
        ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, answer))
    ShadowLooper.idleMainLooper()
    return request.requestedPermissions.toList()
}

/** The SDK's terms screen the app opened: its page loads and the user agrees. */
fun agreeToTheTerms(app: Application) {
    val intent = shadowOf(app).nextStartedActivity
    val terms = Robolectric.buildActivity(BbTermsActivity::class.java, intent).setup().get()
    val page = terms.findViewById<WebView>(R.id.wb_bb_terms)
    // Robolectric's WebView loads nothing, so onPageFinished is called by hand, and one second of
    // looper time runs any delayed step before agree is tapped.
    shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    terms.findViewById<Button>(R.id.btn_bb_agree).performClick()
    ShadowLooper.idleMainLooper()
}
