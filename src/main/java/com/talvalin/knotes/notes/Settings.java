/*
 * Preference screen that disables passcode-dependent entries until a passcode exists, and starts
 * or stops KnoteService as the quick-access box is toggled. It reports start and stop to Google
 * Analytics. On resume it routes through Splash when the app has woken up and app protection is
 * on.
 */
package com.talvalin.knotes.notes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		Boolean usePasscode = sharedPref.getBoolean("prefkey_use_passcode", false);
		// These three entries stay disabled until SetPasscode saves a first passcode and enables
		// them.
		if (!usePasscode) {
			findPreference("prefkey_forgot").setEnabled(false);
			findPreference("prefkey_remove_passcode").setEnabled(false);
			findPreference("prefkey_app_protection").setEnabled(false);
		}
		final CheckBoxPreference quickAccess = (CheckBoxPreference) findPreference("prefkey_quick_access");
		quickAccess.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The listener runs before the new value is stored, so isChecked still holds the
				// old state; unchecked means it is being checked, which starts the service.
				if (!quickAccess.isChecked()) {
					startService(new Intent(getBaseContext(), KnoteService.class));
				} else {
					stopService(new Intent(getBaseContext(), KnoteService.class));
				}
				return true;
			}
		});
		/* Google Analytics */
		ActivityStatus application = (ActivityStatus) getApplication();
		application.getTracker(ActivityStatus.TrackerName.APP_TRACKER);
		/* End Google Analytics */
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStatus application = (ActivityStatus) this.getApplication();
		// Splash is shown with RESUME_BACK_STATE set only when the application reports it woke up
		// and app protection is on.
		if (application.mAppWokeUp) {
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplication());
			Boolean use_passcode = preference.getBoolean("prefkey_app_protection", false);
			if (use_passcode) {
				Intent intent = new Intent(Settings.this, Splash.class);
				intent.putExtra("RESUME_BACK_STATE", true);
				this.startActivityForResult(intent, 1);
			}
		}
		// Pairs with startWaiting in onPause, marking this activity visible again on each resume.
		application.stopWaiting();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityStatus application = (ActivityStatus) this.getApplication();
		application.startWaiting();
	}

}
