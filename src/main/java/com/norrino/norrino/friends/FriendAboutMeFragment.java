/*
 * Shows a friend's profile: text fields, a rounded brag picture, the latest post built from JSON,
 * and a location icon that opens a map or an alert. A caller passes a Bundle to setData.
 * onActivityCreated then sets up image options and calls bindMyViews. If a Bundle was already set,
 * bindMyViews calls updateData, which copies its strings into fields and fills the views through
 * initializeMyViews. A Bundle set later needs an explicit updateData call once the views are
 * bound. The picture and location click handlers read the fields filled by updateData.
 */
package com.norrino.norrino.friends;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.feeds.FeedContentView;
import com.norrino.norrino.feeds.FeedsUtility;
import com.norrino.norrino.maps.UsersMapFragment;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.ImagePreview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FriendAboutMeFragment shows the about-me details of a friend.
 * 
 * 
 */
public class FriendAboutMeFragment extends BaseFragment implements
		View.OnClickListener, NorrinoConstants {
	/**
	 * Bundle stored by setData; while it is null, bindMyViews leaves the views empty.
	 */
	Bundle b;
	TextView aboutMe, favFish, favBrand, aboutMeUser;
	FrameLayout latestPostContainer;
	ImageView bragPic, location;
	String bragpicUrl, favBrandStr, favFishStr, aboutMeStr, username;
	private String latestPostContent;
	String lat, lon;
	FeedContentView latestPostView;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	String friendstatus, radar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.about_me_friend, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		imageLoader=ImageLoader.getInstance();		
		// Shows a stub while loading and when the URL is empty, caches in memory and on disc, and
		// rounds corners with radius 20.
		options=new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub_black)
		.showImageForEmptyUri(R.drawable.ic_stub_black).cacheInMemory()
		.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new RoundedBitmapDisplayer(20))
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Must run after imageLoader and options are set, because bindMyViews can reach
		// initializeMyViews, which uses both.
		bindMyViews();
	}

	/**
	 * BindMyViews() function of this class is used to instantiate and bind the
	 * various views
	 */
	private void bindMyViews() {
		bragPic = (ImageView) getView().findViewById(R.id.bragpic);
		aboutMe = (TextView) getView().findViewById(R.id.about_me_txt);
		favBrand = (TextView) getView().findViewById(R.id.fav_brand);
		favFish = (TextView) getView().findViewById(R.id.fav_fish);
		location=(ImageView)getView().findViewById(R.id.location);
		aboutMeUser = (TextView) getView().findViewById(R.id.about_user);
		latestPostContainer = (FrameLayout) getView().findViewById(
				R.id.latest_post_container);

		// Only fills views when setData came first; otherwise updateData must be called later by
		// the caller.
		if (b != null) {
			updateData();
		}
	}

	/**
	 * InitializeMyViews() function of this class is used to initialize value to
	 * the various views
	 */
	private void initializeMyViews() {
		aboutMe.setText(aboutMeStr);
		favBrand.setText(favBrandStr);
		favFish.setText(favFishStr);
		aboutMeUser.setText("About " + username);
		imageLoader.displayImage(bragpicUrl, bragPic, options);
		try {
			// Malformed post JSON throws JSONException, which is caught below by hiding the
			// latest-post heading instead of showing a post.
			JSONObject jsObject = new JSONObject(latestPostContent);
			latestPostView = new FeedContentView(getActivity(),
					FeedsUtility.getFeedDataModel(jsObject), 15);
			// Clears any post added by an earlier updateData call, so repeated updates replace the
			// post rather than stacking it.
			latestPostContainer.removeAllViews();
			// FeedContentView may produce no view for the parsed model; the heading is then
			// hidden, as in the parse-failure case.
			if (latestPostView.getView() != null) {
				latestPostContainer.addView(latestPostView.getView());
			} else {
				((TextView) getView().findViewById(R.id.latestpost))
						.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			((TextView) getView().findViewById(R.id.latestpost))
					.setVisibility(View.GONE);
		}
		location.setOnClickListener(this);
		bragPic.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bragpic:
			if (!TextUtils.isEmpty(bragpicUrl)) {
				Intent i = new Intent(getActivity(), ImagePreview.class);
				i.putExtra("url", bragpicUrl);
				startActivity(i);
			}
			break;
		case R.id.location:
			// radar "1" always shows the alert. radar "2" shows the alert when friendstatus is "0"
			// and the map otherwise. Any other radar value goes straight to the map.
			if(radar.contentEquals("1")){
				showLoactionPopup();
			}else if(radar.contentEquals("2")){
				if(friendstatus.contentEquals("0")){
					showLoactionPopup();
				}else{
					Fragment frag=new UsersMapFragment();
					// This local Bundle shadows the field b; only lat and lon go to the map, as
					// raw strings.
					Bundle b=new Bundle();
					b.putString("lat", lat);
					b.putString("lon",lon);
					frag.setArguments(b);
					switchFragment(frag,true,UsersMapFragment.class.getName());
				}
			}else{
				Fragment frag=new UsersMapFragment();
				Bundle b=new Bundle();
				b.putString("lat", lat);
				b.putString("lon",lon);
				frag.setArguments(b);
				switchFragment(frag,true,UsersMapFragment.class.getName());	
			}
			break;
		}
	}

	private void showLoactionPopup() {
		showNorrinoAlert("Location not available.", "Message",R.drawable.ic_user_alert,true,false);				
	}

	/**
	 * Only stores the Bundle; views change only when updateData runs, directly or through
	 * bindMyViews.
	 */
	public void setData(Bundle b) {
		this.b = b;
	}

	/**
	 * Needs b to be non-null and the views already bound, since it ends by writing into them.
	 */
	public void updateData() {
		favFishStr = b.getString("favFish");
		aboutMeStr = b.getString("aboutMe");
		bragpicUrl = b.getString("bragpic");
		favBrandStr = b.getString("favBrand");
		username = b.getString("username");
		radar=b.getString("radar");
		friendstatus = b.getString("friendstatus");
		latestPostContent = b.getString("latestpost");
		lat = b.getString("lat");
		lon = b.getString("lon");
		initializeMyViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// latestPostView stays null until a post has been parsed, so nothing is refreshed before
		// then.
		if (latestPostView != null)
			latestPostView.updateHolders();
	}

}
