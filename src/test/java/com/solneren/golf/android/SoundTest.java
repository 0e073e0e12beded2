/*
 * Drives music and sample playback through the engine's native-method bridge under Robolectric and
 * checks the results on Android's shadowed media classes. The music test records each MediaPlayer
 * as it is created, so the newest entry is the player made by the latest prepare. The samples test
 * uses the shadowed metadata retriever to give each sample a duration. It then moves the shadowed
 * system clock forward to see when a sample stops counting as playing. Both tests drive the
 * activity's pause and resume through its controller, and `file()` creates the real files the
 * engine is given.
 */
package com.solneren.golf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.solneren.android.core.PDNativeMethods;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Music and samples as the engine drives them, paused with the activity. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /** Prepare, start, pause, stop and volume; the activity's pause pauses only music that plays. */
    @Test
    public void music() throws IOException {
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source reports a 5000 ms duration with no preparation delay, so preparing the
        // files written by `file()` succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Each created player is appended, so `players.get(players.size() - 1)` is the player
        // built by the most recent prepare.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<Golf> app = Launch.app();
        PDNativeMethods nm = app.get().getNativeMethods();

        nm.JAVA_MusicVolume(0.5f);
        // With 1 as the second argument the prepared player is expected to loop.
        nm.JAVA_MusicPrepare(file(app.get(), "song.ogg"), 1);
        MediaPlayer music = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(music).getState());
        assertTrue(music.isLooping());
        assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);
        nm.JAVA_MusicStart();
        assertTrue(music.isPlaying());
        // The activity's pause stops a player that is playing, and its resume starts it again.
        app.pause();
        assertFalse(music.isPlaying());
        app.resume();
        assertTrue(music.isPlaying());
        nm.JAVA_MusicVolume(0.25f);
        assertEquals(0.25f, shadowOf(music).getLeftVolume(), 0);
        assertEquals(0.25f, shadowOf(music).getRightVolume(), 0);

        // Music the engine paused stays paused through the activity's pause and resume.
        nm.JAVA_MusicPause();
        app.pause().resume();
        assertFalse(music.isPlaying());
        nm.JAVA_MusicStart();
        nm.JAVA_MusicStop();
        // After stop the player is expected in PREPARED, not STOPPED.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(music).getState());
        assertFalse(music.isPlaying());

        // New music releases the old; music that cannot be opened leaves none to start.
        String broken = file(app.get(), "broken.ogg");
        // Makes setting this path as a data source throw, so the next prepare fails partway.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
        nm.JAVA_MusicPrepare(broken, 0);
        // Preparing the new music released the previous player, even though the new one failed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        MediaPlayer failed = players.get(players.size() - 1);
        // The player created for the unreadable file is released as well, leaving no player for
        // the calls below.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
        // Start, stop and the activity's pause and resume must then do nothing, and none may start
        // the released player.
        nm.JAVA_MusicStart();
        nm.JAVA_MusicStop();
        app.pause().resume();
        assertFalse(failed.isPlaying());
    }

    /** A sample plays for its duration, pauses and resumes, loops until stopped, and is gone once deleted. */
    @Test
    public void samples() throws IOException {
        ActivityController<Golf> app = Launch.app();
        PDNativeMethods nm = app.get().getNativeMethods();
        String hit = file(app.get(), "hit.wav");
        // The shadow retriever reports 500 ms for hit.wav, the length the timing checks below rely
        // on.
        ShadowMediaMetadataRetriever.addMetadata(hit, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        int id = nm.JAVA_SampleLoad(hit);
        assertNotEquals(0, id);

        assertNotEquals(0, nm.JAVA_SamplePlay(id, 0, 0.8f, 0.5f, 1));
        assertEquals(1, nm.JAVA_SampleIsPlaying(id));
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        nm.JAVA_SamplePause(id);
        assertEquals(0, nm.JAVA_SampleIsPlaying(id));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        nm.JAVA_SampleUnPause(id);
        assertEquals(1, nm.JAVA_SampleIsPlaying(id));
        nm.JAVA_SampleVolume(id, 0.4f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        // 300 ms played before the pause plus 250 ms after it gives 550 ms, past the 500 ms
        // duration, so the sample is over; the 1000 ms spent paused did not count.
        assertEquals(0, nm.JAVA_SampleIsPlaying(id));

        assertNotEquals(0, nm.JAVA_SamplePlay(id, 1, 1, -0.5f, 1));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // A looping sample still plays after 1000 ms, twice its duration.
        assertEquals(1, nm.JAVA_SampleIsPlaying(id));
        app.pause();
        assertEquals(0, nm.JAVA_SampleIsPlaying(id));
        app.resume();
        assertEquals(1, nm.JAVA_SampleIsPlaying(id));
        // One the engine paused stays paused through the activity's pause and resume.
        nm.JAVA_SamplePause(id);
        app.pause().resume();
        assertEquals(0, nm.JAVA_SampleIsPlaying(id));
        nm.JAVA_SampleUnPause(id);
        nm.JAVA_SampleStop(id);
        assertEquals(0, nm.JAVA_SampleIsPlaying(id));
        // Once stopped, unpausing does not bring the sample back.
        nm.JAVA_SampleUnPause(id);
        assertEquals(0, nm.JAVA_SampleIsPlaying(id));

        // Volume and pan reach the pool as left and right volumes; looping repeats for ever.
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(nm, "mSound"), "mSoundPool");
        List<ShadowSoundPool.Playback> played = shadowOf(pool).getPathPlaybacks(hit);
        // Volume 0.8 with pan 0.5 is recorded as left 0.4 and right 0.8, and loop 0 stays 0; the
        // later `JAVA_SampleVolume(id, 0.4f)` does not change the recorded call.
        assertEquals(new ShadowSoundPool.Playback(id, 0.4f, 0.8f, 1, 0, 1), played.get(0));
        // Volume 1 with pan -0.5 is recorded as left 1 and right 0.5, and loop 1 reaches the pool
        // as -1.
        assertEquals(new ShadowSoundPool.Playback(id, 1, 0.5f, 1, -1, 1), played.get(1));

        nm.JAVA_SampleDelete(id);
        // After deletion the id is unknown: play returns 0 and nothing counts as playing.
        assertEquals(0, nm.JAVA_SamplePlay(id, 0, 1, 0, 1));
        assertEquals(0, nm.JAVA_SampleIsPlaying(id));

        String broken = file(app.get(), "broken.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        // The retriever throws for this path, and the load reports it by returning 0.
        assertEquals(0, nm.JAVA_SampleLoad(broken));
    }

    /**
     * Writes 64 zero bytes under the app's files directory so the path exists; durations and
     * failures come from the shadows, not the bytes.
     */
    private static String file(Golf golf, String name) throws IOException {
        File file = new File(golf.getFilesDir(), name);
        Files.write(file.toPath(), new byte[64]);
        return file.getPath();
    }
}
