/*
 * Shows the saved videos in a one-column list and handles the adapter's per-row callbacks to play,
 * share or delete a video. All three callbacks index the static Globals.listVieo by adapter
 * position, so that list and the adapter's rows must stay in the same order. A delete removes the
 * entry from Globals.listVieo and then refreshes the adapter.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.adapter.MycreationAdapter;
import tools.photo.video.apps.slowmotionvideomaker.splashexit.global.Globals;

public class MyCreationActivity extends AppCompatActivity implements MycreationAdapter.OnrvgalleyItemClick {
    /**
     * Static flag, set when a video is opened for playback and reset in onCreate.
     */
    public static boolean clickCheck;
    ImageView iv_back;
    MycreationAdapter mycreationAdapter;
    RecyclerView rv_mycreation;

    private void onPlayVideo(String _url) {
        Log.e("video play", _url);
        try {
            Intent vintent = new Intent("android.intent.action.VIEW", Uri.fromFile(new File(_url)));
            vintent.setDataAndType(Uri.fromFile(new File(_url)), "video/*");
            startActivity(vintent);
        } catch (Exception e) {
        }
    }

    public void OnGalleyImageItemClick(int position) {
        String value = Globals.listVieo.get(position);
        clickCheck = true;
        new Bundle().putString("key", value);
        onPlayVideo(Globals.listVieo.get(position));
    }

    /**
     * Shares the file at this position through a chooser. The text extra carries the app name and
     * a Play Store link built from the package name.
     */
    public void OnGalleyShareItemClick(int position) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("video/*");
        shareIntent.putExtra("android.intent.extra.TEXT", getResources().getString(R.string.app_name) + " Create By : https://play.google.com/store/apps/details?id=" + getPackageName());
        shareIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(Globals.listVieo.get(position))));
        startActivity(Intent.createChooser(shareIntent, "Share Image using"));
    }

    /**
     * Opens a full-screen translucent confirmation dialog. The position is captured when the
     * dialog is built, so it must still match the same row when Yes is tapped.
     */
    public void OnGalleyDeleteItemClick(final int position) {
        final Dialog m_dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        m_dialog.setContentView(R.layout.layout_delete);
        m_dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        m_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returns false only for a Back key release, which lets the Dialog handle it. Every
                // other key event is consumed.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });
        ((TextView) m_dialog.findViewById(R.id.txtNo)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                m_dialog.dismiss();
            }
        });
        ((TextView) m_dialog.findViewById(R.id.txtYes)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The file is deleted only if it exists, but the list entry is removed either way.
                // The whole list is then refreshed.
                File file = new File(Globals.listVieo.get(position));
                if (file.exists()) {
                    file.delete();
                }
                Globals.listVieo.remove(position);
                MyCreationActivity.this.mycreationAdapter.notifyDataSetChanged();
                // When the last video is gone, the empty list stays and a toast tells the user.
                if (Globals.listVieo.size() == 0) {
                    Toast.makeText(MyCreationActivity.this, "No Video Found..", Toast.LENGTH_SHORT).show();
                }
                m_dialog.dismiss();
            }
        });
        m_dialog.show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_creation);
        this.iv_back = (ImageView) findViewById(R.id.iv_back);
        this.iv_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyCreationActivity.this.finish();
            }
        });
        // Clears entries left from an earlier visit before the adapter is created from
        // listAllVideo("VideoMotion/video/").
        Globals.listVieo.clear();
        this.rv_mycreation = (RecyclerView) findViewById(R.id.rv_mycreation);
        this.rv_mycreation.setHasFixedSize(true);
        // A GridLayoutManager with a span of 1 lays the rows out as a single column.
        this.rv_mycreation.setLayoutManager(new GridLayoutManager(this, 1));
        this.mycreationAdapter = new MycreationAdapter(this, this, Globals.listAllVideo("VideoMotion/video/"));
        this.rv_mycreation.setAdapter(this.mycreationAdapter);
        // Resets the shared flag, so a new visit starts with no video opened.
        clickCheck = false;
    }
}
