/*
 * Shows the preference screen built from R.xml.preferences and reacts to edits while the activity
 * is resumed. A change to the speech key either starts a text-to-speech availability check or
 * shuts the TTS facade down, and a change to any other key re-applies speech rate and pitch. The
 * change listener is added in onResume and removed in onPause. It is also detached briefly around
 * writes the activity makes itself, so those writes are not handled again as user edits. The
 * screen reports a view to analytics on start and finishes itself whenever it stops.
 */
package de.lanlerix.ui.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import de.lanlerix.R;
import de.lanlerix.audio.TTSFacade;
import de.lanlerix.ui.LanlerixApplication;

public class LanlerixPreferenceActivity extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "LanlerixPreferenceActivity";
	private SharedPreferences defaultPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set(Fields.SCREEN_NAME, "Preferences");
		easyTracker.send(MapBuilder.createAppView().build());
		// Paired with activityStop in onStop so analytics sees the screen's visible period.
		easyTracker.activityStart(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
		// Finishing on every stop means the screen is not kept in the back stack once it is
		// hidden, for example after pressing Home.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Registration lives only between onResume and onPause, so edits are handled only while
		// the screen is in the foreground.
		defaultPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LanlerixApplication app = (LanlerixApplication) getApplication();
		// Reports this class and whether its window has focus to the application, so the
		// application can track which screen is shown.
		app.updateLastDisplayedActivity(getClass(), hasFocus);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (TTSFacade.KEY_SPEECH.equals(key)) {
			TTSFacade facade = TTSFacade.getInstance(getApplicationContext());
			// A missing value reads as false and takes the shutdown branch.
			if (sharedPreferences.getBoolean(key, false)) {
				// keep speech off until the TTS check result arrives
				disableSpeech(sharedPreferences, facade);
				// The check's answer comes back in onActivityResult under the request code
				// TTS_RESULT.
				startActivityForResult(
						facade.getIntentToCheckIfSpeechIsPossible(), TTSFacade.TTS_RESULT);
			} else {
				facade.shutdown();
			}
		} else {
			TTSFacade facade = TTSFacade.getInstance(getApplicationContext());
			// Any key other than speech, including ones unrelated to speech, re-runs the rate and
			// pitch setup.
			facade.initSpeechRateAndPitch();
		}
	}

	/**
	 * The listener is removed while the facade writes the preferences, so the facade's change is
	 * not delivered back to onSharedPreferenceChanged. It is added again right after.
	 */
	private void disableSpeech(SharedPreferences sharedPreferences,
			TTSFacade facade) {
		defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
		facade.disableSpeechInPreferences(sharedPreferences);
		defaultPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code of the TTS check in onSharedPreferenceChanged.
		if (TTSFacade.TTS_RESULT == requestCode) {
			TTSFacade facade = TTSFacade.getInstance(getApplicationContext());
			Intent additionInstallRequiredIntent = facade
					.handleResultCode(resultCode);
			// A non-null intent is started for the user to act on, and speech stays disabled. A
			// null intent means speech is usable, so it is switched on in the preferences.
			if (additionInstallRequiredIntent != null) {
				startActivity(additionInstallRequiredIntent);
			} else {
				defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
				// This is guarded like disableSpeech, so switching speech on here does not start
				// another check.
				facade.enableSpeechInPreferences();
				defaultPrefs.registerOnSharedPreferenceChangeListener(this);
			}
		} else {
			// Any other request code is only logged.
			Log.i(TAG, "unexpected request code " + requestCode);
		}
	}
}
