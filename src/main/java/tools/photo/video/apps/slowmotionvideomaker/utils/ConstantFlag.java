package tools.photo.video.apps.slowmotionvideomaker.utils;

/**
 * Shared UI state.
 */
public class ConstantFlag {

    /** Position of the highlighted filter in the filter grid; 0 is the first effect. */
    public static int selectedEffect = 0;
}
