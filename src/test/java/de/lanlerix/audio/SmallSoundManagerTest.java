/*
 * Builds a SmallSoundManager on the Robolectric audio manager and reaches its private soundPool by
 * reflection, so the test can report the horn as loaded. playHornSound must refuse until that load
 * callback has arrived and then play. It plays at the notification stream's volume scaled to the 0
 * to 1 range.
 */
package de.lanlerix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

import de.lanlerix.R;

/** The horn plays at notification volume once loaded. */
@RunWith(RobolectricTestRunner.class)
public class SmallSoundManagerTest {

    @Test
    public void hornPlaysOnceLoadedAtNotificationVolume() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        SmallSoundManager sounds = new SmallSoundManager(app, audio);
        SoundPool pool = ReflectionHelpers.getField(sounds, "soundPool");

        // Before the load callback the manager has nothing to play and reports false.
        assertFalse("not loaded yet", sounds.playHornSound());
        shadowOf(pool).notifyResourceLoaded(R.raw.horn, true);
        assertTrue(sounds.playHornSound());

        Playback horn = shadowOf(pool).getResourcePlaybacks(R.raw.horn).get(0);
        // Expected level is current over maximum; e.g. with a maximum of 7, 3f / 7 ≈ 0.4286 for
        // both channels.
        float volume = 3f / audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        assertEquals(volume, horn.leftVolume, 0.001f);
        assertEquals(volume, horn.rightVolume, 0.001f);
    }
}
