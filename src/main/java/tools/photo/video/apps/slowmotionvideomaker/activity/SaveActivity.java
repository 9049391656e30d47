/*
 * Shows the video named by the "VideoPath" extra as a looping preview that fits its frame, and
 * offers four actions on it. Save copies it into the app's VideoMotion/video folder and registers
 * the copy with MediaStore. Share scans the file and opens a chooser. Four editor buttons hand the
 * same path to another screen and finish this one. On create it also loads two interstitial ads:
 * the com.facebook.ads one shows itself as soon as it loads, and the AdMob one is shown after an
 * editor hand-off and reloaded whenever it is closed.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import tools.photo.video.apps.slowmotionvideomaker.R;

/**
 * Relies on the inherited helpers makeAppFolder, makeSubAppFolder, deleteTempFile and
 * setCustomFont for folders, cleanup and fonts.
 */
public class SaveActivity extends BaseActivity {
    private static final String TAG = "SaveActivity";
    /**
     * Set to the running instance in onCreate so other classes can reach it. That instance clears
     * it, and the ad below, in onDestroy.
     */
    public static SaveActivity saveActivity;
    /**
     * Static, so every instance shares one ad object; initAdmobInterstitial replaces it, and
     * loadAdmobInterstitial and showAdmobIntrestitial skip their work while it is null.
     */
    public static InterstitialAd mInterstitialAd;
    /**
     * Per-instance ad, created in initFBInterstitial before loadFBInterstitial runs, since that
     * load does nothing while this is null.
     */
    private com.facebook.ads.InterstitialAd interstitialAd;
    private Button btn_save;
    private Button btn_share;
    private ImageView btn_back;
    private ImageView btn_home;
    private TextView toolbarTitle;
    private VideoView videoView;
    private RelativeLayout mLinearVideo;
    /**
     * Read from the "VideoPath" extra in onCreate and stays null when the intent carries no
     * extras.
     */
    private String videoInputPath;
    private ProgressDialog mProgressDialog;
    public static int rateAppFlag;
    /**
     * 0 means no copy has started or the last one failed; 1 means a copy is running or has
     * finished. saveFile sets it to 1 and showSavedMessage puts it back to 0 on failure.
     */
    private int oneTimeSave = 0;
    private Typeface tf;
    private File outpuFolder;
    private ImageView video_filter, video_music, video_reverse, video_text;

    /**
     * Builds the ad with the unit id in R.string.fb_inter. The listener shows the ad from
     * onAdLoaded, so loading it from onCreate is enough to display it once a response arrives.
     */
    private void initFBInterstitial(Context context) {
        interstitialAd = new com.facebook.ads.InterstitialAd(context, context.getResources().getString(R.string.fb_inter));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // showFBInterstitial checks isAdLoaded again before calling show.
                showFBInterstitial();

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

    }

