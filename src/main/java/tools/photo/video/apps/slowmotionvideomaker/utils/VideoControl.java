package tools.photo.video.apps.slowmotionvideomaker.utils;

import android.content.Context;
import android.net.Uri;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;

/**
 * Timing helpers for the ffmpeg progress messages.
 */
public class VideoControl {

    /**
     * Length in ms of the media file at uri's path, read from the file's movie header. Any failure
     * (missing file, not an mp4) gives 0.
     */
    public static long getDuration(Context context, Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return 0;
        }
        IsoFile isoFile = null;
        try {
            isoFile = new IsoFile(uri.getPath());
            MovieBox movieBox = isoFile.getMovieBox();
            if (movieBox == null) {
                return 0;
            }
            MovieHeaderBox header = movieBox.getMovieHeaderBox();
            if (header == null || header.getTimescale() <= 0) {
                return 0;
            }
            return header.getDuration() * 1000 / header.getTimescale();
        } catch (Exception e) {
            return 0;
        } finally {
            if (isoFile != null) {
                try {
                    isoFile.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * "HH:MM:SS.cc" as ffmpeg prints after "time=" to ms, e.g. "00:01:02.50" gives 62500. Text that
     * is not such a stamp (e.g. "N/A bitrat") gives 0.
     */
    public static long progressDurationInMs(String time) {
        if (time == null) {
            return 0;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            long hours = Long.parseLong(parts[0]);
            long minutes = Long.parseLong(parts[1]);
            double seconds = Double.parseDouble(parts[2]);
            if (hours < 0 || minutes < 0 || seconds < 0 || Double.isNaN(seconds) || Double.isInfinite(seconds)) {
                return 0;
            }
            return hours * 3600000L + minutes * 60000L + Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
