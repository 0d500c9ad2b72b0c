/*
 * Builds a single-choice dialog of training difficulty levels and applies a choice through a
 * DifficultyLevelManager and a FeedbackLoader. A fixed table of levels is filtered by
 * iFeelRegistration.isDorneLiaVersion() and then turned into display labels from string resources.
 * The filtered array, the labels and the dialog rows all line up by index. Opening the dialog
 * first applies the stored level, falling back to the first entry and saving it for user
 * "Default". Each level also loads the feedback class "HRV" or "SimpleHRV" according to its
 * version.
 */
package com.dornelia.bfb.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dornelia.common.registration.iFeelRegistration;

import java.util.ArrayList;
import java.util.List;

public final class DifficultyLevelChooser {
	public static Dialog createDialog(Context context, DifficultyLevelManager difficultyLevelManager, FeedbackLoader feedbackLoader) {
		return DifficultyLevelChooser.createDialog(context, difficultyLevelManager, feedbackLoader, null);
	}

	public static Dialog createDialog(Context context, DifficultyLevelManager difficultyLevelManager, FeedbackLoader feedbackLoader, DialogOptions options) {
		if(options == null) {
			options = new DialogOptions();
		}

		DifficultyLevel[] levels = DifficultyLevelChooser.getActualDifficultyLevels();
		String[] items = DifficultyLevelChooser.getItems(context, levels);
		OnClickListener listener = new OnClickListener(difficultyLevelManager, feedbackLoader, options.listener, levels);
		// The preselected row comes from the stored user level, and this call already applies that
		// level and its feedback before the dialog is shown.
		listener.selectedDifficultyLevelIndex = DifficultyLevelChooser.loadDefaultUserDifficultyLevelPreferences(difficultyLevelManager, feedbackLoader, levels);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// A null text id leaves that button off the dialog, so a caller can drop either button or
		// the title by setting it to null.
		if(options.positiveButtonTextId != null)
			builder.setPositiveButton(options.positiveButtonTextId.intValue(), listener);

		if(options.negativeButtonTextId != null)
			builder.setNegativeButton(options.negativeButtonTextId.intValue(), listener);

		if(options.titleTextId != null)
			builder.setTitle(options.titleTextId.intValue());

		// setCancelable(false) stops back presses and outside taps from dismissing the dialog; the
		// listener handles both row taps and button taps.
		AlertDialog dialog = builder.setSingleChoiceItems(items, listener.selectedDifficultyLevelIndex, listener)
									.setCancelable(false)
									.create();

		return dialog;
	}

	/**
	 * Keeps the levels whose flags include ALIVE when isDorneLiaVersion is true, and IFEEL
	 * otherwise. The order of allDifficultyLevels is preserved, and dialog positions index into
	 * this result.
	 */
	private static DifficultyLevel[] getActualDifficultyLevels() {
		List<DifficultyLevel> actual = new ArrayList<DifficultyLevel>();
		boolean alive = iFeelRegistration.isDorneLiaVersion();

		for(int i = 0 ; i < DifficultyLevelChooser.allDifficultyLevels.length ; ++i) {
			// (flags | bit) == flags holds only when the bit is already set. ALL is -1, with every
			// bit set, so such levels pass both branches. With the table below this keeps 8 levels
			// when alive is true and 2 otherwise ("Normal" and the IFEEL-flagged raw level).
			if(
				alive
				? (DifficultyLevelChooser.allDifficultyLevels[i].versionFlags | VersionFlags.ALIVE) == DifficultyLevelChooser.allDifficultyLevels[i].versionFlags
				: (DifficultyLevelChooser.allDifficultyLevels[i].versionFlags | VersionFlags.IFEEL) == DifficultyLevelChooser.allDifficultyLevels[i].versionFlags
			) {
				actual.add(DifficultyLevelChooser.allDifficultyLevels[i]);
			}
		}

		DifficultyLevel[] result = new DifficultyLevel[actual.size()];
		return actual.toArray(result);
	}

