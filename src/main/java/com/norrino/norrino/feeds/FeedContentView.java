/*
 * Builds one list-row view for a feed item, choosing a layout and a view-holder subclass by the
 * feed's type and filling them from the feed's common data map and its list of content maps. The
 * constructor stores the feed and calls initializeView. That method inflates the layout, wires
 * view references through a bindX method that starts with bindCommonViews, and fills them through
 * an initializeX method that starts with initializeCommonViews. updateHolders repeats only the
 * filling step on the same holder. Taps lead to profile, map or photo screens through
 * switchFragment, which hands the fragment to the host activity; the where value passed in can
 * block this.
 */
package com.norrino.norrino.feeds;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.PhotoViewerActivity;
import com.norrino.norrino.PublicFeed;
import com.norrino.norrino.R;
import com.norrino.norrino.album.PhotoViewerFragment;
import com.norrino.norrino.calendar.EventMapFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.feeds.FeedsUtility.ViewHolder;
import com.norrino.norrino.feeds.FeedsUtility.ViewHolderAddedFrds;
import com.norrino.norrino.feeds.FeedsUtility.ViewHolderAnchor;
import com.norrino.norrino.feeds.FeedsUtility.ViewHolderCatch;
import com.norrino.norrino.feeds.FeedsUtility.ViewHolderLocation;
import com.norrino.norrino.feeds.FeedsUtility.ViewHolderProfilePic;
import com.norrino.norrino.feeds.FeedsUtility.ViewHolderStatus;
import com.norrino.norrino.feeds.FeedsUtility.ViewHolderTrophy;
import com.norrino.norrino.feeds.FeedsUtility.ViewHolderWallPost;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.likecomment.CustomSmileys;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CirculerImageView;
import com.norrino.norrino.utility.DoubleHeightImageView;
import com.norrino.norrino.utility.MediaPlayerView;
import com.norrino.norrino.utility.SquareImageView;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generates customised view for a feed to be added in list view
 * 
 * @see All images used on this are downloaded
 *      through, universal image loader
 * 
 */
public class FeedContentView implements NorrinoConstants, OnClickListener {

	/**
	 * Used both to inflate views and as the navigation host: switchFragment and PhotoClickListener
	 * check whether it is a NorrinoMainActivity or a PublicFeed.
	 */
	Context mContext;

	/**
	 * Shared player taken from MediaPlayerView.getInstance. The audio branches compare its
	 * getCid() with this feed's cid to decide whether to reattach it or to offer a play button. A
	 * sound-button tap creates it when it is null.
	 */
	private MediaPlayerView mPlayer;

	FeedDataModel mFeedDataModel;

	/**
	 * Keys read from this map are userthumb, fname, lname, username, status, cid, privacy,
	 * likecount, commentcount, timestamp, address_status, address and uid.
	 */
	HashMap<String, String> commonData;

	/**
	 * For wall posts and trophies, each entry has a walltype of text, image or audio. The other
	 * feed types read only entry 0, so for them the list must hold at least one entry or get(0)
	 * throws.
	 */
	ArrayList<HashMap<String, String>> content;

	/**
	 * Assigned only by the profile-pic and catch initializers; the other methods use a local
	 * inflater of the same name.
	 */
	LayoutInflater inflater;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Thumbnail options: the target view is reset before loading and shows a small stub while the
	 * image downloads.
	 */
	private DisplayImageOptions options;
	/**
	 * Options for post images: the view is not reset before loading, and a large placeholder is
	 * shown as the stub.
	 */
	private DisplayImageOptions optionsLargePics;

	/**
	 * Reference time passed with each feed timestamp to UtilityFunctions.getTime when the time
	 * label is built.
	 */
	String currentTime = "0";

	/**
	 * Concrete subclass chosen by feed type in initializeView. updateHolders casts it back using
	 * the same type test, so the feed type must not change after construction.
	 */
	private ViewHolder holder;

	/**
	 * Root of the inflated layout, returned by getView; it is reset to null at the start of
	 * initializeView.
	 */
	View headerView;

	/**
	 * Screen code from the constructor. 15 hides the feed-info row and makes switchFragment do
	 * nothing; 11, 14 and 0 make the feed-info row open the poster's profile.
	 */
	private int where = 11;

	/**
	 * Prefix that status and post text are wrapped in, together with bottomBody, before smiley
	 * conversion.
	 */
	String topBody = "";

	String bottomBody = "";

	/**
	 * Builds the view for the given feed
	 * 
	 * @param context
	 *            context used to inflate the views
	 * @param feed
	 *            feed data shown by the view
	 * @param from
	 *            screen the view is shown on
	 */

	public FeedContentView(Context context, FeedDataModel feed, int from) {

		mContext = context;
		// Fetched before any view is built, because the audio branches of the initializers compare
		// its cid.
		mPlayer = MediaPlayerView.getInstance(mContext);
		mFeedDataModel = feed;
		// Both maps are cached in fields; every initializer reads these fields rather than asking
		// the model again.
		commonData = mFeedDataModel.getCommonData();
		content = mFeedDataModel.getContent();
		where = from;

		// Must run last, since it reads mContext, the cached feed data and where.
		initializeView();

	}

