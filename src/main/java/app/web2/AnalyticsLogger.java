/*
 * Sends Firebase Analytics data: logLikeEvent logs a "log_like_ga" event, and setScreenName
 * reports the current screen of an activity. Both methods fetch the FirebaseAnalytics instance on
 * each call.
 */
package app.web2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsLogger {

    public static void logLikeEvent(DialogDismissListener dialogDismissListener, Context context, String category, String action, String label) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();

        // Null or empty fields are left out of the bundle rather than sent as empty strings.
        if (!TextUtils.isEmpty(category)) {
            params.putString("category", category);
        }
        if (!TextUtils.isEmpty(action)) {
            params.putString("action", action);
        }
        if (!TextUtils.isEmpty(label)) {
            params.putString("label", label);
        }


        firebaseAnalytics.logEvent("log_like_ga", params);
    }

    public static void setScreenName(DialogDismissListener dialogDismissListener, Activity activity, String name) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        firebaseAnalytics.setCurrentScreen(activity, name, null);
    }
}
