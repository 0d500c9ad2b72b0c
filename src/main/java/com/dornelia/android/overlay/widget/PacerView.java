/*
 * Shows a floating overlay view in its own window, which the user can drag, double-tap to recentre
 * at the top edge, and tap or long-press to open a chain of exit and option dialogs. Each touch
 * goes first to a GestureDetector and then to a drag handler; both edit the window's
 * WindowManager.LayoutParams x and y and apply them with updateViewLayout. The show and hide
 * methods set a pending-height flag, and updateViewHeight resizes the window on a later onLayout
 * or onDraw. Dialog choices are broadcast to OverlayManagerService and written to a prefs file,
 * and an optional Coach is updated on every draw.
 */
package com.dornelia.android.overlay.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.dornelia.MobileOverlays.R;
import com.dornelia.android.widget.Coach;
import com.dornelia.common.io.DefaultPrefs;
import com.dornelia.common.io.OneLineTextFile;
import com.dornelia.android.bfb.overlay.OverlayManagerService;

public final class PacerView extends com.dornelia.android.widget.PacerView {
	
	/**
	 * A double tap recentres the view. A single tap or a long press opens the exit dialog, but
	 * only while a full (not legend-only) coach is enabled.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams)PacerView.this.getLayoutParams();
			// Centres horizontally at the top edge, e.g. screen width 1080 and view width 200 give
			// x = 540 - 100 = 440, y = 0; defaultArea can only push these up to its left and top,
			// never lower them.
			params.x = mScreenWidth / 2 - getWidth() / 2;
			params.y = 0;
			if (defaultArea != null) {
				if (params.x < defaultArea.left) {
					params.x = defaultArea.left;
				}
				if (params.y < defaultArea.top) {
					params.y = defaultArea.top;
				}
			}
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(PacerView.this, params);
    		// Blocks dragging in onTouchEvent until ACTION_UP, so finger movement after the second
    		// tap cannot drag the view away from the new position.
    		mDoubleTapOccurs = true;
	        return true;
	    }
		
		@Override
        public void onLongPress(MotionEvent event) {
            if (canShowOptionsDialog()) {
            	showOptionsDialog();
            }
        }
		
		@Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (canShowOptionsDialog()) {
            	showOptionsDialog();
            }
        	// Returns true even when no dialog opens, so the confirmed tap counts as handled.
        	return true;
	    }
	}
	
	private GestureDetector gestureDetector;
	
	private static final String TAG = PacerView.class.getSimpleName();
	
	/**
	 * Raw screen coordinates of the last point a drag was applied from, used to compute each
	 * move's delta.
	 */
	private float lastX = 0.0f, lastY = 0.0f;
	/**
	 * Display size, read in the constructor and again on each orientation change; used to clamp
	 * drags and keep the view's relative position.
	 */
	private int mScreenWidth, mScreenHeight;
	/**
	 * Stays -1 until updateViewHeight captures a nonzero height as the base that the extra areas
	 * are added to.
	 */
	private int mDefaultViewHeight = -1;
    private boolean mDoubleTapOccurs = false;
    private AlertDialog mOptionsDialog = null;
    /**
     * Holds a copy of the caller's rect; only its left and top edges are used, as lower bounds for
     * the double-tap position.
     */
    private Rect defaultArea = null;    
    /**
     * Filled by getLocationOnScreen at the end of every onLayout.
     */
    private final int[] locationOnScreen = new int[2];
    
    private Coach coach = null;
    private boolean coachShowLegendOnly = false;
    
    /**
     * When null, the coach is updated with false.
     */
    private ReadonlyBooleanProperty isSilentModeEnabled = null;    

    /**
     * Starts true so the first layout pass captures the base height; the show and hide methods set
     * it again.
     */
    private boolean mNeedUpdateViewHeight = true;

    /**
     * Supplies a boolean on demand, so the current value is read on every draw rather than stored
     * once.
     */
    public abstract static class ReadonlyBooleanProperty {
        public abstract boolean getValue();
    }

	private boolean canShowOptionsDialog() {
		return coach != null && !coachShowLegendOnly;
	}
    
