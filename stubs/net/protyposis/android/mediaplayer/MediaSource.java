// Stand-in for the MediaPlayer-Extended library: a source of media a VideoView can play.
package net.protyposis.android.mediaplayer;

public interface MediaSource {
}
