/*
 * An ImageView that on Lollipop and later gets an elevation of 4dp, and on older versions instead
 * pads itself by 3.5dp on every side and grows its measured size to make room for that padding.
 * Animation start and end callbacks are forwarded to an optional listener after the view's own
 * handling.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.animation.Animation;
import android.widget.ImageView;

class OvalImageView extends ImageView {

    private Animation.AnimationListener animationListener;
    private int paddingPx;

    public OvalImageView(Context context) {
        super(context);

        final float density = getContext().getResources().getDisplayMetrics().density;

        // 3.5dp converted to pixels and truncated; at density 2.0 this is 7px.
        paddingPx = (int) (3.5f * density);

        if (hasLollipop()) {

            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            ViewCompat.setElevation(this, 4 * density);
        } else {
            // Before Lollipop the padding stands in for the elevation, and onMeasure adds the same
            // amount again to the measured size.
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        }
    }

    private boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!hasLollipop()) {
            // Adds the padding to both sides of each dimension, so with 7px padding a 40px measure
            // becomes 54px.
            setMeasuredDimension(getMeasuredWidth() + paddingPx * 2, getMeasuredHeight() + paddingPx * 2);
        }
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.animationListener = listener;
    }

    public void onAnimationStart() {
        super.onAnimationStart();

        if (this.animationListener != null) {
            // getAnimation() may return null here if no animation is attached.
            this.animationListener.onAnimationStart(getAnimation());
        }
    }

    public void onAnimationEnd() {
        super.onAnimationEnd();

        if (this.animationListener != null) {
            this.animationListener.onAnimationEnd(getAnimation());
        }
    }

    /**
     * Replaces the normal background colouring: nothing happens unless the current background is a
     * ShapeDrawable, whose paint colour is then changed.
     */
    public void setBackgroundColor(int color) {
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
        }
    }

}
