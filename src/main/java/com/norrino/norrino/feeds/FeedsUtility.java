package com.norrino.norrino.feeds;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.utility.CirculerImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class FeedsUtility provides the utility functions and classes supporting
 * the feeds.
 * 
 */
public class FeedsUtility {

	/**
	 * Gets the feed type Enum from the string type
	 * 
	 * @param type
	 *            the type
	 * @return the feed type
	 */
	public static NorrinoConstants.FeedsType getFeedType(String type) {
		if (type.equalsIgnoreCase("friend")
				|| type.equalsIgnoreCase("friendrequest")) {
			return NorrinoConstants.FeedsType.ADDED_FRIENDS;
		} else if (type.equalsIgnoreCase("anchor")) {
			return NorrinoConstants.FeedsType.ANCHOR_DROPPED;
		} else if (type.equalsIgnoreCase("wallpost")) {
			return NorrinoConstants.FeedsType.WALL_POST;
		} else if (type.equalsIgnoreCase("profilepicupdate")) {
			return NorrinoConstants.FeedsType.PROFILE_PIC_UPDATE;
		} else if (type.equalsIgnoreCase("statusupdate")) {
			return NorrinoConstants.FeedsType.STATUS_UPDATE;
		} else if (type.equalsIgnoreCase("location")) {
			return NorrinoConstants.FeedsType.SAVED_LOCATION;
		} else if (type.equalsIgnoreCase("trophy")) {
			return NorrinoConstants.FeedsType.ADDED_TROPHY;
		} else if (type.equalsIgnoreCase("photo")) {
			return NorrinoConstants.FeedsType.PHOTO_ADDED;
		} else if (type.equalsIgnoreCase("catch")) {
			return NorrinoConstants.FeedsType.CATCH;
		}
		return NorrinoConstants.FeedsType.WALL_POST;
	}

	/**
	 * Gets the name common name of the user as first name + last name
	 * 
	 * @param fname
	 *            the fname
	 * @param lname
	 *            the lname
	 * @param username
	 *            the username
	 * @return the name
	 */
	public static String getName(String fname, String lname, String username) {
		String name = null;
		if (!TextUtils.isEmpty(fname)) {
			name = fname;
			if (!TextUtils.isEmpty(lname)) {
				name += " " + lname;
			}
		}
		if (TextUtils.isEmpty(name) || name.equals("null")
				|| fname.equals("null")) {
			name = username;
		}
		return name;
	}

	/**
	 * The Class ViewHolder is the Holder class for the view elements that are 
	 * common to feeds objects.
	 * 
	 */
	public static class ViewHolder {

		/** User image view. */
		public ImageView userImage;

		/** The user name. Fullname of the user*/
		public TextView userName;

		/**The status message of the user. */
		public TextView userStatus;

		/** The time at which the status was created. */
		public TextView time;

		/** The number of comments on the feed object. */
		public TextView commentsCount;

		/** The number of likes on the feed object. */
		public TextView likesCount;

		/** The feed info. Contains user image, status message, location info, etc. */
		public RelativeLayout feedInfo;

		/** The privacy image view. */
		public ImageView privacy;

		/** The likes comment container. */
		public LinearLayout likesComContainer;

		/** The location container. */
		public LinearLayout locationContainer;

		/** The location flag. */
		public TextView locationFlag;

		/** The divider bottom. */
		public View dividerBottom;
	}

	/**
	 * The Class ViewHolderWallPost is the Holder class for the view elements
	 * that are unique to a Wall Post object.
	 * 
	 */
	public static class ViewHolderWallPost extends ViewHolder {

		/** The post description. */
		public TextView postDesc;

		/** The container for all the content boxes added by the user. */
		public LinearLayout container;

		/** The slider container to show page navigation. */
		public LinearLayout sliderContainer;

		/** The container for any sound clip attached to the wallpost */
		public FrameLayout soundAttContainer;

		/** The user image view for the sound clip. */
		public ImageView sound;

		/** The sound load progressbar. */
		public ProgressBar soundLoadProgressbar;
	}

	/**
	 * The Class ViewHolderAddedFrds is the Holder class for the view elements
	 * that are unique to a Special Friend Request Accepted object.
	 * 
	 */
	public static class ViewHolderAddedFrds extends ViewHolder {

		/** The friends with. */
		public TextView friendsWith;

		/** The button more frnds. */
		public CheckBox btnMoreFrnds;

		/** The friend image main. */
		public CirculerImageView frndImageMain;

		/** The friend detail container. */
		public LinearLayout friendDetailContainer;
	}

