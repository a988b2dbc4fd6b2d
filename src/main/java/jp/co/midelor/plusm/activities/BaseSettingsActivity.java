/*
 * Lets subclass activities build a SettingsLoader from the AppSetting.plist asset and their
 * window; loadSettings resets settings to null first, so after any failure it stays null and the
 * failure is only logged.
 */
package jp.co.midelor.plusm.activities;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import app.web2.SettingsLoader;

public class BaseSettingsActivity extends AppCompatActivity {

	protected String logTag = "tag";

	protected SettingsLoader settings;

	protected void loadSettings(){
		settings = null;
		try {
			getAssets().list(".");
			settings = new SettingsLoader(getAssets().open("AppSetting.plist"), getWindow());
		} catch (IOException e) {
			Log.d("tag", e.toString());
		}catch(Exception ex) {
			Log.d("tag", ex.toString());
		}finally {
			if(settings == null)
				Log.d("tag", "Setting file read failed");
		}
	}

}
