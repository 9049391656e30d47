package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.adapter.ColorAdapter;
import tools.photo.video.apps.slowmotionvideomaker.adapter.FontListAdapter;
import tools.photo.video.apps.slowmotionvideomaker.model.ColorModel;

/**
 * Burns a line of text into the video, in the colour and font the user picks.
 */
public class AddTextToVideo extends EditVideoActivity {

    /**
     * Shared with ColorAdapter and FontListAdapter, which change the text's colour and font
     * through these fields. font_Name_check is the chosen file name under assets "inputfont/".
     */
    public static EditText etName;
    public static int textcolor;
    public static Typeface defaultFont;
    public static String font_Name_check;

    /**
     * The video's width and height in pixels, as shown (a rotated video has them swapped). Where
     * the retriever answers nothing, they come from the mp4's track header, and last from the
     * preview itself.
     */
    private int[] getVideoSize(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            if (width != null && height != null) {
                if ("90".equals(rotation) || "270".equals(rotation)) {
                    return new int[]{Integer.parseInt(height), Integer.parseInt(width)};
                }
                return new int[]{Integer.parseInt(width), Integer.parseInt(height)};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IsoFile isoFile = new IsoFile(path);
            try {
                for (TrackBox trackBox : isoFile.getMovieBox().getBoxes(TrackBox.class)) {
                    TrackHeaderBox header = trackBox.getTrackHeaderBox();
                    if (header.getWidth() > 0 && header.getHeight() > 0) {
                        return new int[]{(int) header.getWidth(), (int) header.getHeight()};
                    }
                }
            } finally {
                isoFile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[]{videoView.getWidth(), videoView.getHeight()};
    }

    /**
     * Burns etName's text in textcolor and the chosen font where the preview shows it. The audio
     * is copied as it is.
     */
    protected String[] command(String input, File output) throws Exception {
        // The font is copied out of the assets, so ffmpeg can read it from a plain path.
        File fontFile = copyToFile(getAssets().open("inputfont/" + font_Name_check), new File(getFilesDir(), font_Name_check));
        // The text goes to ffmpeg through a file, so none of its characters needs escaping.
        File textFile = new File(getFilesDir(), "text.txt");
        FileOutputStream out = new FileOutputStream(textFile);
        out.write(etName.getText().toString().getBytes("UTF-8"));
        out.close();
        // etName's text position within the preview, scaled to the video's pixels.
        int[] size = getVideoSize(input);
        float scaleX = size[0] / (float) videoView.getWidth();
        float scaleY = size[1] / (float) videoView.getHeight();
        int x = (int) ((etName.getX() + etName.getTotalPaddingLeft() - videoView.getX()) * scaleX);
        int y = (int) ((etName.getY() + etName.getTotalPaddingTop() - videoView.getY()) * scaleY);
        int fontSize = (int) (etName.getTextSize() * scaleY);
        String color = String.format("0x%06X", textcolor & 0xFFFFFF);
        return new String[]{"-i", input, "-vf", "drawtext=fontfile=" + fontFile + ":textfile=" + textFile + ":expansion=none:fontcolor=" + color + ":fontsize=" + fontSize + ":x=" + x + ":y=" + y, "-c:v", "libx264", "-preset", "superfast", "-c:a", "copy", output.getPath()};
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setUpEditScreen(R.layout.add_text_activity, "Text");
        etName = (EditText) findViewById(R.id.etName);
        if (getIntent().getExtras() != null) {
            etName.setText(getIntent().getExtras().getString("defaulttext"));
        }

        // The text starts white, in the first font.
        textcolor = Color.WHITE;
        etName.setTextColor(textcolor);
        ArrayList<String> fontList = new ArrayList<String>();
        try {
            fontList.addAll(Arrays.asList(getAssets().list("inputfont")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!fontList.isEmpty()) {
            font_Name_check = fontList.get(0);
            defaultFont = Typeface.createFromAsset(getAssets(), "inputfont/" + font_Name_check);
            etName.setTypeface(defaultFont);
        }

        ArrayList<ColorModel> colorList = new ArrayList<ColorModel>();
        for (int color : new int[]{Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA}) {
            colorList.add(new ColorModel(color));
        }
        ColorAdapter colorAdapter = new ColorAdapter(this, colorList);
        colorAdapter.setLayoutParams((int) (32 * getResources().getDisplayMetrics().density));
        ((GridView) findViewById(R.id.color_grid)).setAdapter(colorAdapter);

        RecyclerView fontRecyclerView = (RecyclerView) findViewById(R.id.font_list);
        fontRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        fontRecyclerView.setAdapter(new FontListAdapter(this, fontList, null));
    }
}
