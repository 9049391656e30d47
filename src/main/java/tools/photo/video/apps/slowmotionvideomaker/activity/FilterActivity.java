package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.adapter.FilterAdapter;
import tools.photo.video.apps.slowmotionvideomaker.utils.ConstantFlag;

/**
 * Lays a chosen effect image over the whole video.
 */
public class FilterActivity extends EditVideoActivity {

    /**
     * The effect images, in grid order. Each is a shape on a transparent ground, so the video
     * shows around it once it is laid over the frames.
     */
    private static final Integer[] EFFECTS = {R.drawable.effect_square, R.drawable.effect_circle, R.drawable.effect_hbar, R.drawable.effect_vbar};

    private FilterAdapter filterAdapter;

    /**
     * Lays the selected effect image, stretched to the video's size, over every frame. The audio,
     * if any, is copied as is.
     */
    protected String[] command(String input, File output) throws Exception {
        // The effect image's bytes go to a file in the cache folder, where ffmpeg can read them.
        File effectFile = copyToFile(getResources().openRawResource(EFFECTS[ConstantFlag.selectedEffect]), new File(getCacheDir(), "effect.png"));
        return new String[]{"-i", input, "-i", effectFile.getPath(), "-filter_complex", "[1:v][0:v]scale2ref[fx][base];[base][fx]overlay[v]", "-map", "[v]", "-map", "0:a?", "-c:v", "libx264", "-preset", "superfast", "-c:a", "copy", output.getPath()};
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setUpEditScreen(R.layout.filter_activity, "Filter");

        // Every cell shows its effect over the video's first frame. The retriever gives null when
        // it can't read the file, and the cells then show the effect alone.
        Bitmap thumbnail = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this.videoInputPath);
            thumbnail = retriever.getFrameAtTime();
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.filterAdapter = new FilterAdapter(this, EFFECTS, metrics.heightPixels, metrics.widthPixels, thumbnail);
        GridView gridView = (GridView) findViewById(R.id.filter_grid);
        gridView.setAdapter(this.filterAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ConstantFlag.selectedEffect = position;
                filterAdapter.notifyDataSetChanged();
            }
        });
    }
}
