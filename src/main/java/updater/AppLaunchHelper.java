package updater;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import okio.Okio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Asks the update API which version the app needs: a GET of the URL the settings give, whose JSON
 * reply ({"required_version", "type", "update_url"}) goes to the activity, an UpdateApiListener, on
 * the main thread as "updateAPI". A failed request hands on nothing. A run points the request at
 * another server with the system property app.update.url.
 */
public class AppLaunchHelper {
    /**
     * Static so checkAgain can repeat the check from any activity. It holds the url as given,
     * before the property override.
     */
    private static String lastUrl;
    /**
     * init must run before checkForUpdate; the result is posted through this handler.
     */
    private Handler mainThread;

    public void init(Activity activity) {
        mainThread = new Handler(activity.getMainLooper());
    }

    public void checkForUpdate(Activity activity, String url) {
        lastUrl = url;
        // When the property is set it replaces url for this request only; lastUrl keeps the
        // original, so checkAgain reads the property again.
        String target = System.getProperty("app.update.url", url);
        // The request runs off the main thread, since Android forbids network access there.
        new Thread(() -> {
            HashMap<Object, Object> result = fetch(target);
            if (result != null) {
                // The activity must implement UpdateApiListener, or this cast throws on the main
                // thread.
                mainThread.post(() -> ((UpdateApiListener) activity).onUpdateResult(result, "updateAPI"));
            }
        }).start();
    }

    /** Runs the last update check again, for the activity given. */
    public static void checkAgain(Activity activity) {
        if (lastUrl == null) return;
        AppLaunchHelper helper = new AppLaunchHelper();
        helper.init(activity);
        helper.checkForUpdate(activity, lastUrl);
    }

    private static HashMap<Object, Object> fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // An error status makes getInputStream throw IOException, which ends as a null result.
            try (InputStream in = connection.getInputStream()) {
                JSONObject json = new JSONObject(Okio.buffer(Okio.source(in)).readUtf8());
                HashMap<Object, Object> map = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values stay as JSONObject gives them: nested objects and JSONObject.NULL are
                    // not converted.
                    map.put(key, json.get(key));
                }
                return map;
            } finally {
                // This runs after the stream is closed, on success and on failure alike.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Log.w("AppLaunchHelper", "update check failed: " + url, e);
            return null;
        }
    }
}
