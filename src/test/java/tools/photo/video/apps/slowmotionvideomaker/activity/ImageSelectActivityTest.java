/*
 * Tests building a slideshow from gallery photos. Setup writes six photos with ffmpeg, serves them
 * through the Gallery provider, registers an H.264 encoder with ShadowMediaCodec that appends each
 * full frame it receives to a raw NV12 file, and opens ImageSelectActivity once its grid lists all
 * six. With FfmpegMuxer active, stopping the muxer turns that frame file into a real mp4 so the
 * hand-off to the editor can be checked; without it the host muxer's output can't be read and the
 * screen must report failure. A third test checks that fewer than six photos are refused.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.TestMedia;
import tools.photo.video.apps.slowmotionvideomaker.VideoViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {

    /**
     * One 400x400 YUV 4:2:0 frame: 160000 luma bytes plus half as many again for chroma, 240000 in
     * all.
     */
    private static final int FRAME_BYTES = 400 * 400 * 3 / 2;

    /** Frames the encoder was given. */
    private final AtomicInteger frames = new AtomicInteger();
    private ImageSelectActivity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Six photos in the gallery, landscape and portrait, png and jpg.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // The folder has to exist before ffmpeg writes into it.
        dir.mkdirs();
        // Even indices make 640x480 png files and odd ones 480x640 jpg files, e.g. photo0.png
        // landscape and photo1.jpg portrait, three of each.
        for (int i = 0; i < 6; i++) {
            File photo = new File(dir, "photo" + i + (i % 2 == 0 ? ".png" : ".jpg"));
            TestMedia.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                    "-i", "color=red:s=" + (i % 2 == 0 ? "640x480" : "480x640"), "-frames:v", "1", photo.getPath());
        }
        // Registers Gallery under the media store's authority, so the activity's image query lands
        // on it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        // A stand-in H.264 encoder with input buffers that hold a 400x400 YUV 4:2:0 frame, as a
        // device's do, counting the frames it gets. It emits no bytes: the host's MediaMuxer
        // writes samples raw, and isoparser loops forever on raw frame data.
        FfmpegMuxer.frames = new File(app.getCacheDir(), "frames.nv12");
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES,
                (in, out) -> {
                    // Buffers that are not exactly one frame, such as an empty last one, are
                    // neither counted nor written.
                    if (in.remaining() != FRAME_BYTES) return;
                    frames.incrementAndGet();
                    byte[] frame = new byte[FRAME_BYTES];
                    // duplicate() reads the bytes without moving the input buffer's own position.
                    in.duplicate().get(frame);
                    try {
                        // Appending keeps frames in the order the encoder receives them, which is
                        // the order ffmpeg reads them back.
                        Files.write(FfmpegMuxer.frames.toPath(), frame, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }));

        activity = Robolectric.buildActivity(ImageSelectActivity.class,
                new Intent(app, ImageSelectActivity.class)).setup().get();
        grid = activity.findViewById(R.id.grid_view_image_select);
        // The grid may fill after setup returns; waits up to 10 s for all six entries.
        TestMedia.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6, 10000);
    }

    /** The media store: the photos in DCIM, oldest first as the activity's DATE_ADDED query asks. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the projection, selection and sort order and always returns these three
            // columns, one row per file in DCIM sorted by path, with ids from 1: photo0.png gets
            // id 1 and photo5.jpg id 6.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA});
            File[] photos = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
            Arrays.sort(photos);
            for (int i = 0; i < photos.length; i++) {
                cursor.addRow(new Object[]{i + 1, photos[i].getName(), photos[i].getPath()});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A device's muxer, for the tests that need a real mp4: on stop, the machine's ffmpeg encodes
     * the frames the encoder stand-in was given to the muxer's path. The host's own muxer writes
     * samples raw, which no mp4 reader takes.
     */
    @Implements(MediaMuxer.class)
    public static class FfmpegMuxer {
        /**
         * Raw frame file the encoder callback in setUp appends to; stop() reads it.
         */
        static File frames;
        private String path;

        @Implementation
        protected void __constructor__(String path, int format) {
            // Keeps only the output path; the format argument is ignored because ffmpeg always
            // writes mp4.
            this.path = path;
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            // Every track gets index 0; writeSampleData drops all samples anyway.
            return 0;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        }

        @Implementation
        protected void stop() throws Exception {
            // Reads the frames as 400x400 NV12 at 30 fps, so 180 frames give a 6 s H.264 mp4 at
            // the muxer's path; -y overwrites any file already there.
            TestMedia.run("ffmpeg", "-y", "-loglevel", "error", "-f", "rawvideo", "-pix_fmt", "nv12", "-s", "400x400",
                    "-r", "30", "-i", frames.getPath(), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "mp4", path);
        }

        @Implementation
        protected void release() {
        }
    }

    private void tap(int count) {
        // Clicks the first count cells by position; the view is null and the id equals the
        // position.
        for (int i = 0; i < count; i++) grid.performItemClick(null, i, i);
    }

    @Test
    @Config(shadows = FfmpegMuxer.class)
    public void sixPhotosBecomeASlideshowOpenedInTheSpeedEditor() throws Exception {
        tap(6);
        // The title bar counts the picks.
        assertEquals("6 " + activity.getString(R.string.selected),
                ((TextView) activity.findViewById(R.id.myimagetTitleBar)).getText().toString());

        activity.findViewById(R.id.save_btn_selected_image).performClick();
        // Encoding and muxing run until the next screen is started; waits up to two minutes.
        TestMedia.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 120000);

        // 6 images × 30 frames a second × 1 s a slide.
        assertEquals(180, frames.get());

        // The silent slice SoundFile wrote: AAC, about 0.1 s.
        File[] slices = activity.getExternalCacheDir().listFiles();
        // Exactly one file is left in the external cache, which must be AAC lasting 0.09 to 0.15
        // s.
        assertEquals(1, slices.length);
        assertEquals(Arrays.asList("aac"), TestMedia.codecs(slices[0], "audio"));
        double seconds = TestMedia.duration(slices[0]);
        // The measured length serves as the failure message.
        assertTrue(String.valueOf(seconds), seconds >= 0.09 && seconds <= 0.15);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), editor.getComponent().getClassName());
        String path = editor.getStringExtra("VideoPath");
        // Saved as VideoMotion/video/Vid_ followed by digits, e.g. Vid_123.mp4.
        assertTrue(path, path.matches(".*/VideoMotion/video/Vid_\\d+\\.mp4"));
        assertEquals(Arrays.asList("h264"), TestMedia.codecs(new File(path), "video"));
        assertEquals(Arrays.asList("aac"), TestMedia.codecs(new File(path), "audio"));
        // 180 frames at 30 fps play for 6 s, within 0.2 s.
        assertEquals(6.0, TestMedia.duration(new File(path)), 0.2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSlideshowTheMuxerLeftUnreadableIsNotOpened() throws Exception {
        tap(6);
        activity.findViewById(R.id.save_btn_selected_image).performClick();
        TestMedia.waitUntil(() -> "Failed to save Video".equals(ShadowToast.getTextOfLatestToast()), 120000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the failure the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fivePhotosAreRefusedAndUnselected() {
        tap(5);
        activity.findViewById(R.id.save_btn_selected_image).performClick();

        assertEquals(activity.getString(R.string.select_image_validation_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.count_title),
                ((TextView) activity.findViewById(R.id.myimagetTitleBar)).getText().toString());
        for (int i = 0; i < 6; i++) assertFalse(ImageSelectActivity.images.get(i).isSelected);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
