package tools.photo.video.apps.slowmotionvideomaker.encoding;

import java.io.File;
import java.io.IOException;

public class SoundFile {
    public interface ProgressListener {
    }

    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        return new SoundFile();
    }

    public void writeFile(File out, float startSeconds, float endSeconds) throws IOException {
    }
}
