/*
 * Holds one feed entry as a map of post-wide fields plus an ordered list of item maps, each tagged
 * by a "walltype" key with its value under "data". Callers fill it through insertCommonData and
 * insertContent after construction. getContentText then derives the post's text from those items
 * and caches it.
 */
package com.norrino.norrino.data;

import android.text.TextUtils;

import com.norrino.norrino.constants.NorrinoConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedDataModel implements NorrinoConstants {

	private NorrinoConstants.FeedsType feedType;
	private  HashMap<String, String>  commonData;
	private  ArrayList<HashMap<String, String>>  content;
	
	private long cid;
	/**
	 * Starts at -1; set and returned unchanged, with no range check.
	 */
	private int opendList = -1;
	private String mContentText;
	
	public FeedDataModel(NorrinoConstants.FeedsType feedType, long cid){
		content = new ArrayList<HashMap<String,String>>();
		this.cid =cid;
		this.feedType = feedType;
	}
	
	public void insertCommonData(HashMap<String, String> commonData){
		this.commonData = commonData;
	}
	
	public void insertContent(HashMap<String, String> content){
		this.content.add(content);
	}
	
	public HashMap<String, String> getCommonData(){
		return commonData;
	}
	
	public ArrayList<HashMap<String, String>> getContent(){
		return content;
	}
	
	public FeedsType getFeedType(){
		
		return feedType;
	}
	
	public long getCId(){
		
		return cid;
	}
	
	public int getOpendList(){
		return opendList;
	}
	
	public void setOpendList(int which){
		opendList = which;
	}
	
	public String getContentText(){
		
		// The cached value is reused only when non-empty, so a post without any text item rescans
		// the list on every call.
		if(!TextUtils.isEmpty(mContentText))
			return mContentText;
		
		// Status updates take "status" from the first content map, so at least one map must have
		// been inserted or get(0) throws.
		if(feedType == FeedsType.STATUS_UPDATE){
			mContentText = content.get(0).get("status");
			return mContentText;
		}
		
		// first text entry of the post is its content text
		for(HashMap<String, String> c : content){
			String type =c.get("walltype");
			if("text".equals(type)){
				mContentText = c.get("data");
				break;
			}
		}
		
		return mContentText;
	}

}
