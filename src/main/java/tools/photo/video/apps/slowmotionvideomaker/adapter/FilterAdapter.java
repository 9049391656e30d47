/*
 * Fills a grid with one cell per filter effect resource, and highlights the cell whose position
 * equals ConstantFlag.selectedEffect. The caller passes the resource ids, the bitmap and the
 * screen sizes. getView recycles cells through a ViewHolder tag and reads the highlight on each
 * bind, so a change to selectedEffect shows only once cells are rebound.
 */
package tools.photo.video.apps.slowmotionvideomaker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.utils.ConstantFlag;

/**
 * Grid of filter effects. Each cell draws the effect image from imageRes over the same shared bitmap
 * bm.
 */
public class FilterAdapter extends BaseAdapter {

    Context context;
    Integer[] imageRes;
    Bitmap bm;
    int width;
    int height;



    /**
     * The parameters take height before width. The Activity is stored as a Context and cast back
     * to Activity in getView to reach its layout inflater.
     */
    public FilterAdapter(Activity context, Integer[] imageRes, int height, int width, Bitmap bitmap) {
        this.context = context;
        this.imageRes = imageRes;
        this.height=height;
        this.width=width;
        this.bm=bitmap;

    }

    @Override
    public int getCount() {
        // One cell per resource id in imageRes.
        return imageRes.length;
    }

    @Override
    public Object getItem(int position) {
        return imageRes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(R.layout.filter_single_view, parent, false);
            holder = new ViewHolder();
            holder.glitchView = view.findViewById(R.id.glitch);
            holder.thumbnailView = view.findViewById(R.id.thumbnail_view);
            holder.thumbnailView.setVisibility(View.VISIBLE);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

            holder.thumbnailView.setImageBitmap(bm);

        // Both views become squares one fifth of width: for width 1080, (int)(1080*.20) gives 216
        // pixels per side.
        holder.glitchView.getLayoutParams().height = (int) (width*.20);
        holder.glitchView.getLayoutParams().width = (int) (width*.20);

        holder.thumbnailView.getLayoutParams().height = (int) (width*.20);
        holder.thumbnailView.getLayoutParams().width = (int) (width*.20);

        // While the effect image is loading, or if it fails to load, the cell shows white.
        Glide.with(context).load(imageRes[position]).error(R.color.white).placeholder(R.color.white).into(holder.glitchView);

        // The background is set in both branches so a recycled cell cannot keep another position's
        // highlight.
        if (ConstantFlag.selectedEffect == position) {
            holder.thumbnailView.setBackgroundColor(context.getResources().getColor(R.color.filter_selected_color));
        } else {
            holder.thumbnailView.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }


    class ViewHolder {
        ImageView glitchView;
        ImageView thumbnailView;
    }

}
