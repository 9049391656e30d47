/*
 * Shows the device's photos in a grid for the user to pick from, then turns the picks into an MP4
 * slideshow with a silent audio track. A background loader thread reads media-store rows newest
 * first and keeps earlier selections by id. It hands the list to the main thread through a
 * Handler, whose message codes drive the progress bar, the adapter refresh and the error text; a
 * ContentObserver reruns the loader when the media store changes. Saving runs three AsyncTasks in
 * a chain: CopyImageInBackground decodes and scales each pick into MyApplication.bitmapList,
 * EncodingTask encodes those bitmaps with SlideEncoder, and AddAudioTask muxes the result with a
 * slice of a bundled mute track before opening VideoViewActivity. The handler and observer exist
 * only between onStart and onStop, and loading starts once permissionGranted posts the load
 * message.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import tools.photo.video.apps.slowmotionvideomaker.MyApplication;
import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.VideoViewActivity;
import tools.photo.video.apps.slowmotionvideomaker.adapter.CustomImageSelectAdapter;
import tools.photo.video.apps.slowmotionvideomaker.draw.SlideShow;
import tools.photo.video.apps.slowmotionvideomaker.encoding.SlideEncoder;
import tools.photo.video.apps.slowmotionvideomaker.encoding.SoundFile;
import tools.photo.video.apps.slowmotionvideomaker.model.Image;
import tools.photo.video.apps.slowmotionvideomaker.utils.CustomTypefaceSpan;

/**
 * hideViews and permissionGranted override the permission flow in PermissionActivity; onStart
 * calls checkPermission, and a grant posts the first load request.
 */
public class ImageSelectActivity extends PermissionActivity {


