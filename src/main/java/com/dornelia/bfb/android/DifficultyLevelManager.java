/*
 * Stores a user's difficulty level by name, sets the active level, and reads back the current
 * user's level.
 */
package com.dornelia.bfb.android;

public interface DifficultyLevelManager {
	void setUserDifficultyLevel(String userName, String name);

	void setDifficultyLevel(String name);

	String getCurrentUserDifficultyLevel();
}
