/*
 * Shows the user's feed as a pull-to-refresh list whose header doubles as a post composer, and
 * queues new posts locally for a background sender. Feed pages are posted to the server through
 * PostNetworkRequest; replies come back on the handler as numeric result codes. The handler and
 * the TaskResponseListener callbacks then chain InsertFeedData, GetOfflineFeeds and FeedParser,
 * which all write into the shared FeedsGlobalDataNew singleton that the adapter reads.
 * isDownloading is the single guard that keeps scroll, pull and broadcast triggers from starting
 * overlapping requests. Composer state (image paths, attachment count, audio and privacy flags)
 * lives in fields and is cleared by addAndInitializeHeader after a cancel or a successful post.
 */
package com.norrino.norrino.feeds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.norrino.R;
import com.norrino.norrino.adapters.FeedsAdapter;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.album.RecordSoundFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.data.FeedsGlobalDataNew;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.DatabaseUtility;
import com.norrino.norrino.database.GetOfflineFeeds;
import com.norrino.norrino.database.InsertFeedData;
import com.norrino.norrino.interfaces.TaskResponseListener;
import com.norrino.norrino.likecomment.CommentLikeFragment;
import com.norrino.norrino.likecomment.CustomSmileys;
import com.norrino.norrino.likecomment.SmileyGridAdapter;
import com.norrino.norrino.network.SendPendingPosts;
import com.norrino.norrino.parser.FeedParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the feed list, the composer header and the broadcast receivers for sent posts
 * and location changes; it is its own click, item-click and task-result listener.
 */
