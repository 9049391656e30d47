/*
 * Binds a list of saved video file paths to rows, each showing a Glide thumbnail and the file
 * size. Taps on the thumbnail, share and delete icons go to an OnrvgalleyItemClick callback along
 * with the row's position. The callback decides what each action does, while the adapter only
 * reports positions. videoList is kept as the same list object the caller passed, so the caller's
 * changes show after the adapter is notified.
 */
package tools.photo.video.apps.slowmotionvideomaker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import tools.photo.video.apps.slowmotionvideomaker.R;

public class MycreationAdapter extends RecyclerView.Adapter<MycreationAdapter.ViewHolder> {

    Context context;
    OnrvgalleyItemClick objOnrvItemClick;
    ArrayList<String> videoList;
    public MycreationAdapter(Context c, OnrvgalleyItemClick onrvgalleyItemClick,ArrayList<String> videoList){
        context = c;
        this.objOnrvItemClick = onrvgalleyItemClick;
        this.videoList=videoList;

    }
    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        int screenwidth = context.getResources().getDisplayMetrics().widthPixels;
        String path = videoList.get(position);
        // File.length returns 0 for a missing file, so such a row reads "0KB". Integer division
        // rounds down: 2,560,000 bytes gives 2500 KB, which is above 1024, so it shows 2500/1024 =
        // "2MB". Exactly 1024 KB stays "1024KB".
        int fileSizeKB = (int) (new File(path).length() / 1024);
        if(fileSizeKB > 1024)
            holder.img_size.setText((fileSizeKB / 1024) + "MB");
        else
            holder.img_size.setText(fileSizeKB+ "KB");

        // asBitmap makes Glide load the path as a single still bitmap for the thumbnail.
        Glide.with(context).load(videoList.get(position)).asBitmap().into(holder.iv_creationimage);



        // Each listener captures position at bind time, so after items are removed the rows must
        // be rebound for the reported indexes to stay current.
        holder.iv_creationimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                objOnrvItemClick.OnGalleyImageItemClick(position);
            }
        });
        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                objOnrvItemClick.OnGalleyShareItemClick(position);
            }
        });
        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                objOnrvItemClick.OnGalleyDeleteItemClick(position);
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mycreation_items, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }


    /**
     * Each method receives the index into videoList of the row whose icon was tapped.
     */
    public interface OnrvgalleyItemClick {
        void OnGalleyImageItemClick(int position);
        void OnGalleyShareItemClick(int position);
        void OnGalleyDeleteItemClick(int position);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
       ImageView iv_creationimage,imgShare,imgDelete;
        TextView img_size;
        public ViewHolder(View itemView) {
            super(itemView);
            iv_creationimage = (ImageView) itemView.findViewById(R.id.iv_creationimage);
            imgShare = (ImageView) itemView.findViewById(R.id.imgShare);
            imgDelete = (ImageView) itemView.findViewById(R.id.imgDelete);
            img_size=(TextView)itemView.findViewById(R.id.img_size);
        }

    }
}
