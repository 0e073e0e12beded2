package com.solneren.android.core;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.IOException;

/**
 * Music through one MediaPlayer, samples through a SoundPool. The engine names a sound either by
 * an absolute path (under the directories JAVA_GetDirs gave it) or by an asset name, which is
 * opened the way JAVA_FileOpenAsset opens assets, so it must be stored uncompressed.
 * Samples are known by the id load() returned; each plays on one stream at a time.
 */
public class PDSound {
    private static final String TAG = "#PDSound";
    private static final int MAX_STREAMS = 16;

    private PDMainActivity mActivity;
    private MediaPlayer mMusic = null;
    private float mMusicVolume = 1.0f;
    /**
     * Set when onPause stopped playing music, so onResume starts it again.
     */
    private boolean mMusicPausedByActivity = false;
    private SoundPool mSoundPool;
    private SparseArray<Sample> mSamples = new SparseArray<>();

    /**
     * SoundPool cannot tell whether a stream still plays, so each sample keeps its file's
     * duration and how long its stream has played.
     */
    private static class Sample {
        long durationMs;        // 0 when the file's duration could not be read
        int streamId;           // 0 when not started or stopped
        boolean loop;
        float rate = 1.0f;
        float pan;
        long playedMs;          // play time before the latest start or resume
        long resumedAt = -1;    // uptime of the latest start or resume; -1 while paused
        boolean pausedByActivity;
    }

    public PDSound(PDMainActivity activity) {
        mActivity = activity;
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
    }

