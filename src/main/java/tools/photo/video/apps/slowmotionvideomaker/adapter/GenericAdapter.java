package tools.photo.video.apps.slowmotionvideomaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the grid adapters: holds the items, an inflater and the cell size.
 */
public abstract class GenericAdapter<T> extends BaseAdapter {
    ArrayList<T> arrayList;
    Context context;
    LayoutInflater layoutInflater;
    int size;

    public GenericAdapter(Context context, ArrayList<T> arrayList) {
        this.arrayList = arrayList;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return arrayList == null ? 0 : arrayList.size();
    }

    @Override
    public T getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    /** Sets the cell size in px and redraws. */
    public void setLayoutParams(int size) {
        this.size = size;
        notifyDataSetChanged();
    }

    /** Drops the references so the activity and items can be freed. */
    public void releaseResources() {
        arrayList = null;
        context = null;
        layoutInflater = null;
    }
}
