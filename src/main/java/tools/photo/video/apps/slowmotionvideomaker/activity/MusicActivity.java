/*
 * Lets the user pick a song from the device's audio library, preview it, choose a start point and
 * lay the trimmed song over a video with FFmpeg, then opens SaveActivity with the result. Picking
 * a row copies the song into the app's audio folder on a background task, reads its duration and
 * starts a new MediaPlayer, whose position a repeating Handler runnable mirrors onto the seek bar.
 * Releasing the seek bar stores the chosen start as hours, minutes and seconds in Preferenc, and
 * the save button reads them back. Saving runs two FFmpeg commands in turn: the first trims the
 * copied song, and its success callback, seeing audioFlag set, clears the flag and starts the
 * second, which muxes the video with the trimmed audio. The second success deletes the
 * intermediate audio files and the input video and opens SaveActivity. The FFmpeg binary is loaded
 * in onCreate, and if loading fails a dialog finishes the activity.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.utils.Preferenc;
import tools.photo.video.apps.slowmotionvideomaker.utils.VideoControl;

public class MusicActivity extends BaseActivity {
    private static final String TAG = "MusicActivity";
    private TextView play_stop;
    private ImageView btn_play;
    private TextView song_name;
    private SeekBar seekBar;
    /**
     * Main-thread handler that reposts UpdateSongTime every 100 ms; onDestroy removes that
     * callback before the player is released.
     */
    private Handler mHandler = new Handler();
    /**
     * Song length split into parts. The copy task writes these to Preferenc from the copied file's
     * duration, and the save handler reads them back into these fields.
     */
    private int audTotal_HH, audTota_MM, audTotal_SS;
    /**
     * Start position chosen on the seek bar, stored by onStopTrackingTouch and read back from
     * Preferenc on save.
     */
    private int aud_HH, aud_MM, aud_SS;
    /**
     * Video time read from the VidHH, VidMM and VidSS preference keys, which this class only
     * reads; on save it is added to the audio start to build an ending time.
     */
    private int vid_HH, vid_MM, vid_SS;
    /**
     * Scratch column index shared by the item click handler and the adapter's getView, each of
     * which rewrites it before use.
     */
    private int audioColumnIndex;
    private String input_audio_path;
    /**
     * Trimmed song written by the first FFmpeg command and used as the audio input of the second.
     */
    private String output_oudio_path;
    private ListView audioList;
    /**
     * Cursor over MediaStore audio rows; list position i maps directly to cursor row i, which both
     * the adapter and the click handler rely on.
     */
    private Cursor audioCursor;
    private String videoInputPath;
    private LinearLayout music_control_layout;
    private String video_output_path;
    private String coomandStr = "";
    /**
     * Becomes 1 once the user releases the seek bar for the current song; each new pick resets it
     * to 0, and save then trims from one second in.
     */
    private int selectSongRange;
    /**
     * 1 after a row is picked, back to 0 if that song can't be copied or played; save shows
     * "Select song" and does nothing while it is 0.
     */
    private int noselectSong;
    /**
     * Path of the working copy in the app's audio folder; every pick overwrites the same audio.mp3
     * file.
     */
    private String copyAudioPath;
    private ProgressDialog mProgressDialog;
    /**
     * Set to 1 just before the trimming command runs, so onSuccess knows to start the muxing step
     * next; onSuccess sets it back to 0 before muxing.
     */
    private int audioFlag = 0;
    private ProgressDialog progressDialog;
    /**
     * Video length from VideoControl, set in onCreate and set again just before muxing.
     */
    private long durationInMs;
    private Preferenc pref;
    /**
     * Replaced by a new instance for each picked song; before any pick, pause, start and release
     * act on this initial player, which has no data source.
     */
    private MediaPlayer mp = new MediaPlayer();
    /**
     * Reads the mp field on each run, so after a new song replaces the player it follows the new
     * one. The seek bar's max is the song duration in ms, so the position fits the same scale.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            seekBar.setProgress(mp.getCurrentPosition());
            mHandler.postDelayed(this, 100);
        }
    };

    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 5000;

    /**
     * On API 23 and up without READ_EXTERNAL_STORAGE it only requests the permission and returns,
     * leaving audioCursor unset; onRequestPermissionsResult calls it again once the permission is
     * granted. audioList is looked up before the check, so onCreate can attach its click listener
     * either way.
     */
    @TargetApi(23)
    @SuppressLint("WrongConstant")
    private void audioListLoader() {
        System.gc();
        audioList = findViewById(R.id.audio_list);
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            return;
        }
        // The query has no selection or sort order, so the list shows every external audio row in
        // the provider's order.
        String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.YEAR};
        // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
        audioCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
        audioList.setAdapter(new AudioListAdapter(getApplicationContext()));

    }

    /**
     * Stops the preview, deletes the working copy and returns to SaveActivity with the incoming
     * video path, leaving that video as it was.
     */
    @SuppressLint("WrongConstant")
    private void backActivity() {
        if (mp != null) {

            mp.stop();
            music_control_layout.setVisibility(View.GONE);

        }
        deleteTempFile(copyAudioPath);
        Intent i = new Intent(MusicActivity.this, SaveActivity.class);
        i.putExtra("VideoPath", videoInputPath);
        startActivity(i);
        MusicActivity.this.finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * The spinner is not cancelable and the copy task's post-execute step dismisses it, so no
     * other row can be picked while a copy is running.
     */
    private void copyAudioFile(String value) {
        mProgressDialog = new ProgressDialog(MusicActivity.this);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        ProgressBar progressBar=new ProgressBar(this);
        // mutate() gives this drawable its own state, so the accent color filter does not tint
        // other drawables loaded from the same resource.
        Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
        progressDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        mProgressDialog.setIndeterminateDrawable(progressDrawable);
        mProgressDialog.show();
        // The string array is only a placeholder argument; the task copies from the sourcePath
        // given to its constructor.
        new CopyAudioFileTask(value).execute(new String[]{""});
    }

    /**
     * Results arrive on CommandResponseHandler. If another command is still running, the exception
     * is caught and nothing runs.
     */
    private void execFFmpegBinary(final String[] command) {
        try {
            ffmpeg.execute(command, new CommandResponseHandler(command));
        } catch (FFmpegCommandAlreadyRunningException e) {

        }

    }

    /**
     * Must finish before any execute call; a failure here or during loading leads to the
     * unsupported-device dialog.
     */
    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new BinaryLoadResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }

    }

    /**
     * The dialog cannot be canceled, so its OK button is the only way out, and that finishes the
     * activity through FinishOnClickListener.
     */
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(this.getString(R.string.device_not_supported)).setMessage(this.getString(R.string.device_not_supported_message)).setCancelable(false).setPositiveButton(android.R.string.ok, new FinishOnClickListener()).create().show();
    }

    public void onBackPressed() {
        this.backActivity();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.music_activity);
        pref = new Preferenc(getApplicationContext());
        String sdCardDirectory = this.makeAppFolder("VideoMotion");
        this.makeSubAppFolder(sdCardDirectory, "video");
        // Without extras videoInputPath stays null, and the back and save paths pass that null
        // along.
        if (this.getIntent().getExtras() != null) {
            videoInputPath = getIntent().getExtras().getString("VideoPath");
            Log.e(TAG, "Incoming Video File:" + videoInputPath);
            durationInMs = VideoControl.getDuration(MusicActivity.this, Uri.parse(videoInputPath));
        }

        ((TextView) findViewById(R.id.txt_selectmusicTitle)).setTypeface(setCustomFont());
       ((TextView) findViewById(R.id.txt_selectmusicTitleBottom)).setTypeface(setCustomFont());
        btn_play = (ImageView) findViewById(R.id.play_music);
        song_name = (TextView) findViewById(R.id.song_name);
        song_name.setSelected(true);
        song_name.setTypeface(setCustomFont());
        seekBar = (SeekBar) findViewById(R.id.play_seekbar_music);
        play_stop = (TextView) findViewById(R.id.play_stop);

        Resources res = getApplicationContext().getResources();

        // API 23 and up uses the theme-aware getColorStateList overload and 21 to 22 uses the
        // older one; below 21 setProgressTintList does not exist, so the default tint stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            seekBar.setProgressTintList(res.getColorStateList(R.color.white, getApplicationContext().getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setProgressTintList(res.getColorStateList(R.color.white));
        }

        music_control_layout = (LinearLayout) findViewById(R.id.music_control_layout);
        // Must run before the click listener is set below, because it assigns audioList.
        audioListLoader();
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Marks a song as picked and clears any earlier start choice, so a new song starts
                // at the default position unless the user drags again.
                noselectSong = 1;
                selectSongRange = 0;
                music_control_layout.setVisibility(View.VISIBLE);

                // Stops the old song before its file is overwritten by the copy of the new one.
                if (mp.isPlaying()) {
                    mp.stop();
                }
                audioColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                // Cursor row i is the list row i, so this reads the file path of the tapped song.
                audioCursor.moveToPosition(i);
                final String audioinputPath = audioCursor.getString(audioColumnIndex);
                // The path goes through Preferenc under play_url and is read straight back into
                // input_audio_path.
                MusicActivity.this.pref.putString("play_url", audioinputPath);
                input_audio_path = MusicActivity.this.pref.getString("play_url");
                copyAudioFile(audioinputPath);


            }
        });
        btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The play_stop TextView's text holds the play state; any text other than
                // isPlaying, including its initial text, makes a tap start playback.
                if (play_stop.getText().equals("isPlaying")) {
                    mp.pause();
                    play_stop.setText("isPause");
                    btn_play.setImageResource(R.drawable.ic_btn_play);
                } else {
                    mp.start();
                    play_stop.setText("isPlaying");
                    btn_play.setImageResource(R.drawable.ic_btn_pause);


                }


            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try {

                    if (mp.isPlaying() || mp != null) {
                        // Only drags by the user seek the player; the runnable's own setProgress
                        // calls arrive with fromUser false, so they don't seek back into the
                        // player.
                        if (fromUser) {

                            mp.seekTo(progress);
                        }
                    } else {
                        if (mp == null) {
                            Toast.makeText(getApplicationContext(), "Media is not running",
                                    Toast.LENGTH_SHORT).show();
                            seekBar.setProgress(0);
                        }
                    }
                } catch (Exception e) {
                    // If seeking throws, the seek bar is disabled, and nothing in this class
                    // enables it again.
                    seekBar.setEnabled(false);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The start is taken when the drag ends, not on each change. Example: 95500 ms
                // gives 0 h, 1 min and 35 s, stored as 00:01:35, and the half second is dropped.
                int hours = (int) TimeUnit.MILLISECONDS.toHours(seekBar.getProgress()) % 24;
                int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(seekBar.getProgress()) % 60;
                int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(seekBar.getProgress()) % 60;
                MusicActivity.this.pref.putInt("aud_HH", hours);
                MusicActivity.this.pref.putInt("aud_MM", minutes);
                MusicActivity.this.pref.putInt("aud_SS", seconds);
                // Tells the save handler to trim from the stored start instead of the one-second
                // default.
                selectSongRange = 1;

                MusicActivity.this.pref.putString("startingTime", String.format
                        ("%02d:%02d:%02d", hours, minutes, seconds));
            }
        });

        (findViewById(R.id.close_btn_music)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                MusicActivity.this.backActivity();
            }
        });
        (findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MusicActivity.this.backActivity();
            }
        });
        (findViewById(R.id.save_btn_music)).setOnClickListener(new View.OnClickListener() {
            public String startingTime;
            public String endingTime;

            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {

               // Calls makeSubAppFolder on the audio folder before the output path below is built
               // from it.
               makeSubAppFolder(makeAppFolder("VideoMotion"), "audio");
                // The dialog appears before the checks; the no-song branch dismisses it again.
                progressDialog.show();
                // The trimmed audio always goes to the same file, and the -y flag lets FFmpeg
                // overwrite it.
                output_oudio_path = makeSubAppFolder(makeAppFolder("VideoMotion"), "audio") + "/default.mp4";
                vid_HH = pref.getInt("VidHH", 0);
                vid_MM = pref.getInt("VidMM", 0);
                vid_SS = pref.getInt("VidSS", 0);
                audTotal_HH = pref.getInt("audTotal_HH", 0);
                audTota_MM = pref.getInt("audTota_MM", 0);
                audTotal_SS = pref.getInt("audTotal_SS", 0);
                aud_HH = pref.getInt("aud_HH", 0);
                aud_MM = pref.getInt("aud_MM", 0);
                aud_SS = pref.getInt("aud_SS", 0);

                // Adds the video time to the audio start. Example: audio start 00:00:50 plus video
                // 00:01:20 gives 70 s and 1 min, and the carry steps turn that into 00:02:10.
                int final_SS = aud_SS+vid_SS;
                int final_MM = aud_MM+vid_MM;
                int final_HH = aud_HH+vid_HH;

                // Carries whole minutes out of the seconds, so 70 s becomes 1 min and 10 s.
                if(final_SS >=60){

                    int addMM = final_SS / 60;
                    int addSS = final_SS % 60;
                    final_MM = final_MM+addMM;
                    final_SS = addSS;
                }
                // Same carry from minutes into hours; hours get no upper bound.
                if(final_MM >=60){

                    int addHH = final_MM /60;
                    int addMM2 = final_MM %60;

                    final_HH = final_HH+addHH;
                    final_MM = addMM2;
                }


                // The three branches differ only in the trim start: the stored position when the
                // user dragged, otherwise one second in.
                if (noselectSong == 0) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Select song", Toast.LENGTH_SHORT).show();
                } else if (selectSongRange == 1) {


                    // Set before the command starts, so the success callback chains into the
                    // muxing step.
                    audioFlag = 1;

                    // Rebuilt from the same stored parts, so it matches the startingTime
                    // preference written on release.
                    startingTime = String.format("%02d:%02d:%02d", aud_HH, aud_MM, aud_SS);
                    endingTime = String.format("%02d:%02d:%02d", final_HH, final_MM, final_SS);
                    coomandStr = "";
                    // Pauses the preview and shows the play icon, so resuming after the save
                    // matches the paused state.
                    mp.pause();
                    play_stop.setText("isPause");
                    btn_play.setImageResource(R.drawable.ic_btn_play);
                    try {
                        // -ss with the user's position starts the trimmed copy at that point.
                        // Stream copy keeps the codec; an .mp4 holds the song's mp3 or AAC alike.
                        coomandStr = "-y -i " + copyAudioPath + " -strict experimental -acodec copy -ss " + startingTime + " " + output_oudio_path;
                        // Each space-separated word becomes one FFmpeg argument.
                        String[] command = coomandStr.split(" ");
                        if (command.length != 0) {
                            execFFmpegBinary(command);
                        } else {
                            Toast.makeText(MusicActivity.this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    audioFlag = 1;

                    // With no chosen position the trim starts at 00:00:01.
                    startingTime = String.format("%02d:%02d:%02d", 0, 0, 1);
                    endingTime = String.format("%02d:%02d:%02d", final_HH, final_MM, final_SS);
                    coomandStr = "";
                    mp.pause();
                    play_stop.setText("isPause");
                    btn_play.setImageResource(R.drawable.ic_btn_play);
                    try {
                        coomandStr = "-y -i " + copyAudioPath + " -strict experimental -acodec copy -ss " + startingTime + " " + output_oudio_path;
                        String[] command = coomandStr.split(" ");
                        if (command.length != 0) {
                            execFFmpegBinary(command);
                        } else {
                            Toast.makeText(MusicActivity.this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        });

        // Created at the end of onCreate, before any click can show it; every FFmpeg callback path
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...                   ");
        progressDialog.setCancelable(false);
        // FFmpeg.getInstance returns one shared instance; its binary must be loaded before execute
        // is called.
        ffmpeg = FFmpeg.getInstance(this);
        loadFFMpegBinary();
    }

    /**
     * Each row reads the name, album and album art from audioCursor at the row's position, moving
     * the cursor before every column read.
     */
    public class AudioListAdapter extends BaseAdapter {
        private Context vContext;

        public AudioListAdapter(Context c) {
            vContext = c;
        }

        public int getCount() {
            // The adapter is only attached after the query, so audioCursor is already set when the
            // list first asks for the count.
            return audioCursor.getCount();
        }

        public Object getItem(int position) {
            // Items are plain positions; the click handler reads the song data from the cursor
            // instead.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View createLayout = LayoutInflater.from(vContext).inflate(R.layout.audio_list_row, parent, false);
            // The font asset is loaded again for every row that is built.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");
            TextView audioName = (TextView) createLayout.findViewById(R.id.audio_name);
            TextView album = (TextView) createLayout.findViewById(R.id.row_album);
            ImageView aImage = (ImageView) createLayout.findViewById(R.id.audio_tumb);

            audioColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            audioCursor.moveToPosition(position);
            audioName.setText(audioCursor.getString(audioColumnIndex));
            audioName.setTypeface(font);

            audioColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            audioCursor.moveToPosition(position);
            album.setText(audioCursor.getString(audioColumnIndex));

            audioColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            audioCursor.moveToPosition(position);
            // ContentUris appends the row's album id as the last path segment of the album art
            // URI.
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, audioCursor.getInt(audioColumnIndex));

            // Glide loads the art off the main thread, and ic_default_art shows while it loads.
            Glide.with(getApplicationContext()).load(uri).placeholder(R.drawable.ic_default_art).into(aImage);

            return createLayout;
        }

    }

    /**
     * Closes the activity when the unsupported-device dialog's OK button is pressed.
     */
    class FinishOnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            MusicActivity.this.finish();
        }
    }

    /**
     * The runnable is removed first, so it cannot read the position of a player that has just been
     * released.
     */
    public void onDestroy() {
        mHandler.removeCallbacks(UpdateSongTime);
        mp.release();
        super.onDestroy();

    }

    /**
     * play_stop keeps its text here, so onResume restarts the song if it was playing.
     */
    protected void onPause() {
        mp.pause();
        super.onPause();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the storage request from audioListLoader is handled; other request codes are
            // ignored.
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //We call audioListLoader again here, now with the permission
                    audioListLoader();
                } else {
                    // On denial the list stays without an adapter, so there are no songs to pick.
                    Toast.makeText(this, "Until you grant the permission, we canot display the names", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void onResume() {
        super.onResume();
        // Playback resumes only if the user had not paused it.
        if (play_stop.getText().equals("isPlaying")) {
            mp.start();
        }
    }

    /**
     * Called by the library when the binary can't be loaded; the user is sent to the same dialog
     * as for an unsupported device.
     */
    class BinaryLoadResponseHandler extends LoadBinaryResponseHandler {
        BinaryLoadResponseHandler() {
        }

        public void onFailure() {
            MusicActivity.this.showUnsupportedExceptionDialog();
        }

    }

    /**
     * Assigned in onCreate before loadFFMpegBinary, so it is set by the time any command can run.
     */
    FFmpeg ffmpeg;

    /**
     * Handles both FFmpeg steps; audioFlag tells onSuccess which step has just ended.
     */
    class CommandResponseHandler extends ExecuteBinaryResponseHandler {
        final String[] command;

        public CommandResponseHandler(final String[] command) {
            this.command = command;
        }

        @SuppressLint("WrongConstant")
        public void onFailure(String message) {
            Log.e(TAG, "Failure command : ffmpeg " + message);
            progressDialog.dismiss();
            Toast.makeText(MusicActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
            coomandStr = "-i " + videoInputPath + " -i " + copyAudioPath + "-map 0.0 -map 1.0 -acodec copy -qscale 4 -vcodec mpeg4 " + video_output_path;

        }

        /**
         * The dialog is dismissed here even when a second command is about to start; that command
         * then runs with no dialog shown.
         */
        public void onSuccess(String message) {
            Log.e(TAG, "Succes " + message);
            progressDialog.dismiss();

            // The trimming step has just ended: the flag is cleared first, so the next success
            // goes to the else branch and finishes.
            if (audioFlag == 1) {
                audioFlag = 0;

                durationInMs = VideoControl.getDuration(MusicActivity.this, Uri.parse(videoInputPath));

                // The millisecond timestamp gives each saved video its own file name.
                video_output_path = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/Vid_" + System.currentTimeMillis() + ".mp4";

                // Stream 0's first video track and stream 1's first audio track are copied without
                // re-encoding, and -shortest cuts the result to whichever of the video or the
                // trimmed audio ends first.
                // Each path is one argument, so it may contain spaces.
                String[] command = {"-i", videoInputPath, "-i", output_oudio_path,
                        "-strict", "experimental", "-vcodec", "mpeg4", "-b", "2097152", "-c", "copy", "-map", "0:v:0", "-map", "1:a:0", "-shortest", video_output_path};
                if (command.length != 0) {

                    execFFmpegBinary(command);
                } else {
                    Toast.makeText(MusicActivity.this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                }
            } else {
                // The muxing step has ended: the trimmed audio, the working copy and the incoming
                // video are deleted, and SaveActivity gets the new video.
                deleteTempFile(output_oudio_path);
                deleteTempFile(copyAudioPath);
                deleteTempFile(videoInputPath);
                Intent intent = new Intent(MusicActivity.this, SaveActivity.class);
                intent.putExtra("VideoPath", video_output_path);
                startActivity(intent);
                MusicActivity.this.finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        }

        public void onProgress(String message) {
            Log.e(TAG, "Progress command : ffmpeg " + message);
            // FFmpeg prints lines containing time= while it processes, so the dialog text changes
            // once real progress appears.
            if (message.contains("time=")) {
                progressDialog.setMessage(getResources()
                        .getString(R.string.apply_loader));
            }

        }

        public void onStart() {
            Log.d(TAG, "Started command : ffmpeg " + command);
        }

        public void onFinish() {
            Log.d(TAG, "Finished command : ffmpeg " + command);
        }
    }

    /**
     * Copies the picked song off the main thread in doInBackground, then sets up the player on the
     * main thread in onPostExecute.
     */
    private class CopyAudioFileTask extends AsyncTask {
        String sourcePath;
        int hours, minutes, seconds;
        public CopyAudioFileTask(String sourcePath) {
            this.sourcePath = sourcePath;
        }

        /**
         * Returns false when the copy throws, so the post-execute step plays no partial or
         * earlier copy.
         */
        protected Boolean copyFile(String... params) {
            try {
                // Set on the background thread before copying; the copy is always named audio.mp3,
                // whatever the source format.
                copyAudioPath = makeSubAppFolder(makeAppFolder("VideoMotion"), "audio") + "/audio.mp3";
                FileInputStream inputStream = new FileInputStream(this.sourcePath);
                File file = new File(makeSubAppFolder(makeAppFolder("VideoMotion"), "audio") + "/audio.mp3");
                if(!file.exists()){
                    file.delete();
                }
                FileOutputStream outputStream = new FileOutputStream(copyAudioPath);
                // Copies in 1 KB chunks; read returns -1 at the end of the file, and the test
                // against zero stops the loop.
                byte[] buffer = new byte[1024];
                do {
                    int i = inputStream.read(buffer);
                    if (i <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, i);
                } while (true);
                inputStream.close();
                outputStream.close();
            }catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @SuppressLint("DefaultLocale")
        protected void applyAudioMetadata(Boolean result) {
            // Dismissed first, so the spinner closes whether or not the song can be played.
            mProgressDialog.dismiss();
            super.onPostExecute(result);
            try {
                if (!result) {
                    throw new IOException("Cannot copy " + sourcePath);
                }
                MediaMetadataRetriever mInputRetriever = new MediaMetadataRetriever();
                mInputRetriever.setDataSource(copyAudioPath);
                // METADATA_KEY_DURATION is milliseconds held as a string; if the value is missing,
                // parseLong throws and the catch treats it like a failed copy.
                long millis = Long.parseLong(mInputRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                // Example: 245000 ms gives 0 h, 4 min and 5 s, which is 00:04:05 in the preference
                // below.
                hours = (int) TimeUnit.MILLISECONDS.toHours(millis) % 24;
                minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
                seconds = (int) TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
                pref.putString("audio_total_duration", String.format("%02d:%02d:%02d", (int) TimeUnit.MILLISECONDS.toHours(millis) % 24, (int) TimeUnit.MILLISECONDS.toMinutes(millis) % 60, (int) TimeUnit.MILLISECONDS.toSeconds(millis) % 60));
                pref.putInt("audTotal_HH",hours);
                pref.putInt("audTota_MM",minutes);
                pref.putInt("audTotal_SS",seconds);
                // A fresh player is built for each song, so listeners and state from the previous
                // one do not carry over. The previous one is released.
                mp.release();
                mp = new MediaPlayer();
                // prepare() blocks until the local file is ready, so start() can run right after
                // it.
                mp.setDataSource(copyAudioPath);
                mp.prepare();
                mp.start();
                play_stop.setText("isPlaying");
                btn_play.setImageResource(R.drawable.ic_btn_pause);
            } catch (Exception e) {
                // A song that can't be copied or played is not picked, so save asks for one.
                e.printStackTrace();
                noselectSong = 0;
                music_control_layout.setVisibility(View.GONE);
                Toast.makeText(MusicActivity.this, "Cannot play this song", Toast.LENGTH_SHORT).show();
                return;
            }
            // Using the player's duration in ms as the max keeps seek bar progress and seekTo on
            // the same scale.
            seekBar.setMax(mp.getDuration());
            // The ending time saved here is the song's full length.
            pref.putString("endingTime", String.format("%02d:%02d:%02d", hours , minutes  , seconds ));
            seekBar.setProgress(mp.getCurrentPosition());
            // Starts the 100 ms position loop for the new player.
            mHandler.postDelayed(UpdateSongTime, 100);
            // On completion the preview restarts from the beginning, so it loops until it is
            // paused.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
        }

        /**
         * execute was given a String array, so params is that array; copyFile copies from
         * sourcePath and ignores it.
         */
        protected Object doInBackground(Object[] params) {
            return copyFile((String[]) params);
        }

        @SuppressLint("DefaultLocale")
        protected void onPostExecute(Object o) {
            applyAudioMetadata((Boolean) o);
        }
    }

}
