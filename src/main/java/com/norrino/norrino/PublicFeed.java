/*
 * Shows a signed-out user a public feed filtered by location and radius, and forwards straight to
 * NorrinoMainActivity when a stored token exists. onCreate binds views and listeners, then
 * initialize builds the adapter and asks for the first page. downloadFeed posts a multipart
 * request whose reply comes back to the Handler as a result code, then passes through
 * InsertFeedData or GetOfflineFeeds and FeedParser, reporting through the TaskResponseListener
 * callbacks until setUpFeeds refreshes the list. The flags isDownloading, firstTime and feedsOver
 * are shared by the scroll listener, the pull listener and those callbacks: they block a second
 * paged request, pick the first page's size and stop paging at the end. Location comes from
 * broadcasts, a map pick or the stored preference, and applying a new place or radius clears the
 * shared feed data and starts again from the top.
 */
package com.norrino.norrino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.norrino.adapters.FeedsAdapter;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.data.FeedsGlobalDataNew;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.database.GetOfflineFeeds;
import com.norrino.norrino.database.InsertFeedData;
import com.norrino.norrino.feeds.FeedDetailFragment;
import com.norrino.norrino.interfaces.TaskResponseListener;
import com.norrino.norrino.parser.FeedParser;
import com.norrino.norrino.project.LoginActivity;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.GetLocationGoogle;
import com.norrino.norrino.utility.MediaPlayerView;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.SystemBarTintManager;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Acts as its own listener for clicks, the seek bar and list item clicks and long clicks, and is
 * passed as the TaskResponseListener to FeedParser, InsertFeedData and GetOfflineFeeds.
 */
