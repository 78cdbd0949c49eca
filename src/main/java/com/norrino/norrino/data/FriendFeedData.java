/*
 * Keeps one FeedsGlobalData per friend id in a lazily created map, behind a single shared
 * instance. getFeedData creates and stores an empty entry tagged with that id whenever none
 * exists, so it does not return null. removeAllData drops the whole map, and the next lookup
 * builds a new one.
 */
package com.norrino.norrino.data;

import java.util.HashMap;

public class FriendFeedData {
	
	private HashMap<String, FeedsGlobalData>  mFeedData;
	
	private static FriendFeedData instance;
	
	public static FriendFeedData getInstance(){
		
		if(instance == null){
			instance = new FriendFeedData();
			return instance;
		}else{
			return instance;
		}
		
	}
	
	public FeedsGlobalData getFeedData(String friendId){
		
		if(mFeedData == null || mFeedData.get(friendId) == null)
			newFeedData(friendId);
		return mFeedData.get(friendId);
	}
	
	public void newFeedData(String friendId){
		FeedsGlobalData model = new FeedsGlobalData();
		model.setUid(friendId);
		if(mFeedData == null)
			mFeedData = new HashMap<String, FeedsGlobalData>();
		mFeedData.put(friendId, model);
	}
	
	public void removeFeedData(String friendId){
		
		if(mFeedData != null)
			mFeedData.remove(friendId);
	}
	
	public void removeAllData(){
		
		if(mFeedData != null){
			mFeedData.clear();
			mFeedData = null;
		}
		System.gc();
	}

}
