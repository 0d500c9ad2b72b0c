/*
 * Shows a background colour blended between a start and a target colour by a percentage, plus a
 * one-line error message drawn in a band just below the status bar. lerpFeedbackColor sets the
 * blended background and requests a redraw, and each colour setter calls it again with the last
 * percentage so a new colour shows at once. Placing the band waits until the next onDraw after
 * construction or a size change, because the view width is needed. The message text size is fitted
 * to the band's height and width.
 */
package com.dornelia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dornelia.util.MathUtils;

public class FeedbackBackgroundView extends View {

    private static final String TAG = FeedbackBackgroundView.class.getSimpleName();

    private String mErrorMessage = "";
    private int mErrorMessageHeight = -1;
    /**
     * Pixel offset of the error band from the top of the view.
     */
    private int mStatusBarHeight = 0;
    private boolean mUseGreyOverlay = true;

    private float simulationPercentage = 1.0f;
    private int multiplier = 1;

    /**
     * Opaque grey start and fully transparent grey target; the view starts with the target colour
     * as its background.
     */
    private int mFeedbackColorStart = Color.argb(255, 127, 127, 127);
    private int mFeedbackColorTarget = Color.argb(0, 127, 127, 127);
    private float mFeedbackColorPercentage = 1.0f;

    private Paint mErrorMessagePaint = new Paint();
    private Rect mErrorMessageRect = new Rect();
    private int mErrorMessageColor = Color.RED;

    private Rect tmpRect;
    /**
     * Set when the band must be recomputed from getWidth(), which is only valid once the view has
     * a size.
     */
    private boolean mNeedLayout;

    public FeedbackBackgroundView(Context context) {
        super(context);

        mErrorMessagePaint.setAntiAlias(true);
        mErrorMessagePaint.setColor(mErrorMessageColor);
        mErrorMessagePaint.setTextAlign(Paint.Align.CENTER);
        mErrorMessagePaint.setTextSize(50.0f);

        mErrorMessageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        // getIdentifier returns 0 when the platform has no such dimen, so the code then falls back
        // to 16dp rounded up.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mStatusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            mStatusBarHeight = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
        }

        tmpRect = new Rect();

        setBackgroundColor(mFeedbackColorTarget);

        mNeedLayout = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mNeedLayout = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The band is computed here rather than in onSizeChanged, and again only after another
        // size change.
        if (mNeedLayout) {
            layout();
            mNeedLayout = false;
        }

        if (mErrorMessage.length() > 0) {
            mErrorMessagePaint.getTextBounds(mErrorMessage, 0, mErrorMessage.length(), tmpRect);
            // Paint.Align.CENTER makes the x value the text centre; the baseline is lifted by the
            // descent so descenders end at the band's bottom edge.
            canvas.drawText(mErrorMessage, mErrorMessageRect.centerX(), mErrorMessageRect.bottom - mErrorMessagePaint.descent(), mErrorMessagePaint);
        }
    }

    private void layout() {
        // The band is 16dp tall and spans the full view width.
        // In the view's own coordinates, which drawing uses.
        mErrorMessageRect.top = mStatusBarHeight;
        mErrorMessageRect.bottom = mErrorMessageRect.top + mErrorMessageHeight;
        mErrorMessageRect.left = 0;
        mErrorMessageRect.right = getWidth();

        adjustTextSize();
    }

    private void adjustTextSize() {
        if (mErrorMessage.length() > 0) {
            // The text is measured at a reference size of 100 and then scaled in proportion. For
            // example, a 48px band with text 117px tall gives 41.0, while a 1080px band with text
            // 2000px wide gives 54.0, so the smaller value 41.0 is used. If the measured width is
            // 0, the width ratio is Infinity and the height ratio wins.
            mErrorMessagePaint.setTextSize(100.0f);
            mErrorMessagePaint.setTextScaleX(1.0f);
            mErrorMessagePaint.getTextBounds(mErrorMessage, 0, mErrorMessage.length(), tmpRect);
            int currentTextHeight = (int) (mErrorMessagePaint.descent() - mErrorMessagePaint.ascent());
            float targetHeight = mErrorMessageRect.bottom - mErrorMessageRect.top;
            float textSize = (float) targetHeight / (float) currentTextHeight * 100.0f;
            int currentTextWidth = tmpRect.right - tmpRect.left;
            float targetWidth = mErrorMessageRect.right - mErrorMessageRect.left;
            float textSizeByWidth = (float) targetWidth / (float) currentTextWidth * 100.0f;
            if (textSize > textSizeByWidth) {
                textSize = textSizeByWidth;
            }
            mErrorMessagePaint.setTextSize(textSize);
        }
    }

    private void simulateFeedback() {
        simulationPercentage += multiplier * 0.0075f;
        if (simulationPercentage > 1.0f) {
            simulationPercentage = 1.0f;
            multiplier = -1;
        } else if (simulationPercentage < 0.0f) {
            simulationPercentage = 0.0f;
            multiplier = 1;
        }
        lerpFeedbackColor(simulationPercentage);
    }

    public void lerpFeedbackColor(float percentage) {
        // With the overlay off, the background is transparent whatever the percentage, and the
        // stored percentage is left unchanged.
        if (!mUseGreyOverlay) {
            setBackgroundColor(Color.argb(0, 127, 127, 127));
        } else {
            mFeedbackColorPercentage = percentage;
            int newColor = MathUtils.lerpColor(mFeedbackColorStart, mFeedbackColorTarget, percentage);
            setBackgroundColor(newColor);
        }
        invalidate();
    }

    /**
     * Takes arguments as r, g, b, a, but Color.argb expects alpha first, hence the reordering.
     */
    public void setFeedbackColorStart(int r, int g, int b, int a) {
        mFeedbackColorStart = Color.argb(a, r, g, b);
        lerpFeedbackColor(mFeedbackColorPercentage);
    }

    public void setFeedbackColorTarget(int r, int g, int b, int a) {
        mFeedbackColorTarget = Color.argb(a, r, g, b);
        lerpFeedbackColor(mFeedbackColorPercentage);
    }

    public void setFeedbackColorStart(int color) {
        mFeedbackColorStart = color;
        lerpFeedbackColor(mFeedbackColorPercentage);
    }

    public void setFeedbackColorTarget(int color) {
        mFeedbackColorTarget = color;
        lerpFeedbackColor(mFeedbackColorPercentage);
    }

    public void setErrorMessage(String errorMessageText) {
        // The comparison ignores case, so a message that differs only in case is not applied. A
        // null argument clears the message, and an empty string replaces it without resizing.
        if (errorMessageText != null && !mErrorMessage.equalsIgnoreCase(errorMessageText)) {
            // The size is recomputed for any new non-empty text, since text of the same length can
            // still be wider.
            boolean adjustText = errorMessageText.length() > 0;
            mErrorMessage = errorMessageText;
            if (adjustText) {
                // If called before the first layout, the band is still empty; the pending layout
                // in onDraw fits the text again.
                adjustTextSize();
            }
            invalidate();
        } else if (errorMessageText == null && mErrorMessage.length() > 0) {
            mErrorMessage = "";
            invalidate();
        }
    }

    /**
     * Takes effect only on the next lerpFeedbackColor call, because no redraw is triggered here.
     */
    public void setGrayOverlayUsage(boolean value) {
        mUseGreyOverlay = value;
    }
}
