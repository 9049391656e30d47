package tools.photo.video.apps.slowmotionvideomaker.model;

/**
 * One colour of the text colour grid.
 */
public class ColorModel {
    private final int color;

    public ColorModel(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
