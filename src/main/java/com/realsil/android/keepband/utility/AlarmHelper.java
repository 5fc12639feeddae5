/*
 * Plays the lost-device alarm. Each call creates the shared SoundPool and AudioManager if needed,
 * shows a long toast when the music stream is below half volume, and loads the lost sound. Unless
 * a round is already playing, it then starts a thread that plays the sound four times, three
 * seconds apart. The static isLostSounding flag keeps overlapping calls from starting a second
 * round.
 */
package com.realsil.android.keepband.utility;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.Toast;

import com.realsil.android.keepband.R;

/**
 * 提示音播放类，播放丢失提示音用
 */
public class AlarmHelper {
	private static SoundPool soundPool;
	private static AudioManager mgr;
	static boolean isLostSounding;
	static MediaPlayer shootMP;

	/**
	 * soundpool初始化
	 */
	private static void initSoundPool(Context context) {
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * 播放丢失提示音
	 */
	public static void lostSound(Context context) {
		// Created only on the first call; later calls reuse the same pool and manager.
		if (soundPool == null)
			initSoundPool(context);

		// 当音量低于50%时，给出提示
		if (mgr != null) {
			float curVol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVol = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Example: volume 6 of 15 gives 0.4, so the toast is shown.
			if ((curVol / maxVol) < (float) 0.5)
				Toast.makeText(context, context.getResources().getString(R.string.alarm_helper_lost_text), Toast.LENGTH_LONG).show();
		}

		soundPool.load(context, R.raw.lost, 1);
		if (!isLostSounding) {
			isLostSounding = true;

			(new Thread(new Runnable() {
				@Override
				public void run() {
					// i runs 0 to 3, so there are four plays over about 12 seconds.
					for (char i = 0; i <= 3; i++) {
						soundPool.play(1, 1, 1, 0, 0, 1);
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					isLostSounding = false;
				}
			})).start();
		}
	}

}
