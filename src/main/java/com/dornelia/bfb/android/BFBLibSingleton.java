/*
 * Wraps the BFBLib native library in one lazily created object that owns a native application
 * handle. Each training, difficulty-level and feedback method passes that handle to a matching
 * static native method. The static initializer loads the library first. getInstance then creates
 * the handle from the documents directory, and tries again on later calls if creation failed or
 * reset destroyed it. getInstance returns null while no handle exists, and the forwarding methods
 * read the current handle field without taking any lock.
 */
package com.dornelia.bfb.android;

import android.util.Log;

import com.dornelia.common.registration.iFeelRegistration;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class providing static and instance methods that interact with the BFBLib library.
 *
 */
public final class BFBLibSingleton implements DifficultyLevelManager, FeedbackLoader {
	private static final String					TAG				= BFBLibSingleton.class.getSimpleName();

	static {
		try {
			// Looks the library up by name on the normal library path; the catch below runs only
			// when that lookup fails.
			System.loadLibrary("BFBLib");
		}
		catch(UnsatisfiedLinkError e) {
			Log.e(TAG, e.getMessage());

			try {
				// Fallback: finds the file this class was loaded from and loads libBFBLib.so from
				// the same folder. An IOException or URISyntaxException is only logged, and the
				// library stays unloaded.
				File jarFile = new File(BFBLibSingleton.class.getProtectionDomain().getCodeSource().getLocation().toURI());

				Log.i(TAG, "My jar is located in " + jarFile.getCanonicalPath());
				File folder = jarFile.getParentFile();
				File soFile = new File(folder, "libBFBLib.so");

				System.load(soFile.getCanonicalPath());
			}
			catch(IOException q) {
				Log.e(TAG, q.getMessage());
			}
			catch(URISyntaxException q) {
				Log.e(TAG, q.getMessage());
			}
		}
	}

	/**
	 * Written only after the new instance's handle field has been set, so a thread that reads a
	 * non-null value also sees that first handle attempt.
	 */
	private static volatile BFBLibSingleton		mInstance			= null;

	/**
	 * Null means no native application exists, either because creation failed or because reset
	 * destroyed it. It is volatile so the retry check in getInstance sees changes made by other
	 * threads.
	 */
	private volatile Long						mNativeAppHandle	= null;

	/**
	 * Guards recreation and destruction of the handle once the instance exists; first construction
	 * uses the class monitor instead, and reset holds both.
	 */
	private final Object						mNativeAppHandleLock;

	private BFBLibSingleton() {
		mNativeAppHandleLock = new Object();
	}

	/**
	 * Retrieves a pointer to the native application object instance.
	 *
	 * @return Pointer the native application object instance
	 */
	public static Long getNativeApplicationHandle() {
		BFBLibSingleton instance = BFBLibSingleton.getInstance();

		// getInstance already returns null whenever the handle is missing, so a non-null result
		// here means a handle was present when checked.
		return instance == null ? null : instance.mNativeAppHandle;
	}

	public static BFBLibSingleton getInstance() {
		// Double-checked locking: the outer check keeps later calls lock-free, and the inner check
		// stops two threads that both saw null from building two instances.
		if(mInstance == null) {
			synchronized(BFBLibSingleton.class) {
				if(mInstance == null) {
					BFBLibSingleton instance = new BFBLibSingleton();
					instance.mNativeAppHandle = BFBLibSingleton.createNativeApplication();
					mInstance = instance;

					// The instance stays stored even when its handle could not be created, but
					// this caller gets null, and the next call takes the retry path below.
					return mInstance.mNativeAppHandle == null ? null : mInstance;
				}
			}
		}

		// Retry creating the native application if a previous attempt failed or it was reset.

		if(mInstance.mNativeAppHandle == null) {
			// Only one thread at a time may recreate the handle, and reset takes the same lock, so
			// creation and destruction cannot interleave.
			synchronized(mInstance.mNativeAppHandleLock) {
				if(mInstance.mNativeAppHandle == null) { // This check here is necessary, because we don't have a lock for mInstance.
					mInstance.mNativeAppHandle = BFBLibSingleton.createNativeApplication();

					return mInstance.mNativeAppHandle == null ? null : mInstance;
				}
			}
		}

		return mInstance;
	}

