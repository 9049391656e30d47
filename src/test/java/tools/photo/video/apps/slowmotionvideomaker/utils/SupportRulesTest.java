/*
 * Robolectric tests of helper rules. VideoControl turns hh:mm:ss.cc progress stamps into
 * milliseconds and reads a file's duration from its contents. Globals.listAllVideo is expected to
 * fill the static Globals.listVieo with the folder's .mp4 files, sorted by name, and return that
 * same list.
 */
package tools.photo.video.apps.slowmotionvideomaker.utils;

import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import tools.photo.video.apps.slowmotionvideomaker.TestMedia;
import tools.photo.video.apps.slowmotionvideomaker.splashexit.global.Globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

    @Test
    public void progressStampsBecomeMilliseconds() {
        // 01:02:03.45 gives 3600000 + 120000 + 3000 + 450 = 3723450 ms, so each hundredth counts
        // 10 ms. A stamp that does not parse, such as "N/A bitrat", gives 0.
        assertEquals(20000, VideoControl.progressDurationInMs("00:00:20.00"));
        assertEquals(3723450, VideoControl.progressDurationInMs("01:02:03.45"));
        assertEquals(0, VideoControl.progressDurationInMs("N/A bitrat"));
    }

    /**
     * The timeout turns a duration read that never returns into a test failure.
     */
    @Test(timeout = 60000)
    public void durationIsReadFromTheFileItself() throws Exception {
        File clip = TestMedia.clip(new File(Environment.getExternalStorageDirectory(), "c.mp4"), 2, true);
        // The context is passed as null and the URI is parsed from a bare path. A 2-second clip
        // must read as 2000 ms within 100 ms, and a missing file must give 0.
        assertEquals(2000, VideoControl.getDuration(null, Uri.parse(clip.getPath())), 100);
        assertEquals(0, VideoControl.getDuration(null, Uri.parse("/no/such.mp4")));
        // Neither a file cut before its movie header nor one that isn't an mp4 hangs or throws.
        File cut = new File(clip.getParent(), "cut.mp4");
        // Keeps only the first 3000 bytes of the clip.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(clip.toPath()), 3000));
        assertEquals(0, VideoControl.getDuration(null, Uri.parse(cut.getPath())));
        File text = new File(clip.getParent(), "text.mkv");
        Files.write(text.toPath(), "not a video at all, just some text.\n".getBytes());
        assertEquals(0, VideoControl.getDuration(null, Uri.parse(text.getPath())));
    }

    @Test
    public void creationsListHoldsOnlyTheFoldersVideosInTheSharedList() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "VideoMotion/video");
        folder.mkdirs();
        for (String name : new String[]{"b.mp4", "a.mp4", "notes.txt"}) {
            new File(folder, name).createNewFile();
        }
        // assertSame shows that the return value is the static list itself. The result a, b, from
        // files created in the order b, a, shows sorting, and notes.txt is left out.
        ArrayList<String> list = Globals.listAllVideo("VideoMotion/video/");
        assertSame(Globals.listVieo, list);
        assertEquals(Arrays.asList(new File(folder, "a.mp4").getPath(), new File(folder, "b.mp4").getPath()), list);
    }
}
