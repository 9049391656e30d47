/*
 * Turns a Uri into a MediaSource on a new worker thread, then hands the result or the exception to
 * the caller's callback on the main thread, so callbacks can touch views.
 */
package tools.photo.video.apps.slowmotionvideomaker.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.UriSource;

/**
 * Builds the player's media source off the main thread.
 */
public class Utils {

    public interface MediaSourceAsyncCallbackHandler {
        void onMediaSourceLoaded(MediaSource mediaSource);

        void onException(Exception e);
    }

    /**
     * Creates a UriSource for uri on a background thread and reports it, or the failure, on the
     * main thread.
     */
    public static void uriToMediaSourceAsync(final Context context, final Uri uri, final MediaSourceAsyncCallbackHandler callback) {
        // Bound to the main looper rather than the calling thread's, so results reach the main
        // thread even when this is called from a thread without a looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MediaSource source = new UriSource(context, uri);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onMediaSourceLoaded(source);
                        }
                    });
                } catch (final Exception e) {
                    // Any exception from building the source goes to onException instead, so
                    // exactly one of the two callbacks runs per call.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onException(e);
                        }
                    });
                }
            }
        }, "MediaSourceLoader").start();
    }
}
