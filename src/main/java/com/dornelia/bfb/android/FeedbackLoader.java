/*
 * Loads or unloads feedback classes by name, marks one as primary by index, and stores or reads a
 * user's chosen class.
 */
package com.dornelia.bfb.android;

public interface FeedbackLoader {
	void loadFeedback(String feedbackClass);

	void loadFeedback(int primaryClassIndex, String feedbackClass0, String feedbackClass1, String... feedbackClasses);

	void unloadFeedback();

	void setUserFeedback(String userName, String feedbackClass);

	String getCurrentUserFeedback();
}
