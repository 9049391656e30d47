package tools.photo.video.apps.slowmotionvideomaker;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Application class named in the manifest. Holds the state shared by the slideshow screens.
 */
public class MyApplication extends Application {

    /** Paths of the images picked for the slideshow. */
    public static ArrayList<String> arrayImagePath = new ArrayList<>();

    /** Scaled bitmaps the slideshow encoder turns into frames. */
    public static ArrayList<Bitmap> bitmapList = new ArrayList<>();

    /** Seconds each image stays on screen in the slideshow. */
    public static double SLIDE_TIME = 1.0;

    /** Frames per second of the slideshow video; the encoder uses the same rate. */
    public static int FRAME_PER_SEC = 30;
}
