/*
 * Robolectric tests that run the reverse screen end to end. The input is opened in SaveActivity,
 * its reverse button leads to VideoReverseActivity, the audio checkbox is set, and save is
 * pressed. The test then waits up to 60 s for the next screen or a toast. The result must be a new
 * Rev_ file handed to SaveActivity, and the input must be gone. The first frame of the output must
 * match the input's last frame at the sampled points. With the box checked the output keeps an aac
 * audio track; unchecked it has only h264 video.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoReverseActivityTest {

    /**
     * Input for both tests. Its folder name contains a space.
     */
    private final File input = new File(Environment.getExternalStorageDirectory(), "My clips/in.mp4");

    /** Opens the screen from SaveActivity's reverse button, sets the checkbox and saves. */
    private VideoReverseActivity save(boolean withAudio) throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class).putExtra("VideoPath", input.getPath());
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, in).setup().get();
        save.findViewById(R.id.video_reverse).performClick();
        VideoReverseActivity rev = Robolectric.buildActivity(VideoReverseActivity.class,
                shadowOf(save).getNextStartedActivity()).setup().get();
        ((CheckBox) rev.findViewById(R.id.rev_audio_video)).setChecked(withAudio);
        rev.findViewById(R.id.video_reverse_toolbar_btn_save).performClick();
        // The wait ends on either outcome, so a failed run stops early instead of lasting the full
        // 60 s. A toast alone then fails in reversed, where no next activity is found.
        TestMedia.waitUntil(() -> shadowOf(rev).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0, 60000);
        return rev;
    }

    private File reversed(VideoReverseActivity rev) {
        Intent next = shadowOf(rev).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        File out = new File(next.getStringExtra("VideoPath"));
        assertTrue(out.getName().matches("Rev_\\d+\\.mp4"));
        // The input file is expected to be deleted once the reversed copy is handed on.
        assertFalse(input.exists());
        return out;
    }

    @Test
    public void reversesTheFramesAndTheSound() throws Exception {
        File clip = TestMedia.clip(input, 2, true);
        double length = TestMedia.duration(clip);
        // points where the pattern's first and last frames differ
        int[][] at = {{130, 190}, {290, 130}, {110, 50}, {240, 180}};
        int[][] last = new int[at.length][];
        // last[i] holds the input's color at point i, sampled 0.04 s short of the clip's length.
        // After reversing, that color should appear at time 0 of the output.
        for (int i = 0; i < at.length; i++) last[i] = TestMedia.pixel(clip, length - 0.04, at[i][0], at[i][1]);
        File out = reversed(save(true));
        String progress = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The final progress message must end with a non-digit followed by a number from 90 to 109
        // and %. For example, "Reversing 100%" and "Done 95%" match, but "Reversing 5%" does not.
        assertTrue(progress, progress.trim().matches(".*\\D(9\\d|10\\d)%"));
        // The reversed clip must keep the input's length within 0.15 s.
        assertEquals(length, TestMedia.duration(out), 0.15);
        assertEquals(Collections.singletonList("aac"), TestMedia.codecs(out, "audio"));
        for (int i = 0; i < at.length; i++) {
            int[] first = TestMedia.pixel(out, 0, at[i][0], at[i][1]);
            // The first three channels are compared, each allowed to differ by up to 24.
            for (int c = 0; c < 3; c++) assertEquals(last[i][c], first[c], 24);
        }
    }

    @Test
    public void uncheckedDropsTheSound() throws Exception {
        TestMedia.clip(input, 2, true);
        File out = reversed(save(false));
        // The unchecked output keeps a single h264 video stream and no audio stream at all.
        assertEquals(Collections.singletonList("h264"), TestMedia.codecs(out, "video"));
        assertTrue(TestMedia.codecs(out, "audio").isEmpty());
    }
}
