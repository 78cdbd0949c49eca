/*
 * Fills a list with one row per person who liked or commented, from a ParceableSparseArray of
 * HashMap records that setData stores and sorts by "timestamp". getView reads each record by
 * string keys and picks a layout mode from commentLike. When it is 1, the row shows a like label
 * and icon from "liketype". Any other value shows the "comment" text with CustomSmileys images
 * and, optionally, a location. Taps on the picture or name go through OnUserClickListener and
 * moveToProfile to NorrinoMainActivity.switchContent. setCurrentTime supplies the reference time
 * for the relative time column.
 */
package com.norrino.norrino.likecomment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;

public class CommentLikeListAdapter extends BaseAdapter {
    private Context mContext;
    private ParceableSparseArray friendsDetail;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private DisplayImageOptions options;

    /**
     * Row mode: 1 renders like rows; any other value, including the default 0, renders comment
     * rows.
     */
    private int commentLike;
    /**
     * Reference time passed with each record's "timestamp" to UtilityFunctions.getTime; stays "0"
     * until setCurrentTime is called.
     */
    private String currentTime = "0";

    public CommentLikeListAdapter(Context context) {
        super();
        mContext = context;
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader
                .getInstance();

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_stub).showImageForEmptyUri(
                        R.drawable.ic_empty).cacheInMemory().cacheOnDisc()
                .displayer(
                        new RoundedBitmapDisplayer(UtilityFunctions.d2p(
                                context, 4))).build();
        inflater = LayoutInflater.from(context);

        // getType still returns the field default 0 here, so a new adapter is in comment mode
        // until setType(1) is called.
        commentLike = getType();
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        CommentLikeListItemHolder Item = null;
        // A recycled view normally carries its holder as a tag; if that tag is null, the holder is
        // rebuilt below and attached again.
        if (v == null) {
            v = inflater.inflate(R.layout.comment_like_list_item, null);
        } else {
            Item = (CommentLikeListItemHolder) v.getTag();
        }

