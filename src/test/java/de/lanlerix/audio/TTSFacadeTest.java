/*
 * Each test starts from a fresh process with the speech preference on and gets the TTSFacade
 * singleton. Passing CHECK_VOICE_DATA_PASS to handleResultCode makes it create a TextToSpeech
 * engine, and the test then calls the engine's init listener by hand. Whether the default locale
 * was registered as available decides the outcome. If it was, the facade speaks. If not, it turns
 * speech off, shuts the engine down and shows a toast.
 */
package de.lanlerix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import de.lanlerix.AppRun;
import de.lanlerix.R;

/** With speech on and the voice check passed, the engine starts and speaks. */
@RunWith(RobolectricTestRunner.class)
public class TTSFacadeTest {

    private Application app;
    private SharedPreferences settings;
    private TTSFacade facade;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the facade sees speech enabled when it reads the
        // setting.
        settings.edit().putBoolean("speech", true).commit();
        facade = TTSFacade.getInstance(app);
    }

    @Test
    public void engineSpeaksQueuedOnceItHasChosenTheLanguage() {
        // Only this test registers the default locale; without it the language counts as
        // unsupported, as the next test relies on.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        assertNull(facade.handleResultCode(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // Speech requested before onInit reaches no engine call, so nothing is recorded as spoken.
        facade.speak("too early");
        assertNull(shadowOf(engine).getLastSpokenText());

        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        facade.speak("In 200 m turn left");
        assertEquals("In 200 m turn left", shadowOf(engine).getLastSpokenText());
        // QUEUE_ADD appends utterances after any still playing instead of flushing them.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine).getQueueMode());
    }

    @Test
    public void unsupportedLanguageTurnsSpeechOffWithAMessage() {
        facade.handleResultCode(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The default passed here is true, so reading false proves the facade wrote the setting
        // off.
        assertFalse(settings.getBoolean("speech", true));
        assertTrue(shadowOf(engine).isShutdown());
        assertEquals(app.getString(R.string.error_msg_tts_lang_not_supported), ShadowToast.getTextOfLatestToast());
        // After shutdown, speak sends nothing to the engine.
        facade.speak("nothing");
        assertNull(shadowOf(engine).getLastSpokenText());
    }
}
