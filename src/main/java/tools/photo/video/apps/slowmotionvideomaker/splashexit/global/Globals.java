package tools.photo.video.apps.slowmotionvideomaker.splashexit.global;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * App-wide values: the publisher's store page and the list of saved videos.
 */
public class Globals {

    /** Store page of the publisher's other apps. Set to the real publisher id before release. */
    public static String accountLink = "https://play.google.com/store/apps/developer?id=YourPublisherName";

    /** Saved videos as absolute paths, in the order listAllVideo found them. */
    public static ArrayList<String> listVieo = new ArrayList<>();

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".mkv", ".webm", ".avi", ".mov", ".m4v"};

    /**
     * Fills listVieo with the video files in folder under external storage, sorted by name, and
     * returns listVieo itself. A missing folder leaves the list empty.
     */
    public static ArrayList<String> listAllVideo(String folder) {
        listVieo.clear();
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        File[] files = dir.listFiles();
        if (files == null) {
            return listVieo;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && isVideo(file.getName())) {
                listVieo.add(file.getAbsolutePath());
            }
        }
        return listVieo;
    }

    private static boolean isVideo(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String ext : VIDEO_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