	private static String[] getItems(Context context, DifficultyLevel[] levels) {
		String[] items = new String[levels.length];

		boolean alive = iFeelRegistration.isDorneLiaVersion();

		String prefixAlive = context.getResources().getString(R.string.bfblib_difficulty_level_alive_prefix);
		String prefixIFeel = context.getResources().getString(R.string.bfblib_difficulty_level_ifeel_prefix);

		for(int i = 0 ; i < levels.length ; ++i) {
			items[i] = "";

			// Prefixes are added only when alive is true. In that case "Normal" is an
			// IFEEL-version level, so it gets the iFeel prefix, while the Easy to Max levels get
			// the Alive prefix.
			if(alive) {
				if(levels[i].version == Version.ALIVE)
					items[i] = prefixAlive;
				else if(levels[i].version == Version.IFEEL)
					items[i] = prefixIFeel;
			}

			items[i] += context.getResources().getString(levels[i].resourceId);
		}

		return items;
	}

	public static String[] getItems(Context context) {
		DifficultyLevel[] levels = DifficultyLevelChooser.getActualDifficultyLevels();
		return DifficultyLevelChooser.getItems(context, levels);
	}

	/**
	 * Stores the level for "Default" and makes it current. Feedback is then chosen by the level's
	 * version, not its flags, so the ALIVE-flagged raw level, which is built as an iFeel level,
	 * gets SimpleHRV.
	 */
	private static void setDefaultUserDifficultyLevel(DifficultyLevelManager difficultyLevelManager, FeedbackLoader feedbackLoader, DifficultyLevel level) {
		difficultyLevelManager.setUserDifficultyLevel("Default", level.name);
		difficultyLevelManager.setDifficultyLevel(level.name);

		if(level.version == Version.ALIVE) {
			feedbackLoader.setUserFeedback("Default", "HRV");
			feedbackLoader.loadFeedback("HRV");
		}
		else if(level.version == Version.IFEEL) {
			feedbackLoader.setUserFeedback("Default", "SimpleHRV");
			feedbackLoader.loadFeedback("SimpleHRV");
		}
	}

	/**
	 * Maps a displayed label back to a native level name by rebuilding the labels. The match is an
	 * exact string comparison, so it depends on the current resources and prefixes; with no match
	 * the result is null.
	 */
	public static String getItemId(Context context, String itemName) {
		DifficultyLevel[] levels = DifficultyLevelChooser.getActualDifficultyLevels();
		String[] items = DifficultyLevelChooser.getItems(context, levels);

		for(int i = 0 ; i < items.length ; ++i)
			if(items[i].equals(itemName))
				return levels[i].name;

		return null;
	}

	/**
	 * Reverse of getItemId: finds the first filtered level with this native name and returns its
	 * label, or null. The labels are built only after a match is found.
	 */
	public static String findItemById(Context context, String nativeName) {
		DifficultyLevel[] levels = DifficultyLevelChooser.getActualDifficultyLevels();

		for(int i = 0 ; i < levels.length ; ++i)
			if(levels[i].name.equals(nativeName)) {
				String[] items = DifficultyLevelChooser.getItems(context, levels);
				return items[i];
			}

		return null;
	}

	/**
	 * level is a displayed label, not a native name; a label that matches nothing changes no
	 * setting.
	 */
	public static void setDefaultUserDifficultyLevel(Context context, DifficultyLevelManager difficultyLevelManager, FeedbackLoader feedbackLoader, String level) {
		DifficultyLevel[] levels = DifficultyLevelChooser.getActualDifficultyLevels();
		String[] items = DifficultyLevelChooser.getItems(context, levels);

		for(int i = 0 ; i < items.length ; ++i) {
			if(items[i].equals(level)) {
				DifficultyLevelChooser.setDefaultUserDifficultyLevel(difficultyLevelManager, feedbackLoader, levels[i]);
				break;
			}
		}
	}

