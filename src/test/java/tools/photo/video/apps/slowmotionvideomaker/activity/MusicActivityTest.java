/*
 * Exercises the music screen, reached through SaveActivity's music button. Songs serves one
 * generated 6 s sine tone as the media store, ShadowMediaPlayer and ShadowMediaMetadataRetriever
 * are told the copy at VideoMotion/audio/audio.mp3 lasts 6000 ms, and each player created is
 * recorded. One test saves a 3 s clip with an MP3 and then an AAC song, expecting an h264 output
 * in VideoMotion/video with the song's codec and the temporary files gone; the other walks the
 * permission request, the no-song toast and closing, which must keep the clip and release the
 * player.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    /** The host's media store: one song, with the columns MusicActivity asks for. */
    public static class Songs extends ContentProvider {
        /**
         * Set by song() before the screen queries; query() reads them.
         */
        static String path, name;

        public boolean onCreate() { return true; }

        public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
            // Builds one row in the caller's column order: known columns get values and others
            // null, e.g. projection {DISPLAY_NAME, TITLE} yields {name, null}.
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            List<String> cols = Arrays.asList(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM);
            List<Object> values = Arrays.asList(1, path, name, 7, "Tones");
            for (int i = 0; i < row.length; i++) {
                // indexOf gives -1 for a column outside the five known ones.
                int k = cols.indexOf(projection[i]);
                row[i] = k < 0 ? null : values.get(k);
            }
            c.addRow(row);
            return c;
        }

        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final File dir = Environment.getExternalStorageDirectory();
    /**
     * Where the picked song ends up; it must exist after picking and be gone after a save or a
     * close.
     */
    private final File copy = new File(dir, "VideoMotion/audio/audio.mp3");
    private File clip;
    /**
     * Every MediaPlayer created during the test, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so the test can drive the screen through pause, stop and destroy.
     */
    private ActivityController<MusicActivity> screen;

    /** Makes the store's song, 6 s long, with the given audio encoder. */
    private void song(String encoder, String name) throws Exception {
        File song = new File(dir, "Music/" + name);
        song.getParentFile().mkdirs();
        // A 660 Hz sine for 6 s, encoded with the given encoder; -y replaces an earlier song of
        // the same name.
        TestMedia.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=660:duration=6",
                "-c:a", encoder, song.getPath());
        Songs.path = song.getPath();
        Songs.name = name;
    }

    @Before
    public void songAndClip() throws Exception {
        song("libmp3lame", "tone.mp3");
        // "media" is the media store's authority, so the screen's audio query reaches Songs.
        Robolectric.setupContentProvider(Songs.class, "media");
        // as on a device, a call in the wrong state (start() before a song) reports an error
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        // MediaInfo gives the copy a 6000 ms duration and no preparation delay, matching the 6 s
        // song.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        // The retriever reports the copy's duration as a string of milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        // A 3 s clip; the saved video must keep this length.
        clip = TestMedia.clip(new File(dir, "My clips/in.mp4"), 3, true);
    }

    /** Opens the screen as SaveActivity's music button does. */
    private MusicActivity open() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class).putExtra("VideoPath", clip.getPath());
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, in).setup().get();
        save.findViewById(R.id.video_music).performClick();
        // The controller is kept for the lifecycle calls at the end of the close test.
        screen = Robolectric.buildActivity(MusicActivity.class, shadowOf(save).getNextStartedActivity()).setup();
        return screen.get();
    }

    private void pick(MusicActivity music) throws Exception {
        ListView list = music.findViewById(R.id.audio_list);
        // Clicks the only row, using a view built by the adapter itself.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SeekBar bar = music.findViewById(R.id.play_seekbar_music);
        // The seek bar's max becomes the song's 6000 ms once the player has it; waits up to 10 s.
        TestMedia.waitUntil(() -> bar.getMax() == 6000, 10000);
    }

    @Test
    public void savesTheClipWithThePickedSong() throws Exception {
        // Granted before opening, so the list shows the song without a permission request.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        saveWith("tone.mp3", "mp3");
        // an AAC song, as phones keep them
        song("aac", "tune.m4a");
        // The first save deleted the clip, so a new 3 s clip is made at the same path.
        clip = TestMedia.clip(clip, 3, true);
        saveWith("tune.m4a", "aac");
    }

    private void saveWith(String song, String codec) throws Exception {
        MusicActivity music = open();
        ListView list = music.findViewById(R.id.audio_list);
        // The first row shows the song's display name.
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.audio_name);
        assertEquals(song, name.getText().toString());
        pick(music);
        assertTrue(copy.exists());
        // left over by an earlier save that failed
        File trimmed = new File(dir, "VideoMotion/audio/default.mp4");
        // A single byte is no valid mp4, and the check below requires this file gone after saving.
        Files.write(trimmed.toPath(), new byte[]{1});

        music.findViewById(R.id.save_btn_music).performClick();
        // Stops on either outcome, a started screen or a toast, within 60 s; a toast leaves no
        // intent, so the next assertion fails.
        TestMedia.waitUntil(() -> shadowOf(music).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0, 60000);
        Intent next = shadowOf(music).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        File out = new File(next.getStringExtra("VideoPath"));
        assertEquals(new File(dir, "VideoMotion/video"), out.getParentFile());
        assertTrue(out.getName().matches("Vid_\\d+\\.mp4"));
        assertEquals(Collections.singletonList("h264"), TestMedia.codecs(out, "video"));
        assertEquals(Collections.singletonList(codec), TestMedia.codecs(out, "audio"));
        // The song lasts 6 s but the output follows the 3 s clip, within 0.2 s.
        assertEquals(3.0, TestMedia.duration(out), 0.2);
        // Clip, song copy and leftover must all be removed.
        assertFalse(clip.exists() || copy.exists() || trimmed.exists());
        // SaveActivity must open with the returned intent without throwing.
        Robolectric.buildActivity(SaveActivity.class, next).setup();
    }

    @Test
    public void asksForAccessThenForASongAndBackKeepsTheClip() throws Exception {
        MusicActivity music = open();
        // Without storage access, opening asks for exactly that one permission.
        String[] asked = shadowOf(music).getLastRequestedPermission().requestedPermissions;
        assertEquals(Collections.singletonList(STORAGE), Arrays.asList(asked));
        // Drops anything started so far, so the null check after the empty save sees only starts
        // from this point.
        shadowOf(music).clearNextStartedActivities();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Delivers the grant as the system would once the user allows access.
        music.onRequestPermissionsResult(5000, asked, new int[]{PackageManager.PERMISSION_GRANTED});

        music.findViewById(R.id.save_btn_music).performClick();
        // Saving with nothing picked shows a toast and starts nothing.
        assertEquals("Select song", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(music).getNextStartedActivity());

        pick(music);
        music.findViewById(R.id.close_btn_music).performClick();
        Intent back = shadowOf(music).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(clip.getPath(), back.getStringExtra("VideoPath"));
        assertTrue(clip.exists());
        // Closing removes the song copy but keeps the clip.
        assertFalse(copy.exists());
        // the closed screen lets its song's player go and stops updating the bar
        screen.pause().stop().destroy();
        // The last player created, the one holding the song, must be released, reaching END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Duration.ZERO here means nothing is left queued on the main looper after one more
        // second.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
