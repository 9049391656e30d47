/*
 * Checks the filter screen, reached through SaveActivity's filter button. One test picks an effect
 * from the grid, saves, and inspects the result: a new path, the input gone, the length kept
 * within 0.2 s, audio present, and colours sampled at 1 s above and inside the effect's bar. The
 * other leaves through the back button and expects the untouched input path handed back to
 * SaveActivity.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    /** Opens the filter screen the way SaveActivity's filter button does. */
    private FilterActivity openFilter(File input) {
        // The intent carries only the input path as VideoPath, the extra these screens pass along.
        Intent save = new Intent().putExtra("VideoPath", input.getPath());
        SaveActivity saveActivity = Robolectric.buildActivity(SaveActivity.class, save).setup().get();
        saveActivity.findViewById(R.id.video_filter).performClick();
        Intent started = shadowOf(saveActivity).getNextStartedActivity();
        // The filter button must open FilterActivity; its started intent, with whatever extras
        // SaveActivity set, is what opens the screen.
        assertEquals(FilterActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FilterActivity.class, started).setup().get();
    }

    @Test
    public void saveLaysTheChosenEffectOverTheVideo() throws Exception {
        File input = TestMedia.clip(new File(Environment.getExternalStorageDirectory(), "My clips/in_filter.mp4"), 2, true);
        final FilterActivity activity = openFilter(input);
        GridView grid = (GridView) activity.findViewById(R.id.filter_grid);
        // Cell 2 is the blue horizontal bar across the middle of the frame.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        activity.findViewById(R.id.edit_toolbar_btn_save).performClick();
        // Saving ends when the activity finishes itself; the wait is capped at 60 s.
        TestMedia.waitUntil(activity::isFinishing, 60000);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        File output = new File(next.getStringExtra("VideoPath"));
        // The result is written to a new file and the input is removed.
        assertNotEquals(input, output);
        assertFalse(input.exists());
        // Filtering keeps the 2 s length, give or take 0.2 s.
        assertEquals(2.0, TestMedia.duration(output), 0.2);
        assertFalse(TestMedia.codecs(output, "audio").isEmpty());
        // Inside the bar the frame is blue where the pattern is red; above it the red shows through.
        int[] bar = TestMedia.pixel(output, 1.0, 30, 120);
        // Each channel runs 0 to 255; under 60 counts as off and over 190 as full.
        assertTrue(bar[0] < 60 && bar[1] < 60 && bar[2] > 190);
        int[] above = TestMedia.pixel(output, 1.0, 30, 40);
        assertTrue(above[0] > 190 && above[1] < 60 && above[2] < 60);
    }

    @Test
    public void backKeepsTheInput() throws Exception {
        // Leaving needs only a clip to pass through; no effect is chosen before going back.
        File input = TestMedia.clip(new File(Environment.getExternalStorageDirectory(), "in_back.mp4"), 2, false);
        FilterActivity activity = openFilter(input);
        activity.findViewById(R.id.edit_toolbar_btn_back).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(input.getPath(), next.getStringExtra("VideoPath"));
        assertTrue(input.exists());
        // The screen closes itself after handing the path back.
        assertTrue(activity.isFinishing());
    }
}
