/*
 * Gates the app's start: it gives the beacon manager a stored device id, saves the advertising id
 * in the background, and reads a beacon push's URL from the launch intent. It then takes the user
 * through location permission, terms of use and, on API 33+, notification permission before
 * opening MainActivity. Control moves through callbacks. The location explainer's onConfirm
 * requests location, and that request's result asks for terms. The terms-agreed broadcast, caught
 * by CallbackReceiver, calls openMain. openMain may turn aside into the notification request,
 * whose result calls it again with pushNotificationUri. pushNotificationUri and optInClosed carry
 * state between these steps.
 */
package jp.co.midelor.plusm.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.apprelation.ozeki.R;
import jp.valnerio.manager.BbManager;
import jp.co.midelor.plusm.utils.AnalyticsApplication;

import app.usergroup.BeaconContent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import device.IdentifierType;
import beacon.BeaconActionType;
import dialog.LocationInfoDialog;
import app.web2.AnalyticsLogger;
import app.web2.DialogDismissListener;

public class SplashActivity extends AppCompatActivity implements DialogDismissListener, LocationInfoDialog.LocationInfoDialogListener{

	private BbManager bbManager = null;
	private CallbackReceiver callbackReceiver = null;
	private LocalBroadcastManager broadcastManager = null;
	/** Set once the terms are agreed in this run: MainActivity then opens with the opt-in close action. */
	private boolean optInClosed = false;
	/** The URL of the tapped beacon push, read once per tap (in onCreate or onNewIntent). */
	private Uri pushNotificationUri = null;

	/**
	 * Starts MainActivity only when no notification permission request is due. Otherwise it sends
	 * that request and returns, and the result (code 1111) calls this method again. CLEAR_TOP
	 * closes any activities above an existing MainActivity in the task, the uri (possibly null)
	 * becomes the intent data, and finish() takes the splash off the back stack.
	 */
	private void openMain(Uri uri) {
		if (shouldRequestNotificationPermission()) {
			requestNotificationPermission();
			return;
		}

		Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("launchFrom", "splash")
				.setData(uri);
		if (optInClosed) {
			intent.setAction("ACTION_OPTIN_CLOSE");
		}
		startActivity(intent);
		finish();
	}

