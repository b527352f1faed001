/*
 * Tests the settings screen. Each test starts from a fresh process with the activity built and
 * resumed, and reads the default shared preferences the screen writes. Switching speech on starts
 * the TTS data check and keeps "speech" false until a result comes back: a pass stores true and
 * creates the engine, while a fail asks to install voice data. The last test checks that changes
 * made while the screen is paused get no response.
 */
package de.lanlerix.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.AppRun;

/** The settings screen; turning speech on runs the speech check, rate and pitch apply. */
@RunWith(RobolectricTestRunner.class)
public class LanlerixPreferenceActivityTest {

    /**
     * The controller is kept so a test can drive the lifecycle, as the pause test does.
     */
    private ActivityController<LanlerixPreferenceActivity> controller;
    private LanlerixPreferenceActivity screen;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        // The process is reset by a direct call here, before the activity is built, instead of
        // through a rule.
        AppRun.freshProcess();
        // setup() takes the activity through create, start and resume, so the screen is in the
        // resumed state the tests rely on.
        controller = Robolectric.buildActivity(LanlerixPreferenceActivity.class).setup();
        screen = controller.get();
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tickingSpeechRunsTheCheckThenStartsTheEngineAndTheRateApplies() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ListView list = screen.getListView();
        // getView builds the row at position 0 so that the click goes through the list's own item
        // handling.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Idling runs whatever the click posted to the main looper before the assertions look at
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse("speech stays off until the check passes", settings.getBoolean("speech", true));
        IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // The check must be started for result with request code 100.
        assertEquals(100, check.requestCode);

        // A passing result switches "speech" on and creates the engine.
        shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        assertTrue(settings.getBoolean("speech", false));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The engine takes the device's default language, made available by
        // addLanguageAvailability at the start of the test.
        assertEquals(Locale.getDefault(), shadowOf(engine).getCurrentLanguage());

        ((ListPreference) screen.findPreference("speech_rate")).setValue("1.5");
        shadowOf(Looper.getMainLooper()).idle();
        // The rate is read from the engine's private mParams bundle: the value "1.5" is stored
        // there as 1.5 × 100 = 150.
        Bundle engineParams = ReflectionHelpers.getField(engine, "mParams");
        assertEquals(150, ((Number) engineParams.get(TextToSpeech.Engine.KEY_PARAM_RATE)).intValue());

        // A second click on the same row unticks speech.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("unticking shuts the engine down", shadowOf(engine).isShutdown());
    }

    @Test
    public void failedCheckAsksToInstallVoiceDataAndSpeechStaysOff() throws Exception {
        // The preference is written directly rather than through a click; the screen still reacts
        // by starting the check.
        settings.edit().putBoolean("speech", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();

        shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());

        // A failed check starts ACTION_INSTALL_TTS_DATA and leaves "speech" false.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(settings.getBoolean("speech", true));
    }

    @Test
    public void changesWhileTheScreenIsPausedAreNotHandled() throws Exception {
        // After pause the same commit starts no check, and nothing sets the value back to false.
        controller.pause();
        settings.edit().putBoolean("speech", true).commit();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(settings.getBoolean("speech", false));
    }
}
