/*
 * Sets up Firebase, the beacon SDK and the app's notification channel when the process starts, and
 * acts as the SDK's event listener. Beacon content delivered to onBeaconsUpdated or
 * onBeaconsChanged becomes a notification; tapping it opens SplashActivity with the beacon id and
 * content as extras, which SplashActivity parses back. A terms-agreed status arriving through
 * onBeaconError is passed on as the local broadcast that SplashActivity waits for. Static helpers
 * send events and screen views through analytics trackers that are created on first use and cached
 * per type.
 */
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

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.apprelation.ozeki.R;
import jp.valnerio.manager.BbManager;
import jp.valnerio.manager.BeaconEventListener;
import jp.co.midelor.plusm.activities.SplashActivity;

import app.usergroup.BeaconCampaign;
import app.usergroup.BeaconContent;
import app.usergroup.UserGroupInfo;
import app.web.AppContainer;

import tracking.AnalyticsTracker;
import tracking.AnalyticsTrackerFactory;
import tracking.EventBuilder;
import tracking.ScreenViewBuilder;

import imaging.NotificationImageLoader;

import beacon.BeaconActionType;
import beacon.ResultStatusCode;

public class AnalyticsApplication extends Application implements BeaconEventListener {

	public AppContainer appContainer = null;

	private BbManager bbManager = null;
	private LocalBroadcastManager broadcastManager = null;


	/**
	 * A cache filled only by getTracker, whose synchronized lock is the one thing serializing
	 * access to it.
	 */
	HashMap<TrackerType, AnalyticsTracker> trackers = new HashMap<TrackerType, AnalyticsTracker>();


	private enum TrackerType {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}

	/**
	 * Builds a tracker the first time a type is asked for and returns the cached one after that.
	 * ECOMMERCE_TRACKER uses its own config; APP_TRACKER and GLOBAL_TRACKER both use
	 * global_tracker but still get separate instances.
	 */
	private synchronized AnalyticsTracker getTracker(TrackerType trackerType) {
		if (!trackers.containsKey(trackerType)) {
			AnalyticsTrackerFactory analyticsTrackerFactory = AnalyticsTrackerFactory.getInstance(this);
			analyticsTrackerFactory.getLogger().setLogLevel(0);
			AnalyticsTracker analyticsTracker = null;
			if (trackerType == TrackerType.ECOMMERCE_TRACKER) {
				analyticsTracker = analyticsTrackerFactory.newTracker(R.xml.ecommerce_tracker);
			} else {
				analyticsTracker = analyticsTrackerFactory.newTracker(R.xml.global_tracker);
			}
			analyticsTracker.enableAutoActivityTracking(true);
			trackers.put(trackerType, analyticsTracker);
		}
		return trackers.get(trackerType);
	}

	private void registerPushToken(String token) {
		bbManager.registerFcmToken(token);
	}

