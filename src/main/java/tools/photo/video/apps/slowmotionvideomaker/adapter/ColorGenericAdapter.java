package tools.photo.video.apps.slowmotionvideomaker.adapter;

import android.app.Activity;

import java.util.ArrayList;

/**
 * GenericAdapter for the colour grid.
 */
public abstract class ColorGenericAdapter<T> extends GenericAdapter<T> {

    public ColorGenericAdapter(Activity context, ArrayList<T> arrayList) {
        super(context, arrayList);
    }
}
