package jp.co.midelor.plusm.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.apprelation.ozeki.R;
import jp.valnerio.manager.BbManager;
import jp.valnerio.manager.r_2;
import jp.co.midelor.plusm.activities.SplashActivity;

import app.usergroup.BeaconCampaign;
import app.usergroup.BeaconContent;
import app.usergroup.UserGroupInfo;
import app.web.AppContainer;

import broadcast.BroadcastManager;

import tracking.AnalyticsTracker;
import tracking.AnalyticsTrackerFactory;
import tracking.EcommerceTransactionBuilder;
import tracking.ScreenViewBuilder;

import imaging.NotificationImageLoader;

import initializer.AnalyticsInitializer;

import beacon.BeaconActionType;
import beacon.BeaconEvent2;

/**
 * Holds the beacon callbacks, analytics trackers and push token registration for the whole
 * process.
 */
public class AnalyticsApplication extends Application implements r_2 {

	public AppContainer pushNotifier = null;

	private BbManager bbManager = null;
	private BroadcastManager trackerManager = null;


	HashMap<TrackerType, AnalyticsTracker> trackers = new HashMap<TrackerType, AnalyticsTracker>();


	private enum TrackerType {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}

	/**
	 * Synchronized so that two threads cannot both build a tracker for the same type; each type is
	 * created once and cached.
	 */
	private synchronized AnalyticsTracker getTracker(TrackerType trackerType) {
		if (!trackers.containsKey(trackerType)) {
			AnalyticsTrackerFactory analyticsTrackerFactory = AnalyticsTrackerFactory.getInstance(this);
			analyticsTrackerFactory.getLogger().setLogLevel(0);
			AnalyticsTracker analyticsTracker = null;
			if (trackerType == TrackerType.ECOMMERCE_TRACKER) {
				analyticsTracker = analyticsTrackerFactory.newTracker(R.xml.ecommerce_tracker);
			} else {
				// APP_TRACKER and GLOBAL_TRACKER both use the global_tracker config.
				analyticsTracker = analyticsTrackerFactory.newTracker(R.xml.global_tracker);
			}
			analyticsTracker.enableAutoActivityTracking(true);
			trackers.put(trackerType, analyticsTracker);
		}
		return trackers.get(trackerType);
	}

	private void registerPushToken(String token) {
		bbManager.i0(token);
	}

	private void showBeaconNotification(long beaconId, BeaconContent content) {
		NotificationImageLoader loader = new NotificationImageLoader(
				this,
				content.getImageUrl(),
				content.getIconUrl(),
				new NotificationImageLoader.Callback() {
					@Override
					public void onLoaded(Bitmap image, Bitmap icon) {
						Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("BB_BeaconID", beaconId);
						// SplashActivity reads these two extras back in parseBeaconIntent.
						intent.putExtra("BB_Content", content);

						// A millisecond time kept below Integer.MAX_VALUE gives each notification
						// its own request code and notify id, so a new one does not replace an
						// earlier one.
						int requestCode = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
						PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, 0);
						NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_ID"); // チャンネルIDを指定
						builder.i(pendingIntent);
						builder.y(content.getTitle());
						builder.v(R.drawable.icon);
						builder.k(content.getTitle());
						builder.j(content.getMessage());
						builder.B(System.currentTimeMillis());
						builder.t(4);
						builder.l(7);
						builder.f(true);

						if (image != null) {
							NotificationCompat.BigPictureStyle imageStyle = new NotificationCompat.BigPictureStyle(builder);
							imageStyle.i(image);
							imageStyle.j(content.getTitle());
							imageStyle.k(content.getMessage());
						}

						if (icon != null) {
							builder.setLargeIcon(icon);
						}

						Notification notification = builder.b();
						NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						manager.notify(requestCode, notification);
						// PUSH is reported only after the images have loaded and the notification
						// has been posted.
						bbManager.h0(content.getContentId(), BeaconActionType.PUSH, beaconId, content.getCampaignId(), content.getExtraInfo());
					}
				}
		);
		loader.execute();
	}


	/**
	 * Sends an event to the app tracker.
	 *
	 * Initialize tracker if not initialized
	 *
	 * @param context     context currently active, probably the Activity
	 * @param category    The event category
	 * @param action      The event's action parameter
	 * @param label       The event's label; "-" is sent when empty
	 */
	public static void sendEvent(Context context, String category, String action,
                                 String label) {
		AnalyticsTracker tracker;
		// Throws on a null label; only an empty one is changed to "-".
		if (label.length() == 0) {
			label = "-";
		}
		tracker = ((AnalyticsApplication) context.getApplicationContext()).getTracker(AnalyticsApplication.TrackerType.APP_TRACKER);
		EcommerceTransactionBuilder screenViewBuilder = new EcommerceTransactionBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(0);
		tracker.send(screenViewBuilder.build());
	}

	/**
	 * Initialize tracker if not initialized
	 * Send screen view by name
	 *
	 * @param context
	 *            context currently active, probably the Activity
	 * @param screenName
	 *            the screen name to view
	 */
	public static void sendScreenView(Context context, String screenName) {
		AnalyticsTracker tracker = ((AnalyticsApplication) context.getApplicationContext()).getTracker(AnalyticsApplication.TrackerType.APP_TRACKER);
		tracker.setScreenName(screenName);
		ScreenViewBuilder screenViewBuilder = new ScreenViewBuilder();
		tracker.send(screenViewBuilder.build());
	}

	@Override
	public void a(long beaconId, int updateData, List<BeaconCampaign> campaigns, List<UserGroupInfo> userGroups, List<BeaconContent> contents, Map<String, String> callInfo) {
		// Each content gets its own notification.
		for (BeaconContent content: contents) {
			showBeaconNotification(beaconId, content);
		}
	}

	@Override
	public void b(Location location) { }

	@Override
	public void c(BeaconEvent2 event, String infoMessage) {
		if (event == BeaconEvent2.BB_TERMS_AGREED) {
			Intent callbackIntent = new Intent("action.bb.callback");
			callbackIntent.putExtra("bb.event.code", "bb.event.terms.agree");
			// SplashActivity's CallbackReceiver listens for this action and code to open the main
			// screen.
			trackerManager.sendBroadcast(callbackIntent);
		}
	}

	@Override
	public void d(long beaconId, List<BeaconCampaign> campaigns, List<UserGroupInfo> userGroups, List<BeaconContent> contents) {
		for (BeaconContent content: contents) {
			showBeaconNotification(beaconId, content);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		pushNotifier = new AppContainer(this);

		AnalyticsInitializer.initialize(this);

		bbManager = BbManager.V(getApplicationContext());
		// The listener is set before the API key and the other settings, so callbacks can arrive
		// at this class.
		bbManager.d = this;
		bbManager.Y("YOUR_VALNERIO_API_KEY");
		bbManager.n0(R.drawable.icon);
		bbManager.e = true;
		bbManager.c = false;
		bbManager.f = R.drawable.icon;
		bbManager.g = getResources().getString(R.string.beacon_bank_notification_title);
		bbManager.h = getResources().getString(R.string.beacon_bank_notification_message);
		bbManager.i = "";

		// Below API 33 nothing has to be requested, so this is called here; from 33 on
		// SplashActivity calls it only after the notification permission is denied.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			bbManager.u("ValneRio サンプルアプリ");
		}

		trackerManager = BroadcastManager.getInstance(getApplicationContext());

		// Sends the Firebase messaging token to the beacon manager once it is ready.
		FirebaseMessaging.getInstance().o().g(token -> registerPushToken(token));
	}
}
