package com.dornelia.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.dornelia.MobileOverlays.R;
import com.dornelia.util.MathUtils;

/**
 * Custom view class for the HRV pacer. This class
 * is also responsible for shapes/images and drawing
 * parts for colors, etc for using the performance measure.
 */
public class PacerView extends View {
	
	private static final String TAG = PacerView.class.getSimpleName();
	
	protected Paint mLineGraphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mLineGraphPaintBG = new Paint();
	/**
	 * Four floats per segment, so this holds 900 segments.
	 */
	private static final int mHrGraphLineDataSize = 3600;
	private float[] mHrGraphLines;
	private float[] mHrGraphLines2;
	private int mHrDataIndex = 0;
	private int mHrDataSkip = 0;
	protected boolean mHrGraphVisible = false;
	private boolean mFirstHRDataAdded = false;
	
	private Paint mSmoothnessCirclePaint;
	private Rect mSmoothnessCircleRect;
	private int mSmoothnessCircleColorStart;
	private int mSmoothnessCircleColorTarget;
	
	private Paint mHRCirclePaint;
	protected Rect mHRCircleRect;
	private int mHRCircleColorStart;
	private int mHRCircleColorTarget;
	private Bitmap mBottomBarImg;
	private Paint mBottomBarPaint;
	private Rect mBottomBarRect;
	private int mBottomBarColorStart;
	private int mBottomBarColorTarget;
	
	private Paint mBottomBarPaintHR;
	private Rect mBottomBarRectHR;
	
	private Paint mTextPaint;
	private Rect mTextRect;
	private int mTextColor;
	
	// raw HRV value text
	private Paint mTextHRVRawPaint;
	private Rect mTextHRVRawRect;
	private int mTextHRVRawColor;
	
	protected Paint mErrorMessagePaint;
	private Rect mErrorMessageRect;
	
	// variables used for simulations
	private float simulationPercentage = 1.0f;
	private int multiplier = 1;
	
	// bottom bar width range
	private int mBottomBarWidthMin;
	private int mBottomBarWidthMax;
	
	// text, bottom message and graph state
	private String mText = "60";
	private String mTextHRVRaw = "60";
	private String mErrorMessage = "";
	protected int mErrorMessageHeight = -1;
	private float mBottomBarPercentLow = 1.0f;
	private float mBottomBarPercentHigh = 0.0f;
	private Rect mHrGraphRect = new Rect();
	protected int mHrGraphHeight = -1;
	protected boolean forceLayout = false;
	protected boolean bottomTextVisible = false; // mErrorMessage visible or not
	private static final boolean renderHRBar = false;
	
