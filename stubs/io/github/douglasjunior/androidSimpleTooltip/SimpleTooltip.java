// Stand-in for the android-simple-tooltip library: shows a content layout in a PopupWindow next to
// an anchor view. Animation and overlay settings are accepted but not drawn.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Places the inflated layout beside the anchor in a non-focusable PopupWindow with a transparent
 * background; no arrow is drawn here, while the library draws one pointing at the anchor by
 * default.
 */
public class SimpleTooltip {
    private final View anchorView;
    private final int gravity;
    private final boolean dismissOnOutsideTouch;
    private final boolean dismissOnInsideTouch;
    private final View contentView;
    private PopupWindow popupWindow;
    private boolean dismissed;

    private SimpleTooltip(Builder builder) {
        this.anchorView = builder.anchorView;
        this.gravity = builder.gravity;
        this.dismissOnOutsideTouch = builder.dismissOnOutsideTouch;
        this.dismissOnInsideTouch = builder.dismissOnInsideTouch;
        // A holder gives the layout's root its own layout params.
        FrameLayout holder = new FrameLayout(builder.context);
        // With no contentView set, layout id 0 is inflated here, which throws, whereas the library
        // falls back to a default TextView.
        LayoutInflater.from(builder.context).inflate(builder.contentLayoutRes, holder, true);
        this.contentView = holder;
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        dismissed = true;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    // Shows the tooltip once the anchor is attached to a window and laid out.
    public void show() {
        // A missing anchor makes show() do nothing in this stub, whereas the library's build()
        // already throws IllegalArgumentException when no anchor view is set.
        if (anchorView == null || isShowing()) {
            return;
        }
        dismissed = false;
        showWhenReady();
    }

    private void showWhenReady() {
        if (dismissed) {
            return;
        }
        if (anchorView.getWindowToken() == null) {
            anchorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    showWhenReady();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        } else if (!anchorView.isLaidOut()) {
            anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (anchorView.isLaidOut()) {
                        anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (!dismissed && anchorView.getWindowToken() != null) {
                            showNow();
                        }
                    }
                }
            });
        } else {
            showNow();
        }
    }

    private void showNow() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(anchorView.getContext());
            popupWindow.setContentView(contentView);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(dismissOnOutsideTouch);
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && dismissOnInsideTouch) {
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int centerX = location[0] + (anchorView.getWidth() - width) / 2;
        int centerY = location[1] + (anchorView.getHeight() - height) / 2;
        int x;
        int y;
        switch (Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection())) {
            case Gravity.TOP:
                x = centerX;
                y = location[1] - height;
                break;
            case Gravity.BOTTOM:
                x = centerX;
                y = location[1] + anchorView.getHeight();
                break;
            case Gravity.LEFT:
                x = location[0] - width;
                y = centerY;
                break;
            case Gravity.RIGHT:
                x = location[0] + anchorView.getWidth();
                y = centerY;
                break;
            default:
                x = centerX;
                y = centerY;
                break;
        }
        try {
            popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, x, y);
        } catch (WindowManager.BadTokenException e) {
            // The anchor's window is gone, so there is nothing to show the tooltip on.
            popupWindow = null;
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnOutsideTouch = true;
        private boolean dismissOnInsideTouch = true;
        private boolean modal;
        private boolean transparentOverlay = true;
        private boolean animated;
        private long animationDuration;
        private float animationPadding;
        private int contentLayoutRes;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder animationDuration(long animationDuration) {
            this.animationDuration = animationDuration;
            return this;
        }

        public Builder animationPadding(float animationPadding) {
            this.animationPadding = animationPadding;
            return this;
        }

        public Builder contentView(int contentLayoutRes) {
            this.contentLayoutRes = contentLayoutRes;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
