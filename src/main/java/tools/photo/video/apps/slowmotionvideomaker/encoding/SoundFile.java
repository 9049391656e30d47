package tools.photo.video.apps.slowmotionvideomaker.encoding;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * The AAC audio track of an mp4/m4a file, from which slices can be written to new m4a files.
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * Reports how much of the file has been read, from 0 to 1.
         */
        void reportProgress(double fractionComplete);
    }

    private Track track;

    private SoundFile(Track track) {
        this.track = track;
    }

    /**
     * Reads the audio track of the file at path. The listener, if any, hears when reading is done.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        Movie movie = MovieCreator.build(path);
        for (Track t : movie.getTracks()) {
            if ("soun".equals(t.getHandler())) {
                if (listener != null) listener.reportProgress(1.0);
                return new SoundFile(t);
            }
        }
        throw new IOException("No audio track in " + path);
    }

    /**
     * Writes the samples that start from startSeconds up to before endSeconds to an m4a file.
     */
    public void writeFile(File out, float startSeconds, float endSeconds) throws IOException {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        long time = 0;
        int first = -1, end = 0;
        for (int i = 0; i < durations.length; i++) {
            double seconds = (double) time / timescale;
            if (seconds >= startSeconds && seconds < endSeconds) {
                if (first < 0) first = i;
                end = i + 1;
            }
            time += durations[i];
        }
        if (first < 0) throw new IOException("No audio between " + startSeconds + " and " + endSeconds + " s");

        Movie movie = new Movie();
        movie.addTrack(new CroppedTrack(track, first, end));
        Container container = new DefaultMp4Builder().build(movie);
        FileChannel fc = new FileOutputStream(out).getChannel();
        try {
            container.writeContainer(fc);
        } finally {
            fc.close();
        }
    }
}
