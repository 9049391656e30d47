package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.adapter.ColorAdapter;
import tools.photo.video.apps.slowmotionvideomaker.adapter.FontListAdapter;
import tools.photo.video.apps.slowmotionvideomaker.model.ColorModel;
import tools.photo.video.apps.slowmotionvideomaker.utils.VideoControl;

public class AddTextToVideo extends BaseActivity {
    private static final String TAG;

    /**
     * Shared with ColorAdapter and FontListAdapter, which change the text's colour and font
     * through these fields. font_Name_check is the chosen file name under assets "inputfont/".
     */
    public static EditText etName;
    public static int textcolor;
    public static Typeface defaultFont;
    public static String font_Name_check;

    private VideoView videoView;
    private RelativeLayout mLinearLayout;
    private String videoInputPath = null;
    private File outputPath;

    private ProgressDialog progressDialog;
    FFmpeg ffmpeg;
    private long durationInMs;

    static {
        TAG = "AddTextToVideo";
    }

    private void execFFmpegBinary(final String[] command) {
        try {
            ffmpeg.execute(command, new executeBinaryResponseHandler(command));
        } catch (FFmpegCommandAlreadyRunningException ffmpegcarex) {
        }
    }

    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new loadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException ffmpegnsuex) {
            showUnsupportedExceptionDialog();
        }
    }

    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.device_not_supported)).setMessage(getString(R.string.device_not_supported_message)).setCancelable(false).setPositiveButton(android.R.string.ok, new progressDialogInterface()).create().show();
    }

    /**
     * Copies the font file out of the assets, so ffmpeg can read it from a plain path.
     */
    private File copyFont(String name) throws IOException {
        File file = new File(getFilesDir(), name);
        InputStream in = getAssets().open("inputfont/" + name);
        FileOutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        out.close();
        return file;
    }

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
     * Burns etName's text into file str, in textcolor and the chosen font, where the preview shows
     * it, into VideoMotion/video/Text_<current time in ms>.mp4. The audio is copied as it is.
     */
    @SuppressLint("WrongConstant")
    private void startProcess(String str) {
        File videoPath = new File(makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Text_" + System.currentTimeMillis() + ".mp4");
        // Kept in a field because onSuccess hands this path to SaveActivity.
        this.outputPath = videoPath;
        try {
            File fontFile = copyFont(font_Name_check);
            // The command is split on single spaces, so the text goes to ffmpeg through a file.
            File textFile = new File(getFilesDir(), "text.txt");
            FileOutputStream out = new FileOutputStream(textFile);
            out.write(etName.getText().toString().getBytes("UTF-8"));
            out.close();
            // etName's text position within the preview, scaled to the video's pixels.
            int[] size = getVideoSize(str);
            float scaleX = ((float) size[0]) / ((float) videoView.getWidth());
            float scaleY = ((float) size[1]) / ((float) videoView.getHeight());
            int x = (int) ((etName.getX() + etName.getTotalPaddingLeft() - videoView.getX()) * scaleX);
            int y = (int) ((etName.getY() + etName.getTotalPaddingTop() - videoView.getY()) * scaleY);
            int fontSize = (int) (etName.getTextSize() * scaleY);
            String color = String.format("0x%06X", textcolor & 0xFFFFFF);
            String cmd = "-i " + str + " -vf drawtext=fontfile=" + fontFile + ":textfile=" + textFile + ":expansion=none:fontcolor=" + color + ":fontsize=" + fontSize + ":x=" + x + ":y=" + y + " -c:v libx264 -preset superfast -c:a copy " + this.outputPath;
            String[] split = cmd.split(" ");
            if (split.length != 0) {
                this.progressDialog.show();
                execFFmpegBinary(split);
                return;
            }

            Toast.makeText(this, getString(R.string.empty_command_toast), 1).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to SaveActivity with the unchanged input, because SaveActivity finished itself when
     * it opened this screen.
     */
    public void btn_back() {
        Intent intent = new Intent(this, SaveActivity.class);
        intent.putExtra("VideoPath", this.videoInputPath);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    public void onBackPressed() {
        btn_back();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.add_text_activity);
        makeSubAppFolder(makeAppFolder("VideoMotion"), "video");
        this.mLinearLayout = (RelativeLayout) findViewById(R.id.layout_surface_view);
        this.videoView = (VideoView) findViewById(R.id.add_text_videoview);
        etName = (EditText) findViewById(R.id.etName);
        if (getIntent().getExtras() != null) {
            this.videoInputPath = getIntent().getExtras().getString("VideoPath");
            etName.setText(getIntent().getExtras().getString("defaulttext"));
            this.durationInMs = VideoControl.getDuration(this, Uri.parse(this.videoInputPath));
        }
        ((TextView) findViewById(R.id.add_text_Title)).setTypeface(setCustomFont());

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

        this.videoView.setVideoPath(this.videoInputPath);
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The preview loops, sized as in SaveActivity: the wider side fills the container
                // and the other side follows the video's ratio.
                mediaPlayer.setLooping(true);
                float videoWidth = ((float) mediaPlayer.getVideoWidth()) / ((float) mediaPlayer.getVideoHeight());
                int width = mLinearLayout.getWidth();
                int height = mLinearLayout.getHeight();
                float f = (float) height;
                ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                if (videoWidth > ((float) width) / f) {
                    layoutParams.width = width;
                    layoutParams.height = (int) (((float) width) / videoWidth);
                } else {
                    layoutParams.width = (int) (f * videoWidth);
                    layoutParams.height = height;
                }
                videoView.setLayoutParams(layoutParams);
                videoView.start();
            }
        });
        ((ImageView) findViewById(R.id.add_text_toolbar_btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btn_back();
            }
        });
        ((ImageView) findViewById(R.id.add_text_toolbar_btn_save)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                videoView.pause();
                startProcess(videoInputPath);
            }
        });
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getResources().getString(R.string.apply_loader));
        this.progressDialog.setCancelable(false);
        Drawable indeterminateDrawable = new ProgressBar(this).getIndeterminateDrawable().mutate();
        indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        this.progressDialog.setIndeterminateDrawable(indeterminateDrawable);
        this.ffmpeg = FFmpeg.getInstance(this);
        loadFFMpegBinary();
    }

    /**
     * Runs only on success. The input file is deleted once the new copy exists, then SaveActivity
     * opens on the new file.
     */
    public void addTextSuccess(String outputUrl) {
        this.deleteTempFile(videoInputPath);
        Intent intent = new Intent(this, SaveActivity.class);
        intent.putExtra("VideoPath", outputUrl);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    class executeBinaryResponseHandler extends ExecuteBinaryResponseHandler {
        final String[] commandArgs;

        executeBinaryResponseHandler(final String[] commandArgs) {
            this.commandArgs = commandArgs;
        }

        @SuppressLint("WrongConstant")
        public void onFailure(String str) {
            Log.e(AddTextToVideo.TAG, "Failure command : ffmpeg " + str);
            progressDialog.dismiss();
            Toast.makeText(AddTextToVideo.this, "Failed to save Video", 0).show();
        }

        public void onFinish() {
            Log.d(AddTextToVideo.TAG, "Finished command : ffmpeg " + this.commandArgs);
        }

        public void onProgress(String str) {
            Log.e(AddTextToVideo.TAG, "Progress command : ffmpeg " + str);
            if (str.contains("time=")) {
                String substring = str.substring(str.lastIndexOf("time=") + 5, str.lastIndexOf("time=") + 16);
                progressDialog.setMessage(AddTextToVideo.this.getResources().getString(R.string.apply_loader) + ((int) ((((double) VideoControl.progressDurationInMs(substring)) / ((double) AddTextToVideo.this.durationInMs)) * 100.0d)) + "%             ");
            }
        }

        public void onStart() {
            Log.d(AddTextToVideo.TAG, "Started command : ffmpeg " + this.commandArgs);
        }

        public void onSuccess(String str) {
            Log.e(AddTextToVideo.TAG, "Succes " + str);
            AddTextToVideo.this.progressDialog.dismiss();
            addTextSuccess(AddTextToVideo.this.outputPath.toString());
        }
    }

    class progressDialogInterface implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialogInterface, int i) {
            AddTextToVideo.this.finish();
        }
    }

    class loadBinaryResponseHandler extends LoadBinaryResponseHandler {
        loadBinaryResponseHandler() {
        }

        public void onFailure() {
            AddTextToVideo.this.showUnsupportedExceptionDialog();
        }
    }
}
