package tools.photo.video.apps.slowmotionvideomaker;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: makes real media with the machine's ffmpeg, reads it back with ffprobe, and runs
 * the main looper while the app's background work (ffmpeg, AsyncTasks) finishes.
 */
public final class TestMedia {
    private TestMedia() {
    }

    /** Runs a program and returns its output; a non-zero exit fails the test. */
    public static byte[] run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectInput(new File("/dev/null")).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try (InputStream in = p.getErrorStream()) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) err.write(buf, 0, n);
        }
        if (p.waitFor() != 0) {
            throw new AssertionError(Arrays.toString(cmd) + " failed: " + err);
        }
        return out.toByteArray();
    }

    /**
     * An H.264 mp4 of the given length, 320x240 at 25 fps, whose frames differ (a moving test
     * pattern), with an AAC tone when audio is true.
     */
    public static File clip(File out, double seconds, boolean audio) throws Exception {
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=25:duration=" + seconds));
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"));
        }
        cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-shortest", out.getPath()));
        run(cmd.toArray(new String[0]));
        return out;
    }

    /** The container's duration in seconds. */
    public static double duration(File f) throws Exception {
        return Double.parseDouble(new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", f.getPath())).trim());
    }

    /** The codec names of the streams of a type ("video" or "audio"); empty when it has none. */
    public static List<String> codecs(File f, String type) throws Exception {
        String s = new String(run("ffprobe", "-v", "error", "-select_streams", type.substring(0, 1),
                "-show_entries", "stream=codec_name", "-of", "default=nw=1:nk=1", f.getPath())).trim();
        return s.isEmpty() ? new ArrayList<String>() : Arrays.asList(s.split("\\s+"));
    }

    /** The RGB colour of the pixel at (x, y) in the frame shown at the given second. */
    public static int[] pixel(File f, double atSeconds, int x, int y) throws Exception {
        byte[] ppm = run("ffmpeg", "-loglevel", "error", "-ss", String.valueOf(atSeconds), "-i", f.getPath(),
                "-frames:v", "1", "-f", "image2pipe", "-vcodec", "ppm", "-");
        // P6 header: "P6\n<w> <h>\n255\n"
        int pos = 0;
        int[] fields = new int[3];
        for (int i = 0; i < 4; i++) {
            while (Character.isWhitespace(ppm[pos])) pos++;
            int start = pos;
            while (!Character.isWhitespace(ppm[pos])) pos++;
            if (i > 0) fields[i - 1] = Integer.parseInt(new String(ppm, start, pos - start));
        }
        pos++;
        int at = pos + (y * fields[0] + x) * 3;
        return new int[]{ppm[at] & 0xff, ppm[at + 1] & 0xff, ppm[at + 2] & 0xff};
    }

    /** Fails unless the control lies inside its window's width, as wide as its art or its word. */
    public static void showsWhole(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float needs = view instanceof ImageView ? ((ImageView) view).getDrawable().getIntrinsicWidth()
                : ((TextView) view).getPaint().measureText(((TextView) view).getText().toString());
        assertTrue(at[0] >= 0 && at[0] + view.getWidth() <= view.getRootView().getWidth() && view.getWidth() >= needs);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
