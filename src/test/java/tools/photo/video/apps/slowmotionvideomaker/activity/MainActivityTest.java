/*
 * Launches MainActivity as the launcher would and checks its home screen: the five entry views are
 * shown, the bundled muteAudio.m4a asset has been copied byte for byte into the app's external
 * files directory by the time setup returns, and the more-apps entry opens Globals.accountLink in
 * a viewer.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.splashexit.global.Globals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        // A MAIN/LAUNCHER intent aimed at MainActivity, like the one the launcher sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startsWithItsFiveEntriesAndCopiesTheSilentTrack() throws Exception {
        MainActivity activity = start();
        for (int id : new int[]{R.id.selectVideo, R.id.recordVideo, R.id.inputimage, R.id.movie_creation, R.id.moreApps}) {
            // isShown also requires every ancestor to be visible.
            assertTrue(activity.findViewById(id).isShown());
        }
        byte[] asset;
        try (InputStream in = activity.getAssets().open("muteAudio.m4a")) {
            // Reads the whole asset into memory to compare against the copy.
            asset = in.readAllBytes();
        }
        File copy = new File(activity.getExternalFilesDir(null), "muteAudio.m4a");
        // The copy must match the asset exactly, not just exist.
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void moreAppsOpensThePublishersPage() {
        MainActivity activity = start();
        activity.findViewById(R.id.moreApps).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The viewer intent's data must be the parsed Globals.accountLink.
        assertEquals(Uri.parse(Globals.accountLink), started.getData());
    }
}
