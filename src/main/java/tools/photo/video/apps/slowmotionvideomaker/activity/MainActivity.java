/*
 * Serves as the home screen: five tappable views lead to picking an image, opening saved
 * creations, recording a video with the camera, choosing an existing video, or opening a store
 * listing. Recording needs the camera permission. When it is missing, the request goes out and
 * onRequestPermissionsResult starts the capture once it is granted. The capture result then
 * returns through onActivityResult, which opens VideoViewActivity with the file path. Alongside
 * this, onCreate starts a Facebook native ad plus Facebook and AdMob interstitials, while a
 * publisher interstitial is loaded only after a video is picked. onCreate also copies the bundled
 * muteAudio.m4a asset into the app's external files folder.
 */
package tools.photo.video.apps.slowmotionvideomaker.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import tools.photo.video.apps.slowmotionvideomaker.R;
import tools.photo.video.apps.slowmotionvideomaker.VideoViewActivity;
import tools.photo.video.apps.slowmotionvideomaker.splashexit.global.Globals;
import tools.photo.video.apps.slowmotionvideomaker.splashexit.pubads.PublisherInterstitial;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the camera capture; onActivityResult matches it to open the recorded video.
     */
    private static final int RECORD_VIDEO = 2;
    private static final String TAG = "MainActivity";
    public static String iconURL;
    /**
     * Static, so one AdMob interstitial is shared by every instance of this activity, and each
     * onCreate replaces it with a new one.
     */
    public static InterstitialAd mInterstitialAd;
    public static String serverURL;
    LinearLayout adView;
    SharedPreferences.Editor editor;
    String extraPeram;
    String icon;
    String image;
    /**
     * The two request codes let onRequestPermissionsResult tell the camera request (24) apart from
     * the storage one (23).
     */
    private int CAMERA_PERMISSION_CODE = 24;
    private int STORAGE_PERMISSION_CODE = 23;
    /**
     * Facebook interstitial, shown as soon as it finishes loading; see initFBInterstitial.
     */
    private com.facebook.ads.InterstitialAd interstitialAd;
    NativeAd nativeAd;
    LinearLayout nativeAdContainer;
    /**
     * Publisher interstitial, loaded only after a video is picked and shown from its own load
     * callback.
     */
    private PublisherInterstitial pubAdInterstitial;
    /**
     * Path of the last recorded video as returned by getPath, so it may be null.
     */
    private String recordVideoPath;
    SharedPreferences sharedpreferences;

    /**
     * Copies in chunks of at most 1024 bytes until read returns -1. For example, a 2500-byte asset
     * is written as 1024, 1024 and 452 bytes. Neither stream is closed here, so the caller owns
     * both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = in.read(buffer);
            if (read != -1) {
                out.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }

    /**
     * A URI whose string has no "content" anywhere in it is returned as its string form, such as a
     * file URI. Other URIs are queried for the "_data" column of the first row, and any exception
     * on the way, including an empty cursor or a missing column, yields null.
     */
    private String getPath(Uri uri) {
        if (!uri.toString().contains("content")) {
            return uri.toString();
        }
        try {
            Cursor cursor = managedQuery(uri, new String[]{"_data"}, null, null, null);
            int column_index = cursor.getColumnIndex("_data");
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the Facebook interstitial with the ad unit from R.string.fb_inter. Its listener
     * shows the ad as soon as it loads, so loadFBInterstitial in onCreate leads straight to
     * display. Errors and dismissals are ignored.
     */
    private void initFBInterstitial(Context context) {
        this.interstitialAd = new com.facebook.ads.InterstitialAd(context, context.getResources().getString(R.string.fb_inter));
        this.interstitialAd.setAdListener(new InterstitialAdListener() {
            public void onInterstitialDisplayed(Ad ad) {
            }

            public void onInterstitialDismissed(Ad ad) {
            }

            public void onError(Ad ad, AdError adError) {
            }

            public void onAdLoaded(Ad ad) {
                MainActivity.this.showFBInterstitial();
            }

            public void onAdClicked(Ad ad) {
            }

            public void onLoggingImpression(Ad ad) {
            }
        });
    }

    /**
     * The listener shows the publisher ad as soon as it loads and only logs a load failure, so
     * showPubInterstitial just has to start a load.
     */
    private void initPubAdInterstitial() {
        this.pubAdInterstitial = new PublisherInterstitial(this);
        this.pubAdInterstitial.setPubAdListener(new PublisherInterstitial.OnPubAdListener() {
            public void onPubAdLoad() {
                super.onPubAdLoad();
                Log.e("adload finish", " ");
                MainActivity.this.pubAdInterstitial.showPubAds();
            }

            public void onPubAdFailedToLoad(String error) {
                super.onPubAdFailedToLoad(error);
                Log.e("error", " " + error);
            }

            public void onPubAdClosed() {
                super.onPubAdClosed();
            }
        });
    }

    /**
     * Checks only the camera permission, although requestCameraPermission asks for five.
     */
    private boolean isReadCameraAllowed() {
        return ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        // Both branches of the rationale check request the same five permissions under
        // CAMERA_PERMISSION_CODE. onRequestPermissionsResult decides on grantResults[2], the
        // camera's entry here, so reordering this array changes which grant opens the camera.
        ActivityCompat.requestPermissions(this, ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA") ? new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET"} : new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET"}, this.CAMERA_PERMISSION_CODE);
    }

    /**
     * Starts a load only when the publisher ad exists and is not yet loaded; display then happens
     * in onPubAdLoad. When an ad is already loaded, this call neither loads nor shows anything.
     */
    private void showPubInterstitial() {
        if (this.pubAdInterstitial != null && !this.pubAdInterstitial.isAdLoaded()) {
            Log.e("adload start", " ");
            this.pubAdInterstitial.loadPubAd();
        }
    }

    /**
     * Creates the shared AdMob interstitial with the unit from R.string.admob_inter. Closing an ad
     * calls loadAdmobInterstitial, so a fresh ad can be ready for the next showAdmobIntrestitial
     * call.
     */
    public void initAdmobInterstitial(Context context) {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getResources().getString(R.string.admob_inter));
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            public void onAdOpened() {
                super.onAdOpened();
            }

            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            public void onAdClosed() {
                super.onAdClosed();
                MainActivity.this.loadAdmobInterstitial();
            }
        });
    }

    /**
     * The null check covers calls made before initAdmobInterstitial has run.
     */
    public void loadAdmobInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void loadFBInterstitial() {
        if (this.interstitialAd != null) {
            this.interstitialAd.loadAd();
        }
    }

    /**
     * Opens Globals.accountLink in a new document task with no history. If no activity accepts the
     * flagged intent, it retries with a plain VIEW intent. The slide animation is applied after
     * either start.
     */
    @SuppressLint({"WrongConstant"})
    public void moreApp() {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(Globals.accountLink));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(Globals.accountLink)));
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    @SuppressLint({"WrongConstant"})
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results do nothing, including the publisher ad for request 202.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // RECORD_VIDEO is the camera capture. The path may be null if getPath fails. A null
                // data intent ends in the RuntimeException branch, which only logs it. The
                // interstitial is shown after the next screen starts, so it appears over that
                // screen.
                case RECORD_VIDEO:
                    try {
                        this.recordVideoPath = getPath(data.getData());
                        Intent intent = new Intent(this, VideoViewActivity.class);
                        intent.putExtra("VideoPath", this.recordVideoPath);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        showAdmobIntrestitial();
                        return;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        Toast.makeText(this, "Video Error", Toast.LENGTH_SHORT).show();
                        return;
                    }
                case 202:
                    showPubInterstitial();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The reverse slide runs after super.onBackPressed finishes this screen, mirroring the forward
     * transitions used elsewhere.
     */
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Dispatches by view id. Only movie_creation shows the AdMob interstitial, right after
     * starting MyCreationActivity. selectVideo uses request code 202, so an OK result from
     * MyVideoActivity triggers the publisher ad in onActivityResult.
     */
    @SuppressLint({"WrongConstant"})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inputimage:
                startActivity(new Intent(this, ImageSelectActivity.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                return;
            case R.id.moreApps:
                moreApp();
                return;
            case R.id.movie_creation:
                startActivity(new Intent(this, MyCreationActivity.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                showAdmobIntrestitial();
                return;
            case R.id.recordVideo:
                // With the camera permission the capture starts at once. Otherwise the request is
                // made, and onRequestPermissionsResult starts the same capture when it is granted.
                if (isReadCameraAllowed()) {
                    Intent pictureIntent = new Intent();
                    pictureIntent.setAction("android.media.action.VIDEO_CAPTURE");
                    // RECORD_VIDEO routes the result to the branch of onActivityResult that opens
                    // VideoViewActivity.
                    startActivityForResult(pictureIntent, RECORD_VIDEO);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    return;
                }
                requestCameraPermission();
                return;
            case R.id.selectVideo:
                startActivityForResult(new Intent(this, MyVideoActivity.class), 202);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Full screen is set before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sets the entry slide animation for this screen before its content is created.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initPubAdInterstitial();
        // The container must be looked up before showNativeAd, because that ad's load callback
        // adds its view to it. Each interstitial is likewise created before its load call, since
        // the load methods skip a null ad.
        this.nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
        showNativeAd();
        initFBInterstitial(this);
        loadFBInterstitial();
        initAdmobInterstitial(this);
        loadAdmobInterstitial();
        ((ImageView) findViewById(R.id.selectVideo)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.recordVideo)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.moreApps)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.inputimage)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.movie_creation)).setOnClickListener(this);
        InputStream in = null;
        OutputStream out = null;
        // Copies the asset to the app-specific external files folder on every launch, truncating
        // any earlier copy. An IOException is logged and any other Throwable is printed. Each
        // branch closes both streams, so a failed copy does not stop the screen from opening.
        try {
            in = getAssets().open("muteAudio.m4a");
            out = new FileOutputStream(new File(getExternalFilesDir(null), "muteAudio.m4a"));
            copyFile(in, out);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: muteAudio.m4a", e);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (Throwable error) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            error.printStackTrace();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    @SuppressLint({"WrongConstant"})
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == this.STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, MyVideoActivity.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                return;
            }
        } else if (requestCode != this.CAMERA_PERMISSION_CODE) {
            return;
        } else if (grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            Intent pictureIntent = new Intent();
            pictureIntent.setAction("android.media.action.VIDEO_CAPTURE");
            startActivityForResult(pictureIntent, RECORD_VIDEO);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            return;
        }
        Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_LONG).show();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the AdMob ad only if it has finished loading; otherwise the call does nothing and no
     * ad appears.
     */
    public void showAdmobIntrestitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Called from the Facebook load callback. The isAdLoaded check keeps show from running on an
     * ad that is not ready.
     */
    public void showFBInterstitial() {
        if (this.interstitialAd != null && this.interstitialAd.isAdLoaded()) {
            this.interstitialAd.show();
        }
    }

    /**
     * Requests a Facebook native ad with unit R.string.native_fb. On load, the ad_unit layout is
     * inflated and replaces whatever nativeAdContainer holds. It is then filled with the ad's
     * title, social context, body, call to action, icon, media and an AdChoices view. Errors are
     * only logged.
     */
    public void showNativeAd() {
        this.nativeAd = new NativeAd(this, getString(R.string.native_fb));
        this.nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            public void onError(Ad ad, AdError error) {
                Log.i("jj", "onError:n " + error.getErrorCode() + " " + error.getErrorMessage());
            }

            public void onAdLoaded(Ad ad) {
                MainActivity.this.adView = (LinearLayout) (LayoutInflater.from(MainActivity.this)).inflate(R.layout.ad_unit, MainActivity.this.nativeAdContainer, false);
                if (MainActivity.this.nativeAdContainer != null) {
                    MainActivity.this.nativeAdContainer.removeAllViews();
                }
                MainActivity.this.nativeAdContainer.addView(MainActivity.this.adView);
                ImageView adIcon = (ImageView) MainActivity.this.adView.findViewById(R.id.native_ad_icon);
                TextView adTitle = (TextView) MainActivity.this.adView.findViewById(R.id.native_ad_title);
                MediaView adMedia = (MediaView) MainActivity.this.adView.findViewById(R.id.native_ad_media);
                TextView adSocialContext = (TextView) MainActivity.this.adView.findViewById(R.id.native_ad_social_context);
                TextView adBody = (TextView) MainActivity.this.adView.findViewById(R.id.native_ad_body);
                Button adCallToAction = (Button) MainActivity.this.adView.findViewById(R.id.native_ad_call_to_action);
                adTitle.setText(MainActivity.this.nativeAd.getAdTitle());
                adSocialContext.setText(MainActivity.this.nativeAd.getAdSocialContext());
                adBody.setText(MainActivity.this.nativeAd.getAdBody());
                adCallToAction.setText(MainActivity.this.nativeAd.getAdCallToAction());
                NativeAd.downloadAndDisplayImage(MainActivity.this.nativeAd.getAdIcon(), adIcon);
                adMedia.setNativeAd(MainActivity.this.nativeAd);
                ((LinearLayout) MainActivity.this.adView.findViewById(R.id.ad_choices_container)).addView(new AdChoicesView(MainActivity.this, MainActivity.this.nativeAd, true));
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(adTitle);
                clickableViews.add(adCallToAction);
                // Only the title and the call-to-action button are registered as clickable views,
                // with the whole container as the ad view.
                MainActivity.this.nativeAd.registerViewForInteraction(MainActivity.this.nativeAdContainer, clickableViews);
            }

            public void onAdClicked(Ad ad) {
            }

            public void onLoggingImpression(Ad ad) {
            }
        });
        this.nativeAd.loadAd();
    }
}
