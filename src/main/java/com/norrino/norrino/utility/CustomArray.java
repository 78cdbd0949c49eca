package com.norrino.norrino.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * A sparse-array like map of int keys to values, kept in insertion order
 * until sortList re-orders it. keyAt/valueAt follow the current order.
 */
public class CustomArray<T> {

	private ArrayList<Integer> keys = new ArrayList<Integer>();
	private ArrayList<T> values = new ArrayList<T>();

	public CustomArray() {}

	public void put(int key, T value) {
		int index = indexOfKey(key);
		if (index < 0) {
			keys.add(key);
			values.add(value);
		} else
			values.set(index, value);
	}

	public T get(int key) {
		int index = indexOfKey(key);
		return index < 0 ? null : values.get(index);
	}

	public int indexOfKey(int key) {
		return keys.indexOf(key);
	}

	public void delete(int key) {
		int index = indexOfKey(key);
		if (index >= 0) {
			keys.remove(index);
			values.remove(index);
		}
	}

	public int keyAt(int index) {
		return keys.get(index);
	}

	public T valueAt(int index) {
		return values.get(index);
	}

	public int size() {
		return keys.size();
	}

	public void clear() {
		keys.clear();
		values.clear();
	}

	/*
	 * Orders the entries in place by the numeric string under the given key of each value (a Map):
	 * newest (largest) first when descending is true.
	 */
	public void sortList(final boolean descending, final String key) {
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < keys.size(); i++)
			order.add(i);
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				int result = Long.compare(number(values.get(a)), number(values.get(b)));
				return descending ? -result : result;
			}

			private long number(T value) {
				return Long.parseLong(String.valueOf(((Map<?, ?>) value).get(key)));
			}
		});
		ArrayList<Integer> sortedKeys = new ArrayList<Integer>();
		ArrayList<T> sortedValues = new ArrayList<T>();
		for (int i : order) {
			sortedKeys.add(keys.get(i));
			sortedValues.add(values.get(i));
		}
		keys = sortedKeys;
		values = sortedValues;
	}
}
