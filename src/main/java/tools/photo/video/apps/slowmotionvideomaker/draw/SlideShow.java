package tools.photo.video.apps.slowmotionvideomaker.draw;

public class SlideShow {
    public static void init() {
    }
}