    /**
     * Static list shared by the loader, the adapter, the selection handlers and the save button;
     * onDestroy sets it to null, and the loader creates a fresh list only when it finds null.
     */
    public static ArrayList<Image> images;
    final int min = 1, max = 3;
    private final String[] projection = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA
    };
    ProgressDialog dialog;
    ArrayList<String> arrayListPath;
    File dirFolder;
    SharedPreferences pref;
    private Typeface tf;
    private TextView countTitleBar;
    /**
     * Counted up while the save button walks the list; it decides whether to reject the save or
     * start the copy, picks SLIDE_TIME, and is reset to 0 on both paths.
     */
    private int totalSelectedImage = 0;
    private CustomImageSelectAdapter adapter;
    private GridView gridView;
    private ProgressBar progressBar;
    private TextView errorDisplay;
    private Handler handler;
    private Thread thread;
    /**
     * Number of selected tiles shown in the title bar; toggleSelection keeps it in step with the
     * isSelected flags, and a reload overwrites it with the loader's count.
     */
    private int countSelected;
    private ContentObserver observer;
    private static final String TAG = ImageSelectActivity.class.getSimpleName();
    String extraPeram;


    /**
     * Copies the bundled audio/mute10sec.m4a asset into the VideoMotion/audio folder, creating
     * that folder first, so that AddAudioTask can open it by path.
     */
    private void copyAssets() {

        makeSubAppFolder(makeAppFolder("VideoMotion"), "audio");
        AssetManager assetManager = getAssets();
        InputStream in = null;

        try {
            in = assetManager.open("audio/mute10sec.m4a");
        } catch (IOException e) {
            e.printStackTrace();
        }

        OutputStream out = null;

        try {
            out = new FileOutputStream(new File(new File(makeSubAppFolder(makeAppFolder("VideoMotion"), "audio")),
                    "mute10sec.m4a"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        byte[] buffer = new byte[1024];
        int read;
        try {
            // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears every isSelected flag and the counter, then redraws the grid; it is used when a save
     * is rejected so that the user starts over.
     */
    private void deselectAll() {
        try {
            if (null != images && images.size() > 0) {
                int size = images.size();
                for (int i = 0; i < size; i++) images.get(i).isSelected = false;
                this.countSelected = 0;
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Loads all the images on the sdcard and sort them in descending order.
     */
    private void loadImages() {
        // startThread stops any loader already running, so a media-store change during a load
        // restarts the scan rather than running two scans side by side.
        ImageLoaderRunnable runnable = new ImageLoaderRunnable();
        startThread(runnable);

    }

    /**
     * Handles all the UI components based on the changed orientation.
     *
     * @param orientation to support different UI layout
     */
    private void orientationBasedUI(int orientation) {
        // Cell width is the screen width split by the column count, e.g. 1080 px in portrait gives
        // 3 cells of 360 px, while landscape uses 5 columns; gridView.setNumColumns below uses the
        // same 3 and 5.
        final WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        if (adapter != null) {
            int width = orientation == Configuration.ORIENTATION_PORTRAIT ? metrics.widthPixels / 3 : metrics.widthPixels / 5;
            adapter.setLayoutParams(width);
        }

        gridView.setNumColumns(orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5);

    }

    /**
     * Sends the message to the UI handler about the different states.
     *
     * @param type type of message.
     */
    private void sendMessage(int type) {
        sendMessage(type, 0);
    }

    /**
     * Sends the message to the UI handler about the different states.
     *
     * @param type    type of message.
     * @param arg_one additional arguments if required
     */
    private void sendMessage(int type, int arg_one) {
        // After onStop the handler is null, so messages from a loader that is still finishing are
        // dropped rather than touching views.
        if (this.handler != null) {
            Message message = this.handler.obtainMessage();
            message.what = type;
            message.arg1 = arg_one;
            message.sendToTarget();
        }
    }

    /**
     * Starts the process of loading the images on the background thread.
     *
     * @param runnable which is will be executed on the background thread.
     */
    private void startThread(Runnable runnable) {
        // Waits for the previous loader to end before starting the new one, so only one thread
        // fills the static list at a time.
        stopThread();
        this.thread = new Thread(runnable);
        this.thread.start();
    }

    /**
     * Stops the background thread if running.
     */
    private void stopThread() {
        // The loader stops at its next row once interrupted, so join() waits only briefly.
        if (this.thread != null && this.thread.isAlive()) {
            this.thread.interrupt();
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("WrongConstant")
    private void toggleSelection(int position) {
        // Only new selections are limited: once 100 are selected, further taps on unselected tiles
        // show the limit toast, while taps on selected tiles still deselect them.
        if (!images.get(position).isSelected && countSelected >= 100) {
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.limit_exceeded), 100), Toast.LENGTH_SHORT).show();
            return;
        }
        images.get(position).isSelected = !images.get(position).isSelected;
        // The counter follows the flag just flipped, e.g. selecting with 4 selected gives 5, and
        // deselecting gives 3.
        countSelected = images.get(position).isSelected ? countSelected + 1 : countSelected - 1;
        adapter.notifyDataSetChanged();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void hideViews() {
        // Hides both the spinner and the grid while the permission flow is in control of the
        // screen.
        progressBar.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientationBasedUI(newConfig.orientation);
    }

    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.images_select_activity);
        setView(findViewById(R.id.layout_image_select));
        // Creates the video and audio output folders up front; the background tasks call the same
        // helpers again before writing.
        makeSubAppFolder(makeAppFolder("VideoMotion"), "video");
        makeSubAppFolder(makeAppFolder("VideoMotion"), "audio");
        tf = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
        dirFolder = Environment.getExternalStorageDirectory();
        ImageView closeBtn = (ImageView) findViewById(R.id.close_btn_images);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        countTitleBar = (TextView) findViewById(R.id.myimagetTitleBar);
        countTitleBar.setTypeface(tf);

        // The dialog title is drawn in the bundled serif font, at normal size, through a span.
        SpannableString SpanString = new SpannableString("Please wait...");
        Typeface myCustomTypefase = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
        SpanString.setSpan(new RelativeSizeSpan(1f), 0, SpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpanString.setSpan(new CustomTypefaceSpan("", myCustomTypefase), 0, SpanString.length(), 0);

        dialog = new ProgressDialog(ImageSelectActivity.this);
        dialog.setTitle(SpanString);
        // The horizontal bar is filled by EncodingTask, which sets its maximum to the number of
        // bitmaps and advances it once per slide.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be cancelled, so it stays up across the whole copy, encode and mux
        // chain until a task or onPause dismisses it.
        dialog.setCancelable(false);
        ImageView save_btn_selected_image = (ImageView) findViewById(R.id.save_btn_selected_image);
        save_btn_selected_image.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.show();
                    }
                });

                // A new path list on each click; it holds only the picks of this save attempt, in
                // grid order (newest first).
                arrayListPath = new ArrayList<String>();
                try {
                    if (null != images && images.size() > 0) {
                        int size = images.size();
                        for (int i = 0; i < size; i++) {
                            if (images.get(i).isSelected) {
                                totalSelectedImage += 1;
                                String data = images.get(i).path;
                                arrayListPath.add(data);

                                // Each selected path is also appended to the application-wide
                                // MyApplication.arrayImagePath list.
                                MyApplication.arrayImagePath.add(data);
                            }
                        }
                    }

                    // Needs at least six picks: with 5 selected the save is rejected and the
                    // selection is cleared, with 6 the copy task starts.
                    if (totalSelectedImage > 5) {

                        new CopyImageInBackground().execute("");
                    } else {
                        totalSelectedImage = 0;
                        arrayListPath.clear();
                        countTitleBar.setText(getResources().getString(R.string.count_title));
                        deselectAll();
                        dialog.dismiss();


                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_image_validation_error), Toast.LENGTH_SHORT).show();


                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        });
        errorDisplay = (TextView) findViewById(R.id.text_view_error);
        errorDisplay.setVisibility(View.INVISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_image_select);
        gridView = (GridView) findViewById(R.id.grid_view_image_select);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(position);
                // The title shows "<count> <selected>" after every tap and falls back to the
                // default title when the count reaches 0.
                countTitleBar.setText((countSelected) + " " + getString(R.string.selected));
                if (countSelected == 0)

                {
                    countTitleBar.setText(getResources().getString(R.string.count_title));
                }
            }
        });

    }

    protected void onDestroy() {
        super.onDestroy();
        // Dropping the static list means the next instance rebuilds it from scratch instead of
        // reusing stale selections.
        images = null;
        if (adapter != null) adapter.releaseResources();
        gridView.setOnItemClickListener(null);

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {

        // Dismissing on pause keeps the dialog from outliving the visible window; it is not
        // reshown on return.
        if (dialog != null) {

            dialog.dismiss();
        }

        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (dialog != null) {
            dialog.dismiss();
        }


    }

    @SuppressLint("HandlerLeak")
    protected void onStart() {
        super.onStart();

        // Message codes: 1001 starts a load, 2001 shows the spinner, 2002 delivers a finished
        // list, and 2005 reports a failed query.
        this.handler = new Handler() {
            @SuppressLint("WrongConstant")
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // load images
                    case 1001:
                        loadImages();
                        return;
                    // show progress
                    case 2001:
                        progressBar.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.INVISIBLE);
                        return;
                    // update adapter
                    case 2002:
                        // The first delivery builds the adapter on the static list and returns
                        // before the counter is touched, so arg1 takes effect only on later
                        // reloads.
                        if (adapter == null) {
                            adapter = new CustomImageSelectAdapter(ImageSelectActivity.this, images);
                            gridView.setAdapter(adapter);
                            progressBar.setVisibility(View.INVISIBLE);
                            gridView.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Later deliveries only refresh the grid, because the list object the
                        // adapter holds was refilled in place.
                        adapter.notifyDataSetChanged();
                        countSelected = msg.arg1;
                        countTitleBar.setText((countSelected) + " " + getString(R.string.selected));
                        return;
                    // image load error
                    case 2005:
                        progressBar.setVisibility(View.INVISIBLE);
                        errorDisplay.setVisibility(View.VISIBLE);
                        return;
                    default:
                        super.handleMessage(msg);
                        return;
                }
            }
        };
        // Built on the handler, so onChange runs on the main thread and restarts the loader from
        // there.
        this.observer = new ContentObserver(this.handler) {
            public void onChange(boolean selfChange) {
                loadImages();
            }
        };
        // notifyForDescendants is false, so only changes notified for this exact URI trigger a
        // reload.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer);
        checkPermission();
    }

    /**
     * Stops the loader before the handler is cleared, then unregisters the observer so that no
     * further reloads are queued.
     */
    protected void onStop() {
        super.onStop();
        stopThread();
        getContentResolver().unregisterContentObserver(observer);
        this.observer = null;
        if (this.handler != null) {
            // A null token removes every pending message and callback, including queued 2002
            // deliveries.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }


    @Override
    protected void permissionGranted() {
        // Posted through the handler, so loadImages runs on the main thread like every other
        // trigger.
        sendMessage(1001);
    }

    /**
     * Final step of the save chain: combines the silent encoded video with audio from the mute
     * asset, deletes the encoded source, and opens the result in VideoViewActivity.
     */
    class AddAudioTask extends AsyncTask<Void, String, Void> {
        File sourceFile;
        /**
         * Path of the asset that copyAssets wrote during EncodingTask.
         */
        String audioPath = makeSubAppFolder(makeAppFolder("VideoMotion"), "audio") + "/mute10sec.m4a";
        /**
         * Output name is fixed when the task is constructed; doInBackground sets it to null to
         * signal failure.
         */
        String outputPath = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Vid_" + System.currentTimeMillis() + ".mp4";
        List<File> tempFiles;

        public AddAudioTask(File file) {

            sourceFile = file;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                tempFiles = new LinkedList<>();
                if (new File(audioPath).exists()) {
                    Log.e(TAG, "File exist");
                } else {
                    Log.e(TAG, "File not exist");
                }

                String videoPath = sourceFile.getPath();
                // Cuts a slice of the mute track, from 0f to 0.1f as SoundFile takes those values,
                // into a temporary .mp4 in the external cache dir; that temp file is the only
                // entry in tempFiles.
                SoundFile audio = SoundFile.create(audioPath, null);
                File outputFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".mp4", getExternalCacheDir());
                audio.writeFile(outputFile, 0f, 0.1f);
                tempFiles.add(outputFile);

                Movie movie = new Movie();

                // The encoded slideshow is read back as a Movie so that its tracks can be copied
                // into the new container unchanged.
                Movie video = MovieCreator.build(videoPath);

                List<Movie> timeSlicedAudio = new LinkedList<>();


                for (File audioFile : tempFiles) {
                    timeSlicedAudio.add(MovieCreator.build(new FileDataSourceImpl(audioFile)));
                }


                for (Track track : video.getTracks()) {
                    movie.addTrack(track);
                }


                List<Track> audioTracks = new LinkedList<Track>();
                for (Movie m : timeSlicedAudio) {
                    audioTracks.addAll(m.getTracks());
                }
                // AppendTrack joins all audio tracks end to end into a single track; with no audio
                // tracks the output is video only.
                if (!audioTracks.isEmpty()) {
                    movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }

                // DefaultMp4Builder lays out the combined tracks as an MP4 container in memory,
                // ready to be written to the file channel.
                Container out = new DefaultMp4Builder().build(movie);
                // Writes to a new Vid_ file in the video folder. After any failure in this block
                // onPostExecute opens no viewer.
                FileChannel fc = new RandomAccessFile(outputPath, "rw").getChannel();
                try {
                    out.writeContainer(fc);
                } finally {
                    fc.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                outputPath = null;
            }
            return null;

        }

        @SuppressLint("WrongConstant")
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Log.e(TAG, "----------------------Complate Video---------------------");


            try {
                // The silent source is deleted whether or not muxing succeeded.
                File file = new File(sourceFile.getPath());
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dialog.isShowing()) dialog.dismiss();
            if (outputPath == null) {
                Toast.makeText(ImageSelectActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent i = new Intent(ImageSelectActivity.this, VideoViewActivity.class);
            i.putExtra("VideoPath", outputPath);
            // CLEAR_TOP together with finish() leaves the viewer on top without this picker behind
            // it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        }


        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

    }


    /**
     * Decodes each chosen path at full size through Glide on a background thread and scales it to
     * fit a 400 x 400 box, appending the results to MyApplication.bitmapList for EncodingTask.
     */
    private class CopyImageInBackground extends AsyncTask<String, Void, Boolean> {

        protected Boolean processImages(String... filePath) {

            makeSubAppFolder(makeAppFolder("VideoMotion"), "video");

            // Larger selections get shorter slides: 6 to 20 images show 1.0 s each, 21 or more
            // show 0.5 s each; below 6 this task never runs.
            if (totalSelectedImage <= 20 && totalSelectedImage >= 6) {
                MyApplication.SLIDE_TIME = 1.0;
            } else if (totalSelectedImage >= 21) {
                MyApplication.SLIDE_TIME = 0.5;
            }

            com.bumptech.glide.request.FutureTarget<Bitmap> futureTarget;

            for (int i = 0; i < arrayListPath.size(); i++) {

                try {

                    // Integer.MIN_VALUE requests the original size
                    futureTarget =
                            Glide.
                                    with(getApplicationContext())
                                    .load(arrayListPath.get(i))
                                    .asBitmap()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(Integer.MIN_VALUE, Integer.MIN_VALUE);

                    // Blocks until Glide has decoded the image, which is allowed here because this
                    // runs on the AsyncTask worker thread.
                    Bitmap bitmap = futureTarget.get();

                    // get bitmap width and height
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();

                    // new dimensions
                    int fW = 400;
                    int fH = 400;

                    Bitmap scaledBitmap;

                    // Keeps the aspect ratio with the long side at 400, e.g. 800x600 gives
                    // 400x300, and 600x900 gives 266x400 after integer division; square images
                    // become 400x400.
                    if (w > h) {
                        int nH = (fW * h) / w;   // calculating new height
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, fW, nH, true);

                    } else if (w < h) {
                        int nW = (fH * w) / h;  // calculating new width
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, nW, fH, true);

                    } else
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, fW, fH, true);
                    // The list order matches arrayListPath, which sets the order of the slides.
                    MyApplication.bitmapList.add(scaledBitmap);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

            }


            return true;

        }

        @Override
        protected Boolean doInBackground(String... filePath) {
            return processImages(filePath);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            finishCopy(success);
        }

        /**
         * Resets the per-save state and always starts encoding with whatever bitmaps were added,
         * whatever the value of success.
         */
        protected void finishCopy(Boolean success) {


            totalSelectedImage = 0;
            arrayListPath.clear();


            new EncodingTask().execute();


        }


    }


    /**
     * Encodes every bitmap in MyApplication.bitmapList into videoFile as a run of identical
     * frames, then recycles the bitmaps and passes the file on to AddAudioTask.
     */
    class EncodingTask extends AsyncTask<Void, String, Void> {
        /**
         * The file name is fixed when the task is constructed, and AddAudioTask later receives
         * this same File.
         */
        File videoFile = new File(makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Vid_" + System.currentTimeMillis() + ".mp4");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The mute audio asset is copied before encoding because AddAudioTask reads it from
            // the audio folder.
            copyAssets();
            SlideEncoder encoder = new SlideEncoder();

            try {
                encoder.prepareEncoder(videoFile);

                // The progress maximum is the slide count, and each slide publishes its 1-based
                // number.
                dialog.setMax(MyApplication.bitmapList.size());

                for (int i = 0; i < MyApplication.bitmapList.size(); i++) {

                    publishProgress(String.valueOf(i + 1));

                    Bitmap c = null;

                    SlideShow.init();
                    Bitmap b;
                    if (i > 0) {
                        b = MyApplication.bitmapList.get(i - 1);
                    }

                    c = MyApplication.bitmapList.get(i);


                    // Each slide lasts FRAME_PER_SEC * SLIDE_TIME frames, so with SLIDE_TIME 0.5 a
                    // bitmap fills half a second of video.
                    for (int j = 0; j < (MyApplication.FRAME_PER_SEC * MyApplication.SLIDE_TIME); j++) {
                        // The encoder is drained without end of stream before each new frame is
                        // generated.
                        encoder.drainEncoder(false);
                        encoder.generateFrame(c, c);
                    }
                }


                // Passing true signals end of stream and drains the remaining output before the
                // encoder is released.
                encoder.drainEncoder(true);


            } catch (IOException e) {
                e.printStackTrace();
                // A null file tells onPostExecute to report failure instead of adding audio.
                videoFile = null;
            } finally {
                // The encoder is released even when preparing or encoding throws, and an empty
                // video file may be left behind; no audio is then added to it.
                encoder.releaseEncoder();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Clear memory

            for (Bitmap c : MyApplication.bitmapList) {
                c.recycle();

            }
            MyApplication.bitmapList.clear();
            if (videoFile == null) {
                if (dialog.isShowing()) dialog.dismiss();
                Toast.makeText(ImageSelectActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
                return;
            }

            new AddAudioTask(videoFile).execute();

        }

        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Values come from publishProgress as 1-based slide numbers, so the bar reaches its
            // maximum on the last slide.
            dialog.setProgress(Integer.parseInt(values[0]));
        }
    }


    /**
     * Rebuilds the list of JPEG and PNG images newest first, keeping the selection flags of images
     * that were selected before and still exist, and hands the result to the main thread.
     */
    private class ImageLoaderRunnable implements Runnable {
        private ImageLoaderRunnable() {
        }

        public void run() {
            // Background priority keeps the scan from competing with UI rendering.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // The spinner is shown only on the first load; reloads leave the current grid visible.
            if (adapter == null) sendMessage(2001);

            HashSet<Long> selectedIds = new HashSet<>();

            // Selections are remembered by media id, and only for files that still exist on disk.
            if (null != images) {
                for (int i = 0, size = images.size(); i < size; i++) {
                    Image image = images.get(i);
                    if (new File(image.path).exists() && image.isSelected) selectedIds.add(image.id);
                }
            }

            // The query sorts by DATE_ADDED ascending, and the cursor is walked from last to
            // first, so the list comes out newest first.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Images.Media.DATE_ADDED);

            if (cursor == null) {
                sendMessage(2005);
                return;
            }

            ArrayList<Image> temp = new ArrayList<Image>(cursor.getCount());


            int selectedCount = 0;

            if (cursor.moveToLast()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
                    String name = cursor.getString(cursor.getColumnIndex(projection[1]));
                    String path = cursor.getString(cursor.getColumnIndex(projection[2]));

                    boolean isSelected = selectedIds.contains(id);

                    if (isSelected) {
                        selectedCount++;
                    }

                    File file = new File(path);


                    // Rows with an empty path are logged and skipped.
                    if (path.equals("")) {
                        Log.e(TAG, path);
                    } else {
                        if (file.exists()) {
                            {
                                String pathOne = file.getAbsolutePath();
                                // Takes the text after the last dot, e.g. "/DCIM/a.jpg" gives
                                // "jpg"; a path with no dot yields the whole path, which matches
                                // no extension.
                                String ext = pathOne.substring(pathOne.lastIndexOf(".") + 1);
                                if (ext != null || !ext.equals("")) {
                                    // Matching is case-sensitive, so only jpg, JPG, png and PNG
                                    // are kept; mixed case such as "Jpg", and other formats, are
                                    // left out.
                                    if (ext.equals("JPG") || ext.equals("jpg") || ext.equals("PNG") || ext.equals("png")) {
                                        temp.add(new Image(id, name, path, isSelected));
                                    }

                                } else {
                                    Log.e(TAG, "no image found on sdcard");

                                }
                            }

                        } else {
                            Log.e(TAG, "file not exist");
                        }


                    }

                } while (!Thread.currentThread().isInterrupted() && cursor.moveToPrevious());
            }

            // The cursor is closed whether the scan finished or was interrupted.
            cursor.close();
            // An interrupted pass gives way to the load that interrupted it.
            if (Thread.currentThread().isInterrupted()) return;

            // The static list is refilled in place rather than replaced, because the adapter was
            // built with this same list object. That runs on the main thread, where the adapter
            // reads it.
            final int keptCount = selectedCount;
            runOnUiThread(() -> {
                if (images == null) images = new ArrayList<Image>();
                images.clear();
                images.addAll(temp);

                // Posted from the main thread, so the list is complete before the handler
                // refreshes the adapter and the title count.
                sendMessage(2002, keptCount);
            });
        }
    }


}
