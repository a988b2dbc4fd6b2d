/*
 * STAND-IN for Google Analytics v4's Tracker (see AnalyticsTrackerFactory): one tracking id's hits,
 * each carrying the tracking id and the current screen name.
 */
package tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsTracker {
    private final AnalyticsTrackerFactory factory;
    private final String trackingId;
    private String screenName;

    AnalyticsTracker(AnalyticsTrackerFactory factory, String trackingId) {
        this.factory = factory;
        this.trackingId = trackingId;
    }

    /** When enabled, each activity that starts is sent as a screen view named after its class. */
    public void enableAutoActivityTracking(boolean enabled) {
        // false leaves an earlier registration in place, whereas GA's Tracker turns auto tracking
        // off.
        if (!enabled) return;
        factory.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                setScreenName(activity.getClass().getCanonicalName());
                send(new ScreenViewBuilder().build());
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new LinkedHashMap<>(hit);
        params.put("&tid", trackingId);
        if (screenName != null) {
            params.put("&cd", screenName);
        }
        factory.getLogger().verbose("hit " + params);
    }
}