	public PacerView(Context c) {
		super(c);
		
		mLineGraphPaint.setColor(Color.rgb(255, 128, 0));
		mLineGraphPaintBG.setColor(Color.WHITE);
		// An alpha of 5 out of 255 gives only a faint wash behind the graph.
		mLineGraphPaintBG.setAlpha(5);
		mHrGraphLines = new float[mHrGraphLineDataSize];
		mHrGraphLines2 = new float[mHrGraphLineDataSize];
		resetGraph();
		
		// setup smoothness measure circle -- fully initialized in onLayout
		mSmoothnessCirclePaint = new Paint();
		mSmoothnessCircleRect = new Rect();
		mSmoothnessCircleColorStart = Color.argb(191, 255, 0, 0);
		mSmoothnessCircleColorTarget = Color.argb(191, 0, 255, 0);
		mSmoothnessCirclePaint.setAntiAlias(true);
		mSmoothnessCirclePaint.setColor(mSmoothnessCircleColorStart);
		
		// setup HR feedback circle -- fully initialized in onLayout
		mHRCirclePaint = new Paint();
		mHRCircleRect = new Rect();
		mHRCircleColorStart = Color.argb(255, 0, 127, 255);
		mHRCircleColorTarget = Color.argb(255, 255, 127, 0);
		mHRCirclePaint.setAntiAlias(true);
		mHRCirclePaint.setColor(mHRCircleColorStart);
		
		// setup HRV feedback bar (same for smoothness feedback)
		// TODO possibly use drawables as well as gradients?
		mBottomBarImg = ((BitmapDrawable) c.getResources().getDrawable(R.drawable.overlay_white_fade_top_and_bottom)).getBitmap();
		mBottomBarPaint = new Paint();
		mBottomBarRect = new Rect();
		mBottomBarColorStart = Color.argb(255, 0, 127, 255);
		mBottomBarColorTarget = Color.argb(255, 255, 127, 0);
		mBottomBarPaint.setAntiAlias(true);
		mBottomBarPaint.setColorFilter(new LightingColorFilter(mBottomBarColorStart, 0));
		
		
		// setup HR feedback bar
		mBottomBarPaintHR = new Paint();
		mBottomBarRectHR = new Rect();
		
		// setup arbitrary text: i.e. current HR
		mTextPaint = new Paint();
		mTextRect = new Rect();
		mTextColor = Color.WHITE;
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(mTextColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(100.0f);
		
		// setup raw HRV text
		mTextHRVRawPaint = new Paint();
		mTextHRVRawRect = new Rect();
		mTextHRVRawColor = Color.BLACK;
		mTextHRVRawPaint.setAntiAlias(true);
		mTextHRVRawPaint.setColor(mTextHRVRawColor);
		mTextHRVRawPaint.setTextAlign(Paint.Align.CENTER);
		mTextHRVRawPaint.setTextSize(100.0f);
		
		// bottom message (e.g. "poor signal"...)
		mErrorMessagePaint = new Paint();
		mErrorMessageRect = new Rect();
		mErrorMessagePaint.setAntiAlias(true);
		mErrorMessagePaint.setTextAlign(Paint.Align.CENTER);
		mErrorMessagePaint.setTextSize(50f);
		
		tmpRect = new Rect();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mBottomBarImg != null) {
			canvas.drawBitmap(mBottomBarImg, null, mBottomBarRect, mBottomBarPaint);
		}
		
		canvas.drawCircle(mHRCircleRect.centerX(), mHRCircleRect.centerY(),
				mHRCircleRect.width() / 2, mHRCirclePaint);
		canvas.drawCircle(mSmoothnessCircleRect.centerX(), mSmoothnessCircleRect.centerY(),
				mSmoothnessCircleRect.width() / 2, mSmoothnessCirclePaint);
		
		mTextPaint.getTextBounds(mText, 0, mText.length(), tmpRect);
		// Text is drawn from its baseline, so half the glyph height is added to center it
		// vertically in the rect.
		canvas.drawText(mText, mTextRect.centerX(), mTextRect.centerY()
				+ tmpRect.height() / 2, mTextPaint);
		
		mTextHRVRawPaint.getTextBounds(mTextHRVRaw, 0, mTextHRVRaw.length(), tmpRect);
		canvas.drawText(mTextHRVRaw, mTextHRVRawRect.centerX(), mTextHRVRawRect.centerY()
				+ tmpRect.height() / 2, mTextHRVRawPaint);
		
		if (mErrorMessageHeight > 0 && bottomTextVisible) {
			mErrorMessagePaint.getTextBounds(mErrorMessage, 0, mErrorMessage.length(), tmpRect);
			canvas.drawText(mErrorMessage, mErrorMessageRect.centerX(),
					mErrorMessageRect.bottom - mErrorMessagePaint.descent(), mErrorMessagePaint);
		}
		
		if (mHrDataIndex > 0 && mHrGraphVisible) {
			canvas.drawRect(mHrGraphRect, mLineGraphPaintBG);
			// The count is in floats, not lines: mHrDataIndex floats give mHrDataIndex / 4
			// segments. The second pass uses a copy offset by half a pixel to thicken the line.
			canvas.drawLines(mHrGraphLines, 0, mHrDataIndex, mLineGraphPaint);
			canvas.drawLines(mHrGraphLines2, 0, mHrDataIndex, mLineGraphPaint);
		}
	}
	
	protected void resetGraph() {
		// Setting the index to 0 is what stops onDraw from drawing the graph.
		mHrDataIndex = 0;
		for (int i = 0; i < mHrGraphLineDataSize; i++) {
			mHrGraphLines[i] = 0;
			mHrGraphLines2[i] = 0;
		}
	}
	
