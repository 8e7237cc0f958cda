package com.pelnotra.musicana.views.HTextViewOverriden;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Header text of the main screen. animateText shows the new text at once and fades it in.
 */
public class HTextView extends AppCompatTextView {

    private static final long FADE_DURATION = 400;

    public HTextView(Context context) {
        super(context);
    }

    public HTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the text and fades it in from transparent. A call while a fade runs restarts it
     * with the newer text.
     */
    public void animateText(CharSequence text) {
        animate().cancel();
        setText(text);
        setAlpha(0f);
        animate().alpha(1f).setDuration(FADE_DURATION).start();
    }
}
