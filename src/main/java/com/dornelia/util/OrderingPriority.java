/*
 * Result type of IOrderable.getPriorityComparedTo, with NONE for no preference.
 */
package com.dornelia.util;

public enum OrderingPriority
{
	LOWER,
	HIGHER,
	NONE;
}