public class PublicFeed extends FragmentActivity implements
		OnClickListener, SeekBar.OnSeekBarChangeListener,
		OnItemLongClickListener, NorrinoConstants, OnItemClickListener,
		TaskResponseListener
{

	private ImageView norrinoMenu;
	private Button login, sign_up;
	private RelativeLayout publicFeedTopBar2;
	private SeekBar mSeekbar;
	private ImageView locationBtn, applyBtn, loaderImage;
	private TextView locationTxt, radiusTxt;

	// feed list related
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private FeedsAdapter feedAdapter;

	PostNetworkRequest postNetworkTask;
	private boolean firstTime = true;
	private MovtonPreferences pref;
	/**
	 * Index where FeedParser inserts the next parsed page: 0 for a pull from the top, the
	 * adapter's row count for a page added at the bottom.
	 */
	private int currentPositionOfInsertion = 0;
	private String currentTag;
	View emptyView;
	/**
	 * Singleton list behind the adapter; the adapter and every FeedParser are handed this same
	 * instance, so removeData empties what the list shows.
	 */
	private FeedsGlobalDataNew feedGlobalData = FeedsGlobalDataNew.getInstance();
	/**
	 * Sent as the rad part; starts at 1000 and, once the user moves the seek bar, stays within 1
	 * to 5000.
	 */
	private int radius = 1000;
	private TextView norrinoPublicFeedInformBar;
	/**
	 * Set once a place is picked on the map; from then on location broadcasts are ignored and
	 * onResume no longer registers for them, so the picked place sticks.
	 */
	private boolean locationFetched = false;
	/**
	 * Latitude at index 0, longitude at index 1; it may be replaced by the array from preferences,
	 * which can be null.
	 */
	private double[] latLon;
	private Location location;
	GetLocationGoogle gl;
	private AnimationDrawable loaderAnimation;
	private boolean isDownloading = false;
	private boolean feedsOver = false;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This local hides the pref field, which stays null until initialize runs; only the token
		// is read here.
		MovtonPreferences pref = MovtonPreferences
				.getPreferenceInstance(PublicFeed.this);
		String token = pref.getToken();
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintColor(getResources().getColor(
				R.color.default_norrino_red));
		latLon = new double[2];

		// With a token, the main activity is started and this one finishes before any layout is
		// inflated, so none of the views, listeners or the location helper are set up for this
		// instance.
		if (token != null)
		{
			Intent intent = new Intent(PublicFeed.this,
					NorrinoMainActivity.class);
			intent.putExtra("AUTH_TYPE", 0);
			startActivity(intent);
			finish();
		}
		else
		{
			setContentView(R.layout.public_feed);
			bindViews();
			setListeners();
			initialize();
		}
	}

	public void bindViews()
	{
		login = (Button) findViewById(R.id.login);
		sign_up = (Button) findViewById(R.id.sign_up);

		// top bar
		norrinoMenu = (ImageView) findViewById(R.id.search);
		publicFeedTopBar2 = (RelativeLayout) findViewById(R.id.publicFeedTopBar2);
		mSeekbar = (SeekBar) findViewById(R.id.mSeekBar);
		locationBtn = (ImageView) findViewById(R.id.publicFeedLocationBtn);
		applyBtn = (ImageView) findViewById(R.id.publicFeedApplyBtn);
		locationTxt = (TextView) findViewById(R.id.publicFeedLocationResultTxt);
		radiusTxt = (TextView) findViewById(R.id.publicFeedRadiusResultTxt);
		loaderImage = (ImageView) findViewById(R.id.norrinoPublicFeedLoaderImage);

		// feed list
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.publicFeedList);

		norrinoPublicFeedInformBar = (TextView) findViewById(R.id.norrinoPublicFeedInformBar);

	}

	public void setListeners()
	{
		login.setOnClickListener(this);
		sign_up.setOnClickListener(this);
		norrinoMenu.setOnClickListener(this);
		locationBtn.setOnClickListener(this);
		applyBtn.setOnClickListener(this);
		mSeekbar.setOnSeekBarChangeListener(this);

		// The loader is a frame animation set as the image background, so the background is cast
		// back to AnimationDrawable to start and stop it.
		loaderImage.setBackgroundResource(R.drawable.loader_frame_animation);
		loaderAnimation = (AnimationDrawable) loaderImage.getBackground();

		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setOnItemClickListener(this);
		actualListView.setOnItemLongClickListener(this);

		// Shown while the list has no rows; downloadFeed switches it to a progress state and
		// setUpFeeds switches it to the no-feeds message.
		emptyView = getLayoutInflater().inflate(R.layout.feed_list_footer,
				null, false);
		mPullRefreshListView.setEmptyView(emptyView);

		mPullRefreshListView.getRefreshableView().setOnScrollListener(
				new OnScrollListener()
				{

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState)
					{
						// Image loading pauses during touch scrolling and flings and resumes once
						// the list is idle, so decoding does not compete with the scroll.
						switch (scrollState)
						{
						case OnScrollListener.SCROLL_STATE_IDLE:
							imageLoader.resume();
							break;
						case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							imageLoader.pause();
							break;
						case OnScrollListener.SCROLL_STATE_FLING:
							imageLoader.pause();
							break;
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount)
					{
						// Loads the next page when the last visible row is within two of the end:
						// starting at row 5 with 10 visible and 17 in total, 5 + 10 + 2 = 17 >= 17
						// triggers. It also needs no download in flight, more feeds to come, an
						// adapter on the list (removed by updateFeedForNewLocation) and a
						// connection.
						if ((!isDownloading && !feedsOver)
								&& (((ListView) mPullRefreshListView
										.getRefreshableView()).getAdapter() != null)
								&& (firstVisibleItem + visibleItemCount + 2 >= totalItemCount)
								&& (UtilityFunctions
										.isConnected(PublicFeed.this)))
						{
							// The flag is set before the request so the next scroll callbacks do
							// not start another; pullFromEnd clears it again when there is no last
							// item.
							isDownloading = true;
							pullFromEnd();
						}
					}
				});

		mPullRefreshListView.setShowLoadingView(false);
		mPullRefreshListView.setLoadingBackground(getResources().getDrawable(
				R.drawable.feed_texture));
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>()
				{

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						// While a request runs, a pull only closes the refresh indicator and sends
						// nothing.
						if (isDownloading)
						{
							mPullRefreshListView.onRefreshComplete();
							return;
						}
						else
						{
							Mode direction = mPullRefreshListView
									.getCurrentMode();

							if (direction == Mode.PULL_FROM_START)
								pullFromStart();
							else if (direction == Mode.PULL_FROM_END)
								pullFromEnd();
							else
							{
								Toast.makeText(PublicFeed.this, "Error",
										Toast.LENGTH_SHORT).show();
							}
						}
					}

				});
	}

	public void pullFromStart()
	{
		// A pull from the top asks for items newer than the first one, using its timestamp and cid
		// with order "1" and inserting at index 0; with nothing loaded it asks for a first page
		// instead.
		if (feedAdapter != null && feedGlobalData.getFeedDataSize() > 0)
		{
			FeedDataModel data = feedGlobalData.getFeedData(0);
			HashMap<String, String> commonData = data.getCommonData();
			String timestamp = commonData.get("timestamp");
			String cid = commonData.get("cid");
			currentPositionOfInsertion = 0;
			downloadFeed(timestamp, "1", cid);
		}
		else
		{
			downloadFeed("0", "0", null);
		}
	}

	public void pullFromEnd()
	{
		if (feedAdapter != null)
		{
			// A pull from the end asks with order "0" from the last item's timestamp and cid; a
			// null last item ends the download state and sends nothing.
			FeedDataModel data = feedGlobalData.getFeedData(feedGlobalData
					.getFeedDataSize() - 1);
			if (data == null)
			{
				isDownloading = false;
			}
			else
			{
				HashMap<String, String> commonData = data.getCommonData();
				String timestamp = commonData.get("timestamp");
				String cid = commonData.get("cid");
				// The new page is appended after the rows already in the adapter.
				currentPositionOfInsertion = feedAdapter.getCount();
				downloadFeed(timestamp, "0", cid);
			}
		}
		else
			downloadFeed("0", "0", null);
	}

	@Override
	public void onItemClick(AdapterView<?> lv, View v, int position, long id)
	{
		FeedDetailFragment fragment = new FeedDetailFragment();
		// List positions run one past the data index, so position 1 opens item 0.
		FeedDataModel model = feedGlobalData.getFeedData(position - 1);
		model.setOpendList(-1);
		fragment.setDataModel(model);
		Bundle bundle = new Bundle();
		bundle.putInt("position", position - 1);
		bundle.putInt("where", 13);
		fragment.setArguments(bundle);
		switchFragment(fragment, true);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id)
	{
		boolean result = false;

		// Position 0 has no data item; the method returns true only when a copy dialog was shown
		// for non-empty text, so any other long click falls through to default handling.
		if (position >= 1)
		{
			FeedDataModel model = feedGlobalData.getFeedData(position - 1);

			String text = model.getContentText();
			if (!TextUtils.isEmpty(text))
			{
				UtilityFunctions.showTextCopyDialog(PublicFeed.this, text);
				result = true;
			}
		}
		return result;
	}

	public void switchFragment(Fragment frag, boolean addToBackStack)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		// The list stays hidden while a fragment fills the container; onKeyDown shows it again.
		mPullRefreshListView.setVisibility(View.GONE);
		ft.replace(R.id.public_feed_fragment_container, frag, frag.getClass()
				.getName());
		// The first fragment is not put on the back stack because currentTag is still empty; later
		// ones push an entry named after the fragment they replace.
		if (!TextUtils.isEmpty(currentTag))
			ft.addToBackStack(currentTag);
		currentTag = frag.getClass().getName();
		ft.commit();
	}

	public void initialize()
	{
		norrinoPublicFeedInformBar.setVisibility(View.GONE);
		pref = MovtonPreferences
				.getPreferenceInstance(getBaseContext());

		gl = new GetLocationGoogle(this);

		// setProgress fires onProgressChanged with fromUser false, which writes the starting
		// radius into radiusTxt without changing the radius.
		mSeekbar.setMax(5000);
		mSeekbar.setProgress(radius);
		// The feed adapter is wrapped in an animation adapter, which needs the inner ListView
		// handed to it before it is set on the list.
		feedAdapter = new FeedsAdapter(PublicFeed.this, 2, feedGlobalData);
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				feedAdapter, 80, 600);
		swingBottomInAnimationAdapter.setAbsListView(mPullRefreshListView
				.getRefreshableView());
		mPullRefreshListView.setAdapter(swingBottomInAnimationAdapter);
		// No broadcast has arrived yet because the receiver is only registered in onResume, so
		// this reads the stored location from preferences.
		if (getLocation())
		{
			new ReverseGeocodingTask().execute(new LatLng(latLon[0], latLon[1]));
		}
		else
		{
			locationTxt.setText("Unable to get current location");
		}
		// The first page is requested even without a location; downloadFeed then sends 0 for both
		// coordinates.
		downloadFeed("0", "0", null);
	}

	// reads the current location, falling back to the stored one
	private boolean getLocation()
	{
		// Returns false when no broadcast location exists and preferences hold none; latLon is
		// then null.
		boolean result = true;
		if (latLon == null)
			latLon = new double[2];

		if (location != null)
		{
			try
			{
				latLon[0] = location.getLatitude();
				latLon[1] = location.getLongitude();
			}
			catch (NullPointerException e)
			{
				result = false;
			}
		}
		else
		{
			latLon = pref.getuserCurrentLocation();
			if (latLon == null)
			{
				result = false;
			}
		}

		return result;
	}

	// updates the location value and returns boolean for result
	private boolean updateLocation()
	{
		// Unlike getLocation, this also starts reverse geocoding and, while firstTime is still
		// true, restarts the feed load, so a fix that arrives before the first page lands replaces
		// that request.
		boolean result = true;
		if (latLon == null)
			latLon = new double[2];

		if (location != null)
		{
			try
			{
				latLon[0] = location.getLatitude();
				latLon[1] = location.getLongitude();
				new ReverseGeocodingTask().execute(new LatLng(latLon[0],
						latLon[1]));
				if (firstTime)
				{
					updateFeedForNewLocation();
				}
			}
			catch (NullPointerException e)
			{
				result = false;
			}
		}
		else
		{
			latLon = pref.getuserCurrentLocation();
			if (latLon == null)
			{
				result = false;
			}
		}
		return result;
	}

	public void startLoader()
	{
		loaderImage.setVisibility(View.VISIBLE);
		loaderAnimation.start();
	}

	public void stopLoader()
	{
		loaderAnimation.stop();
		loaderImage.setVisibility(View.GONE);
	}

	public boolean isLoaderRunning()
	{
		return loaderAnimation.isRunning();
	}

	public void downloadFeed(String timestamp, String order, String cid)
	{
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		emptyView.findViewById(R.id.empty_list_progress).setVisibility(
				View.VISIBLE);
		((TextView) emptyView.findViewById(R.id.empty_list_message))
				.setText("Loading...");
		String lat, lon;
		// Coordinates become text by string concatenation, so {12.5, 77.25} is sent as "12.5" and
		// "77.25".
		if (latLon == null)
		{
			lat = "0";
			lon = "0";
		}
		else
		{
			lat = "" + latLon[0];
			lon = "" + latLon[1];
		}

		try
		{
			mPartEntity.addPart("mobiletype", new StringBody("3"));
			mPartEntity.addPart("timestamp", new StringBody(timestamp));
			mPartEntity.addPart("orderby", new StringBody(order));
			mPartEntity.addPart("rad", new StringBody("" + radius));
			// A first page after a reset asks for 15 items and sends no cid; later pages ask for 5
			// and add the cid when one is known.
			if (firstTime)
				mPartEntity.addPart("limit", new StringBody("15"));
			else
				mPartEntity.addPart("limit", new StringBody("5"));
			mPartEntity.addPart("lat", new StringBody(lat));
			mPartEntity.addPart("lon", new StringBody(lon));
			
			if(!firstTime && !TextUtils.isEmpty(cid))
				mPartEntity.addPart("cid", new StringBody(cid));
			
			// The animation is only started when stopped, so repeated requests do not restart it.
			if (!isLoaderRunning())
				startLoader();

			// Cleared again by setUpFeeds, taskFailed, taskSpecial, or the handler codes 9003,
			// 9004 and 9001 when rows are already shown.
			isDownloading = true;
			// The reply is posted to handler, which branches on the result code in arg1.
			postNetworkTask = new PostNetworkRequest("https://feed-server.example/feeds/publicFeed.php",
					mPartEntity, getBaseContext(), handler);
			postNetworkTask.execute();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.search:
			// Taps are ignored while the second bar has an animation attached; otherwise the
			// menu's selected state flips and the bar is shown or hidden.
			if (publicFeedTopBar2.getAnimation() == null)
			{
				v.setSelected(v.isSelected() ? false : true);
				if (publicFeedTopBar2.getVisibility() == View.VISIBLE)
					UtilityFunctions.slideOutTop(publicFeedTopBar2, null);
				if (publicFeedTopBar2.getVisibility() == View.GONE)
					UtilityFunctions.slideInFromTop(publicFeedTopBar2, null);
				else
					publicFeedTopBar2.setVisibility(View.GONE);
			}

			break;

		case R.id.sign_up:
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("loginSignUp", "signUp");
			// Request codes 1001 (sign up), 1002 (login) and 10101 (map pick) are matched in
			// onActivityResult.
			startActivityForResult(intent, 1001);
			break;
		case R.id.publicFeedLocationBtn:
			Intent intent2 = new Intent(this, GetLocationFromMap.class);
			// The picker gets the current coordinates only when some are known.
			if (latLon != null)
			{
				intent2.putExtra("lat", latLon[0]);
				intent2.putExtra("lon", latLon[1]);
			}
			startActivityForResult(intent2, 10101);
			break;
		case R.id.publicFeedApplyBtn:
			// Reloads with the current radius and location, then closes the settings bar and
			// clears the menu's selected state.
			updateFeedForNewLocation();
			if (publicFeedTopBar2.getVisibility() == View.VISIBLE)
				UtilityFunctions.slideOutTop(publicFeedTopBar2, null);
			norrinoMenu.setSelected(false);
			break;
		case R.id.login:
			Intent intent3 = new Intent(this, LoginActivity.class);
			intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent3.putExtra("loginSignUp", "login");
			startActivityForResult(intent3, 1002);
			break;
		default:
			break;
		}
	}

	public void updateFeedForNewLocation()
	{
		// The location is reread only when no place was picked on the map, so a picked place is
		// not overwritten by the stored one.
		if (!locationFetched && !getLocation())
		{
			locationTxt.setText("Unable to get current location");
		}
		// Resets paging so the next request is a 15 item first page with no cid; removing the
		// adapter stops scroll paging, and setUpFeeds builds a new adapter because feedAdapter is
		// null.
		firstTime = true;
		feedsOver = false;
		feedAdapter = null;
		mPullRefreshListView.setAdapter(null);
		feedGlobalData.removeData();
		downloadFeed("0", "0", null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK is handled; a cancelled login, sign up or map pick changes nothing.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 1002)
			{
				finish();
			}
			else if (requestCode == 1001)
			{
				finish();
			}
			else if (requestCode == 10101)
			{
				// Set before reading the extras, so a null result intent ends in the empty catch
				// with only this flag and the array changed.
				locationFetched = true;
				if (latLon == null)
					latLon = new double[2];
				try
				{
					// The current coordinates are the defaults, so a missing extra keeps the old
					// value.
					latLon[0] = data.getDoubleExtra("lat", latLon[0]);
					latLon[1] = data.getDoubleExtra("lon", latLon[1]);
					String geoLocation = data.getStringExtra("geo_loc");
					if (geoLocation != null && geoLocation.trim().length() > 0)
					{
						locationTxt.setText(geoLocation);
					}
					else
					{
						locationTxt.setText(latLon[0] + " Lat" + " / "
								+ latLon[1] + " Lon");
					}
					updateFeedForNewLocation();
					if (publicFeedTopBar2.getVisibility() == View.VISIBLE)
						UtilityFunctions.slideOutTop(publicFeedTopBar2, null);
				}
				catch (NullPointerException e)
				{
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		if (fromUser)
		{
			// A slider at 0 gives a radius of 1; the new radius is only sent with the next
			// request, such as the one the apply button starts.
			radius = progress < 1 ? 1 : progress;
		}
		radiusTxt.setText(radius + "km");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	private void setUpFeeds()
	{
		// The first page after a reset turns firstTime off, which makes later requests ask for 5
		// items with a cid.
		if (firstTime)
		{
			firstTime = false;
			// After updateFeedForNewLocation the adapter is null, so a fresh one is built and set
			// on the list here.
			if (feedAdapter == null)
			{

				feedAdapter = new FeedsAdapter(this, 2, feedGlobalData);
				SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
						feedAdapter, 80, 600);
				swingBottomInAnimationAdapter
						.setAbsListView(mPullRefreshListView.getRefreshableView());
				mPullRefreshListView.setAdapter(swingBottomInAnimationAdapter);
			}
			else
				feedAdapter.notifyDataSetChanged();
		}
		else
			feedAdapter.notifyDataSetChanged();

		// Ends the download state and switches the empty view from loading to the no-feeds
		// message.
		isDownloading = false;
		emptyView.findViewById(R.id.empty_list_progress).setVisibility(
				View.GONE);
		((TextView) emptyView.findViewById(R.id.empty_list_message))
				.setText("No Feeds from this Area");
		stopLoader();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void taskSuccess(int taskId, Bundle data)
	{
		// Ids 1 and 2 both parse the returned data string at currentPositionOfInsertion, so that
		// field must still hold the value set for the request being answered.
		switch (taskId)
		{
		case 0:
			// feed data is ready, show it
			setUpFeeds();
			break;
		case 1:
			// parse the returned feed data
			new FeedParser(this, currentPositionOfInsertion, feedGlobalData).execute(data
					.getString("data"));
			break;
		case 2:
			// parse the returned feed data
			new FeedParser(this, currentPositionOfInsertion, feedGlobalData).execute(data.getString("data"));
			break;
		default:
			break;
		}

	}

	@Override
	public void taskFailed(int taskId, Bundle data)
	{
		// Every known id ends the download state the same way and leaves the loaded rows as they
		// are.
		switch (taskId)
		{
		case 0:
			stopLoader();
			isDownloading = false;
			mPullRefreshListView.onRefreshComplete();
			break;
		case 1:
			stopLoader();
			isDownloading = false;
			mPullRefreshListView.onRefreshComplete();
			break;
		case 2:
			stopLoader();
			isDownloading = false;
			mPullRefreshListView.onRefreshComplete();
			break;
		default:
			break;
		}

	}

	@Override
	public void taskSpecial(int taskId, Bundle data)
	{
		switch (taskId)
		{
		case 0:
			// no more feeds: stop the loader and stop loading further pages
			mPullRefreshListView.onRefreshComplete();
			stopLoader();
			// Stops scroll paging until updateFeedForNewLocation resets the flag; pulling to
			// refresh is not blocked by it.
			feedsOver = true;
			isDownloading = false;
			break;

		default:
			break;
		}
	}

	/**
	 * Created on the main thread while the activity is built, so its messages run there and the
	 * branches can touch views.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int result = msg.arg1;
			// Code 9000 carries the reply text under response; on a first page the shared data is
			// cleared first, so the new page replaces the old rows, which stay on screen until the
			// reply arrives.
			if (result == 9000)
			{
				// feed downloaded, insert it into the database
				if(firstTime)
					feedGlobalData.removeData();
				String response = msg.getData().getString("response");
				new InsertFeedData(getApplicationContext(), PublicFeed.this,
						response).execute();
			}
			else if (result == 9001)
			{
				// download failed, fall back to offline feeds if nothing is shown
				if (feedAdapter != null && feedAdapter.getCount() > 0)
				{
					// A failed page never replaces rows already on screen; only the download state
					// ends.
					mPullRefreshListView.onRefreshComplete();
					stopLoader();
					isDownloading = false;
				}
				else
					new GetOfflineFeeds(getApplicationContext(), PublicFeed.this)
							.execute();
			}
			else if (result == 9002)
			{
				// Treated the same as task success with id 0.
				setUpFeeds();
			}
			else if (result == 9003)
			{
				// Codes 9003 and 9004 end the download state without changing the data.
				mPullRefreshListView.onRefreshComplete();
				stopLoader();
				isDownloading = false;
			}
			else if (result == 9004)
			{
				mPullRefreshListView.onRefreshComplete();
				stopLoader();
				isDownloading = false;
			}
		};
	};

	/**
	 * Registered for the location_changed action; it expects a Location in the message extra and
	 * ignores it once a place has been picked on the map.
	 */
	private BroadcastReceiver nBroadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!locationFetched)
			{
				Location newLocation = intent.getParcelableExtra("message");
				if (newLocation != null)
				{
					location = newLocation;
					updateLocation();
				}
			}
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with activityStop in onStop for analytics tracking.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// A request still running when the activity stops is cancelled with interruption.
		if (postNetworkTask != null
				&& postNetworkTask.getStatus() == AsyncTask.Status.RUNNING)
			postNetworkTask.cancel(true);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause()
	{
		// Location updates and the receiver are stopped here and started again in onResume, and
		// media playback is paused.
		gl.stopUpdates();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				nBroadcastReceiver);
		MediaPlayerView.getInstance(this).pause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		gl.startUpdates();
		// The receiver is only registered while no place has been picked on the map.
		if (!locationFetched)
			LocalBroadcastManager.getInstance(this).registerReceiver(
					nBroadcastReceiver, new IntentFilter("location_changed"));
		super.onResume();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			FragmentManager fm = getSupportFragmentManager();
			Fragment current = fm
					.findFragmentById(R.id.public_feed_fragment_container);
			// The first fragment is never on the back stack, so with no entries this removes it by
			// hand, clears currentTag so the next fragment again skips the back stack, and shows
			// the list again; every other case falls to default back handling.
			if (current != null && fm.getBackStackEntryCount() == 0)
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(android.R.anim.fade_in,
						android.R.anim.fade_out);
				ft.remove(current);
				currentTag = null;
				ft.commit();
				mPullRefreshListView.setVisibility(View.VISIBLE);
				if (feedAdapter != null)
					feedAdapter.notifyDataSetChanged();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Turns coordinates into a display address off the main thread and writes it, or a coordinate
	 * fallback, into locationTxt.
	 */
	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String>
	{

		@Override
		protected String doInBackground(LatLng... params)
		{
			Geocoder geocoder = new Geocoder(PublicFeed.this);
			double latitude = params[0].latitude;
			double longitude = params[0].longitude;

			String addressText = null;
			List<Address> addresses = null;
			
			try
			{
				// Up to five matches are requested but only the first is used, as "line, locality,
				// country"; no match or an IOException leaves the result null.
				addresses = geocoder.getFromLocation(latitude, longitude, 5);
				
				if (addresses != null && addresses.size() > 0)
				{
					Address address = addresses.get(0);
					addressText = String.format("%s, %s, %s",
							address.getMaxAddressLineIndex() >= 0 ? address
									.getAddressLine(0) : "", address
									.getLocality(), address.getCountryName());
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return addressText;
		}

		@Override
		protected void onPostExecute(String addressText)
		{
			if (!TextUtils.isEmpty(addressText))
				locationTxt.setText(addressText);
			else
			{
				// The fallback rounds to three decimals using US symbols so the dot separator
				// parses back: 12.34567 formats as "12.346" and shows 12.346. It reads the latLon
				// field at display time, not the coordinates the task was given.
				DecimalFormat twoDForm = new DecimalFormat("#.###",
						new DecimalFormatSymbols(Locale.US));
				double lat = Double.valueOf(twoDForm.format(latLon[0]));
				double lon = Double.valueOf(twoDForm.format(latLon[1]));
				locationTxt.setText(lat + " Lat" + " / " + lon + " Lon");
			}
		}
	}

}