	/**
	 * Must do this on size changes or initial setup.
	 */
	protected void layout() {
		forceLayout = false;
		
		// reserve room for the hr graph and the bottom message if visible,
		// the pacer gets the rest of the height.
		
		int pacerHeight = getHeight();
		if (mHrGraphVisible) {
			pacerHeight -= mHrGraphHeight;
		}
		if (bottomTextVisible) {
			pacerHeight -= mErrorMessageHeight;
		}
		
		// Drawing is in the view's own coordinates, so its position in the parent is left out.
		int centerX = (int) (getWidth() / 2.0f);
		int centerY = (int) (pacerHeight / 2.0f);
		
		// The HR circle fills the pacer height, the smoothness
		// circle is 75% of it.
		
		int HRCircleDiameter = (int)pacerHeight;
		int smoothnessCircleDiameter = (int) (HRCircleDiameter * .75f);
		int bottomBarHeight = (int) (HRCircleDiameter * .42f);
		
		mBottomBarWidthMin = smoothnessCircleDiameter;
		mBottomBarWidthMax = getWidth();
		
		// The current bar width, set by lerpBottomBarWidth, is kept across relayouts. A width of 0
		// only occurs before the first layout, which then starts at full width.
		int prevBottomBarWidth = mBottomBarRect.right - mBottomBarRect.left;
		if (prevBottomBarWidth == 0) {
			// default case
			prevBottomBarWidth = mBottomBarWidthMax;
		}
		
		mBottomBarRect.top = centerY - (int) (bottomBarHeight / 2.0f);
		mBottomBarRect.bottom = mBottomBarRect.top + bottomBarHeight;
		mBottomBarRect.left = centerX - (int) (prevBottomBarWidth / 2.0f);
		mBottomBarRect.right = mBottomBarRect.left + prevBottomBarWidth;
		
		mHRCircleRect.top = 0;
		mHRCircleRect.bottom = mHRCircleRect.top + HRCircleDiameter;
		mHRCircleRect.left = centerX - (int) (HRCircleDiameter / 2.0f);
		mHRCircleRect.right = mHRCircleRect.left + HRCircleDiameter;
		
		mSmoothnessCircleRect.top = centerY - (int) (smoothnessCircleDiameter / 2.0f);
		mSmoothnessCircleRect.bottom = mSmoothnessCircleRect.top + smoothnessCircleDiameter;
		mSmoothnessCircleRect.left = centerX - (int) (smoothnessCircleDiameter / 2.0f);
		mSmoothnessCircleRect.right = mSmoothnessCircleRect.left + smoothnessCircleDiameter;
		
		mTextRect.top = centerY - (int) (1.1f * mBottomBarRect.height() / 2.0f);
		mTextRect.bottom = mTextRect.top + (int) (mBottomBarRect.height() * 0.8f);
		mTextRect.left = centerX - (int) (smoothnessCircleDiameter * .75f / 2.0f);
		mTextRect.right = mTextRect.left + (int) (smoothnessCircleDiameter * .75f);
		
		// the raw text is drawn just below the main HR measurement, overlapping
		// the lower fifth of the main text rect.
		mTextHRVRawRect.top = mTextRect.bottom - (mTextRect.bottom - mTextRect.top) / 5;
		mTextHRVRawRect.bottom = mTextHRVRawRect.top + (int) (mBottomBarRect.height() * 0.8f);
		mTextHRVRawRect.left = centerX - (int) (smoothnessCircleDiameter * .75f / 2.0f);
		mTextHRVRawRect.right = mTextHRVRawRect.left + (int) (smoothnessCircleDiameter * .75f);
		
		mErrorMessageRect.top = pacerHeight;
		mErrorMessageRect.bottom = mErrorMessageRect.top + mErrorMessageHeight;
		mErrorMessageRect.left = 0;
		mErrorMessageRect.right = getWidth();
		
		// This includes the message height even when the message is hidden. onLayout sets that
		// height to 0 in that case, so the graph sits right under the pacer.
		mHrGraphRect.top = pacerHeight + mErrorMessageHeight;
		mHrGraphRect.bottom = mHrGraphRect.top + mHrGraphHeight;
		mHrGraphRect.left = 0;
		mHrGraphRect.right = getWidth();
		
		adjustTextSize();
	}
	
	private Rect tmpRect;
	
