package com.dornelia.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows a series of image pages in one dialog, one page per update() call. A page is skipped if
 * its stored preference value is 0 ("Don't Show This Again") or if it was already shown once in
 * this process.
 */
public final class Coach {

    public static final class Page {
        public final int imageResourceId;
        public final String prefName;

        public Page(int imageResourceId, String prefName) {
            this.imageResourceId = imageResourceId;
            this.prefName = prefName;
        }
    }

    /**
     * TAG is also the shared preferences file name, so renaming the class changes which stored
     * choices are read.
     */
    private static final String TAG = Coach.class.getSimpleName();

    private final Context context;
    private final Page[] mCoachPages;

    /**
     * The preference names of the coach pages that have been shown. A page is known by its name,
     * so coaches with different page sets share it. The set is static so that whatever
     * modifications we do to it in this instance will be reflected for other instances as well
     */
    private static java.util.Set<String> mCoachDialogShownOnce = null;

    /**
     * Coach boolean flag array that tells whether a particular coach dialog still needs to be shown.
     * Each flag represents a different coach dialog (corresponding to a different index in mCoachPages).
     * These flags are set first based on the shared preferences values. When a particular coach dialog is shown, the corresponding
     * flag will be set to false as well, so we know not to show it another time. If the user clicks on the "Don't show this again"
     * button, then the shared preferences value will be set to zero (in order to not show this dialog ever again).
     */
    private final boolean[] mNeedShowCoachDialog;

    /**
     * Coach dialog instance (one for all coach pages)
     */
    private AlertDialog mCoachDialog = null;

    /**
     * Index in mCoachPages array indicating the current coach dialog
     */

    private int mCurrentCoachIndex = -1;

    public Coach(Context context, Page[] coachPages) {
        this.context = context;
        this.mCoachPages = coachPages;

        // Create the mCoachDialogShownOnce set (once per process, shared by all coach dialogs)
        if (mCoachDialogShownOnce == null) {
            mCoachDialogShownOnce = new java.util.HashSet<>();
        }

        // Set up the mNeedShowCoachDialog array (must be done only once, upon object construction, for all coach dialogs)
        mNeedShowCoachDialog = new boolean[mCoachPages.length];
        for (int i = 0; i < mCoachPages.length; i++) {
            SharedPreferences prefs = this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // A missing key defaults to 1, so a page the user never dismissed for good is shown.
            mNeedShowCoachDialog[i] = (prefs.getInt("mNeedShowCoachDialog_" + mCoachPages[i].prefName, 1) != 0) && !mCoachDialogShownOnce.contains(mCoachPages[i].prefName);
            // mCurrentCoachIndex ends at the first page still to be shown. It stays -1 if there is
            // none, including when coachPages is empty.
            if (mNeedShowCoachDialog[i] && mCurrentCoachIndex < 0) {
                mCurrentCoachIndex = i;
            }
        }
    }

    private void showCoachDialog() {
        if (mCoachDialog == null) {
            AlertDialog.Builder helpDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            final ImageView image = new ImageView(context);
            image.setImageResource(mCoachPages[mCurrentCoachIndex].imageResourceId);
            image.setPadding(padding, padding * 2, padding, padding * 2);
            image.setAdjustViewBounds(true);

            helpDialogBuilder.setTitle("Coach");
            helpDialogBuilder.setView(image);
            helpDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The image is bound only when the dialog is built, so the dialog is cleared
                    // to make the next showCoachDialog() build one for the next page. When no page
                    // is left, the old dialog is kept.
                    setNextCoachPage();
                    mCoachDialog.dismiss();
                    if (mCurrentCoachIndex >= 0) {
                        mCoachDialog = null;
                    }
                }
            });
            helpDialogBuilder.setNegativeButton("Don't Show This Again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // This must run before setNextCoachPage(), while mCurrentCoachIndex still
                    // points at the page being dismissed.
                    prefsEditor.putInt("mNeedShowCoachDialog_" + mCoachPages[mCurrentCoachIndex].prefName, 0);
                    prefsEditor.apply();

                    setNextCoachPage();
                    mCoachDialog.dismiss();
                    if (mCurrentCoachIndex >= 0) {
                        mCoachDialog = null;
                    }
                }
            });
            helpDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i(TAG, "Coach canceled");
                    setNextCoachPage();
                    if (mCurrentCoachIndex >= 0) {
                        mCoachDialog = null;
                    }
                }
            });
            helpDialogBuilder.setCancelable(true);

            mCoachDialog = helpDialogBuilder.create();

            // Without an Activity there is no window token, so the dialog is shown as a system
            // alert window, which needs the overlay permission.
            if (!(context instanceof Activity)) {
                mCoachDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        mCoachDialog.show();
    }

    /**
     * Moves forward to the next page whose mNeedShowCoachDialog flag is true, or to -1. Example
     * with three pages and flags {false,false,true}: from 0 it moves to 2, and from 2 it moves to
     * -1. Starting from -1 it stays -1.
     */
    private void setNextCoachPage() {
        // Only move to a following coach page that still needs to be shown (i.e. "Don't show this again" wasn't chosen for it)
        int tmpCoachIndex = mCurrentCoachIndex;
        while (tmpCoachIndex >= 0 && tmpCoachIndex < mCoachPages.length) {
            tmpCoachIndex++;

            if (tmpCoachIndex < mCoachPages.length && mNeedShowCoachDialog[tmpCoachIndex]) {
                break;
            }
        }

        if (tmpCoachIndex >= 0 && tmpCoachIndex < mCoachPages.length) {
            mCurrentCoachIndex = tmpCoachIndex;
        } else {
            mCurrentCoachIndex = -1;
        }
    }

    public void finish() {
        if (mCoachDialog != null && mCoachDialog.isShowing()) {
            mCoachDialog.cancel();
            if (mCurrentCoachIndex >= 0) {
                // Clearing the shown-once flag lets a later Coach instance show this page again.
                mCoachDialogShownOnce.remove(mCoachPages[mCurrentCoachIndex].prefName);
            }
        }
    }

    public void update(boolean silentMode) {
        // This does not advance the page. The dialog's button and cancel handlers do that, so the
        // next page appears on a later update() call.
        if (!silentMode && mCurrentCoachIndex >= 0 && mNeedShowCoachDialog[mCurrentCoachIndex]) {
            showCoachDialog();
            mNeedShowCoachDialog[mCurrentCoachIndex] = false;
            mCoachDialogShownOnce.add(mCoachPages[mCurrentCoachIndex].prefName);
        }
    }
}