	/**
	 * Inflates the layout for the feed type, binds and fills the matching holder, then adds the
	 * long-press copy action. In each branch the bind step must come before the initialize step,
	 * because initialize writes into the view fields that bind has set.
	 */
	private void initializeView() {

		// Cleared first so a type that matches no branch leaves no stale root.
		headerView = null;

		// d2p turns 4 dp into pixels for the rounded-corner radius. RGB_565 stores 2 bytes per
		// pixel instead of 4 for ARGB_8888. IN_SAMPLE_INT decodes at a reduced size using an
		// integer sample factor. Images are also cached on disc.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showStubImage(R.drawable.ic_stub).resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(UtilityFunctions.d2p(mContext, 4))).build();

		optionsLargePics = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showStubImage(R.drawable.img_placeholder_large_image)
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(UtilityFunctions.d2p(mContext, 4))).build();

		// Local inflater; it shadows the field of the same name.
		LayoutInflater inflater = LayoutInflater.from(mContext);
		FeedsType feedType = mFeedDataModel.getFeedType();

		if (feedType == FeedsType.STATUS_UPDATE) {
			headerView = inflater.inflate(R.layout.feed_updated_status, null);
			holder = new ViewHolderStatus();
			bindStatusViews((ViewHolderStatus)holder,headerView);
			initializeStatusViews((ViewHolderStatus) holder);
		}

		else if (feedType == FeedsType.ADDED_FRIENDS) {

			headerView = inflater.inflate(R.layout.feed_friends_added_layout,null);
			holder = new ViewHolderAddedFrds();

			bindFrdsViews((ViewHolderAddedFrds) holder, headerView);
			initializeFrdsViews((ViewHolderAddedFrds) holder);

		}

		else if (feedType == FeedsType.ADDED_TROPHY) {

			headerView = inflater.inflate(R.layout.feed_added_trophy, null);
			holder = new ViewHolderTrophy();

			bindTrophyViews((ViewHolderTrophy) holder, headerView);
			initializeTrophyViews((ViewHolderTrophy) holder);

		}

		else if (feedType == FeedsType.ANCHOR_DROPPED) {

			headerView = inflater.inflate(R.layout.feed_dropped_anchor_layout,null);
			holder = new ViewHolderAnchor();

			bindAnchorViews((ViewHolderAnchor) holder, headerView);
			initializeAnchorViews((ViewHolderAnchor) holder);

		}

		else if (feedType == FeedsType.PROFILE_PIC_UPDATE) {
			headerView = inflater.inflate(R.layout.feed_updated_profile_pic_layout,null);
			holder = new ViewHolderProfilePic();
			bindProfilePicViews((ViewHolderProfilePic) holder, headerView);
			initializeProfilePicViews((ViewHolderProfilePic) holder);

		}

		else if (feedType == FeedsType.SAVED_LOCATION) {

			headerView = inflater.inflate(R.layout.feed_shared_location, null);
			holder = new ViewHolderLocation();
			bindLocationViews((ViewHolderLocation) holder, headerView);
			initializeLocationViews((ViewHolderLocation) holder);

		}

		else if (feedType == FeedsType.WALL_POST) {

			headerView = inflater.inflate(R.layout.feed_wall_post, null);
			holder = new ViewHolderWallPost();
			bindWallPostViews((ViewHolderWallPost) holder, headerView);
			initializeWallPostViews((ViewHolderWallPost) holder);

		}else if(feedType == FeedsType.CATCH){
			headerView = inflater.inflate(R.layout.feed_catch_of_the_day, null);
			holder = new ViewHolderCatch();
			bindCatchViews((ViewHolderCatch) holder, headerView);
			initializeCatchViews((ViewHolderCatch) holder);
		}
		
