/*
 * Robolectric tests of the video picker opened from the home screen. A fake media provider, Store,
 * serves one row per file. The test presses MainActivity's select button, builds MyVideoActivity
 * from the intent it started, and then checks three things: the duration grid, the refusal to open
 * a file deleted since it was listed, and the hand-off of a copy to VideoViewActivity. Store.clips
 * is static shared state that must be set before setupContentProvider registers Store under the
 * "media" authority, and RecordVideoTest reuses both Store and home(). Grid contents, toasts and
 * launches are polled with waitUntil for up to 10 s rather than asserted at once.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.VideoViewActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tools.photo.video.apps.slowmotionvideomaker.TestMedia.clip;
import static tools.photo.video.apps.slowmotionvideomaker.TestMedia.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityTest {

    /** The host's media store: one row per clip, in the order given. */
    public static class Store extends ContentProvider {
        /**
         * Read afresh on every query, so rows follow whatever was assigned last, including
         * assignments made by RecordVideoTest. The empty default gives a cursor with no rows.
         */
        static File[] clips = new File[0];

        public boolean onCreate() { return true; }

        /**
         * The URI, projection, selection, arguments and sort are all ignored, so every query
         * returns all clips in array order. Row i gets _id i + 1, so the first clip has id 1. The
         * size column is taken from the file when the query runs.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "_size"});
            for (int i = 0; i < clips.length; i++) {
                c.addRow(new Object[]{i + 1, clips[i].getPath(), clips[i].getName(), clips[i].length()});
            }
            return c;
        }

        /**
         * The remaining provider operations do nothing and report nothing changed; the tests only
         * query.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Launches MainActivity the way the launcher would, with ACTION_MAIN and CATEGORY_LAUNCHER. It
     * then drives the activity through setup() (create, start, resume, visible) so its buttons can
     * be clicked straight away.
     */
    static MainActivity home() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void listsVideosWithDurationsAndOpensTheTappedOneInTheEditor() throws Exception {
        // With read access granted up front, the picker should go straight to listing instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // Two clips of 2 and 3 seconds, matching the durations asserted below; they are stored in
        // Store in the order two, three.
        File two = clip(new File(dcim, "two.mp4"), 2, true);
        File three = clip(new File(dcim, "three.mp4"), 3, false);
        Store.clips = new File[]{two, three};
        // Registered only after Store.clips is set, so the picker's first query already sees both
        // rows.
        Robolectric.setupContentProvider(Store.class, "media");

        MainActivity home = home();
        home.findViewById(R.id.selectVideo).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(home).getNextStartedActivityForResult();
        // The select button is expected to open the picker for a result with request code 202.
        assertEquals(202, toPicker.requestCode);
        MyVideoActivity picker = Robolectric.buildActivity(MyVideoActivity.class, toPicker.intent).setup().get();
        GridView grid = picker.findViewById(R.id.grid_view_image_select);
        // Waits until both rows are laid out, because the grid fills after setup returns.
        waitUntil(() -> grid.getChildCount() == 2, 10000);
        // Last row first.
        assertEquals("00:00:03", ((TextView) grid.getChildAt(0).findViewById(R.id.videoDuration)).getText().toString());
        assertEquals("00:00:02", ((TextView) grid.getChildAt(1).findViewById(R.id.videoDuration)).getText().toString());

        // a clip deleted since the list was read can't be opened
        three.delete();
        // Position 0 holds three, because of the reversed order, and its file has just been
        // removed. A "Cannot open this video" toast and no started activity are expected.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        waitUntil(() -> "Cannot open this video".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(shadowOf(picker).peekNextStartedActivityForResult());

        // Position 1 holds two, which still exists on disk.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        waitUntil(() -> shadowOf(picker).peekNextStartedActivityForResult() != null, 10000);
        ShadowActivity.IntentForResult toEditor = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(101, toEditor.requestCode);
        assertEquals(VideoViewActivity.class.getName(), toEditor.intent.getComponent().getClassName());
        // The editor is expected to receive a copy at this fixed path under external storage, not
        // the original path. The byte comparison below checks that the copy is complete.
        File preview = new File(Environment.getExternalStorageDirectory(), "VideoMotion/video/priview.mp4");
        assertEquals(preview.getPath(), toEditor.intent.getStringExtra("VideoPath"));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(preview.toPath()));

        // Feeding the editor's OK back to the picker should finish the picker with RESULT_OK. That
        // result is then delivered to home as the picker's own result.
        shadowOf(picker).receiveResult(toEditor.intent, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(home).receiveResult(toPicker.intent, Activity.RESULT_OK, null);
        // After the picker returns OK, home is expected to have logged under the tag "adload
        // start".
        assertFalse(ShadowLog.getLogsForTag("adload start").isEmpty());
    }

    @Test
    public void withoutStorageAccessTheGridIsHidden() {
        // With storage access denied, the picker is expected to ask for it with request code 1000.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyVideoActivity picker = Robolectric.buildActivity(MyVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyVideoActivity.class)).setup().get();
        assertEquals(1000, shadowOf(picker).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED. After the denial the grid should be INVISIBLE,
        // which still keeps its space in the layout, not GONE.
        picker.onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.grid_view_image_select).getVisibility());
    }
}
