package tools.photo.video.apps.slowmotionvideomaker.utils;

import android.view.View;

/**
 * Click or long click on a list row.
 */
public interface ItemClickListener {
    void onClick(View view, int position, boolean isLongClick);
}