	private static int loadDefaultUserDifficultyLevelPreferences(DifficultyLevelManager difficultyLevelManager, FeedbackLoader feedbackLoader, DifficultyLevel[] levels) {
		String userDifficulty = difficultyLevelManager.getCurrentUserDifficultyLevel();
		// levels.length marks "not found", since no valid index reaches it. The loop has no break,
		// so the last match would win, but the names within each filtered set are distinct.
		int defaultDifficultyLevelIndex  = levels.length;

		for(int i = 0 ; i < levels.length ; ++i)
			if(levels[i].name.equals(userDifficulty)) {
				defaultDifficultyLevelIndex = i;
			}

		// An unknown or null stored level falls back to index 0, which is "Normal" in both
		// filtered sets, and that level is saved for "Default" so the next load finds it.
		if(defaultDifficultyLevelIndex == levels.length) {
			defaultDifficultyLevelIndex = 0;
			difficultyLevelManager.setUserDifficultyLevel("Default", levels[defaultDifficultyLevelIndex].name);
		}

		// Runs on both paths, so the loaded level is made current and its feedback reloaded even
		// when it was already stored.
		difficultyLevelManager.setDifficultyLevel(levels[defaultDifficultyLevelIndex].name);

		if(levels[defaultDifficultyLevelIndex].version == Version.ALIVE) {
			feedbackLoader.setUserFeedback("Default", "HRV");
			feedbackLoader.loadFeedback("HRV");
		}
		else if(levels[defaultDifficultyLevelIndex].version == Version.IFEEL) {
			feedbackLoader.setUserFeedback("Default", "SimpleHRV");
			feedbackLoader.loadFeedback("SimpleHRV");
		}

		return defaultDifficultyLevelIndex;
	}

	public static void loadDefaultUserDifficultyLevelPreferences(DifficultyLevelManager difficultyLevelManager, FeedbackLoader feedbackLoader) {
		DifficultyLevelChooser.loadDefaultUserDifficultyLevelPreferences(difficultyLevelManager, feedbackLoader, DifficultyLevelChooser.getActualDifficultyLevels());
	}

	private static enum Version {
		IFEEL,
		ALIVE
	}

	/**
	 * Bit flags tested in getActualDifficultyLevels; ALL (-1) sets every bit, so a level carrying
	 * it appears in both variants.
	 */
	private static final class VersionFlags {
		public static final int ALL = -1;
		public static final int IFEEL = 1;
		public static final int ALIVE = 2;
	}

	/**
	 * version picks the feedback class and the label prefix, while versionFlags picks which
	 * variant lists the level. The two are set independently, as the raw level with IFEEL version
	 * and ALIVE flags shows.
	 */
	private static class DifficultyLevel {
		public final int resourceId;
		public final String name;
		public final Version version;
		public final int versionFlags;

		protected DifficultyLevel(int resourceId, String nativeName, Version version, int versionFlags) {
			this.resourceId = resourceId;
			this.name = nativeName;
			this.version = version;
			this.versionFlags = versionFlags;
		}
	}

	/**
	 * The two-argument constructor defaults the flags to ALL.
	 */
	private static final class iFeelDifficultyLevel extends DifficultyLevel {
		public iFeelDifficultyLevel(int resourceId, String nativeName) {
			super(resourceId, nativeName, Version.IFEEL, VersionFlags.ALL);
		}

		public iFeelDifficultyLevel(int resourceId, String nativeName, int versionFlags) {
			super(resourceId, nativeName, Version.IFEEL, versionFlags);
		}
	}

	private static final class AliveDifficultyLevel extends DifficultyLevel {
		public AliveDifficultyLevel(int resourceId, String nativeName) {
			super(resourceId, nativeName, Version.ALIVE, VersionFlags.ALL);
		}

		public AliveDifficultyLevel(int resourceId, String nativeName, int versionFlags) {
			super(resourceId, nativeName, Version.ALIVE, versionFlags);
		}
	}

