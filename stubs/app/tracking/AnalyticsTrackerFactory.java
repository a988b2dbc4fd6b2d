/*
 * STAND-IN for Google Analytics v4's tracker library (GoogleAnalytics, Tracker, HitBuilders), which
 * Maven Central does not serve whole (play-services-analytics 16/17 need its -impl artifacts, 8.4.0
 * a play-services-basement 8.4.0; none is there) and whose collection service is not rebuilt here.
 * It makes the trackers configured in res/xml (ga_trackingId) and records the hits they send in the
 * log, tag "AnalyticsTracker", when the log level is VERBOSE (0); the app's Firebase Analytics calls
 * beside each hit report the same events to Firebase. One per application.
 */
package tracking;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import androidx.annotation.XmlRes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class AnalyticsTrackerFactory {
    private static AnalyticsTrackerFactory instance;

    final Application application;
    private final Logger logger = new Logger();

    private AnalyticsTrackerFactory(Application application) {
        this.application = application;
    }

    public static synchronized AnalyticsTrackerFactory getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.application != app) {
            instance = new AnalyticsTrackerFactory((Application) app);
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A tracker for the tracking id that the XML configuration names. */
    public AnalyticsTracker newTracker(@XmlRes int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = application.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only ga_trackingId is read; settings such as ga_autoActivityTracking are ignored
                // here, though GA applies them.
                if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("unreadable tracker configuration", e);
        }
        return new AnalyticsTracker(this, trackingId);
    }

    /** Log levels as Google Analytics numbers them: VERBOSE 0, INFO 1, WARNING 2, ERROR 3. */
    public static class Logger {
        private int logLevel = 2;

        public void setLogLevel(int logLevel) {
            this.logLevel = logLevel;
        }

        void verbose(String message) {
            if (logLevel <= 0) {
                Log.v("AnalyticsTracker", message);
            }
        }
    }
}
