package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.graphics.Typeface;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * Common base of the app's screens: folder helpers, temp file cleanup and the title font.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Creates the folder name under external storage if needed and returns its path.
     */
    public String makeAppFolder(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Creates the folder parent/name if needed and returns its path.
     */
    public String makeSubAppFolder(String parent, String name) {
        File folder = new File(parent, name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Deletes the file at path. A null path (nothing was made yet) or a missing file is ignored.
     */
    public void deleteTempFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public Typeface setCustomFont() {
        return Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
    }
}
