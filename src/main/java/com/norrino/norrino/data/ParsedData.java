/*
 * Holds the app's parsed server data in one process-wide object so screens can share it: string
 * values, albums, photos, calendar counts, three event lists, photo detail and tags, map users,
 * friend lists, saved locations and hot spots. Most collections are created on their first insert,
 * read back by key or index, and dropped by a matching free method. Photos and saved locations
 * each keep a full set plus a filtered view. The trophy and saved-location filter methods rebuild
 * that view by time, and the photo getters read from it.
 */
package com.norrino.norrino.data;

import com.google.android.gms.maps.model.Marker;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.friends.Friend;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.SortedListHashMap;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public final class ParsedData implements NorrinoConstants {
	/**
	 * Created lazily by getInstance and null until then, which getInstanceIfExists exposes to
	 * callers that must not create it.
	 */
	private static ParsedData instance = null;
	HashMap<String, ArrayList<String>> calendarData = null;
	private ParceableSparseArray albumDataList = null;
	private ParceableSparseArray photoDataList = null;
	/**
	 * View over the photos that every photo getter reads. It is null until first read, then either
	 * the same object as photoDataList or a separate array built by a trophy filter.
	 */
	private ParceableSparseArray photoDataListFiltered = null;
	/**
	 * Calendar entries that getCalendarData(Calendar) looks up with a dd/MM/yyyy date string, each
	 * mapping names to integer values.
	 */
	private HashMap<String, HashMap<String, Integer>> dateList = null;
	private ParceableSparseArray upcomingEventsList = null;
	private ParceableSparseArray pastEventsList = null;
	private ParceableSparseArray invitedEventsList = null;
	private ArrayList<HashMap<String, String>> mapUserList = null;
	private ArrayList<HashMap<String, String>> EventFriendList = null;
	private ArrayList<Friend> FriendRequestList = null;
	/**
	 * Keyed by each location's integer id and ordered by SavedLocationsComparator. It also carries
	 * its own filtered subset, which the saved-location filter methods rebuild.
	 */
	private SortedListHashMap<Integer, HashMap<String, String>> savedLocationList = null;

	/**
	 * Created eagerly, so insertStringData can put without a null check.
	 */
	private HashMap<String, String> dataHashMap = new HashMap<String, String>();
	private boolean flag;
	private PhotoDetail photoDetail;

	private ArrayList<HashMap<String, String>> hotSpotsList = null;
	private ArrayList<HashMap<String, String>> hotSpotUsersList = null;
	/**
	 * Markers read through getHotSpotMarkerData and cleared at the same time as hotSpotsList.
	 */
	private ArrayList<Marker> hotSpotsMarkersList;
	private HashMap<String, String> codHashMap;
	private int totalPhotos;



	private ParsedData() {
	}

	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ParsedData getInstance() {
		ParsedData mInstance;
		if (instance == null) {
			instance = new ParsedData();
			mInstance = instance;
		} else {
			mInstance = instance;
		}
		return mInstance;
	}

	/**
	 * Returns null until getInstance has run once, letting callers read data without creating the
	 * holder.
	 */
	public static ParsedData getInstanceIfExists() {
		return instance;
	}

	/*
	 * Stores a string value under the given key.
	 */
	public void insertStringData(String key, String value) {
		dataHashMap.put(key, value);
	}

	/*
	 * Returns the string value stored under the given key.
	 */
	public String getStringData(String key) {
		String mString;
		if (dataHashMap == null) {
			mString = null;
		} else {
			mString = dataHashMap.get(key);
		}
		return mString;
	}

	/*
	 * Returns the hash map of all stored string data.
	 */
	public HashMap<String, String> getHashMapOfStringData() {
		return dataHashMap;
	}

	/* Data related to photos (over view of photos) */

	/* First photo related functions */

	/*
	 * Insert album information at the given position.
	 */
	public void insertAlbumData(int position, HashMap<String, Object> data) {
		if (albumDataList == null) {
			albumDataList = new ParceableSparseArray();
			albumDataList.put(position, data);
		} else {
			albumDataList.put(position, data);
		}
	}

	/**
	 * This Method is used to get the album list size.
	 */
	public int getAlbumSize() {
		int mSize;
		if (albumDataList != null) {
			mSize = albumDataList.size();
		} else {
			mSize = 0;
		}
		return mSize;
	}
	public int getTotalNoPhotos() {
		return totalPhotos;
	}
	/*
	 * For any given position, get the album data from inserted data
	 */
	public HashMap<String, Object> getAlbumData(int position) {
		// Position is an index handed to valueAt, not the key used by insertAlbumData. An absent
		// or empty list yields null instead of an index lookup.
		HashMap<String, Object> dataHashMapMap;
		if (albumDataList == null || albumDataList.size() == 0) {
			dataHashMapMap = null;
		} else {
			dataHashMapMap = albumDataList.valueAt(position);
		}
		return dataHashMapMap;

	}

	/*
	 * For a given value for a key, change the value
	 */

	public void editAlbumData(int position, String key1, String key2, String key3, String value1, String value2, String value3) {
		// All three values go into the same map object held in the array, so no re-put is needed.
		// The call is ignored when there are no albums.
		if (albumDataList != null && albumDataList.size() != 0) {
			albumDataList.valueAt(position).put(key1, value1);
			albumDataList.valueAt(position).put(key2, value2);
			albumDataList.valueAt(position).put(key3, value3);
		}
	}

	/**
	 * This Method is used to free the album data.
	 */

	public void freeAlbumData() {
		// After the reference is dropped, getAlbumSize reports 0 and getAlbumData returns null.
		albumDataList = null;
		System.gc();
	}

	/* START :- code for photos */

	/*
	 * Insert photo information at the given key; an existing filtered entry
	 * for that key is updated as well.
	 */
	public void insertPhotoData(int position, HashMap<String, Object> data) {
		if (photoDataList == null) {
			photoDataList = new ParceableSparseArray();
			photoDataList.put(position, data);
		} else {
			photoDataList.put(position, data);
			// The filtered view is refreshed only for a key it already holds, so a new photo
			// outside the active filter stays hidden until a filter method runs again. When the
			// view is the same object as photoDataList, this put repeats the one above.
			if((photoDataListFiltered != null) && (photoDataListFiltered.indexOfKey(position) >= 0)) {
				photoDataListFiltered.put(position, data);
			}
		}
	}

	/*
	 * For a given value for a key, change the value of the photo stored
	 * under the given key.
	 */
	public void replacePhotoData(int position, String key,
								 String value) {
		if (photoDataList != null) {
			// The lookup goes through the filtered view, so the key must be visible in the current
			// filter. The edited map is then stored back under the same key in both arrays.
			HashMap<String, Object> mData = getPhotoData(position);
			mData.put(key, value);
			photoDataList.put(position, mData);
			if((photoDataListFiltered != null) && (photoDataListFiltered.indexOfKey(position) >= 0)) {
				photoDataListFiltered.put(position, mData);
			}
		}
	}

	/*
	 * For a given value for a key, change the value of the photo at the
	 * given position.
	 */
	public void replacePhotoDataByPosition(int position, String key,
										   String value) {
		if (photoDataList != null) {
			// Position is an index into the filtered view. The photo's "id" string, parsed as an
			// int, is the key under which the edited map is written back; for example, an id of
			// "42" writes to key 42 in both arrays.
			HashMap<String, Object> mData = getPhotoDataByPosition(position);
			mData.put(key, value);
			photoDataList.put(Integer.parseInt(((String) mData
					.get("id"))), mData);
			if((photoDataListFiltered != null) && (photoDataListFiltered.indexOfKey(Integer.parseInt(((String) mData.get("id")))) >= 0)) {
				photoDataListFiltered.put(Integer.parseInt(((String) mData.get("id"))), mData);
			}

		}
	}

	/**
	 * This Method is used to get the photo list size.
	 */
	public int getPhotoDataSize() {
		int mSize;
		if (photoDataList == null) {
			mSize = 0;
		} else {
			// Reading the size aliases the filtered view to the full list when no filter has been
			// applied. The count is therefore that of whatever view the getters currently show.
			if (photoDataListFiltered == null) photoDataListFiltered = photoDataList;
			mSize = photoDataListFiltered.size();
		}
		return mSize;
	}

	/*
	 * For any given key, get the photo data from inserted data
	 */
	public HashMap<String, Object> getPhotoData(int position) {
		// Same aliasing as getPhotoDataSize. This is a key lookup that returns null when the key
		// is not in the current view.
		if (photoDataListFiltered == null) photoDataListFiltered = photoDataList;
		HashMap<String, Object> mHashMap;
		if (photoDataListFiltered == null || photoDataListFiltered.indexOfKey(position)  < 0) {
			mHashMap = null;
		} else {
			mHashMap = photoDataListFiltered.get(position);
		}

		return mHashMap;
	}

	/*
	 * For any given position, get the photo data from inserted data
	 */
	public HashMap<String, Object> getPhotoDataByPosition(int position) {

		if (photoDataListFiltered == null) photoDataListFiltered = photoDataList;
		HashMap<String, Object> mHashMap;
		// Position is an index into the current view's values, in the order valueAt exposes them.
		if (photoDataListFiltered == null || photoDataListFiltered.size() < position) {
			mHashMap = null;
		} else {
			mHashMap = photoDataListFiltered.valueAt(position);
		}
		return mHashMap;
	}

	/*
	 * Returns List of item inseted inside photo list
	 */
	public ParceableSparseArray getPhotoDataList() {
		// Returns the live view object itself; with no filter applied, that is photoDataList.
		if (photoDataListFiltered == null) photoDataListFiltered = photoDataList;
		return photoDataListFiltered;
	}

	/**
	 * Rebuilds the filtered view with photos whose "timestamp" string lies within 86400 seconds,
	 * one day, of now in either direction. Each kept photo is keyed by its parsed "id".
	 */
	public ParceableSparseArray getTrophiesDataTodaysData() {

		if (photoDataList == null) {
			return null;
		} else {
			Long tsLong = System.currentTimeMillis() / 1000;
			photoDataListFiltered = new ParceableSparseArray();
			for (int i = 0; i < photoDataList.size(); i++) {
				HashMap<String, Object> valueHashMap = photoDataList.valueAt(i);
				String timeStamp = (String) valueHashMap.get("timestamp");
				int key = Integer.parseInt((String) valueHashMap.get("id"));
				// With now at 1,000,000 s, a photo at 913,600 s differs by exactly 86,400 and is
				// kept. One at 913,599 s is dropped, and one at 1,050,000 s is kept too, since the
				// gap is taken as an absolute value.
				if (Math.abs(tsLong-Long.parseLong(timeStamp)) <= 86400L) {
					photoDataListFiltered.put(key, valueHashMap);
				}
			}
			return photoDataListFiltered;
		}
	}

	/**
	 * Clears any filter by making the view the full array again. Returns null when no photos are
	 * loaded.
	 */
	public ParceableSparseArray getTrophiesDataAllData() {
		photoDataListFiltered = photoDataList;
		return photoDataListFiltered;
	}

	/**
	 * Replaces the filtered view with a new array. Each photo's timestamp, held in seconds, is
	 * multiplied by 1000 before being compared with the caller's millisecond Timestamps.
	 */
	public ParceableSparseArray getTrophiesDataDataByDate(Timestamp startTimeStamp, Timestamp endTimeStamp) {
		if (photoDataList == null) {
			return null;
		} else {
			photoDataListFiltered = new ParceableSparseArray();
			Timestamp tempTimeStamp;
			// Distinct bounds select an inclusive range, so a photo exactly at start or end is
			// kept.
			if (startTimeStamp.compareTo(endTimeStamp) != 0) {
				for (int i = 0; i < photoDataList.size(); i++) {
					HashMap<String, Object> valueHashMap = photoDataList.valueAt(i);
					String timeStampS = (String) valueHashMap.get("timestamp");
					int key = Integer.parseInt((String) valueHashMap.get("id"));
					long timeStampMillSec = Long.parseLong(timeStampS) * 1000;
					tempTimeStamp = new Timestamp(timeStampMillSec);
					if ((tempTimeStamp.compareTo(startTimeStamp) >= 0) && (tempTimeStamp.compareTo(endTimeStamp) <= 0)) {
						photoDataListFiltered.put(key, valueHashMap);
					}
				}
			} else if (startTimeStamp.compareTo(endTimeStamp) == 0) {
				// Equal bounds mean a single chosen moment: photos within 86400 seconds on either
				// side are kept, a two-day window centred on start. For start at 500,000,000 ms, a
				// photo at 413,600 s is 86,400 s away and kept. The division truncates, so a gap
				// of up to 86,400,999 ms still counts.
				for (int i = 0; i < photoDataList.size(); i++) {
					HashMap<String, Object> valueHashMap = photoDataList.valueAt(i);
					String timeStamp = (String) valueHashMap.get("timestamp");
					int key = Integer.parseInt((String) valueHashMap.get("id"));
					long timeStampMillSec = Long.parseLong(timeStamp) * 1000;
					if (Math.abs(startTimeStamp.getTime() - timeStampMillSec) / 1000 <= 86400L) {
						photoDataListFiltered.put(key, valueHashMap);
					}
				}
			}

			return photoDataListFiltered;
		}
	}

	/**
	 * This Method is used to free the photo data.
	 */
	public void freePhotoData() {
		// Both arrays are cleared together, so the filtered view never outlives the data it was
		// built from.
		photoDataList = null;
		photoDataListFiltered = null;
		System.gc();
	}

	/* END :- code for photos */

	/* calendar view data methods */
	public HashMap<String, HashMap<String, Integer>> getCalendarData() {
		return dateList;
	}

	public HashMap<String, Integer> getCalendarData(Calendar cal) {

		// The selected day is formatted in the default time zone and compared as text with each
		// key. The first equal key's map is returned, or null when nothing matches or no calendar
		// data is held.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		Date seletedDate = new Date(cal.getTimeInMillis());
		if (dateList == null || dateList.isEmpty()) {
			return null;
		} else {
			for (Iterator<String> iterator = dateList.keySet().iterator(); iterator
					.hasNext(); ) {
				String key = iterator.next();
				if (key.contentEquals(formatter.format(seletedDate))) {
					return dateList.get(key);
				}
			}
			return null;

		}
	}

	public void insertCalendarData(HashMap<String, HashMap<String, Integer>> calData) {
		// Stores the caller's map itself, so later changes the caller makes to it show up here.
		dateList = calData;

	}

	public void freeCalendarData() {
		dateList = null;
	}

	/* Event list data methods: "1" upcoming, "2" past, "3" invited */

	public void insertEventListData(ParceableSparseArray eventList, String which) {
		// Incoming entries are merged into the existing list for that type by key, rather than
		// replacing it. A null eventList only ensures the list exists, and any other which value
		// stores nothing.
		if (which.contentEquals("2")) {
			if (pastEventsList == null) {
				pastEventsList = new ParceableSparseArray();
			}

			if (eventList != null) {
				for (int i = 0; i < eventList.size(); i++) {
					pastEventsList.put(eventList.keyAt(i), eventList.valueAt(i));
				}
			}
		} else if (which.contentEquals("3")) {
			if (invitedEventsList == null) {
				invitedEventsList = new ParceableSparseArray();
			}

			if (eventList != null) {
				for (int i = 0; i < eventList.size(); i++) {
					invitedEventsList.put(eventList.keyAt(i), eventList.valueAt(i));
				}
			}
		}
		else if (which.contentEquals("1")) {
			if (upcomingEventsList == null) {
				upcomingEventsList = new ParceableSparseArray();
			}

			if (eventList != null) {
				for (int i = 0; i < eventList.size(); i++) {
					upcomingEventsList.put(eventList.keyAt(i), eventList.valueAt(i));
				}
			}
		}
	}

	/**
	 * Any which other than "1", "2" or "3" gives null, as does a type never inserted or cleared by
	 * removeEventListData.
	 */
	public ParceableSparseArray getEventListData(String which) {
		ParceableSparseArray eventsList;
		if (which.contentEquals("2")) {
			eventsList = pastEventsList;
		} else if (which.contentEquals("1")) {
			eventsList = upcomingEventsList;
		} else if (which.contentEquals("3")) {
			eventsList = invitedEventsList;
		} else {
			eventsList = null;
		}

		return eventsList;
	}

	public void removeEventListData() {
		upcomingEventsList = null;
		pastEventsList = null;
		invitedEventsList = null;
	}

	/* Orders saved locations by timestamp, newest first */
	public class SavedLocationsComparator implements
			Comparator<HashMap<String, String>> {

		@Override
		public int compare(HashMap<String, String> lhs,
						   HashMap<String, String> rhs) {
			// Larger timestamp first: lhs newer than rhs gives -1, and any other case gives 1.
			int out = (Long.parseLong(lhs.get("timestamp")) > Long
					.parseLong(rhs.get("timestamp"))) ? -1 : 1;
			return out;
		}
	}

	/* Methods that are used for photo details */

	/*
	 * Insert the photo details
	 */
	public void insertPhotoDetail(HashMap<String, String> details) {
		// Replaces only the detail map; any tag list already collected on the same holder is kept.
		if (photoDetail == null) {
			photoDetail = new PhotoDetail();
			photoDetail.detail = details;
		} else {
			photoDetail.detail = details;
		}
	}

	/* Norrino Photo tag Code */
	public void insertPhotoTagDetail(Friend tag) {
		// Tags append to one list on the shared holder, which is created with its list on demand.
		// They are dropped by freePhotoTagData or freePhotoDetailData.
		if (photoDetail == null) {
			photoDetail = new PhotoDetail();
			photoDetail.tagList = new ArrayList<Friend>();
			photoDetail.tagList.add(tag);
		} else if (photoDetail.tagList == null) {
			photoDetail.tagList = new ArrayList<Friend>();
			photoDetail.tagList.add(tag);
		} else {
			photoDetail.tagList.add(tag);
		}
	}

	/* Inner class created for photo detail data */
	private class PhotoDetail {
		HashMap<String, String> detail; /* unique photo related information */
		ArrayList<Friend> tagList; /* Tag list information of photos */
	}

	/*
	 * Retrieve the photo details
	 */
	public HashMap<String, String> getPhotoDetailData() {
		HashMap<String, String> mHashMap;
		if (photoDetail == null || photoDetail.detail == null) {
			mHashMap = null;
		} else {
			mHashMap = photoDetail.detail;
		}

		return mHashMap;
	}

	/* Get photo tag data at specific positions */
	public Friend getPhotoTagDataAt(int index) {
		Friend mNewFriend;
		// A tag is returned only once detail data has also been inserted, so tags added before
		// insertPhotoDetail read as null here. The index must be within the tag list.
		if (photoDetail == null || photoDetail.detail == null || photoDetail.tagList.size() <= 0) {
			mNewFriend = null;
		} else {
			mNewFriend = photoDetail.tagList.get(index);
		}

		return mNewFriend;
	}

	public int getPhotoTagDataSize() {
		int mIntValue;
		// Expects insertPhotoDetail or insertPhotoTagDetail to have created the holder first.
		if (photoDetail.tagList == null || photoDetail.tagList.size() <= 0) {
			mIntValue = 0;
		} else {
			mIntValue = photoDetail.tagList.size();
		}

		return mIntValue;
	}

	/* Methods to free complete photo detail data */
	public void freePhotoDetailData() {
		// Drops details and tags together, since both live on the same holder.
		photoDetail = null;
		System.gc();
	}

	/* Methods to free complete photo tag data */
	public void freePhotoTagData() {
		// Keeps the detail map and clears only the tags. The holder must exist when this is
		// called.
		photoDetail.tagList = null;
		System.gc();
	}

	/**
	 * This Method is used to insert User Data into List.
	 */
	public void insertMapUser(HashMap<String, String> userData) {
		// Users are appended in arrival order, so getMapUser's position is the insertion index.
		if (mapUserList == null) {
			mapUserList = new ArrayList<HashMap<String, String>>();
			mapUserList.add(userData);
		} else {
			mapUserList.add(userData);
		}
	}

	/**
	 * This Method is used to get the map user at the given position.
	 */
	public HashMap<String, String> getMapUser(int position) {
		HashMap<String, String> mHashMap;
		if (mapUserList != null) {
			mHashMap = mapUserList.get(position);
		} else {
			mHashMap = null;
		}
		return mHashMap;
	}

	/**
	 * This Method is used to get the map user list size.
	 */
	public int getMapUserListSize() {
		int mIntValue;
		if (mapUserList == null || mapUserList.size() <= 0) {
			mIntValue = 0;
		} else {
			mIntValue = mapUserList.size();
		}
		return mIntValue;
	}

	/**
	 * This Method is used to free the map user list.
	 */
	public void freeMapUserList() {
		mapUserList = null;
		System.gc();
	}

	/**
	 * Store the event friend list.
	 */
	public void insertEventFrndListData(ArrayList<HashMap<String, String>> friendlist) {

		// Stores the given list itself, replacing any earlier one.
		EventFriendList = friendlist;
	}

	/**
	 * Retrieve the event friend list.
	 */
	public ArrayList<HashMap<String, String>> getEventFrndListData() {
		return EventFriendList;
	}

	public void insertFriendRequestListData(ArrayList<Friend> friendlist) {
		if (FriendRequestList == null) {
			FriendRequestList = new ArrayList<Friend>();
		}
		// The list passed in becomes the stored list, replacing any earlier list reference.
		FriendRequestList = friendlist;
	}

	/**
	 * Retrieve the friend request list.
	 */
	public ArrayList<Friend> getFriendRequestListData() {
		return FriendRequestList;
	}

	/* Saved location data methods */

	public void insertSavedLocationData(HashMap<String, String> valueHashMap) {
		// The comparator is fixed when the list is first created, so it orders every later add
		// until freeSavedLocationList.
		if (savedLocationList == null) {
			savedLocationList = new SortedListHashMap<Integer, HashMap<String, String>>(new SavedLocationsComparator());
		}

		// The location's "id" string is parsed as the integer key, so removeSaveLocationData and
		// updateSaveLocationData address it by that id.
		savedLocationList.add(Integer.parseInt(valueHashMap.get("id")), valueHashMap);
	}

	public SortedListHashMap<Integer, HashMap<String, String>> getSavedLocationData() {
		return savedLocationList;
	}

	public int getSavedLocationListSize() {
		int mSize;
		if (savedLocationList != null) {
			mSize = savedLocationList.size();
		} else {
			mSize = 0;
		}
		return mSize;
	}

	/**
	 * The filter methods return nothing. They change the filtered subset held inside
	 * savedLocationList, which callers then read through getSavedLocationData, and each requires
	 * at least one saved location to have been inserted.
	 */
	public void getSavedLocationDataAllData() {
		savedLocationList.addAllToFiltered();
	}

	/**
	 * Measures from today at 23:59:59 local time and keeps entries within 86400 seconds of it
	 * either way. An entry at 00:00:00 today is 86,399 s away and kept, and one at 23:59:59
	 * yesterday is exactly 86,400 s away and kept as well.
	 */
	public void getSavedLocationDataTodaysData() {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.set(Calendar.HOUR_OF_DAY, 23);
		mCalendar.set(Calendar.MINUTE, 59);
		mCalendar.set(Calendar.SECOND, 59);
		// Clearing first makes each call a fresh filter instead of adding to the previous
		// selection.
		savedLocationList.resetFiltered();

		for (int i = 0; i < savedLocationList.size(); i++) {
			String timeStamp = savedLocationList.get(i).get("timestamp");
			if (Math.abs((mCalendar.getTimeInMillis() - (Long.parseLong(timeStamp) * 1000)))
					/ 1000 <= 86400L) {
				savedLocationList.addToFiltered(i);
			}
		}
	}

	/**
	 * Uses the same two cases as getTrophiesDataDataByDate: distinct bounds select an inclusive
	 * range, and equal bounds a window of one day either side of start. Matching indexes are added
	 * to the freshly cleared filtered subset.
	 */
	public void getSavedLocationDataDataByDate(Timestamp startTimeStamp, Timestamp endTimeStamp) {
		savedLocationList.resetFiltered();
		Timestamp tempTimeStamp;
		if (startTimeStamp.compareTo(endTimeStamp) != 0) {
			for (int i = 0; i < savedLocationList.size(); i++) {
				String timeStampS = savedLocationList.get(i).get("timestamp");
				long timeStampMillSec = Long.parseLong(timeStampS) * 1000;
				tempTimeStamp = new Timestamp(timeStampMillSec);
				if ((tempTimeStamp.compareTo(startTimeStamp) >= 0) && (tempTimeStamp.compareTo(endTimeStamp) <= 0)) {
					savedLocationList.addToFiltered(i);
				}
			}
		} else if (startTimeStamp.compareTo(endTimeStamp) == 0) {
			for (int i = 0; i < savedLocationList.size(); i++) {
				String timeStamp = savedLocationList.get(i).get("timestamp");
				if (Math.abs(startTimeStamp.getTime() - Long.parseLong(timeStamp) * 1000) / 1000 <= 86400L) {
					savedLocationList.addToFiltered(i);
				}
			}
		}
	}

	/**
	 * Returns whatever SortedListHashMap.removeKey yields for that id.
	 */
	public HashMap<String, String> removeSaveLocationData(int key) {
		return savedLocationList.removeKey(Integer.valueOf(key));
	}

	public void updateSaveLocationData(int key, HashMap<String, String> valueHashMap) {
		// Removing and re-adding lets the new value take its place under the comparator. The key
		// is then put into the filtered subset.
		removeSaveLocationData(key);
		savedLocationList.add(Integer.valueOf(key), valueHashMap);
		savedLocationList.addtoFilteredByKey(key);
	}

	public void freeSavedLocationList() {
		if (savedLocationList != null) {
			savedLocationList = null;
		}
	}

	/**
	 * @param aflag back status flag to store
	 */
	public void setbackstatus(boolean aflag) {
		// The flag is only stored and read back; nothing else in this class consults it.
		this.flag = aflag;
	}

	/**
	 * @return the stored back status flag
	 */
	public boolean getbackstatus() {
		return this.flag;
	}

	/* hot spots data method */
	public void insertHotSpotsData(HashMap<String, String> hotSpotsInfo) {
		// Hot spots are appended in arrival order, so getHotSpotsData's index is the insertion
		// index.
		if (hotSpotsList == null) {
			hotSpotsList = new ArrayList<HashMap<String, String>>();
			hotSpotsList.add(hotSpotsInfo);
		} else {
			hotSpotsList.add(hotSpotsInfo);
		}
	}

	public void insertHotSpotMarkerData(Marker marker) {
		if (hotSpotsMarkersList == null) {
			hotSpotsMarkersList = new ArrayList<Marker>();
			hotSpotsMarkersList.add(marker);
		} else {
			hotSpotsMarkersList.add(marker);
		}
	}

	/**
	 * The guard checks hotSpotsList rather than the marker list, treating the two as a pair read
	 * by the same index i.
	 */
	public Marker getHotSpotMarkerData(int i) {
		Marker mMarker;
		if (hotSpotsMarkersList != null) {
			if (hotSpotsList.size() > 0) {
				mMarker = hotSpotsMarkersList.get(i);
			} else {
				mMarker = null;
			}
		} else {
			mMarker = null;
		}
		return mMarker;
	}
	public HashMap<String, String> getHotSpotsData(int i) {
		HashMap<String, String> mHashMap;
		if (hotSpotsList != null) {

			if (hotSpotsList.size() > 0) {
				mHashMap = hotSpotsList.get(i);
			} else {
				mHashMap = null;
			}
		} else {
			mHashMap = null;
		}
		return mHashMap;
	}

	public HashMap<String, String> getCodData() {
		return codHashMap;
	}

	public void insertCodData(HashMap<String, String> codInfo) {
		// Ends up storing the caller's map object itself.
		codHashMap = new HashMap<String, String>();
		codHashMap = codInfo;
		}
	public int getHotSpotListSize() {
		// Returns 0 for a list that is absent or empty.
		return hotSpotsList != null && hotSpotsList.size() > 0 ? hotSpotsList.size() : 0;
	}

	public void freeHotSpotsList() {
		hotSpotsList = null;
		// Markers are cleared at the same time as the hot spot data.
		hotSpotsMarkersList = null;
		}

	public void insertHotSpotUsersData(HashMap<String, String> hotSpotUsersInfo) {
		if (hotSpotUsersList == null) {
			hotSpotUsersList = new ArrayList<HashMap<String, String>>();
			hotSpotUsersList.add(hotSpotUsersInfo);
		} else {
			hotSpotUsersList.add(hotSpotUsersInfo);
		}

	}

	/**
	 * Index i must be within the list when it is non-empty. An absent or empty list gives null.
	 */
	public HashMap<String, String> getHotSpotUsersData(int i) {
		HashMap<String, String> mHashMap;

		if (hotSpotUsersList != null && hotSpotUsersList.size() > 0) {
			mHashMap = hotSpotUsersList.get(i);
		} else {
			mHashMap = null;
		}
		return mHashMap;
	}

	public int getHotSpotUsersListSize() {
		int mSize;
		if (hotSpotUsersList == null || hotSpotUsersList.size() <= 0) {
			mSize = 0;
		} else {
			mSize = hotSpotUsersList.size();
		}

		return mSize;
	}

	public void freeHotSpotUsersList() {
		// Clears only the users; hot spots and markers are untouched.
		hotSpotUsersList = null;
	}

	}
