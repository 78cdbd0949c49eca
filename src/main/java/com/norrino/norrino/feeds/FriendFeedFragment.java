/*
 * Shows one user's feeds in a pull-to-refresh list, backed by the per-uid FeedsGlobalData that the
 * FriendFeedData singleton holds. onCreate looks that data up, and onActivityCreated either reuses
 * it or clears it and calls downloadFeed. downloadFeed posts a multipart request whose reply
 * arrives as a Message on handler; a 9000 result hands the response to FeedParser, which reports
 * back through taskSuccess, taskFailed or taskSpecial with task id 0. pullFromStart and
 * pullFromEnd take the timestamp, order and insertion position from the first or last loaded feed.
 * isDownloading blocks new requests until a handler or task callback clears it, and feedsOver
 * stops scroll paging once taskSpecial runs.
 */
package com.norrino.norrino.feeds;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.norrino.R;
import com.norrino.norrino.adapters.FeedsAdapter;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.data.FeedsGlobalData;
import com.norrino.norrino.data.FriendFeedData;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.interfaces.TaskResponseListener;
import com.norrino.norrino.parser.FeedParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * The Class FriendFeedFragment shows the feeds of a single user in a
 * pull-to-refresh list.
 * 
 */
public class FriendFeedFragment extends BaseFragment implements
		              NorrinoConstants, View.OnClickListener,
		              AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		              MenuItemsFragment.BackStackInterface, TaskResponseListener {

	/** The pull refresh list view. */
	private PullToRefreshListView mPullRefreshListView;

	/** The actual list view. */
	private ListView actualListView;

	/** The feed adapter. */
	private FeedsAdapter feedAdapter;

	/** The image loader. */
	private ImageLoader imageLoader;

	/** The empty view. Shows an Empty view when there are no feeds. */
	private ViewGroup emptyView;

	/** The first time. The first request asks for a larger batch of feeds. */
	private boolean firstTime = true;

	/** The current position of insertion of new feeds in the listview.
	 * 0 in case of pull from start, the current item count in case of
	 * pull from end.
	 */
	private int currentPositionOfInsertion = 0;

	/** The feed global data. */
	FeedsGlobalData feedGlobalData;

	/** The is on resume from back stack. */
	private boolean isOnResumeFromBackStack = false;

	/** The is popped. */
	boolean isPopped = false;

	/** The post network request. */
	private PostNetworkRequest postNetworkRequest;

	/** The is downloading. */
	private boolean isDownloading = false;

	/** The feeds over. */
	private boolean feedsOver = false;

	/** The current privacy. */
	protected int currentPrivacy;

	/** The already has data. */
	private boolean alreadyHasData = false;

	String topItemTimeStamp = "0";
	String order = "0";
	String cid = "null";
	String uid;
	Bundle args;
	EditText edt;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments holding "uid"; the feed data is looked up per uid, so each user has a
		// separate shared store.
		uid = getArguments().getString("uid");
		feedGlobalData = FriendFeedData.getInstance().getFeedData(uid);
		// alreadyHasData also decides in onDestroy whether this uid's data is dropped: feeds this
		// fragment downloaded itself are discarded, while data that existed before it opened is
		// kept.
		if(feedGlobalData.getFeedDataSize() > 0) {
			alreadyHasData = true;
		}
		args = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater
				.inflate(R.layout.profile_layout, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		// isPopped is set by fragmentPoppped; once it is set, binding, adapter setup and loading
		// are all skipped.
		if(!isPopped) {
		bindMyViews();
		initializeMyViews();
		setListeners();

		// Reuse path: the existing feeds are shown again through a fresh animation wrapper and no
		// request is sent.
		if (alreadyHasData || isOnResumeFromBackStack) {
			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
					feedAdapter, 50, 400);
			swingBottomInAnimationAdapter.setAbsListView(mPullRefreshListView
					.getRefreshableView());
			mPullRefreshListView.setAdapter(swingBottomInAnimationAdapter);
		} else {
			// Fresh path: stale data is cleared, and firstTime is reset so the first request asks
			// for 25 feeds, inserted at position 0 with timestamp "0" and order "0".
			feedGlobalData.removeData();
			feedGlobalData.setUid(uid);
			firstTime = true;
			currentPositionOfInsertion = 0;
			downloadFeed("0", "0", null);
			// Set after the first load so that a later onActivityCreated, after the view is
			// recreated, reuses the data instead of reloading it.
			isOnResumeFromBackStack = true;
		}
		}

	}

	/**
	 * Bind my view elements.
	 */
	private void bindMyViews() {
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(
				R.id.feedList);
		mPullRefreshListView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// Image loading is paused while touch-scrolling or flinging and resumed
						// only when the list goes idle.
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
						// Automatic paging runs only when no request is pending, the end has not
						// been reached and an adapter is attached.
						if(!isDownloading && !feedsOver && mPullRefreshListView.getRefreshableView().getAdapter() != null) {
							// Loads more once at least 25 feeds exist and the last visible row is
							// within 2 of the end; for example, first 20, visible 4 and total 26
							// gives 20+4+2=26 >= 26. isDownloading is set first so that repeated
							// onScroll calls do not fire again.
							if(feedAdapter.getCount() >= 25	&& firstVisibleItem
									+ visibleItemCount + 2 >= totalItemCount
									&& UtilityFunctions.isConnected(getActivity())) {
								isDownloading = true;
								pullFromEnd();
							}
						}
					}
				});
		mPullRefreshListView.setShowLoadingView(false);
		mPullRefreshListView.setLoadingBackground(getResources().getDrawable(R.drawable.feed_texture));

		mPullRefreshListView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull gesture does nothing while a request is still pending.
				if(!isDownloading) {
					PullToRefreshBase.Mode direction = mPullRefreshListView
							.getCurrentMode();
					// An empty list always goes to pullFromStart, whatever the direction, because
					// pullFromEnd reads the item at count minus one.
					if (direction == PullToRefreshBase.Mode.PULL_FROM_START
							|| feedGlobalData.getFeedDataSize() == 0) {
						pullFromStart();
					} else if (direction == PullToRefreshBase.Mode.PULL_FROM_END) {
						pullFromEnd();
					} else {
						Toast.makeText(getActivity(), "Error",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// The footer doubles as the empty view; downloadFeed and handler switch its message and
		// progress bar between the loading and "No Feeds" states.
		emptyView = (ViewGroup) LayoutInflater.from(getActivity())
				.inflate(R.layout.feed_list_footer, null);
		mPullRefreshListView.setEmptyView(emptyView);
	}

	/**
	 * Sets the listeners.
	 */
	private void setListeners() {
	}

	/**
	 * Initialize my views.
	 */
	public void initializeMyViews() {

		actualListView = mPullRefreshListView.getRefreshableView();
		// The adapter is created once per fragment instance and kept when the view is recreated;
		// later calls only refresh it.
		if (feedAdapter == null) {
			feedAdapter = new FeedsAdapter(getActivity(), 1, feedGlobalData);
			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
					feedAdapter, 50, 400);
			swingBottomInAnimationAdapter.setAbsListView(mPullRefreshListView
					.getRefreshableView());
			actualListView.setAdapter(swingBottomInAnimationAdapter);
		} else {
			feedAdapter.notifyDataSetChanged();
		}
		actualListView.setOnItemClickListener(this);
		actualListView.setOnItemLongClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Send feed data request to server.
	 *
	 * @param timestamp the timestamp
	 * @param order the order
	 * @param cid the cid
	 */
	public void downloadFeed(String timestamp, String order, String cid) {
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		MovtonPreferences pref = MovtonPreferences
				.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		try {
			// If any StringBody throws, the catch only prints the error, so the loader,
			// isDownloading and the request are all skipped.
			mPartEntity.addPart("user_token_id", new StringBody(token));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
			mPartEntity.addPart("timestamp", new StringBody(timestamp));
			mPartEntity.addPart("orderby", new StringBody(order));
			mPartEntity.addPart("uid", new StringBody(uid));
			// Only the first request asks for 25 feeds; setUpFeeds clears firstTime, so every
			// later request asks for 10.
			if (firstTime) {
				mPartEntity.addPart("limit", new StringBody("25"));
			} else {
				mPartEntity.addPart("limit", new StringBody("10"));
			}
			if (!isLoaderRunning())
				startLoader();
			isDownloading = true;
			((TextView) emptyView.findViewById(R.id.empty_list_message))
			.setText("Loading");
			emptyView.findViewById(R.id.empty_list_progress).setVisibility(
					View.VISIBLE);
			// The outcome comes back as a Message on handler, with the result code in arg1.
			postNetworkRequest = new PostNetworkRequest("https://feeds-server.example/norrino/friendFeed.php",
					mPartEntity, getActivity(), handler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}



	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		getActivity();
		// Resumes the image loader so that a pause started by scrolling does not outlast this
		// fragment's visible state.
		imageLoader.resume();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		getActivity();
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Marks the view as destroyed so that onActivityCreated reuses the loaded feeds on return.
		isOnResumeFromBackStack = true;
		stopLoader();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops this uid's data only when this fragment downloaded it; data that existed before it
		// opened stays in FriendFeedData.
		if(!alreadyHasData) {
			FriendFeedData.getInstance().removeFeedData(uid);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
		isOnResumeFromBackStack = true;
		FeedDetailFragment fragment = new FeedDetailFragment();
		// List positions run one ahead of feed indexes, which the position >= 1 check in
		// onItemLongClick also assumes; tapping position 1 opens feed index 0.
		FeedDataModel model = feedGlobalData.getFeedData(position - 1);
		model.setOpendList(-1);
		fragment.setDataModel(model);
		Bundle bundle = new Bundle();
		bundle.putInt("position", position-1);
		bundle.putInt("where", 12);
		fragment.setArguments(bundle);
		switchFragment(fragment, FeedDetailFragment.class.getName());
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is ignored. The method returns true only when a copy dialog is shown, so rows
		// without text fall through to normal handling.
		if(position >= 1) {
			FeedDataModel model = feedGlobalData.getFeedData(position - 1);
			String text = model.getContentText();
			if(!TextUtils.isEmpty(text)) {
				UtilityFunctions.showTextCopyDialog(getActivity(), text);
				return true;
			}
		}
		return false;
	}

	/**
	 * Function to switch the current fragment with another fragment on top.
	 *
	 * @param fragment the fragment
	 * @param tag the tag
	 */
	private void switchFragment(Fragment fragment, String tag) {
		// Does nothing if the fragment is detached or the host activity is not
		// NorrinoMainActivity.
		if (getActivity() == null)
			return;

		if (getActivity() instanceof NorrinoMainActivity) {
			NorrinoMainActivity fca = (NorrinoMainActivity) getActivity();
			fca.switchContent(fragment, true, false, tag);
		}
	}


	/**
	 * Function to set up the feeds that are downloaded from the server.
	 */
	private void setUpFeeds() {
		// Both branches refresh the adapter; the first branch only clears firstTime, which
		// switches later requests to the smaller limit.
		if (firstTime) {
			firstTime = false;
			feedAdapter.notifyDataSetChanged();
		} else {
			feedAdapter.notifyDataSetChanged();
		}
		// Ends the cycle: requests are unlocked, the refresh indicator is closed and the loader is
		// stopped.
		isDownloading = false;
		mPullRefreshListView.onRefreshComplete();
		stopLoader();
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment is detached are ignored completely.
			if (getActivity() != null) {
				int result = msg.arg1;
				((TextView) emptyView.findViewById(R.id.empty_list_message))
				.setText("No Feeds");
				((View) emptyView.findViewById(R.id.empty_list_progress))
				.setVisibility(View.GONE);
				// A 9000 result is parsed by FeedParser, which inserts feeds at
				// currentPositionOfInsertion and reports back through the task callbacks. A 9002
				// result finishes like taskSuccess, and the other handled codes only unlock and
				// stop; 9001 also shows a network alert.
				if (result == 9000) {
					String response = msg.getData().getString("response");
					new FeedParser(FriendFeedFragment.this,
							currentPositionOfInsertion, feedGlobalData)
					.execute(response);
				} else if (result == 9001) {
					showNetworkAlert("9001");
					stopLoader();
					isDownloading = false;
					mPullRefreshListView.onRefreshComplete();
				} else if (result == 9002) {
					setUpFeeds();
				} else if (result == 9003) {
					stopLoader();
					isDownloading = false;
					mPullRefreshListView.onRefreshComplete();
				} else if(result == 9004) {
					isDownloading = false;
					mPullRefreshListView.onRefreshComplete();
					stopLoader();
				}
			}
		}

	};

	/**
	 * Pull from start. Get the feeds from server which have been created after the topmost feed in the
	 * listview.
	 */
	public void pullFromStart() {
		// A refresh from the top asks for items around the first feed's timestamp and cid with
		// order "1" and inserts them at 0. An empty list falls back to a full "0"/"0" load, which
		// leaves currentPositionOfInsertion unchanged.
		if(feedAdapter != null) {
			FeedDataModel data;
			if(feedGlobalData.getFeedDataSize() != 0) {
				data = feedGlobalData.getFeedData(0);
				HashMap<String, String> commonData = data.getCommonData();
				String timestamp = commonData.get("timestamp");
				String cid = commonData.get("cid");
				currentPositionOfInsertion = 0;
				downloadFeed(timestamp, "1", cid);
			} else {
				downloadFeed("0", "0", null);
			}
		} else {
			downloadFeed("0", "0", null);
		}
	}

	/**
	 * Pull from end. Get the older feeds from server
	 */
	public void pullFromEnd() {
		if(feedAdapter != null) {
			FeedDataModel data;
			// Requires a non-empty adapter whose count matches the data size; with 25 loaded it
			// reads index 24 and inserts the older feeds from position 25, with order "0".
			int currentBottomPosition = feedAdapter.getCount();
			data = feedGlobalData.getFeedData(currentBottomPosition - 1);
			HashMap<String, String> commonData = data.getCommonData();
			String timestamp = commonData.get("timestamp");
			String cid = commonData.get("cid");
			currentPositionOfInsertion = feedAdapter.getCount();
			downloadFeed(timestamp, "0", cid);
		} else {
			downloadFeed("0", "0", null);
		}
	}

	@Override
	public void taskSuccess(int taskId, Bundle data) {
		// Task id 0 is the only one handled.
		switch (taskId) {
		case 0:
			setUpFeeds();
			break;
		}

	}

	@Override
	public void taskFailed(int taskId, Bundle data) {
		// Unlocks requests for any task id, but only id 0 also stops the loader and ends the
		// refresh.
		isDownloading = false;
		switch (taskId) {
		case 0:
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
			// After this point onScroll never pages again, but a manual pull still calls
			// pullFromEnd or pullFromStart.
			feedsOver = true;
			stopLoader();
			break;
		}
	}

}