	private void adjustTextSize() {
		
		// HR
		mTextPaint.setTextSize(100.0f);
		mTextPaint.setTextScaleX(1.0f);
		mTextPaint.getTextBounds(mText, 0, mText.length(), tmpRect);
		int currentTextHeight = tmpRect.bottom - tmpRect.top;
		float targetHeight = mTextRect.bottom - mTextRect.top;
		// Glyph height scales roughly linearly with text size, so the text is measured at size 100
		// and then scaled. For example, with a target of 80 px and a measured height of 72 px, the
		// size is 80 / 72 * 90 = 100.
		float textSize = targetHeight / currentTextHeight * 90.0f;  // multiply by 90 percent so we'll be a little smaller
		mTextPaint.setTextSize(textSize);
		
		// HRV, 1/3 the size of HR from pacer.
		mTextHRVRawPaint.setTextSize(textSize/3.0f);
		
		// Bottom Message
		if (mErrorMessage.length() > 0) {
			mErrorMessagePaint.setTextSize(100.0f);
			mErrorMessagePaint.setTextScaleX(1.0f);
			mErrorMessagePaint.getTextBounds(mErrorMessage, 0, mErrorMessage.length(), tmpRect);
			
			// First get optimal test size based on height...
			currentTextHeight = (int) (mErrorMessagePaint.descent() - mErrorMessagePaint.ascent());
			targetHeight = mErrorMessageRect.bottom - mErrorMessageRect.top;
			textSize = targetHeight / currentTextHeight * 100.0f;
			
			// ... then if we exceed the width just shrink it to fit the width.
			int currentTextWidth = tmpRect.right - tmpRect.left;
			float targetWidth = mErrorMessageRect.right - mErrorMessageRect.left;
			float textSizeByWidth = targetWidth / currentTextWidth * 100.0f;
			if (textSize > textSizeByWidth) {
				textSize = textSizeByWidth;
			}
			
			mErrorMessagePaint.setTextSize(textSize);
		}
	}
	
	/**
	 * Set text scale such that the text will fill the rectangle
	 * horizontally.
	 */
	@SuppressWarnings("unused")
	private void adjustTextScale() {
		// scale the text horizontally to fit the rectangle width.
		
		mTextPaint.setTextScaleX(1.0f);
		mTextPaint.getTextBounds(mText, 0, mText.length(), tmpRect);
		int currentTextWidth = tmpRect.right - tmpRect.left;
		int currentTextHeight = tmpRect.bottom - tmpRect.top;
		float xscale = ((float)(mTextRect.width() - getPaddingLeft() - getPaddingRight())) / currentTextWidth;
		
		mTextPaint.setTextScaleX(xscale);
		mTextHRVRawPaint.setTextScaleX(xscale);
	}
	
	@SuppressWarnings("unused")
	private void simulateFeedback() {
		// The value ping-pongs between 0 and 1 in steps of 0.0075, which is about 134 calls per
		// sweep.
		simulationPercentage += multiplier * 0.0075f;
		if (simulationPercentage > 1.0f) {
			simulationPercentage = 1.0f;
			multiplier = -1;
		} else if (simulationPercentage < 0.0f) {
			simulationPercentage = 0.0f;
			multiplier = 1;
		}
		// Call methods to set visuals based on the simulated value
		
		lerpBottomBarWidth(simulationPercentage);
		lerpBottomBarColor(simulationPercentage);
		lerpSmoothnessCircleColor(simulationPercentage);
		lerpHRCircleColor(simulationPercentage);
		
		setText(String.format("%d", (int)(simulationPercentage * 100.0f)));
	}
	
	@SuppressWarnings("unused")
	public void lerpBottomBarWidth(final float percentage) {
		// adjust the lower and upper limits
		if (percentage < mBottomBarPercentLow) {
			mBottomBarPercentLow = percentage;
		}
		if (percentage > mBottomBarPercentHigh) {
			mBottomBarPercentHigh = percentage;
		}
		
		// map to range, i.e. redefine value (100 to 125) = 0..1 inclusive, where 100 would equal 0 and 125 would equal 1
		// then lerp using redefined value
		float lerpval = mBottomBarPercentHigh - mBottomBarPercentLow > 0 ? (percentage - mBottomBarPercentLow) / (mBottomBarPercentHigh - mBottomBarPercentLow) : 0.0f;
		
		int x = (int) (getWidth() / 2.0f);
		
		int bottomBarWidth = (int)MathUtils.lerp(mBottomBarWidthMin, mBottomBarWidthMax, 1.0f, lerpval);
		
		mBottomBarRect.left = x - (int) (bottomBarWidth / 2.0f);
		mBottomBarRect.right = mBottomBarRect.left + bottomBarWidth;
		
		invalidate();
	}
	
	@SuppressWarnings("unused")
	public void lerpBottomBarColor(final float percentage) {
		int newColor = MathUtils.lerpColor(mBottomBarColorStart, mBottomBarColorTarget, percentage);
		// LightingColorFilter multiplies the bitmap's colors by newColor and leaves alpha
		// unchanged, so the alpha is applied through the paint instead.
		mBottomBarPaint.setColorFilter(new LightingColorFilter(newColor, 0));
		mBottomBarPaint.setAlpha(Color.alpha(newColor));
		invalidate();
	}
	
