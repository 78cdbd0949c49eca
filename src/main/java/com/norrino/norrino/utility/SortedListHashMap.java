/*
 * Keeps values in a HashMap by key, while an ArrayList holds the keys ordered by the comparator
 * applied to their values, or in insertion order if the comparator is null. A second list, null
 * until a filter method first creates it, holds a subset of keys in the same relative order as the
 * main list. Removal drops a key from the map and both lists.
 */
package com.norrino.norrino.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/*
 * This is an optimized hashmap for accessing keys quickly and still have the values sorted in a list. 
 * For adding and removing items is pricier than normal list/map. O(n). Use for small lists.
 * 
 */
public class SortedListHashMap<X, Y> {

	private ArrayList<X> list = new ArrayList<X>();
	private HashMap<X, Y> map = new HashMap<X, Y>();
	private Comparator<Y> mComparator;

	/*
	 * If mComparator is null then insertion order is taken
	 */
	public SortedListHashMap(Comparator<Y> comparator) {
		mComparator = comparator;
	}

	public void add(X key, Y value) {
		if (list.contains(key))
			list.remove(key);
		
		list.add(key);
		map.put(key, value);
		
		if (mComparator != null) {
			// The new key starts last and swaps left only while its value is strictly less than
			// its neighbour's, so equal values keep arrival order; values 1,3,5 plus 2 swap past 5
			// and 3, stopping after 1.
			for (int i = list.size() - 1; i > 0; i--) {
				if (mComparator.compare(value, map.get(list.get(i - 1))) < 0) {
					Collections.swap(list, i, i - 1);
				} else
					break;
			}
		}
	}
	
	private ArrayList<X> filteredList;
	
	public void addToFiltered(int index) {
		if (index < list.size() && index >= 0) {
			if (filteredList == null)
				filteredList = new ArrayList<X>();
			
			X key = list.get(index);
			
			addtoFilteredByKey(key);
			
		}
	}
	
	public void addtoFilteredByKey(X key) {
		if (list.contains(key)) {
			if (filteredList == null)
				filteredList = new ArrayList<X>();
			
			int index = list.indexOf(key);
			if (filteredList.contains(key)) // removes self to do sorting
				filteredList.remove(key);
			
			// Scans back to the first entry not after this key in the main list and inserts just
			// after it; main [a,b,c,d], filter [a,d], adding c stops at a, giving [a,c,d].
			int i = filteredList.size() - 1;			
			for (; i >= 0; i--) {
				if (index < list.indexOf(filteredList.get(i)))
					;
				else
					break;
			}
			
			filteredList.add(i+1, key);
		}
	}

	/**
	 * Replaces any earlier filter with every key in current main order.
	 */
	public void addAllToFiltered() {
		filteredList = new ArrayList<X>();
		for (X key : list) {
			filteredList.add(key);
		}		
	}
	
	public int size() {
		return list.size();
	}
	
	public int sizeFiltered() {
		return (filteredList == null) ? 0 : filteredList.size();
	}

	public Y get(int index) {
		return map.get(list.get(index));
	}

	public Y getByKey(X key) {
		return map.get(key);
	}
	
	public Y getFiltered(int index) {
		// Null while no filter exists; otherwise a bad index throws as ArrayList does.
		return (filteredList == null) ? null : map.get(filteredList.get(index));
	}

	public Y remove(int index) {
		X key = list.get(index);		
		return removeKey(key);		
	}

	public Y removeKey(X key) {		
		list.remove(key);
		
		if (filteredList != null && filteredList.contains(key))
			filteredList.remove(key);
		
		return map.remove(key);		
	}
	
	public boolean containsKey(X key) {
		return list.contains(key);
	}
	
	public void resetFiltered() {
		// Afterwards sizeFiltered gives 0 and getFiltered gives null.
		filteredList = null;
				
	}
}
