/*
 * Holds hash maps under int keys in the inherited CustomArray storage and lets the whole
 * collection travel in a Parcel. writeToParcel writes the entry count, then the keys as an int
 * array, then the values as a list, with keys and values in matching positions. CREATOR reads
 * those same three items in the same order and puts each key back with the value at its index.
 */
package com.norrino.norrino.utility;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parcelable sparse array of hash maps, written to a parcel as a key array
 * followed by a list of values.
 */
public class ParceableSparseArray extends CustomArray<HashMap<String, Object>>  implements Parcelable {
	public ParceableSparseArray() {}
	
	@Override
	public int describeContents() {
		return 0;
	}

	// Parcelling part
	public ParceableSparseArray  (ParceableSparseArray  map) {
	    // Fills this array with every key/value pair of map, walking it by position.
	    for(int a = 0; a < map.size(); a++)
	        put(map.keyAt(a), map.valueAt(a));
	}

	public void writeToParcel(Parcel dest, int flags) {
	    int[] keys = new int[size()];
	    ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String,Object>>();

	    for(int a = 0; a < size(); a++){
	        keys[a] = keyAt(a);
	        values.add(valueAt(a));
	    }

	    dest.writeInt(size());
	    dest.writeIntArray(keys);
	    dest.writeList(values);
	}

	public static Parcelable.Creator<ParceableSparseArray> CREATOR = 
	        new Parcelable.Creator<ParceableSparseArray>() {

	    public ParceableSparseArray createFromParcel(Parcel source) {
	        ParceableSparseArray  read = new ParceableSparseArray ();

	        //Convert two arrays to sparse array
	        int size = source.readInt();
	        int[] keys = new int[size];
	        ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();

	        source.readIntArray(keys);
	        // readList needs a class loader to rebuild the stored maps; the loop below relies on
	        // values holding at least size entries, as writeToParcel writes one value per key.
	        source.readList(values, ArrayList.class.getClassLoader());

	        for(int a = 0; a < size; a++){
	            read.put(keys[a], values.get(a));
	        }

	        return read;
	    }

	    public ParceableSparseArray [] newArray(int size) {
	        return new ParceableSparseArray [size];
	    }
	};
}
