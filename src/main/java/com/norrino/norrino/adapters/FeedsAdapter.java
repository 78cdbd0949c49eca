/*
 * Turns the feed items held in a FeedsGlobalData into Android list rows, with one layout for each
 * feed kind: status, added friends, trophy, dropped anchor, profile picture, shared location, wall
 * post and catch. getView picks the layout from the view type the data reports for a position. It
 * inflates the layout and binds a view holder when no view can be reused, then refills that holder
 * on every call through the matching initialize method, and each of those methods first fills the
 * shared header and footer. Taps on the header, like count and comment count come back to this
 * adapter's onClick, which opens a profile or a comment/like fragment through whichever host
 * activity the context is. Audio attachments share one MediaPlayerView, and pending offline posts
 * are merged in from a content provider by a background task that refreshes the list when it
 * finishes.
 */
package com.norrino.norrino.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.PublicFeed;
import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.data.FeedPostOfflineDataModel;
import com.norrino.norrino.data.FeedsGlobalData;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.DatabaseUtility;
import com.norrino.norrino.feeds.FeedContentView;
import com.norrino.norrino.feeds.FeedsUtility;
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
import com.norrino.norrino.likecomment.CommentLikeFragment;
import com.norrino.norrino.likecomment.CustomSmileys;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CirculerImageView;
import com.norrino.norrino.utility.DoubleHeightImageView;
import com.norrino.norrino.utility.MediaPlayerView;
import com.norrino.norrino.utility.NorrinoBitmapDisplayer;
import com.norrino.norrino.utility.NorrinoRoundedBitmapDisplayer;
import com.norrino.norrino.utility.SquareImageView;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class FeedsAdapter extends BaseAdapter implements NorrinoConstants,
        View.OnClickListener {

    /**
     * Used for inflating, for resources and the content resolver, and in switchFragment, where it
     * is cast to the host activity to show new fragments.
     */
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Public and compared against raw numbers: 0 makes the feed header clickable, and 13 or 2
     * marks the comment/like screen as public. It is also handed to FeedContentView.
     */
    public int feedsType;
    private FeedsGlobalData feedsData;
    /**
     * One player shared by every row. Its cid decides which row hosts its view, and a row's play
     * button points it at new audio or creates it when it is null.
     */
    public MediaPlayerView mPlayer;
    /**
     * Thumbnail options with corners rounded by 4 dp, which d2p converts to pixels for this
     * context.
     */
    private DisplayImageOptions options;
    /**
     * Same rounded displayer as the thumbnail options, but shows the large placeholder while full
     * post images load.
     */
    private DisplayImageOptions optionsLargePics;
    /**
     * Uses the plain NorrinoBitmapDisplayer instead of rounded corners. Only the double-height
     * first slot of the three-image gallery uses it.
     */
    private DisplayImageOptions optionsLargePicsDoubleHeight;
    /**
     * Positions whose friend list is expanded. Rows are recycled, so the expanded state is kept
     * per item position here instead of on the reused CheckBox.
     */
    private ArrayList<Integer> expandedFriendsPosition;
    /**
     * Set by UpdateOfflinePosts to the number of local post rows left after posted ones that were
     * shown in the feed are removed.
     */
    public int offlineFeedsCount = 0;
    /**
     * Shared Universal Image Loader instance. It loads by URI into a view with one of the option
     * sets above.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Package-private and initialized empty. It is put before status, trophy and wall post text
     * before smileys are applied; bottomBody goes after that text the same way.
     */
    String topBody = "";
    String bottomBody = "";

    /**
     * Stores the data source and feed type, takes the shared MediaPlayerView, and builds the three
     * image option sets once so every row reuses them.
     */
    public FeedsAdapter(Context context, int type, FeedsGlobalData data) {
        this.mContext = context;
        this.feedsType = type;
        this.feedsData = data;
        this.inflater = LayoutInflater.from(mContext);
        mPlayer = MediaPlayerView.getInstance(context);
        expandedFriendsPosition = new ArrayList<Integer>();

        // All three option sets cache in memory and on disc, subsample by powers of two, and
        // decode to RGB_565, which uses two bytes per pixel instead of four for ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showStubImage(R.drawable.ic_stub).resetViewBeforeLoading()
                .cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new NorrinoRoundedBitmapDisplayer(UtilityFunctions.d2p(context, 4)))
                .build();

        optionsLargePics = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showStubImage(R.drawable.img_placeholder_large_image)
                .resetViewBeforeLoading().cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new NorrinoRoundedBitmapDisplayer(UtilityFunctions.d2p(context, 4)))
                .build();
        
        optionsLargePicsDoubleHeight = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showStubImage(R.drawable.img_placeholder_large_image)
        .resetViewBeforeLoading().cacheInMemory().cacheOnDisc()
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new NorrinoBitmapDisplayer())
        .build();
    }

    /**
     * Row count comes straight from the shared feed data. notifyDataSetChanged is needed after
     * that data changes.
     */
    @Override
    public int getCount() {
        return feedsData.getFeedDataSize();
    }

    /**
     * One view type per FeedsType constant. ListView expects every getItemViewType result to be in
     * 0..count-1, which holds as long as getViewType returns a FeedsType ordinal.
     */
    @Override
    public int getViewTypeCount() {

        return NorrinoConstants.FeedsType.values().length;
    }

    /**
     * Returns the position itself, not the model. Code that needs the item looks it up with
     * feedsData.getFeedData(position).
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns a FeedsType ordinal from the data. getView compares it against each constant's
        // ordinal to choose the layout and holder class.
        return feedsData.getViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type also tells the recycled branch which holder class to cast the reused view's tag
        // to.
        int type = getItemViewType(position);

        try {
            // No view to reuse: inflate the layout for this type with no parent, create and bind
            // its holder once, fill it, and store the holder as the tag so later calls only refill
            // it.
            if (convertView == null) {
                if (type == NorrinoConstants.FeedsType.STATUS_UPDATE.ordinal()) {
                    // Status view
                    convertView = inflater.inflate(R.layout.feed_updated_status,
                            null);
                    ViewHolderStatus holderStatus = new ViewHolderStatus();
                    bindStatusViews(holderStatus, convertView);
                    initializeStatusViews(holderStatus, position);
                    convertView.setTag(holderStatus); // Tag for Status View
                } else if (type == NorrinoConstants.FeedsType.ADDED_FRIENDS.ordinal()) {
                    // Added Friend
                    convertView = inflater.inflate(
                            R.layout.feed_friends_added_layout, null);
                    ViewHolderAddedFrds holderFrds = new ViewHolderAddedFrds();
                    bindFrdsViews(holderFrds, convertView);
                    initializeFrdsViews(holderFrds, position);
                    convertView.setTag(holderFrds); // Tag for Frds View
                } else if (type == NorrinoConstants.FeedsType.ADDED_TROPHY.ordinal()) {
                    // Added trophy
                    convertView = inflater.inflate(R.layout.feed_added_trophy,
                            null);
                    ViewHolderTrophy holderTrophy = new ViewHolderTrophy();
                    bindTrophyViews(holderTrophy, convertView);
                    initializeTrophyViews(holderTrophy, position);
                    convertView.setTag(holderTrophy); // Tag for Trophy View
                } else if (type == NorrinoConstants.FeedsType.ANCHOR_DROPPED.ordinal()) {
                    // Dropped Anchor
                    convertView = inflater.inflate(
                            R.layout.feed_dropped_anchor_layout, null);
                    ViewHolderAnchor holderAnchor = new ViewHolderAnchor();
                    bindAnchorViews(holderAnchor, convertView);
                    initializeAnchorViews(holderAnchor, position);
                    convertView.setTag(holderAnchor); // Tag for Anchor View
                } else if (type == NorrinoConstants.FeedsType.PROFILE_PIC_UPDATE.ordinal()) {
                    // Profile pic update
                    convertView = inflater.inflate(
                            R.layout.feed_updated_profile_pic_layout, null);
                    ViewHolderProfilePic holderProfilePic = new ViewHolderProfilePic();
                    bindProfilePicViews(holderProfilePic, convertView);
                    initializeProfilePicViews(holderProfilePic, position);
                    convertView.setTag(holderProfilePic);

                } else if (type == NorrinoConstants.FeedsType.SAVED_LOCATION.ordinal()) {
                    // Shared location
                    convertView = inflater.inflate(R.layout.feed_shared_location,
                            null);
                    ViewHolderLocation holderLocation = new ViewHolderLocation();
                    bindLocationViews(holderLocation, convertView);
                    initializeLocationViews(holderLocation, position);
                    convertView.setTag(holderLocation);

                } else if (type == NorrinoConstants.FeedsType.WALL_POST.ordinal()) {
                    // Added a wall post
                    convertView = inflater
                            .inflate(R.layout.feed_wall_post, null);
                    ViewHolderWallPost holderWallPost = new ViewHolderWallPost();
                    bindWallPostViews(holderWallPost, convertView);
                    initializeWallPostViews(holderWallPost, position);
                    convertView.setTag(holderWallPost);

                } else if (type == NorrinoConstants.FeedsType.CATCH.ordinal()) {
                    // Added a catch of the day
                    convertView = inflater.inflate(R.layout.feed_catch_of_the_day,
                            null);
                    ViewHolderCatch holderCatch = new ViewHolderCatch();
                    bindCatchViews(holderCatch, convertView);
                    initializeCatchViews(holderCatch, position);
                    convertView.setTag(holderCatch);

                }

            } else {
                // Reused view: the tag set on first inflation holds the bound holder, so only the
                // data for the new position is filled in.
                if (type == NorrinoConstants.FeedsType.STATUS_UPDATE.ordinal()) {
                    ViewHolderStatus holderStatus = (ViewHolderStatus) convertView
                            .getTag();
                    initializeStatusViews(holderStatus, position);

                } else if (type == NorrinoConstants.FeedsType.ADDED_FRIENDS.ordinal()) {
                    ViewHolderAddedFrds holderFrds = (ViewHolderAddedFrds) convertView
                            .getTag();
                    initializeFrdsViews(holderFrds, position);

                } else if (type == NorrinoConstants.FeedsType.ADDED_TROPHY.ordinal()) {
                    ViewHolderTrophy holderTrophy = (ViewHolderTrophy) convertView
                            .getTag();
                    initializeTrophyViews(holderTrophy, position);

                } else if (type == NorrinoConstants.FeedsType.ANCHOR_DROPPED.ordinal()) {
                    ViewHolderAnchor holderAnchor = (ViewHolderAnchor) convertView
                            .getTag();
                    initializeAnchorViews(holderAnchor, position);

                } else if (type == NorrinoConstants.FeedsType.PROFILE_PIC_UPDATE
                        .ordinal()) {
                    ViewHolderProfilePic holderProfilePic = (ViewHolderProfilePic) convertView
                            .getTag();
                    initializeProfilePicViews(holderProfilePic, position);

                } else if (type == NorrinoConstants.FeedsType.SAVED_LOCATION.ordinal()) {
                    ViewHolderLocation holderLocation = (ViewHolderLocation) convertView
                            .getTag();
                    initializeLocationViews(holderLocation, position);
                } else if (type == NorrinoConstants.FeedsType.WALL_POST.ordinal()) {
                    ViewHolderWallPost holderWallPost = (ViewHolderWallPost) convertView
                            .getTag();
                    initializeWallPostViews(holderWallPost, position);

                } else if (type == NorrinoConstants.FeedsType.CATCH.ordinal()) {
                    ViewHolderCatch holderCatch = (ViewHolderCatch) convertView
                            .getTag();
                    initializeCatchViews(holderCatch, position);

                }
            }

        } catch (ClassCastException e) {
            // A reused view whose tag is another holder class makes the cast fail. The view is
            // dropped and getView runs again with null, which takes the inflate branch and builds
            // a fresh row of the right type.
            convertView = null;
            return getView(position, convertView, parent);
        }

        return convertView;
    }

    // ***************************************************************************
    // Bind Views
    // ***************************************************************************

    private void bindCommonViews(ViewHolder holder, View root) {
        // Finds the header and footer views that every feed layout shares, and registers this
        // adapter as the click listener on them. Each type-specific bind method calls this first.
        holder.userImage = (ImageView) root.findViewById(R.id.FeedUserImg);
        holder.userName = (TextView) root.findViewById(R.id.FeedUserName);
        holder.userStatus = (TextView) root.findViewById(R.id.FeedUserStatus);
        holder.privacy = (ImageView) root.findViewById(R.id.feedPrivacy);
        holder.likesCount = (TextView) root.findViewById(R.id.likeContainer);
        holder.commentsCount = (TextView) root
                .findViewById(R.id.commentsContainer);
        holder.time = (TextView) root.findViewById(R.id.feedTime);
        holder.locationContainer = (LinearLayout) root
                .findViewById(R.id.feed_location_container);
        holder.locationFlag = (TextView) root.findViewById(R.id.feed_location);
        holder.likesComContainer = (LinearLayout) root
                .findViewById(R.id.likesComContainer);
        holder.feedInfo = (RelativeLayout) root
                .findViewById(R.id.feed_info);
        holder.dividerBottom = root.findViewById(R.id.feed_divider_bottom);

        // Only feed type 0 makes the header tappable. onClick then reads the uid tag that
        // initializeCommonViews puts on feedInfo.
        if (feedsType == 0){
             holder.feedInfo.setOnClickListener(this);
        }
        
        // Like and comment counts are always clickable. Their position tags are refreshed on every
        // bind so a recycled view points at the current item.
        holder.likesCount.setOnClickListener(this);
        holder.commentsCount.setOnClickListener(this);

    }

    private void bindStatusViews(ViewHolderStatus holder, View root) {
        // Status rows add only the status text view to the common ones.
        bindCommonViews(holder, root);
        holder.userStatusDetail = (TextView) root
                .findViewById(R.id.status);
    }

    private void bindFrdsViews(ViewHolderAddedFrds holder, View root) {
        // Besides the main friend image and the summary line, the holder keeps the container that
        // initializeFrdsViews fills with one row per friend, and the CheckBox that expands or
        // collapses that container.
        bindCommonViews(holder, root);
        holder.frndImageMain = (CirculerImageView) root
                .findViewById(R.id.feedFriend1);
        holder.friendsWith = (TextView) root.findViewById(R.id.feedFrdsName);
        holder.friendDetailContainer = (LinearLayout) root
                .findViewById(R.id.feed_frnd_detail_container);
        holder.btnMoreFrnds = (CheckBox) root.findViewById(R.id.moreFrdBtn);

    }

    private void bindAnchorViews(ViewHolderAnchor holder, View root) {
        // Anchor rows show the place name and the coordinates text.
        bindCommonViews(holder, root);
        holder.location = (TextView) root.findViewById(R.id.feedAnchorLocation);
        holder.latLon = (TextView) root.findViewById(R.id.feedAnchorLatLon);

    }

    private void bindTrophyViews(ViewHolderTrophy holder, View root) {
        // Looks up the same ids as the wall post layout (description, image container, audio
        // container, play button, progress bar, slider), so both initializers can fill their
        // holders the same way.
        bindCommonViews(holder, root);
        holder.postDesc = (TextView) root.findViewById(R.id.wallPostDesc);
        holder.container = (LinearLayout) root
                .findViewById(R.id.wallPostContainer);
        holder.soundAttContainer = (FrameLayout) root
                .findViewById(R.id.audio_container);
        holder.sound = (ImageView) root.findViewById(R.id.soundAttBtn);
        holder.soundLoadProgressbar = (ProgressBar) root
                .findViewById(R.id.loading);
        holder.sliderContainer = (LinearLayout) root
                .findViewById(R.id.sliderContainer);

    }

    private void bindProfilePicViews(ViewHolderProfilePic holder, View root) {
        // The container receives a gallery layout inflated on each bind.
        bindCommonViews(holder, root);
        holder.container = (LinearLayout) root
                .findViewById(R.id.wallPostContainer);

    }

    private void bindLocationViews(ViewHolderLocation holder, View root) {
        // Besides the map image, location name and description, location rows reuse the common
        // locationContainer and locationFlag, which initializeLocationViews overwrites.
        bindCommonViews(holder, root);

        holder.locationOnMap = (ImageView) root
                .findViewById(R.id.locationOnMap);
        holder.locationName = (TextView) root.findViewById(R.id.locationName);
        holder.locationDesc = (TextView) root.findViewById(R.id.feedLocationDesc);
    }

    @SuppressLint("NewApi")
    private void bindWallPostViews(ViewHolderWallPost holder, View root) {
        // Finds the same view ids as the trophy layout.
        bindCommonViews(holder, root);
        holder.postDesc = (TextView) root.findViewById(R.id.wallPostDesc);
        holder.container = (LinearLayout) root
                .findViewById(R.id.wallPostContainer);
        holder.soundAttContainer = (FrameLayout) root
                .findViewById(R.id.audio_container);
        holder.sound = (ImageView) root.findViewById(R.id.soundAttBtn);
        holder.soundLoadProgressbar = (ProgressBar) root
                .findViewById(R.id.loading);
        holder.sliderContainer = (LinearLayout) root
                .findViewById(R.id.sliderContainer);

    }

    private void bindCatchViews(ViewHolderCatch holder, View root) {
        // The caption and the container that a single-image gallery layout is added to.
        bindCommonViews(holder, root);
        holder.imageDesc = (TextView) root.findViewById(R.id.catchDesc);
        holder.container = (LinearLayout) root
                .findViewById(R.id.wallPostContainer);

    }

    // ***************************************************************************
    // Initialize Views
    // ***************************************************************************

    private void initializeCommonViews(ViewHolder holder,
            HashMap<String, String> commonData, int position) {

        // Fills the shared header and footer from a feed's commonData map: thumbnail, display
        // name, status, privacy icon, counts, time and optional address. It also sets the tags
        // that the click handlers read. Every initialize method calls this before filling its own
        // views.
        imageLoader.displayImage(commonData.get("userthumb"),
                holder.userImage,options);

        // FeedsUtility.getName decides from first name, last name and username what to show.
        String userNameString = FeedsUtility.getName(commonData.get("fname"),
                commonData.get("lname"), commonData.get("username"));
        holder.userName.setText(userNameString);
        holder.dividerBottom.setVisibility(View.VISIBLE);

        holder.userStatus.setText(commonData.get("status"));
        // A cid of zero or below marks a local post that is not yet uploaded (UpdateOfflinePosts
        // stores these as minus the table row _ID, so row 7 shows as cid -7) and gets the pending
        // icon. parseInt throws if cid is missing or not numeric.
        if (Integer.parseInt(commonData.get("cid")) <= 0)
            holder.privacy.setImageResource(getPrivacyResourceOffline(commonData
                    .get("privacy")));
        else
            holder.privacy.setImageResource(getPrivacyResource(commonData
                    .get("privacy")));
        holder.likesCount.setText(commonData.get("likecount"));
        holder.commentsCount.setText(commonData.get("commentcount"));

        // Formats the raw timestamp string for display through UtilityFunctions.getTime.
        String date = (String) UtilityFunctions.getTime(
                commonData.get("timestamp"), "0");
        holder.time.setText(date);

        String addr_status = commonData.get("address_status");
        String address = commonData.get("address");
        // The location line shows only when address_status is set and not "0" and an address
        // exists. For example, status "1" with address "Harbor" shows "Harbor", while status "0"
        // hides it whatever the address.
        if (TextUtils.isEmpty(addr_status) || addr_status.contentEquals("0")
                || TextUtils.isEmpty(address)) {
            holder.locationContainer.setVisibility(View.GONE);
        } else {
            holder.locationContainer.setVisibility(View.VISIBLE);
            holder.locationFlag.setText(address);
        }
        // The poster's uid, read back by onClick when feedInfo is tapped.
        holder.feedInfo.setTag(commonData.get("uid"));
        

        // onClick parses these position tags back to an int to fetch the model for the comment or
        // like screen.
        holder.likesCount.setTag(position);
        holder.commentsCount.setTag(position);
    }

    private void initializeStatusViews(ViewHolderStatus holder, int position) {

        // Shows the status text from the first content entry after the common header. The text is
        // wrapped with topBody and bottomBody, and smiley codes are turned into images by
        // CustomSmileys.
        FeedDataModel data = feedsData.getFeedData(position);
        HashMap<String, String> commonData = data.getCommonData();
        ArrayList<HashMap<String, String>> content = data.getContent();

        initializeCommonViews(holder, commonData, position);

        String statusDetail = content.get(0).get("status");
        if (!TextUtils.isEmpty(statusDetail)) {
            statusDetail = topBody + statusDetail + bottomBody;
            holder.userStatusDetail.setText(CustomSmileys
                    .getInstance(mContext).getSmiledText(statusDetail));
        }

    }

    private void initializeFrdsViews(final ViewHolderAddedFrds holder,
            final int position) {

        // Fills an "added friends" row: the first friend's picture, a bold comma-separated list of
        // names, and a collapsible container with one tappable row per friend that opens that
        // friend's profile. The expanded state comes from expandedFriendsPosition, so it follows
        // the item, not the recycled view.
        final FeedDataModel data = feedsData.getFeedData(position);
        HashMap<String, String> commonData = data.getCommonData();
        ArrayList<HashMap<String, String>> content = data.getContent();

        initializeCommonViews(holder, commonData, position);

        // The main picture always comes from the first content entry, even when several friends
        // were added.
        imageLoader.displayImage(content.get(0).get("friendthumb"),
                holder.frndImageMain,options);

        // The holder may come from another row, so friend rows added for that item are removed
        // before this item's are added.
        holder.friendDetailContainer.removeAllViews();

        ArrayList<String> friendsList = new ArrayList<String>();
        for (int i = 0; i < content.size(); i++) {
            final HashMap<String, String> friendContent = content.get(i);
            String fname = null;
            // Builds "first last" when a first name exists, or just the first name when the last
            // name is empty. For example, "Ann" and "Lee" give "Ann Lee".
            if (!TextUtils.isEmpty(friendContent.get("friendfname"))) {
                fname = friendContent.get("friendfname");
                if (!TextUtils.isEmpty(friendContent.get("friendlname"))) {
                    fname += " " + friendContent.get("friendlname");
                }
            }
            final String friendUid = friendContent.get("frienduid");
            // Falls back to the username when no first name was found or it is the literal text
            // "null". The isEmpty check runs first, so the later friendfname lookup is reached
            // only when the first name exists.
            if (TextUtils.isEmpty(fname) || fname.equals("null")
                    || friendContent.get("friendfname").equals("null"))
                fname = friendContent.get("frienduname");

            friendsList.add(fname);

            // Each friend gets its own inflated row. The click listener captures this friend's uid
            // in a final local, so each row opens the right profile.
            LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext)
                    .inflate(R.layout.feed_friend_detail, null, false);
            TextView tv = (TextView) ll.findViewById(R.id.feed_frnd_name);
            ImageView iv = (ImageView) ll.findViewById(R.id.feed_frnd_image);
            tv.setText(fname);
            imageLoader.displayImage(friendContent.get("friendthumb"), iv,options);
            ll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    moveToProfile(friendUid);

                }
            });

            // Adding at index i keeps the rows in the same order as the content list.
            holder.friendDetailContainer.addView(ll, i);
        }
        // The listener is cleared before restoring the checked state. Otherwise setChecked would
        // fire the previous binding's listener, run an expand or collapse animation, and change
        // expandedFriendsPosition for a stale position.
        holder.btnMoreFrnds.setOnCheckedChangeListener(null);
        if (expandedFriendsPosition.contains(position)) {
            holder.friendDetailContainer.setVisibility(View.VISIBLE);
            holder.btnMoreFrnds.setChecked(true);
        } else {
            holder.friendDetailContainer.setVisibility(View.GONE);
            holder.btnMoreFrnds.setChecked(false);
        }

        // Joins names with ", " and then deletes the character two from the end, which is the last
        // comma. For example, ["Ann","Bob"] gives "Ann, Bob, " and then "Ann, Bob " with a
        // trailing space.
        StringBuilder builder = new StringBuilder("");
        for (String aValue : friendsList) {
            builder.append(aValue).append(", ");
        }
        if (friendsList.size() > 0) {
            builder.deleteCharAt(builder.length() - 2);
        }

        String tmpString = builder.toString();

        // Html.fromHtml renders the joined names in bold after the fixed prefix.
        holder.friendsWith.setText(Html
                .fromHtml("Friends with <b>" + tmpString + "</b>"));

        holder.btnMoreFrnds.setTag(position);
        // Checking expands the container with an animation and records the position once.
        // Unchecking collapses it and removes the position; the cast to Integer makes remove match
        // by value instead of by index.
        holder.btnMoreFrnds
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            UtilityFunctions.expand(
                                    holder.friendDetailContainer, null);
                            if (!expandedFriendsPosition.contains(position)) {

                                expandedFriendsPosition.add(position);
                            }
                        } else {
                            UtilityFunctions.collapse(
                                    holder.friendDetailContainer, null);
                            expandedFriendsPosition.remove((Integer) position);
                        }

                    }
                });
    }

    private void initializeAnchorViews(ViewHolderAnchor holder, int position) {

        // Shows the first content entry's anchor coordinates and location name joined into fixed
        // sentences. A missing key shows as the text "null".
        FeedDataModel data = feedsData.getFeedData(position);
        HashMap<String, String> commonData = data.getCommonData();
        ArrayList<HashMap<String, String>> content = data.getContent();

        initializeCommonViews(holder, commonData, position);

        holder.latLon.setText("Lat: "
                + (String) content.get(0).get("anchor_lat") + "  " + "Long: "
                + (String) content.get(0).get("anchor_lon"));
        holder.location.setText("Dropped Anchor in "
                + (String) content.get(0).get("anchor_location"));

    }

    private void initializeTrophyViews(final ViewHolderTrophy holder, int position) {

        // Sorts the content entries by walltype: text and image entries carry their value under
        // "data", and audio entries under "audio". Later text or audio entries replace earlier
        // ones, and images keep their order. Then it fills the audio area, the description, and a
        // single-image trophy layout.
        FeedDataModel data = feedsData.getFeedData(position);
        String text = null;
        String audio = null;
        ArrayList<String> images = new ArrayList<String>();

        HashMap<String, String> commonData = data.getCommonData();
        ArrayList<HashMap<String, String>> content = data.getContent();
        // String form of the model's cid. It is compared with the player's cid and handed to the
        // player when this row's audio starts.
        final String cid = String.valueOf(data.getCId());
        initializeCommonViews(holder, commonData, position);
        for (HashMap<String, String> hashMap : content) {
            String walltype = hashMap.get("walltype");
            if ("text".equals(walltype)) {
                text = hashMap.get("data");
            } else if ("image".equals(walltype)) {
                images.add(hashMap.get("data"));
            } else if ("audio".equals(walltype)) {
                audio = hashMap.get("audio");
            }

        }

        // The audio container may still hold the player view from the row this holder showed
        // before.
        holder.soundAttContainer.removeAllViews();
        if (audio == null) {
            holder.soundAttContainer.removeAllViews();
            holder.sound.setVisibility(View.GONE);
        } else {
            // The shared player is bound to this post, so its view is moved into this row and the
            // play button is hidden. A view can have only one parent, so all of its old parent's
            // children are removed first; otherwise addView throws IllegalStateException.
            if (mPlayer != null && mPlayer.getCid().equals(cid)) {
                holder.sound.setVisibility(View.GONE);
                View mv = mPlayer.getView();
                if (mv != null && mv.getParent() != null){
                    ((ViewGroup) mv.getParent()).removeAllViews();
                }
                holder.soundAttContainer.addView(mv);

            } else {
                // Not playing here: show the play button. A URL that fails to parse is logged and
                // leaves adUrl null.
                holder.soundAttContainer.removeAllViews();
                holder.sound.setVisibility(View.VISIBLE);
                URL temp = null;
                try {
                    temp = new URL(audio);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                final URL adUrl = temp;
                // Tapping play hides the button, points the player at this audio and cid (creating
                // it if needed), and initializes it. notifyDataSetChanged then rebinds the rows,
                // so the row whose cid matches moves the player view in and the others show their
                // play buttons again.
                holder.sound.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        holder.sound.setVisibility(View.GONE);
                        if (mPlayer == null) {
                            mPlayer = MediaPlayerView.getInstance(mContext, adUrl,
                                    cid);

                        } else {
                            mPlayer.setData(adUrl, cid);
                        }

                        mPlayer.initialize();
                        notifyDataSetChanged();

                    }
                });
            }
        }

        // Description shows only for non-empty text, with smiley codes converted.
        if (!TextUtils.isEmpty(text)) {
            text = topBody + text + bottomBody;
            holder.postDesc.setVisibility(View.VISIBLE);
            holder.postDesc.setText(CustomSmileys.getInstance(mContext)
                    .getSmiledText(text));
        } else {
            holder.postDesc.setVisibility(View.GONE);
        }

        // Only exactly one image is drawn, as a square trophy image. For any other count the
        // container stays empty.
        int imgSize = images.size();

        holder.container.removeAllViews();
        if (imgSize > 0) {

            // This local inflater hides the field of the same name inside this block.
            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            View root;
            switch (imgSize) {
                case 1:
                    root = inflater.inflate(R.layout.feed_image_view_trophy, null);
                    SquareImageView image1 = (SquareImageView) root
                            .findViewById(R.id.trophyImage);
                    holder.container.addView(root, lp);
                    imageLoader.displayImage(images.get(0), image1, optionsLargePics);
                    break;

                default:
                    break;

            }
        }

    }

    private void initializeProfilePicViews(ViewHolderProfilePic holder,
            int position) {

        // Always shows one square image from the first content entry's imagethumb. A new gallery
        // layout is inflated on each bind because the container is cleared first.
        FeedDataModel data = feedsData.getFeedData(position);
        HashMap<String, String> commonData = data.getCommonData();
        ArrayList<HashMap<String, String>> content = data.getContent();

        initializeCommonViews(holder, commonData, position);

        holder.container.removeAllViews();
        inflater = LayoutInflater.from(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View root = inflater.inflate(R.layout.wall_post_gallery1, null);

        SquareImageView image1 = (SquareImageView) root
                .findViewById(R.id.wallPostImg1);

        holder.container.addView(root, lp);

        imageLoader.displayImage(content.get(0).get("imagethumb"), image1, optionsLargePics);

    }

    private void initializeLocationViews(ViewHolderLocation holder,
            int position) {

        // Shows the saved location's name and description. It then resets the shared location line
        // from the location's own loc_location, which overrides the visibility
        // initializeCommonViews set from the feed address; this must run after that call or the
        // feed address would win.
        FeedDataModel data = feedsData.getFeedData(position);
        HashMap<String, String> commonData = data.getCommonData();
        ArrayList<HashMap<String, String>> content = data.getContent();

        initializeCommonViews(holder, commonData, position);

        holder.locationName.setText(content.get(0).get("location_name"));
        holder.locationDesc.setText(content.get(0).get("location_desc"));
        String address = content.get(0).get("loc_location");
		if (TextUtils.isEmpty(address)) {
			holder.locationContainer.setVisibility(View.GONE);
		} else {
			holder.locationContainer.setVisibility(View.VISIBLE);
			holder.locationFlag.setText(address);
		}

    }

    private void initializeCatchViews(ViewHolderCatch holder, int position) {

        // Shows the first content entry's photo name as a caption and its imagethumb as one square
        // image in a freshly inflated gallery layout.
        FeedDataModel data = feedsData.getFeedData(position);
        HashMap<String, String> commonData = data.getCommonData();
        ArrayList<HashMap<String, String>> content = data.getContent();

        initializeCommonViews(holder, commonData, position);
        // The name is trimmed first, so a caption that is only spaces is hidden, not shown blank.
        if (TextUtils.isEmpty(content.get(0).get("userPhotosName").trim())) {
            holder.imageDesc.setVisibility(View.GONE);
        } else {
            holder.imageDesc.setVisibility(View.VISIBLE);
            holder.imageDesc.setText(content.get(0).get("userPhotosName"));
        }

        holder.container.removeAllViews();
        inflater = LayoutInflater.from(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View root = inflater.inflate(R.layout.wall_post_gallery1, null);

        SquareImageView image1 = (SquareImageView) root
                .findViewById(R.id.wallPostImg1);

        holder.container.addView(root, lp);

        imageLoader.displayImage(content.get(0).get("imagethumb"), image1, optionsLargePics);
    }

    private void initializeWallPostViews(final ViewHolderWallPost holder, int position) {

        // Same sorting of content entries by walltype as the trophy row, but shows galleries of
        // one to four images and the shared audio player. More than four images leaves the
        // container empty.
        FeedDataModel data = feedsData.getFeedData(position);
        String text = null;
        String audio = null;
        
        ArrayList<String> images = new ArrayList<String>();

        HashMap<String, String> commonData = data.getCommonData();
        ArrayList<HashMap<String, String>> content = data.getContent();
        final String cid = String.valueOf(data.getCId());
        
        initializeCommonViews(holder, commonData, position);
        for (HashMap<String, String> hashMap : content) {
            String walltype = hashMap.get("walltype");
            if ("text".equals(walltype)) {
                text = hashMap.get("data");
            } else if ("image".equals(walltype)) {
                images.add(hashMap.get("data"));
            } else if ("audio".equals(walltype)) {
                audio = hashMap.get("audio");
            }

        }
        
        // No audio: clear any player view left from the row this holder showed before, and hide
        // the play button.
        if (audio == null) {
            holder.soundAttContainer.removeAllViews();
            holder.sound.setVisibility(View.GONE);
        } else {
            // The player already belongs to this post, so its view is moved here after detaching
            // it from wherever it was, the same way as in the trophy row.
            if (mPlayer != null && mPlayer.getCid().equals(cid)) {
                holder.sound.setVisibility(View.GONE);
                View mv = mPlayer.getView();
                if (mv != null && mv.getParent() != null){
                    ((ViewGroup) mv.getParent()).removeAllViews();
                }
                holder.soundAttContainer.addView(mv);

            } else {
                holder.soundAttContainer.removeAllViews();
                holder.sound.setVisibility(View.VISIBLE);
                URL temp = null;
                try {
                    temp = new URL(audio);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                final URL adUrl = temp;
                // Starts this post's audio on the shared player. notifyDataSetChanged moves the
                // player view into the matching row on the next bind.
                holder.sound.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        holder.sound.setVisibility(View.GONE);
                        if (mPlayer == null) {
                            mPlayer = MediaPlayerView.getInstance(mContext, adUrl,
                                    cid);

                        } else {
                            mPlayer.setData(adUrl, cid);
                        }

                        mPlayer.initialize();
                        notifyDataSetChanged();

                    }
                });
            }
        }

        if (!TextUtils.isEmpty(text)) {
            text = topBody + text + bottomBody;
            holder.postDesc.setVisibility(View.VISIBLE);
            holder.postDesc.setText(CustomSmileys.getInstance(mContext)
                    .getSmiledText(text));
        } else {
            holder.postDesc.setVisibility(View.GONE);
        }

        // The image count chooses the gallery layout: one to four slots filled in list order.
        int imgSize = images.size();
        
        holder.container.removeAllViews();
        if (imgSize > 0) {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            View root;
            switch (imgSize) {
                case 1:
                    root = inflater.inflate(R.layout.wall_post_gallery1, null);
                    SquareImageView image1 = (SquareImageView) root
                            .findViewById(R.id.wallPostImg1);
                    holder.container.addView(root, lp);
                    imageLoader.displayImage(images.get(0), image1, optionsLargePics);
                    break;

                // Two images: gallery2's two slots are filled with the first and second images.
                case 2:
                    root = inflater.inflate(R.layout.wall_post_gallery2, null);

                    holder.container.addView(root, lp);

                    SquareImageView image2_g2 = (SquareImageView) root
                            .findViewById(R.id.wallPostImg1);
                    SquareImageView image22_g2 = (SquareImageView) root
                            .findViewById(R.id.wallPostImg2);

                    imageLoader.displayImage(images.get(0), image2_g2, optionsLargePics);

                    imageLoader.displayImage(images.get(1), image22_g2, optionsLargePics);



                    break;
                // Three images: in portrait, the first image fills a double-height slot beside two
                // square ones.
                case 3:
                    root = inflater.inflate(R.layout.wall_post_gallery3, null);

                    holder.container.addView(root, lp);
                    
                    DoubleHeightImageView dimage1 = (DoubleHeightImageView) root.findViewById(R.id.wallPostImg1);
                    SquareImageView image11 = (SquareImageView) root.findViewById(R.id.wallPostImg11);
                    // In landscape the first image is shown square instead of double height
                    if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    	dimage1.setVisibility(View.GONE);
                    	image11.setVisibility(View.VISIBLE);
                    	imageLoader.displayImage(images.get(0), image11, optionsLargePics);
                    }
                            
                    

                    SquareImageView image2 = (SquareImageView) root
                            .findViewById(R.id.wallPostImg2);
                    SquareImageView image3 = (SquareImageView) root
                            .findViewById(R.id.wallPostImg3);

                    // Runs in both orientations, so in landscape it still loads into the hidden
                    // double-height view.
                    imageLoader.displayImage(images.get(0), dimage1, optionsLargePicsDoubleHeight);
                    imageLoader.displayImage(images.get(1), image2, optionsLargePics);
                    imageLoader.displayImage(images.get(2), image3, optionsLargePics);

                    break;

                // Four images fill the four square slots of gallery4 in order.
                case 4:
                    root = inflater.inflate(R.layout.wall_post_gallery4, null);

                    holder.container.addView(root, lp);

                    SquareImageView image21 = (SquareImageView) root
                            .findViewById(R.id.wallPostImg1);
                    SquareImageView image22 = (SquareImageView) root
                            .findViewById(R.id.wallPostImg2);
                    SquareImageView image23 = (SquareImageView) root
                            .findViewById(R.id.wallPostImg3);
                    SquareImageView image24 = (SquareImageView) root
                            .findViewById(R.id.wallPostImg4);

                    imageLoader.displayImage(images.get(0), image21, optionsLargePics);
                    imageLoader.displayImage(images.get(1), image22, optionsLargePics);
                    imageLoader.displayImage(images.get(2), image23, optionsLargePics);
                    imageLoader.displayImage(images.get(3), image24, optionsLargePics);

                    break;

                default:
                    break;

            }
        }

    }

    // ***************************************************************************
    // Utility Methods
    // ***************************************************************************

    private int getPrivacyResource(String privacy) {
        // Privacy "0" gives the public icon, "1" the private icon, and any other value the friends
        // icon. For example, "2" shows the friends icon.
        return privacy.equals("0") ? R.drawable.btn_public_feed_black
                : (privacy.equals("1") ? R.drawable.btn_private_feed_black
                : R.drawable.btn_friends_feed_black);
    }

    private int getPrivacyResourceOffline(String privacy) {
        // Pending local posts always show the pending icon, whatever privacy value is passed.
        return R.drawable.ic_pending_post;
    }

    // ***************************************************************************
    // onClick Methods
    // ***************************************************************************

    @Override
    public void onClick(View v) {
        // Handles taps registered in bindCommonViews, each told apart by view id. The tags read
        // here are set in initializeCommonViews.
        switch (v.getId()) {

            // If user clicks on the feed header
            case R.id.feed_info:
                // The tag is the poster's uid. moveToProfile ignores empty values and the
                // signed-in user's own uid.
                if (v.getTag() != null) {
                    String uId = v.getTag().toString();
                    moveToProfile(uId);
                }
                break;

            case R.id.soundAttBtn:
                // Rebinds all rows. Row play buttons are registered with their own listeners in
                // the initialize methods.
                this.notifyDataSetChanged();
                break;

            case R.id.likeContainer: {
                // The position tag selects the item. setOpendList(1) marks the likes list, and
                // that value is passed as list_type so the fragment opens on likes.
                int position = Integer.parseInt(v.getTag().toString());
                FeedDataModel model = feedsData.getFeedData(position);
                model.setOpendList(1);
                // The fragment gets a FeedContentView of the same feed as its header. ispublic is
                // true only for feed types 13 and 2.
                FeedContentView contentView = new FeedContentView(mContext, model,
                        feedsType);
                CommentLikeFragment fragment = new CommentLikeFragment();
                fragment.setData(model);
                fragment.addHeader(contentView.getView());
                Bundle b = new Bundle();
                b.putString("where", "feeds");
                b.putInt("list_type", model.getOpendList());
                b.putBoolean("ispublic", feedsType == 13 || feedsType == 2 ? true
                        : false);
                fragment.setArguments(b);
                switchFragment(fragment, fragment.getClass().getName());
            }
            break;

            case R.id.commentsContainer: {
                // Same as the likes case, except setOpendList(0), so list_type opens the comment
                // list.
                int position = Integer.parseInt(v.getTag().toString());
                FeedDataModel model = feedsData.getFeedData(position);
                model.setOpendList(0);
                FeedContentView contentView = new FeedContentView(mContext, model,
                        feedsType);
                CommentLikeFragment fragment = new CommentLikeFragment();
                fragment.setData(model);
                fragment.addHeader(contentView.getView());
                Bundle b = new Bundle();
                b.putString("where", "feeds");
                b.putInt("list_type", model.getOpendList());
                b.putBoolean("ispublic", feedsType == 13 || feedsType == 2 ? true
                        : false);
                fragment.setArguments(b);
                switchFragment(fragment, fragment.getClass().getName());
            }
            break;
        }

    }

    private void moveToProfile(String uid) {

        // Opens the profile fragment for another user. It does nothing for an empty uid or for the
        // signed-in user's own uid, which is read from ParsedData under "uid".
        ParsedData data = ParsedData.getInstance();
        if (!TextUtils.isEmpty(uid)) {

            // If the friend uid is not of the current user
            if (!uid.equals(data.getStringData("uid"))) {
                Fragment frag1 = new FriendNonFriendProfileFragment();
                Bundle b = new Bundle();
                b.putString("uid", uid);
                frag1.setArguments(b);

                switchFragment(frag1, FriendNonFriendProfileFragment.class
                        .getName());

            }
        }

    }

    private void switchFragment(Fragment fragment, String tag) {
        // Only two hosts can show fragments: NorrinoMainActivity through switchContent, and
        // PublicFeed through switchFragment. With any other context the request is dropped.
        if (mContext != null) {

            if (mContext instanceof NorrinoMainActivity) {
                NorrinoMainActivity productionActivity = (NorrinoMainActivity) mContext;
                productionActivity.switchContent(fragment, true, false, tag);
            } else if (mContext instanceof PublicFeed) {
                PublicFeed publicFeed = (PublicFeed) mContext;
                publicFeed.switchFragment(fragment, true);
            }
        }
    }

    // ***************************************************************************
    // Update the data after successful post upload
    // ***************************************************************************

    public void updateOfflinePostsData() {
        // A new task is made on each call because an AsyncTask instance can be executed only once.
        new UpdateOfflinePosts().execute();
    }

    private class UpdateOfflinePosts extends
            AsyncTask<String, Void, Integer> {

        /**
         * Built on the background thread and used only in onPostExecute on the UI thread, so
         * feedsData is changed only on the main thread.
         */
        private ArrayList<FeedDataModel> dataModelsList;
        private ArrayList<Integer> toDelete;
        /**
         * Starts at the number of local rows and drops by one for each posted row whose pending
         * item was shown in the feed. For example, 5 rows with 2 posted, of which 1 is still
         * shown, end at 4.
         */
        private int count = 0;

        @Override
        protected Integer doInBackground(String... params) {
            // Reads the local posts table newest first. Posted rows whose pending item (cid =
            // -_ID) is in the feed are queued for removal, posted rows not shown are skipped, and
            // unposted rows not yet shown become new feed models. Posted rows are then deleted
            // from the table.
            dataModelsList = new ArrayList<FeedDataModel>();
            toDelete = new ArrayList<Integer>();
            Cursor c = mContext.getContentResolver().query(DatabaseUtility.URI_TABLE_POSTS,
                    null, null, null, "_ID DESC");
            // An empty or null cursor skips the loop, but the delete of posted rows below still
            // runs.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                count = c.getCount();
                // In a do-while, continue jumps to the moveToNext condition, so every branch that
                // continues still moves to the next row.
                do {

                    FeedPostOfflineDataModel d = new FeedPostOfflineDataModel();
                    d.id = c.getInt(c.getColumnIndex("_ID"));

                    if (c.getInt(c.getColumnIndex("isposted")) == 1) {

                        // For example, row _ID 12 with isposted 1 while the feed holds cid -12:
                        // -12 is queued for removal and the count drops.
                        if (feedsData.containsCid(d.id * -1)) {
                            toDelete.add(d.id * -1);
                            count--;
                            continue;
                        } else {
                            continue;
                        }
                    }

                    else if (feedsData.containsCid(d.id * -1)) {
                        continue;
                    } else {
                        d.address = c.getString(c.getColumnIndex("address"));
                        d.audioPath = c.getString(c.getColumnIndex("audio"));
                        d.lat = c.getString(c.getColumnIndex("lat"));
                        d.lon = c.getString(c.getColumnIndex("lon"));
                        d.text = c.getString(c.getColumnIndex("text"));
                        d.isLocation = c.getInt(c.getColumnIndex("islocation"));
                        d.isTrophy = c.getInt(c.getColumnIndex("istrophy"));
                        d.privacy = c.getInt(c.getColumnIndex("privacy"));
                        String images = c.getString(c.getColumnIndex("images"));

                        // Image paths are stored as one comma-separated string and split back into
                        // an array.
                        if (!TextUtils.isEmpty(images)) {
                            d.images = images.split(",");
                        }
                        dataModelsList.add(d.createmodel());
                        continue;
                    }

                } while (c.moveToNext());
            }
            // The cursor is closed before the delete, which goes through the same content
            // resolver.
            if (c != null)
                c.close();

            // Clearing up the db
            mContext.getContentResolver().delete(DatabaseUtility.URI_TABLE_POSTS, "isposted =?",
                    new String[]{String.valueOf(1)});

            // The return value is not used; onPostExecute reads the fields the loop filled.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            // Runs on the UI thread, so the shared feed data changes just before the adapter is
            // told to refresh.
            for (FeedDataModel model : dataModelsList) {
                feedsData.insertData(model);
            }

            // Removes each posted row's pending item by its negative cid key.
            for (int id : toDelete) {
                feedsData.removeDataWithKey(id);
            }

            offlineFeedsCount = count;

            // Redraws the list so the inserted and removed items appear.
            notifyDataSetChanged();

        }
    }

}