	/**
	 * Hands the content's image URL to the loader for both the picture and the large icon, and
	 * builds the notification in the callback, where either bitmap may be null.
	 */
	private void showBeaconNotification(long beaconId, BeaconContent content) {
		NotificationImageLoader loader = new NotificationImageLoader(
				this,
				content.getImageUrl(),
				content.getImageUrl(),
				new NotificationImageLoader.Callback() {
					@Override
					public void onLoaded(Bitmap image, Bitmap icon) {
						Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("BB_BeaconID", beaconId);
						intent.putExtra("BB_Content", content);

						// The value is never negative and serves as both the PendingIntent request
						// code and the notification id, so each post gets its own tap intent and
						// does not replace earlier notifications. Example: a time of 2147483650 ms
						// gives 3.
						int requestCode = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
						PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
						// This id must match the channel created in onCreate, or on API 26+ the
						// notification is not shown.
						NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_ID"); // チャンネルIDを指定
						builder.setContentIntent(pendingIntent);
						builder.setTicker(content.getTitle());
						builder.setSmallIcon(R.drawable.icon);
						builder.setContentTitle(content.getTitle());
						builder.setContentText(content.getMessage());
						builder.setWhen(System.currentTimeMillis());
						builder.setPriority(4);
						builder.setDefaults(7);
						builder.setAutoCancel(true);

						if (image != null) {
							// Passing the builder to the constructor attaches the style to it, so
							// no separate setStyle call is needed.
							NotificationCompat.BigPictureStyle imageStyle = new NotificationCompat.BigPictureStyle(builder);
							imageStyle.bigPicture(image);
							imageStyle.setBigContentTitle(content.getTitle());
							imageStyle.setSummaryText(content.getMessage());
						}

						if (icon != null) {
							builder.setLargeIcon(icon);
						}

						Notification notification = builder.build();
						NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						manager.notify(requestCode, notification);
						// The PUSH action is logged once for each posted content item, after
						// notify; SplashActivity logs VIEW when the notification is tapped.
						bbManager.registerContentLog(content.getId(), BeaconActionType.PUSH, beaconId, content.getGroupId(), content.getUserGroupId());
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
		if (label.length() == 0) {
			label = "-";
		}
		// The cast requires the context's application to be this class; the event is always sent
		// with a value of 0.
		tracker = ((AnalyticsApplication) context.getApplicationContext()).getTracker(AnalyticsApplication.TrackerType.APP_TRACKER);
		EventBuilder eventBuilder = new EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(0);
		tracker.send(eventBuilder.build());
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
		// The screen name is set on the shared APP_TRACKER before the screen-view hit is built and
		// sent.
		tracker.setScreenName(screenName);
		ScreenViewBuilder screenViewBuilder = new ScreenViewBuilder();
		tracker.send(screenViewBuilder.build());
	}

	@Override
	public void onBeaconsUpdated(long beaconId, int updateData, List<BeaconCampaign> campaigns, List<UserGroupInfo> userGroups, List<BeaconContent> contents, Map<String, String> callInfo) {
		// Posts one notification per content item, so an empty list posts none; onBeaconsChanged
		// below does the same.
		for (BeaconContent content: contents) {
			showBeaconNotification(beaconId, content);
		}
	}

	@Override
	public void onLocationUpdated(Location location) { }

	@Override
	public void onBeaconError(ResultStatusCode event, String infoMessage) {
		// Only BB_TERMS_AGREED is acted on. It is sent with the same action and extra that
		// SplashActivity's CallbackReceiver checks, and all other statuses are dropped.
		if (event == ResultStatusCode.BB_TERMS_AGREED) {
			Intent callbackIntent = new Intent("action.bb.callback");
			callbackIntent.putExtra("bb.event.code", "bb.event.terms.agree");
			broadcastManager.sendBroadcast(callbackIntent);
		}
	}

	@Override
	public void onBeaconsChanged(long beaconId, List<BeaconCampaign> campaigns, List<UserGroupInfo> userGroups, List<BeaconContent> contents) {
		for (BeaconContent content: contents) {
			showBeaconNotification(beaconId, content);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		appContainer = new AppContainer(this);

		FirebaseApp.initializeApp(this);

		bbManager = BbManager.getOrCreate(getApplicationContext());
		bbManager.setListener(this);
		bbManager.initialize("YOUR_VALNERIO_API_KEY");
		bbManager.setNotificationSmallIconResId(R.drawable.icon);
		bbManager.setNotifyEnabled(true);
		bbManager.setDebugEnabled(false);
		bbManager.setScanNotificationIconResId(R.drawable.icon);
		bbManager.setScanNotificationTitle(getResources().getString(R.string.beacon_bank_notification_title));
		bbManager.setScanNotificationMessage(getResources().getString(R.string.beacon_bank_notification_message));
		bbManager.setScanNotificationGroupKey("");

		// Below API 33 nothing has to be requested, so this is called here; from 33 on
		// SplashActivity calls it once the user answers the notification permission request.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			bbManager.createNotificationChannel("ValneRio サンプルアプリ");
		}
		// The channel this app's beacon notifications are posted on.
		NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
				"NOTIFICATION_CHANNEL_ID", NotificationManagerCompat.IMPORTANCE_HIGH).setName(getString(R.string.app_name)).build());

		broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

		// The FCM token is obtained asynchronously and handed to the SDK only on success; a
		// failure leaves no token registered.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> registerPushToken(token));
	}
}
