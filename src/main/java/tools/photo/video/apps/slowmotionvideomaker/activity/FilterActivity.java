package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.adapter.FilterAdapter;
import tools.photo.video.apps.slowmotionvideomaker.utils.ConstantFlag;
import tools.photo.video.apps.slowmotionvideomaker.utils.VideoControl;

public class FilterActivity extends BaseActivity {
    private static final String TAG;

    /**
     * The effect images, in grid order. Each is a shape on a transparent ground, so the video
     * shows around it once it is laid over the frames.
     */
    private static final Integer[] EFFECTS = {R.drawable.effect_square, R.drawable.effect_circle, R.drawable.effect_hbar, R.drawable.effect_vbar};

    private VideoView videoView;
    private RelativeLayout mLinearLayout;
    private GridView gridView;
    private FilterAdapter filterAdapter;
    private String videoInputPath = null;
    private File outputPath;

    private ProgressDialog progressDialog;
    FFmpeg ffmpeg;
    private long durationInMs;

    static {
        TAG = "FilterActivity";
    }

    /**
     * The library runs one command at a time. A call made while another command is running throws
     * FFmpegCommandAlreadyRunningException, which is ignored here.
     */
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
     * Copies the effect image's bytes to a file in the cache folder, where ffmpeg can read it.
     */
    private String copyEffect(int resId) throws Exception {
        File effectFile = new File(getCacheDir(), "effect.png");
        InputStream inputStream = getResources().openRawResource(resId);
        FileOutputStream outputStream = new FileOutputStream(effectFile);
        byte[] buffer = new byte[1024];
        while (true) {
            int length = inputStream.read(buffer);
            if (length <= 0) {
                break;
            }
            outputStream.write(buffer, 0, length);
        }
        inputStream.close();
        outputStream.close();
        return effectFile.getPath();
    }

    /**
     * Lays the selected effect image, stretched to the video's size, over every frame of file str
     * into VideoMotion/video/Filter_<current time in ms>.mp4. The audio, if any, is copied as is.
     */
    @SuppressLint("WrongConstant")
    private void startProcess(String str) {
        File videoPath = new File(makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Filter_" + System.currentTimeMillis() + ".mp4");
        // Kept in a field because onSuccess hands this path to SaveActivity.
        this.outputPath = videoPath;
        try {
            String effectPath = copyEffect(EFFECTS[ConstantFlag.selectedEffect]);
            String cmd = "-i " + str + " -i " + effectPath + " -filter_complex [1:v][0:v]scale2ref[fx][base];[base][fx]overlay[v] -map [v] -map 0:a? -c:v libx264 -preset superfast -c:a copy " + this.outputPath;
            // The command is split on single spaces, and each token becomes one ffmpeg argument.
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
     * it opened this screen. The input file is not deleted here.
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
        setContentView(R.layout.filter_activity);
        makeSubAppFolder(makeAppFolder("VideoMotion"), "video");
        this.mLinearLayout = (RelativeLayout) findViewById(R.id.layout_surface_view);
        this.videoView = (VideoView) findViewById(R.id.filter_videoview);
        this.gridView = (GridView) findViewById(R.id.filter_grid);
        if (getIntent().getExtras() != null) {
            this.videoInputPath = getIntent().getExtras().getString("VideoPath");
            this.durationInMs = VideoControl.getDuration(this, Uri.parse(this.videoInputPath));
        }
        ((TextView) findViewById(R.id.filter_Title)).setTypeface(setCustomFont());
        this.videoView.setVideoPath(this.videoInputPath);
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The preview loops, fitted in the container with the video's ratio.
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
        this.gridView.setAdapter(this.filterAdapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ConstantFlag.selectedEffect = position;
                filterAdapter.notifyDataSetChanged();
            }
        });

        ((ImageView) findViewById(R.id.filter_toolbar_btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btn_back();
            }
        });
        ((ImageView) findViewById(R.id.filter_toolbar_btn_save)).setOnClickListener(new View.OnClickListener() {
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
     * Runs only on success. The input file is deleted once the filtered copy exists, then
     * SaveActivity opens on the new file.
     */
    public void filterSuccess(String outputUrl) {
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
            Log.e(FilterActivity.TAG, "Failure command : ffmpeg " + str);
            progressDialog.dismiss();
            Toast.makeText(FilterActivity.this, "Failed to save Video", 0).show();
        }

        public void onFinish() {
            Log.d(FilterActivity.TAG, "Finished command : ffmpeg " + this.commandArgs);
        }

        public void onProgress(String str) {
            Log.e(FilterActivity.TAG, "Progress command : ffmpeg " + str);
            if (str.contains("time=")) {
                // Takes the eleven characters after the last "time=", an HH:MM:SS.cc stamp.
                String substring = str.substring(str.lastIndexOf("time=") + 5, str.lastIndexOf("time=") + 16);
                progressDialog.setMessage(FilterActivity.this.getResources().getString(R.string.apply_loader) + ((int) ((((double) VideoControl.progressDurationInMs(substring)) / ((double) FilterActivity.this.durationInMs)) * 100.0d)) + "%             ");
            }
        }

        public void onStart() {
            Log.d(FilterActivity.TAG, "Started command : ffmpeg " + this.commandArgs);
        }

        public void onSuccess(String str) {
            Log.e(FilterActivity.TAG, "Succes " + str);
            FilterActivity.this.progressDialog.dismiss();
            filterSuccess(FilterActivity.this.outputPath.toString());
        }
    }

    class progressDialogInterface implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialogInterface, int i) {
            // The dialog is not cancelable, so OK is the only way out, and it closes this screen.
            FilterActivity.this.finish();
        }
    }

    class loadBinaryResponseHandler extends LoadBinaryResponseHandler {
        loadBinaryResponseHandler() {
        }

        /**
         * Failing to load the binary shows the same dialog as an unsupported device.
         */
        public void onFailure() {
            FilterActivity.this.showUnsupportedExceptionDialog();
        }
    }
}
