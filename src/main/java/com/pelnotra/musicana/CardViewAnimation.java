package com.pelnotra.musicana;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Opens and closes the expandable panel of a song card by animating its height, and turns the
 * card's arrow. The panel is VISIBLE as soon as it starts opening and GONE once it has closed.
 */
public class CardViewAnimation {

    private Context context;

    public CardViewAnimation(Context context) {
        this.context = context;
    }

    public void expand(final RelativeLayout layout) {
        View parent = (View) layout.getParent();
        layout.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = layout.getMeasuredHeight();

        // A height of 0 would be ignored by some versions, so start from 1.
        layout.getLayoutParams().height = 1;
        layout.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofInt(1, targetHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layout.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                layout.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layout.requestLayout();
            }
        });
        animator.setDuration(duration(targetHeight));
        animator.start();
    }

    public void collapse(final RelativeLayout layout) {
        final int initialHeight = layout.getMeasuredHeight();

        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layout.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                layout.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layout.setVisibility(View.GONE);
                // Back to its own height for the next expand or rebind.
                layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
        animator.setDuration(duration(initialHeight));
        animator.start();
    }

    /**
     * Rotates the view from one angle to another, in degrees. The caller starts it.
     */
    public ObjectAnimator createRotateAnimator(ImageView target, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        return animator;
    }

    /**
     * One millisecond per density-independent pixel, so tall panels do not jump.
     */
    private long duration(int heightPx) {
        return (long) (heightPx / context.getResources().getDisplayMetrics().density);
    }
}
