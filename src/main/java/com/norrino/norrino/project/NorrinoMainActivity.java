/*
 * Hosts the main screen: a sliding side menu, a top bar, a drop-down notification panel and an
 * arc-shaped quick launch menu around one content container, whose fragment is swapped by
 * switchContent. Each screen change through switchContent records the outgoing tag on the shared
 * FragmentsStack and on the fragment back stack. onKeyDown, popBackStack and clearBackStack pop
 * the two in step and call setupFragment to set sliding and top-bar visibility for the fragment
 * that returns. Network calls are PostNetworkRequest tasks whose replies arrive as Message objects
 * at one Handler per request kind, switched on msg.arg1. A self-rescheduling runnable refreshes
 * profile and friend data while the activity is resumed, and launch intents carrying notification
 * extras open the matching screen directly.
 */
package com.norrino.norrino.project;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralor.ArcMenu;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.norrino.norrino.R;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.album.EditPhotoDetailFragment;
import com.norrino.norrino.album.PhotoDetailFragment;
import com.norrino.norrino.album.PhotoViewerFragment;
import com.norrino.norrino.calendar.EventDetailFragment;
import com.norrino.norrino.calendar.EventMapFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.feeds.FeedDetailFragment;
import com.norrino.norrino.feeds.FeedFragment;
import com.norrino.norrino.feeds.FeedsUtility;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.maps.DistanceToolFragment;
import com.norrino.norrino.maps.DropAnchorFragment;
import com.norrino.norrino.maps.DroppedAnchorFragment;
import com.norrino.norrino.maps.HotSpotParentFragment;
import com.norrino.norrino.maps.SaveLocationFragment;
import com.norrino.norrino.maps.SavedGPRSLocationFragment;
import com.norrino.norrino.maps.UsersMapFragment;
import com.norrino.norrino.messages.ComposeMessageFragment;
import com.norrino.norrino.notifications.NotificationsAdapter;
import com.norrino.norrino.parser.EventListParser;
import com.norrino.norrino.parser.FriendListParser;
import com.norrino.norrino.parser.JsonTag;
import com.norrino.norrino.parser.NotificationsParser;
import com.norrino.norrino.parser.WholeJsonParser;
import com.norrino.norrino.settings.AboutMeFragment;
import com.norrino.norrino.settings.ProfileFragment;
import com.norrino.norrino.trophy.TrophyParentFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.FishLoader;
import com.norrino.norrino.utility.FragmentsStack;
import com.norrino.norrino.utility.GetLocationGoogle;
import com.norrino.norrino.utility.MediaPlayerView;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.SystemBarTintManager;
import com.norrino.norrino.utility.UtilityFunctions;
import com.norrino.norrino.utility.views.FlipImageView;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the menu open and close callbacks and the click listener for the top-bar buttons
 * itself, and inherits ERROR_CODES and other constants through NorrinoConstants.
 */
public class NorrinoMainActivity extends SlidingFragmentActivity implements View.OnClickListener, SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener, NorrinoConstants {

	/**
	 * Fragment currently placed in the content container. switchContent sets it, and the back
	 * handling and clearBackStack reset it from the fragment manager by tag, so it can go stale if
	 * a fragment is replaced any other way.
	 */
	private Fragment mContent;
	private Fragment mMenu;
	private FragmentManager fm;

	private FlipImageView mMenuToggle;
	private ImageView			norrino_menu;
	private ImageView			locator;
	private RelativeLayout		topBar;
	boolean						homekey					= true;

	public FishLoader			mLoader;
	/**
	 * Shared stack of fragment tags kept parallel to the fragment manager back stack: pushed only
	 * when switchContent adds a back-stack entry, and popped by onKeyDown, popBackStack and
	 * clearBackStack.
	 */
	private FragmentsStack		fragmentsStack;

	/**
	 * These three static lists hold fragment class names and are compared against the tag given to
	 * switchContent, so they only match when callers use the class name as the tag.
	 */
	public static final ArrayList<String>	slidingDisabledFragments		= new ArrayList<String>();
	public static final ArrayList<String>	topBarInvisibleFragents			= new ArrayList<String>();
	public static final ArrayList<String>	quickLaunchEnabledFragments		= new ArrayList<String>();
	private FrameLayout				container;
	FrameLayout						contentContainerParent;
	FrameLayout						contentContainerOverlay;
	/**
	 * isPaused and isGoingToPop work as a pair: popBackStack called while paused only sets
	 * isGoingToPop, and onResume performs the pop once the activity is running again.
	 */
	private boolean					isPaused								= false;
	private boolean					isGoingToPop							= false;
	private PostNetworkRequest		postNetwReq;
	private WholeJsonParser			wholeJsonParser;

	private boolean							notificationClicked		= false;
	/**
	 * Raw screen Y at finger down and the current drag distance on the notification close handle;
	 * both are reset to 0 on finger up.
	 */
	private float							mDownY					= 0;
	private float							mDeltaY					= 0;
	private ArrayList<HashMap<String, String>> notificationData;
	CustomAlertDialog						dialog;
	GetLocationGoogle						gl;
	private ListView						notificationList;
	LinearLayout							notification;
	Animation								slideDown;
	Animation								slideUp;
	ProgressBar								notificationProgress;
	NotificationsAdapter					notificationAdapter;
	NotificationsParser						notiParser;
	EventListParser 						eventParser;
	FriendListParser 						frndParser;

	ImageView								closeNotification;

	Handler									updateHandler;

	PostNetworkRequest						postNetworkRequest;
	
	EventDetailFragment						eventfrag;
	/**
	 * Item id of the event opened from a notification; notificationDetailsHandler later parses it
	 * as an int key into the event list, so it must be a decimal integer string.
	 */
	String									notifiedEventId;
	TextView 								notificationCount;

	/**
	 * The array index is the position passed to each quick launch item's click listener, so
	 * reordering these drawables changes which action each icon runs.
	 */
	private final int[] QUICK_LAUNCH_DRAWABLES = new int[] { R.drawable.ic_quick_launch_status, R.drawable.ic_quick_launch_anchor,
			R.drawable.ic_quick_launch_message, R.drawable.ic_quick_launch_flag, R.drawable.ic_quick_launch_conversation,
			R.drawable.ic_quick_launch_camera };
	private ArcMenu							quickLaunch;
	
