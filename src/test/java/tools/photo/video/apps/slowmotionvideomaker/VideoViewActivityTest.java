/*
 * Runs the editor in Robolectric on real clips made by ffmpeg: each test opens it with a clip
 * path, moves the speed slider to a stop, presses save and checks the SaveActivity launch, the
 * written file and the dialogs and toasts it leaves. The tests need ffmpeg and ffprobe on the
 * machine and can take minutes.
 */
package tools.photo.video.apps.slowmotionvideomaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.photo.video.apps.slowmotionvideomaker.activity.SaveActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tools.photo.video.apps.slowmotionvideomaker.TestMedia.*;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {
    /**
     * The editor opened by the latest save call; saveAt and the tests read its shadow.
     */
    private VideoViewActivity editor;

    /** Opens the editor on the clip as its callers do, moves the slider to the stop and saves. */
    private void save(File clip, int stop) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra("VideoPath", clip.getPath());
        // setup() runs the activity through create, start and resume before the slider and button
        // are touched.
        editor = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        ((SeekBar) editor.findViewById(R.id.rangeseekbar)).setProgress(stop);
        editor.findViewById(R.id.motion_effect_toolbar_btn_save).performClick();
    }

    private ShadowActivity.IntentForResult saveAt(File clip, int stop) throws Exception {
        save(clip, stop);
        ShadowActivity shadow = shadowOf(editor);
        // Saving runs in the background, so the main looper is pumped for up to two minutes until
        // the next screen is started.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null, 120000);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(SaveActivity.class.getName(), next.intent.getComponent().getClassName());
        // The save screen must be started for a result with request code 111.
        assertEquals(111, next.requestCode);
        return next;
    }

    @Test
    public void slowMotionWritesANewClipFourTimesAsLongAndDropsTheInput() throws Exception {
        File clip = clip(new File(Environment.getExternalStorageDirectory(), "My clips/in.mp4"), 2, true);
        // Stop 2 on a 2 second clip with sound.
        File out = new File(saveAt(clip, 2).intent.getStringExtra("VideoPath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "VideoMotion/video"), out.getParentFile());
        assertTrue(out.getName().matches("VID_\\d+\\.mp4"));
        // Expects about 8 seconds, within half a second, for the 2 second input.
        assertEquals(8.0, duration(out), 0.5);
        assertFalse(codecs(out, "video").isEmpty());
        assertFalse(codecs(out, "audio").isEmpty());
        assertFalse(clip.exists());
        // The percentage is taken against the clip's length: the last time= line is near 100%.
        CharSequence message = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage();
        // Takes the first number before a percent sign, allowing a minus sign.
        Matcher m = Pattern.compile("(-?\\d+)%").matcher(message);
        assertTrue(m.find());
        int percent = Integer.parseInt(m.group(1));
        assertTrue("percent " + percent, percent >= 80 && percent <= 110);
    }

    @Test
    public void normalSpeedSavesTheInputItselfAndAnOkResultClosesTheEditor() throws Exception {
        File clip = clip(new File(Environment.getExternalStorageDirectory(), "in.mp4"), 1, true);
        // Stop 4 is the slider's normal speed, where the saved path is the input's own and the
        // input stays.
        Intent save = saveAt(clip, 4).intent;
        assertEquals(clip.getPath(), save.getStringExtra("VideoPath"));
        assertTrue(clip.exists());
        // An OK result from the save screen must finish the editor with OK too.
        shadowOf(editor).receiveResult(save, Activity.RESULT_OK, null);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void aClipWithoutSoundIsRetriedWithTheSilentTrack() throws Exception {
        File clip = clip(new File(Environment.getExternalStorageDirectory(), "mute.mp4"), 2, false);
        // without the silent track the retry can't be made: the dialog closes and says so
        save(clip, 6);
        waitUntil(() -> "unSupported video file.".equals(ShadowToast.getTextOfLatestToast()), 60000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(editor).peekNextStartedActivityForResult());
        // The test copies the asset to this app-specific file; with it present, the same save at
        // stop 6 succeeds.
        File silent = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "muteAudio.m4a");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("muteAudio.m4a")) {
            Files.copy(in, silent.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File out = new File(saveAt(clip, 6).intent.getStringExtra("VideoPath"));
        // The result is a new file, not the input, and has both a video and an audio stream.
        assertNotEquals(clip, out);
        assertFalse(codecs(out, "video").isEmpty());
        assertFalse(codecs(out, "audio").isEmpty());
    }
}
