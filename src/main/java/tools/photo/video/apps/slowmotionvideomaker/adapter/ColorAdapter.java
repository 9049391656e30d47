/*
 * Shows a grid of circular color swatches, one per ColorModel, and pushes the tapped color into
 * the static text-styling state of AddTextToVideo. ColorGenericAdapter supplies layoutInflater,
 * the cell size and the list arrayList used here. getView recycles rows through a ViewHolder
 * stored as the view tag. A tap both records the color in AddTextToVideo.textcolor and recolors
 * AddTextToVideo.etName, so that field must be set before any swatch is clicked.
 */
package tools.photo.video.apps.slowmotionvideomaker.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.activity.AddTextToVideo;
import tools.photo.video.apps.slowmotionvideomaker.model.ColorModel;
import tools.photo.video.apps.slowmotionvideomaker.view.CircleView;

public class ColorAdapter extends ColorGenericAdapter<ColorModel> {
    private AddTextToVideo addTextToVideo;
    public ColorAdapter(Activity context, ArrayList<ColorModel> arrList) {
        super(context, arrList);
    }
    /**
     * A row is inflated only when convertView is null, and a recycled row reuses its holder. Size
     * and color are still reset on every call because the recycled view may have shown another
     * position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ColorAdapter.ViewHolder holder;
        View rowView = convertView;

        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.color_gridrow, null);
            addTextToVideo = new AddTextToVideo();
            // configure view holder
            holder = new ColorAdapter.ViewHolder();


            holder.imageView =  rowView.findViewById(R.id.image_view_image_select);
            rowView.setTag(holder);
        }



        else
        {
            holder = (ColorAdapter.ViewHolder) rowView.getTag();
        }

        // Width and height use the same size, so each swatch is square.
        holder.imageView.getLayoutParams().width = size;
        holder.imageView.getLayoutParams().height = size;
        holder.imageView.setCircleColor(arrayList.get(position).getColor());

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Reads the item at position, captured at bind time. The color is saved in the static
                // field and also applied to the edit text right away.
                AddTextToVideo.textcolor = arrayList.get(position).getColor();
                AddTextToVideo.etName.setTextColor(arrayList.get(position).getColor());

            }
        });

        return rowView;

    }

    private static class ViewHolder {
        public CircleView imageView;
    }
}
