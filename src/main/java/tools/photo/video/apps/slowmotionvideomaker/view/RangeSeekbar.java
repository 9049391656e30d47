package tools.photo.video.apps.slowmotionvideomaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Speed slider with nine stops, 0 to 8, for 0.1x, 0.25x, 0.5x, 0.75x, 1x, 1.5x, 2x, 2.5x and 3x.
 * It starts at stop 4, normal speed.
 */
public class RangeSeekbar extends SeekBar {

    private static final int MAX_INDEX = 8;
    private static final int DEFAULT_INDEX = 4;

    public interface OnSlideListener {
        void onSlide(int index);
    }

    private OnSlideListener onSlideListener;

    public RangeSeekbar(Context context) {
        super(context);
        init();
    }

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setMax(MAX_INDEX);
        setProgress(DEFAULT_INDEX);
        // Every change of the stop, by touch or by code, is reported with the new stop.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (onSlideListener != null) {
                    onSlideListener.onSlide(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnSlideListener(OnSlideListener listener) {
        onSlideListener = listener;
    }
}