	public void lerpBottomBarWidthHR(final float percentage) {
	}
	
	public void lerpBottomBarColorHR(final float percentage) {
	}
	
	
	// Adds an HR value (0..1 of the graph height) to the line graph.
	public void addHRPercentToGraph(float hrPercent) {
		// Leading samples at exactly 0 or 1 are dropped until the first value inside the range
		// arrives. After that, every value is accepted, including 0 and 1.
		if (mFirstHRDataAdded == false) {
			if (hrPercent == 0.0f || hrPercent == 1.0f) {
				// ignore leading values at the range limits
				return;
			}
			mFirstHRDataAdded = true;
		}
		
		// Only one call in four adds a point: mHrDataSkip cycles 0, 1, 2, 3, and a point is
		// plotted when it is 0.
		if (mHrDataSkip == 0) {
			// Each segment takes four floats (x0, y0, x1, y1), so the 3600-float buffer holds 900
			// segments. The index steps 0, 4, ..., 3596, and the next step past 3596 wraps to 0.
			// After a wrap, drawing stops at the new index, so older segments are no longer shown.
			if (mHrDataIndex > mHrGraphLineDataSize-4) {
				mHrDataIndex = 0;
			}
			
			// The x position grows with the index, so 900 segments span the graph width. For
			// example, with a 900 px wide rect, index 1800 lands at left + 450.
			mHrGraphLines[mHrDataIndex + 2] = mHrGraphRect.left + (mHrDataIndex / (float)mHrGraphLineDataSize) * mHrGraphRect.width();
			mHrGraphLines[mHrDataIndex + 3] = mHrGraphRect.bottom - mHrGraphRect.height() * hrPercent;
			// our other line will be offset half a pixel to the right,
			mHrGraphLines2[mHrDataIndex + 2] = mHrGraphRect.left + 0.5f + (mHrDataIndex / (float)mHrGraphLineDataSize) * mHrGraphRect.width();
			// ... and half a pixel down.
			mHrGraphLines2[mHrDataIndex + 3] = mHrGraphRect.bottom + 0.5f - mHrGraphRect.height() * hrPercent;

			// Each segment starts where the previous one ended, which chains the points into one
			// polyline. The first segment after a reset or wrap starts and ends on the same point.
			if (mHrDataIndex > 0) {
				mHrGraphLines[mHrDataIndex + 0] = mHrGraphLines[mHrDataIndex - 2];
				mHrGraphLines[mHrDataIndex + 1] = mHrGraphLines[mHrDataIndex - 1];
				
				mHrGraphLines2[mHrDataIndex + 0] = mHrGraphLines2[mHrDataIndex - 2];
				mHrGraphLines2[mHrDataIndex + 1] = mHrGraphLines2[mHrDataIndex - 1];
			} else {
				mHrGraphLines[mHrDataIndex + 0] = mHrGraphLines[mHrDataIndex + 2];
				mHrGraphLines[mHrDataIndex + 1] = mHrGraphLines[mHrDataIndex + 3];
				
				mHrGraphLines2[mHrDataIndex + 0] = mHrGraphLines2[mHrDataIndex + 2];
				mHrGraphLines2[mHrDataIndex + 1] = mHrGraphLines2[mHrDataIndex + 3];
			}
			mHrDataIndex += 4;
		}
		mHrDataSkip++;
		if (mHrDataSkip > 3) {
			// skip 3 data points for every 1 added to graph
			mHrDataSkip = 0;
		}
	}
	
	
	@SuppressWarnings("unused")
	public void lerpSmoothnessCircleColor(final float percentage) {
		int newColor = MathUtils.lerpColor(mSmoothnessCircleColorStart, mSmoothnessCircleColorTarget, percentage);
		mSmoothnessCirclePaint.setColor(newColor);
		invalidate();
	}
	
	public void lerpHRCircleColor(final float percentage) {
		int newColor = MathUtils.lerpColor(mHRCircleColorStart, mHRCircleColorTarget, percentage);
		mHRCirclePaint.setColor(newColor);
		invalidate();
	}
	
	public void setText(final String newText) {
		// The text size is only recomputed when the length changes. Strings of the same length are
		// assumed to fit the size already chosen.
		if (!mText.equalsIgnoreCase(newText)) {
			boolean lengthChanged = false;
			if (mText.length() != newText.length()) {
				lengthChanged = true;
			}
			
			mText = newText;
			
			if (lengthChanged) {
				adjustTextSize();
			}
			invalidate();
		}
	}
	
