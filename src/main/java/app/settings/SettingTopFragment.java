/*
 * Builds the settings menu, where each row opens either a fragment pushed onto a back stack or an
 * external system screen. URLs come from AppSetting.plist in the assets via SettingsLoader and are
 * read when a row is clicked. In-settings web pages go into setting_container and announce their
 * heading over a local broadcast. My Page and FAQ go into tab_container through the parent manager
 * instead.
 */
package app.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import app.mypage.MyPageFragment;

import app.web2.SettingsLoader;

import faq.FaqFragment;

import jp.apprelation.ozeki.R;

/**
 * 設定トップ画面を表示
 */
public class SettingTopFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.setting_top_fragment,container, false);
		try {
			// If the asset cannot be opened, the IOException skips every listener and the version
			// label below. The view is still returned, with rows that do nothing.
			final SettingsLoader settingsLoader = new SettingsLoader(getActivity().getAssets().open("AppSetting.plist"),getActivity().getWindow());

			LinearLayout myPageCfgLL = view.findViewById(R.id.settings_my_page_cfg_ll);
			myPageCfgLL.setOnClickListener(v -> openMyPage(v));


			// プッシュ通知
			LinearLayout settingsPushCfgLL = view.findViewById(R.id.settings_push_cfg_ll);
			settingsPushCfgLL.setOnClickListener(v -> openAppSettings(v));


			// FAQ
			LinearLayout settingsFaqCfgLL = view.findViewById(R.id.settings_faq_cfg_ll);
			settingsFaqCfgLL.setOnClickListener(v -> openFaq(v));

			// 利用規約
			LinearLayout settingsUsageCfgLL = view.findViewById(R.id.settings_usage_cfg_ll);
			settingsUsageCfgLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewFragment webViewFragment = (WebViewFragment) Fragment.instantiate(getActivity(), WebViewFragment.class.getName(), null);
					// The url field is set before commit, so WebViewFragment already has it when
					// its onCreateView loads the page.
					webViewFragment.url = settingsLoader.getConfigString("terms_of_service_url");
					FragmentTransaction tr = getFragmentManager().beginTransaction();
					// Using add keeps this menu under the web page, while the how-to-use row below
					// uses replace. Back undoes either transaction.
					tr.add(R.id.setting_container, webViewFragment);
					tr.addToBackStack("SETTING_BACKSTACK");
					tr.commit();
					// Receivers of BC_CHANGE_SETTING_TITLE get the heading to show in the "title"
					// extra.
					LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("BC_CHANGE_SETTING_TITLE").putExtra("title", "利用規約"));

				}
			});


			LinearLayout settingsPrivacyCfgLL = view.findViewById(R.id.settings_privacy_cfg_ll);
			settingsPrivacyCfgLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The privacy page opens in whatever app handles ACTION_VIEW for that URL, not
					// inside this screen.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(settingsLoader.getConfigString("privacy_policy_url")));
					startActivity(intent);
				}
			});


			// アプリの使い方
			LinearLayout howToUseLl = view.findViewById(R.id.settings_howtouse_cfg_ll);
			// With no how-to-use URL configured, the row is hidden instead of being left without a
			// click handler.
			if (settingsLoader.getHowToUseUrl() != null) {
				howToUseLl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WebViewFragment webViewFragment = (WebViewFragment) Fragment.instantiate(getActivity(), WebViewFragment.class.getName(), null);
						webViewFragment.url = settingsLoader.getHowToUseUrl();
						FragmentTransaction tr = getFragmentManager().beginTransaction();
						tr.replace(R.id.setting_container, webViewFragment);
						tr.addToBackStack("SETTING_BACKSTACK");
						tr.commit();

						LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("BC_CHANGE_SETTING_TITLE").putExtra("title","このアプリの使い方"));
					}
				});
			} else {
				howToUseLl.setVisibility(View.GONE);
			}

			// The label may be absent from the layout, in which case the version is simply not
			// shown.
			TextView version = view.findViewById(R.id.lblVersion);
			if (version != null) {
				try {
					//バージョン表示
					version.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed package lookup shows "unknown" instead of leaving the label blank.
					version.setText("unknown");
				}
			}


		} catch (IOException e) {
			e.printStackTrace();
		}


		return view;
	}

	/**
	 * マイページ画面を表示
	 */
	private void openMyPage(View view) {
		FragmentTransaction tr = getParentFragmentManager().beginTransaction();
		Fragment fragment = MyPageFragment.createInstance();
		// The fragment is added over the tab container via the parent manager, and the shared
		// back-stack name lets back return to this menu.
		tr.add(R.id.tab_container, fragment);
		tr.addToBackStack("SETTING_BACKSTACK");
		tr.commit();
	}

	/**
	 * アプリ設定画面を表示
	 */
	private void openAppSettings(View view) {
		// Opens the system app-details screen for this app's own package, using a package: URI.
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireActivity().getPackageName(), null));
		startActivity(intent);
	}

	/**
	 * FAQ画面を表示
	 */
	private void openFaq(View view) {
		FragmentTransaction tr = getParentFragmentManager().beginTransaction();
		Fragment fragment = FaqFragment.newInstance();
		tr.add(R.id.tab_container, fragment);
		tr.addToBackStack("SETTING_BACKSTACK");
		tr.commit();
	}

}
