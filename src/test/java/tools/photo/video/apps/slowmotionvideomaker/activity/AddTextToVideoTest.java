/*
 * Drives the text-overlay screen end to end under Robolectric, reaching it through SaveActivity's
 * text button as a user would. The save test sets the text, colour and font through the static
 * etName and textcolor fields and the on-screen grids, waits for the activity to finish, then
 * checks the encoded output by sampling frames with TestMedia against a copy of the untouched
 * input. The back test checks that both ways out hand the same input path back to SaveActivity and
 * leave the file in place.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddTextToVideoTest {
    /**
     * Clip written fresh before each test; the screen under test receives its path as the
     * VideoPath extra.
     */
    private File input;

    @Before
    public void setUp() throws Exception {
        input = TestMedia.clip(new File(Environment.getExternalStorageDirectory(), "My clips/input.mp4"), 2, true);
    }

    /** Opens the screen the way SaveActivity's text button does. */
    private AddTextToVideo open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class).putExtra("VideoPath", input.getPath());
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        save.findViewById(R.id.video_text).performClick();
        // The click must start AddTextToVideo; its started intent is reused, so the screen gets
        // exactly the extras SaveActivity put on it.
        Intent next = shadowOf(save).getNextStartedActivity();
        assertEquals(AddTextToVideo.class.getName(), next.getComponent().getClassName());
        AddTextToVideo activity = Robolectric.buildActivity(AddTextToVideo.class, next).setup().get();
        // Runs tasks posted to the main looper, so work the screen queued during setup has run
        // before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean close(int[] rgb, int color) {
        // Sums the per-channel distances between an RGB sample and the colour's red, green and
        // blue bytes, ignoring alpha; for example {250, 10, 10} against 0xff0000 gives 5 + 10 + 10
        // = 25, under the 120 limit, so it counts as a match.
        return Math.abs(rgb[0] - ((color >> 16) & 0xff)) + Math.abs(rgb[1] - ((color >> 8) & 0xff)) + Math.abs(rgb[2] - (color & 0xff)) < 120;
    }

    @Test
    public void saveBurnsTheTextInTheChosenColourWhereThePreviewShowsIt() throws Exception {
        AddTextToVideo activity = open();
        // etName is static on the activity, so the test reads and edits the live field directly;
        // the default text must be in place before it is replaced.
        assertEquals("Double Tap To Edit", AddTextToVideo.etName.getText().toString());
        AddTextToVideo.etName.setText("MMM");
        ((GridView) activity.findViewById(R.id.color_grid)).getChildAt(2).performClick();
        ((RecyclerView) activity.findViewById(R.id.font_list)).getChildAt(1).performClick();
        int color = AddTextToVideo.textcolor;
        // Masking drops the alpha byte; the colour picked through the grid must not be plain
        // white.
        assertNotEquals(0xffffff, color & 0xffffff);

        // Saving deletes the input, as asserted below, so a copy is kept to compare frames
        // against.
        File original = new File(input.getParentFile(), "original.mp4");
        Files.copy(input.toPath(), original.toPath());
        activity.findViewById(R.id.edit_toolbar_btn_save).performClick();
        // Saving runs until the activity finishes itself; the wait is capped at 60 s.
        TestMedia.waitUntil(activity::isFinishing, 60000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        File output = new File(next.getStringExtra("VideoPath"));
        assertTrue(output.exists());
        assertFalse(input.exists());
        // The output keeps exactly one audio track, AAC.
        assertEquals(Arrays.asList("aac"), TestMedia.codecs(output, "audio"));

        // The text's top left lies where etName sits over the preview, scaled to the 320x240 frame.
        View preview = activity.findViewById(R.id.edit_videoview);
        // Maps the text box's offset inside the preview to frame pixels: an offset of 160 px in a
        // 640 px-wide preview gives left = 160 * 320 / 640 = 80.
        int left = (int) ((AddTextToVideo.etName.getX() - preview.getX()) * 320 / preview.getWidth());
        int top = (int) ((AddTextToVideo.etName.getY() - preview.getY()) * 240 / preview.getHeight());
        int size = (int) (AddTextToVideo.etName.getTextSize() * 240 / preview.getHeight());
        boolean found = false;
        // Scans rows two apart from a quarter of the text height down to one text height, stopping
        // at the first pixel that has the chosen colour in the saved frame at 1 s but not in the
        // original, so colour already in the clip does not count.
        for (int y = top + size / 4; y < top + size && !found; y += 2) {
            for (int x = left; x < left + size && !found; x++) {
                found = close(TestMedia.pixel(output, 1, x, y), color) && !close(TestMedia.pixel(original, 1, x, y), color);
            }
        }
        assertTrue(found);
    }

    @Test
    public void backButtonAndBackKeyReturnToSaveActivityWithTheInput() throws Exception {
        // Two separate screens, one left by the toolbar back button and one by the system back
        // key, are then checked the same way.
        AddTextToVideo byButton = open();
        byButton.findViewById(R.id.edit_toolbar_btn_back).performClick();
        AddTextToVideo byKey = open();
        byKey.onBackPressed();
        for (AddTextToVideo activity : new AddTextToVideo[]{byButton, byKey}) {
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(input.getPath(), next.getStringExtra("VideoPath"));
        }
        // Leaving without saving must not delete the input.
        assertTrue(input.exists());
    }
}
