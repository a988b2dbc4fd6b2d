/*
 * Each execute() call starts one new thread that downloads the image and then the icon in
 * sequence. It posts a single callback carrying both to the Context's main looper, so the callback
 * runs once per call, after both downloads. A failure in one download does not stop the other.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a notification's picture and icon off the main thread, then hands both to the callback
 * on the main thread; an empty URL or a failed download gives null.
 */
public class NotificationImageLoader {

    public interface Callback {
        void onLoaded(Bitmap image, Bitmap icon);
    }

    private final Context context;
    private final String imageUrl;
    private final String iconUrl;
    private final Callback callback;

    public NotificationImageLoader(Context context, String imageUrl, String iconUrl, Callback callback) {
        this.context = context;
        this.imageUrl = imageUrl;
        this.iconUrl = iconUrl;
        this.callback = callback;
    }

    public void execute() {
        Handler mainThread = new Handler(context.getMainLooper());
        new Thread(() -> {
            Bitmap image = download(imageUrl);
            Bitmap icon = download(iconUrl);
            mainThread.post(() -> callback.onLoaded(image, icon));
        }).start();
    }

    private static Bitmap download(String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // decodeStream also returns null for bytes that are not a decodable image, so a
                // non-picture reply gives null too.
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w("NotificationImageLoader", "no image from " + url, e);
            return null;
        }
    }
}