	/**
	 *  初期化されたdeviceIdセットする。
	 */
	private void registerDeviceId() {
		// The UUID is made only when nothing, or an empty string, is stored in the private
		// "preferences" file, so every later launch passes the same id to setExtraInfo.
		SharedPreferences preferences = getApplicationContext().getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);
		String deviceId = preferences.getString(IdentifierType.DEVICE_ID.toString(), "");
		if (deviceId.isEmpty()) {
			deviceId = UUID.randomUUID().toString();
			preferences.edit().putString(IdentifierType.DEVICE_ID.toString(), deviceId).apply();
		}
		bbManager.setExtraInfo(deviceId, "");
	}

	/**
	 * 通知権限の要求が必要かどうかを判定します。
	 *
	 * Android 33+ のときのみ POST_NOTIFICATIONS が必要です。
	 * @return 要求が必要なら:true それ以外:false
	 * */
	private boolean shouldRequestNotificationPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return false;
		}

		// When the permission is not granted, the answer rests on
		// shouldShowRequestPermissionRationale. It is false both before the first request and
		// after a permanent denial, so the request is made in those cases and skipped after a
		// single denial.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		// 一度拒否されている場合は再要求しない
		return !shouldShowRequestPermissionRationale(
				Manifest.permission.POST_NOTIFICATIONS);
	}

	/**
	 * 位置情報アクセスの許可ダイアログを出す前に、説明ダイアログを表示します。
	 */
	private void showLocationInfoDialog(){
		LocationInfoDialog dialog = new LocationInfoDialog();
		dialog.show(getSupportFragmentManager(), "LocationInfoDialog");
	}

	/**
	 * Reads the extras that AnalyticsApplication puts on a beacon notification: BB_BeaconID (0 if
	 * absent) and a parcelled BeaconContent. It returns the content URL to open. It returns null
	 * when the extras are null, when BB_Content is missing or of another type, or when the URL is
	 * empty; only the empty-URL case has a side effect.
	 */
	private Uri parseBeaconIntent(Bundle extras) {
		if (extras == null) return null;

		long beaconId = extras.getLong("BB_BeaconID", 0);
		Object object = extras.getParcelable("BB_Content");
		if (!(object instanceof BeaconContent)) return null;

		BeaconContent content = (BeaconContent) object;
		// Content without a URL is shown (and its VIEW logged) by the SDK; the app opens without a link.
		if (content.getUrl().isEmpty()) {
			bbManager.showLocalContent(extras);
			return null;
		}

		// Reports the VIEW action, once per tap.
		bbManager.registerContentLog(
				content.getId(),
				BeaconActionType.VIEW,
				beaconId,
				content.getGroupId(),
				content.getUserGroupId()
		);
		return Uri.parse(content.getUrl());
	}

	/**
	 * 通知権限の許可ダイアログ表示を要求します。
	 */
	private void requestNotificationPermission() {
		// The request code 1111 is how onRequestPermissionsResult tells this request apart from
		// the location request, which uses code 1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;

		ActivityCompat.requestPermissions(
				this,
				new String[]{ Manifest.permission.POST_NOTIFICATIONS },
				1111 // requestCode
		);
	}


	/**
	 * Requests fine location, plus BLUETOOTH_SCAN on API 31+, under code 1. The
	 * permissionRequested flag is saved before the system dialog appears, so onCreate shows the
	 * explainer at most once, whatever the user answers.
	 */
	private void requestLocationPermissions() {
		List<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions.add(Manifest.permission.BLUETOOTH_SCAN);
		}

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean("permissionRequested", true)
				.apply();

		ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
	}

	/**
	 * Listens for the local broadcast that AnalyticsApplication.onBeaconError sends when the SDK
	 * reports the terms as agreed; onDestroy removes the receiver.
	 */
	private void registerBeaconCallback() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.bb.callback");
		callbackReceiver = new CallbackReceiver();
		broadcastManager.registerReceiver(callbackReceiver, filter);
	}

	/**
	 * The system location dialog appears only after the user confirms the LocationInfoDialog
	 * explainer.
	 */
	@Override
	public void onConfirm(@NonNull androidx.fragment.app.DialogFragment dialog) {
		requestLocationPermissions();
	}

	public void logScreenView(Activity activity, String screenName) {
		AnalyticsLogger.setScreenName(this, activity, screenName );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which the window rejects once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //タイトルを非表示
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		// ビーコンインスタンス取得
		bbManager = BbManager.getOrCreate(getApplicationContext());
		broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

		// Both helpers use bbManager and broadcastManager, so they must run after those two are
		// assigned above.
		registerDeviceId();
		registerBeaconCallback();

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit()
				.remove("url_uuid")
				.apply();

		AnalyticsApplication.sendScreenView(getApplicationContext(), "スプラッシュ画面");
        logScreenView(this,"スプラッシュ画面");
		// AD ID 取得
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// getAdvertisingIdInfo blocks and may not run on the main thread, hence the
					// worker thread. The id is saved under "adid" only when it is non-empty; Play
					// Services failures are only printed.
					AdvertisingIdClient.Info advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					String adId = advertisingId.getId();
					Log.d("tag", "Android AD ID取得="+adId);
					if(adId != null && adId.length() != 0) {
						// AD IDを保存
						PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext())
								.edit()
								.putString("adid", adId)
								.apply();
						Log.d("tag", "ignore hyphen Android AD ID取得="+adId.replace("-",""));
					}

				} catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IllegalStateException | IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

		// プッシュ通知から起動時のUrl Uriを保持
		pushNotificationUri = parseBeaconIntent(this.getIntent().getExtras());

		// Three-way start. On the first launch without fine location, the explainer is shown.
		// Otherwise, if the terms are not agreed, the SDK's terms flow runs and resumes through
		// CallbackReceiver. Otherwise MainActivity opens directly. For example, a user who granted
		// location in system settings before ever seeing the explainer goes straight to the terms
		// step.
		if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("permissionRequested", false)
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			showLocationInfoDialog();

		} else if (!bbManager.isTermsAgreed()) {
			bbManager.confirmTermsOfUse(false, false, true, null);

		} else {
			// 既に同意済みの場合、アプリを起動
			openMain(pushNotificationUri);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the app-wide LocalBroadcastManager from keeping a reference to this
		// destroyed activity's receiver.
		if (callbackReceiver != null) {
			broadcastManager.unregisterReceiver(callbackReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// A later beacon push that reaches this activity is read here and opened by
		// onRequestPermissionsResult.
		setIntent(intent);
		pushNotificationUri = parseBeaconIntent(intent.getExtras());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// grantResults are never read, so both a grant and a denial of location lead on to the
		// same terms step.
		if (requestCode != 1111) {
			// 位置情報の許可が求められた時は、そのまま利用規約同意ダイアログへ。
			bbManager.confirmTermsOfUse(false, false, true, null);
			return;
		}

		// The SDK's channel is created whatever the answer.
		bbManager.createNotificationChannel("ValneRio サンプルアプリ");

		// 位置情報の許可が求められないので利用規約同意画面は出ず、直接アプリ本体を開く
		openMain(pushNotificationUri);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("tag", "splash resume");
	}

	/**
	 * Acts only on the action.bb.callback action with the bb.event.terms.agree code, and ignores
	 * every other intent. On agreement it opens MainActivity with a null URI rather than
	 * pushNotificationUri, and sets optInClosed so the intent gets the opt-in close action.
	 */
	private class CallbackReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null || !action.equals("action.bb.callback")) {
				return;
			}

			String id = intent.getStringExtra("bb.event.code");
			if (id == null) {
				return;
			}

			if ("bb.event.terms.agree".equals(id)) {
				optInClosed = true;
				openMain(null);
			}

		}
	}
}