	private static Long createNativeApplication() {
		File nativeApplicationRootDataDirectory = new File(iFeelRegistration.GetDocumentsDirectory());

		// mkdirs returns false when the folder already exists, so isDirectory tells an existing
		// folder apart from a real failure.
		if(!nativeApplicationRootDataDirectory.mkdirs() && !nativeApplicationRootDataDirectory.isDirectory()) { // Make sure the documents folder exists and can be used.
			Log.e(TAG, "Unable to access the documents folder " + nativeApplicationRootDataDirectory);
			return null;
		}
		else {
			try {
				return createNativeApplication(nativeApplicationRootDataDirectory.getCanonicalPath());
			}
			catch(IOException e) {
				Log.e(TAG, e.getMessage());
				// If the canonical path cannot be resolved, the absolute path is passed instead so
				// that creation is still attempted.
				return createNativeApplication(nativeApplicationRootDataDirectory.getAbsolutePath());
			}
		}
	}

	/**
	 * Destroys the native application, if one exists.
	 */
	public static synchronized void reset() {
		if(mInstance != null) {
			synchronized(mInstance.mNativeAppHandleLock) {
				if(mInstance.mNativeAppHandle != null) {
					Long handle = mInstance.mNativeAppHandle;
					// The field is cleared before the native destroy call, so the next getInstance
					// call creates a fresh native application instead of handing out the destroyed
					// one.
					mInstance.mNativeAppHandle = null;

					BFBLibSingleton.destroyNativeApplication(handle);
				}
			}
		}
	}

	public int getMinutesTrainedToday() {
		return nativeApplicationGetMinutesTrainedToday(mNativeAppHandle);
	}

	public int getMinutesTrainedThisWeek() {
		return nativeApplicationGetMinutesTrainedThisWeek(mNativeAppHandle);
	}

	public int getMinutesTrainedTotal() {
		return nativeApplicationGetMinutesTrainedTotal(mNativeAppHandle);
	}

	public int getDaysCompletedWeek(int minutesTarget) {
		return nativeApplicationGetDaysCompletedWeek(mNativeAppHandle, minutesTarget);
	}

	public int getDaysCompletedTotal(int minutesTarget) {
		return nativeApplicationGetDaysCompletedTotal(mNativeAppHandle, minutesTarget);
	}

	public int backupDatabase() {
		return nativeApplicationBackupDb(mNativeAppHandle);
	}

	public String getCurrentUserDifficultyLevel() {
		return nativeApplicationGetCurrentUserDifficultyLevel(mNativeAppHandle);
	}

	public void setUserDifficultyLevel(String userName, String level) {
		nativeApplicationSetUserDifficultyLevel(mNativeAppHandle, userName, level);
	}

	public void setDifficultyLevel(String level) {
		nativeApplicationSetDifficultyLevel(mNativeAppHandle, level);
	}

	/**
	 * A single class is sent as a one-element array whose entry 0 is also the primary.
	 */
	public void loadFeedback(String primaryFeedbackClassName) {
		nativeApplicationLoadFeedback(mNativeAppHandle, new String[] { primaryFeedbackClassName }, 0);
	}

	/**
	 * Unloading reuses the load call with an empty class array; index 0 is still passed.
	 */
	public void unloadFeedback() {
		nativeApplicationLoadFeedback(mNativeAppHandle, new String[] {  }, 0);
	}

	public void loadFeedback(int primaryIndex, String feedbackClassName0, String feedbackClassName1, String... feedbackClassNames) {
		List<String> feedbacks = new ArrayList<String>(2 + feedbackClassNames.length);

		feedbacks.add(feedbackClassName0);
		feedbacks.add(feedbackClassName1);
		feedbacks.addAll(Arrays.asList(feedbackClassNames));

		// The list always holds two more entries than feedbackClassNames, so toArray allocates a
		// new array of the right size. For example, with one extra name the varargs array has
		// length 1 and the result has length 3. primaryIndex counts from feedbackClassName0.
		nativeApplicationLoadFeedback(mNativeAppHandle, feedbacks.toArray(feedbackClassNames), primaryIndex);
	}

