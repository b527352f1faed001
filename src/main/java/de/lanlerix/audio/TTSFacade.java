/*
 * Wraps one shared TextToSpeech engine whose use is governed by shared preferences. A caller
 * starts the intent from getIntentToCheckIfSpeechIsPossible for a result, passes the result code
 * to handleResultCode, and starts the returned install intent when it is non-null. A passing check
 * creates the engine asynchronously, and onInit then picks a locale from the device default,
 * applies rate and pitch, and enables speaking. Missing or unsupported language data shows a
 * toast, turns the preference off and shuts the engine down.
 */
package de.lanlerix.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import de.lanlerix.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Use the {@link TTSFacade} for text to speech.
 * 
 * It is fully aware of preferences.
 * 
 */
public class TTSFacade implements TextToSpeech.OnInitListener {

	public static final String KEY_SPEECH = "speech";

	public static final String KEY_SPEECH_PITCH = "speech_pitch";

	public static final String KEY_SPEECH_RATE = "speech_rate";

	private static final String TAG = "TTSFacade";

	public static final int TTS_RESULT = 100;

	private static TTSFacade INSTANCE;

	/**
	 * Lazily creates one instance per process; the context given on the first call is kept and
	 * later contexts are ignored.
	 */
	public static TTSFacade getInstance(final Context context) {
		if (INSTANCE == null) {
			synchronized (TTSFacade.class) {
				if (INSTANCE == null) {
					INSTANCE = new TTSFacade(context);
				}
			}
		}
		return INSTANCE;
	}

	private TextToSpeech tts;

	private final Context context;

	/**
	 * Set only by a successful onInit and cleared by shutdown, so speak silently drops text before
	 * the engine is ready or after it is stopped.
	 */
	private boolean speechEnabled;

	private TTSFacade(final Context context) {
		this.context = context;
	}

	public boolean isSpeechEnabledInPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_SPEECH, false);
	}

	public void enableSpeechInPreferences() {
		final SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean(KEY_SPEECH, true);
		editor.commit();
	}

	public void disableSpeechInPreferences(final SharedPreferences p) {
		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean(KEY_SPEECH, false);
		editor.commit();
	}

	/**
	 * switches speech off and shuts down
	 */
	public void disableSpeech() {
		disableSpeechInPreferences(PreferenceManager
				.getDefaultSharedPreferences(context));
		shutdown();
	}

	/**
	 * Stop tts engine and release memory.
	 */
	public void shutdown() {
		// Clearing the flag and nulling tts make repeated shutdowns harmless and turn a later
		// onInit into a no-op.
		speechEnabled = false;
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		tts = null;
	}

	@Override
	public void onInit(final int status) {
		if (tts != null) {
			Locale chosenLocale = null; // to be chosen from obtained
			// android languages
			Locale ttsLocale = Locale.getDefault();
			int code = tts.isLanguageAvailable(ttsLocale);

			// Picks the most specific locale the engine supports, e.g. default de_DE with only
			// German available becomes "de", with country support "de_DE".
			switch (code) {
			case TextToSpeech.LANG_AVAILABLE:
				chosenLocale = new Locale(ttsLocale.getLanguage());
				break;
			case TextToSpeech.LANG_MISSING_DATA:
				Toast.makeText(
						context,
						context.getString(R.string.error_msg_tts_lang_missing_data),
						Toast.LENGTH_LONG).show();
				this.disableSpeech();
				return;
			case TextToSpeech.LANG_NOT_SUPPORTED:
				Toast.makeText(
						context,
						context.getString(R.string.error_msg_tts_lang_not_supported),
						Toast.LENGTH_LONG).show();
				this.disableSpeech();
				return;
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				chosenLocale = new Locale(ttsLocale.getLanguage(),
						ttsLocale.getCountry());
				break;
			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
				chosenLocale = ttsLocale;
				break;
			// Any other availability code throws; status appears only in the message and is not
			// otherwise checked.
			default:
				throw new IllegalArgumentException("unknown code " + code
						+ " status " + status);
			}
			tts.setLanguage(chosenLocale);
			speechEnabled = true;
			initSpeechRateAndPitch();
			Log.i(TAG, "tts choosing locale: " + chosenLocale);
		}
	}

	/**
	 * Rate and pitch are stored as strings and parsed here, e.g. "1.5" becomes 1.5f; a non-numeric
	 * value throws NumberFormatException. Needs tts to be non-null.
	 */
	public void initSpeechRateAndPitch() {
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		tts.setSpeechRate(Float.valueOf(sharedPrefs.getString(KEY_SPEECH_RATE,
				"1")));
		tts.setPitch(Float.valueOf(sharedPrefs.getString(KEY_SPEECH_PITCH, "1")));
	}

	/**
	 * @return {@link Intent} that by forwarded to
	 *         {@link android.app.Activity#startActivityForResult(Intent, int)}, so the
	 *         result contains the status code and {@link #handleResultCode(int)}
	 *         can handle it.
	 */
	public Intent getIntentToCheckIfSpeechIsPossible() {
		return new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	}

	/**
	 * Returns null when voice data passed, otherwise an intent the caller should start to install
	 * the data.
	 */
	public Intent handleResultCode(final int resultCode) {
		Intent returnVal = null;
		// speech reported back its status
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			// tts engine starts up asynchron no chance to waiting quickly here
			tts = new TextToSpeech(context, this);
		} else {
			returnVal = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		}
		return returnVal;
	}

	public void speak(final String text) {
		if (speechEnabled) {
			Log.i(TAG, text);

			// use streamtype 2 - ring
			HashMap<String, String> params = new HashMap<String, String>();
			// The stream type is passed as its number in string form, here the ring stream.
			params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(AudioManager.STREAM_RING));
			// QUEUE_ADD appends after any utterance still playing instead of interrupting it.
			tts.speak(text, TextToSpeech.QUEUE_ADD, params);
		}
	}
}
