/*
 * Loads a single horn sample into a SoundPool that plays on the music stream and allows up to ten
 * streams at once. The load listener records each sample id it hears about in a bit set, and a
 * sound plays only once its id is recorded there, scaled by the notification volume.
 */
package de.lanlerix.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import de.lanlerix.R;

import java.util.BitSet;

/**
 * Sound manager for small sounds like pling, horn, ...
 * 
 * played on STREAM_MUSIC.
 * 
 * the volume is notification volume.
 * 
 */
public class SmallSoundManager {

	boolean soundLoaded = false;

	private SoundPool soundPool;

	private AudioManager audioManager;

	private BitSet loadedSounds = new BitSet();

	private int hornSampleId;

	public SmallSoundManager(Context context, AudioManager audioManager) {
		this.audioManager = audioManager;
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// Runs asynchronously after load, so until it fires playSound returns false.
				SmallSoundManager.this.loadedSounds.set(sampleId);
			}
		});
		this.hornSampleId = soundPool
				.load(context, R.raw.horn, 1);
	}

	private boolean playSound(int sampleId) {
		float volFloat;
		float actualVolume;
		boolean success = false;
		if (loadedSounds.get(sampleId)) {
			actualVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			float maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			// SoundPool expects a volume between 0 and 1
			volFloat = maxVolume > 0 ? actualVolume / maxVolume : actualVolume;
			// Priority 1, loop 0 plays once, rate 1f is normal speed.
			soundPool.play(sampleId, volFloat, volFloat, 1, 0, 1f);
			success = true;
		}
		return success;
	}

	public boolean playHornSound() {
		return playSound(this.hornSampleId);
	}

}
