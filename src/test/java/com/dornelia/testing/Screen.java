/*
 * Prints a text report of what the app shows and saves PNGs of it into a folder. report walks the
 * activity's window, the showing dialogs, the latest toast, and queued activity starts. It also
 * covers the service starts recorded by AndroidHost.startPendingServices and the views added to
 * the window manager. Each part's texts come from a depth-first walk of its views, and its image
 * is drawn through save. Reading the queued activity starts removes them, so a second report lists
 * only newer ones.
 */
package com.dornelia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints what the screen shows (activity title and texts, open dialogs, the latest toast, started
 * activities and services) and saves PNGs of the activity's window, the open dialogs and the views
 * added to the window manager.
 */
public final class Screen {

	private Screen() {
	}

	/**
	 * The activity may be null, as when a service was started; then only dialogs, toast, starts
	 * and window views are reported.
	 */
	public static void report(Activity activity, File folder, PrintStream out) throws IOException {
		folder.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		if (activity != null) {
			out.println("Activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
			out.println("  title: " + activity.getTitle());
			View decor = activity.getWindow().getDecorView();
			for (String text : texts(decor)) {
				out.println("  text: " + text);
			}
			save(decor, new File(folder, "activity.png"), out);
		}
		int n = 0;
		// Dismissed dialogs stay in this list, so they are skipped. Only showing ones are counted,
		// which keeps the file names dialog1, dialog2 and so on consecutive.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) {
				continue;
			}
			n++;
			out.println("Dialog " + n + ":");
			if (dialog instanceof AlertDialog) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
				out.println("  title: " + shadow.getTitle());
				out.println("  message: " + shadow.getMessage());
				// Items are printed only for list dialogs.
				if (((AlertDialog) dialog).getListView() != null && shadow.getItems() != null) {
					for (CharSequence item : shadow.getItems()) {
						out.println("  item: " + item);
					}
				}
				// Only buttons that exist and are visible are printed.
				for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
					Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE) {
						out.println("  button: " + button.getText());
					}
				}
			} else {
				// Dialogs of other types have no title or message to read, so their visible texts
				// are listed instead.
				for (String text : texts(dialog.getWindow().getDecorView())) {
					out.println("  text: " + text);
				}
			}
			save(dialog.getWindow().getDecorView(), new File(folder, "dialog" + n + ".png"), out);
		}
		out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
		Intent intent;
		// Each call takes one intent off the queue, so this loop empties it.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			out.println("Started activity: " + intent);
		}
		// This list is filled only by AndroidHost.startPendingServices and is not cleared here.
		for (Intent started : AndroidHost.startedServices) {
			out.println("Started service: " + started);
		}
		WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		// The shadow keeps the views added with addView, such as overlays, which belong to no
		// activity or dialog.
		ShadowWindowManagerImpl shadowWindowManager = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windowManager);
		int w = 0;
		for (View view : shadowWindowManager.getViews()) {
			w++;
			out.println("Window view " + w + ": " + view.getClass().getName());
			for (String text : texts(view)) {
				out.println("  text: " + text);
			}
			// Names join the index and the simple class name, for example window1-FrameLayout.png.
			save(view, new File(folder, "window" + w + "-" + view.getClass().getSimpleName() + ".png"), out);
		}
	}

	/** The texts of the visible text views under the view. */
	public static List<String> texts(View view) {
		List<String> result = new ArrayList<>();
		collect(view, result);
		return result;
	}

	private static void collect(View view, List<String> result) {
		// A view that is not visible hides its whole subtree, so the walk stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty text views are left out; the rest are added parent first, in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), result);
			}
		}
	}

	/** Draws the view into a PNG, laying it out first when the window has not. */
	public static void save(View view, File file, PrintStream out) throws IOException {
		int width = view.getWidth();
		int height = view.getHeight();
		// A view that was never laid out is measured at most its layout-params size. Without one,
		// it is limited to 480x800; for example, MATCH_PARENT is -1, so it falls back to 480.
		if (width <= 0 || height <= 0) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			int w = params != null && params.width > 0 ? params.width : 480;
			int h = params != null && params.height > 0 ? params.height : 800;
			view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			width = view.getWidth();
			height = view.getHeight();
		}
		// A view that still measures zero is not saved, and nothing is printed for it.
		if (width <= 0 || height <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		out.println("  saved " + file.getPath() + " (" + width + "x" + height + ")");
	}
}
