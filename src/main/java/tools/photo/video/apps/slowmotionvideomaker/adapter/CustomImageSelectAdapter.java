/*
 * Builds grid cells for a list of Image items: each cell loads the image's path as a Glide
 * thumbnail and shows a check mark when the item's isSelected flag is set. Rows are recycled
 * through a ViewHolder kept in the view tag, and layoutInflater, context and arrayList come from
 * CustomGenericAdapter.
 */
package tools.photo.video.apps.slowmotionvideomaker.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.model.Image;

public class CustomImageSelectAdapter extends CustomGenericAdapter<Image> {

    public CustomImageSelectAdapter(Context context, ArrayList<Image> arrImages) {
        super(context, arrImages);

    }

    @SuppressLint("WrongConstant")
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.image_select_row, null);
            // configure view holder

            holder = new CustomImageSelectAdapter.ViewHolder();


            holder.imageView =  rowView.findViewById(R.id.image_view_image_select);
            holder.check =  rowView.findViewById(R.id.btn_check);

            rowView.setTag(holder);
        } else {
            holder = (CustomImageSelectAdapter.ViewHolder) rowView.getTag();
        }

        // Visibility is set in both branches because a recycled row may still show the mark of a
        // previously bound selected item.
        if(arrayList.get(position).isSelected)
        {
            holder.check.setVisibility(View.VISIBLE);
        }else {
            holder.check.setVisibility(View.GONE);
        }

        // Clearing first cancels any load still pending for this view's earlier position, so that
        // load cannot finish after the new one.
        Glide.clear(holder.imageView);
        Glide.with(context).load(arrayList.get(position).path).placeholder(R.drawable.image_placeholder).into(holder.imageView);
        return rowView;

    }
    private static class ViewHolder {
        public ImageView imageView,check;
    }

}
