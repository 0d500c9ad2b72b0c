package qualavia.com.hrlib.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * An implementation of a circular array list with a fixed size. Additional
 * elements cannot be added once the list is full. Removing an element
 * advances the front of the list.
 * 
 * One extra slot is allocated internally, so the usable capacity is the
 * value passed to the constructor.
 * 
 * @param <E>
 *            same types as ArrayList
 */
public class CircularArrayList<E> extends AbstractList<E> implements
        RandomAccess {

	/*
	 * Definitions 
	 * ----------- 
	 * Normal : index >= start || index < end 
	 * reverse: index >= end || index < start
	 */

	private final List<E> elements;
	private final int slotCount;

	private int start = 0;
	private int end = 0;

	public CircularArrayList(int capacity) {
		// The extra slot keeps start == end meaning empty, while a full list leaves one unused
		// slot between end and start. For example, capacity 3 gives 4 slots.
		slotCount = capacity + 1;
		elements = new ArrayList<E>(Collections.nCopies(slotCount, null));
	}

	public int capacity() {
		return slotCount - 1;
	}

	/**
	 * Maps any int, including a negative one, into 0..slotCount-1. With 5 slots, -1 becomes 4.
	 */
	private int wrapIndex(int i) {
		int m = i % slotCount;
		if (m < 0) { // java modulus can be negative
			m += slotCount;
		}
		return m;
	}

	private void shiftRight(int fromIndex, int toIndex) {
		// Copies from the back so that each element is read before its slot is overwritten.
		assert toIndex > fromIndex;
		for (int i = toIndex - 1; i >= fromIndex; i--) {
			set(i + 1, get(i));
		}
	}

	@Override
	public int size() {
		// When end has wrapped below start, adding slotCount gives the count. For example, start
		// 3, end 1 and 4 slots give 1 - 3 + 4 = 2.
		int size = end - start;
		if (end < start) // reverse
			size += slotCount;
		return size;
	}

	@Override
	public E get(int index) {
		if (index < 0 || index >= size())
			throw new IndexOutOfBoundsException();
		return elements.get(wrapIndex(start + index));
	}

	public double[] getDoubleArray() {
		double[] vec = new double[size()];

		for (int i = 0; i < size(); i++)
			try {
				vec[i] = (Double) get(i);
			} catch (Exception e) {
				e.getMessage();
			}

		return vec;
	}

	@Override
	public E set(int index, E element) {
		if (index < 0 || index >= size())
			throw new IndexOutOfBoundsException();
		return elements.set(wrapIndex(start + index), element);
	}

	@Override
	public void add(int index, E element) {
		int size = size();
		if (size == slotCount - 1) {
			throw new IllegalStateException(
					"Cannot add element."
							+ " CircularArrayList is filled to capacity.");
		}
		if (index < 0 || index > size)
			throw new IndexOutOfBoundsException();
		// end advances before shifting so that the new last index is below size() and set accepts
		// it.
		end = wrapIndex(end + 1);
		if (index < size)
			shiftRight(index, size);
		set(index, element);
	}

	@Override
	public E remove(int index) {
		int size = size();
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException();
		E element = get(index);
		if (index > 0) {
			// The elements before index move one place back, overwriting the removed one.
			// Advancing start then drops the duplicated front slot.
			shiftRight(0, index);
		}
		start = wrapIndex(start + 1);
		return element;
	}
}
