/*
 * Lists font file names, draws each name in its own typeface loaded from the "inputfont/" assets,
 * and applies the tapped font to the text editor of AddTextToVideo. onCreateViewHolder inflates
 * rows. onBindViewHolder sets the label and typeface and installs a per-row ItemClickListener,
 * which the ViewHolder calls on both short and long clicks. A click loads the typeface again and
 * writes it to the static etName, defaultFont and font_Name_check of AddTextToVideo.
 */
package tools.photo.video.apps.slowmotionvideomaker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.activity.AddTextToVideo;
import tools.photo.video.apps.slowmotionvideomaker.utils.ItemClickListener;

public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ViewHolder> {
    Context context;
    ArrayList<String> fontName;
    ArrayList<Integer> font;
    private Typeface tf;
    public FontListAdapter(Context context,ArrayList<String> fontName,ArrayList<Integer> font)
    {
        this.context = context;
        this.fontName = fontName;
        this.font = font;
    }
    @Override
    public int getItemCount() {
        return fontName.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The label drops everything from the last dot onward, so "Roboto.ttf" shows as "Roboto".
        // A name whose only dot is at index 0, such as ".ttf", is shown whole.
        String fontApply = fontName.get(position);

        if(fontApply!=null && (fontApply.lastIndexOf(".") > 0)){
            fontApply = fontApply.substring(0, fontApply.lastIndexOf("."));
        }
        holder.txtFontName.setText(fontApply);
        // The asset path uses the full name with its extension, not the trimmed label.
        tf = Typeface.createFromAsset(context.getAssets(), "inputfont/" +fontName.get(position));
        holder.txtFontName.setTypeface(tf);

        // The listener is replaced on each bind, so a reused holder acts for the position it was
        // last bound to.
        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int pos, boolean isLongClick) {
                tf = Typeface.createFromAsset(context.getAssets(), "inputfont/" + fontName.get(position));
                AddTextToVideo.etName.setTypeface(tf);
                AddTextToVideo.defaultFont = tf;
                AddTextToVideo.font_Name_check = fontName.get(position);

            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.font_list_row, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView txtFontName;
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);
            txtFontName = (TextView)itemView.findViewById(R.id.fontname);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
        public void setClickListener(ItemClickListener clickListener){
            this.clickListener=clickListener;
        }

        @Override
        public void onClick(View v) {
            // getPosition gives the holder's position at click time. The listener installed in
            // onBindViewHolder ignores pos and uses the position captured when it was bound.
            clickListener.onClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so it does not also fire a normal click.
            clickListener.onClick(v, getPosition(), true);
            return true;
        }



    }

}