	/**
	 * This order becomes the order of the dialog rows after filtering, so changing it shifts the
	 * positions the dialog reports.
	 */
	private static final DifficultyLevel[] allDifficultyLevels = {
		new iFeelDifficultyLevel(R.string.bfblib_difficulty_level_id_ifeel_auto, "Normal"),
		new iFeelDifficultyLevel(R.string.bfblib_difficulty_level_id_ifeel_only_raw, "Challenging (Raw)", VersionFlags.IFEEL),

		new iFeelDifficultyLevel(R.string.bfblib_difficulty_level_id_alive_raw, "Challenging (Raw)", VersionFlags.ALIVE),
		new AliveDifficultyLevel(R.string.bfblib_difficulty_level_id_alive_easy, "Easy", VersionFlags.ALIVE),
		new AliveDifficultyLevel(R.string.bfblib_difficulty_level_id_alive_standard, "Standard", VersionFlags.ALIVE),
		new AliveDifficultyLevel(R.string.bfblib_difficulty_level_id_alive_intermediate, "Intermediate", VersionFlags.ALIVE),
		new AliveDifficultyLevel(R.string.bfblib_difficulty_level_id_alive_challenging, "Challenging", VersionFlags.ALIVE),
		new AliveDifficultyLevel(R.string.bfblib_difficulty_level_id_alive_extreme, "Extreme", VersionFlags.ALIVE),
		new AliveDifficultyLevel(R.string.bfblib_difficulty_level_id_alive_max, "Max", VersionFlags.ALIVE),
	};

	public interface OnDialogClickListener {
		void onPositiveButtonClick(DialogInterface dialog, String selection);

		void onNegativeButtonClick(DialogInterface dialog);
	}

	/**
	 * Each setter returns this for chaining; a null id hides the matching button or title.
	 */
	public static final class DialogOptions {
		public Integer positiveButtonTextId = Integer.valueOf(android.R.string.ok);
		public Integer negativeButtonTextId = Integer.valueOf(android.R.string.cancel);
		public Integer titleTextId = Integer.valueOf(R.string.bfblib_difficulty_level_chooser_dialog_title);
		public OnDialogClickListener listener;

		public DialogOptions setPositiveButtonText(Integer s) {
			this.positiveButtonTextId = s;
			return this;
		}

		public DialogOptions setNegativeButtonText(Integer s) {
			this.negativeButtonTextId = s;
			return this;
		}

		public DialogOptions setListener(OnDialogClickListener l) {
			this.listener = l;
			return this;
		}

		public DialogOptions setTitleText(Integer s) {
			this.titleTextId = s;
			return this;
		}
	}

	private static final class OnClickListener implements DialogInterface.OnClickListener {
		/**
		 * -1 means nothing selected; createDialog replaces it with the loaded level's index before
		 * the dialog appears.
		 */
		public int selectedDifficultyLevelIndex = -1;
		public final OnDialogClickListener delegatee;
		public final DifficultyLevelManager difficultyLevelManager;
		public final DifficultyLevel[] difficultyLevels;
		public final FeedbackLoader feedbackLoader;

		public OnClickListener(DifficultyLevelManager difficultyLevelManager, FeedbackLoader feedbackLoader, OnDialogClickListener listener, DifficultyLevel[] difficultyLevels) {
			this.delegatee = listener;
			this.difficultyLevelManager = difficultyLevelManager;
			this.difficultyLevels = difficultyLevels;
			this.feedbackLoader = feedbackLoader;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON_NEGATIVE and BUTTON_POSITIVE are negative constants, while a row tap passes
			// its position, which is 0 or more, so the last branch only sees list rows.
			if(which == DialogInterface.BUTTON_NEGATIVE) {
				if(this.delegatee != null)
					this.delegatee.onNegativeButtonClick(dialog);
			}
			else if(which == DialogInterface.BUTTON_POSITIVE) {
				// The positive callback receives the native level name, not the displayed label.
				if(this.delegatee != null)
					this.delegatee.onPositiveButtonClick(dialog, (this.selectedDifficultyLevelIndex >= 0 ? this.difficultyLevels[this.selectedDifficultyLevelIndex].name : null));
			}
			else if(which >= 0) {
				// A row tap applies the level and its feedback at once; the buttons only report to
				// the delegate and neither undo nor reapply the choice.
				this.selectedDifficultyLevelIndex = which;
				DifficultyLevelChooser.setDefaultUserDifficultyLevel(this.difficultyLevelManager, this.feedbackLoader, this.difficultyLevels[this.selectedDifficultyLevelIndex]);
			}
		}

	}
}
