/*
 * Plays a chosen video at a preview speed picked on a slider, then re-encodes it with FFmpeg at a
 * matching speed and hands the result to SaveActivity. onCreate reads the video path from the
 * intent and wires the player, the slider, the buttons and the FFmpeg binary. onResume starts
 * playback through initPlayer. The slider listener keeps default_speed, the preview speed and the
 * FFmpeg command in shared fields, and the save button runs that command. CommandResponseHandler
 * turns FFmpeg progress into a percentage and opens SaveActivity on success. On failure it retries
 * on a copy that mux writes with a silent audio track, using BufferedWritableFileByteChannel.
 */
package tools.photo.video.apps.slowmotionvideomaker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.InterstitialAd;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.VideoView;

import tools.photo.video.apps.slowmotionvideomaker.activity.BaseActivity;
import tools.photo.video.apps.slowmotionvideomaker.activity.SaveActivity;
import tools.photo.video.apps.slowmotionvideomaker.utils.Utils;
import tools.photo.video.apps.slowmotionvideomaker.utils.VideoControl;
import tools.photo.video.apps.slowmotionvideomaker.view.RangeSeekbar;

@SuppressLint({"WrongConstant", "NewApi"})
public class VideoViewActivity extends BaseActivity
{
    private static final String TAG = "VideoViewActivity";
    // Slider whose values 0 to 8 choose the preview speed and the FFmpeg command in the listener
    // set up in onCreate.
    RangeSeekbar rangeSeekbar;
    private ProgressDialog progressDialog;
    private FFmpeg ffmpeg;
    // videoInputPath is the path of the intent's URI and is the FFmpeg input. videoSpeedOutPutPath
    // is where FFmpeg writes. outputPath is the muxed copy that onFailure uses as input for the
    // retry.
    private String videoInputPath, videoSpeedOutPutPath, outputPath;
    // Set by the slider listener and read by the save button. Null means normal speed (slider
    // value 4), so nothing is encoded; onFailure replaces it with a command on the muxed copy.
    private String[] command;
    private Uri mVideoUri;
    // Position the player seeks to whenever it is (re)started or completes; onPause saves it, and
    // it starts at 0.
    private int mVideoPosition;
    // mVideoPlaybackSpeed is the preview rate passed to the VideoView. default_speed is the last
    // slider value, which picks the branch in onFailure and onProgress. It starts at 1 while
    // command starts null.
    private float mVideoPlaybackSpeed,default_speed = 1;
    private MediaController mMediaController;
    private ProgressBar mProgress;
    private VideoView mVideoView;
    private MediaController.MediaPlayerControl mMediaPlayerControl;
    private MediaSource mMediaSource;
    // durationInMs is the input duration read through VideoControl, and onFailure replaces it with
    // the copy's duration. expectedDurationInMs is the scaled output length computed in
    // onProgress.
    private long durationInMs,expectedDurationInMs;
    private View view;

    final int max = 3;
    final int min = 1;
    private ImageView btn_save,btn_cancel;

    private InterstitialAd mInterstitialAd;

    // If the library reports that a command is already running, this one is only logged and does
    // not run, and the progress dialog shown for it is dismissed.
    private void execFFmpegBinary(final String[] command) {
        try {
            // Each run gets a new handler that keeps this argument array for its start and finish
            // logs.
            ffmpeg.execute(command, new CommandResponseHandler(command));
        } catch (FFmpegCommandAlreadyRunningException e) {
            progressDialog.dismiss();
            e.printStackTrace();
            Log.e(TAG, "execFFmpegBinary: FFmpegCommandAlreadyRunningException" + e );
        }
    }