public class FeedFragment extends BaseFragment implements NorrinoConstants,
	View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
	MenuItemsFragment.BackStackInterface, TaskResponseListener {

	private PullToRefreshListView mPullRefreshListView;

	/**
	 * Kept across view recreation so that returning from the back stack reuses the loaded rows
	 * instead of downloading again.
	 */
	private FeedsAdapter feedAdapter;
	
	/**
	 * Inflated once and reused; each new list view gets this same header added again in
	 * initializeMyViews.
	 */
	private ViewGroup headerView;

	private ViewGroup footerView;

	private ListView actualListView;

	private boolean isCreatePostOpened = false;

	/**
	 * Set only when a recording comes back for request code 111, and cleared by the remove-sound
	 * button or a header reset; postContent copies the audio only while it is true.
	 */
	private boolean isAudioAttached = false;

	/**
	 * Number of images in the composer, kept in step with imagePaths and with the image rows in
	 * createPostAddPicsLinCont; the photo buttons cap it at 4.
	 */
	private int imageAttCount = 0;

	private ParsedData data;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	/**
	 * True until the first successful setUpFeeds; while true, downloadFeed asks for 25 items and
	 * sends no cid.
	 */
	private boolean firstTime = true;

	private ArrayList<String> imagePaths;
	
	/**
	 * Index in the shared feed data where FeedParser inserts parsed items: 0 for a pull from the
	 * top, the adapter's count for a load at the bottom.
	 */
	private int currentPositionOfInsertion = 0;

	EditText edt;

	/**
	 * False only before the first onActivityCreated; it decides whether to start the initial
	 * download or to rewrap the existing adapter.
	 */
	private boolean isOnResumeFromBackStack = false;
	
	private boolean isLocationselected = true;

	/**
	 * Set before every request and cleared by each completion or failure path, so onScroll and
	 * onRefresh never start a second load while one is running.
	 */
	private boolean isDownloading = false;
	
	/**
	 * Set by taskSpecial; once true, scrolling to the bottom stops asking for older items.
	 */
	private boolean feedsOver = false;

	FeedsGlobalDataNew feedGlobalData = FeedsGlobalDataNew.getInstance();

	private File targetLocation;

	private String postAddress;

	/**
	 * Audience chosen in the privacy row: 0 public, 1 private, 2 friends, as set by
	 * privacyListener.
	 */
	protected int currentPrivacy;
	
	private TextView locationText;
	
	/**
	 * Remembered so that onCreateView can reapply the last value after the view is rebuilt.
	 */
	private int quickLaunchVisibility = View.VISIBLE;

	/**
	 * Launch arguments, read once in initializeMyViews and then set to null so a recreated view
	 * does not repeat the action.
	 */
	Bundle args;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.data = ParsedData.getInstance();
		args = getArguments();
		// Only the composer-open flag is restored; the draft text and attachments are not written
		// to the bundle.
		if (savedInstanceState!=null) {
			isCreatePostOpened = savedInstanceState.getBoolean("isCreatePostOpened");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.profile_layout, container, false);

		setQuickLaunchVisibility(quickLaunchVisibility);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		imageLoader = ImageLoader.getInstance();

		// display image options
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_stub)
				.showStubImage(R.drawable.ic_stub).resetViewBeforeLoading()
				.cacheOnDisc().cacheInMemory().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(UtilityFunctions.d2p(getActivity(),5))).build();

		bindMyViews();

		initializeMyViews();

		// A first creation downloads the newest page with timestamp and order "0"; a view rebuilt
		// from the back stack wraps the existing adapter in a fresh animation adapter instead of
		// calling the server.
		if (!isOnResumeFromBackStack) {
			downloadFeed("0", "0", null);
			isOnResumeFromBackStack = true;
		}
		else {
			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(feedAdapter, 50, 400);
	        swingBottomInAnimationAdapter.setAbsListView(mPullRefreshListView.getRefreshableView());
	        mPullRefreshListView.setAdapter(swingBottomInAnimationAdapter);
		}
	}

	private void bindMyViews() {
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.feedList);
		((ListView)mPullRefreshListView.getRefreshableView()).setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading is paused while the user touches or flings the list and resumed
				// when it settles, so decoding does not compete with scrolling.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					imageLoader.resume();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.pause();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					imageLoader.pause();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Endless scroll fires only when no request is running, more items may exist, at
				// least one full first page of 25 is shown, the device is online, and the last
				// visible row is within 2 of the end. Example: firstVisibleItem 20, 5 visible, 27
				// total gives 20+5+2 = 27 >= 27, so pullFromEnd runs.
				if (
						!isDownloading &&
						!feedsOver &&
						((ListView)mPullRefreshListView.getRefreshableView()).getAdapter() != null &&
						(feedAdapter.getCount() >= 25) &&
						((firstVisibleItem+visibleItemCount+2) >= totalItemCount) &&
						UtilityFunctions.isConnected(getActivity())
					) {
					// Set here as well as in downloadFeed so that later scroll callbacks arriving
					// before the request starts do not trigger again.
					isDownloading = true;
					pullFromEnd();
				}
			}
		});

		//set loading layout values
		mPullRefreshListView.setShowLoadingView(false);
		mPullRefreshListView.setLoadingBackground(getResources().getDrawable(R.drawable.feed_texture));

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The current mode tells which edge was pulled: the top fetches newer items, the
				// bottom fetches older ones.
				if (!isDownloading) {
					PullToRefreshBase.Mode direction = mPullRefreshListView.getCurrentMode();
					if (direction == PullToRefreshBase.Mode.PULL_FROM_START)
						pullFromStart();
					else if (direction == PullToRefreshBase.Mode.PULL_FROM_END) {
						pullFromEnd();
					}
					else {
						Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Builds or reattaches the footer, composer header and adapter on the current list view, wires
	 * the composer buttons, then acts once on the launch arguments.
	 */
	public void initializeMyViews() {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		if (footerView == null)
			footerView = (ViewGroup) inflater.inflate(R.layout.feed_list_footer,
					null, false);

		if (headerView == null) {
				
			headerView = (ViewGroup) inflater.inflate(R.layout.create_post_layout,
					null, false);
			
			FrameLayout locationView = (FrameLayout) inflater.inflate(R.layout.feed_header_location, null);
			// The location banner is inserted at index 0 so it sits above the composer controls.
			headerView.addView(locationView, 0);
			
			//add post burner
			Button btn = (Button) headerView.findViewById(R.id.createPostTapBtn);
			btn.setOnClickListener(this);

			ImageView createPostUserImg = (ImageView) headerView
					.findViewById(R.id.createPostUserImg);

			locationText = (TextView) headerView.findViewById(R.id.userlocation);
			
			headerView.findViewById(R.id.feed_divider_bottom).setVisibility(View.VISIBLE);
			
			updateLocation();
			
			imageLoader.displayImage(data.getStringData("userpic"), createPostUserImg, options);
		}

		//add listview to pulltorefreshlistview
		actualListView = mPullRefreshListView.getRefreshableView();
		// Added as a non-selectable header, so tapping it does not reach onItemClick.
		actualListView.addHeaderView(headerView, null, false);

		// The adapter is created only once; on later calls it is just told to refresh, and
		// onActivityCreated supplies the new list view's adapter wrapper.
		if(feedAdapter == null) {
			feedAdapter = new FeedsAdapter(getActivity(), 0, feedGlobalData);
			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(feedAdapter, 50, 400);
	        swingBottomInAnimationAdapter.setAbsListView(mPullRefreshListView.getRefreshableView());
			actualListView.setAdapter(swingBottomInAnimationAdapter);
		}
		else {
			feedAdapter.notifyDataSetChanged();
		}
		// The footer layout appears in place of the list while the adapter has no rows.
		actualListView.setEmptyView(footerView);
		actualListView.setOnItemClickListener(this);
		actualListView.setOnItemLongClickListener(this);

		headerView.findViewById(R.id.createPostPostBtn).setOnClickListener(this);
		headerView.findViewById(R.id.createPostCancelBtn).setOnClickListener(this);
		
		headerView.findViewById(R.id.createPostPrivacyPublic).setOnClickListener(privacyListener);
		headerView.findViewById(R.id.createPostPrivacyPrivate).setOnClickListener(privacyListener);
		headerView.findViewById(R.id.createPostPrivacyFriends).setOnClickListener(privacyListener);
		
		// A "wallpost" argument opens the composer; otherwise a non-empty "path" opens it with
		// that image attached, after scrolling to the top where the composer is.
		if (args != null) {
			boolean wallpost = args.getBoolean("wallpost");
			String path = args.getString("path");
			if (wallpost) {
				onCreatePost();
			}
			else if (!TextUtils.isEmpty(path)) {
				mPullRefreshListView.getRefreshableView().smoothScrollToPosition(0);
				attachImageToPost(path);
			}
		}
		
		args = null;
	}

	/**
	 * Resets the composer to its closed state: drops attachments and privacy choice, re-enables
	 * the post button, hides the privacy, smiley and post panels, and shows the tap-to-post button
	 * again.
	 */
	private void addAndInitializeHeader() {
		imagePaths = null;
		imageAttCount = 0;
		isAudioAttached = false;
		LinearLayout postContainer = (LinearLayout) headerView.findViewById(R.id.createPostContainer);
		Button btn = (Button) headerView.findViewById(R.id.createPostTapBtn);
		clearPrivacySelections();
		headerView.findViewById(R.id.createPostPostBtn).setEnabled(true);

		headerView.findViewById(R.id.createPostPrivacyContainer).setVisibility(View.GONE);

		((HorizontalScrollView)headerView.findViewById(R.id.create_post_smiley_list_container)).fullScroll(HorizontalScrollView.FOCUS_LEFT);
		headerView.findViewById(R.id.create_post_smiley_list_container).setVisibility(View.GONE);
		
		postContainer.setVisibility(View.GONE);
		// Removes the inflated edit box; initializeHeaderView inflates a new one the next time the
		// composer opens.
		postContainer.removeAllViews();
		
		if (btn.getVisibility() == View.GONE) {
			headerView.findViewById(R.id.createPostCancelPostCont).setVisibility(View.GONE);
			btn.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Inflates a new edit box into the composer and sets the initial button states; it runs on
	 * every open, so listeners are set again each time.
	 */
	private void initializeHeaderView() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout postContainer = (LinearLayout) headerView.findViewById(R.id.createPostContainer);

		LinearLayout postView = (LinearLayout) inflater.inflate(R.layout.feed_header_create_post, null);
		postContainer.addView(postView);

		edt = (EditText)postView.findViewById(R.id.createPostEditBox);
		// The location toggle keeps its last state across posts because isLocationselected is not
		// reset by addAndInitializeHeader.
		headerView.findViewById(R.id.create_post_attach_location).setSelected(isLocationselected);
		headerView.findViewById(R.id.createPostSelPrivacyCont).setSelected(true);

		// The trophy option starts disabled and becomes available only when exactly one image is
		// attached.
		headerView.findViewById(R.id.create_post_attach_trophy).setEnabled(false);
		headerView.findViewById(R.id.create_post_attach_trophy).setSelected(false);
		
		LinearLayout smileyList = (LinearLayout) headerView.findViewById(R.id.create_post_smiley_list);
		// The smiley row is rebuilt from smileyCodeMap each time so repeated opens do not add
		// duplicate entries.
		smileyList.removeAllViews();
		for(int j = 0; j< smileyCodeMap.length; j++){
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.smiley_grid_item_feed, null);
			ImageView smiley = (ImageView) v.findViewById(R.id.img);
			final SmileyGridAdapter.GridItem item = smileyCodeMap[j];
			smiley.setImageResource(item.getImage());
			smiley.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The smiley's converted text is appended at the end of the draft, not at the
					// cursor.
					edt.append(CustomSmileys.getInstance(getActivity()).getSmiledText(item.getCode()));
				}
			});
			smileyList.addView(v,j);
		}

		UtilityFunctions.expand(headerView.findViewById(R.id.createPostCancelPostCont), null);

		headerView.findViewById(R.id.createPostAttachPhoto).setOnClickListener(this);
		headerView.findViewById(R.id.createPostAttachSound).setOnClickListener(this);
		headerView.findViewById(R.id.createPostAttachSmiley).setOnClickListener(this);
		headerView.findViewById(R.id.create_post_attach_location).setOnClickListener(this);
		headerView.findViewById(R.id.create_post_attach_trophy).setOnClickListener(this);
		
		headerView.findViewById(R.id.create_post_attach_photo).setOnClickListener(this);
		headerView.findViewById(R.id.createPostRemoveSound).setOnClickListener(this);
		headerView.findViewById(R.id.createPostRemoveSeekBar).setOnClickListener(this);
		headerView.findViewById(R.id.createPostSoundBtn).setOnClickListener(this);
		
		headerView.findViewById(R.id.createPostSelPrivacyCont).setOnClickListener(this);
	}

	/**
	 * Opens the composer and attaches one image; addImageToLayout places it at the current
	 * imageAttCount and then raises the count.
	 */
	public void attachImageToPost(String path){
		onCreatePost();
		if (imagePaths==null) {
			imagePaths = new ArrayList<String>();
		}
		imagePaths.add(path);
		addImageToLayout(imageAttCount, path);
	}
	
	/**
	 * Shows the composer with the keyboard up, expands the post and privacy panels, hides the tap
	 * button and quick launch, and scrolls the list to the top where the header is.
	 */
	public void onCreatePost(){
		isCreatePostOpened = true;
		initializeHeaderView();
		edt.requestFocus();
		edt.setSelected(true);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
		LinearLayout postContainer = (LinearLayout) headerView.findViewById(R.id.createPostContainer);
		UtilityFunctions.expand(postContainer, null);
		UtilityFunctions.expand(headerView.findViewById(R.id.createPostPrivacyContainer), null);
		headerView.findViewById(R.id.createPostTapBtn).setVisibility(View.GONE);
		setQuickLaunchVisibility(View.GONE);
		mPullRefreshListView.getRefreshableView().setSelection(0);
	}

	@Override
	public void onClick(View v) {

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		case R.id.createPostTapBtn:
			onCreatePost();
			break;
		case R.id.createPostCancelBtn:
			edt.clearFocus();
			imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
			setQuickLaunchVisibility(View.VISIBLE);
			addAndInitializeHeader();
			break;
		case R.id.createPostPostBtn:
			postContent();
			break;
		case R.id.createPostAttachPhoto:
		case R.id.create_post_attach_photo:
			// At most 4 images; the chooser offers the gallery pick plus a camera capture that
			// writes into a new media file.
			if (imageAttCount<4) {
				final Intent intentPick =
						new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				Intent captureIntent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				File outputFile= UtilityFunctions.getOutputMediaFile(1);

				// Without a media file the camera has nowhere to write, so the chooser is not
				// launched.
				if(outputFile == null) {
					showNorrinoAlert("No storage available");
					break;
				}

				Uri uri = Uri.fromFile(outputFile);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				String pickTitle = "Select or take a new Picture";
				Intent chooserIntent = Intent.createChooser(intentPick, pickTitle);

				// Add the camera options.
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureIntent });

				// Request code 200 returns through onActivityResult, which then sends the image on
				// to cropping.
				startActivityForResult(chooserIntent, 200);
				imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
			}
			break;
		case R.id.createPostRemoveSound:
			isAudioAttached = false;
			UtilityFunctions.collapse(headerView.findViewById(R.id.createPostAddSoundCont), null);
			headerView.findViewById(R.id.createPostAttachSound).setEnabled(true);
			break;
		case R.id.createPostAttachSound:
			imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
			// The recorder is launched with this fragment as target and request code 111; its
			// result calls audioAttachment.
			Fragment frag = new RecordSoundFragment();
			Bundle fragArgs = new Bundle();
			File soundFile= UtilityFunctions.getOutputMediaFile(2);

			if(soundFile == null) {
				showNorrinoAlert("No storage available");
				break;
			}

			// The recording is read from a file named final.MP4 in the media file's folder;
			// postContent later copies it under a new name.
			audioFile = new File(soundFile.getParent(),"final.MP4");
			frag.setArguments(fragArgs);
			frag.setTargetFragment(this, 111);
			switchFragment(frag, RecordSoundFragment.class.getName());
			break;
		case R.id.createPostAttachSmiley:
			imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
			// The smiley panel and the privacy panel are exclusive: opening one hides the other
			// and clears its toggle.
			v.setSelected(!v.isSelected());
			if (v.isSelected()) {
				UtilityFunctions.expand(headerView.findViewById(R.id.create_post_smiley_list_container), null);
				headerView.findViewById(R.id.createPostPrivacyContainer)
						.setVisibility(View.GONE);
				headerView.findViewById(R.id.createPostSelPrivacyCont).setSelected(false);
			}
			else 
				UtilityFunctions.collapse(headerView.findViewById(R.id.create_post_smiley_list_container), null);
			break;
		// Turning location off also disables and clears the trophy; turning it on enables the
		// trophy only if exactly one image is attached.
		case R.id.create_post_attach_location:
			v.setSelected(!v.isSelected());
			isLocationselected = v.isSelected();
			if (!v.isSelected()) {
				headerView.findViewById(R.id.create_post_attach_trophy).setEnabled(false);
				headerView.findViewById(R.id.create_post_attach_trophy).setSelected(false);
			}
			else {
				if (imageAttCount == 1) {
					headerView.findViewById(R.id.create_post_attach_trophy).setEnabled(true);
					headerView.findViewById(R.id.create_post_attach_trophy).setSelected(false);
				}
			}
			break;
		case R.id.create_post_attach_trophy:
			v.setSelected(!v.isSelected());
			break;
		case R.id.createPostSelPrivacyCont:
			View vi = headerView.findViewById(R.id.createPostPrivacyContainer);
			v.setSelected(!v.isSelected());
			if (v.isSelected()) {
				UtilityFunctions.expand(vi, null);
				headerView.findViewById(R.id.create_post_smiley_list_container).setVisibility(View.GONE);
				headerView.findViewById(R.id.createPostAttachSmiley).setSelected(false);
			}
			else {
				UtilityFunctions.collapse(vi, null);
			}
			break;
		// The cross button's tag holds its row index, which is also the index of the path in
		// imagePaths, so both are removed at the same index.
		case R.id.createPostAddPicCross:
			int index = Integer.parseInt(v.getTag().toString());
			LinearLayout linear = (LinearLayout) headerView.findViewById(R.id.createPostAddPicsLinCont);
			linear.removeViewAt(index);
			// Rows after the removed one move down, so their tags are renumbered to keep them
			// matching imagePaths.
			reTagChild(linear);
			imageAttCount--;
			imagePaths.remove(index);
			// After removal, one child left means no image rows remain; two means one image, which
			// can take the trophy if location is on.
			if (linear.getChildCount() == 1) {
				headerView.findViewById(R.id.create_post_attach_trophy).setEnabled(false);
				headerView.findViewById(R.id.create_post_attach_trophy).setSelected(false);
				UtilityFunctions.collapse(linear, null);
			}
			else if(linear.getChildCount() == 2 &&
					headerView.findViewById(R.id.create_post_attach_location).isSelected()) {
				headerView.findViewById(R.id.create_post_attach_trophy).setEnabled(true);
				headerView.findViewById(R.id.create_post_attach_trophy).setSelected(false);
			}
			else { 
				headerView.findViewById(R.id.create_post_attach_trophy).setEnabled(false);
				headerView.findViewById(R.id.create_post_attach_trophy).setSelected(false);
				if (imageAttCount != 4) {
					headerView.findViewById(R.id.create_post_attach_photo).setVisibility(View.VISIBLE);
				}
				headerView.findViewById(R.id.createPostAttachPhoto).setEnabled(true);
			}
			break;
		}
	}

	/**
	 * Exactly one audience is selected at a time: all are cleared first, then the tapped one is
	 * marked and its icon copied to the privacy button.
	 */
	View.OnClickListener privacyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clearPrivacySelections();
			privacySelected = true;
			v.setSelected(true);
			switch (v.getId()) {
			case R.id.createPostPrivacyPublic:
				//set public icon
				((ImageView)headerView.findViewById(R.id.createPostPrivacyImg)).setImageResource(R.drawable.btn_public_feed_dark);
				currentPrivacy = 0;
				break;
			case R.id.createPostPrivacyPrivate:
				//set private icon
				((ImageView)headerView.findViewById(R.id.createPostPrivacyImg)).setImageResource(R.drawable.btn_private_feed_dark);
				currentPrivacy = 1;
				break;
			case R.id.createPostPrivacyFriends:
				//set friends icon
				((ImageView)headerView.findViewById(R.id.createPostPrivacyImg)).setImageResource(R.drawable.btn_friends_feed_dark);
				currentPrivacy = 2;
				break;
			}
		}
	};
	
	private void clearPrivacySelections(){
		privacySelected = false;
		((View)headerView.findViewById(R.id.createPostPrivacyPublic)).setSelected(false);
		((View)headerView.findViewById(R.id.createPostPrivacyPrivate)).setSelected(false);
		((View)headerView.findViewById(R.id.createPostPrivacyFriends)).setSelected(false);
	}
	
	/**
	 * Images are inserted before the container's last child, so the loop stops one short and
	 * renumbers only image rows. Example: rows A, B, C plus the last child; removing A leaves B,
	 * C, last child, and B and C get tags 0 and 1.
	 */
	private void reTagChild(LinearLayout parent) {
		int count = parent.getChildCount();
		for (int i=0;i<count-1;i++){
			View v = parent.getChildAt(i);
			v.findViewById(R.id.createPostAddPicCross).setTag(i);
		}
	}
	
	private boolean privacySelected = false;
	/**
	 * Validates the draft, then stores it as an unsent row in the posts table and starts the
	 * pending-post sender instead of uploading directly.
	 */
	public void postContent() {

		final CustomAlertDialog alert = new CustomAlertDialog(getActivity(), 1);
		alert.setTitle("Message");
		// A post needs text that is not just spaces, an image, or audio; otherwise only the "Empty
		// post" dialog is shown.
		if (TextUtils.isEmpty(edt.getText().toString().trim())
				&& imageAttCount <= 0 && !isAudioAttached) {
			alert.setText("Empty post");
			alert.showDialog();
		} else {

			edt.clearFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
			
			// The alert's cancel action opens the privacy panel if it is closed, so the user can
			// pick an audience before trying again.
			if (!privacySelected) {
				alert.setText("Please select the privacy of the post");
				alert.setListener(new CustomListener() {
					@Override
					public void onOk(View v) {
					}

					@Override
					public void onCancel(View v) {
						if (!headerView.findViewById(R.id.createPostSelPrivacyCont).isSelected())
							onClick(headerView.findViewById(R.id.createPostSelPrivacyCont));
						alert.dismissDialog();
					}
				});
				alert.showDialog();
			}
			else {
				// Disabled to stop a second tap from inserting the same draft twice;
				// addAndInitializeHeader enables it again.
				headerView.findViewById(R.id.createPostPostBtn).setEnabled(false);
				StringBuilder buffer = new StringBuilder();
				boolean processedFirst = false;
				MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
				String imagepaths = null;
				String lat = null;
				String lon = null;
				String audioPath = null;
				// This value comes from the trophy toggle and is stored as istrophy; the audience
				// goes in the privacy column from currentPrivacy.
				int privacy = headerView.findViewById(R.id.create_post_attach_trophy).isSelected()?1:0;
				int isLocated = isLocationselected?1:0;

				// Image paths are joined with commas, for example "/a.jpg" and "/b.jpg" give
				// "/a.jpg,/b.jpg"; with no images the column stays null.
				if(imagePaths != null && imagePaths.size() > 0) {
					for(String record : imagePaths) {
						if(processedFirst) {
							buffer.append(",");
	
						}
						buffer.append(record);
						processedFirst = true;
					}
					imagepaths = buffer.toString();
				}
		
				if (isAudioAttached) {
					try {
						// The recording is copied to its path plus the current time in
						// milliseconds, so the queued row points at its own file rather than at
						// final.MP4, which each new recording reuses.
						targetLocation= new File(audioFile
								.getPath() + System.currentTimeMillis());
						audioPath = targetLocation.getPath();

						InputStream in = new FileInputStream(audioFile);
	
						OutputStream out = new FileOutputStream(targetLocation);
	
						// Copy the bits from instream to outstream
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						in.close();
						out.close();
		
					} catch (FileNotFoundException ex) {
						ex.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Coordinates are sent only when a stored location exists; otherwise lat and lon
				// stay null.
				double[] location = pref.getuserCurrentLocation();
				if (location!=null) {
					lat = String.valueOf(location[0]);
					lon = String.valueOf(location[1]);
				}
				
				String deviceID = GCMRegistrar.getRegistrationId(getActivity());
				
				ContentValues values = new ContentValues();
				values.put("address", postAddress);
				values.put("images", imagepaths);
				values.put("audio", audioPath);
				values.put("lat", lat);
				values.put("lon", lon);
				values.put("islocation", isLocated);
				values.put("istrophy", privacy);
				values.put("text", edt.getText().toString());
				// The post id is the current time in milliseconds followed by the push
				// registration id, or "random" when no id is registered.
				values.put("sid", String.valueOf(System.currentTimeMillis()) +
						(TextUtils.isEmpty(deviceID)?"random":deviceID) );
				values.put("privacy", currentPrivacy);
				// 0 marks the row as unsent; checkForPendingPosts and SendPendingPosts pick up
				// rows with this value.
				values.put("isposted", 0);
				
				getActivity().getContentResolver().insert(DatabaseUtility.URI_TABLE_POSTS, values);
				// Lets the list show the queued post at once, before the server has it.
				feedAdapter.updateOfflinePostsData();
				
				imagePaths = null;
				imageAttCount =0;
				addAndInitializeHeader();
				checkForPendingPosts();
				setQuickLaunchVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Posts one page request; timestamp and order choose the direction from a known item, and the
	 * reply reaches the handler. The first load asks for 25 items; later loads ask for 10 and add
	 * cid when given.
	 */
	public void downloadFeed(String timestamp, String order, String cid) {
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		try {
			mPartEntity.addPart("user_token_id", new StringBody(token));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
			mPartEntity.addPart("timestamp", new StringBody(timestamp));
			mPartEntity.addPart("orderby", new StringBody(order));
			if (firstTime)
				mPartEntity.addPart("limit", new StringBody("25"));
			else {
				mPartEntity.addPart("limit", new StringBody("10"));
				if (!TextUtils.isEmpty(cid))
					mPartEntity.addPart("cid", new StringBody(cid));
			}
			// The loader is started only if not already showing, so a running indicator is not
			// restarted.
			if (!isLoaderRunning()) 
				startLoader();
			isDownloading = true;
			postNetworkRequest = new PostNetworkRequest("https://feedhost.example/norrino/feed.php", mPartEntity, getActivity(), handler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private PostNetworkRequest postNetworkRequest;

	public class InsertOffline extends AsyncTask<String,Void,Integer> {

		String response;

		public InsertOffline(String response) {
			super();
			this.response = response;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			return null;
		}
	}

	/**
	 * Handles the request result codes in arg1 and does nothing once the fragment is detached from
	 * its activity.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (getActivity() != null) {
			int result = msg.arg1;
			// A reply whose message is "Unauthorized" shows the account dialog and stops. A reply
			// that is not JSON is only logged and is still passed to InsertFeedData.
			if (result==9000) {
				String response = msg.getData().getString("response");
				try {
					JSONObject obj = new JSONObject(response);
					String message = obj.optString("message");
					if ("Unauthorized".contentEquals(message)) {
						showAccountDisabledDialog();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				new InsertFeedData(getActivity().getApplicationContext(), FeedFragment.this, response).execute();
			} else if (result==9001) {
				// When the adapter holds no more rows than the offline posts count, offline feeds
				// are loaded from the database instead; otherwise the current list is kept and
				// loading ends.
				if (!(feedAdapter != null && feedAdapter.getCount() > feedAdapter.offlineFeedsCount)) {
					new GetOfflineFeeds(getActivity(), FeedFragment.this).execute();
				}
				else {
					stopLoader();
					isDownloading = false;
					mPullRefreshListView.onRefreshComplete();
				}
			} else if (result == 9002) {
				setUpFeeds();
				
			}else if (result == 9003) {
				stopLoader();
				isDownloading = false;
				mPullRefreshListView.onRefreshComplete();
			}
			else if (result == 9004) {
				isDownloading = false;
				mPullRefreshListView.onRefreshComplete();
				stopLoader();
			}
			}
		};
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isCreatePostOpened", this.isCreatePostOpened);
	}
	
	@Override
	public void fragmentPoppped() {}
	
	/**
	 * Shows the stored address if there is one, otherwise the raw coordinates, otherwise an error
	 * text.
	 */
	public void updateLocation() {
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
		double[] location = pref.getuserCurrentLocation();
		String address = pref.getUserCurrentAddress();

		if (!TextUtils.isEmpty(address)) {
			locationText.setText("Feeds from "+address);
		}
		else if (location!=null) {
			locationText.setText("Lat: "+location[0]+"  Lon: "+location[1]);
		}
		else
			locationText.setText("Error getting location detail");
		
	}
	
	@Override
	public void onPause() {
		if (getActivity()!=null) {
			// Receivers are registered in onResume and removed here, so broadcasts are only
			// handled while the fragment is in the foreground.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(nBroadcastReceiver);
		}
		// Resumes image loading in case the user left while a scroll had paused it.
		imageLoader.resume();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (getActivity()!=null) {
			// Each return to the screen tries to send posts still marked unsent.
			checkForPendingPosts();
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mBroadcastReceiver),
					new IntentFilter("post_sent_intent"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver((nBroadcastReceiver),
					new IntentFilter("location_changed"));
		}
		super.onResume();
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A sent-post broadcast refreshes from the top when idle; while a load is running it
			// only refreshes the offline post rows, so no second request starts.
			boolean unauthorized = intent.getBooleanExtra("unauthorized", false);  
			if (unauthorized) 
				showAccountDisabledDialog();
			else if (feedAdapter!=null){
				if (!isDownloading) {
					pullFromStart();
				}
				else {
					feedAdapter.updateOfflinePostsData();
				}
			}
		}
	};
	
	private BroadcastReceiver nBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateLocation();
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		super.setQuickLaunchVisibility(View.GONE);
		// Makes the next onActivityCreated reuse the loaded adapter rather than downloading again.
		isOnResumeFromBackStack = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		isOnResumeFromBackStack = true;
		// Feed rows start at list position 2, so position 2 maps to feed index 0. The item opens
		// in the comment and like screen with its content view as header.
		FeedDataModel model = feedGlobalData.getFeedData(position-2);
		model.setOpendList(-1);
		FeedContentView contentView = new FeedContentView(getActivity(), model, 11);
		CommentLikeFragment frag = new CommentLikeFragment();
		frag.setData(model);
		frag.addHeader(contentView.getView());
		Bundle bundle = new Bundle();
		bundle.putString("where", "feeds");
		bundle.putInt("list_type", model.getOpendList());
		bundle.putBoolean("ispublic", false);
		frag.setArguments(bundle);
		switchFragment(frag, frag.getClass().getName());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		//Offer copying the post text on long click
		if (position>=2) {
			String text = feedGlobalData.getFeedData(position-2).getContentText();
			if (!TextUtils.isEmpty(text)) {
				UtilityFunctions.showTextCopyDialog(getActivity(), text);
				return true;
			}
		}
		return false;
	}

	/**
	 * Navigation happens only when the host activity is NorrinoMainActivity; with any other host,
	 * or none, the call does nothing.
	 */
	private void switchFragment(final Fragment fragment, String tag) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof NorrinoMainActivity) {
			NorrinoMainActivity fca = (NorrinoMainActivity) getActivity();
			fca.switchContent(fragment, true,false, tag);
		}
	
	}
	
	@Override
	public void setQuickLaunchVisibility(int visibility) {
		quickLaunchVisibility = visibility;
		super.setQuickLaunchVisibility(visibility);
	}
	
	/**
	 * Final step of a successful load: clears firstTime so later pages ask for 10 items, refreshes
	 * offline rows, and ends the loading state.
	 */
	private void setUpFeeds() {
		if (firstTime) {
			firstTime = false;
		} 
		
		feedAdapter.updateOfflinePostsData();
		isDownloading = false;
		mPullRefreshListView.onRefreshComplete();
		stopLoader();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, crop or recording changes nothing.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case 200:
			// without returned data the photo was taken with the camera
			Uri selectedImageUri;
			// With no returned URI the image came from the camera; this relies on
			// getOutputMediaFile(1) returning the same path it gave when the chooser was launched.
			if (data != null && data.getData() != null) {
				selectedImageUri = data.getData();
			} else {
				selectedImageUri = Uri.fromFile(UtilityFunctions.getOutputMediaFile(1));
			}

			final Intent intent = new Intent(getActivity(), CropActivity.class);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.setData(selectedImageUri);
			// Every picked or captured image goes through a 1:1 crop; its result returns with
			// request code 309.
			startActivityForResult(intent, 309);
			break;
		case 309:
			
			// The cropped file's path is added at the next index, in step with the row that
			// addImageToLayout adds.
			Uri uri = data.getData();
			String path = uri.getPath();
			if (imagePaths==null) {
				imagePaths= new ArrayList<String>();
			}
			imagePaths.add(path);
			addImageToLayout(imageAttCount,path);
			break;
		case 111:
			audioAttachment();
		}
	}

	/**
	 * Marks audio as attached, shows the sound row and disables the record button so only one
	 * recording can be attached.
	 */
	public void audioAttachment(){
		isAudioAttached = true;
		RelativeLayout rel = (RelativeLayout) headerView.findViewById(R.id.createPostAddSoundCont);
		UtilityFunctions.expand(rel, null);
		headerView.findViewById(R.id.createPostAttachSound).setEnabled(false);
		rel.findViewById(R.id.createPostSoundBtn).setOnClickListener(this);
		rel.findViewById(R.id.createPostRemoveSound).setOnClickListener(this);
	}
	
	private File audioFile;
	
	/**
	 * Inserts an image row at the current count, raises imageAttCount, and updates the buttons:
	 * the trophy is enabled only at exactly one image, and both photo buttons are disabled at 4.
	 */
	private void addImageToLayout(int position, String path) {
		LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.createPostAddPicsLinCont);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.post_photo_item, null);
		v.findViewById(R.id.createPostAddPicCross).setTag(position);
		v.findViewById(R.id.createPostAddPicCross).setOnClickListener(this);
		Uri uri = Uri.fromFile(new File(path));
		// Inserting at imageAttCount keeps images before the container's last child; the count is
		// raised in the same call.
		layout.addView(v,imageAttCount++);
		if (imageAttCount == 1) {
			UtilityFunctions.expand(layout, null);
			headerView.findViewById(R.id.create_post_attach_trophy).setEnabled(true);
			headerView.findViewById(R.id.create_post_attach_trophy).setSelected(false);
		}
		else {
			headerView.findViewById(R.id.create_post_attach_trophy).setEnabled(false);
			headerView.findViewById(R.id.create_post_attach_trophy).setSelected(false);
			if (imageAttCount == 4){
				headerView.findViewById(R.id.create_post_attach_photo).setVisibility(View.GONE);
				headerView.findViewById(R.id.createPostAttachPhoto).setEnabled(false);
			}
			else {
				headerView.findViewById(R.id.create_post_attach_photo).setVisibility(View.VISIBLE);
				headerView.findViewById(R.id.createPostAttachPhoto).setEnabled(true);
			}
		}
		ImageView imgV = (ImageView) v.findViewById(R.id.createPostAddPicImg);
		// Setting null first makes the view reload even if it already showed the same URI.
		imgV.setImageURI(null);
		imgV.setImageURI(uri);
	}
	
	//Changes for pulltorefresh
	public void pullFromStart() {

		// Newer items are requested relative to the first server item, which sits right after the
		// offline posts; with no server items yet, the first page is fetched again.
		if (feedAdapter != null && feedGlobalData.getFeedDataSize() > feedAdapter.offlineFeedsCount) {
			FeedDataModel data = feedGlobalData.getFeedData(feedAdapter.offlineFeedsCount);
			HashMap<String, String> commonData = data.getCommonData();
			String timestamp = commonData.get("timestamp");
			String cid = commonData.get("cid");
			currentPositionOfInsertion = 0;
			downloadFeed(timestamp, "1", cid);
		}
		else {
			downloadFeed("0","0", null);
		}
	}
	
	public void pullFromEnd() {
		if(feedAdapter != null) {
			// Older items are requested relative to the last loaded item; without one the load
			// flag is cleared and nothing is sent.
			FeedDataModel data = feedGlobalData.getFeedData(feedGlobalData.getFeedDataSize()-1);
			if (data == null) {
				isDownloading = false;
				return;
			}
			
			HashMap<String, String> commonData = data.getCommonData();
			String timestamp = commonData.get("timestamp");
			String cid = commonData.get("cid");
			// Parsed older items are appended after the rows already shown.
			currentPositionOfInsertion = feedAdapter.getCount();
			
			downloadFeed(timestamp,"0", cid);
		}
		else {
			downloadFeed("0","0", null);
		}
	}
	
	public void checkForPendingPosts(){
		Cursor cursor = getActivity().getContentResolver().query(DatabaseUtility.URI_TABLE_POSTS, null, "isposted =?", 
				new String[]{String.valueOf(0)}, null);

		// The sender service starts only when unsent rows exist and the device is online;
		// otherwise they wait for the next check.
		if(cursor != null && cursor.getCount() > 0){
			if(UtilityFunctions.isConnected(getActivity())) {
				Intent intent = new Intent(getActivity(), SendPendingPosts.class);
				getActivity().startService(intent);
			}
		}
		
		// The cursor is closed whether or not a send was started.
		if(cursor != null)
			cursor.close();
	}

	@Override
	public void taskSuccess(int taskId, Bundle data) {
		switch (taskId) {
		case 0:
			setUpFeeds();
			break;
		case 1:
			// Task ids 1 and 2 both parse the returned data string into the shared feed list at
			// currentPositionOfInsertion.
			new FeedParser(this, currentPositionOfInsertion, feedGlobalData).execute(new String[]{data.getString("data")});
			break;
		case 2:
			new FeedParser(this, currentPositionOfInsertion, feedGlobalData).execute(new String[]{data.getString("data")});
			break;
		}
	}

	@Override
	public void taskFailed(int taskId, Bundle data) {
		// Any failure clears the loading state so later scrolls and pulls can try again.
		isDownloading = false;
		switch (taskId) {
		case 0:
			stopLoader();
			mPullRefreshListView.onRefreshComplete();
			break;
		case 1:
			stopLoader();
			mPullRefreshListView.onRefreshComplete();
			break;
		case 2:
			stopLoader();
			mPullRefreshListView.onRefreshComplete();
			break;
		}
	}

	@Override
	public void taskSpecial(int taskId, Bundle data) {
		switch (taskId) {
		case 0:
			isDownloading = false;
			mPullRefreshListView.onRefreshComplete();
			// After this, onScroll no longer asks for older items; a pull from the bottom still
			// can.
			feedsOver = true;
			stopLoader();
		}
	}

}
