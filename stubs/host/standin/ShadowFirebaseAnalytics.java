/*
 * STAND-IN for Firebase Analytics' collection service, which these machines can't reach: a
 * Robolectric shadow (named in robolectric.properties) that keeps the events and screens the app
 * logs, in order, as the service would receive them ("screen" events for the current screen).
 */
package standin;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    public record Event(String name, Bundle params) {}

    public static final List<Event> events = new ArrayList<>();

    @Implementation
    protected void logEvent(String name, Bundle params) {
        // This keeps any name, unlike Firebase, which drops events with invalid or reserved names.
        events.add(new Event(name, params));
    }

    @Implementation
    protected void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        events.add(new Event("screen", params));
    }

    @Resetter
    public static void reset() {
        events.clear();
    }
}