	/**
	 * Keeps the screen on while the overlay is shown and caches the display size before any touch
	 * needs it for clamping.
	 */
	public PacerView(Context c) {
		super(c);
        
        gestureDetector = new GestureDetector(c, new GestureListener());
        
		this.setKeepScreenOn(true);
		
		saveScreenSize();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Finishing the coach here stops it outliving the window; enableCoach builds a new one if
		// called again.
		if (coach != null) {
			coach.finish();
			coach = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Other orientation values leave the position unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
			// Takes the view's centre as a fraction of the old screen size before saveScreenSize
			// overwrites it; e.g. centre 540 on width 1080 gives 0.5, and on a new width of 1920
			// the centre moves to 960, so x = 960 - width/2.
			float positionXInPercents = (params.x + getWidth() / 2.0f) / mScreenWidth;
			float positionYInPercents = (params.y + getHeight() / 2.0f) / mScreenHeight;
			saveScreenSize();
			params.x = (int)(mScreenWidth * positionXInPercents - getWidth() / 2.0f);
			params.y = (int)(mScreenHeight * positionYInPercents - getHeight() / 2.0f);
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(this, params);
		}
	}
	
	public void setSilentModeEnabledProperty(ReadonlyBooleanProperty isSilentModeEnabled) {
		this.isSilentModeEnabled = isSilentModeEnabled;
	}
	
	@Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
        // updateViewHeight does nothing while a layout pass is running, so the draw pass retries
        // any height change that onLayout had to leave pending.
        if (mNeedUpdateViewHeight) {
            updateViewHeight();        	
        }

