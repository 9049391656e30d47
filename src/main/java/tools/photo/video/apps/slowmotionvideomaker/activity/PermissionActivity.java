package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Base of the screens that list files from storage. checkPermission() calls permissionGranted()
 * once READ_EXTERNAL_STORAGE is held; on a denial it calls hideViews() and shows a message on the
 * view given to setView().
 */
public abstract class PermissionActivity extends BaseActivity {

    private static final int PERMISSION_REQUEST_CODE = 1000;

    private View view;

    /** The view the denial message is shown on. */
    protected void setView(View view) {
        this.view = view;
    }

    protected void checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            permissionGranted();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGranted();
        } else {
            hideViews();
            showDenied();
        }
    }

    private void showDenied() {
        if (view != null) {
            Snackbar.make(view, "Storage permission is needed to show your files", Snackbar.LENGTH_LONG).show();
        }
    }

    protected abstract void permissionGranted();

    protected abstract void hideViews();
}