        if (Item == null) {
            Item = new CommentLikeListItemHolder();
            Item.frndName = (TextView) v
                    .findViewById(R.id.comment_like_frnd_name);
            Item.frnd_pic = (ImageView) v
                    .findViewById(R.id.comment_like_frnd_pic);

            Item.time = (TextView) v.findViewById(R.id.comment_like_time);

            Item.content = (LinearLayout) v
                    .findViewById(R.id.comment_like_content);

            Item.text = (TextView) v.findViewById(R.id.comment_like_text);
            Item.loc = (TextView) v.findViewById(R.id.comment_like_address);

            v.setTag(Item);
        }
        // Rows are read by index with valueAt, so position follows the order left by the sort in
        // setData.
        final HashMap<String, Object> commentData = friendsDetail
                .valueAt(position);
        // A null record leaves the row's views as they were.
        if (commentData != null) {

            Item.time.setText(UtilityFunctions.getTime(
                    (String) commentData.get("timestamp"), currentTime));

            imageLoader.displayImage((String) commentData.get("userthumb"),
                    Item.frnd_pic, options);
            // Picture and name get separate listeners bound to the same uid, so either tap opens
            // the same profile.
            Item.frnd_pic.setOnClickListener(new OnUserClickListener(
                    (String) commentData.get("uid")));

            Item.frndName.setOnClickListener(new OnUserClickListener(
                    (String) commentData.get("uid")));

            if (commentLike == 1) {
                Item.frndName.setText((String) commentData.get("name"));
                // Resource 0 clears the comment bubble background that a recycled comment row may
                // still have.
                Item.content.setBackgroundResource(0);
                setText(Item.text, (String) commentData.get("liketype"));
                Item.loc.setVisibility(View.GONE);

            } else {
                final Spannable s = CustomSmileys.getInstance(mContext)
                        .getSmiledText((String) commentData.get("comment"));
                Item.frndName.setText((String) commentData.get("name"));
                Item.text.setText(s);

                // The value is cast and compared directly, so comment records must carry
                // "address_status"; only the exact string "1" shows the location.
                if (((String) commentData.get("address_status"))
                        .contentEquals("1")) {
                    final String loc = (String) commentData.get("location");
                    Item.loc.setText(loc);
                    Item.loc.setVisibility(View.VISIBLE);
                } else {
                    Item.loc.setVisibility(View.GONE);

                }
                Item.content.setBackgroundResource(R.drawable.bg_comment_boc);
                // Clears any like icon left on this recycled TextView by like mode.
                Item.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            }
        }
        return v;
    }

    /**
     * Parses the like type and sets the matching label and left icon; for example "3" gives
     * R.string.lol with ic_lol_white. A null type maps to -1. A non-numeric string makes
     * Integer.parseInt throw NumberFormatException.
     */
    public void setText(TextView text, String type) {
        switch (type != null ? Integer.parseInt(type) : -1) {
            case 1:
                text.setText(R.string.nice_catch);
                text.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_like_white, 0, 0, 0);
                break;
            case 2:
                text.setText(R.string.wow);
                text.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_wow_white, 0, 0, 0);
                break;
            case 3:
                text.setText(R.string.lol);
                text.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_lol_white, 0, 0, 0);
                break;
            case 4:
                text.setText(R.string.pfft);
                text.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_unlike_white, 0, 0, 0);
                break;
            case 5:
                text.setText(R.string.thats_gold);
                text.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_that_gold_white, 0, 0, 0);
                break;
            case 6:
                text.setText(R.string.got_lucky);
                text.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_got_lucky_white, 0, 0, 0);
                break;
            // Unknown types, including null, change nothing, so the TextView keeps its previous
            // label and icon.
            default:
                break;

        }
    }

    @Override
    public int getCount() {
        return (friendsDetail == null) ? 0 : friendsDetail.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the record; callers needing data must read the array.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Opens a profile only for a non-empty uid that differs from the "uid" stored in ParsedData,
     * so tapping your own entry does nothing.
     */
    private void moveToProfile(final String string) {
        ParsedData pData = ParsedData.getInstance();
        if (!TextUtils.isEmpty(string)
                && !string.equals(pData.getStringData("uid"))) {
            Fragment frag1 = new FriendNonFriendProfileFragment();
            Bundle b = new Bundle();
            b.putString("uid", string);
            frag1.setArguments(b);

            switchFragment(frag1, FriendNonFriendProfileFragment.class
                    .getName());

        }
    }

    /**
     * Navigation works only when the adapter was built with a NorrinoMainActivity context; with
     * any other context the tap is ignored.
     */
    private void switchFragment(final Fragment fragment, final String tag) {
        if (mContext != null && mContext instanceof NorrinoMainActivity) {
            ((NorrinoMainActivity) mContext).switchContent(fragment, true,
                    false, tag);
        }
    }

    /**
     * Keeps the given array and sorts it in place; a shown list still needs notifyDataSetChanged
     * to redraw.
     */
    public void setData(final ParceableSparseArray array) {
        friendsDetail = array;
        if (friendsDetail != null) {
            friendsDetail.sortList(false, "timestamp");
        }
    }

    static class CommentLikeListItemHolder {
        ImageView frnd_pic;
        TextView frndName;
        TextView time;
        TextView text;
        TextView loc;

        LinearLayout content;
    }

    /**
     * Each listener captures the uid at bind time, so a recycled row's new listener replaces the
     * old one and opens the current record's profile.
     */
    private class OnUserClickListener implements View.OnClickListener {
        String uid;

        public OnUserClickListener(String id) {
            uid = id;
        }

        @Override
        public void onClick(View v) {
            moveToProfile(uid);
        }
    }

    /**
     * Affects only rows bound after the call; call it before the list is shown or refresh the list
     * afterwards.
     */
    public void setType(int i) {
        commentLike = i;
    }

    public int getType() {
        return commentLike;
    }
}