	/**
	 * The Class ViewHolderProfilePic is the Holder class for the view elements
	 * that are unique to a Profile Pic Update object.
	 * 
	 */
	public static class ViewHolderProfilePic extends ViewHolder {

		/** The container. */
		public LinearLayout container;
	}

	/**
	 * The Class ViewHolderAnchor is the Holder class for the view elements
	 * that are unique to an object when an anchor is dropped.
	 * 
	 */
	public static class ViewHolderAnchor extends ViewHolder {

		/** Name of the location. */
		public TextView location;

		/** The Lat long value of the location. */
		public TextView latLon;
	}

	/**
	 * The Class ViewHolderStatus is the Holder class for the view elements that
	 * are unique to a Status message object.
	 * 
	 */
	public static class ViewHolderStatus extends ViewHolder {

		/** The user status detail. */
		public TextView userStatusDetail;
	}

	public static class ViewHolderLocation extends ViewHolder {
		public TextView locationName;
		public TextView locationDesc;
		public ImageView locationOnMap;
	}

	/**
	 * The Class ViewHolderTrophy is the Holder class for the view elements that
	 * are unique to a Trophy object.
	 * 
	 */
	public static class ViewHolderTrophy extends ViewHolder {

		/** The post description. */
		public TextView postDesc;

		/** The container for all the content boxes added by the user. */
		public LinearLayout container;

		/** The slider container to show page navigation. */
		public LinearLayout sliderContainer;

		/** The container for any sound clip attached to the wallpost */
		public FrameLayout soundAttContainer;

		/** The user image view for the sound clip. */
		public ImageView sound;

		/** The sound load progressbar. */
		public ProgressBar soundLoadProgressbar;
	}

	public static class ViewHolderCatch extends ViewHolder {
		public TextView imageDesc;
		public LinearLayout container;
	}

	public static ArrayList<String> getFeedsCommonTagsList(){
		ArrayList<String>commonTags=new ArrayList<String>();
		commonTags.add("username");
		commonTags.add("fname");
		commonTags.add("lname");
		commonTags.add("userthumb");
		commonTags.add("uid");
		commonTags.add("cid");
		commonTags.add("timestamp");
		commonTags.add("likecount");
		commonTags.add("commentcount");
		commonTags.add("likestatus");
		commonTags.add("type");
		commonTags.add("status");
		commonTags.add("privacy");
		commonTags.add("address");
		commonTags.add("address_status");
		return commonTags;
	}


	public static FeedDataModel getFeedDataModel(final JSONObject jsObject) {
		JSONObject jsSubObject;
		HashMap<String, String> hashMap;
		long cId = -1;
		ArrayList<String> commonTags;
		NorrinoConstants.FeedsType type = NorrinoConstants.FeedsType.WALL_POST;
		commonTags=getFeedsCommonTagsList();
		hashMap = new HashMap<String, String>();
		for (int j = 0; j < commonTags.size(); j++) {
			String key = commonTags.get(j);
			String value = jsObject.optString(key);
			if (key == "cid") {
				cId = Long.parseLong(value);
			}
			if(key == "type") {
				type = FeedsUtility.getFeedType(jsObject.optString("type"));
			}
			hashMap.put(key, value);
		}
		if(type == NorrinoConstants.FeedsType.CATCH) {
			cId = Long.parseLong(jsObject.optString("catch_cid"));
		}
		hashMap.put("cid", cId + "");
		FeedDataModel feed = new FeedDataModel(type, cId);
		feed.insertCommonData(hashMap);
		try {
			jsSubObject = jsObject.getJSONObject("content");
			hashMap = new HashMap<String, String>();
			for (@SuppressWarnings("unchecked")
			Iterator<String> iter = jsSubObject.keys(); iter
					.hasNext();) {
				String key = iter.next().trim();
				String value = jsSubObject.optString(key);
				hashMap.put(key, value);
			}
			feed.insertContent(hashMap);
		} catch (JSONException e) {
			// "content" may also come as an array of objects
			JSONArray jsArray = jsObject.optJSONArray("content");
			for (int k = 0; k < jsArray.length(); k++) {
				jsSubObject = jsArray.optJSONObject(k);
				hashMap = new HashMap<String, String>();
				for (@SuppressWarnings("unchecked")
				Iterator<String> iter = jsSubObject.keys(); iter
						.hasNext();) {
					String key = iter.next().trim();
					String value = jsSubObject.optString(key);
					hashMap.put(key, value);
				}
				feed.insertContent(hashMap);
			}
		}
		return feed;
	}

}
