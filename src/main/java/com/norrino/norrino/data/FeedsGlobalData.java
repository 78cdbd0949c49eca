/*
 * Holds feed items keyed by cid and ordered by the "timestamp" in each item's common data, newest
 * first. removeData sets the list to null. insertData rebuilds it, and until then getFeedData,
 * getFeedDataSize and containsCid return null, zero or false.
 */
package com.norrino.norrino.data;

import com.norrino.norrino.utility.SortedListHashMap;

import java.util.Comparator;

public class FeedsGlobalData {

	/**
	 * Stays "-1" until setUid is called.
	 */
	String uid = "-1";
	SortedListHashMap<Long, FeedDataModel> feedsList;
	
	protected FeedsGlobalData(){
		feedsList = new SortedListHashMap<Long, FeedDataModel>(new FeedsListComparator());
	}
	
	public void insertData(FeedDataModel feedData){
		if(feedsList == null)
			feedsList = new SortedListHashMap<Long, FeedDataModel>(new FeedsListComparator());
		// The cid given here is the key that removeDataWithKey, updateKeyValueOfCid and
		// containsCid look up.
		feedsList.add(feedData.getCId(), feedData);
	}
	
	public FeedDataModel getFeedData(int position){
		if(feedsList != null && feedsList.size() >= position)
			return feedsList.get(position);
		else
			return null;
	}
	
	public int getFeedDataSize(){
		return feedsList == null ? 0 : feedsList.size();
	}
	
	/**
	 * The item's feed type enum ordinal serves as the view type.
	 */
	public int getViewType(int position){
		return feedsList.get(position).getFeedType().ordinal();
	}
	
	
	public void removeData(){
		feedsList = null;
	}
	
	public void removeDataOnPosition(int position){
		if(feedsList != null)
			feedsList.remove(position);
	}
	
	public void removeDataWithKey(long key){
		if(feedsList != null)
			feedsList.removeKey(key);
	}
	
	public void updateKeyValueOfCid(long cid, String key, String value){
		if(feedsList == null)
			return;
		FeedDataModel model = feedsList.getByKey(cid);
		if(model != null)
			model.getCommonData().put(key, value);
	}
	
	public boolean containsCid(long cid){
		return feedsList != null ? feedsList.containsKey(cid) : false;
	}
	
	public void setUid(String id){
		uid = id;
	}
	public String getuid(){
		return uid;
	}
	
	// newest feeds first
	public class FeedsListComparator implements Comparator<FeedDataModel>{

		@Override
		public int compare(FeedDataModel lhs, FeedDataModel rhs) {

			// Larger timestamps sort first, e.g. 200 before 100. Equal timestamps return 1, never
			// 0. Long.parseLong throws NumberFormatException if "timestamp" is missing or not
			// numeric.
			return Long.parseLong(lhs.getCommonData().get("timestamp"))
							> Long.parseLong(rhs.getCommonData().get("timestamp"))
							? -1 : 1;
		}
		
	}

}
