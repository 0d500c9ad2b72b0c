package com.dornelia.util;

/**
 * Implemented by an object that participates in an ordering scheme with other objects of the same type.
 */
public interface IOrderable<T>
{
	/**
	 * Getter for the relative ordering priority that the implementor has in relation to other objects of the same type.
	 * @param other The object to perform the comparison against.
	 * @return An indication of the ordering priority of the implementor in relation to the other object.
	 */
	public OrderingPriority getPriorityComparedTo(T other);
}
