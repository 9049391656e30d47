package tools.photo.video.apps.slowmotionvideomaker.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * GenericAdapter for the image picker grid.
 */
public abstract class CustomGenericAdapter<T> extends GenericAdapter<T> {

    public CustomGenericAdapter(Context context, ArrayList<T> arrayList) {
        super(context, arrayList);
    }
}
