package tools.photo.video.apps.slowmotionvideomaker.model;

/**
 * A video from the media store, with its duration as display text.
 */
public class VideoModel {
    public long id;
    public String name;
    public String path;
    public String duration;

    public VideoModel(long id, String name, String path, String duration) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.duration = duration;
    }
}
