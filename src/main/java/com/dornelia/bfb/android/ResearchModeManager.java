/*
 * Declares a boolean research-mode switch, with a setter and a matching query.
 */
package com.dornelia.bfb.android;

public interface ResearchModeManager {
	void setResearchMode(boolean enable);

	boolean isResearchMode();
}