	public void setTextHRVRaw(final String newText) {
		if (!mTextHRVRaw.equalsIgnoreCase(newText)) {
			boolean lengthChanged = false;
			if (mTextHRVRaw.length() != newText.length()) {
				lengthChanged = true;
			}
			mTextHRVRaw = newText;
			if (lengthChanged) {
				adjustTextSize();
			}
			invalidate();
		}
	}
	
	/**
	 * Set bottom message text, and if visible, invalidate view.
	 * Note subsequent calls may not invalidate the view if the text remains
	 * the same, but visual and user state may have changed due to settings changes.
	 * 
	 * @param text Message text. Can be null.
	 * @param textColor The color of the text.
	 */
	public void setBottomMessageText(final String text, int textColor) {
		// The color is only applied when the text changes. Passing the same text with a new color
		// keeps the old color. Switching to an empty string does not resize, and null clears the
		// message.
		if (text != null && !mErrorMessage.equalsIgnoreCase(text)) {
			mErrorMessagePaint.setColor(textColor);
			
			boolean lengthChanged = false;
			if (mErrorMessage.length() != text.length()) {
				if (text.length() > 0) {
					lengthChanged = true;
				}
			}
			mErrorMessage = text;
			if (lengthChanged) {
				adjustTextSize();
			}
			if (bottomTextVisible) {
				invalidate();
			}
		} else if (text == null && mErrorMessage.length() > 0) {
			mErrorMessage = "";
			if (bottomTextVisible) {
				invalidate();
			}
		}
	}
	
	public void showHRGraph() {
		if (mHrGraphVisible == false) {
			mHrGraphVisible = true;
			// requestLayout alone may report an unchanged layout to onLayout; forceLayout makes
			// onLayout re-split the height anyway.
			forceLayout = true;
			requestLayout();
		}
	}
	
	public void hideHRGraph() {
		if (mHrGraphVisible == true) {
			mHrGraphVisible = false;
			forceLayout = true;
			requestLayout();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The section heights must be set before layout() runs below, because layout() reads them.
		// For example, with both sections shown and height 601, the pacer gets 300, the message
		// 150 and the graph 151 (150 plus the remainder of 1). With only one section shown and
		// height 600, that section gets 600 - 400 = 200.
		int height = bottom - top;
		if (mHrGraphVisible && bottomTextVisible) {
			// split the view between the other things (half) and us.
			int defaultViewHeight = height / 2;
			// prioritize giving the message 1/2 the rest, the rest to hr graph.
			mErrorMessageHeight = defaultViewHeight / 2;
			mHrGraphHeight = defaultViewHeight / 2;
			
			// Since we probably were not even multiples, normalize the other views
			// and give any remainder to the HR graph.
			mHrGraphHeight += height - defaultViewHeight - mErrorMessageHeight - mHrGraphHeight;
			
		} else if (bottomTextVisible){
			// the error message takes the remaining third
			mHrGraphHeight = 0;
			int defaultViewHeight = (height * 2) / 3;
			mErrorMessageHeight = height - defaultViewHeight;
		} else if (mHrGraphVisible) {
			// the hr graph takes the remaining third
			mErrorMessageHeight = 0;
			int defaultViewHeight = (height * 2) / 3;
			mHrGraphHeight = height - defaultViewHeight;
		} else {
			// the pacer takes the whole view
			mHrGraphHeight = 0;
			mErrorMessageHeight = 0;
		}
		
		// forceLayout lets show/hide calls rebuild the layout even when the view bounds did not
		// change. The graph is cleared because its stored points were computed against the old
		// graph rect.
		if (forceLayout || changed) {
			layout();
			resetGraph();
		}
	}
	
	/**
	 * Show the bottom message.
	 */
	public void showBottomText() {
		if (bottomTextVisible == false) {
			bottomTextVisible = true;
			forceLayout = true;
			requestLayout();
		}
	}
	
	/**
	 * Hide the bottom message.
	 */
	public void hideBottomText() {
		if (bottomTextVisible == true) {
			bottomTextVisible = false;
			forceLayout = true;
			requestLayout();
		}
	}
	
	/**
	 * @return true if the bottom message is visible.
	 */
	public boolean isBottomTextShown() {
		return bottomTextVisible;
	}
}