    /**
     * Replaces the current music with the named file, prepared and ready to start. A file that
     * cannot be opened leaves no music.
     */
    public synchronized void prepareMusic(String name, boolean loop) {
        releaseMusic();
        mMusic = new MediaPlayer();
        try {
            if (name.startsWith("/")) {
                mMusic.setDataSource(name);
            } else {
                AssetFileDescriptor afd = mActivity.getAssets().openFd(name);
                mMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            mMusic.setLooping(loop);
            mMusic.setVolume(mMusicVolume, mMusicVolume);
            mMusic.prepare();
        } catch (IOException | RuntimeException e) {
            releaseMusic();
        }
    }

    public synchronized void startMusic() {
        mMusicPausedByActivity = false;
        if (mMusic != null)
            mMusic.start();
    }

    public synchronized void pauseMusic() {
        mMusicPausedByActivity = false;
        if (mMusic != null && mMusic.isPlaying())
            mMusic.pause();
    }

    /**
     * Stops the music and prepares it again, so a later startMusic plays it from the beginning.
     */
    public synchronized void stopMusic() {
        mMusicPausedByActivity = false;
        if (mMusic == null)
            return;
        try {
            mMusic.stop();
            mMusic.prepare();
        } catch (IOException | RuntimeException e) {
            releaseMusic();
        }
    }

    /**
     * Kept for music prepared later as well.
     */
    public synchronized void setVolume(float volume) {
        mMusicVolume = volume;
        if (mMusic != null)
            mMusic.setVolume(volume, volume);
    }

    private void releaseMusic() {
        if (mMusic != null)
            mMusic.release();
        mMusic = null;
        mMusicPausedByActivity = false;
    }

    /**
     * Returns the sample's id, or 0 if the file cannot be opened.
     */
    public synchronized int load(String name) {
        Sample sample = new Sample();
        int id;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (name.startsWith("/")) {
                id = mSoundPool.load(name, 1);
                retriever.setDataSource(name);
            } else {
                AssetFileDescriptor afd = mActivity.getAssets().openFd(name);
                id = mSoundPool.load(afd, 1);
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null)
                sample.durationMs = Long.parseLong(duration);
        } catch (IOException | RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
        if (id != 0)
            mSamples.put(id, sample);
        return id;
    }

    /**
     * loop != 0 repeats until stopped; pan runs from -1 (left) to 1 (right); rate 1 is normal
     * speed (SoundPool keeps it within 0.5 to 2). A stream the sample still had is stopped first.
     * Returns the SoundPool stream id, 0 if the sample is unknown or not ready.
     */
    public synchronized int playSample(int id, int loop, float volume, float pan, float rate) {
        Sample sample = mSamples.get(id);
        if (sample == null)
            return 0;
        if (sample.streamId != 0)
            mSoundPool.stop(sample.streamId);
        sample.loop = (loop != 0);
        sample.pan = pan;
        sample.rate = Math.max(0.5f, Math.min(2.0f, rate));
        sample.streamId = mSoundPool.play(id, left(volume, pan), right(volume, pan), 1, sample.loop ? -1 : 0, rate);
        sample.playedMs = 0;
        sample.resumedAt = SystemClock.uptimeMillis();
        sample.pausedByActivity = false;
        return sample.streamId;
    }

    public synchronized void pauseSample(int id) {
        Sample sample = mSamples.get(id);
        if (sample != null && sample.streamId != 0 && sample.resumedAt >= 0) {
            mSoundPool.pause(sample.streamId);
            sample.playedMs += SystemClock.uptimeMillis() - sample.resumedAt;
            sample.resumedAt = -1;
        }
    }

    public synchronized void resumeSample(int id) {
        Sample sample = mSamples.get(id);
        if (sample != null && sample.streamId != 0 && sample.resumedAt < 0) {
            mSoundPool.resume(sample.streamId);
            sample.resumedAt = SystemClock.uptimeMillis();
            sample.pausedByActivity = false;
        }
    }

    public synchronized void stopSample(int id) {
        Sample sample = mSamples.get(id);
        if (sample != null && sample.streamId != 0) {
            mSoundPool.stop(sample.streamId);
            sample.streamId = 0;
            sample.resumedAt = -1;
        }
    }

    /**
     * Stops and unloads the sample; its id is unknown afterwards.
     */
    public synchronized void delete(int id) {
        stopSample(id);
        mSamples.remove(id);
        mSoundPool.unload(id);
    }

    /**
     * 1 while the sample's stream is started and not paused: a looping stream until it is
     * stopped, else until the file's duration (at the playback rate) has been played. When the
     * duration could not be read, a stream counts as playing until it is stopped.
     */
    public synchronized int isPlayingSample(int id) {
        Sample sample = mSamples.get(id);
        if (sample == null || sample.streamId == 0 || sample.resumedAt < 0)
            return 0;
        if (sample.loop || sample.durationMs <= 0)
            return 1;
        long played = sample.playedMs + SystemClock.uptimeMillis() - sample.resumedAt;
        return (played * sample.rate < sample.durationMs) ? 1 : 0;
    }

    /**
     * Keeps the pan the sample was played with.
     */
    public synchronized void volumeSample(int id, float volume) {
        Sample sample = mSamples.get(id);
        if (sample != null && sample.streamId != 0)
            mSoundPool.setVolume(sample.streamId, left(volume, sample.pan), right(volume, sample.pan));
    }

    private static float left(float volume, float pan) {
        return pan > 0 ? volume * (1 - pan) : volume;
    }

    private static float right(float volume, float pan) {
        return pan < 0 ? volume * (1 + pan) : volume;
    }

    /**
     * Pauses playing music and samples while the activity is paused; onResume restarts only
     * those.
     */
    public synchronized void onPause() {
        if (mMusic != null && mMusic.isPlaying()) {
            mMusic.pause();
            mMusicPausedByActivity = true;
        }
        for (int i = 0; i < mSamples.size(); i++) {
            Sample sample = mSamples.valueAt(i);
            if (isPlayingSample(mSamples.keyAt(i)) != 0) {
                pauseSample(mSamples.keyAt(i));
                sample.pausedByActivity = true;
            }
        }
    }

    public synchronized void onResume() {
        if (mMusicPausedByActivity && mMusic != null)
            mMusic.start();
        mMusicPausedByActivity = false;
        for (int i = 0; i < mSamples.size(); i++) {
            if (mSamples.valueAt(i).pausedByActivity)
                resumeSample(mSamples.keyAt(i));
        }
    }
}
