/*
 * Lists the device's videos from the media store in a grid and, when one is tapped, copies it to a
 * fixed preview file before opening it in a viewer screen. A background loader thread queries the
 * store and posts what-codes to a main-thread handler. That handler shows the spinner, builds or
 * refreshes the adapter over the static videos list, or shows the error text. The handler and a
 * content observer exist only between onStart and onStop: onStart asks for permission,
 * permissionGranted posts the message that starts a load, and any change to the store reloads. Two
 * interstitial ads are created and loaded in onCreate, and an OK result from the viewer finishes
 * this screen with OK too.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.VideoViewActivity;
import tools.photo.video.apps.slowmotionvideomaker.adapter.VideoAdapter;
import tools.photo.video.apps.slowmotionvideomaker.model.VideoModel;
import tools.photo.video.apps.slowmotionvideomaker.utils.VideoControl;

public class MyVideoActivity extends PermissionActivity {

    private String TAG = MyVideoActivity.class.getSimpleName();
    private TextView countTitleBar;
    ProgressDialog dialog;
    File dirFolder;
    private TextView errorDisplay;
    private GridView gridView;
    private VideoAdapter adapter;
    private Handler handler;
    private ContentObserver observer;

    private Thread thread;
    private ProgressBar progressBar;
    /**
     * Shared with the adapter, which is given this same instance; the grid click reads the path by
     * position from it, so its order must match what the grid shows.
     */
    public static ArrayList<VideoModel> videos;

    SharedPreferences pref;
    String extraPeram;
    private com.facebook.ads.InterstitialAd interstitialAd;
    /**
     * Static and cleared in onDestroy; the load and show helpers check for null, so after that
     * they do nothing.
     */
    public static InterstitialAd mInterstitialAd;

    /**
     * The String array passed to execute is not read by copyFile, which uses the path stored in
     * the task instead.
     */
    private void copyVideoFile_background(String inputPath) {
        new CopyVideoFileTask(inputPath).execute(new String[]{""});
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute take Object and forward to the typed
     * copyFile and onCopyFinished, casting the Boolean result back.
     */
    private class CopyVideoFileTask extends AsyncTask {
        /**
         * Written by copyFile on the background thread and read by onCopyFinished afterwards, an
         * order AsyncTask guarantees; the failure path returns before reading it.
         */
        File outputFile;
        String inputPath;

        /**
         * Runs on the main thread after the copy. It dismisses the dialog that the grid click
         * showed, then opens the viewer and offers an interstitial, or says that a failed copy
         * can't be opened.
         */
        protected void onCopyFinished(Boolean bool) {
            super.onPostExecute(bool);
            dialog.dismiss();
            if (!bool) {
                Toast.makeText(MyVideoActivity.this, "Cannot open this video", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent newIntent = new Intent(MyVideoActivity.this, VideoViewActivity.class);
            newIntent.putExtra("VideoPath", outputFile.getPath());
            startActivityForResult(newIntent, 101);
            MyVideoActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            showAdmobIntrestitial();
        }

        public CopyVideoFileTask(String inputPath) {
            this.inputPath = inputPath;
        }

        /**
         * Copies the source into VideoMotion/video/priview.mp4 through makeAppFolder and
         * makeSubAppFolder, so each tap overwrites the single preview file. It returns true only
         * when the whole stream is copied; any exception, such as a missing source, returns false.
         */
        protected Boolean copyFile(String... urls) {


            try {
                FileInputStream inputStream = new FileInputStream(this.inputPath);
                // The folder is created here if absent, so the copy does not depend on the earlier
                // call in the click handler.
                File videoFolder = new File(makeSubAppFolder(makeAppFolder("VideoMotion"), "video"));
                if (!videoFolder.exists()) {
                    System.out.println("No directory");
                    videoFolder.mkdirs();
                }
                // The previous preview is deleted before the new one is opened for writing.
                deleteTempFile(videoFolder + "/priview.mp4");
                this.outputFile = new File(videoFolder, "priview.mp4");

                FileOutputStream outputStream = new FileOutputStream(this.outputFile);
                // Reads up to 1024 bytes at a time until read returns -1 at end of stream; a
                // 2500-byte file is written as 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int len;
                try {
                    while (true) {
                        len = inputStream.read(buffer);
                        if (len <= 0) {
                            break;
                        }
                        outputStream.write(buffer, 0, len);
                    }
                } finally {
                    inputStream.close();
                    outputStream.close();
                }
            } catch (Exception e) {
                // A failed copy opens no viewer.
                e.printStackTrace();
                return false;
            }


            return true;
        }

        protected Object doInBackground(Object[] objects) {
            return copyFile((String[]) objects);
        }

        protected void onPostExecute(Object object) {
            onCopyFinished((Boolean) object);
        }
    }

    /**
     * Each call interrupts and joins any running scan before starting a fresh one, so repeated
     * store changes end with only the latest pass running.
     */
    private void loadImages() {
        startThread(new ImageLoaderRunnable());
    }

    /**
     * Picks the largest unit whose value exceeds 1 and prints two decimals. For 1,572,864 bytes kb
     * is 1536 and mb is 1.5, giving "1.50 MB"; exactly 1024 bytes gives kb of 1.0, which is not
     * greater than 1, so it prints "1024.00 Bytes".
     */
    public static String formatFileSize(long size) {
        double d = (double) size;
        double kb = d / 1024.0d;
        double mb = kb / 1024.0d;
        double gb = mb / 1024.0d;
        double tb = gb / 1024.0d;
        DecimalFormat dec = new DecimalFormat("0.00");
        if (tb > 1.0d) {
            return dec.format(tb) + " TB";
        } else if (gb > 1.0d) {
            return dec.format(gb) + " GB";
        } else if (mb > 1.0d) {
            return dec.format(mb) + " MB";
        } else if (kb > 1.0d) {
            return dec.format(kb) + " KB";
        } else {
            return dec.format(d) + " Bytes";
        }
    }

    /**
     * Formats the millisecond duration from VideoControl as hours, minutes and seconds, each
     * padded to at least two digits. For 3,725,000 ms: 3725000/3600000 is 1 hour, 3725000/60000 is
     * 62, and 62 mod 60 is 2 minutes; 3725 mod 60 is 5 seconds, so the result is "01:02:05". Hours
     * are not wrapped.
     */
    public static String sonDuration(String path) {
        File file = new File(path);
        long ms = VideoControl.getDuration(null, Uri.fromFile(file));
        return String.format("%02d:%02d:%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60);
    }


    /**
     * Runs on the loader thread and reaches the screen only through sendMessage and runOnUiThread.
     */
    private class ImageLoaderRunnable implements Runnable {
        private ImageLoaderRunnable() {
        }

        public void run() {
            try {
                ArrayList<VideoModel> temp = null;
                File file = null;
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // The spinner is shown only while no adapter exists; later reloads keep the
                // current grid visible until the refresh arrives.
                if (adapter == null) {
                    sendMessage(2001);
                }

                // MediaStore column names, each resolved to an index inside the loop below.
                String[] projection = {"_id", "_data", "_display_name", "_size"};

                Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
                // A null cursor makes the handler hide the spinner and show the error text instead
                // of a grid.
                if (cursor == null) {
                    sendMessage(2005);
                } else {
                    String absolutePath;

                    // Sized from the row count, although rows whose file is missing are skipped.
                    temp = new ArrayList(cursor.getCount());
                    // Walks from the last row backwards, so the grid shows rows in reverse of the
                    // provider's order; the loop also ends at the next row once the thread is
                    // interrupted.
                    if (cursor.moveToLast()) {
                        do {

                            long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
                            String path = cursor.getString(cursor.getColumnIndex(projection[1]));
                            String name = cursor.getString(cursor.getColumnIndex(projection[2]));
                            file = null;
                            // new File throws NullPointerException for a null _data value; file
                            // then stays null, and the row is logged and skipped.
                            try {
                                file = new File(path);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            if (file == null) {
                                Log.e(TAG, path);

                            } else if (file.exists()) {
                                absolutePath = file.getAbsolutePath();
                                String full_path = absolutePath;
                                // Keeps the text after the last dot; with no dot, lastIndexOf
                                // gives -1 and the whole path remains.
                                absolutePath = absolutePath.substring(absolutePath.lastIndexOf(".") + 1);
                                if (absolutePath == null && absolutePath.equals("")) {
                                    Log.e(TAG, "no image found on sdcard");

                                } else {
                                    Log.e(TAG, "run: " + full_path);
                                    // sonDuration is called once per listed row, on this loader
                                    // thread rather than the main thread.
                                    temp.add(new VideoModel(id, name, path, sonDuration(full_path)));
                                }
                            } else {
                                Log.e(TAG, "file not exist");

                            }
                        } while (!Thread.currentThread().isInterrupted() && cursor.moveToPrevious());
                    }
                    cursor.close();
                    // An interrupted pass gives way to the load that interrupted it.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // The list is static and set to null in onDestroy, so it is recreated here
                    // when needed. Clearing and refilling keeps the same instance the adapter was
                    // given, on the main thread, where the adapter reads it.
                    final ArrayList<VideoModel> loaded = temp;
                    runOnUiThread(() -> {
                        if (videos == null) {
                            videos = new ArrayList();
                        }
                        videos.clear();
                        videos.addAll(loaded);
                        // Posted from inside the UI runnable, so the adapter is created or
                        // notified only after the list holds the new rows.
                        sendMessage(2002, 0);
                    });

                }
            } catch (Exception e) {
                // Any failure ends the pass with just a log entry, and the spinner or grid stays
                // as it was.
                Log.e("dd", " " + e.getMessage());
            }
        }
    }

    /**
     * Only one loader thread runs at a time: the previous one is interrupted and joined before the
     * new one starts. Both callers run on the main thread, and the old thread ends at its next
     * row once interrupted.
     */
    private void startThread(Runnable runnable) {
        stopThread();
        thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Blocks the calling thread until the loader exits; if that wait is itself interrupted, it
     * returns without waiting further.
     */
    private void stopThread() {
        if ((thread != null) && (thread.isAlive())) {
            thread.interrupt();
            try {
                thread.join();
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    private void sendMessage(int type) {
        sendMessage(type, 0);
    }

    /**
     * Messages are dropped while handler is null, from onStop until the next onStart, so a late
     * loader result does not touch the views.
     */
    private void sendMessage(int type, int arg) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = type;
            message.arg1 = arg;
            message.sendToTarget();
        }
    }

    /**
     * The unit id comes from the fb_inter string resource. The listener shows the ad as soon as it
     * has loaded, so the load call in onCreate puts it on screen without any further step.
     */
    private void initFBInterstitial(Context context) {
        this.interstitialAd = new com.facebook.ads.InterstitialAd(context, context.getResources().getString(R.string.fb_inter));

        this.interstitialAd.setAdListener(new InterstitialAdListener() {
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
                MyVideoActivity.this.showFBInterstitial();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
    }

    public void loadFBInterstitial() {
        if (this.interstitialAd != null) {
            this.interstitialAd.loadAd();
        }
    }

    public void showFBInterstitial() {
        if (this.interstitialAd != null && this.interstitialAd.isAdLoaded()) {
            this.interstitialAd.show();
        }
    }

    /**
     * Unlike the other ad, this one is only loaded here; showAdmobIntrestitial shows it after a
     * successful copy, and a new one is requested each time one is closed, so the next open has
     * one ready.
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

    public void loadAdmobInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void showAdmobIntrestitial() {
        // Shows nothing if the ad has not finished loading, so opening a video never waits for an
        // ad.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @SuppressLint({"WrongConstant"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.myvideo_activity);
        initFBInterstitial(this);
        loadFBInterstitial();
        initAdmobInterstitial(this);
        loadAdmobInterstitial();
        setView(findViewById(R.id.myvideo_layout));
        dirFolder = Environment.getExternalStorageDirectory();


        ((ImageView) findViewById(R.id.close_btn_images)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyVideoActivity.this.onBackPressed();
            }
        });
        this.countTitleBar = (TextView) findViewById(R.id.myimagetTitleBar);
        this.countTitleBar.setTypeface(setCustomFont());
        this.dialog = new ProgressDialog(this);
        this.dialog.setMessage(getResources().getString(R.string.apply_loader));
        this.dialog.setCancelable(false);


        this.errorDisplay = (TextView) findViewById(R.id.text_view_error);
        this.errorDisplay.setVisibility(View.INVISIBLE);
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar_image_select);
        this.gridView = (GridView) findViewById(R.id.grid_view_image_select);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The folder is made on the main thread before the dialog appears, and copyFile
                // makes it again if it is still missing.
                makeSubAppFolder(makeAppFolder("VideoMotion"), "video");
                // The dialog cannot be cancelled by the user; onCopyFinished dismisses it, and so
                // do onPause and onResume.
                dialog.show();
                copyVideoFile_background(videos.get(position).path);
            }
        });
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientationBasedUI(newConfig.orientation);
    }

    @SuppressLint({"WrongConstant"})
    private void orientationBasedUI(int orientation) {
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Three columns in portrait, five otherwise
        int columns = orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5;
        if (this.adapter != null) {
            this.adapter.setLayoutParams(metrics.widthPixels / columns);
        }
        this.gridView.setNumColumns(columns);
    }

    @SuppressLint({"WrongConstant"})
    protected void hideViews() {
        this.progressBar.setVisibility(View.INVISIBLE);
        this.gridView.setVisibility(View.INVISIBLE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used to start the viewer; when it returns OK, this screen passes
        // OK to its own caller and closes, while any other result leaves the grid open.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Posts the what-code that makes the handler call loadImages, so a scan starts only once
     * permission is granted and only while a handler exists.
     */
    protected void permissionGranted() {
        sendMessage(1001);
    }

    /**
     * Clearing the static fields keeps a later instance from reusing this screen's list or ad; the
     * loader's UI runnable creates a new list when it finds null.
     */
    protected void onDestroy() {
        videos = null;
        mInterstitialAd = null;
        if (this.adapter != null) {
            this.adapter.releaseResources();
        }
        this.gridView.setOnItemClickListener(null);
        super.onDestroy();
    }

    @SuppressLint({"HandlerLeak"})
    protected void onStart() {
        super.onStart();
        this.handler = new Handler() {
            @SuppressLint({"WrongConstant"})
            public void handleMessage(Message msg) {
                // 1001 starts a scan, 2001 shows the spinner over a hidden grid, 2002 attaches or
                // refreshes the adapter, and 2005 swaps the spinner for the error text; any other
                // code goes to the base Handler.
                switch (msg.what) {
                    default:
                        super.handleMessage(msg);
                        return;
                    case 1001:
                        MyVideoActivity.this.loadImages();
                        return;
                    case 2001:
                        MyVideoActivity.this.progressBar.setVisibility(View.VISIBLE);
                        MyVideoActivity.this.gridView.setVisibility(View.INVISIBLE);
                        return;
                    case 2002:
                        if (MyVideoActivity.this.adapter == null) {
                            // The adapter is given the static list itself, so later loads only
                            // clear and refill it and then call notifyDataSetChanged.
                            MyVideoActivity.this.adapter = new VideoAdapter(MyVideoActivity.this, MyVideoActivity.videos);
                            MyVideoActivity.this.gridView.setAdapter(MyVideoActivity.this.adapter);
                            MyVideoActivity.this.progressBar.setVisibility(View.INVISIBLE);
                            MyVideoActivity.this.gridView.setVisibility(View.VISIBLE);
                            return;
                        }
                        MyVideoActivity.this.adapter.notifyDataSetChanged();
                        return;
                    case 2005:
                        MyVideoActivity.this.progressBar.setVisibility(View.INVISIBLE);
                        MyVideoActivity.this.errorDisplay.setVisibility(View.VISIBLE);
                        return;
                }
            }
        };
        this.observer = new ContentObserver(this.handler) {
            public void onChange(boolean selfChange) {
                MyVideoActivity.this.loadImages();
            }
        };
        // With false, changes to URIs below the video table do not notify this observer.
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, this.observer);
        checkPermission();
    }

    @Override
    protected void onPause() {
        // Dismissed when the screen leaves and again when it returns, so the dialog cannot stay up
        // over the grid after the viewer closes.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }


    protected void onStop() {
        // The loader is stopped and joined before the handler is cleared. Queued messages are
        // removed, and later sendMessage calls find a null handler and do nothing.
        super.onStop();
        stopThread();
        getContentResolver().unregisterContentObserver(this.observer);
        this.observer = null;
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Only the home item is handled; it acts like back, including the reverse slide animation.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        onBackPressed();
        return true;
    }
}