	/**
	 * Starts as the feed class name because initializeHomeLayout adds the first FeedFragment under
	 * this tag; switchContent pushes this value before overwriting it, so it always names the
	 * fragment being left.
	 */
	private String currentFragTag = FeedFragment.class.getName();
	
	/**
	 * Refreshes profile and friend data, then reposts itself 900000 ms (15 minutes) later. onPause
	 * removes pending runs and onResume posts it again, so the cycle only runs while the activity
	 * is resumed.
	 */
	Runnable								updateData = new Runnable() {

		@Override
		public void run() {
			getUserDetails();
			getFriendList();
			updateHandler.postDelayed(updateData, 900000);
		}
	};

	/**
	 * Type of the notification being opened, -1 until one is chosen. switchToNotification routes
	 * on it, and notificationDetailsHandler reads it again when the reply arrives, so a second
	 * notification opened before that reply changes how the first reply is handled.
	 */
	int	notificationType = -1;
	
	/**
	 * Receives replies for the notification list request sent from onClick. The
	 * NotificationsParser created here is given this same handler, and the 9002 branch is what
	 * reads a parsed list from the "data" extra.
	 */
	Handler									notificationHandler	= new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			Bundle b = msg.getData();
			// The progress bar is hidden on every arg1 value, including unknown ones, so the
			// spinner never stays up after any reply.
			notificationProgress.setVisibility(View.GONE);
			notificationProgress.setIndeterminate(false);
			if (NorrinoMainActivity.this == null)
				return;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				notiParser = new NotificationsParser(NorrinoMainActivity.this, notificationHandler);
				notiParser.execute(response);
				break;
			case 9001:
				showNetworkAlert("9001");
				break;
			// The count badge is refreshed before the list; a null "data" extra leaves the adapter
			// showing whatever it held before.
			case 9002:
				updateNotificationCount();
				notificationData = (ArrayList<HashMap<String, String>>) b.getSerializable("data");
				if (notificationData != null) {
					notificationAdapter.setData(notificationData);
					notificationAdapter.notifyDataSetChanged();
				}
				break;
			case 9003:
				String code = b.getString("error");
				showNetworkAlert(code);
				break;
			default:
				break;

			}

		}

	};
	
	/**
	 * Receives replies for the detail request made by getNotificationData; the loader started
	 * there is stopped on every arg1 branch except a 9000 reply for an event (type 6), which still
	 * has to be parsed.
	 */
	Handler									notificationDetailsHandler	= new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			Bundle b = msg.getData();

			if (NorrinoMainActivity.this == null)
				return;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");

				// An event reply goes through EventListParser with list key "1" and comes back
				// here as 9002; every other type is handed straight to feedNotificationHandler
				// with no second round.
				switch (notificationType) {
				case 6:
					eventParser = new EventListParser(NorrinoMainActivity.this, notificationDetailsHandler, "1");
					eventParser.execute(response);
					break;
				default:
					mLoader.stopLoader();
					feedNotificationHandler(response);
					break;
				}
				break;
			case 9001:
				showNetworkAlert("9001");
				mLoader.stopLoader();
				break;
			case 9002:
				switch (notificationType) {
				case 6:
					// Reads the event list stored under key "1", the same key the parser was
					// given, and passes the entry for the notified event to the fragment created
					// in switchToNotification.
					ParceableSparseArray event = ParsedData.getInstance().getEventListData("1");
					HashMap<String, Object> detail = event.get(Integer.parseInt(notifiedEventId));
					eventfrag.updateData(detail);
					break;
				default:
					break;
				}
				mLoader.stopLoader();
				break;
			case 9003:
				String code = b.getString("error");
				showNetworkAlert(code);
				mLoader.stopLoader();
				break;
			default:
				break;

			}

		}

	};

	static {

		// Fragments listed here hide the top bar or disable menu sliding, and the last two names
		// let the quick launch menu be listed as enabled for the feed and users map screens.
		topBarInvisibleFragents.add(PhotoViewerFragment.class.getName());
		topBarInvisibleFragents.add(EventMapFragment.class.getName());

		slidingDisabledFragments.add(TrophyParentFragment.class.getName());
		slidingDisabledFragments.add(SavedGPRSLocationFragment.class.getName());
		slidingDisabledFragments.add(UsersMapFragment.class.getName());
		slidingDisabledFragments.add(DroppedAnchorFragment.class.getName());
		slidingDisabledFragments.add(DistanceToolFragment.class.getName());
		slidingDisabledFragments.add(HotSpotParentFragment.class.getName());
		slidingDisabledFragments.add(PhotoViewerFragment.class.getName());
		slidingDisabledFragments.add(EditPhotoDetailFragment.class.getName());
		slidingDisabledFragments.add(EventMapFragment.class.getName());

		quickLaunchEnabledFragments.add(FeedFragment.class.getName());
		quickLaunchEnabledFragments.add(UsersMapFragment.class.getName());

	}

	/**
	 * Lets the current fragment hear menu open/close and intercept the back key; only one listener
	 * is held, and whoever calls setOnBaseActivityListener last replaces the previous one.
	 */
	public interface OnBaseActivityListener {

		void onMenuClose();

		void OnMenuOpen();

		/**
		 * Returning true consumes the back key, so onKeyDown returns before any of its own stack
		 * handling.
		 */
		boolean onBackPressed();
	}

	// required for fragments handling back button
	private OnBaseActivityListener	mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before the status-bar tint and before bindMyViews looks up its
		// views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.norrino_home_layout);
		
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.default_norrino_red));

		// Device registration: with no stored registration id a new registration starts; with an
		// id that the server has not yet confirmed, the token is posted and `handler` marks it
		// registered when the reply's message is "updateDeviceToken".
		fragmentsStack = FragmentsStack.getStackInstance();
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (TextUtils.isEmpty(regId))
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		else if (!GCMRegistrar.isRegisteredOnServer(this)) {
			MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			String deviceToken = GCMRegistrar.getRegistrationId(this);
			String utoken = MovtonPreferences.getPreferenceInstance(this).getToken();
			try {
				mPartEntity.addPart("token", new StringBody(utoken));
				mPartEntity.addPart("deviceToken", new StringBody(deviceToken));
				mPartEntity.addPart("mobiletype", new StringBody("3"));
				postNetworkRequest = new PostNetworkRequest("https://api.backend.example/app/updateDeviceToken.php", mPartEntity, this, handler);
				postNetworkRequest.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}

		}
		// The order below matters: views are bound before listeners are set on them, fm is
		// assigned before initializeViews and initializeHomeLayout start fragment transactions,
		// and mLoader is created in initializeViews over the container bound earlier.
		checkLocationEnabled();
		bindMyViews();
		setListeners();
		addQuickLaunchMenu();
		fm = getSupportFragmentManager();
		initializeSlidingMenu((int) (getResources().getDimension(R.dimen.sliding_menu_offset)));
		initializeViews();


		gl = new GetLocationGoogle(NorrinoMainActivity.this);
		initializeHomeLayout();
		// A launch intent whose extras hold a non-empty "id" is treated as a tapped notification;
		// its JSON details are read from the "notidetails" extra.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				String id = b.getString("id");
				if (!TextUtils.isEmpty(id)) {
					initiateNotificationLaunching(b);
				}
			}
		}

		// The private-privacy dialog wins over the friends one when both flags are set; each
		// dialog clears its own flag, so the other is shown on a later launch.
		boolean spcf = MovtonPreferences.getPreferenceInstance(NorrinoMainActivity.this).showPrivacyFriends();
		boolean spcp = MovtonPreferences.getPreferenceInstance(NorrinoMainActivity.this).showPrivacyPrivate();

		if (spcp)
			showPrivacyChangeDialog(15);
		else if (spcf)
			showPrivacyChangeDialog(14);
	}

	/**
	 * Handles a notification tap that reaches the already running activity, with the same extras
	 * check as onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				String id = b.getString("id");
				if (!TextUtils.isEmpty(id)) {
					initiateNotificationLaunching(b);
				}
			}
		}
	}

	/**
	 * The offset is the width in pixels left of the content when the menu is open;
	 * onConfigurationChanged later overrides it with fixed values per orientation.
	 */
	private void initializeSlidingMenu(final int offset) {

		SlidingMenu sm = getSlidingMenu();
		setBehindContentView(R.layout.norrino_menu_frame);
		sm.setSlidingEnabled(true);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBehindOffset(offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);

	}

	/**
	 * Called by fragments to receive back-key and menu events; passing null stops forwarding.
	 */
	public void setOnBaseActivityListener(OnBaseActivityListener listener) {
		mListener = listener;
	}

	/**
	 * Bind views to variables of layout
	 */
	public void bindMyViews() {
		// Every view used by the listeners and the notification panel is looked up here, so this
		// must run after setContentView and before setListeners and initializeViews.
		topBar = (RelativeLayout) findViewById(R.id.topBar);
		norrino_menu = (ImageView) findViewById(R.id.norrino_menu);
		locator = (ImageView) findViewById(R.id.locator);
		container = (FrameLayout) findViewById(R.id.contentContainer);
		mMenuToggle = (FlipImageView) findViewById(R.id.toggle_left_menu);
		topBar = (RelativeLayout) findViewById(R.id.topBar);
		notificationList = (ListView) findViewById(R.id.notification_list);
		closeNotification = (ImageView) findViewById(R.id.close);
		notification = (LinearLayout) findViewById(R.id.notification);
		notificationCount = (TextView) findViewById(R.id.notification_count);
		notificationProgress = (ProgressBar) findViewById(R.id.notification_progress);
	}

	/**
	 * Register the buttons as Listener
	 */
	private void setListeners() {
		// The activity's onClick dispatches on view id for the menu toggle, the locator and the
		// notification bell.
		mMenuToggle.setOnClickListener(this);
		locator.setOnClickListener(this);
		getSlidingMenu().setOnCloseListener(this);
		getSlidingMenu().setOnOpenListener(this);
		norrino_menu.setOnClickListener(this);
		closeNotification.setClickable(true);

	}

	/**
	 * Initializes all Views of the activity
	 */
	private void initializeViews() {
		// initializeMenu starts a fragment transaction, so fm must already be assigned when this
		// runs.
		initializeMenu();
		dialog = new CustomAlertDialog(this, 1);
		mLoader = new FishLoader(NorrinoMainActivity.this, container);
		notificationAdapter = new NotificationsAdapter(this);
		notificationList.setAdapter(notificationAdapter);
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
		slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);

		// Every route that closes the notification panel plays slideUp, and this end callback
		// empties the adapter and hides the panel, so the next opening starts from an empty list.
		slideUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				notificationAdapter.setData(null);
				notificationAdapter.notifyDataSetChanged();
				notification.setVisibility(View.GONE);
			}
		});
		// A drag on the close handle moves the panel: with finger down at rawY 500 and a move to
		// 420, mDeltaY is -80 and the panel shifts up 80 px; release with mDeltaY <= 0 plays
		// slideUp, while a downward drag (say to 540, delta 40) leaves the panel unmoved and
		// release animates it back to 0 in 100 ms. Returning false lets the event pass on to other
		// handlers.
		closeNotification.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					mDownY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					if (mDeltaY <= 0) {
						notification.startAnimation(slideUp);
					} else {
						ViewPropertyAnimator.animate(notification).translationY(0).setDuration(100);
					}
					mDeltaY = 0;
					mDownY = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					mDeltaY = event.getRawY() - mDownY;
					if (mDeltaY < 0)
						ViewHelper.setTranslationY(notification, mDeltaY);
					break;

				default:
					break;
				}
				return false;
			}
		});
		// notificationClicked blocks a second tap from opening another item while the panel slides
		// away; onClick resets it each time the panel is reopened.
		notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!notificationClicked) {
					notificationClicked = true;

					NotificationsAdapter.NotificationListItemHolder holder = (NotificationsAdapter.NotificationListItemHolder) v.getTag();
					HashMap<String, String> detail = holder.getDetails();

					notificationType = holder.getType();
					notification.startAnimation(slideUp);
					switchToNotification(detail);

				}

			}
		});
	}

	/**
	 * Flattens the JSON in "notidetails" into a string map with optString, so non-string values
	 * become their text form, then closes the panel and routes like a tap on a list item.
	 * Malformed JSON is only printed and nothing opens.
	 */
	private void initiateNotificationLaunching(Bundle bundle){
		if (bundle.containsKey("notidetails")) {
			try {
				JSONObject obj = new JSONObject(bundle.getString("notidetails"));
				System.out.println(obj.toString());
				notificationType = UtilityFunctions.getNotificationType(obj.optString("type"));
				HashMap<String, String> detail = new HashMap<String, String>();
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					detail.put(key, obj.optString(key));
				}
				notification.startAnimation(slideUp);
				switchToNotification(detail);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Routes on notificationType: 0 opens a photo detail, 1 a message thread, 6 an event detail,
	 * 7, 10 and 11 a user profile, 14 and 15 a privacy dialog, and every other value a feed
	 * detail. Only the event and feed detail branches need a second request, because their
	 * fragments are shown empty and filled when the details arrive.
	 */
	private void switchToNotification(HashMap<String, String> detail) {
		switch (notificationType) {
		case 0:
			Fragment frag = new PhotoDetailFragment();
			Bundle b = new Bundle();
			b.putString("photoId", detail.get("itemid"));
			b.putInt("list_visible", -1);
			frag.setArguments(b);
			switchContent(frag, true, false,PhotoDetailFragment.class.getName());
			break;
		case 1:
			frag = new ComposeMessageFragment();
			b = new Bundle();
			b.putString("where", "detail");
			b.putString("msgid", detail.get("itemid"));
			frag.setArguments(b);
			switchContent(frag, true, false,ComposeMessageFragment.class.getName());
			break;
		// The event fragment and id are kept in fields because notificationDetailsHandler fills
		// this fragment only after the event list has been fetched and parsed.
		case 6:
			notifiedEventId = detail.get("itemid");
			eventfrag = new EventDetailFragment();
			b = new Bundle();
			b.putString("pastInvitedUpcoming", "1");
			eventfrag.setArguments(b);
			switchContent(eventfrag, true, false,EventDetailFragment.class.getName());
			getNotificationData(detail);
			break;
		case 7:
		case 10:
		case 11:
			frag = new FriendNonFriendProfileFragment();
			b = new Bundle();
			b.putString("uid", detail.get("uid"));
			frag.setArguments(b);
			switchContent(frag, true, false,FriendNonFriendProfileFragment.class.getName());
			break;
		case 14:
		case 15:
			showPrivacyChangeDialog(notificationType);
			break;
		default:
			// The fragment is added under its class name, which is how feedNotificationHandler
			// finds it when the reply comes back.
			frag = new FeedDetailFragment();
			b = new Bundle();
			b.putInt("where", 14);
			frag.setArguments(b);
			switchContent(frag, true, false, frag.getClass().getName());
			getNotificationData(detail);
			break;
		}

	}

	/**
	 * Posts the notification's itemid, type, msgid and notiid to the details endpoint; the reply
	 * goes to notificationDetailsHandler, which stops the loader started here.
	 */
	private void getNotificationData(HashMap<String, String> detail) {
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("user_token_id", new StringBody(MovtonPreferences.getPreferenceInstance(NorrinoMainActivity.this).getToken()));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
			mPartEntity.addPart("itemid", new StringBody(detail.get("itemid")));
			mPartEntity.addPart("type", new StringBody(detail.get("type")));
			mPartEntity.addPart("msgid", new StringBody(detail.get("msgid")));
			mPartEntity.addPart("notiid", new StringBody(detail.get("notiid")));
			// Starting the loader only when it is not already running avoids stacking a second
			// spinner over the same container.
			if (!mLoader.isLoaderRunning())
				mLoader.startLoader();
			
			postNetworkRequest  = new PostNetworkRequest( "https://api.backend.example/app/noti_details.php",
				 mPartEntity, NorrinoMainActivity.this, notificationDetailsHandler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		}

	}
	/**
	 * Clears the matching "show" preference before showing, so each privacy dialog appears once;
	 * type 14 clears the friends flag and any other value clears the private flag. The type
	 * doubles as the system notification id to cancel.
	 */
	private void showPrivacyChangeDialog(final int type) {
		CustomAlertDialog cad = new CustomAlertDialog(this, 1);
		if (type == 14)
			MovtonPreferences.getPreferenceInstance(this).setShowPrivacyFriends(false);
		else
			MovtonPreferences.getPreferenceInstance(this).setShowPrivacyPrivate(false);
		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		nm.cancel(type);
		cad.setTitle(getString(R.string.app_name));
		cad.setText(getString(type == 14 ? R.string.msg_privacy_change_friends_popup : R.string.msg_privacy_change_private_popup));
		cad.setCancelText(getString(type == 14 ? R.string.dismiss : R.string.view_guidelines));
		cad.setListener(new CustomListener() {
			
			@Override
			public void onOk(View v) {
			}
			
			// Only the private variant (15) opens the guidelines page in a browser before the
			// dialog closes; for 14 the cancel button just dismisses it.
			@Override
			public void onCancel(View v) {
				if (type == 15) {
					Intent i1 = new Intent(Intent.ACTION_VIEW);
					i1.setData(Uri.parse("http://www.backend.example/community-guidelines"));
					startActivity(i1);
				} 
				cad.dismissDialog();
			}
		});
		cad.showDialog();
	}
	/**
	 * Handles both the profile request and its WholeJsonParser, which is given this same handler
	 * and the tag list built here. 9000 caches the raw response to a file before parsing, 9001
	 * parses the last cached file instead, and 9002 refreshes the counts from the parsed data.
	 */
	Handler									userDetailsHandler	= new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			ArrayList<String> stringTags = new ArrayList<String>();
			stringTags.add("email");
			stringTags.add("userpic");
			stringTags.add("username");
			stringTags.add("fname");
			stringTags.add("lname");
			stringTags.add("gender");
			stringTags.add("bday");
			stringTags.add("bragpic");
			stringTags.add("coverpic");
			stringTags.add("status");
			stringTags.add("messagecount");
			stringTags.add("subscribercount");
			stringTags.add("friendcount");
			stringTags.add("friendrequestcount");
			stringTags.add("notificationcount");
			stringTags.add("fav_color");
			stringTags.add("fav_brands");
			stringTags.add("fav_fish");
			stringTags.add("fav_call");
			stringTags.add("radar");
			stringTags.add("radius");
			stringTags.add("24hrinvisible");
			stringTags.add("uid");
			stringTags.add("magazene_status");
			stringTags.add("about_me");
			stringTags.add("userpic");
			stringTags.add("userpic_big");
			JsonTag jsTag = new JsonTag(stringTags, null);
			wholeJsonParser = new WholeJsonParser(NorrinoMainActivity.this, jsTag, userDetailsHandler);
			if (result == 9000) {
				String response = msg.getData().getString("response");
				UtilityFunctions.writeToFile(NorrinoMainActivity.this, response);
				wholeJsonParser.execute(response);
			} else if (result == 9001) {
				wholeJsonParser.execute(UtilityFunctions.getDataFromFile(NorrinoMainActivity.this));
			} else if (result == 9002) {
				updateCounts();
			}

		}
	};

	/**
	 * Does nothing without a stored token, so no profile refresh runs before sign-in.
	 */
	private void getUserDetails() {
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (!TextUtils.isEmpty(MovtonPreferences.getPreferenceInstance(this).getToken())) {
			try {
				mPartEntity.addPart("token", new StringBody(MovtonPreferences.getPreferenceInstance(this).getToken()));
				mPartEntity.addPart("mobiletype", new StringBody("3"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			postNetwReq = new PostNetworkRequest("https://api.backend.example/app/getaboutme.php", mPartEntity, this, userDetailsHandler);
			postNetwReq.execute();
		}
	}

	/**
	 * Puts the first FeedFragment into the content container under currentFragTag without a
	 * back-stack entry, so it stays as the screen at the bottom of the stack.
	 */
	private void initializeHomeLayout() {

		if (mContent == null) {
			mContent = new FeedFragment();
		}
		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(R.id.contentContainer, mContent, currentFragTag);
		ft.commit();
	}
	
	
	
	/**
	 * Creates the side-menu fragment only once and places it in the menu frame; updateCounts later
	 * casts mMenu to MenuItemsFragment.
	 */
	public void initializeMenu() {
		if (mMenu == null) {
			mMenu = new MenuItemsFragment();
		}
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.menuContainer, mMenu);
		ft.commit();

	}

	/**
	 * Builds the arc menu over the content area; it starts invisible and fragments show it through
	 * setQuickLaunchVisibility. The overlay frame is hidden here.
	 */
	private void addQuickLaunchMenu() {

		contentContainerParent = (FrameLayout) findViewById(R.id.contentContainerParent);
		contentContainerOverlay = (FrameLayout) findViewById(R.id.contentContainerOverLay);
		contentContainerOverlay.setVisibility(View.GONE);
		quickLaunch = new ArcMenu(this, 104);
		// Items are spread over the arc from 220 to 320 degrees, a 100 degree span for six icons.
		quickLaunch.setStartEndAngles(220, 320);

		quickLaunch.setChildSize((int) getResources().getDimension(R.dimen.quick_launch_child_width));
		quickLaunch.setChildPadding((int) getResources().getDimension(R.dimen.quick_launch_child_padding));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		contentContainerParent.addView(quickLaunch, lp);
		quickLaunch.setVisibility(View.INVISIBLE);
		for (int i = 0; i < QUICK_LAUNCH_DRAWABLES.length; i++) {
			ImageView item = new ImageView(this);

			item.setImageResource(QUICK_LAUNCH_DRAWABLES[i]);
			// Copying i into a final local gives each listener its own position to switch on.
			final int position = i;
			quickLaunch.addItem(item, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (position) {
					case 0:
						Bundle b = new Bundle();
						Fragment frag = new ProfileFragment();
						frag.setArguments(b);
						switchContent(frag, true, false,frag.getClass().getName());
						break;
					case 1:
						dropAnchor();
						break;
					case 2:
						b = new Bundle();
						b.putString("where", "compose");
						b.putBoolean("add_members", true);
						ComposeMessageFragment cmf = new ComposeMessageFragment();
						cmf.setArguments(b);
						switchContent(cmf, true, false,ComposeMessageFragment.class.getName());
						break;
					// Saving a location needs a stored current location; when the preferences
					// return null the tap does nothing, as in dropAnchor.
					case 3:
						MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getBaseContext());
						double[] latLan = pref.getuserCurrentLocation();
						if (latLan != null) {
							frag = new SaveLocationFragment();
							switchContent(frag, true, false,SaveLocationFragment.class.getName());
						}

						break;
					// If the fragment under currentFragTag is already a feed, it opens its post
					// composer directly; otherwise a new feed with the "wallpost" flag replaces
					// the screen without a back-stack entry.
					case 4:

						Fragment fr = fm.findFragmentByTag(currentFragTag);
						if (fr instanceof FeedFragment) {
							((FeedFragment) fr).onCreatePost();
						} else {
							Fragment feedFrag = new FeedFragment();
							Bundle bundle = new Bundle();
							bundle.putBoolean("wallpost", true);
							feedFrag.setArguments(bundle);
							switchContent(feedFrag, false, false,FeedFragment.class.getName());
						}
						break;
					// Offers a gallery pick with a camera capture as an extra choice that writes
					// to a file from UtilityFunctions.getOutputMediaFile(1); the result arrives in
					// onActivityResult with request code 200.
					case 5:

						Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

						Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						Uri uri = Uri.fromFile(UtilityFunctions.getOutputMediaFile(1));
						takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						String pickTitle = "Select or take a new Picture";
						Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
						startActivityForResult(chooserIntent, 200);
						break;

					default:
						break;
					}
				}
			});
		}
	}

	public void setQuickLaunchVisibility(int visibility) {
		quickLaunch.setVisibility(visibility);
	}

	/**
	 * Hides the keyboard and loader, applies sliding and top-bar rules for the new tag, then
	 * replaces or adds the fragment. With the feed showing, switchContent(profile, true, false,
	 * ProfileFragment name) pushes the feed's name on both stacks and makes ProfileFragment the
	 * current tag, so back later finds the feed by that name.
	 */
	public void switchContent(final Fragment fragment, boolean addToBackStack, boolean add, String tag) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMenuToggle.getWindowToken(), 0);

		mLoader.stopLoader();
		
		setupFragment(tag);
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

		mContent = fragment;

		if (!add)
			ft.replace(R.id.contentContainer, mContent, tag);
		else
			ft.add(R.id.contentContainer, mContent, tag);

		// Both stacks get the outgoing tag, and only when addToBackStack is true; without it the
		// screen replaced is dropped from back navigation.
		if (addToBackStack) {
			fragmentsStack.pushOnStack(currentFragTag);
			ft.addToBackStack(currentFragTag);
		}
		currentFragTag = tag;
		ft.commit();
		// Closes the side menu if it is open, since this is also called from menu item taps.
		getSlidingMenu().showContent();
	}

	/**
	 * Reapplies sliding and top-bar visibility for a tag; called on every forward switch and every
	 * pop so these states follow the visible fragment.
	 */
	private void setupFragment(String tag) {
		if (slidingDisabledFragments.contains(tag)) {
			getSlidingMenu().setSlidingEnabled(false);
		} else {
			getSlidingMenu().setSlidingEnabled(true);
		}
		if (topBarInvisibleFragents.contains(tag))
			topBar.setVisibility(View.GONE);
		else {
			topBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The local receiver, media playback and the refresh runnable are all stopped here and
	 * restarted in onResume; isPaused makes popBackStack defer.
	 */
	@Override
	public void onPause() {

		super.onPause();
		gl.stopUpdates();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		MediaPlayerView.getInstance(this).pause();
		if (updateHandler != null && updateData != null)
			updateHandler.removeCallbacks(updateData);
		isPaused = true;
	}
	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	  
	}

	/**
	 * The first resume posts the refresh runnable at once; later resumes wait 6000 ms. A pop
	 * requested while paused runs here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		gl.startUpdates();
		updateCounts();
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("update_count_intent"));
		if (updateHandler == null) {
			updateHandler = new Handler();
			updateHandler.post(updateData);
		} else {
			updateHandler.postDelayed(updateData, 6000);
		}
		isPaused = false;

		if (isGoingToPop)
			popBackStack();
	}

	
	/**
	 * Sends "0" as the client timestamp when the local friends table is empty and the saved
	 * friend-list timestamp otherwise; nothing is sent without a token.
	 */
	private void getFriendList() {
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(NorrinoMainActivity.this);
		String token = pref.getToken();
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (!TextUtils.isEmpty(token)) {
			try {
				FriendsDatabase fdb = new FriendsDatabase(NorrinoMainActivity.this);
				String timestamp = "0";
				if (fdb.getFriendsNo() > 0) {
					timestamp = pref.getFriendListTimeStamp();
				}

				mPartEntity.addPart("user_token_id", new StringBody(token));
				mPartEntity.addPart("clienttimestamp", new StringBody(timestamp));
				mPartEntity.addPart("mobiletype", new StringBody("3"));
				postNetwReq = new PostNetworkRequest("https://api.backend.example/app/friendList.php", mPartEntity, NorrinoMainActivity.this, frndHandler);
				postNetwReq.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Only a 9000 reply is used; its FriendListParser is given `handler`, not this handler, so
	 * parse results are not handled here.
	 */
	Handler	frndHandler	= new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			if (result == 9000) {
				String response = msg.getData().getString("response");
				frndParser = new FriendListParser(NorrinoMainActivity.this, handler);
				frndParser.execute(response);
			}
		}

	};

	/**
	 * Confirms device-token registration: a reply whose "message" is "updateDeviceToken" marks the
	 * device registered on the server, so onCreate stops re-posting the token. A reply that is not
	 * JSON leaves jsobject null and is ignored.
	 */
	private Handler	handler	= new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;

			if (NorrinoMainActivity.this == null)
				return;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				JSONObject jsobject = null;
				try {
					jsobject = new JSONObject(response);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jsobject != null && jsobject.optString("message").contentEquals("updateDeviceToken")) {

					if (getBaseContext() != null)
						GCMRegistrar.setRegisteredOnServer(NorrinoMainActivity.this, true);
				}
			}

		}
	};

	/**
	 * Two-step image flow: code 200 takes the picked or captured image into CropActivity at a 1:1
	 * aspect, and code 309 delivers the cropped file path to a feed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == 200) {

				Uri selectedImage;
				// A capture written through EXTRA_OUTPUT may return no data Uri, so the file from
				// the same getOutputMediaFile(1) call used for the capture target is used instead.
				if (data != null && data.getData() != null)
					selectedImage = data.getData();
				else
					selectedImage = Uri.fromFile(UtilityFunctions.getOutputMediaFile(1));
				Intent intent = new Intent(this, CropActivity.class);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.setData(selectedImage);
				startActivityForResult(intent, 309);

			} else if (requestCode == 309) {
				Uri uri = data.getData();
				String path = uri.getPath();
				// An open feed gets the image attached to its post; otherwise a new feed carrying
				// the "path" argument replaces the screen without a back-stack entry.
				Fragment fr = fm.findFragmentByTag(currentFragTag);
				if (fr instanceof FeedFragment) {
					((FeedFragment) fr).attachImageToPost(path);
				} 
				else{
					Fragment feedFrag = new FeedFragment();
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					feedFrag.setArguments(bundle);
					switchContent(feedFrag, false, false,FeedFragment.class.getName());
				}
			}
		}
	}

	/*
	 * Main Activity will act as Parent Activity and will handle the back key press and will pass it to different fragments
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes first to the registered fragment listener. Off the feed with an empty fragment
		// back stack it returns to a new feed; otherwise it restores mContent, the screen state
		// and currentFragTag from the top of FragmentsStack and lets the default back handling
		// run.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mListener != null) {
				if (mListener.onBackPressed())
					return true;
			}
			
			if(!(mContent instanceof FeedFragment)  && fm.getBackStackEntryCount()==0) {
				Fragment frag = new FeedFragment();
				switchContent(frag, false, false,FeedFragment.class.getName());
				return true;
			}
			mLoader.stopLoader();
			String fragName = fragmentsStack.getTopFragName();
			if (fragName != null) {
				mContent = fm.findFragmentByTag(fragName);
				setupFragment(fragName);
				currentFragTag = fragName;
				fragmentsStack.popFromStack();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back navigation used after dialogs: returns to a new feed when nothing is on the fragment
	 * back stack and the feed is not showing, otherwise pops through popBackStack only when
	 * FragmentsStack has a name.
	 */
	public void poponbackpress()
	{
			if(!(mContent instanceof FeedFragment)  && fm.getBackStackEntryCount()==0) {
				Fragment frag = new FeedFragment();
				switchContent(frag, false, false,FeedFragment.class.getName());
			}else{
		
		String fragName = fragmentsStack.getTopFragName();
		if (fragName != null) {
			popBackStack();
		}
	}
		}
	
	/**
	 * Frees the shared image loader's memory cache when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().clearMemoryCache();
	}

	/**
	 * Sliding is re-enabled first because setupFragment may have disabled it for the current
	 * fragment; the toggle itself is posted 50 ms later.
	 */
	@Override
	public void toggle() {
		getSlidingMenu().setSlidingEnabled(true);
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				getSlidingMenu().toggle(true);
			}
		}, 50);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.toggle_left_menu:
			toggle();
			break;
		case R.id.close:
			notification.startAnimation(slideUp);
			break;
		// Opening the notification panel clears any translation left from a drag, resets the tap
		// guard and requests a fresh list for notificationHandler.
		case R.id.norrino_menu:
			// toggle to notifications
			ViewHelper.setTranslationY(notification, 0);
			notification.startAnimation(slideDown);
			notification.setVisibility(View.VISIBLE);
			notificationProgress.setVisibility(View.VISIBLE);
			notificationClicked = false;
			notificationProgress.setIndeterminate(true);
			MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				mPartEntity.addPart("user_token_id", new StringBody(MovtonPreferences.getPreferenceInstance(NorrinoMainActivity.this).getToken()));
				mPartEntity.addPart("mobiletype", new StringBody("3"));
				postNetworkRequest = new PostNetworkRequest("https://api.backend.example/app/notifications.php", mPartEntity, this, notificationHandler);
				postNetworkRequest.execute();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		// When an AboutMeFragment is present under its class name, the button is routed to its
		// onBack(2) instead of opening the map.
		case R.id.locator:
			if( fm.findFragmentByTag(AboutMeFragment.class.getName()) instanceof AboutMeFragment)
				((AboutMeFragment) fm.findFragmentByTag(AboutMeFragment.class.getName())).onBack(2);
			else
				onLocatorClick();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Pops every fragment back-stack entry, then shows the users map without a back-stack entry,
	 * so back from the map has no earlier screen to return to.
	 */
	public void onLocatorClick()
	{

		int count = fm.getBackStackEntryCount();
		clearBackStack(count);
		Fragment userMapFragment = new UsersMapFragment();
		switchContent(userMapFragment, false, false,UsersMapFragment.class.getName());
	}

	/**
	 * Replaces the offset set in onCreate with fixed pixel values, 200 in landscape and 100 in
	 * portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getSlidingMenu().setBehindOffset(200);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getSlidingMenu().setBehindOffset(100);
		}
	}

	/**
	 * Unflips the toggle icon, hides the keyboard and forwards the close to the current fragment
	 * listener.
	 */
	@Override
	public void onClose() {
		mMenuToggle.setFlipped(false);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMenuToggle.getWindowToken(), 0);
		if (mListener != null)
			mListener.onMenuClose();

	}

	/**
	 * Flips the toggle icon to match the open menu, hides the keyboard and tells the current
	 * fragment listener.
	 */
	@Override
	public void onOpen() {
		mMenuToggle.setFlipped(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMenuToggle.getWindowToken(), 0);
		if (mListener != null)
			mListener.OnMenuOpen();

	}

	/**
	 * Opens the anchor screen with a back-stack entry only when a current location is stored.
	 */
	private void dropAnchor() {
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(NorrinoMainActivity.this);
		double[] latLan = pref.getuserCurrentLocation();
		if (latLan != null) {
			Fragment frag = new DropAnchorFragment();
			switchContent(frag, true, false,DropAnchorFragment.class.getName());
		}
	}

	/**
	 * Refreshes the side-menu counters and the notification badge; called on resume, when the
	 * profile parser finishes and on each "update_count_intent" broadcast.
	 */
	public void updateCounts() {

		if (mMenu != null) {

			((MenuItemsFragment) mMenu).updateCounts();
		}
		updateNotificationCount();
	}

	
	public void updateNotificationCount() {
		ParsedData data = ParsedData.getInstance();
		// The badge is hidden when "notificationcount" is missing or exactly "0" and otherwise
		// shows the stored text.
		if (data.getStringData("notificationcount") != null && !data.getStringData("notificationcount").contentEquals("0")) {
			notificationCount.setVisibility(View.VISIBLE);
			notificationCount.setText(data.getStringData("notificationcount"));
		} else {
			notificationCount.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Registered for "update_count_intent" only between onResume and onPause, so broadcasts sent
	 * while paused are not received; onResume calls updateCounts anyway.
	 */
	private BroadcastReceiver	mBroadcastReceiver	= new BroadcastReceiver() {

														@Override
														public void onReceive(Context context, Intent intent) {
															updateCounts();
														}
													};

	public int getTopBarHeight() {
		return topBar.getHeight();
	}

	public void showNorrinoAlert(String text) {
		dialog = new CustomAlertDialog(this, 1);
		dialog.setTitle("Message");
		dialog.setText(text);
		dialog.setIcon(R.drawable.ic_norrino_alert);
		dialog.showDialog();
	}

	/**
	 * A negative iconResId sets no icon and 0 picks the default alert icon. The cancelable value
	 * equals isCancelable || !popBackStack: (false, true) gives a dialog that must be answered,
	 * (false, false) a cancelable one. Dismissing with popBackStack set navigates back.
	 */
	public void showNorrinoAlert(final String Message, String Title, int iconResId, final boolean isCancelable, final boolean popBackStack) {

		dialog = new CustomAlertDialog(this, 1);
		dialog.setTitle(Title);
		dialog.setText(Message);
		if (iconResId >= 0)
			dialog.setIcon(iconResId == 0 ? R.drawable.ic_norrino_alert : iconResId);
		dialog.setCancelable(isCancelable ? true : popBackStack ? false : true);
		dialog.setListener(new CustomListener() {

			@Override
			public void onOk(View v) {
			}

			@Override
			public void onCancel(View v) {
				dialog.dismissDialog();
				if (popBackStack)
					poponbackpress();
			}
		});

		dialog.showDialog();

	}

	/**
	 * Looks the code up in ERROR_CODES and shows "Unknown Error" for unmapped codes; a null code
	 * leaves the text unset.
	 */
	public void showNetworkAlert(String text) {
		dialog = new CustomAlertDialog(this, 1);
		if (text != null) {
			if (ERROR_CODES.get(text) != null)
				dialog.setText(ERROR_CODES.get(text));
			else
				dialog.setText("Unknown Error");
		}
		dialog.setTitle("Oops!!");
		dialog.setIcon(R.drawable.ic_server_error_alert);
		dialog.showDialog();
	}
	/**
	 * Same lookup as showNetworkAlert, but the dialog cannot be cancelled and dismissing it
	 * navigates back through poponbackpress.
	 */
	public void showNetworkAlertAndPop(String text) {
		dialog = new CustomAlertDialog(this, 1);
		if (text != null) {
			if (ERROR_CODES.get(text) != null)
				dialog.setText(ERROR_CODES.get(text));
			else
				dialog.setText("Unknown Error");
		}
		dialog.setTitle("Oops!!");
		dialog.setIcon(R.drawable.ic_server_error_alert);
		dialog.setCancelable(false);
		dialog.setListener(new CustomListener() {
			
			@Override
			public void onOk(View v) {
			}
			
			@Override
			public void onCancel(View v) {
				dialog.dismissDialog();
				poponbackpress();
			}
		});
		dialog.showDialog();
	}
	

	public void showMapButton() {
		UtilityFunctions.slideInRight(locator, null);
	}

	public void hideMapButton() {
		UtilityFunctions.slideOutRight(locator, null);
	}

	/**
	 * Pops count entries synchronously, taking one name off FragmentsStack for each while it has
	 * any, and leaves mContent at the fragment for the last name taken. currentFragTag and
	 * setupFragment are left to the switchContent that follows, as in onLocatorClick.
	 */
	public void clearBackStack(int count) {
		for (int i = 0; i < count; i++) {
			FragmentsStack fragStack = FragmentsStack.getStackInstance();
			String fragName = fragStack.getTopFragName();

			if (fragName != null) {
				mContent = fm.findFragmentByTag(fragName);
				fragStack.popFromStack();

			}
			getSupportFragmentManager().popBackStackImmediate();
		}

	}

	/**
	 * While paused only isGoingToPop is set and onResume repeats the call. The flag is cleared
	 * only when a name is taken from FragmentsStack, after the synchronous pop, and that name then
	 * becomes the current tag with its sliding and top-bar state.
	 */
	public void popBackStack() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMenuToggle.getWindowToken(), 0);
		mLoader.stopLoader();
		isGoingToPop = true;
		if (isPaused)
			return;
		getSupportFragmentManager().popBackStackImmediate();
		FragmentsStack fragStack = FragmentsStack.getStackInstance();
		String fragName = fragStack.getTopFragName();
		if (fragName != null) {
			mContent = fm.findFragmentByTag(fragName);
			setupFragment(fragName);
			currentFragTag = fragName;
			fragStack.popFromStack();
			isGoingToPop = false;
		}
	}

	/**
	 * Builds a model from each element of the "data" array, keeping the last one, and hands it to
	 * the feed detail fragment found by its class-name tag. A fragment that already has a model is
	 * left unchanged, and a missing or empty array leaves the fragment untouched.
	 */
	private void feedNotificationHandler(String response) {

		String jsString = response;
		FeedDataModel model = null;
		try {
			JSONArray jsArray = new JSONObject(jsString).optJSONArray("data");

			if (jsArray != null && jsArray.length() > 0) {
				for (int i = 0; i < jsArray.length(); i++) {
					JSONObject jsSubObjet = jsArray.optJSONObject(i);
					model = FeedsUtility.getFeedDataModel(jsSubObjet);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		FeedDetailFragment frag = (FeedDetailFragment) getSupportFragmentManager().findFragmentByTag(FeedDetailFragment.class.getName());
		if (frag != null && frag.getDataModel() == null && model != null) {

			frag.setDataModel(model);
			frag.initialize();
		}

	}
	/**
	 * Offers the location settings screen only when both the GPS and network providers report
	 * disabled; an exception from either check counts as disabled.
	 */
	@SuppressWarnings("unused")
	public void checkLocationEnabled() {
		LocationManager lm = null;
		boolean gps_enabled = false, network_enabled = false;
		if (lm == null)
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		if (!gps_enabled && !network_enabled) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("Enable Location Services");
			dialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					NorrinoMainActivity.this.startActivity(myIntent);
				}
			});
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {

				}
			});
			dialog.show();

		}
	}
}
