/*
 * Reverses the video named by the "VideoPath" extra with the FFmpeg binary, then hands the result
 * to SaveActivity. onCreate loads the binary, reads the input's duration, starts a looping fitted
 * preview and builds a progress dialog. The save button builds the command and shows the dialog.
 * CommandResponseHandler turns ffmpeg's "time=" output into a percentage, and on success it
 * deletes the input and opens SaveActivity with the new file. Back reopens SaveActivity with the
 * unchanged input. Devices where the binary cannot load get a dialog that finishes the activity.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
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

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.utils.VideoControl;

public class VideoReverseActivity extends BaseActivity {
    private static final String TAG = "VideoReverseActivity";

    private VideoView videoView;
    private RelativeLayout mLinearLayout;
    private String videoInputPath = null;
    /**
     * startProcess sets this before running the command, and CommandResponseHandler.onSuccess
     * reads it to find the result.
     */
    private File outputPath;

    private ProgressDialog progressDialog;
    FFmpeg ffmpeg;
    /**
     * The denominator for the progress percentage; it stays 0 when the intent has no extras.
     */
    private long durationInMs;
    private CheckBox rev_audio_video;

    /**
     * ffmpeg.execute runs the command asynchronously and reports to a CommandResponseHandler. If a
     * command is already running, the exception is swallowed and no new run starts.
     */
    private void execFFmpegBinary(final String[] command) {
        try {
            ffmpeg.execute(command, new CommandResponseHandler(command));
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    /**
     * A failure reported through the exception or through BinaryLoadResponseHandler.onFailure
     * leads to the same dialog.
     */
    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new BinaryLoadResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    /**
     * The dialog can't be cancelled, and its OK button finishes the activity.
     */
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.device_not_supported)).setMessage(getString(R.string.device_not_supported_message)).setCancelable(false).setPositiveButton(android.R.string.ok, new FinishOnClickListener()).create().show();
    }

    /**
     * Reverses inputPath into VideoMotion/video/Rev_<current time in ms>.mp4. The checkbox decides
     * whether the audio is reversed too (-af areverse) or dropped (-an).
     */
    @SuppressLint("WrongConstant")
    private void startProcess(String inputPath) {
        // Output is Rev_<current ms>.mp4 in the app folder; a clock reading of 12345 gives
        // .../VideoMotion/video/Rev_12345.mp4.
        File videoPath = new File(makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Rev_" + System.currentTimeMillis() + ".mp4");
        this.outputPath = videoPath;
        try {
            String[] cmd;
            if (this.rev_audio_video.isChecked()) {
                // -vf reverse and -af areverse reverse frames and sound. The output is fixed at 25
                // fps and 5000k video bitrate. When both -vcodec mpeg4 and -c:v libx264 are given,
                // ffmpeg uses the last one, libx264.
                cmd = new String[]{"-i", inputPath, "-vf", "reverse", "-af", "areverse", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", this.outputPath.getPath()};
                Log.e(TAG, "audio with video");
            } else {
                // -an drops the audio stream, so the -ab, -ac and -ar audio settings have no
                // stream to apply to.
                cmd = new String[]{"-i", inputPath, "-vf", "reverse", "-an", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", this.outputPath.getPath()};
                Log.e(TAG, "video only");
            }
            // Each entry is one ffmpeg argument, so the paths may contain spaces.
            if (cmd.length != 0) {
                // The non-cancelable dialog goes up before the command starts and stays until
                // onSuccess or onFailure dismisses it.
                this.progressDialog.show();
                execFFmpegBinary(cmd);
                return;
            }

            Toast.makeText(this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to SaveActivity with the original path and keeps that file. Only reversSucsess
     * deletes it.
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
        setContentView(R.layout.video_reverse_activity);
        makeSubAppFolder(makeAppFolder("VideoMotion"), "video");
        this.mLinearLayout = (RelativeLayout) findViewById(R.id.layout_surface_view);
        this.videoView = (VideoView) findViewById(R.id.edit1videoview);
        rev_audio_video = (CheckBox) findViewById(R.id.rev_audio_video);
        // Without extras, videoInputPath stays null and durationInMs stays 0.
        if (getIntent().getExtras() != null) {
            this.videoInputPath = getIntent().getExtras().getString("VideoPath");
            this.durationInMs = VideoControl.getDuration(this, Uri.parse(this.videoInputPath));
        }
        ((TextView) findViewById(R.id.video_reverse_Title)).setTypeface(setCustomFont());
        this.videoView.setVideoPath(this.videoInputPath);
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping is set on the player here, whereas SaveActivity restarts playback from a
                // completion listener.
                mediaPlayer.setLooping(true);
                float videoRatio = mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
                int width = mLinearLayout.getWidth();
                int height = mLinearLayout.getHeight();
                ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                // Same aspect-fit rule as SaveActivity.playFile: wider videos take the full width,
                // others take the full height.
                if (videoRatio > width / (float) height) {
                    layoutParams.width = width;
                    layoutParams.height = (int) (width / videoRatio);
                } else {
                    layoutParams.width = (int) (height * videoRatio);
                    layoutParams.height = height;
                }
                videoView.setLayoutParams(layoutParams);
                videoView.start();
            }
        });
        ((ImageView) findViewById(R.id.video_reverse_toolbar_btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btn_back();
            }
        });
        ((ImageView) findViewById(R.id.video_reverse_toolbar_btn_save)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pauses the preview so it doesn't keep playing while the file is encoded.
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
        // The instance must exist and loadBinary must be started before any save tap reaches
        // execFFmpegBinary.
        this.ffmpeg = FFmpeg.getInstance(this);
        loadFFMpegBinary();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Deletes the input through deleteTempFile, then opens SaveActivity on the reversed file, so
     * that screen's back button will discard the new file in turn.
     */
    public void reversSucsess(String outputUrl) {
        this.deleteTempFile(videoInputPath);
        Intent intent = new Intent(this, SaveActivity.class);
        intent.putExtra("VideoPath", outputUrl);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    class CommandResponseHandler extends ExecuteBinaryResponseHandler {
        final String[] commandArgs;

        CommandResponseHandler(final String[] commandArgs) {
            this.commandArgs = commandArgs;
        }

        @SuppressLint("WrongConstant")
        public void onFailure(String message) {
            Log.e(VideoReverseActivity.TAG, "Failure command : ffmpeg " + message);
            progressDialog.dismiss();
            Toast.makeText(VideoReverseActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
        }

        public void onFinish() {
            Log.d(VideoReverseActivity.TAG, "Finished command : ffmpeg " + this.commandArgs);
        }

        public void onProgress(String message) {
            Log.e(VideoReverseActivity.TAG, "Progress command : ffmpeg " + message);
            if (message.contains("time=")) {
                // Takes the 11 characters after the last "time=", so "time=00:00:05.00 bitrate"
                // yields "00:00:05.00", and expects at least that many characters to follow. If
                // VideoControl.progressDurationInMs gives 5000 and durationInMs is 20000, the
                // message ends in 25%.
                String substring = message.substring(message.lastIndexOf("time=") + 5, message.lastIndexOf("time=") + 16);
                progressDialog.setMessage(VideoReverseActivity.this.getResources().getString(R.string.apply_loader) + ((int) ((double) VideoControl.progressDurationInMs(substring) / VideoReverseActivity.this.durationInMs * 100.0d)) + "%             ");
            }
        }

        public void onStart() {
            Log.d(VideoReverseActivity.TAG, "Started command : ffmpeg " + this.commandArgs);
        }

        /**
         * Dismisses the dialog before leaving, then passes the output path that startProcess
         * recorded.
         */
        public void onSuccess(String message) {
            Log.e(VideoReverseActivity.TAG, "Succes " + message);
            VideoReverseActivity.this.progressDialog.dismiss();
            reversSucsess(VideoReverseActivity.this.outputPath.toString());
        }
    }

    /**
     * Used by the unsupported-device dialog to close this screen.
     */
    class FinishOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialogInterface, int i) {
            VideoReverseActivity.this.finish();
        }
    }

    class BinaryLoadResponseHandler extends LoadBinaryResponseHandler {
        BinaryLoadResponseHandler() {
        }

        /**
         * Called when the binary fails to load, and shows the same dialog as
         * FFmpegNotSupportedException.
         */
        public void onFailure() {
            VideoReverseActivity.this.showUnsupportedExceptionDialog();
        }
    }
}
