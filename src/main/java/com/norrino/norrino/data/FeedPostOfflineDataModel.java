/*
 * Builds a FeedDataModel for a post that has not been sent yet, from public fields the caller sets
 * and the current user's strings read from ParsedData. The common data copies the fields of a feed
 * entry, with like and comment counts set to zero and an empty uid and address. Content maps are
 * added in a fixed order: text, then each image, then audio.
 */
package com.norrino.norrino.data;

import android.net.Uri;
import android.text.TextUtils;

import com.norrino.norrino.feeds.FeedsUtility;

import java.io.File;
import java.util.HashMap;

public class FeedPostOfflineDataModel {
	
	public int id,isTrophy;
	public String lon,lat;
	public int privacy,isLocation;
	public String address;
	public String text;
	public String audioPath;
	public String images[];
	ParsedData data = ParsedData.getInstance();
	FeedsGlobalData fData = FeedsGlobalDataNew.getInstance();
	
	public FeedDataModel createmodel(){
		FeedDataModel model = null;
		model = new FeedDataModel(FeedsUtility.getFeedType(isTrophy==1?"trophy":"wallpost"), -id);
		HashMap<String, String> commonData = new HashMap<String, String>();
		commonData.put("username", data.getStringData("username"));
		commonData.put("fname", data.getStringData("fname"));
		commonData.put("lname", data.getStringData("lname"));
		commonData.put("userthumb", data.getStringData("userpic"));
		commonData.put("uid", "");
		commonData.put("cid", ""+(-1 * id));
		// Adds id seconds to the current time, so id 2 yields now + 2000 ms and posts built at the
		// same moment get distinct timestamps.
		commonData.put("timestamp", ""+(System.currentTimeMillis() + (id * 1000)));
		commonData.put("likecount", "0");
		commonData.put("commentcount", "0");
		commonData.put("likestatus", "0");
		commonData.put("type", isTrophy==1?"trophy":"wallpost");
		commonData.put("status", data.getStringData("status"));
		commonData.put("privacy", ""+privacy);
		commonData.put("address", "");
		commonData.put("address_status", 0 + "");

		
		model.insertCommonData(commonData);
		
		// Text is added only when non-empty, and becomes the first "text" item that
		// FeedDataModel.getContentText returns.
		if (!TextUtils.isEmpty(text)) {
			HashMap<String, String> textMap = new HashMap<String, String>();
			textMap.put("walltype", "text");
			textMap.put("data", text);

			model.insertContent(textMap);
		}
		if(images!= null){
			for (String img : images) {
				HashMap<String, String> imageMap = new HashMap<String, String>();
				imageMap.put("walltype", "image");
				// Each image path becomes a file URI string.
				imageMap.put("data", Uri.fromFile(new File(img)).toString());

				model.insertContent(imageMap);
			}
		}

		if (!TextUtils.isEmpty(audioPath)) {
			HashMap<String, String> audioMap = new HashMap<String, String>();
			audioMap.put("walltype", "audio");
			// Audio uses the key "audio", whereas text and image items use "data".
			audioMap.put("audio",
					Uri.fromFile(new File(audioPath)).toString());

			model.insertContent(audioMap);
		}
		return model;
	}

}