		// A long press opens a copy dialog for the feed's content text. It returns false when the
		// text is empty, so the press is not consumed and other long-click handling can still run.
		headerView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				String text = mFeedDataModel.getContentText();
				boolean shown = false;
				if(!TextUtils.isEmpty(text)){
					UtilityFunctions.showTextCopyDialog(mContext, text);
					shown = true;
				}
				return shown;
			}
		});

	}
	
	/**
	 * Refills the existing holder from the cached data without inflating or binding again, using
	 * the same type dispatch as initializeView. The initializers clear their dynamic containers
	 * first, so repeated calls rebuild rows instead of adding duplicates.
	 */
	public void updateHolders(){
		FeedsType feedType = mFeedDataModel.getFeedType();

		if (feedType == FeedsType.STATUS_UPDATE) {
			initializeStatusViews((ViewHolderStatus) holder);
		}

		else if (feedType == FeedsType.ADDED_FRIENDS) {
			initializeFrdsViews((ViewHolderAddedFrds) holder);
		}

		else if (feedType == FeedsType.ADDED_TROPHY) {
			initializeTrophyViews((ViewHolderTrophy) holder);
		}

		else if (feedType == FeedsType.ANCHOR_DROPPED) {
			initializeAnchorViews((ViewHolderAnchor) holder);
		}

		else if (feedType == FeedsType.PROFILE_PIC_UPDATE) {
			initializeProfilePicViews((ViewHolderProfilePic) holder);
		}

		else if (feedType == FeedsType.SAVED_LOCATION) {
			initializeLocationViews((ViewHolderLocation) holder);
		}

		else if (feedType == FeedsType.WALL_POST) {
			initializeWallPostViews((ViewHolderWallPost) holder);
		}else if(feedType == FeedsType.CATCH){
			initializeCatchViews((ViewHolderCatch)holder);
		}
	}

	/**
	 * Looks up the views that every feed layout shares, so each of those layouts must contain
	 * these IDs. It also applies the where-based visibility and click rules.
	 */
	private void bindCommonViews(ViewHolder holder,View root){
		
		holder.userImage = (ImageView) root.findViewById(R.id.FeedUserImg);
		holder.userName = (TextView) root.findViewById(R.id.FeedUserName);
		holder.userStatus = (TextView) root.findViewById(R.id.FeedUserStatus);
		holder.privacy = (ImageView) root.findViewById(R.id.feedPrivacy);
		holder.likesCount = (TextView) root.findViewById(R.id.likeContainer);
		holder.commentsCount = (TextView) root.findViewById(R.id.commentsContainer);
		holder.time = (TextView) root.findViewById(R.id.feedTime);
		holder.locationContainer = (LinearLayout)root.findViewById(R.id.feed_location_container);
		holder.locationFlag = (TextView)root.findViewById(R.id.feed_location);
		holder.likesComContainer = (LinearLayout)root.findViewById(R.id.likesComContainer);
		holder.feedInfo = (RelativeLayout) root.findViewById(R.id.feed_info);
		// The bottom divider is always hidden in these rows.
		View dividerBottom = (View)root.findViewById(R.id.feed_divider_bottom);
		dividerBottom.setVisibility(View.GONE);
		
		if (where == 15) {
			holder.feedInfo.setVisibility(View.GONE);
		}
		// Tapping the info row reaches onClick below, which opens the poster's profile.
		if(where == 11 || where == 14 || where == 0){

			holder.feedInfo.setOnClickListener(this);
		}
		// The likes and comments counters are filled later but are always hidden in this row.
		holder.likesComContainer.setVisibility(View.GONE);
	}

	private void bindStatusViews(ViewHolderStatus holder,View root){

		bindCommonViews(holder, root);
		holder.userStatusDetail = (TextView) root.findViewById(R.id.status);

	}

	private void bindFrdsViews(ViewHolderAddedFrds holder,View root){

		bindCommonViews(holder, root);
		holder.frndImageMain = (CirculerImageView)root.findViewById(R.id.feedFriend1);
		holder.friendsWith = (TextView) root.findViewById(R.id.feedFrdsName);
		holder.friendDetailContainer = (LinearLayout) root.findViewById(R.id.feed_frnd_detail_container);
		holder.btnMoreFrnds = (CheckBox)root.findViewById(R.id.moreFrdBtn);

	}

	private void bindAnchorViews(ViewHolderAnchor holder,View root){

		bindCommonViews(holder, root);
		holder.location = (TextView) root.findViewById(R.id.feedAnchorLocation);
		holder.latLon = (TextView) root.findViewById(R.id.feedAnchorLatLon);
	}

	/**
	 * Uses the same IDs as the wall-post binding, so the trophy layout reuses the wall-post
	 * container and audio views.
	 */
	private void bindTrophyViews(ViewHolderTrophy holder,View root){

		bindCommonViews(holder, root);
		holder.postDesc = (TextView) root.findViewById(R.id.wallPostDesc);
		holder.container =(LinearLayout) root.findViewById(R.id.wallPostContainer);
		holder.soundAttContainer = (FrameLayout) root.findViewById(R.id.audio_container);
		holder.sound = (ImageView) root.findViewById(R.id.soundAttBtn);
		holder.soundLoadProgressbar = (ProgressBar) root.findViewById(R.id.loading);
		holder.sliderContainer =(LinearLayout) root.findViewById(R.id.sliderContainer);
	}

	private void bindProfilePicViews(ViewHolderProfilePic holder,View root){

		bindCommonViews(holder, root);
		holder.container = (LinearLayout) root.findViewById(R.id.wallPostContainer);
	}

	private void bindLocationViews(ViewHolderLocation holder,View root){

		bindCommonViews(holder, root);
		holder.locationOnMap = (ImageView) root.findViewById(R.id.locationOnMap);
		holder.locationName = (TextView) root.findViewById(R.id.locationName);
		holder.locationDesc = (TextView) root.findViewById(R.id.feedLocationDesc);
	}

	private void bindWallPostViews(ViewHolderWallPost holder,View root){

		bindCommonViews(holder, root);
		holder.postDesc = (TextView) root.findViewById(R.id.wallPostDesc);
		holder.container = (LinearLayout) root.findViewById(R.id.wallPostContainer);
		holder.soundAttContainer = (FrameLayout) root.findViewById(R.id.audio_container);
		holder.sound = (ImageView) root.findViewById(R.id.soundAttBtn);
		holder.soundLoadProgressbar = (ProgressBar) root.findViewById(R.id.loading);
		holder.sliderContainer = (LinearLayout) root.findViewById(R.id.sliderContainer);
	}

	private void bindCatchViews(ViewHolderCatch holder,View root){

		bindCommonViews(holder, root);
		holder.imageDesc = (TextView) root.findViewById(R.id.catchDesc);
		holder.container = (LinearLayout) root.findViewById(R.id.wallPostContainer);
	}

	
	/**
	 * Works on the holder field, not on a parameter, so it fills whichever holder initializeView
	 * created.
	 */
	private void initializeCommonViews(){

		imageLoader.displayImage(commonData.get("userthumb"), holder.userImage, options);
		// FeedsUtility.getName builds the display name from first name, last name and username.
		String userNameString = FeedsUtility.getName(commonData.get("fname"), commonData.get("lname"),
				commonData.get("username"));
		holder.userName.setText(userNameString);
		holder.userStatus.setText(commonData.get("status"));
		// The cid must be numeric, or parseInt throws NumberFormatException. A value of 0 or below
		// shows the pending-post icon whatever the privacy is. For example, cid "0" gives the
		// pending icon, while cid "12" with privacy "1" gives the private icon.
		if (Integer.parseInt(commonData.get("cid")) <= 0) {
			holder.privacy.setImageResource(getPrivacyResourceOffline(commonData
					.get("privacy")));
		} else {
			holder.privacy.setImageResource(getPrivacyResource(commonData.get("privacy")));
		}
		holder.likesCount.setText(commonData.get("likecount"));
		holder.commentsCount.setText(commonData.get("commentcount"));
		// Converts the feed timestamp to a display string relative to currentTime.
		String date = (String) UtilityFunctions.getTime(commonData.get("timestamp"), currentTime);
		holder.time.setText(date);

		//show or hide location
		String addr = commonData.get("address_status");
		String address = commonData.get("address");
		// The location row is hidden when address_status is empty or "0", or when the address is
		// empty. With address_status "1" and a non-empty address, the row shows the address.
		if(TextUtils.isEmpty(addr) || addr.contentEquals("0") || TextUtils.isEmpty(address)){

			holder.locationContainer.setVisibility(View.GONE);
		}else{
			holder.locationContainer.setVisibility(View.VISIBLE);
			holder.locationFlag.setText(address);
		}
		
		// The tag holds the poster uid, but onClick reads the uid from commonData instead.
		holder.feedInfo.setTag(commonData.get("uid"));

	}

	private void initializeStatusViews(ViewHolderStatus holder){

		initializeCommonViews();

		// Reads the same status key that also fills the userStatus label.
		String statusDetail = commonData.get("status");
		// When the status is empty, setText is skipped, so on a refresh the detail view keeps
		// whatever text it had before.
		if(!TextUtils.isEmpty(statusDetail)){
		statusDetail = topBody+statusDetail+bottomBody;
		holder.userStatusDetail.setText(CustomSmileys.getInstance(mContext).getSmiledText(statusDetail));
		}
	}

	private void initializeFrdsViews(ViewHolderAddedFrds holder){

		initializeCommonViews();

		// The main image shows the first friend's thumbnail.
		imageLoader.displayImage(content.get(0).get("friendthumb"),holder.frndImageMain, options);

		// Cleared so that a refresh through updateHolders rebuilds the rows instead of appending
		// to them.
		holder.friendDetailContainer.removeAllViews();
		ArrayList<String> friendsList = new ArrayList<String>();
		
		for (int i = 0; i < content.size(); i++) {
			HashMap<String, String> friendContent = (HashMap<String, String>) content.get(i);
			// The display name is first name plus last name, falling back to frienduname when the
			// first name is empty or the literal "null". For example, friendfname "Ana" with an
			// empty friendlname gives "Ana", and friendfname "null" gives the friend's username.
			String fname = null;
			if(!TextUtils.isEmpty(friendContent.get("friendfname"))){
				fname = friendContent.get("friendfname");
				if(!TextUtils.isEmpty(friendContent.get("friendlname"))){
					fname = fname + " " + friendContent.get("friendlname");
				}
			}
			// Declared final so the row's click listener can capture it.
			final String friendUid = friendContent.get("frienduid");
			if(TextUtils.isEmpty(fname) || fname.equals("null") || friendContent.get("friendfname").equals("null")){
				fname = friendContent.get("frienduname");
			}
			
			friendsList.add(fname);
			LinearLayout ll = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.feed_friend_detail, null, false);
			
			TextView tv = (TextView)ll.findViewById(R.id.feed_frnd_name);
			ImageView iv = (ImageView)ll.findViewById(R.id.feed_frnd_image);
			tv.setText(fname);
			imageLoader.displayImage(friendContent.get("friendthumb"), iv, options);
			ll.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					moveToProfile(friendUid);
				}
			});
			// Rows are inserted at index i, which keeps them in content order.
			holder.friendDetailContainer.addView(ll, i);
		}
		// The detail list starts collapsed; the more-friends checkbox toggles it.
		holder.friendDetailContainer.setVisibility(View.GONE);
		// Joins the names with commas and then drops the trailing comma when at least one name
		// exists. For example, Ana and Bo give "Ana,Bo," and then "Ana,Bo".
		StringBuilder builder = new StringBuilder("");
		for (String aValue : friendsList) {
			builder.append(aValue).append(",");
		}
		
		if(friendsList.size()>0)
		builder.deleteCharAt(builder.length()-1);
		
		String tmpString = builder.toString();
		// Html.fromHtml parses the markup, so the names are shown in bold after the plain prefix.
		holder.friendsWith.setText(Html.fromHtml("Friends with <b>"+tmpString+"</b>"));
		// A checked box expands the friend list and an unchecked one collapses it, both through
		// UtilityFunctions. A new listener replaces the old one on each refresh.
		holder.btnMoreFrnds.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked){
					
					UtilityFunctions.expand(holder.friendDetailContainer, null);
					
				}else{
					UtilityFunctions.collapse(holder.friendDetailContainer, null);
				}
				
			}
		});

	}

	/**
	 * Reads the anchor position and place name from content entry 0. The coordinates are final so
	 * the two map listeners can capture them.
	 */
	private void initializeAnchorViews(ViewHolderAnchor holder){

		initializeCommonViews();

		final String lat = content.get(0).get("anchor_lat");
		final String lon = content.get(0).get("anchor_lon");

		// Raw strings are shown unformatted, for example "Lat: 59.9  Long: 10.7".
		holder.latLon.setText("Lat: "+lat+"  Long: "+lon);

		holder.location.setText("Dropped Anchor in "+content.get(0).get("anchor_location"));

		// Both the coordinates and the place text open the same EventMapFragment, with lat, lon
		// and where set to "detail".
		holder.latLon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putString("lat", lat);
				bundle.putString("lon", lon);
				bundle.putString("where", "detail");

				Fragment frag = new EventMapFragment();
				frag.setArguments(bundle);

				switchFragment(frag, frag.getClass().getName());
			}

		});

		holder.location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putString("lat", lat);
				bundle.putString("lon", lon);
				bundle.putString("where", "detail");

				Fragment frag = new EventMapFragment();
				frag.setArguments(bundle);

				switchFragment(frag, frag.getClass().getName());
			}

		});
	}

	private void initializeTrophyViews(ViewHolderTrophy holder){

		initializeCommonViews();
		ArrayList<String> imageUrls = new ArrayList<String>();
		String str = null;
		String audioUrl = null;
		String cid = String.valueOf(mFeedDataModel.getCId());
		// Scans every content entry. The last text entry and the last audio entry win, and image
		// URLs are collected in order.
		for (HashMap<String, String> hashMap : content) {

			String wallType = hashMap.get("walltype");
			if ("text".equals(wallType)) {

				str = hashMap.get("data");

			} else if ("image".equals(wallType)) {

				imageUrls.add(hashMap.get("data"));

			}else if ("audio".equals(wallType)) {

				audioUrl = hashMap.get("audio");
			}
		}

		// Cleared so that an audio player from a previous fill is detached before this feed
		// decides what to show.
		holder.soundAttContainer.removeAllViews();
		URL url = null;

		if(audioUrl==null){
			holder.sound.setVisibility(View.GONE);
		}else{
			// With no player, or a player holding a different feed's cid, a play button is shown
			// and the audio loads only on tap. Otherwise the player already belongs to this feed
			// and is reattached at once.
			if(mPlayer == null || !mPlayer.getCid().equals(cid)){
				holder.sound.setVisibility(View.VISIBLE);
				try {
					// A malformed URL only prints a stack trace, and url stays null when it is
					// handed to the player.
					url = new URL(audioUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				final URL adUrl = url;

				holder.sound.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The button hides itself once tapped, because the player view takes its
						// place.
						holder.sound.setVisibility(View.GONE);
						if(mPlayer == null){
							mPlayer = MediaPlayerView.getInstance(mContext,adUrl,cid);
						}else{
							mPlayer.setData(adUrl,cid);
						}
						mPlayer.initialize();
						View player = mPlayer.getView();
						// A view can have only one parent, and addView throws
						// IllegalStateException otherwise. So the player's old parent is cleared
						// first, which also removes any other children it holds.
						if(player != null && player.getParent() != null && player.getParent() != holder.soundAttContainer){
							((ViewGroup) player.getParent()).removeAllViews();}
						holder.soundAttContainer.addView(player);    
					}
				});


			}else{

				holder.sound.setVisibility(View.GONE);
				View player = mPlayer.getView();
				if(player != null && player.getParent() != null && player.getParent() != holder.soundAttContainer){
					((ViewGroup) player.getParent()).removeAllViews();}
				holder.soundAttContainer.addView(player);    

			}
		}


		// The text row is shown only when there is text; otherwise it is hidden, so an empty
		// trophy takes no space.
		if(!TextUtils.isEmpty(str)){
			str = topBody+str+bottomBody;
			holder.postDesc.setVisibility(View.VISIBLE);
			holder.postDesc.setText(CustomSmileys.getInstance(mContext).getSmiledText(str));
		}else{
			holder.postDesc.setVisibility(View.GONE);
		}

		int size = imageUrls.size();

		holder.container.removeAllViews();

		if (size > 0) {

			LayoutInflater inflater = LayoutInflater.from(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// Only exactly one image produces a view here; for any other count the container stays
			// empty after the removeAllViews above.
			switch (size) {
			case 1:
				//gallery with single image
				View root = inflater.inflate(R.layout.feed_image_view_trophy, null);
				SquareImageView image1 = (SquareImageView) root
				.findViewById(R.id.trophyImage);
				image1.setOnClickListener(new PhotoClickListener(0));
				holder.container.addView(root, lp);
				imageLoader.displayImage(imageUrls.get(0), image1, optionsLargePics);

				break;
			}
		}

	}

	/**
	 * Shows a single image from content entry 0. It prefers imagethumb when that key is present
	 * and uses detailimage otherwise.
	 */
	private void initializeProfilePicViews(ViewHolderProfilePic holder){

		initializeCommonViews();

		holder.container.removeAllViews();
		inflater = LayoutInflater.from(mContext);	
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		View root = inflater.inflate(R.layout.wall_post_gallery1, null);
		SquareImageView image1 = (SquareImageView) root
		.findViewById(R.id.wallPostImg1);
		// Position 0 is passed to the photo viewer; see PhotoClickListener for how the image list
		// is rebuilt.
		image1.setOnClickListener(new PhotoClickListener(0));
		holder.container.addView(root, lp);
		String s;
		if(content.get(0).containsKey("imagethumb")){
			s=content.get(0).get("imagethumb");
		}else{
			s=content.get(0).get("detailimage");
		}
		imageLoader.displayImage(s,image1, optionsLargePics);
	}

	private void initializeLocationViews(ViewHolderLocation holder){

		initializeCommonViews();

		holder.locationName.setText(content.get(0).get("location_name"));
		holder.locationDesc.setText(content.get(0).get("location_desc"));

		String address = content.get(0).get("loc_location");
		final String lat = content.get(0).get("location_lat");
		final String lon = content.get(0).get("location_lon");
		
		if(TextUtils.isEmpty(address)){
			holder.locationContainer.setVisibility(View.GONE);
		}else{
			holder.locationContainer.setVisibility(View.VISIBLE);
			holder.locationFlag.setText(address);
		}
		
		holder.locationOnMap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putString("lat",lat);
				bundle.putString("lon",lon );
				bundle.putString("where", "detail");

				Fragment frag = new EventMapFragment();
				frag.setArguments(bundle);

				switchFragment(frag, frag.getClass().getName());
			}

		});

	}
	
	/**
	 * Shows the catch photo's name and thumbnail from content entry 0. The name must be present,
	 * because trim is called on it directly.
	 */
	private void initializeCatchViews(ViewHolderCatch holder){
		
		
		initializeCommonViews();
		// A blank name after trimming hides the description. A non-empty name sets the text but
		// leaves the visibility as it was.
		if(TextUtils.isEmpty((content.get(0).get("userPhotosName")).trim())){
			holder.imageDesc.setVisibility(View.GONE);
		}else{
			holder.imageDesc.setText(content.get(0).get("userPhotosName"));
		}
		holder.container.removeAllViews();
		inflater = LayoutInflater.from(mContext);	
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		View root = inflater.inflate(R.layout.wall_post_gallery1, null);
		SquareImageView image1 = (SquareImageView) root
		.findViewById(R.id.wallPostImg1);
		image1.setOnClickListener(new PhotoClickListener(0));
		holder.container.addView(root, lp);
		
		imageLoader.displayImage(content.get(0).get("imagethumb"),image1, optionsLargePics);
	}

	/**
	 * Same text and audio handling as the trophy initializer, with two additions: links in the
	 * text become clickable, and galleries are laid out for one to four images.
	 */
	private void initializeWallPostViews(ViewHolderWallPost holder){

		ArrayList<String> imageUrls = new ArrayList<String>();
		String str = null;
		String audioUrl = null;
		String cid = String.valueOf(mFeedDataModel.getCId());

		initializeCommonViews();

		for (int i = 0; i < content.size(); i++) {
			HashMap<String, String> hashMap = content.get(i);
			String wallType = hashMap.get("walltype");
			if ("text".equals(wallType)) {

				str = hashMap.get("data");

			} else if ("image".equals(wallType)) {

				imageUrls.add(hashMap.get("data"));

			}else if ("audio".equals(wallType)) {

				audioUrl = hashMap.get("audio");
			}
		}

		holder.soundAttContainer.removeAllViews();
		URL url = null;

		if(audioUrl==null){
			holder.sound.setVisibility(View.GONE);
		}else{
			if(mPlayer == null || !mPlayer.getCid().equals(cid)){
				holder.sound.setVisibility(View.VISIBLE);
				try {
					url = new URL(audioUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				final URL adUrl = url;

				holder.sound.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						holder.sound.setVisibility(View.GONE);
						if(mPlayer == null){
							mPlayer = MediaPlayerView.getInstance(mContext,adUrl,cid);
						}else{
							mPlayer.setData(adUrl, cid);
						}
						mPlayer.initialize();
						View player = mPlayer.getView();
						if(player != null && player.getParent() != null && player.getParent() != holder.soundAttContainer){
							((ViewGroup) player.getParent()).removeAllViews();}
						holder.soundAttContainer.addView(player);    
					}
				});

			}else{

				holder.sound.setVisibility(View.GONE);
				View player = mPlayer.getView();
				if(player != null && player.getParent() != null && player.getParent() != holder.soundAttContainer){
					((ViewGroup) player.getParent()).removeAllViews();}
				holder.soundAttContainer.addView(player);    

			}
		}

		if(!TextUtils.isEmpty(str)){
			str = topBody+str+bottomBody;
			holder.postDesc.setVisibility(View.VISIBLE);
			holder.postDesc.setText(CustomSmileys.getInstance(mContext).getSmiledText(str));
			//making the url clickable
			Linkify.addLinks(holder.postDesc, Linkify.ALL);
		}else{
			holder.postDesc.setVisibility(View.GONE);
		}

		int size = imageUrls.size();

		holder.container.removeAllViews();

		if (size > 0) {

			LayoutInflater inflater = LayoutInflater.from(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// The gallery layout is chosen by the image count. Five or more images reach default,
			// and the container stays empty.
			switch (size) {
			case 1:
				//gallery with single image
				View root = inflater.inflate(R.layout.wall_post_gallery1, null);
				SquareImageView image1 = (SquareImageView) root
				.findViewById(R.id.wallPostImg1);
				image1.setOnClickListener(new PhotoClickListener(0));
				holder.container.addView(root, lp);
				imageLoader.displayImage(imageUrls.get(0), image1, optionsLargePics);

				break;

			case 2:
				//gallery with two image
				View gallery2 = inflater.inflate(R.layout.wall_post_gallery2,null);
				holder.container.addView(gallery2, lp);

				SquareImageView gallery2Img1 = (SquareImageView) gallery2.findViewById(R.id.wallPostImg1);
				SquareImageView gallery2Img2 = (SquareImageView) gallery2.findViewById(R.id.wallPostImg2);

				gallery2Img1.setOnClickListener(new PhotoClickListener(0));
				gallery2Img2.setOnClickListener(new PhotoClickListener(1));
				imageLoader.displayImage(imageUrls.get(0), gallery2Img1, optionsLargePics);
				imageLoader.displayImage(imageUrls.get(1), gallery2Img2, optionsLargePics);

				break;

			case 3:
				//gallery with three image

				View gallery3 = inflater.inflate(R.layout.wall_post_gallery3,null);
				holder.container.addView(gallery3, lp);

				DoubleHeightImageView gallery3Img1 = (DoubleHeightImageView) gallery3.findViewById(R.id.wallPostImg1);
				SquareImageView gallery3Img11 = (SquareImageView) gallery3.findViewById(R.id.wallPostImg11);
				// In landscape, the tall first image is hidden and a square one takes its place
				// for image 0.
				if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					gallery3Img1.setVisibility(View.GONE);
					gallery3Img11.setVisibility(View.VISIBLE);
					imageLoader.displayImage(imageUrls.get(0), gallery3Img11, optionsLargePics);
					gallery3Img11.setOnClickListener(new PhotoClickListener(0));
				}

				SquareImageView gallery3Img2 = (SquareImageView) gallery3.findViewById(R.id.wallPostImg2);
				SquareImageView gallery3Img3 = (SquareImageView) gallery3.findViewById(R.id.wallPostImg3);

				// Each listener's index matches the image's position in imageUrls, so the viewer
				// opens at the tapped photo.
				gallery3Img1.setOnClickListener(new PhotoClickListener(0));
				gallery3Img2.setOnClickListener(new PhotoClickListener(1));
				gallery3Img3.setOnClickListener(new PhotoClickListener(2));
				imageLoader.displayImage(imageUrls.get(0), gallery3Img1, optionsLargePics);
				imageLoader.displayImage(imageUrls.get(1), gallery3Img2, optionsLargePics);
				imageLoader.displayImage(imageUrls.get(2), gallery3Img3, optionsLargePics);

				break;

			case 4:

				View gallery4 = inflater.inflate(R.layout.wall_post_gallery4,null);
				holder.container.addView(gallery4, lp);

				SquareImageView gallery4Img1 = (SquareImageView) gallery4.findViewById(R.id.wallPostImg1);
				SquareImageView gallery4Img2 = (SquareImageView) gallery4.findViewById(R.id.wallPostImg2);
				SquareImageView gallery4Img3 = (SquareImageView) gallery4.findViewById(R.id.wallPostImg3);
				SquareImageView gallery4Img4 = (SquareImageView) gallery4.findViewById(R.id.wallPostImg4);

				gallery4Img1.setOnClickListener(new PhotoClickListener(0));
				gallery4Img2.setOnClickListener(new PhotoClickListener(1));
				gallery4Img3.setOnClickListener(new PhotoClickListener(2));
				gallery4Img4.setOnClickListener(new PhotoClickListener(3));
				imageLoader.displayImage(imageUrls.get(0), gallery4Img1, optionsLargePics);
				imageLoader.displayImage(imageUrls.get(1), gallery4Img2, optionsLargePics);
				imageLoader.displayImage(imageUrls.get(2), gallery4Img3, optionsLargePics);
				imageLoader.displayImage(imageUrls.get(3), gallery4Img4, optionsLargePics);

				break;
			default:

				break;
			}
		}
	}

	/**
	 * Handles only the feed-info row, registered in bindCommonViews; taps on any other view ID do
	 * nothing.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.feed_info:
			moveToProfile(commonData.get("uid"));
			break;
			
		}
	}

	/**
	 * Opens FriendNonFriendProfileFragment with the uid in its arguments. It returns without
	 * navigating when the uid is empty or equals the uid stored in ParsedData.
	 */
	private void moveToProfile(String uid){
		
		
		Fragment frag1 = null;

		ParsedData data = ParsedData.getInstance();
		
		if(TextUtils.isEmpty(uid) || uid.equals(data.getStringData("uid"))){
			return;
		}
		frag1 = new FriendNonFriendProfileFragment();
		Bundle b = new Bundle();
		b.putString("uid", uid);
		frag1.setArguments(b);
		
		switchFragment(frag1, FriendNonFriendProfileFragment.class.getName());
	}
	
	/**
	 * Does nothing when the context is null or where is 15. A NorrinoMainActivity gets
	 * switchContent(fragment, true, false, tag), a PublicFeed gets switchFragment(fragment, true),
	 * and any other context is ignored.
	 */
	private void switchFragment(Fragment fragment,String Tag){
		if (mContext != null && where != 15) {

			if (mContext instanceof NorrinoMainActivity) {
				((NorrinoMainActivity) mContext)
						.switchContent(fragment, true, false,Tag);
			} else if (mContext instanceof PublicFeed) {
				PublicFeed pf = (PublicFeed) mContext;
				pf.switchFragment(fragment, true);
			}
		}
	}
	
	/**
	 * Maps "0" to the public icon and "1" to the private icon; any other value, for example "2",
	 * gives the friends icon.
	 */
	private int getPrivacyResource(String privacy) {

		return privacy.equals("0") ? R.drawable.btn_public_feed_black
				: (privacy.equals("1") ? R.drawable.btn_private_feed_black
						: R.drawable.btn_friends_feed_black);

	}

	/**
	 * Ignores its argument and always returns the pending-post icon.
	 */
	private int getPrivacyResourceOffline(String privacy) {

		return R.drawable.ic_pending_post;
	}

	/**
	 * Returns the root that initializeView set during construction; it is what gets placed in the
	 * list.
	 */
	public View getView() {

		return headerView;
	}

	/**
	 * Holds the index of the tapped image. The target screen depends on the host and on the feed's
	 * cid.
	 */
	private class PhotoClickListener implements OnClickListener {
		int position;

		public PhotoClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			
			// With a PublicFeed host or a negative cid, a PhotoViewerActivity is started with a
			// list of URLs. Otherwise a PhotoViewerFragment is given the whole data model.
			if (mContext instanceof PublicFeed || mFeedDataModel.getCId() < 0) {
				Intent intent = new Intent(mContext, PhotoViewerActivity.class);
				ArrayList<String> imageUrls = new ArrayList<String>();
				// Rebuilds the image list from the image entries in content, in the same order the
				// gallery used.
				for (HashMap<String, String> hashMap : content) {
					String wallType = hashMap.get("walltype");
					if ("image".equals(wallType)) {
						imageUrls.add(hashMap.get("data"));
					}
				}
				// Feeds with no image entries, such as profile-pic or catch feeds, fall back to a
				// single-item list holding entry 0's imagethumb.
				if(imageUrls.size() <= 0 && !TextUtils.isEmpty(content.get(0).get("imagethumb"))){
					imageUrls.add(content.get(0).get("imagethumb"));
				}
				intent.putExtra("photo_position", position);
				intent.putStringArrayListExtra("data", imageUrls);
				mContext.startActivity(intent);
			} else {
				// The fragment receives where set to "feeds" and the position, and gets the data
				// model directly through setDataModel.
				Bundle b = new Bundle();
				b.putString("where", "feeds");
				b.putInt("photo_position", position);
				PhotoViewerFragment frag = new PhotoViewerFragment();
				frag.setDataModel(mFeedDataModel);
				frag.setArguments(b);
				switchFragment(frag, PhotoViewerFragment.class.getName());
			}

		}
	}

}