    // Registers the player listeners, then loads or reuses the media source and starts playback;
    // onResume calls it whenever the view is not playing, including the first start after
    // onCreate.
    private void initPlayer() {
        // The controller stays disabled and the spinner visible until the player is prepared.
        mVideoView.setOnPreparedListener(player -> {
            mProgress.setVisibility(View.GONE);
            mMediaController.setEnabled(true);
            player.start();
        });
        // Returning true marks the error as handled.
        mVideoView.setOnErrorListener((player, what, extra) -> {
            Toast.makeText(VideoViewActivity.this, "Cannot play the video, see logcat for the detailed exception", Toast.LENGTH_LONG).show();
            mProgress.setVisibility(View.GONE);
            mMediaController.setEnabled(false);
            return true;
        });
        mVideoView.setOnInfoListener((player, what, extra) -> {
            // Codes outside the four named ones leave the name empty; the listener only logs.
            String whatString = "";
            switch (what) {
                case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    whatString = "MEDIA_INFO_VIDEO_RENDERING_START";
                    break;
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    whatString = "MEDIA_INFO_BUFFERING_START";
                    break;
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    whatString = "MEDIA_INFO_BUFFERING_END";
                    break;
                case android.media.MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    whatString = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                    break;
            }
            Log.d(TAG, "onInfo " + whatString);
            return false;
        });
        // A seek shows the spinner, and the seek-complete listener below hides it again.
        mVideoView.setOnSeekListener(player -> {
            Log.d(TAG, "onSeek");
            mProgress.setVisibility(View.VISIBLE);
        });
        mVideoView.setOnSeekCompleteListener(player -> {
            Log.d(TAG, "onSeekComplete");
            mProgress.setVisibility(View.GONE);
        });
        mVideoView.setOnBufferingUpdateListener((player, percent) -> Log.d(TAG, "onBufferingUpdate " + percent + "%"));

        Utils.MediaSourceAsyncCallbackHandler cb = new Utils.MediaSourceAsyncCallbackHandler() {
            // Applies the saved position and preview speed before starting, so a resumed video
            // continues where onPause left it at the chosen rate.
            public void onMediaSourceLoaded(MediaSource mediaSource) {
                mMediaSource = mediaSource;
                mVideoView.setVideoSource(mMediaSource);
                mVideoView.seekTo(mVideoPosition);
                mVideoView.setPlaybackSpeed(mVideoPlaybackSpeed);
                mVideoView.start();
            }

            public void onException(Exception e) {
                Log.e(TAG, "error loading video", e);
            }
        };
        // The source is cached after the first load, so later resumes skip the asynchronous load
        // from the URI.
        if (mMediaSource == null) {
            Utils.uriToMediaSourceAsync(this, mVideoUri, cb);
        } else {
            cb.onMediaSourceLoaded(mMediaSource);
        }
        // Replays from mVideoPosition at the current preview speed when playback ends. Since the
        // position is only saved in onPause, this is 0 unless the activity was paused earlier.
        mVideoView.setOnCompletionListener(player -> {
            mVideoView.seekTo(mVideoPosition);
            mVideoView.setPlaybackSpeed(mVideoPlaybackSpeed);
            mVideoView.start();
        });
    }