        if(coach != null) {
    		coach.update(isSilentModeEnabled != null ? isSilentModeEnabled.getValue() : false);
	    }
	}
	
	/**
	 * Holds the window flags as they were before letTouchesPassThrough changed them.
	 */
	private int layoutParamsFlags = 0;

	@SuppressWarnings("unused")
	private void letTouchesPassThrough() {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		layoutParamsFlags = params.flags;
		params.flags &= ~(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		wm.updateViewLayout(this, params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event but its return value is ignored, so the drag handling
        // below still runs on taps.
        this.gestureDetector.onTouchEvent(event);
        
    	// Raw coordinates are screen-relative, so moving the window does not change the finger's
    	// measured position; casting to int keeps each delta a whole number of pixels.
    	float X = (int)event.getRawX();
		float Y = (int)event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastX = X;
			lastY = Y;
            break;
		case MotionEvent.ACTION_UP:
			mDoubleTapOccurs = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
	        float deltaX = X - lastX;
	        float deltaY = Y - lastY;
			// A delta must be at least 2 pixels on some axis; smaller moves leave lastX and lastY
			// unchanged, so they add up, e.g. two 1-pixel moves trigger a 2-pixel drag.
			if (!mDoubleTapOccurs && (deltaX > 1.0f || deltaX < -1.0f || deltaY > 1.0f || deltaY < -1.0f)) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
				params.x += (int)deltaX;
				params.y += (int)deltaY;
				// Keeps the whole view on screen, e.g. screen width 1080, view width 200 and x =
				// 950 give x = 880; a negative x becomes 0.
				if (params.x < 0 || params.x > mScreenWidth - getWidth()) {
					params.x = params.x < 0 ? 0 : mScreenWidth - getWidth();
				}
				if (params.y < 0 || params.y > mScreenHeight - getHeight()) {
					params.y = params.y < 0 ? 0 : mScreenHeight - getHeight();
				}
				WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				wm.updateViewLayout(PacerView.this, params);
				lastX = X;
				lastY = Y;
			}
			break;
		default:
			break;
        }
        return super.onTouchEvent(event);
    }
    
    private void saveScreenSize() {
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mScreenWidth = size.x;
		mScreenHeight = size.y;
    }

    /**
     * @return The height before the bottom text and HR graph enlarged the view; until the view has
     * been laid out, the height its window gives it.
     */
    public int getDefaultViewHeight() {
        // Falls back to the window's layout height while no base height has been captured.
        return mDefaultViewHeight > 0 ? mDefaultViewHeight : getLayoutParams().height;
    }

    protected void updateParentViewLayout(int newHeight) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
        // Calling updateViewLayout only on a real change keeps repeated calls with the same height
        // from causing another relayout.
        if (newHeight != params.height) {
            params.height = newHeight;
            Log.i(TAG, String.format("SetViewHeight: %d", newHeight));
    		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    		wm.updateViewLayout(this, params);
        }
	}
    
    /**
     * On first use takes the current height as the base and sizes each extra area at a third of
     * it, e.g. base 300 gives 100 for bottom text and 100 for the graph, so both shown make 500.
     * If the height is still 0, the flag stays set and a later pass retries.
     */
    private void updateViewHeight() {
        if (mDefaultViewHeight <= 0) {
        	mDefaultViewHeight = this.getHeight();
            mErrorMessageHeight = mDefaultViewHeight / 3;
            mHrGraphHeight = mDefaultViewHeight / 3;
        	Log.i(TAG, String.format("mDefaultViewHeight: %d", mDefaultViewHeight));
        }
        if (mDefaultViewHeight > 0) {
            // With neither shown, there is nothing to do once the window is back at the base height.
            if (!bottomTextVisible && !mHrGraphVisible && getLayoutParams().height == mDefaultViewHeight) {
                mNeedUpdateViewHeight = false;
            }
            else if (!isInLayout()) {
                int newHeight = mDefaultViewHeight;
                if (bottomTextVisible) newHeight += mErrorMessageHeight;
                if (mHrGraphVisible) newHeight += mHrGraphHeight;
            	updateParentViewLayout(newHeight);
                mNeedUpdateViewHeight = false;
            }        	
        }
    }

    private void showVisualOptionsDialog() {
		String[] list = {
            getContext().getString(R.string.overlay_app_option_fade_text)
        };        

		// The option is checked only when the stored text is exactly "1".
		String fadeToGray = OneLineTextFile.ReadTextFromiFeelPrefsFile(DefaultPrefs.FadeToGray);
		boolean[] checks = {fadeToGray.equals("1")};
		
		AlertDialog visualDialog = new AlertDialog.Builder(getContext())
						.setTitle("Visual options")
		                .setMultiChoiceItems(list, checks, new AlertDialog.OnMultiChoiceClickListener() {
	                        // Each toggle is broadcast and saved at once, so the setting takes
	                        // effect without pressing Ok.
	                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	        					Intent intent = new Intent();
	        					intent.setAction(OverlayManagerService.ACTION_CHECK_VISUAL_SETTINGS);
	        					intent.putExtra("FadeToGray", isChecked);
	        					getContext().sendBroadcast(intent);
	        					OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.FadeToGray, isChecked ? "1" : "0");
	                       }
	                    })
	                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id)
	                    {
	                         dialog.cancel();
	                    }
	                })
		        .create();
		// A dialog built on this view's context needs a system window type to appear over other
		// apps.
		visualDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		visualDialog.show();
    }

    private void showAudioOptionsDialog() {
		String[] list = {
            getContext().getString(R.string.overlay_app_audio_feedback_volume),
            getContext().getString(R.string.overlay_app_audio_feedback_pacer),
            getContext().getString(R.string.overlay_app_audio_feedback_none),
        };        

		AlertDialog soundDialog = new AlertDialog.Builder(getContext())
					.setTitle(getContext().getString(R.string.overlay_app_audio_feedback_title))
					.setItems(list, new DialogInterface.OnClickListener() {
						// The chosen index (0 volume, 1 pacer, 2 none, in list order) is broadcast
						// and saved as a decimal string.
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent();
		  					intent.setAction(OverlayManagerService.ACTION_CHECK_AUDIO_MANAGER);
							intent.putExtra("OverlaySoundIndex", which);
		  					getContext().sendBroadcast(intent);
		  					OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.OverlaySoundIndex, Integer.toString(which));
						}
					})
					.create();
		soundDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		soundDialog.show();
    }

    /**
     * Offers a choice between the audio and visual dialogs; each button opens its dialog and
     * closes this one.
     */
    private void showSelectOptionsDialog() {
    	AlertDialog dialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
					        .setTitle("Options")
					        .setPositiveButton("Audio Options", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int id) {        	
		    						showAudioOptionsDialog();
		                            dialog.cancel();
		                        }
		                    })
					        .setNegativeButton("Visual Options", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int id) {        	
		    						showVisualOptionsDialog();
		                            dialog.cancel();
		                        }
		                    })
					        .create();
					    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					    dialog.show();
    }

	private void showOptionsDialog() {
        // The exit dialog is built once and reused on later taps.
        if (mOptionsDialog == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
             
            alertDialogBuilder.setTitle("Exit iFeel Overlay");
            alertDialogBuilder.setMessage("Would you like to exit iFeel Overlay?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {        	
        					Intent intent = new Intent();
        					// Asks the overlay service to stop by broadcast rather than closing
        					// the window here.
        					intent.setAction(OverlayManagerService.ACTION_STOP);
        					getContext().sendBroadcast(intent);
                        }
                    });
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            
            alertDialogBuilder.setNeutralButton("Options", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {        	
                    showSelectOptionsDialog();
                    dialog.cancel();
                }
            });
             
            mOptionsDialog = alertDialogBuilder.create();
            mOptionsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        mOptionsDialog.show();
	}

	@Override
    public void showHRGraph() {
        // Acts only on a real change; setting the flag with forceLayout and requestLayout makes
        // the next onLayout resize the window and redo the inner layout. The other three show and
        // hide methods work the same way.
        if (!mHrGraphVisible) {
            mHrGraphVisible = true;
            mNeedUpdateViewHeight = true;
            this.forceLayout = true;
            requestLayout();
        }
    }

    @Override
    public void hideHRGraph() {
        if (mHrGraphVisible) {
            mHrGraphVisible = false;
            mNeedUpdateViewHeight = true;
            this.forceLayout = true;
            requestLayout();
        }
    }

    @Override
    public void showBottomText() {
        if (!bottomTextVisible) {
            bottomTextVisible = true;
            mNeedUpdateViewHeight = true;
            this.forceLayout = true;
            requestLayout();
        }
    }

    @Override
    public void hideBottomText() {
        if (bottomTextVisible) {
            bottomTextVisible = false;
            mNeedUpdateViewHeight = true;
            this.forceLayout = true;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mNeedUpdateViewHeight) {
            updateViewHeight();
        }
        
        // Inner layout and graph reset run only when the bounds changed or a show or hide forced
        // them.
        if (forceLayout || changed) {
            layout();
            resetGraph();
        }
        getLocationOnScreen(locationOnScreen);
	}
    
    /**
     * Enables the full coach, which also allows the tap dialogs.
     */
    public void enableCoach() {
    	enableCoach(false);
    }
	
	public void enableCoach(boolean showLegendOnly) {
		// A coach is rebuilt only when none exists or the mode changes; the old one is finished
		// first. Legend-only mode has one page and also turns off the tap dialogs.
		if (coach == null || coachShowLegendOnly != showLegendOnly) {
            if (coach != null) coach.finish();
		    coachShowLegendOnly = showLegendOnly;
		    coach = new Coach(getContext(), coachShowLegendOnly ? new Coach.Page[]{
			     new Coach.Page(R.drawable.coach, "PacerLegend"),	
			} : new Coach.Page[]{
				new Coach.Page(R.drawable.coach, "PacerLegend"),
				new Coach.Page(R.drawable.coach2, "PacerControl"),
			});
		}		
	}
	
	/**
	 * With no coach, canShowOptionsDialog is false, so taps stop opening dialogs.
	 */
	public void disableCoach() {
		if (coach != null) {
			coach.finish();
			coach = null;
		}
	}

	public void setDefaultArea(Rect defaultArea) {
		if (defaultArea != null) {
			// Copying keeps later changes to the caller's rect from moving the bound.
			this.defaultArea = new Rect(defaultArea);
		}
		else {
			this.defaultArea = null;
		}
	}

}
