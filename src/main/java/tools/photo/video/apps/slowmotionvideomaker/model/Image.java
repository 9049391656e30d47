package tools.photo.video.apps.slowmotionvideomaker.model;

/**
 * An image from the media store, with its selection state in the picker.
 */
public class Image {
    public long id;
    public String name;
    public String path;
    public boolean isSelected;

    public Image(long id, String name, String path, boolean isSelected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.isSelected = isSelected;
    }
}
