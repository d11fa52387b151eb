package com.rallerex.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a view open or shut by animating its bottom margin. A hidden view (bottom margin minus
 * its height) opens to margin 0; a shown one closes to minus its height and is then GONE.
 */
public class ExpandAnimation extends Animation {

    private final View view;
    private final LinearLayout.LayoutParams params;
    private final int marginStart;
    private final int marginEnd;
    private final boolean hideAtEnd;
    private boolean ended = false;

    public ExpandAnimation(View view, int duration) {
        setDuration(duration);
        this.view = view;
        params = (LinearLayout.LayoutParams) view.getLayoutParams();
        hideAtEnd = view.getVisibility() == View.VISIBLE;
        marginStart = params.bottomMargin;
        marginEnd = hideAtEnd ? -view.getHeight() : 0;
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            params.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
            view.requestLayout();
        } else if (!ended) {
            params.bottomMargin = marginEnd;
            view.requestLayout();
            if (hideAtEnd) {
                view.setVisibility(View.GONE);
            }
            ended = true;
        }
    }
}
