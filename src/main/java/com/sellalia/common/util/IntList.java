/*
 * Growable list of primitive ints kept in a public array plus a public count of used slots; only
 * the first size entries of data count. add always appends at the end, removals shift later
 * entries left, and growth reallocates to the requested capacity plus 32 spare slots.
 */
package com.sellalia.common.util;

import android.support.annotation.NonNull;

public final class IntList {

	/**
	 * Backing array; it may be longer than size and can hold stale values past it.
	 */
	public int[] data;
	public int size;


	@NonNull
	@Override
	public final Object clone() throws CloneNotSupportedException {

		// The private constructor copies the whole backing array, then setSize cuts the logical
		// length back to this list's size.
		final IntList clone = new IntList(data);
		clone.setSize(size);

		return clone;
	}


	public IntList() {
		this(64);
	}


	public IntList(int initCapacity) {
		data = new int[initCapacity];
	}


	private IntList(@NonNull int[] data) {
		size = data.length;
		this.data = new int[size];

		System.arraycopy(data, 0, this.data, 0, size);
	}


	public final void ensureCapacity(int capacity) {
		if (capacity > data.length) {
			// The 32 spare slots avoid a reallocation on every add; for example, growing a 64-slot
			// array to hold 65 items makes it 97 long.
			final int[] newData = new int[capacity + 32];

			System.arraycopy(data, 0, newData, 0, size);

			data = newData;
		}
	}


	public final void setSize(int size) {
		// Growing zero-fills the new slots, since removals leave old values in the array.
		// Shrinking only lowers the count.
		if (size > this.size) {
			ensureCapacity(size);
			for (int i = this.size; i < size; i++) data[i] = 0;
		}

		this.size = size;
	}


	public final boolean add(int n) {
		// The index is always the current size, so the value is appended and no shifting happens.
		final int index = size;

		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException("Unable to add item at index: " + index);
		}

		ensureCapacity(size + 1);

		if (index < size) {
			System.arraycopy(data, index, data, index + 1, size - index);
		}

		data[index] = n;

		size++;

		return true;
	}


	public final int get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Unable to get item at index: " + index);
		}

		return data[index];
	}


	public final int removeAt(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Unable to remove item at index: " + index);
		}

		final int result = data[index];

		size--;

		if (index < size) {
			// Shifts the tail left over the removed slot. The old last slot keeps its value but
			// now lies past size.
			System.arraycopy(data, index + 1, data, index, size - index);
		}

		return result;
	}


	public final boolean remove(int n) {
		// Only the first matching value is removed, and the method returns false when none
		// matches.
		int index = -1;

		for (int i = 0; i < size; i++) {
			if (data[i] == n) {
				index = i;
				break;
			}
		}

		if (index >= 0) {
			removeAt(index);

			return true;
		}

		return false;
	}


	@NonNull
	public final int[] toArray() {
		final int[] result = new int[size];

		System.arraycopy(data, 0, result, 0, size);

		return result;
	}


	@Override
	public final String toString() {
		// Joins values with ", "; for example, {1, 2, 3} gives "1, 2, 3", and an empty list gives
		// "".
		final StringBuilder sb = new StringBuilder(size * 3);

		for (int i = 0; i < size; i++) {
			sb.append(data[i]);
			if (i < size - 1) sb.append(", ");
		}

		return sb.toString();
	}

}
