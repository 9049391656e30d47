/*
 * Robolectric tests of recording from the home screen. The record button should start
 * VIDEO_CAPTURE with request code 2 when CAMERA is granted, and should otherwise request
 * permissions with code 24. The capture result's URI can be a file URI, or a content URI resolved
 * through MyVideoActivityTest.Store. Either way it must reach VideoViewActivity as a plain file
 * path. The same capture intent is answered several times with receiveResult, so each outcome is
 * tried on one home activity.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.VideoViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tools.photo.video.apps.slowmotionvideomaker.TestMedia.clip;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoTest {

    @Test
    public void capturedClipOpensInTheEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A one-second clip placed under DCIM/Camera, where a camera app would write it.
        File rec = clip(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/rec.mp4"), 1, true);
        MainActivity home = MyVideoActivityTest.home();
        home.findViewById(R.id.recordVideo).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("android.media.action.VIDEO_CAPTURE", capture.intent.getAction());
        assertEquals(2, capture.requestCode);

        // A file URI is handed on as it is; the editor takes the path from it.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rec)));
        Intent toEditor = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), toEditor.getComponent().getClassName());
        VideoViewActivity editor = Robolectric.buildActivity(VideoViewActivity.class, toEditor).setup().get();
        // The editor's save button is expected to pass on the recording's own path, not a copy's
        // path.
        editor.findViewById(R.id.motion_effect_toolbar_btn_save).performClick();
        assertEquals(rec.getPath(), shadowOf(editor).getNextStartedActivity().getStringExtra("VideoPath"));

        // A content URI is resolved to its _data path.
        MyVideoActivityTest.Store.clips = new File[]{rec};
        Robolectric.setupContentProvider(MyVideoActivityTest.Store.class, "media");
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/1")));
        assertEquals(rec.getPath(), shadowOf(home).getNextStartedActivity().getStringExtra("VideoPath"));

        // Cleared so that the assertNull below can only fail if the cancelled result itself starts
        // something.
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withoutCameraItAsksAndCapturesOnGrantOrSaysDenied() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity home = MyVideoActivityTest.home();
        home.findViewById(R.id.recordVideo).performClick();
        // Without CAMERA, the button should request permissions with code 24 instead of starting
        // capture.
        ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
        assertEquals(24, ask.requestCode);
        // Cleared so the checks that follow see only launches caused by the permission results.
        shadowOf(home).clearNextStartedActivities();

        // -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED, lined up with
        // ask.requestedPermissions. Across the three calls only the third entry changes the
        // outcome. -1 there gives the denial toast and no launch, while 0 there starts capture
        // even with the first two entries denied.
        home.onRequestPermissionsResult(24, ask.requestedPermissions, new int[]{-1, -1, -1, 0, 0});
        assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        // the camera's own grant decides, whatever storage's answer
        ShadowToast.reset();
        home.onRequestPermissionsResult(24, ask.requestedPermissions, new int[]{0, 0, -1, 0, 0});
        assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        home.onRequestPermissionsResult(24, ask.requestedPermissions, new int[]{-1, -1, 0, 0, 0});
        assertEquals("android.media.action.VIDEO_CAPTURE", shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }
}
