/*
 * Checks the saved-videos list, opened from the home screen's creation entry. Two files go in
 * VideoMotion/video: a 1 s clip and a 2 s lossless noise clip over 1 MB, so one row shows KB and
 * the other MB. The test then plays and shares the first row and deletes rows through the
 * confirmation dialog, answering no once to check nothing changes, until the list is empty and a
 * toast says so.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import tools.photo.video.apps.slowmotionvideomaker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tools.photo.video.apps.slowmotionvideomaker.TestMedia.clip;
import static tools.photo.video.apps.slowmotionvideomaker.TestMedia.run;
import static tools.photo.video.apps.slowmotionvideomaker.TestMedia.showsWhole;
import static tools.photo.video.apps.slowmotionvideomaker.TestMedia.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class MyCreationActivityTest {

    private static View row(RecyclerView rv, int position, int id) {
        // Finds a view inside the row bound to an adapter position; that row must already be laid
        // out.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void answer(int button) throws Exception {
        // The latest dialog is the delete confirmation; clicks the given button, then waits up to
        // 5 s for the dialog to close.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        waitUntil(() -> !dialog.isShowing(), 5000);
    }

    @Test
    public void listsPlaysAndDeletesSavedVideos() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "VideoMotion/video");
        File small = clip(new File(dir, "a.mp4"), 1, false);
        // Lossless noise: a real clip above 1024 KB.
        File big = new File(dir, "b.mp4");
        // Random noise on every frame, compressed with -qp 0, keeps the file large.
        run("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=25:duration=2",
                "-vf", "noise=alls=100:allf=t", "-c:v", "libx264", "-qp", "0", big.getPath());
        assertTrue(big.length() > 1024 * 1024);

        MainActivity home = MyVideoActivityTest.home();
        home.findViewById(R.id.movie_creation).performClick();
        MyCreationActivity screen = Robolectric.buildActivity(MyCreationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView rv = screen.findViewById(R.id.rv_mycreation);
        // Rows appear after loading; waits up to 5 s for both.
        waitUntil(() -> rv.getChildCount() == 2, 5000);
        // Size text truncates: a 50000-byte file shows 48KB, and 3000000 bytes shows 2MB.
        assertEquals(small.length() / 1024 + "KB", ((TextView) row(rv, 0, R.id.img_size)).getText().toString());
        assertEquals(big.length() / 1024 / 1024 + "MB", ((TextView) row(rv, 1, R.id.img_size)).getText().toString());
        for (int id : new int[]{R.id.img_size, R.id.imgShare, R.id.imgDelete}) {
            showsWhole(row(rv, 0, id));
        }

        row(rv, 0, R.id.iv_creationimage).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(small), view.getData());
        assertEquals("video/*", view.getType());
        row(rv, 0, R.id.imgShare).performClick();
        // The share button starts a chooser; the wrapped share intent sits in its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());

        row(rv, 0, R.id.imgDelete).performClick();
        // Yes deletes the file and its row, leaving the big clip at position 0.
        answer(R.id.txtYes);
        assertFalse(small.exists());
        waitUntil(() -> rv.getChildCount() == 1, 5000);
        assertEquals(big.length() / 1024 / 1024 + "MB", ((TextView) row(rv, 0, R.id.img_size)).getText().toString());

        row(rv, 0, R.id.imgDelete).performClick();
        // No keeps the file and the row.
        answer(R.id.txtNo);
        assertTrue(big.exists());
        assertEquals(1, rv.getAdapter().getItemCount());

        row(rv, 0, R.id.imgDelete).performClick();
        answer(R.id.txtYes);
        assertFalse(big.exists());
        // Deleting the last video shows the empty-list toast.
        assertEquals("No Video Found..", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> rv.getChildCount() == 0, 5000);

        screen.findViewById(R.id.iv_back).performClick();
        // The back arrow closes the screen.
        assertTrue(screen.isFinishing());
    }
}
