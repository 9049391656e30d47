/*
 * Builds grid cells for VideoModel items, showing each video's duration text in a custom asset
 * font and a Glide thumbnail loaded from its path. Rows are recycled through a ViewHolder in the
 * view tag, and layoutInflater, context and arrayList come from GenericAdapter.
 */
package tools.photo.video.apps.slowmotionvideomaker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.model.VideoModel;

public class VideoAdapter extends GenericAdapter<VideoModel> {

    private Typeface tf;

    public VideoAdapter(Context context, ArrayList<VideoModel> arrImages) {
        super(context, arrImages);

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {

            rowView = layoutInflater.inflate(R.layout.myvideo_gridrow, null);
            // configure view holder

            holder = new VideoAdapter.ViewHolder();

         // The typeface is loaded only when a new row is inflated. It is kept in tf, and later
         // binds of recycled rows reuse it.
         tf = Typeface.createFromAsset(context.getAssets(), "fonts/aftaserifthin.otf");

            holder.imageView =  rowView.findViewById(R.id.image_view_image_select);
            holder.durationView =  rowView.findViewById(R.id.videoDuration);

            rowView.setTag(holder);
        } else {
            holder = (VideoAdapter.ViewHolder) rowView.getTag();
        }

        // Any exception while binding is printed and swallowed, so the row is still returned and
        // may keep showing an earlier position's data.
        try {
            holder.durationView.setText(arrayList.get(position).duration);
            holder.durationView.setTypeface(tf);
            Glide.clear(holder.imageView);
            Glide.with(context).load(arrayList.get(position).path).placeholder(R.drawable.image_placeholder).into(holder.imageView);

        }catch (Exception e){
            e.printStackTrace();
        }

        return rowView;

    }
    private static class ViewHolder {
        public ImageView imageView;
        TextView durationView;
    }

}
