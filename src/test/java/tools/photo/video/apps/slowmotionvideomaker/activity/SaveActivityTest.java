/*
 * Robolectric tests of SaveActivity, opened with a VideoPath extra that points at speed.mp4 in
 * external storage. Saving should copy the clip into VideoMotion/video once and insert one
 * MediaStore row. Share should scan the clip, home should keep the clip and back should delete it.
 * Each edit button should start its screen with the same path and finish the save screen. shows()
 * searches the window's whole view tree, so a status text is found whether it sits in the layout
 * or somewhere else in the window; save results are polled for up to 20 s.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import tools.photo.video.apps.slowmotionvideomaker.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tools.photo.video.apps.slowmotionvideomaker.TestMedia.*;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    /**
     * Only a path. Each test that needs the file creates it with clip before opening the screen.
     */
    private final File clip = new File(Environment.getExternalStorageDirectory(), "speed.mp4");

    /** Opens the save screen on the clip as the editors do. */
    private SaveActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .putExtra("VideoPath", clip.getPath());
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search from view. It returns true if view or any descendant is a TextView whose
     * text equals text exactly. contentEquals compares against a CharSequence, so styled text with
     * the same characters also matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void savingTwiceKeepsOneCopyInTheGalleryAndSaysItIsAlreadySaved() throws Exception {
        SaveActivity activity = open();
        View decor = activity.getWindow().getDecorView();
        // a copy that fails, here of a clip not yet there, may be tried again
        activity.findViewById(R.id.save).performClick();
        waitUntil(() -> shows(decor, "File Not Saved"), 20000);
        clip(clip, 1, true);
        activity.findViewById(R.id.save).performClick();
        // Once the file exists, the same button, pressed on the same activity, is expected to save
        // successfully.
        waitUntil(() -> shows(decor, "File Saved"), 20000);
        activity.findViewById(R.id.save).performClick();
        // A third press on the already saved clip must report it and make no second copy.
        waitUntil(() -> shows(decor, "File Already Saved"), 20000);

        // Exactly one entry shows that neither the failed first attempt nor the repeated press
        // left an extra file.
        File[] copies = new File(Environment.getExternalStorageDirectory(), "VideoMotion/video").listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("Vid_\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copies[0].toPath()));
        // Robolectric's content resolver shadow records each insert. Exactly one is expected, into
        // the external video table, with DATA set to the copy's path and the MIME type set to
        // video/mp4.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(copies[0].getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE));
    }

    @Test
    public void shareScansTheClip() throws Exception {
        clip(clip, 1, true);
        open().findViewById(R.id.share).performClick();
        // getSavedPaths collects the paths passed to the media scanner. The clip's own path is
        // expected, not the path of a copy.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip.getPath()));
    }

    @Test
    public void backDeletesTheClipAndHomeKeepsIt() throws Exception {
        clip(clip, 1, true);
        SaveActivity home = open();
        // Home is expected to finish with RESULT_OK and leave the file in place. It runs first
        // because back removes the file.
        home.findViewById(R.id.btn_home).performClick();
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        assertTrue(clip.exists());

        SaveActivity back = open();
        // Back also finishes with RESULT_OK, so the only difference between the two exits is that
        // the clip is deleted.
        back.findViewById(R.id.btn_back_save).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        assertFalse(clip.exists());
    }

    @Test
    public void editButtonsHandTheClipToTheirScreens() throws Exception {
        clip(clip, 1, true);
        // Parallel arrays: buttons[i] should start screens[i].
        int[] buttons = {R.id.video_music, R.id.video_filter, R.id.video_reverse, R.id.video_text};
        Class<?>[] screens = {MusicActivity.class, FilterActivity.class, VideoReverseActivity.class, AddTextToVideo.class};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh save screen for each button, because each click is expected to finish the
            // activity.
            SaveActivity activity = open();
            showsWhole(activity.findViewById(buttons[i]));
            activity.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(clip.getPath(), next.getStringExtra("VideoPath"));
            // Only the AddTextToVideo intent should carry a defaulttext extra.
            assertEquals(screens[i] == AddTextToVideo.class, next.hasExtra("defaulttext"));
            assertTrue(activity.isFinishing());
        }
    }
}