    // Both ways of failing, the exception here and onFailure in BinaryLoadResponseHandler, end in
    // the dialog that closes the activity.
    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new BinaryLoadResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
            Log.e(TAG, "loadFFMpegBinary: FFmpegNotSupportedException"+e );
        }
    }

    class BinaryLoadResponseHandler extends LoadBinaryResponseHandler {
        BinaryLoadResponseHandler() {
        }

        public void onFailure() {
            showUnsupportedExceptionDialog();
        }
    }

    // The dialog cannot be cancelled, and its only button finishes the activity, so an unsupported
    // device cannot stay on this screen.
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this)
                .setIcon(getResources().getDrawable(R.mipmap.ic_launcher))
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton("Cancel", new FinishOnClickListener()).create().show();
    }

    class FinishOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }
    // Receives FFmpeg callbacks for one command; the methods share the activity's fields rather
    // than state of their own.
    class CommandResponseHandler extends ExecuteBinaryResponseHandler {
        final String[] commandArgs;
        CommandResponseHandler(String[] commandArgs) {
            this.commandArgs = commandArgs;
        }

        /**
         * On a failed encode, this writes a copy of the input muxed with the muteAudio.m4a track.
         * It then reads the copy's duration for progress and runs the command for the current
         * default_speed again, with the copy as input. Value 4, and anything outside 0 to 8,
         * matches no branch and keeps the previous command. If the copy can't be written, the
         * dialog is dismissed and the file reported unsupported instead.
         */
        @SuppressLint("WrongConstant")
        public void onFailure(String s) {
            Log.e(TAG, "Failure command : ffmpeg " + s);
            // The muxed copy goes under VideoMotion/video in external storage, with a name built
            // from the current time in milliseconds.
            outputPath = Environment.getExternalStorageDirectory() + "/" + "VideoMotion" + "/"+ "video/VID_" + System.currentTimeMillis() + ".mp4";

            // Retry on a copy of the video muxed with a silent audio track
            if (!mux(videoInputPath, new File(getExternalFilesDir(null), "muteAudio.m4a").getPath(), outputPath)) {
                progressDialog.dismiss();
                Toast.makeText(VideoViewActivity.this, "unSupported video file.", Toast.LENGTH_SHORT).show();
                return;
            }
            // A fresh output name with its own timestamp, so the retry does not reuse the earlier
            // output path.
            videoSpeedOutPutPath = Environment.getExternalStorageDirectory() + "/" + "VideoMotion" + "/"+"video/VID_" + System.currentTimeMillis() + ".mp4";
            // Progress for the retry is measured against the copy, so its duration replaces the
            // input's.
            durationInMs = VideoControl.getDuration(VideoViewActivity.this, Uri.parse(outputPath));
            // These blocks repeat the slider's commands for the same default_speed, with only the
            // input swapped for the muxed copy.
            if (default_speed == 0) {
                command = new String[]{"-i", outputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=6.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (default_speed == 1) {
                command = new String[]{"-i", outputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=6.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (default_speed == 2) {
                command = new String[]{"-i", outputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=4.0*PTS[v];[0:a]atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (default_speed == 3) {
                command = new String[]{"-i", outputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (default_speed == 5) {
                command = new String[]{"-y", "-i", outputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.5*PTS[v];[0:a]atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (default_speed == 6) {
                command = new String[]{"-y", "-i", outputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (default_speed == 7) {
                command = new String[]{"-y", "-i", outputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (default_speed == 8) {
                command = new String[]{"-y", "-i", outputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            }


            try{
                // A zero-length command resumes the preview and shows the empty-command toast
                // instead of running.
                if (command.length != 0) {
                    mVideoView.pause();
                    progressDialog.show();
                    execFFmpegBinary(command);
                } else {
                    mVideoView.start();
                    Toast.makeText(VideoViewActivity.this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Any exception while starting the retry hides the dialog and reports the file as
                // unsupported.
                progressDialog.dismiss();
                e.printStackTrace();
                Toast.makeText(VideoViewActivity.this,"unSupported video file.",Toast.LENGTH_SHORT).show();
            }
        }

        public void onProgress(String s) {
            Log.e(TAG, "Progress command : ffmpeg " + s);
            // Lines without "time=" are skipped. For the others, the 11 characters after the last
            // "time=" are passed to VideoControl.progressDurationInMs to get the encoded time so
            // far. A speed of 4 or any other value matches no branch and leaves the message as it
            // was.
            if (s.contains("time=")) {

                // expectedDurationInMs is the length of the output: the input duration
                // scaled by the factor for the chosen speed. The percentage is the encoded time so
                // far divided by that length. Example for speed 2: a 10,000 ms input gives 40,000
                // ms, and a timestamp parsed as 20,000 ms shows 50%.
                if (default_speed == 0) {
                    expectedDurationInMs = durationInMs * 6;
                    progressDialog.setMessage(getResources().getString(R.string.apply_loader) + ((int) (100.0d * ((double) VideoControl.progressDurationInMs(s.substring(s.lastIndexOf("time=") + 5, s.lastIndexOf("time=") + 16)) / expectedDurationInMs))) + "%             ");
                } else if (default_speed == 1) {
                    expectedDurationInMs = durationInMs * 6;
                    progressDialog.setMessage(getResources().getString(R.string.apply_loader) + ((int) (100.0d * ((double) VideoControl.progressDurationInMs(s.substring(s.lastIndexOf("time=") + 5, s.lastIndexOf("time=") + 16)) / expectedDurationInMs))) + "%             ");
                } else if (default_speed == 2) {
                    expectedDurationInMs = durationInMs * 4;
                    progressDialog.setMessage(getResources().getString(R.string.apply_loader) + ((int) (100.0d * ((double) VideoControl.progressDurationInMs(s.substring(s.lastIndexOf("time=") + 5, s.lastIndexOf("time=") + 16)) / expectedDurationInMs))) + "%             ");
                } else if (default_speed == 3) {
                    expectedDurationInMs = durationInMs * 2;
                    progressDialog.setMessage(getResources().getString(R.string.apply_loader) + ((int) (100.0d * ((double) VideoControl.progressDurationInMs(s.substring(s.lastIndexOf("time=") + 5, s.lastIndexOf("time=") + 16)) / expectedDurationInMs))) + "%             ");
                } else if (default_speed == 5) {
                    expectedDurationInMs = durationInMs / 2;
                    progressDialog.setMessage(getResources().getString(R.string.apply_loader) + ((int) (100.0d * ((double) VideoControl.progressDurationInMs(s.substring(s.lastIndexOf("time=") + 5, s.lastIndexOf("time=") + 16)) / expectedDurationInMs))) + "%             ");
                } else if (default_speed == 6) {
                    expectedDurationInMs = durationInMs / 4;
                    progressDialog.setMessage(getResources().getString(R.string.apply_loader) + ((int) (100.0d * ((double) VideoControl.progressDurationInMs(s.substring(s.lastIndexOf("time=") + 5, s.lastIndexOf("time=") + 16)) / expectedDurationInMs))) + "%             ");
                } else if (default_speed == 7) {
                    expectedDurationInMs = durationInMs / 4;
                    progressDialog.setMessage(getResources().getString(R.string.apply_loader) + ((int) (100.0d * ((double) VideoControl.progressDurationInMs(s.substring(s.lastIndexOf("time=") + 5, s.lastIndexOf("time=") + 16)) / expectedDurationInMs))) + "%             ");
                } else if (default_speed == 8) {
                    expectedDurationInMs = durationInMs / 4;
                    progressDialog.setMessage(getResources().getString(R.string.apply_loader) + ((int) (100.0d * ((double) VideoControl.progressDurationInMs(s.substring(s.lastIndexOf("time=") + 5, s.lastIndexOf("time=") + 16)) / expectedDurationInMs))) + "%             ");
                }

            }
        }

        @Override
        public void onSuccess(String s) {
            Log.e(TAG, "Succes " + s);
            mVideoView.pause();
            deleteTempFile(videoInputPath);
            progressDialog.dismiss();
            Intent intent = new Intent(VideoViewActivity.this, SaveActivity.class);
            intent.putExtra("VideoPath", videoSpeedOutPutPath);
            startActivityForResult(intent, 111);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }

        public void onStart() {
            Log.d(TAG, "Started command : ffmpeg " + commandArgs);
        }

        public void onFinish() {
            Log.d(TAG, "Finished command : ffmpeg " + commandArgs);
        }
    }

    // Builds a movie from the video file, adds the first track of the audio file and writes the
    // result to outputFile through the buffered channel. It returns true only when the whole
    // container was written. Each failure, including an audio file with no tracks
    // (IndexOutOfBoundsException, caught as RuntimeException), prints the stack trace and returns
    // false.
    public boolean mux(String videoFile, String audioFile, String outputFile) {
        try {
            Movie video = MovieCreator.build(videoFile);
            try {
                Movie audio = MovieCreator.build(audioFile);
                try {
                    video.addTrack(audio.getTracks().get(0));
                    // The builder writes the edit lists in the movie's timescale (the gcd of the
                    // tracks'), so the movie header must use that timescale too.
                    Container out = new DefaultMp4Builder() {
                        public long getTimescale(Movie movie) {
                            return movie.getTimescale();
                        }
                    }.build(video);
                    try {
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        BufferedWritableFileByteChannel byteBufferByteChannel = new BufferedWritableFileByteChannel(fos);
                        try {
                            // The container is written into the 1,000,000-byte buffer; closing the
                            // channel writes out what is still buffered before the stream is
                            // closed.
                            out.writeContainer(byteBufferByteChannel);
                            byteBufferByteChannel.close();
                            fos.close();
                            // onFailure shows the dialog again before it starts the retry command.
                            progressDialog.dismiss();
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        } finally {
                            // Also runs after a successful close; closing a FileOutputStream that
                            // is already closed has no effect.
                            fos.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return false;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Calls deleteTempFile on the input path before leaving; the cancel button goes through
        // here too.
        deleteTempFile(videoInputPath);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Fullscreen is set before super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityvideoview);

        TextView txt_videoMotionTitle = (TextView) findViewById(R.id.txt_videoMotionTitle);
        txt_videoMotionTitle.setTypeface(setCustomFont());

        this.mVideoView = (VideoView) findViewById(R.id.vv);
        this.mProgress = (ProgressBar) findViewById(R.id.progress);

        // The VideoView itself is the controller's player.
        this.mMediaPlayerControl = this.mVideoView;
        this.mMediaController = new MediaController(this);
        this.mMediaController.setAnchorView(findViewById(R.id.container));
        this.mMediaController.setMediaPlayer(this.mMediaPlayerControl);
        this.mMediaController.setEnabled(false);
        this.mProgress.setVisibility(View.VISIBLE);

        if (getIntent().getExtras() != null) {
            // The VideoPath extra is parsed as a URI, and its path becomes the FFmpeg input at the
            // next step.
            mVideoUri = Uri.parse(getIntent().getExtras().getString("VideoPath"));
            Log.e("img vid"," "+ mVideoUri.getPath());
        }

        videoInputPath = mVideoUri.getPath();
        // The output path is fixed once here, with a timestamped name; every slider command writes
        // to it.
        videoSpeedOutPutPath = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/VID_" + System.currentTimeMillis() + ".mp4";
        // Read once for progress; onFailure replaces it when it retries on the muxed copy.
        durationInMs = VideoControl.getDuration(this, mVideoUri);
        this.mVideoPosition = 0;
        this.mVideoPlaybackSpeed = 1.0f;

        rangeSeekbar = (RangeSeekbar) findViewById(R.id.rangeseekbar);
        // Each slider value sets the preview speed, default_speed and the FFmpeg command. The
        // video stretch for each value: 0 and 1 give 6.0×PTS (preview 0.1 and 0.25), 2 gives 4.0×
        // (0.5), 3 gives 2.0× (0.75), 4 keeps the file (1.0), 5 gives 0.5× (1.5), and 6 to 8 give
        // 0.25× (2.0, 2.5, 3.0). For example, a 10 s clip at value 2 becomes 40 s.
        rangeSeekbar.setOnSlideListener(speedvalue -> {
            if (speedvalue == 0) {
                // default_speed is set before the playback speed. If setPlaybackSpeed throws, the
                // listener returns with default_speed at 0, while the previous command and preview
                // speed stay as they were.
                try {
                    default_speed = speedvalue;
                    mVideoView.setPlaybackSpeed(0.1f);
                    mVideoPlaybackSpeed = 0.1f;
                    command = new String[]{"-i", videoInputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=6.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                }
            }
            else if (speedvalue == 1) {
                mVideoView.setPlaybackSpeed(0.25f);
                mVideoPlaybackSpeed = 0.25f;
                default_speed = speedvalue;
                command = new String[]{"-i", videoInputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=6.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (speedvalue == 2) {
                mVideoView.setPlaybackSpeed(0.5f);
                mVideoPlaybackSpeed = 0.5f;
                default_speed = speedvalue;
                command = new String[]{"-i", videoInputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=4.0*PTS[v];[0:a]atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (speedvalue == 3) {
                mVideoView.setPlaybackSpeed(0.75f);
                mVideoPlaybackSpeed = 0.75f;
                default_speed = speedvalue;
                command = new String[]{"-i", videoInputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (speedvalue == 4) {
                // A null command tells the save button to pass the input file to SaveActivity
                // without encoding.
                default_speed = speedvalue;
                command = null;
                mVideoView.setPlaybackSpeed(1.0f);
                mVideoPlaybackSpeed = 1.0f;
            } else if (speedvalue == 5) {
                default_speed = speedvalue;

                mVideoView.setPlaybackSpeed(1.5f);
                mVideoPlaybackSpeed = 1.5f;
                // -y lets FFmpeg overwrite a file already at the output path; the commands for
                // values 0 to 3 do not have it.
                command = new String[]{"-y", "-i", videoInputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.5*PTS[v];[0:a]atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (speedvalue == 6) {
                mVideoView.setPlaybackSpeed(2.0f);
                mVideoPlaybackSpeed = 2.0f;
                default_speed = speedvalue;
                command = new String[]{"-y", "-i", videoInputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (speedvalue == 7) {
                mVideoView.setPlaybackSpeed(2.5f);
                mVideoPlaybackSpeed = 2.5f;
                default_speed = speedvalue;
                command = new String[]{"-y", "-i", videoInputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            } else if (speedvalue == 8) {
                mVideoView.setPlaybackSpeed(3.0f);
                mVideoPlaybackSpeed = 3.0f;
                default_speed = speedvalue;
                command = new String[]{"-y", "-i", videoInputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", videoSpeedOutPutPath};
            }

            Log.e(TAG, "Speed and Command: "+default_speed+"   "+Arrays.toString(command) );
        });




        btn_save = (ImageView) findViewById(R.id.motion_effect_toolbar_btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // No command (null) marks normal speed (slider value 4). Nothing is
                    // re-encoded, and the input file itself goes to SaveActivity.
                    if (VideoViewActivity.this.command == null) {
                        Intent intent = new Intent(VideoViewActivity.this, SaveActivity.class);
                        intent.putExtra("VideoPath", videoInputPath);
                        startActivityForResult(intent, 111);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        return;
                    } else {
                        // Each path is one argument, so it may contain spaces.
                        if (command.length != 0) {
                            VideoViewActivity.this.progressDialog.show();
                            VideoViewActivity.this.execFFmpegBinary(command);
                            return;
                        }
                    }
                    // Reached only when command is a zero-length array.
                    Toast.makeText(VideoViewActivity.this, VideoViewActivity.this.getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Any exception while starting the save is only printed, and the user stays on
                    // the screen.
                    e.printStackTrace();
                }
            }
        });


        btn_cancel = (ImageView) findViewById(R.id.motion_effect_toolbar_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            // Same as the back button, so deleteTempFile and the slide-out transition apply here
            // too.
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Not cancellable, so it stays until the handler or mux dismisses it; onProgress replaces
        // this message with a percentage.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.apply_loader));
        progressDialog.setCancelable(false);
        // The binary is loaded at the end of onCreate; the save button depends on it, and a failed
        // load finishes the activity through the dialog.
        ffmpeg = FFmpeg.getInstance(this);
        loadFFMpegBinary();



        // A modal hint above the view with id motionhint; its next button dismisses it, and so
        // does the timer below after 5,000 ms if it is still showing.
        view = getWindow().getDecorView().findViewById(R.id.motionhint);
        final SimpleTooltip tooltip = new SimpleTooltip.Builder(getApplicationContext())
                .anchorView(view)
                .gravity(Gravity.TOP)
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(false)
                .modal(true)
                .transparentOverlay(true)
                .animated(true)
                .animationDuration(500)
                .animationPadding(SimpleTooltipUtils.pxFromDp(5))
                .contentView(R.layout.tooltip_custom)
                .build();
        tooltip.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tooltip.isShowing()) {
                    tooltip.dismiss();
                }
            }
        });
        tooltip.show();
        new CountDownTimer(5000, 100) {
            // Ticks every 100 ms but does nothing; only the end of the countdown matters.
            public void onTick(long millisUntilFinished) {

            }
            @SuppressLint("LongLogTag")
            public void onFinish() {
                if (tooltip.isShowing()) {
                    tooltip.dismiss();
                }
            }
        }.start();

    }



    @Override
    protected void onPause()
    {
        // The position is saved only while playing, so initPlayer later seeks back to the paused
        // frame.
        super.onPause();
        if (this.mVideoView.isPlaying()) {
            this.mVideoPosition = this.mVideoView.getCurrentPosition();
            this.mVideoView.pause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // initPlayer registers the listeners again and reuses the cached media source.
        if (!this.mVideoView.isPlaying()) {
            initPlayer();
        }
    }

    // Collects the container's writes in a 1,000,000-byte array and passes them to the stream only
    // when the next write would not fit, or on close. Example: with 900,000 bytes held, a
    // 200,000-byte write first flushes the 900,000, then stores the 200,000. A single write over
    // 1,000,000 bytes flushes and then throws BufferOverflowException.
    private static class BufferedWritableFileByteChannel implements WritableByteChannel {
        private static final int BUFFER_CAPACITY = 1000000;
        private final ByteBuffer byteBuffer;
        private boolean isOpen;
        private final OutputStream outputStream;
        private final byte[] rawBuffer;

        /**
         * The ByteBuffer wraps rawBuffer, so its position is the number of bytes in the array
         * still to be written to the stream.
         */
        private BufferedWritableFileByteChannel(OutputStream outputStream) {
            this.isOpen = true;
            this.rawBuffer = new byte[BUFFER_CAPACITY];
            this.outputStream = outputStream;
            this.byteBuffer = ByteBuffer.wrap(this.rawBuffer);
        }

        public boolean isOpen() {
            return this.isOpen;
        }

        /**
         * Writes out the remaining bytes but does not close the stream; mux closes the
         * FileOutputStream itself.
         */
        public void close() {
            dumpToFile();
            this.isOpen = false;
        }

        private void dumpToFile() {
            try {
                // An IOException is wrapped in a RuntimeException, since write and close here
                // declare no checked exception.
                this.outputStream.write(this.rawBuffer, 0, this.byteBuffer.position());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the number of bytes taken, which is always all of inputBuffer, or throws; the
         * open flag is not checked.
         */
        public int write(ByteBuffer inputBuffer) {
            int inputBytes = inputBuffer.remaining();
            if (inputBytes > this.byteBuffer.remaining()) {
                dumpToFile();
                ((Buffer) this.byteBuffer).clear();
                if (inputBytes > this.byteBuffer.remaining()) {
                    throw new BufferOverflowException();
                }
            }
            this.byteBuffer.put(inputBuffer);
            return inputBytes;
        }
    }
}
