/*
 * Shows another user's profile and lets the viewer send, accept or cancel a friend request and
 * subscribe or unsubscribe to that user. On first creation it posts the user id to the about-me
 * endpoint. A parser turns the reply into the Data map, which fills the header and the about-me
 * child. The fields friendStatus, friend and subscriberStatus start from that reply and are
 * rewritten by the action handlers; each handler then calls setUi to redraw icons and listeners.
 * When the view is rebuilt after onDestroyView, isResumed makes onActivityCreated reuse Data
 * instead of fetching again or replacing the child content.
 */
package com.norrino.norrino.friends;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.album.AlbumsGridFragment;
import com.norrino.norrino.calendar.CalendarFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.feeds.FriendFeedFragment;
import com.norrino.norrino.maps.SavedGPRSLocationFragment;
import com.norrino.norrino.parser.AcceptRequestParser;
import com.norrino.norrino.parser.GetAboutMeParser;
import com.norrino.norrino.parser.PhotosDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.ImagePreview;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.trophy.TrophyListFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendNonFriendProfileFragment extends BaseFragment implements View.OnClickListener, NorrinoConstants,MenuItemsFragment.BackStackInterface {
	private TextView status,username,fullname;
	private ImageView userpic,addFriend,subscribe,coverpic,photos,feeds,calender,savedLocation,trophies,aboutMe;
	private TextView aboutMeText,favBrand,favFish;
	/**
	 * uid and the first friendStatus come from the arguments; friendStatus "1" is the friend case
	 * in every setUi branch, while friend holds "pending", "recieved", "0" or "1" and
	 * subscriberStatus holds "0" or "1".
	 */
	String uid,friendStatus,subscriberStatus,friend;
	/**
	 * Set to 1 after an accept or a subscribe and to 0 after an unsubscribe or an unfriend; it
	 * stays -1 until one of those replies arrives.
	 */
	int addDelete=-1;
	ParsedData data;
	/**
	 * Filled by the about-me reply and kept across view rebuilds, so setdata can redraw the header
	 * without a new request.
	 */
	HashMap <String,String>Data;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	private PostNetworkRequest pnr;
	private PhotosDataParser pdp;
	FrameLayout friendContainer,profileStatus;
	GetAboutMeParser aboutParser;
	AcceptRequestParser acceptParser;
	FragmentManager childFragmentManager;
	CustomAlertDialog dialog;
	Fragment fContent;
	FriendAboutMeFragment aboutFrag;
	/**
	 * isResumed is set in onDestroyView and cleared at the end of onActivityCreated; isPopped,
	 * once set by fragmentPoppped, stops any later binding.
	 */
	private boolean isPopped=false,isResumed=false;
	/**
	 * Selected tab: 0 feeds, 1 photos, 2 trophies, 3 about-me; the arguments may override the
	 * default of 3.
	 */
	private int type=3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments with at least "uid", because every request posts it.
		Bundle b=getArguments();
		uid=b.getString("uid");
		friendStatus=b.getString("status");
		type=b.getInt("type", 3);
		data=ParsedData.getInstance();
		imageLoader=ImageLoader.getInstance();
		// Shows a stub while an image loads and a fallback for an empty URL, and caches images in
		// memory and on disc.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root=inflater.inflate(R.layout.friend_profile, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Once popped, the view is neither bound nor loaded again.
		if(!isPopped){
			bindMyViews();
			// First creation fetches from the server; a rebuilt view redraws from the Data it
			// already holds.
			if(!isResumed){
				initializeMyViews();
				fContent=new FriendAboutMeFragment();
				
			}
			else
				setdata(false);
			// Cleared only after setdata has run, so setUi still sees isResumed and leaves the
			// existing child content in place during the redraw.
			isResumed=false;
		}
	}

	/**
	 * Runs on every onActivityCreated, because the view objects are new after each onDestroyView.
	 */
	private void bindMyViews(){
		addFriend=(ImageView)getView().findViewById(R.id.add_friend);
		subscribe=(ImageView)getView().findViewById(R.id.subscribe);

		photos=(ImageView)getView().findViewById(R.id.photos);
		feeds=(ImageView)getView().findViewById(R.id.feeds);
		calender=(ImageView)getView().findViewById(R.id.events);
		trophies=(ImageView)getView().findViewById(R.id.trophies);
		savedLocation=(ImageView)getView().findViewById(R.id.saved_locations);
		aboutMe=(ImageView)getView().findViewById(R.id.about_me);
		userpic=(ImageView)getView().findViewById(R.id.profileImg);
		// Only the picture is clickable at this point; the action buttons get their listeners in
		// setdata and setUi, once profile data exists.
		userpic.setOnClickListener(this);
		status=(TextView)getView().findViewById(R.id.userStatusProfileTxt);
		fullname=(TextView)getView().findViewById(R.id.userNameProfileTxt);
		username=(TextView)getView().findViewById(R.id.userEmailProfileTxt);
		profileStatus=(FrameLayout) getView().findViewById(R.id.profilestatus);
		friendContainer=(FrameLayout) getView().findViewById(R.id.friend_container);
	}

	private void initializeMyViews(){
		// The request holds two parts, the stored session token and the profile's uid; the loader
		// started here is stopped in aboutMeHandler.
		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
			mPartEntity.addPart("uid", new StringBody(uid));
			startLoader();
			pnr=new PostNetworkRequest("https://backend.example/norrino/getaboutme.php", mPartEntity, getActivity(), aboutMeHandler);
			pnr.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If the body cannot be built, nothing below runs, so no child content is attached and
			// the hint overlay is not set up.
			return;
		}

		profileStatus.setOnClickListener(this);

		// The empty about-me child is attached at once; setUi case 3 fills it later through
		// setData and updateData when the reply arrives.
		childFragmentManager=getChildFragmentManager();
		aboutFrag=new FriendAboutMeFragment();
		switchContent(aboutFrag, FriendAboutMeFragment.class.getName());

		// The overlay frame sits below the top bar and the status bar, so the hints subtract both
		// heights from the screen coordinates; for example, a button at screen y 300 with a 120 px
		// bar and a 60 px status bar gets a top margin of 120.
		final int topBarHeigt=((NorrinoMainActivity)getActivity()).getTopBarHeight();

		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int heightPixels = displaymetrics.heightPixels;
		final int widthPixels = displaymetrics.widthPixels;

		final MovtonPreferences movtonPref=MovtonPreferences.getPreferenceInstance(getActivity());

		// First visit only: overlay hints pointing at the friend and subscribe buttons
		if(!movtonPref.isProfileStatusAccepted()){
			// The flag is saved before the overlay is shown, so the hints appear on the first
			// visit only.
			movtonPref.saveProfileStatus();
			profileStatus.setVisibility(View.VISIBLE);
			// The real buttons are hidden while the overlay's copies are drawn at their positions;
			// tapping the overlay makes them visible again.
			subscribe.setVisibility(View.INVISIBLE);
			addFriend.setVisibility(View.INVISIBLE);

			final ImageView addFriendProfile=new ImageView(getActivity());
			addFriendProfile.setImageResource(R.drawable.ic_friend_requests_notification_settings);
			final ImageView tapToAddFriend=new ImageView(getActivity());
			tapToAddFriend.setImageResource(R.drawable.tap_to_send_friend_request);
			final ImageView subscribeProfile=new ImageView(getActivity());
			subscribeProfile.setImageResource(R.drawable.ic_subscribers_profile);
			final ImageView tapToSubscribe=new ImageView(getActivity());
			tapToSubscribe.setImageResource(R.drawable.tap_to_subscribe);

			// Each hint is added at an explicit index, which fixes the drawing order inside the
			// overlay.
			profileStatus.addView(addFriendProfile, 0);
			profileStatus.addView(tapToAddFriend, 1);
			profileStatus.addView(tapToSubscribe, 2);
			profileStatus.addView(subscribeProfile, 3);

			// Waits for a layout pass, because the button has no screen position or size until it
			// has been measured.
			addFriend.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The layout callback can run after the fragment has left its activity, and
					// getResources would then fail.
					if(getActivity()!=null){
						int x_cord[]=new int[2];
						int x_cord2[]=new int[2];
						addFriend.getLocationOnScreen(x_cord);
						FrameLayout.LayoutParams params1=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params1.setMargins(x_cord[0],x_cord[1]-topBarHeigt-getStatusBarHeight(),0,0);

						addFriendProfile.setLayoutParams(params1);
						addFriendProfile.requestLayout();
						FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params2.gravity=Gravity.RIGHT;
						addFriendProfile.getLocationOnScreen(x_cord2);
						// The arrow hint is right-aligned, starts just below the friend button and
						// is moved in from the right edge by half the button's width.
						params2.setMargins(0,x_cord[1]-topBarHeigt-getStatusBarHeight()+addFriend.getHeight(),addFriend.getWidth()/2,0);
						tapToAddFriend.setLayoutParams(params2);
						tapToAddFriend.requestLayout();
						// placed once: placing it again lays the screen out again, without end
						addFriend.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});

			subscribe.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					if(getActivity()!=null){
						int[] x_cord1=new int[2];
						subscribe.getLocationOnScreen(x_cord1);
						FrameLayout.LayoutParams params1=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params1.setMargins(x_cord1[0],x_cord1[1]-topBarHeigt-getStatusBarHeight(),0,0);
						subscribeProfile.setLayoutParams(params1);
						subscribeProfile.requestLayout();

						FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params2.gravity=Gravity.RIGHT;
						tapToSubscribe.setLayoutParams(params2);
						// The subscribe hint is placed above the button: the button's top minus
						// the button's height minus the hint's own height, with a right margin of
						// the full button width.
						params2.setMargins(0,x_cord1[1]-topBarHeigt-subscribe.getHeight()-tapToSubscribe.getHeight(),subscribe.getWidth(),0);
						tapToSubscribe.setLayoutParams(params2);
						tapToSubscribe.requestLayout();
						// Removed once placed, for the same reason as the friend hint.
						subscribe.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			});

		}
		else{
			profileStatus.setVisibility(View.GONE);
		}
	}

	/**
	 * Receives both the network result and the parser result, because the parser is created with
	 * this same handler.
	 */
	Handler aboutMeHandler=new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int result = msg.arg1;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				// A raw 9000 reply goes through GetAboutMeParser, and its 9002 message carries the
				// parsed map back to this handler.
				aboutParser = new GetAboutMeParser(getActivity(), aboutMeHandler);
				aboutParser.execute(response);

				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			case 9002:
				Data = (HashMap<String, String>) bundle.getSerializable("data");
				// true makes the about-me child refresh in place, since it was attached empty in
				// initializeMyViews.
				setdata(true);
				stopLoader();
				break;

			case 9003:
				String code = bundle.getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
			}
		};
	};

	/**
	 * Needs Data to be set; it is called from the 9002 reply and again when a rebuilt view reuses
	 * the stored map.
	 */
	public void setdata(boolean about) {
		addFriend.setOnClickListener(this);
		subscribe.setOnClickListener(this);
		imageLoader.displayImage(Data.get("userpic"), userpic, options);
		status.setText(Data.get("status"));
		fullname.setText(Data.get("fullname"));
		// The username is shown with an "@" prefix.
		username.setText("@"+Data.get("username"));
		subscriberStatus=Data.get("subscriberstatus");
		friend=Data.get("friend");
		// The server's friend status replaces the one passed in the arguments.
		friendStatus=Data.get("friendstatus");
		// A cover value of "Default" is skipped and the image view keeps its current content.
		if(coverpic!=null&&!Data.get("coverpic").contentEquals("Default"))
			imageLoader.displayImage(Data.get("coverpic"), coverpic, options);

		// Friend state runs first and sets the enabled icons and listeners; the tab call then
		// marks the selection and supplies the child content.
		setUi(friendStatus);
		setUi(type, about);
	}

	/**
	 * Looks up the platform status bar dimension by name and returns 0 when the resource is not
	 * found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * The branch follows the field friendStatus. A friend gets every tab enabled and the subscribe
	 * button disabled. A non-friend gets grey tabs, with feeds and about-me enabled only when
	 * subscribed.
	 */
	public void setUi(String friendstatus){

		if(friendStatus.contentEquals("1")){
			addFriend.setImageResource(R.drawable.ic_delete_request_black);
			photos.setImageResource(R.drawable.ic_photos_black);
			feeds.setImageResource(R.drawable.ic_subscribers_black);
			calender.setImageResource(R.drawable.ic_calendar_black);

			trophies.setImageResource(R.drawable.ic_trophy_feed);
			savedLocation.setImageResource(R.drawable.ic_location_flag_black);
			photos.setOnClickListener(this);
			feeds.setOnClickListener(this);
			savedLocation.setOnClickListener(this);
			trophies.setOnClickListener(this);
			calender.setOnClickListener(this);
			aboutMe.setOnClickListener(this);

			subscribe.setImageResource(R.drawable.ic_disabled_radar_black);
			// Removes the listener that setdata attached just before, so friends cannot tap
			// subscribe.
			subscribe.setOnClickListener(null);
		}
		else{
			addFriend.setImageResource(R.drawable.ic_friend_requests_notification_settings);
			photos.setImageResource(R.drawable.ic_photos_user_profile);
			calender.setImageResource(R.drawable.ic_calendar_gray);
			trophies.setImageResource(R.drawable.ic_trophy_feed_disabled);
			savedLocation.setImageResource(R.drawable.ic_saved_locations_user_profile);
			
			photos.setOnClickListener(null);
			savedLocation.setOnClickListener(null);
			trophies.setOnClickListener(null);
			calender.setOnClickListener(null);
			aboutMe.setOnClickListener(null);
			aboutMe.setImageResource(R.drawable.ic_user_white);
			// For a non-friend the about-me tab is always drawn as the selected one.
			aboutMe.setSelected(true);
			if(subscriberStatus!=null)
			{
				if(subscriberStatus.contentEquals("0"))
				{
					subscribe.setImageResource(R.drawable.ic_activate_radar_black);
					feeds.setImageResource(R.drawable.ic_subscriber_user_profile);
					feeds.setOnClickListener(null);
					aboutMe.setOnClickListener(null);
				}
				else
				{
					subscribe.setImageResource(R.drawable.ic_deactivate_radar_black);
					feeds.setImageResource(R.drawable.ic_subscribers_black);
					feeds.setOnClickListener(this);
					aboutMe.setOnClickListener(this);
				}
			}
			// Reattached here because the friend branch may have removed it; a pending request
			// below removes it again.
			subscribe.setOnClickListener(this);
			if(friend!=null)
			{
				if(friend.contentEquals("pending")){
					addFriend.setImageResource(R.drawable.ic_user_pending_black);
					subscribe.setImageResource(R.drawable.ic_disabled_radar_black);
					subscribe.setOnClickListener(null);
				}
				else if(friend.contentEquals("recieved")){
					addFriend.setImageResource(R.drawable.ic_user_check_orange);
				}
			}
		}
	}

	/**
	 * Same two-stage flow as aboutMeHandler, with AcceptRequestParser.
	 */
	Handler acceptHandler=new Handler() {
		public void handleMessage(Message msg) {
			Bundle b=msg.getData();
			int result=msg.arg1;

			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				acceptParser = new AcceptRequestParser(getActivity(), acceptHandler);
				acceptParser.execute(response);

				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			case 9002:
				// On success the state is updated locally: the user becomes a friend and a
				// subscriber, and no new profile fetch is made.
				friendStatus="1";
				subscribe.setImageResource(R.drawable.ic_deactivate_radar_black);
				subscriberStatus="1";
				friend="1";
				addDelete=1;
				setUi(friendStatus);
				stopLoader();
				break;

			case 9003:
				String code=b.getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
			}
		};
	};

	/**
	 * Requests the trophy list for uid; the handler pushes the result into the TrophyListFragment
	 * that setUi case 2 has just attached.
	 */
	public void getTrophiesData()
	{
		// Empties the shared photo list before the new request, so the list holds only this
		// request's results.
		ParsedData.getInstance().freePhotoData();
		MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(getActivity());
		String token=pref.getToken();
		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
			mPartEntity.addPart("uid", new StringBody(uid));
			startLoader();
			pnr=new PostNetworkRequest("https://backend.example/norrino/listtrophies.php", mPartEntity, getActivity(), trophyDataHandler);
			pnr.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	Handler trophyDataHandler=new Handler(){
		public void handleMessage(Message msg) {
			int result=msg.arg1;
			if(result==9000){
				String response=msg.getData().getString("response");
				pdp=new PhotosDataParser(trophyDataHandler);
				pdp.execute(response);
			}
			else if(result==9001){
				showNetworkAlert("9001");
				stopLoader();
			}
			else if(result==9002){
				// Looked up by the tag that switchContent used; if the viewer has switched tabs
				// since, the lookup returns null and the update is skipped.
				Fragment frag = getChildFragmentManager().findFragmentByTag(TrophyListFragment.class.getName());
				if(frag!=null)
					((TrophyListFragment)frag).updateList(ParsedData.getInstance().getPhotoDataList());
				stopLoader();
			}
			else if(result==9003){
				String code=msg.getData().getString("error");
				showNetworkAlert(code);
				stopLoader();
			}	
		}
	};

	/**
	 * Replaces whatever is in friend_container and records it in fContent.
	 */
	public void switchContent(Fragment fragment, String tag){
		FragmentTransaction ft=childFragmentManager.beginTransaction();
		fContent=fragment;
		ft.replace(R.id.friend_container, fContent, tag);
		ft.commit();
		// Runs the commit at once, so a findFragmentByTag call made right after, as in
		// trophyDataHandler, already finds the new child.
		childFragmentManager.executePendingTransactions();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) 
		{
		// Tab taps store the tab in type before redrawing, so a rebuilt view restores the same
		// tab.
		case R.id.about_me:
			type=3;
			setUi(type, false);
			break;
		case R.id.profilestatus:
			if(profileStatus.getVisibility()==View.VISIBLE){
				profileStatus.setVisibility(View.GONE);
				subscribe.setVisibility(View.VISIBLE);
				addFriend.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.feeds:
			type=0;
			setUi(type, false);
			break;
		case R.id.photos:
			type=1;
			setUi(type, false);
			break;
		case R.id.trophies:
			type=2;
			setUi(type, false);
			break;
		// Calendar and saved locations are opened through switchFragment with the uid, instead of
		// being placed in friend_container.
		case R.id.events:
			Fragment frag=new CalendarFragment();
			Bundle b=new Bundle();
			b.putString("uid", uid);
			frag.setArguments(b);
			frag.setTargetFragment(this, 336);
			switchFragment(frag, true,CalendarFragment.class.getName());
			break;

		case R.id.saved_locations:
			Fragment fragLocation=new SavedGPRSLocationFragment();
			Bundle bLocation=new Bundle();
			bLocation.putString("uid", uid);
			fragLocation.setArguments(bLocation);
			switchFragment(fragLocation,true,SavedGPRSLocationFragment.class.getName());
			break;
		case R.id.subscribe:
			// Subscribing is sent without a prompt; unsubscribing asks for confirmation first.
			if(subscriberStatus.contentEquals("0"))
				subUnsub("https://backend.example/norrino/addSubscriber.php");
			else{
				dialog=new CustomAlertDialog(getActivity(),2);
				dialog.setTitle("Confirmation");
				dialog.setText("Are you sure you want to unsubscribe "+username.getText());
				dialog.setIcon(R.drawable.ic_friends_black);
				dialog.setListener(new CustomListener() {

					@Override
					public void onOk(View v) {
						subUnsub("https://backend.example/norrino/unSubscribe.php");
						dialog.dismissDialog();
					}

					@Override
					public void onCancel(View v) {
						dialog.dismissDialog();
					}
				});
				dialog.showDialog();			
			}
			break;
		case R.id.add_friend:
			// "0" with a received request sends the accept, "pending" does nothing and any other
			// value asks before sending a request; every friendStatus other than "0" leads to the
			// unfriend prompt.
			if(friendStatus.contentEquals("0")){
				if(friend.contentEquals("recieved")){
					MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(getActivity());
					String token=pref.getToken();
					MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					try {
						mPartEntity.addPart("user_token_id", new StringBody(token));
						mPartEntity.addPart("friendid", new StringBody(uid));
						mPartEntity.addPart("mobiletype", new StringBody("3"));
						startLoader();
						pnr=new PostNetworkRequest("https://backend.example/norrino/friendAccept.php", mPartEntity, getActivity(), acceptHandler);
						pnr.execute();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else if(friend.contentEquals("pending")){
					// request already sent, nothing to do
				}
				else
				{
					dialog=new CustomAlertDialog(getActivity(),2);
					dialog.setTitle("Confirmation");
					dialog.setText("Are you sure you want to send friend request to "+username.getText());
					dialog.setIcon(R.drawable.ic_friends_black);
					dialog.setListener(new CustomListener() {
						@Override
						public void onOk(View v) {
							addDelFrnd("https://backend.example/norrino/friendRequest.php");
							dialog.dismissDialog();
						}
						@Override
						public void onCancel(View v) {
							dialog.dismissDialog();
						}
					});
					dialog.showDialog();			
				}
			}
			else{
				dialog=new CustomAlertDialog(getActivity(),2);
				dialog.setTitle("Confirmation");
				dialog.setText("Are you sure you want to unfriend "+username.getText());
				dialog.setIcon(R.drawable.ic_friends_black);
				dialog.setListener(new CustomListener() {

					@Override
					public void onOk(View v) {
						addDelFrnd("https://backend.example/norrino/deletefriend.php");
						dialog.dismissDialog();

					}

					@Override
					public void onCancel(View v) {
						dialog.dismissDialog();

					}
				});
				dialog.showDialog();
			}
			break;
		case R.id.profileImg:
			// Opens the large picture only when profile data has loaded and holds a non-empty
			// "userpic_big" URL.
			if(Data!=null&&!TextUtils.isEmpty(Data.get("userpic_big"))){
				Intent i=new Intent(getActivity(), ImagePreview.class);
				i.putExtra("url", Data.get("userpic_big"));
				startActivity(i);
			}
			break;
		}
	}


	/**
	 * Reads the raw JSON reply itself, without a parser, and switches on its "message" field; only
	 * 9000 and 9001 are handled.
	 */
	Handler addSubscriberHandler=new Handler() {

		public void handleMessage(Message msg) {
			Bundle b=msg.getData();
			int result=msg.arg1;

			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				JSONObject jsObject = null;
				try {
					jsObject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON is reported with the same alert as a 9001
					// network failure.
					showNetworkAlert("9001");
					stopLoader();
					break;
				}
				String status=jsObject.optString("message");
				if(status.contentEquals("unSubscribe"))
				{
					subscribe.setImageResource(R.drawable.ic_activate_radar_black);
					subscriberStatus="0";
					addDelete=0;
					// Redraws the non-friend state with the new subscriberStatus, which disables
					// the feeds and about-me tabs again.
					setUi("0");
					// Keeps the shared subscriber count in step without a refetch: a stored "12"
					// becomes "11" here and "13" after a subscribe.
					Integer count=Integer.parseInt(data.getStringData("subscribercount"))-1;
					data.insertStringData("subscribercount", ""+count);
				}
				else if(status.contentEquals("Subscribed"))
				{
					subscribe.setImageResource(R.drawable.ic_deactivate_radar_black);
					subscriberStatus="1";
					addDelete=1;
					Integer count=Integer.parseInt(data.getStringData("subscribercount"))+1;
					data.insertStringData("subscribercount", ""+count);
					dialog=new CustomAlertDialog(getActivity(),1);
					dialog.setTitle("Success!");
					dialog.setText("Thanks for following "+username.getText()+", hope you find the feeds exciting!");
					dialog.setIcon(R.drawable.ic_friends_black);
					dialog.setListener(new CustomListener() {
						@Override
						public void onOk(View v) {
							dialog.dismissDialog();
						}
						@Override
						public void onCancel(View v) {
							dialog.dismissDialog();
						}
					});
					dialog.showDialog();
					// Redraws after the dialog is shown, so the feeds and about-me tabs become
					// enabled for the new subscriber.
					setUi("0");
				}
				else{
					showNetworkAlert(jsObject.optString("error"));
				}
				stopLoader();
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;

			}

		};
	};

	/**
	 * Handles replies to both the friend request and the unfriend request; the "message" value
	 * decides which one succeeded.
	 */
	Handler addFriendHandler=new Handler() {

		public void handleMessage(Message msg) {
			int result=msg.arg1;

			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				JSONObject jsObject = null;
				try {
					jsObject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					showNetworkAlert("9001");
					stopLoader();
					break;
				}
				String status=jsObject.optString("message");
				if(status!=null)
				{
					Bundle b=new Bundle();
					if(status.contentEquals("friendRequest"))
					{
						// A sent request also subscribes the viewer, so the state becomes pending
						// and subscribed, while friendStatus stays unchanged for setUi.
						addFriend.setImageResource(R.drawable.ic_user_pending_black);
						subscribe.setImageResource(R.drawable.ic_deactivate_radar_black);
						subscriberStatus="1";
						friend="pending";
						setUi(friendStatus);
						dialog=new CustomAlertDialog(getActivity(),1);
						dialog.setTitle("Success!");
						dialog.setText("Your friend request has been sent, for now you are subscribed to "+username.getText()+" public feeds");
						dialog.setIcon(R.drawable.ic_friends_black);
						dialog.setListener(new CustomListener() {
							@Override
							public void onOk(View v) {
								dialog.dismissDialog();
							}
							@Override
							public void onCancel(View v) {
								dialog.dismissDialog();
							}
						});
						dialog.showDialog();
					}
					else if(status.contentEquals("deletefriend"))
					{
						addFriend.setImageResource(R.drawable.ic_friend_requests_notification_settings);
						friend="0";
						friendStatus="0";
						addDelete=0;
						setUi(friendStatus);
						// Unfriending also removes the user from the local friends database, in
						// addition to the on-screen state.
						FriendsDatabase db=new FriendsDatabase(getActivity());
						db.deleteFriend(uid);

					}
					else
					{
						showNetworkAlert(jsObject.optString("error"));

					}
					// The loader is stopped inside this block, after whichever branch ran.
					stopLoader();
				}
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			}

		};
	};

	/**
	 * The caller picks the subscribe or unsubscribe endpoint; both get the same token and
	 * subscriberid parts and reply to addSubscriberHandler.
	 */
	public void subUnsub(String url)
	{
		MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(getActivity());
		String token=pref.getToken();
		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try{
			mPartEntity.addPart("user_token_id",new StringBody(token));
			mPartEntity.addPart("subscriberid", new StringBody(uid));
			startLoader();
			pnr=new PostNetworkRequest(url, mPartEntity, getActivity(), addSubscriberHandler);
			pnr.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same request shape as subUnsub, posting friendid instead, and the reply goes to
	 * addFriendHandler.
	 */
	public void addDelFrnd(String url){
		MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(getActivity());
		String token=pref.getToken();
		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("user_token_id",new StringBody(token));
			mPartEntity.addPart("friendid", new StringBody(uid));
			startLoader();
			pnr=new PostNetworkRequest(url, mPartEntity, getActivity(), addFriendHandler);
			pnr.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks tab i as selected and redraws the icons. It replaces the child content only when
	 * isResumed is false, so a rebuilt view keeps the child it already had.
	 */
	public void setUi(int i, boolean about)
	{
		switch(i)
		{
		case 0:
			aboutMe.setImageResource(R.drawable.ic_user_black);

			feeds.setImageResource(R.drawable.ic_menu_feeds);
			// For non-friends the trophy and photo icons keep the grey look set by setUi(String).
			if(friendStatus.contentEquals("1")){
				trophies.setImageResource(R.drawable.ic_trophy_feed);
				photos.setImageResource(R.drawable.ic_photos_black);
			}
			aboutMe.setSelected(false);
			feeds.setSelected(true);
			trophies.setSelected(false);
			photos.setSelected(false);
			if(!isResumed){
				Fragment frag= new FriendFeedFragment();
				Bundle b=new Bundle();
				b.putString("uid", uid);
				frag.setArguments(b);
				switchContent(frag, FriendFeedFragment.class.getName());
			}
			break;
		case 1:
			aboutMe.setImageResource(R.drawable.ic_user_black);
			feeds.setImageResource(R.drawable.ic_subscribers_black);
			trophies.setImageResource(R.drawable.ic_trophy_feed);
			photos.setImageResource(R.drawable.ic_menu_photos);
			trophies.setSelected(false);
			photos.setSelected(true);
			aboutMe.setSelected(false);
			feeds.setSelected(false);

			if(!isResumed){
				Fragment frag=new AlbumsGridFragment();
				Bundle b=new Bundle();
				b.putString("uid", uid);
				frag.setArguments(b);
				switchContent(frag,AlbumsGridFragment.class.getName());
			}
			break;
		case 2:
			aboutMe.setImageResource(R.drawable.ic_user_black);
			trophies.setImageResource(R.drawable.ic_menu_trophy);
			feeds.setImageResource(R.drawable.ic_subscribers_black);
			photos.setImageResource(R.drawable.ic_photos_black);
			aboutMe.setSelected(false);
			trophies.setSelected(true);
			photos.setSelected(false);
			feeds.setSelected(false);

			if(!isResumed){
				ParsedData.getInstance().freePhotoData();
				Fragment frag=new TrophyListFragment();
				Bundle b=new Bundle();
				frag.setArguments(b);
				switchContent(frag,TrophyListFragment.class.getName());
				// The trophy child is attached before the request, so the reply can find it by
				// tag.
				getTrophiesData();
			}
			break;

		case 3:
			aboutMe.setImageResource(R.drawable.ic_user_white);
			if(friendStatus.contentEquals("1")){
				trophies.setImageResource(R.drawable.ic_trophy_feed);
				photos.setImageResource(R.drawable.ic_photos_black);
				feeds.setImageResource(R.drawable.ic_subscribers_black);
			}
			else if(subscriberStatus.contentEquals("1")){
				feeds.setImageResource(R.drawable.ic_subscribers_black);
			}
			aboutMe.setSelected(true);
			trophies.setSelected(false);
			photos.setSelected(false);
			feeds.setSelected(false);

			String name="";
			Bundle b=new Bundle();
			b.putString("bragpic",Data.get("brag_pic"));
			b.putString("favFish", Data.get("fav_fish"));
			b.putString("favBrand", Data.get("fav_brands"));
			b.putString("aboutMe", Data.get("about_me"));
			b.putString("latestpost", Data.get("latestpost"));
			b.putString("radar", Data.get("radar"));
			b.putString("friendstatus",friendStatus);
			String username = Data.get("username");
			String fname = Data.get("fname");
			String lname = Data.get("lname");
			// Builds the display name from fname and lname, skipping empty values and the literal
			// "null"; for example, fname "Ana" with lname "null" gives "Ana", and an empty fname
			// falls back to username.
			if(fname!=null&&!fname.contentEquals("")&&!fname.contentEquals("null")){
				name+=fname;
				if(lname!=null&&!lname.contentEquals("")&&!lname.contentEquals("null"))
					name=name+" "+lname;
			}
			else
				name=username;
			b.putString("username",name);
			b.putString("lat", Data.get("lat"));
			b.putString("lon", Data.get("lon"));
			aboutFrag.setData(b);
			// true means new data has just arrived for the child that is already attached, so it
			// is refreshed where it is.
			if(about)
				aboutFrag.updateData();

			// A tab tap puts the stored about-me child back into the container; during a rebuild
			// it is left alone.
			if(!isResumed&&!about)
				switchContent(aboutFrag, FriendAboutMeFragment.class.getName());			
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	};

	@Override
	public void onDestroyView() 
	{
		// Flags the next onActivityCreated as a rebuild, so it reuses Data and keeps the child
		// content.
		isResumed=true;
		// Cancels pending tasks so their handlers do not reach the destroyed views; only the most
		// recent request, the one held in pnr, is cancelled.
		if(pnr!=null&&!pnr.isCancelled())
			pnr.cancel(true);
		
		if(aboutParser!=null&&!aboutParser.isCancelled())
			aboutParser.cancel(true);
		
		if(acceptParser!=null&&!acceptParser.isCancelled())
			acceptParser.cancel(true);
		
		if(pdp!=null&&!pdp.isCancelled())
			pdp.cancel(true);
		
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * After this call, onActivityCreated neither binds views nor loads data.
	 */
	@Override
	public void fragmentPoppped() {
		isPopped=true;
	}
}
