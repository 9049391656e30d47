// Stand-in for the publisher's own interstitial ads: never fills; every load reports a failure
// on the main thread.
package tools.photo.video.apps.slowmotionvideomaker.splashexit.pubads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PublisherInterstitial {
    private OnPubAdListener listener;

    public PublisherInterstitial(Context context) {
    }

    public void setPubAdListener(OnPubAdListener listener) {
        this.listener = listener;
    }

    public void loadPubAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPubAdFailedToLoad("No ad available");
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showPubAds() {
    }

    public static class OnPubAdListener {

        public void onPubAdLoad() {
        }

        public void onPubAdFailedToLoad(String error) {
        }

        public void onPubAdClosed() {
        }
    }
}