	public void setUserFeedback(String userName, String primaryFeedbackClassName) {
		nativeApplicationSetUserFeedback(mNativeAppHandle, userName, primaryFeedbackClassName);
	}

	public String getCurrentUserFeedback() {
		return nativeApplicationGetCurrentUserFeedback(mNativeAppHandle);
	}

	/**
	 * Uses the fixed user name "Default", the same name DifficultyLevelChooser stores its settings
	 * under.
	 */
	public TrainingGeneralSummary getCurrentUserTrainingGeneralSummary(String statisticFeedbackClassName) {
		return getTrainingGeneralSummary("Default", statisticFeedbackClassName);
	}

	public TrainingGeneralSummary getTrainingGeneralSummary(String userName, String statisticFeedbackClassName) {
		// Output buffer that the native call fills. Its ten slots map by position onto the summary
		// fields below, so reordering these assignments changes which value lands in which field.
		double[] allResults = new double[10];

		// A false result returns null and discards the buffer.
		if(!nativeApplicationGetTrainingGeneralSummary(mNativeAppHandle, userName, statisticFeedbackClassName, allResults)) {
			return null;
		}
		else {
			TrainingGeneralSummary summary = new TrainingGeneralSummary();
			summary.HR_AvgToday = allResults[0];
			summary.HR_AvgWeek = allResults[1];
			summary.HR_AvgTotal = allResults[2];
			summary.HRV_AvgToday = allResults[3];

			summary.HRV_SessionBegin = allResults[4];
			summary.HRV_SessionEnd = allResults[5];

			summary.HRV_RawAvgToday = allResults[6];
			summary.HRV_RawAvgWeek = allResults[7];
			summary.HRV_RawAvgTotal = allResults[8];
			summary.HRV_RawAvgFirstDay = allResults[9];

			return summary;
		}
	}

	public void loadUser(String userName) {
		nativeApplicationLoadUser(mNativeAppHandle, userName);
	}

	/**
	 * Returns the handle as a primitive long, which the Java createNativeApplication() boxes into
	 * the Long kept in mNativeAppHandle.
	 */
	private static native long createNativeApplication(String userRootPath);

	private static native void destroyNativeApplication(long nativeAppHandle);

	private static native int nativeApplicationGetMinutesTrainedToday(long nativeAppHandle);

	private static native int nativeApplicationGetMinutesTrainedThisWeek(long nativeAppHandle);

	private static native int nativeApplicationGetMinutesTrainedTotal(long nativeAppHandle);

	private static native int nativeApplicationGetDaysCompletedWeek(long nativeAppHandle, int minutesTarget);

	private static native int nativeApplicationGetDaysCompletedTotal(long nativeAppHandle, int minutesTarget);

	private static native int nativeApplicationBackupDb(long nativeAppHandle);

	private static native String nativeApplicationGetCurrentUserDifficultyLevel(long nativeAppHandle);

	private static native void nativeApplicationSetUserDifficultyLevel(long nativeAppHandle, String userName, String level);

	private static native void nativeApplicationSetDifficultyLevel(long nativeAppHandle, String level);

	private static native void nativeApplicationLoadFeedback(long nativeAppHandle, String[] primaryFeedbackClassNames, int primaryEntryIndex);

	private static native void nativeApplicationSetUserFeedback(long nativeAppHandle, String userName, String feedbackClassName);

	private static native String nativeApplicationGetCurrentUserFeedback(long nativeAppHandle);

	/**
	 * Reports success as a boolean and returns its data by writing into outResult rather than
	 * returning an array.
	 */
	private static native boolean nativeApplicationGetTrainingGeneralSummary(long nativeAppHandle, String userName, String statisticFeedbackClassName, double[] outResult);

	private static native void nativeApplicationLoadUser(long nativeAppHandle, String userName);

	public static final class TrainingGeneralSummary {
		public double							HR_AvgToday;
		public double							HR_AvgWeek;
		public double							HR_AvgTotal;
		public double							HRV_AvgToday;

		public double							HRV_SessionBegin;
		public double							HRV_SessionEnd;

		public double							HRV_RawAvgToday;
		public double							HRV_RawAvgWeek;
		public double							HRV_RawAvgTotal;
		public double							HRV_RawAvgFirstDay;
	}
}