    /**
     * Shows a non-cancelable spinner and copies the video into the app's gallery folder. Only the
     * first tap on an instance starts a copy, unless that copy failed. Later taps dismiss the
     * spinner at once and show "File Already Saved".
     */
    private void saveFile(View v) {
        // A new dialog is built on each tap and replaces the earlier reference, so
        // showSavedMessage dismisses the most recent one.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.apply_loader));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        // mutate gives this drawable its own state, so the tint applied next does not spread to
        // other progress bars that share the same drawable.
        Drawable drawable = new ProgressBar(this).getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.circle_progress_color), PorterDuff.Mode.SRC_IN);
        mProgressDialog.setIndeterminateDrawable(drawable);
        mProgressDialog.show();
        // Creates the target folders before any copy starts; copyVideoToGallery builds the same
        // path again to name its output.
        makeSubAppFolder(makeAppFolder("VideoMotion"), "video");
        if (oneTimeSave == 0) {
            oneTimeSave = 1;
            saveVideoFile(videoInputPath, v);
        } else {
            mProgressDialog.dismiss();
            Snackbar.make(v, "File Already Saved", Snackbar.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * The AsyncTask copies on a background thread and reports back on the UI thread through
     * onPostExecute.
     */
    private void saveVideoFile(String videoInputPath, View v) {
        new SaveVideoFileTask(videoInputPath, v).execute(new String[]{""});

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen is requested before setContentView so the layout is measured without the
        // status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.save_activity);

        // Each ad is created before it is loaded, because both load methods do nothing while their
        // ad field is null.
        initFBInterstitial(this);
        loadFBInterstitial();
        initAdmobInterstitial(this);
        loadAdmobInterstitial();


        makeSubAppFolder(makeAppFolder("VideoMotion"), "video");

        // Published here so other classes can reach this instance; onDestroy clears it only if it
        // still points here.
        saveActivity = this;

        Bundle extras = getIntent().getExtras();
        if (getIntent().getExtras() != null) {
            videoInputPath = extras.getString("VideoPath");
        }

        btn_back = (ImageView) findViewById(R.id.btn_back_save);
        btn_home = (ImageView) findViewById(R.id.btn_home);
        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        toolbarTitle.setTypeface(tf);

        btn_save = (Button) findViewById(R.id.save);
        btn_save.setTypeface(setCustomFont());
        btn_share = (Button) findViewById(R.id.share);
        btn_share.setTypeface(setCustomFont());

        videoView = (VideoView) findViewById(R.id.save_videoview);
        mLinearVideo = (RelativeLayout) findViewById(R.id.layout_surface_view);

        // Must run after videoView and mLinearVideo are looked up, because playFile and its
        // prepared listener use both.
        playFile();

        video_filter = (ImageView) findViewById(R.id.video_filter);
        video_reverse = (ImageView) findViewById(R.id.video_reverse);
        video_music = (ImageView) findViewById(R.id.video_music);
        video_text = (ImageView) findViewById(R.id.video_text);

        btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveFile(v);

            }
        });


        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // Scans the file this screen was given, not a saved copy. The share intent is
                    // built only in the scan callback, so EXTRA_STREAM carries the content Uri
                    // that the scan returns.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{videoInputPath}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @SuppressLint("WrongConstant")
                                public void onScanCompleted(String path, Uri uri) {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("video/*");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    startActivity(Intent.createChooser(shareIntent, "Share Video"));
                                }
                            });


                } catch (ActivityNotFoundException ex) {

                    ex.printStackTrace();

                }

            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btn_home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike back, home leaves videoInputPath on disk.
                SaveActivity.this.setResult(RESULT_OK);
                SaveActivity.this.finish();
            }
        });


        // Each editor button passes videoInputPath as "VideoPath", finishes this screen, slides
        // left, and then shows the AdMob ad if one has loaded.
        video_music.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SaveActivity.this, MusicActivity.class);
                intent.putExtra("VideoPath", videoInputPath);
                startActivity(intent);
                SaveActivity.this.finish();
                SaveActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                showAdmobIntrestitial();
            }
        });
        video_filter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SaveActivity.this, FilterActivity.class);
                intent.putExtra("VideoPath", videoInputPath);
                startActivity(intent);
                SaveActivity.this.finish();
                SaveActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                showAdmobIntrestitial();
            }
        });
        video_reverse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SaveActivity.this, VideoReverseActivity.class);
                intent.putExtra("VideoPath", videoInputPath);
                startActivity(intent);
                SaveActivity.this.finish();
                SaveActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                showAdmobIntrestitial();
            }
        });
        video_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same hand-off as the other editor buttons, plus the starting caption that
                // AddTextToVideo reads as "defaulttext".
                Intent intent = new Intent(SaveActivity.this, AddTextToVideo.class);
                intent.putExtra("VideoPath", videoInputPath);
                intent.putExtra("defaulttext", "Double Tap To Edit");
                startActivity(intent);
                SaveActivity.this.finish();
                SaveActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                showAdmobIntrestitial();

            }
        });


    }

    /**
     * Assigns the shared static ad. onAdClosed requests a new ad right away, so a later editor tap
     * can show another one. The other callbacks only call super.
     */
    public void initAdmobInterstitial(Context context) {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getResources().getString(R.string.admob_inter));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAdmobInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    /**
     * Called from onCreate and after each close; every call sends a fresh AdRequest.
     */
    public void loadAdmobInterstitial() {
        if (mInterstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    public void loadFBInterstitial() {
        if (interstitialAd != null)
            interstitialAd.loadAd();
    }

    /**
     * Raw AsyncTask: doInBackground runs copyVideoToGallery on a worker thread, and onPostExecute
     * passes its Boolean to showSavedMessage on the UI thread. It keeps the tapped view so it can
     * anchor the Snackbar.
     */
    private class SaveVideoFileTask extends AsyncTask {

        String inputPath;
        String outputPath;
        View v;

        public SaveVideoFileTask(String inputPath, View view) {
            this.inputPath = inputPath;
            this.v = view;
        }

        /**
         * Opens the input before it creates any output, so a missing input throws an IOException
         * and returns false without leaving an empty file behind.
         */
        protected Boolean copyVideoToGallery(String... extras) {

            try {

                FileInputStream fs = new FileInputStream(this.inputPath);
                // Names the copy after the clock in milliseconds: a reading of 12345 gives
                // .../VideoMotion/video/Vid_12345.mp4. Two saves in the same millisecond would
                // share a name.
                outputPath = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Vid_" + String.valueOf(new Date().getTime()) + ".mp4";
                FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
                byte[] buffer = new byte[1024];
                try {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream. The
                    // finally block closes both streams even if a write fails.
                    while (true) {
                        int length = fs.read(buffer);
                        if (length <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, length);
                    }
                } finally {
                    fs.close();
                    fileOutputStream.close();
                }
                // Inserts a MediaStore row whose DATA column points at the new file, so gallery
                // apps can list the copy.
                ContentValues values = new ContentValues();

                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.DATA, outputPath);
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            } catch (IOException e) {
                // The copy failed, so the save may be tried again.
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void showSavedMessage(Boolean success) {
            // Dismisses the spinner that saveFile showed. A failed copy may be tried again.
            mProgressDialog.dismiss();
            super.onPostExecute(success);
            if (!success) {
                oneTimeSave = 0;
                Snackbar.make(this.v, "File Not Saved", Snackbar.LENGTH_LONG).show();
                return;
            }

            Snackbar.make(this.v, "File Saved", Snackbar.LENGTH_LONG)
                    .show();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a String[] as its whole varargs array, so params is that String[]
            // at run time and this cast holds.
            return copyVideoToGallery((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSavedMessage((Boolean) result);
        }

    }


    /**
     * Fits the video inside mLinearVideo while keeping its aspect ratio. For example, 1920x1080
     * (ratio 1.78) in a 1080x1500 frame (ratio 0.72) takes the first branch and becomes 1080x607.
     * A ratio at or below the frame's takes the full height instead.
     */
    @SuppressLint("WrongConstant")
    public void playFile() {
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(this.videoInputPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                final float videoRatio = mp.getVideoWidth() / (float) mp.getVideoHeight();

                int width_window = mLinearVideo.getWidth();
                int height_window = mLinearVideo.getHeight();
                float windowRatio = width_window / (float) height_window;

                ViewGroup.LayoutParams temp = videoView.getLayoutParams();

                if (videoRatio > windowRatio) {

                    temp.width = width_window;
                    temp.height = (int) (width_window / videoRatio);
                } else {

                    temp.width = (int) (videoRatio * height_window);
                    temp.height = height_window;
                }

                videoView.setLayoutParams(temp);
                mp.start();

            }
        });


        // Restarting on completion makes the preview loop.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back discards the file this screen was given, then reports RESULT_OK.
        deleteTempFile(this.videoInputPath);
        SaveActivity.this.setResult(RESULT_OK);
        SaveActivity.this.finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onDestroy() {
        if (saveActivity == this) {
            saveActivity = null;
            mInterstitialAd = null;
        }
        // Stops playback and releases the player before the activity is torn down.
        videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the preview while the screen is hidden; onResume calls start to resume it.
        videoView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        videoView.start();
    }

    /**
     * Shows the ad only if it exists and has finished loading; otherwise it does nothing.
     */
    public void showAdmobIntrestitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    public void showFBInterstitial() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }


}
