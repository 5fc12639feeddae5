/*
 * Lazily created singleton around a one-stream SoundPool. The constructor starts loading the tone,
 * the load listener records success and plays any request made while loading, and play either
 * plays at once or leaves the request to the listener. Both sides synchronize on the instance, so
 * a play() cannot slip between the load check and the flag.
 */
package com.android.rcc.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.realsil.android.keepband.R;

/**
 * Plays the alert tone (R.raw.lost). The tone loads once; a play() asked for before it has loaded
 * plays as soon as loading completes.
 */
public class SoundPoolUtil {

    private static SoundPoolUtil sInstance;

    private final SoundPool mSoundPool;
    private final int mSoundId;
    private boolean mLoaded;
    private boolean mPlayWhenLoaded;

    public static synchronized SoundPoolUtil getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the singleton from holding on to the caller's
            // activity.
            sInstance = new SoundPoolUtil(context.getApplicationContext());
        }
        return sInstance;
    }

    private SoundPoolUtil(Context context) {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                synchronized (SoundPoolUtil.this) {
                    // Status 0 means the load succeeded. On failure mLoaded stays false, so later
                    // play() calls only set the flag.
                    mLoaded = status == 0;
                    if (mLoaded && mPlayWhenLoaded) {
                        mPlayWhenLoaded = false;
                        play();
                    }
                }
            }
        });
        mSoundId = mSoundPool.load(context, R.raw.lost, 1);
    }

    public synchronized void play() {
        if (mLoaded) {
            mSoundPool.play(mSoundId, 1, 1, 0, 0, 1);
        } else {
            mPlayWhenLoaded = true;
        }
    }
}
