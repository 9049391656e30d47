// Stand-in for the MediaPlayer-Extended library: the player handed to listeners, driving its VideoView.
package net.protyposis.android.mediaplayer;

/**
 * start() here only flags the VideoView as playing; the library's player decodes and renders
 * media.
 */
public class MediaPlayer {
    private final VideoView view;

    MediaPlayer(VideoView view) {
        this.view = view;
    }

    public void start() {
        view.start();
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnSeekListener {
        void onSeek(MediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }
}
