/*
 * Shows the comments and likes for one content item, selected by the "cid" entry of a string map
 * taken from the arguments or from a FeedDataModel, and lets the user post comments and set or
 * clear one of six like types. Each request runs through PostNetworkRequest. commentLikehandler
 * receives replies to posting a comment or a like, and commentLikeListHandler receives list pages.
 * Both pass the raw reply to a parser, which reports back through the same handler. Received pages
 * are merged into two ParceableSparseArray caches, which back a single adapter switched between
 * comment mode (type 0) and like mode (type 1). Buttons are detached while a request is pending
 * and reattached when its result arrives. A smiley PopupWindow sized from the measured keyboard
 * height can stand in for the soft keyboard.
 */
package com.norrino.norrino.likecomment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.norrino.R;
import com.norrino.norrino.cod.CodFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.parser.CommentLikeListParser;
import com.norrino.norrino.parser.CommentLikeParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.entity.mime.MultipartEntity;

public class CommentLikeFragment extends BaseFragment implements View.OnClickListener,
		NorrinoConstants, SmileyGridAdapter.KeyClickListener, MenuItemsFragment.BackStackInterface {

	private TextView likeUnlike;
	private TextView likeUnlikeList;
	private TextView commentList;
	private ImageView likeType;
	private LinearLayout footer;
	private LinearLayout detailHeader;
	private LinearLayout eventDetail;
	private RelativeLayout likeTypeBox;
	private PullToRefreshListView mPullRefreshListView;
	private ListView list;
	private TextView niceCatch;
	private TextView pfft;
	private TextView gotLucky;
	private TextView wow;
	private TextView thatsGold;
	private TextView lol;
	private LinearLayout smiley_type;
	private EditText comment;
	private Button post;
	private ImageView smiley;
	private View header;
	private View detailView;
	/**
	 * Shared string map for the item: "cid", "likecount", "commentcount" and "likestatus" are read
	 * from it, and the handlers write fresh counts and the like status back into it, so a map
	 * shared with a FeedDataModel sees the updates.
	 */
	private HashMap<String, String> Data;
	private boolean liked = false;
	/**
	 * Set by like() so the next like-list fetch replaces the cached likes instead of merging into
	 * them; setUpLists resets it after replacing.
	 */
	private boolean likechanged = false;
	private String likecount;
	private String commentcount;
	/**
	 * Cursor ids sent when a list is empty or being loaded for the first time.
	 */
	private String likeid = "0";
	private String commentid = "0";
	private String contentid;
	private TextView loadMore;
	private ImageView loc;
	private ParceableSparseArray likeListdata;
	private ParceableSparseArray commentListdata;
	private CommentLikeListAdapter adapter;
	private PopupWindow popupWindow;
	/**
	 * Which list is open: 0 comments, 1 likes, -1 none (set while the like-type box is expanded).
	 */
	private int listType = -1;
	/**
	 * Mode of the request awaiting a reply (0 comment, 1 like). The handlers and parsers read it,
	 * so it has to be set before the reply is handled.
	 */
	private int commentLike;
	private boolean isKeyBoardVisible = false;
	/**
	 * Starts at the keyboard_height dimension and is replaced by the measured keyboard height once
	 * the keyboard has been seen; it sizes both the smiley popup and its placeholder.
	 */
	private int keyBoardHeight;
	/**
	 * "1" or "0", toggled by the location button and sent with each comment.
	 */
	private String loc_status = "1";
	PostNetworkRequest postNetworkRequest;
	private int likestatus;
	CustomAlertDialog dialog;
	private FeedDataModel mModel;
	private boolean isPopped = false;
	private boolean isPublicFeed = false;
	CommentLikeParser commentLikeParser;
	CommentLikeListParser commentLikeListParser;
	String where;

	/**
	 * @see : handler is referred in CommentLikeParser and CommentLikeListParser
	 *      for redirect response after network call
	 * **/
	Handler commentLikehandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Replies to posting a comment or a like. A network success hands the raw text to
			// CommentLikeParser, whose own result comes back to this same handler as 9002 or 9003.
			// Listeners are reattached only on the final outcome, so they stay detached while
			// parsing runs.
			Bundle b = msg.getData();
			int result = msg.arg1;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				commentLikeParser = new CommentLikeParser(getActivity(),
						commentLikehandler, commentLike);
				commentLikeParser.execute(response);
				break;
			// network error
			case 9001:
				showNetworkAlert(String.valueOf(result));
				stopLoader();
				setListeners();
				break;
			// parsing response redirection from parser
			case 9002:
				// Like mode: the server count replaces the local one. New entries are merged by
				// key, so an entry with a key already present overwrites the old one.
				if (commentLike == 1) {
					likecount = b.getString("count");
					likeUnlikeList.setText(likecount);
					Data.put("likecount", likecount);
					Data.put("likestatus", String.valueOf(likestatus));
					ParceableSparseArray data = b
							.getParcelable("data");
					if (data != null) {
						if (likeListdata == null) {
							likeListdata = data;
						} else {
							for (int i = 0; i < data.size(); i++) {
								likeListdata.put(data.keyAt(i), data.valueAt(i));
							}
						}
					}
					// The adapter is refreshed only while it shows likes and the type box is
					// collapsed. Otherwise the list would be swapped under the expanded like-type
					// selector.
					if (adapter != null && adapter.getType() == 1
							&& likeTypeBox.getVisibility() != View.VISIBLE) {
						adapter.setData(likeListdata);
						adapter.setType(1);
						adapter.notifyDataSetChanged();
					}
				} else {
					// Comment mode: merged data is always shown in comment mode, which moves the
					// adapter to comments even if likes were on screen.
					commentcount = b.getString("count");
					commentList.setText(commentcount);
					Data.put("commentcount", commentcount);
					ParceableSparseArray data = (ParceableSparseArray) b
							.getParcelable("data");
					if (commentListdata == null) {
						commentListdata = data;
					} else {
						for (int i = 0; i < data.size(); i++) {
							commentListdata.put(data.keyAt(i),
									data.valueAt(i));
						}
					}
					if (adapter != null) {
						adapter.setData(commentListdata);
						adapter.setType(0);
						adapter.notifyDataSetChanged();
					}
				}
				setListeners();
				stopLoader();
				break;
			// parsing error redirection from parser
			case 9003:
				String code = b.getString("error");
				showNetworkAlert(code);
				setListeners();
				stopLoader();
				break;
			}

		}
	};
	/**
	 * @see : handler is referred in CommentLikeParser and CommentLikeListParser
	 *      for redirect response after network call
	 * **/
	Handler commentLikeListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Replies for list pages from the initial load, pull-to-refresh and load-more. The
			// refresh indicator is completed and pull-from-end is re-enabled before the switch, so
			// the indicator stops on success and on failure alike.
			Bundle b = msg.getData();
			int result = msg.arg1;
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			mPullRefreshListView.onRefreshComplete();
			switch (result) {
			// network success
			case 9000:
				String response = msg.getData().getString("response");
				commentLikeListParser = new CommentLikeListParser(
						getActivity(), commentLikeListHandler, commentLike);
				commentLikeListParser.execute(response);
				break;
			// network error
			case 9001:
				showNetworkAlert(String.valueOf(result));
				stopLoader();
				setListeners();
				break;
			// parsing response redirected from parser
			case 9002:
				// setUpLists must run before the count is updated: the "View previous" label it
				// builds uses the count from before this reply.
				setUpLists(b);
				// An empty count in the reply keeps the current count on screen and in Data.
				if (!TextUtils.isEmpty(b
						.getString("count"))) {
					if (commentLike == 1) {
						likecount = b
								.getString("count");
						likeUnlikeList.setText(likecount);
						Data.put("likecount", likecount);
					} else {
						commentcount = b
								.getString("count");
						commentList.setText(commentcount);
						Data.put("commentcount", commentcount);
					}
				}
				setListeners();
				stopLoader();
				break;
			// parsing error
			case 9003:
				String code = b.getString("error");
				showNetworkAlert(code);
				setListeners();
				stopLoader();
				break;
			}

		}
	};

	/**
	 * Merges a received list page into the cache for the mode in commentLike, updates the "View
	 * previous" label, and points the adapter at that cache.
	 */
	public void setUpLists(Bundle b) {

		if (commentLike == 1) {
			// Appending is used only when the likes were not invalidated by like(); after a like
			// or unlike the page fully replaces the cache. Keys are the parser's, so a repeated
			// key overwrites instead of duplicating.
			if (likeListdata != null && !likechanged) { // if User refreshes list
														// append older data in
														// the list
				ParceableSparseArray temp = b
						.getParcelable("data");
				for (int i = 0; i < temp.size(); i++) {
					likeListdata.put(temp.keyAt(i), temp.valueAt(i));
				}
			} else {
				likeListdata = b
						.getParcelable("data");
				likechanged = false;
			}
			// Remaining older likes = total minus cached. For example, likecount "12" with 10
			// cached shows "View previous 2 likes"; 0 or less hides the label.
			if (Integer.parseInt(likecount) - likeListdata.size() > 0) {
				loadMore.setVisibility(View.VISIBLE);
				loadMore.setText("View previous "
						+ (Integer.parseInt(likecount) - likeListdata.size())
						+ " likes");
			} else
				loadMore.setVisibility(View.GONE);
			// The comment box footer is hidden while likes are listed.
			footer.setVisibility(View.GONE);
			adapter.setData(likeListdata);
			adapter.setType(1);
			adapter.notifyDataSetChanged();
		} else {
			if (commentListdata == null) {
				commentListdata = b
						.getParcelable("data");
			} else {
				ParceableSparseArray temp = b
						.getParcelable("data");
				for (int i = 0; i < temp.size(); i++) {
					commentListdata.put(temp.keyAt(i), temp.valueAt(i));
				}
			}
			if (commentListdata != null) {
				// Same arithmetic for comments, e.g. commentcount "30" with 20 cached gives "View
				// previous 10 comments".
				if (Integer.parseInt(commentcount) - commentListdata.size() > 0) {
					loadMore.setVisibility(View.VISIBLE);
					loadMore.setText("View previous "
							+ (Integer.parseInt(commentcount) - commentListdata
									.size()) + " comments");
				} else
					loadMore.setVisibility(View.GONE);
			}
			// if comment is triggered from public feed hide commentbox
			if (!isPublicFeed)
				footer.setVisibility(View.VISIBLE);
			adapter.setData(commentListdata);
			adapter.setType(0);
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Picks the source of the item map. A model passed through setData before creation wins
		// over the "map" argument. A model's remembered open list also overrides "list_type".
		super.onCreate(savedInstanceState);
		isPopped = false;
		Bundle b = getArguments();
		if (mModel == null) {
			Data = (HashMap<String, String>) b.getSerializable("map");
		} else
			Data = mModel.getCommonData();
		where = b.getString("where");
		// The argument is read only while listType is still unset, so a list chosen earlier in
		// this instance is kept on re-creation without a model.
		if (listType < 0)
			listType = b.getInt("list_type", -1);

		if (mModel != null)
			listType = mModel.getOpendList();

		isPublicFeed = b.getBoolean("ispublic");
	}

	/**
	 * Must be called before onCreate for the model's map and open list to be used.
	 */
	public void setData(FeedDataModel mModel) {
		this.mModel = mModel;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.comment_like, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are rebuilt on first creation, or when no map is available. After fragmentPoppped,
		// the header and listeners are not rebuilt.
		if (!isPopped || Data == null) {
			header = LayoutInflater.from(getActivity()).inflate(
					R.layout.comment_like_header, null);
			// Clears a detail view left in the old header container, so addView in
			// initializeMyViews does not fail on a view that still has a parent.
			if (detailHeader != null)
				detailHeader.removeAllViews();
			bindMyViews();
			setListeners();
			initializeMyViews();
		}
	}

	private void bindMyViews() {

		// The header views live in the separately inflated header layout; the list, footer, input
		// row and smiley box belong to the fragment's own layout.
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(
				R.id.invited_frnds_list);
		mPullRefreshListView.setShowLoadingView(false);
		mPullRefreshListView.setLoadingBackground(getActivity().getResources()
				.getDrawable(R.drawable.texture_bg));
		list = mPullRefreshListView.getRefreshableView();
		likeUnlike = (TextView) header.findViewById(R.id.likeUnlike);
		likeUnlikeList = (TextView) header.findViewById(R.id.likeunlikelist);
		likeType = (ImageView) header.findViewById(R.id.liketype);
		commentList = (TextView) header.findViewById(R.id.comment_list);
		footer = (LinearLayout) getView().findViewById(R.id.commentsFooter);
		detailHeader = (LinearLayout) header.findViewById(R.id.headerContainer);

		// The keyboard is detected on the parent fragment's detail view when it has one, so the
		// measurement covers the whole visible screen; otherwise on this fragment's root.
		if (getParentFragment() != null
				&& getParentFragment().getView().findViewById(R.id.detail) != null)
			eventDetail = (LinearLayout) getParentFragment().getView()
					.findViewById(R.id.detail);
		else
			eventDetail = (LinearLayout) getView().findViewById(
					R.id.comment_like_root_view);

		loadMore = (TextView) header.findViewById(R.id.load_more);
		likeTypeBox = (RelativeLayout) header.findViewById(R.id.like_types);
		niceCatch = (TextView) header.findViewById(R.id.nice_catch);
		pfft = (TextView) header.findViewById(R.id.pfft);
		gotLucky = (TextView) header.findViewById(R.id.got_lucky);
		wow = (TextView) header.findViewById(R.id.wow);
		lol = (TextView) header.findViewById(R.id.lol);
		thatsGold = (TextView) header.findViewById(R.id.thats_gold);
		smiley_type = (LinearLayout) getView().findViewById(R.id.smiley_box);
		comment = (EditText) getView().findViewById(R.id.comment);
		post = (Button) getView().findViewById(R.id.post);
		smiley = (ImageView) getView().findViewById(R.id.smiley);
		loc = (ImageView) getView().findViewById(R.id.location);

	}

	/**
	 * @see :set All the listeners for the view
	 ***/
	private void setListeners() {
		// Re-attaches every button that setlistenersnull detaches. The handlers call it after each
		// request finishes, successful or not.
		likeUnlikeList.setOnClickListener(this);
		commentList.setOnClickListener(this);
		likeUnlike.setOnClickListener(this);
		likeType.setOnClickListener(this);
		lol.setOnClickListener(this);
		wow.setOnClickListener(this);
		thatsGold.setOnClickListener(this);
		pfft.setOnClickListener(this);
		niceCatch.setOnClickListener(this);
		gotLucky.setOnClickListener(this);
		loadMore.setOnClickListener(this);
		smiley.setOnClickListener(this);
		post.setOnClickListener(this);
		loc.setOnClickListener(this);
	}

	/**
	 *@see :set listeners on all menu buttons to null so that user can not again tap while processing repsonse from server as this functionality is 
	 *delivered just for the updation of that response,wait for it to be processed.
	 ***/
	private void setlistenersnull() {
		likeUnlike.setOnClickListener(null);
		likeUnlikeList.setOnClickListener(null);
		commentList.setOnClickListener(null);
		likeType.setOnClickListener(null);
		lol.setOnClickListener(null);
		wow.setOnClickListener(null);
		thatsGold.setOnClickListener(null);
		pfft.setOnClickListener(null);
		niceCatch.setOnClickListener(null);
		gotLucky.setOnClickListener(null);
		loadMore.setOnClickListener(null);
		smiley.setOnClickListener(null);
		post.setOnClickListener(null);
		loc.setOnClickListener(null);
	}

	private void initializeMyViews() {

		// Public feed items cannot be liked from here: the like button and type toggle are hidden,
		// and setUpLists and the list switch keep the comment footer hidden.
		if (isPublicFeed) {
			likeUnlike.setVisibility(View.GONE); // hide like button
			likeType.setVisibility(View.GONE); // hide like box
		}
		// if any header has been add for details of feed at top of comment view
		if (detailView != null) {
			detailHeader.addView(detailView);
		}
		// The header is added before setAdapter; ListView requires this order on older platform
		// versions.
		list.addHeaderView(header);
		keyBoardHeight = (int) getResources().getDimension(
				R.dimen.keyboard_height);
		// The adapter starts empty in mode -1 until a cached or fetched list is applied.
		adapter = new CommentLikeListAdapter(getActivity());
		adapter.setData(null);
		adapter.setType(-1);
		list.setAdapter(adapter);

		// get the id for which comments and likes are to be fetched
		contentid = Data.get("cid");

		commentcount = Data.get("commentcount");
		likecount = Data.get("likecount");
		// list_type 0 comment 1 like
		// if user open this view through comment mark first list of comments
		// open
		if (listType == 0) {
			likeUnlikeList.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_comment_like, 0, 0, 0);
			commentList
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_gray_comment_active_feed_final, 0, 0,
							0);
			// Cached comments, kept while this instance survives, are shown without a new request;
			// otherwise the first page is requested with timestamp "0" and the commentid cursor.
			if (commentListdata != null && commentListdata.size() != 0) {
				// if comment is triggered from public feed hide commentbox
				if (!isPublicFeed)
					footer.setVisibility(View.VISIBLE);
				adapter.setData(commentListdata);
				adapter.setType(0);
				adapter.notifyDataSetChanged();
			} else {
				setlistenersnull();
				startLoader();
				MultipartEntity mPartEntity = UtilityFunctions
						.getCommentLikeList(getActivity(), 0 + "", contentid,
								commentid, 1 + "", 0);
				postNetworkRequest = new PostNetworkRequest(
						"https://api.server.example/norrino/listComment.php", mPartEntity,
						getActivity(), commentLikeListHandler);
				postNetworkRequest.execute();
				// Setting the mode after execute() still works, because the reply is delivered
				// through the Handler only after this main-thread method returns.
				commentLike = 0;
			}

		}
		// if user open this view through like mark first list of likes open
		else if (listType == 1) {
			likeUnlikeList
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_gray_like_active_feed_final, 0, 0, 0);
			// Likes are fetched only when the count is above zero. With "0" the list stays empty
			// and no loader starts.
			if (Integer.parseInt(likecount) > 0) {
				// A like or unlike since the last fetch (likechanged) forces a new request,
				// because the cached likes no longer match the server.
				if (likeListdata != null && !likechanged
						&& likeListdata.size() != 0) {
					footer.setVisibility(View.GONE);
					adapter.setData(likeListdata);
					adapter.setType(1);
					adapter.notifyDataSetChanged();
				} else {
					setlistenersnull();
					startLoader();
					MultipartEntity mPartEntity = UtilityFunctions
							.getCommentLikeList(getActivity(), 0 + "",
									contentid, likeid, 1 + "",
									1);
					postNetworkRequest = new PostNetworkRequest(
							"https://api.server.example/norrino/listLike.php", mPartEntity,
							getActivity(), commentLikeListHandler);
					postNetworkRequest.execute();
					commentLike = 1;
				}
			}

		}

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Only pulls from the list end trigger a request; the handlers reset the
						// mode to PULL_FROM_END after each reply.
						PullToRefreshBase.Mode direction = mPullRefreshListView
								.getCurrentMode();
						if (direction == PullToRefreshBase.Mode.PULL_FROM_END) {
							MultipartEntity mPartEntity;
							// Pull-to-refresh passes "1" with the timestamp and id of the last
							// cached entry, or "0" and the stored cursor when the cache is empty.
							// Load-more instead passes "0" with the first entry.
							if (adapter.getType() == 0) {
								// With no cache yet (null), no request is sent for that mode.
								if (commentListdata != null) {
									if (commentListdata.size() > 0) {
										mPartEntity = UtilityFunctions
												.getCommentLikeList(
														getActivity(),
														commentListdata
																.valueAt(
																		commentListdata
																				.size() - 1)
																.get("timestamp"),
														contentid,
														commentListdata
																.valueAt(
																		commentListdata
																				.size() - 1)
																.get(
																		"commentid"),
														1 + "",
														0);
									} else {
										mPartEntity = UtilityFunctions
												.getCommentLikeList(
														getActivity(), 0 + "",
														contentid, commentid,
														1 + "",
														0);
									}
									startLoader();
									postNetworkRequest = new PostNetworkRequest(
											"https://api.server.example/norrino/listComment.php",
											mPartEntity, getActivity(),
											commentLikeListHandler);
									postNetworkRequest.execute();
									commentLike = 0;
								}
							}
							else if (adapter.getType() == 1) {
								if (likeListdata != null) {
									if (likeListdata.size() > 0) {
										mPartEntity = UtilityFunctions
												.getCommentLikeList(
														getActivity(),
														likeListdata
																.valueAt(
																		likeListdata
																				.size() - 1)
																.get("timestamp"),
														contentid,
														likeListdata
																.valueAt(
																		likeListdata
																				.size() - 1)
																.get("likeid"),
														1 + "",
														1);
									} else {
										mPartEntity = UtilityFunctions
												.getCommentLikeList(
														getActivity(), 0 + "",
														contentid, likeid,
														1 + "",
														1);
									}
									startLoader();
									postNetworkRequest = new PostNetworkRequest(
											"https://api.server.example/norrino/listLike.php",
											mPartEntity, getActivity(),
											commentLikeListHandler);
									postNetworkRequest.execute();
									commentLike = 1;

								}
							}
						}
					}
				});

		// Counts and like status come from the map. Any nonzero likestatus means a like of some
		// type is set.
		likeUnlikeList.setText(likecount);
		commentList.setText(commentcount);
		loc.setSelected(loc_status.contentEquals("1"));
		likestatus = Integer.parseInt(Data.get("likestatus"));
		likeUi(likestatus);
		if (likestatus != 0)
			liked = true;

		eventDetail.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					int previousHeightDiffrence = 0;

					@Override
					public void onGlobalLayout() {
						// Keyboard height = root view height minus the bottom of the visible
						// frame. For example, root 1920 and frame bottom 1120 give 800, which is
						// above 100, so the keyboard counts as visible and 800 becomes the popup
						// height.
						Rect r = new Rect();
						eventDetail.getWindowVisibleDisplayFrame(r);
						int screenHeight = eventDetail.getRootView()
								.getHeight();
						int heightDifference = screenHeight - r.bottom;
						// A drop of more than 50 pixels since the last layout, such as the
						// keyboard closing, dismisses the smiley popup.
						if (previousHeightDiffrence - heightDifference > 50) {
							if (popupWindow != null) {
								popupWindow.dismiss();

							}
						}

						previousHeightDiffrence = heightDifference;

						if (heightDifference > 100) {
							isKeyBoardVisible = true;
							keyBoardHeight = heightDifference;
						} else {
							isKeyBoardVisible = false;
						}
						// Runs on every layout pass, so the parent CodFragment always receives the
						// current keyboard or popup state.
						landscapeChange();
					}
				});
		// Focusing or tapping the text field closes the smiley popup so the keyboard can take its
		// place.
		comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && popupWindow != null && popupWindow.isShowing())
					popupWindow.dismiss();

			}
		});
		comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();

				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows count as list positions, so they are subtracted. With one header,
				// position 3 maps to comment index 2, and a long press on the header gives -1 and
				// is ignored.
				int index = position - list.getHeaderViewsCount();
				// Only comment text can be copied; long presses while likes are listed return
				// false and do nothing.
				if (listType != 1
						&& commentListdata != null
						&& index >= 0 && index < commentListdata.size()) {
					String text = (String) commentListdata.valueAt(
							index).get(
							"comment");
					if (!TextUtils.isEmpty(text)) {
						UtilityFunctions.showTextCopyDialog(getActivity(), text);
						return true;
					}
				}
				return false;

			}
		});
	}

	/**
	 * @see : when keyboard is open post button comes over the popup window ,on
	 *      landscape to set its bottomMargin need to send callback to the
	 *      parent CodFragment so that it can execute its landscape method
	 **/
	public void landscapeChange() {
		// Only a CodFragment parent is told about the keyboard; under any other parent this is a
		// no-op.
		if (getParentFragment() instanceof CodFragment) {
			((CodFragment) getParentFragment())
					.isKeyboardVisible(isKeyBoardVisible
							|| (popupWindow != null && popupWindow
									.isShowing()));
		}
	}

	/**
	 * Takes effect only if called before the views are initialized, since initializeMyViews is
	 * where the stored view is placed in the header.
	 */
	public void addHeader(View v) {
		if (v != null) {
			detailView = v;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			detailView.setLayoutParams(lp);
		}

	}

	/**
	 * @see : on tapping on smiely button make a popup window to take place of
	 *      the keyboard
	 **/
	private void enablePopUpView() {
		// Builds a fresh popup each time. The smiley pager is filled from smileyCodeMap in order,
		// and key taps come back through keyClickedIndex.
		View popUpView = LayoutInflater.from(getActivity()).inflate(
				R.layout.smiley_pop_up, null);
		ViewPager pager = (ViewPager) popUpView
				.findViewById(R.id.emoticons_pager);
		pager.setOffscreenPageLimit(3);
		final ImageView first = (ImageView) popUpView.findViewById(R.id.first);
		final ImageView second = (ImageView) popUpView
				.findViewById(R.id.second);

		ArrayList<SmileyGridAdapter.GridItem> smileys = new ArrayList<SmileyGridAdapter.GridItem>();
		for (int j = 0; j < smileyCodeMap.length; j++) {
			smileys.add(smileyCodeMap[j]);
		}
		SmileyPageAdapter pageAdapter = new SmileyPageAdapter(getActivity(),
				smileys, CommentLikeFragment.this,
				21);
		pager.setAdapter(pageAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only the first two pages move the orange page-indicator dot.
				if (position == 0) {
					first.setImageResource(R.drawable.ic_circle_orange_smiley);
					second.setImageResource(R.drawable.ic_circle_white_smiley);
				} else if (position == 1) {
					second.setImageResource(R.drawable.ic_circle_orange_smiley);
					first.setImageResource(R.drawable.ic_circle_white_smiley);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// When the keyboard is up, the popup covers it and no placeholder is needed. Otherwise
		// smiley_type is sized to keyBoardHeight, so the layout above lifts out of the popup's
		// way.
		if (isKeyBoardVisible)
			smiley_type.setVisibility(View.GONE);
		else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight);
			smiley_type.setLayoutParams(params);
			smiley_type.requestLayout();
			smiley_type.setVisibility(View.VISIBLE);
		}
		popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT,
				keyBoardHeight);

		// Dismissal from any path (toggle, text focus, list touch, keyboard change, menu,
		// rotation) hides the placeholder, restores the icon and updates the parent.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				landscapeChange();
				smiley_type.setVisibility(View.GONE);
				smiley.setImageResource(R.drawable.ic_haha_black);
			}
		});
		popupWindow.showAtLocation(list, Gravity.BOTTOM, 0, 0);
		landscapeChange();
		smiley.setImageResource(R.drawable.ic_haha_orange);
		// Any touch on the list closes the popup. Returning false lets the list still scroll and
		// handle clicks.
		list.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow.isShowing())
					popupWindow.dismiss();
				return false;
			}
		});
	}

	@Override
	public void keyClickedIndex(String index) {
		// Only the text before the first "." is appended, so an index of "x.y" adds "x". An index
		// with no "." is appended whole.
		StringTokenizer st = new StringTokenizer(index, ".");
		comment.append(st.nextToken());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// enable/disable location field in comment
		case R.id.location: {
			// Any value other than "0" switches location to off.
			if (loc_status.contentEquals("0")) {
				loc.setSelected(true);
				loc_status = "1";
			} else {
				loc.setSelected(false);
				loc_status = "0";
			}
			break;
		}
		case R.id.load_more: {
			// Load-more asks for entries older than the first cached one, passing its timestamp
			// and id with direction "0". With an empty cache the loader starts but no request is
			// sent.
			if (adapter.getType() == 0) {
				startLoader();
				if (commentListdata != null && commentListdata.size() > 0) {
					MultipartEntity mPartEntity = UtilityFunctions
							.getCommentLikeList(getActivity(), commentListdata
									.valueAt(0).get("timestamp"), contentid,
									commentListdata.valueAt(0).get(
													"commentid"),
									0 + "", 0);
					postNetworkRequest = new PostNetworkRequest(
							"https://api.server.example/norrino/listComment.php", mPartEntity,
							getActivity(), commentLikeListHandler);
					postNetworkRequest.execute();
					commentLike = 0;
				}
			} else if (adapter.getType() == 1) {
				startLoader();
				if (likeListdata != null && likeListdata.size() > 0) {
					MultipartEntity mPartEntity = UtilityFunctions
							.getCommentLikeList(getActivity(), likeListdata
									.valueAt(0).get("timestamp"), contentid,
									likeListdata.valueAt(0).get("likeid"),
									0 + "", 1);
					postNetworkRequest = new PostNetworkRequest(
							"https://api.server.example/norrino/listLike.php", mPartEntity,
							getActivity(), commentLikeListHandler);
					postNetworkRequest.execute();
					commentLike = 1;

				}
			}
			break;
		}
		// for displaying the list of Likes
		case R.id.likeunlikelist: {
			// Records likes as the open list on the model, so onCreate reopens it.
			if (mModel != null)
				mModel.setOpendList(1);
			listType = 1;
			likeUnlikeList
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_gray_like_active_feed_final, 0, 0, 0);
			commentList.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_comment_comment, 0, 0, 0);
			likeType.setImageResource(R.drawable.ic_black_down_arrow);
			likeTypeBox.setVisibility(View.GONE);
			commentLike = 1;
			// A refetch happens when there is no cache, an empty one, or one invalidated by a like
			// change; otherwise the cached likes and "View previous" count are shown at once.
			if (likeListdata == null || likechanged || likeListdata.size() == 0) {
				startLoader();
				setlistenersnull();
				MultipartEntity mPartEntity = UtilityFunctions
						.getCommentLikeList(getActivity(), 0 + "", contentid,
								likeid, 1 + "", 1);
				postNetworkRequest = new PostNetworkRequest(
						"https://api.server.example/norrino/listLike.php", mPartEntity, getActivity(),
						commentLikeListHandler);
				postNetworkRequest.execute();
			} else {
				if (Integer.parseInt(likecount) - likeListdata.size() > 0) {
					loadMore.setVisibility(View.VISIBLE);
					// The listener is set again here because loadMore may have been detached by
					// setlistenersnull.
					loadMore.setOnClickListener(this);
					loadMore.setText("View previous "
							+ (Integer.parseInt(likecount) - likeListdata
									.size()) + " likes");
				} else
					loadMore.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				adapter.setData(likeListdata);
				adapter.setType(1);
				adapter.notifyDataSetChanged();
			}
			break;
		}
		// for displaying the list of comments
		case R.id.comment_list: {
			if (mModel != null)
				mModel.setOpendList(0);
			listType = 0;
			likeUnlikeList.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_comment_like, 0, 0, 0);
			commentList
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_gray_comment_active_feed_final, 0, 0,
							0);
			likeType.setImageResource(R.drawable.ic_black_down_arrow);
			likeTypeBox.setVisibility(View.GONE);
			commentLike = 0;
			// Unlike likes, the comment cache has no invalidation flag: a non-empty cache is
			// always reused.
			if (commentListdata == null || commentListdata.size() == 0) {
				startLoader();
				setlistenersnull();
				MultipartEntity mPartEntity = UtilityFunctions
						.getCommentLikeList(getActivity(), 0 + "", contentid,
								commentid, 1 + "", 0);
				postNetworkRequest = new PostNetworkRequest(
						"https://api.server.example/norrino/listComment.php", mPartEntity,
						getActivity(), commentLikeListHandler);
				postNetworkRequest.execute();

			} else {
				if (Integer.parseInt(commentcount) - commentListdata.size() > 0) {
					loadMore.setVisibility(View.VISIBLE);
					loadMore.setOnClickListener(this);
					loadMore.setText("View previous "
							+ (Integer.parseInt(commentcount) - commentListdata
									.size()) + " comments");
				} else
					loadMore.setVisibility(View.GONE);
				// if comment is triggered from public feed hide commentbox
				if (!isPublicFeed)
					footer.setVisibility(View.VISIBLE);
				adapter.setData(commentListdata);
				adapter.setType(0);
				adapter.notifyDataSetChanged();
			}
			break;
		}
		// toggle like
		case R.id.likeUnlike: {
			// The main button toggles between the default type 1 and no like.
			if (!liked) {
				like(1);
				likeUi(1);
			} else {
				like(0);
				likeUi(0);
			}
			break;
		}
		// open type of like
		case R.id.liketype: {
			// Collapsing keeps the current adapter contents, and the list is redrawn when the
			// animation ends. Expanding empties the list, sets listType to -1 and disables
			// pull-to-refresh until the next list reply resets the mode.
			if (likeTypeBox.getVisibility() == View.VISIBLE) {
				likeType.setImageResource(R.drawable.ic_black_down_arrow);
				UtilityFunctions.collapseList(likeTypeBox, new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						adapter.notifyDataSetChanged();
					}
				});

			} else {
				likeUnlikeList.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_like_comment_like, 0, 0, 0);
				commentList.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_like_comment_comment, 0, 0, 0);
				likeType.setImageResource(R.drawable.ic_red_arrow_up_smiley);
				listType = -1;
				UtilityFunctions.expandList(likeTypeBox, adapter, null);
				if (adapter != null) {
					footer.setVisibility(View.GONE);
					adapter.setData(null);
					adapter.notifyDataSetChanged();
					loadMore.setVisibility(View.GONE);
					mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}

			}
			break;
		}
		// open smiley popup to attach with comment
		case R.id.smiley: {
			if (popupWindow != null) {
				if (popupWindow.isShowing())
					popupWindow.dismiss();
				else
					enablePopUpView();
			} else
				enablePopUpView();
			break;
		}
		// post a comment
		case R.id.post: {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			String text = comment.getText().toString();
			HashMap<String, Object> data = null;
			// These locals carry the last cached comment's timestamp and id, or "0" and "0" with
			// no comments, as the cursor sent with the new comment.
			String timestamp = "0", commentid = "0";

			if (text.length() != 0) {
				if (commentListdata != null && commentListdata.size() > 0) {
					data = (HashMap<String, Object>) commentListdata
							.valueAt(commentListdata.size() - 1);
				}

				if (data != null) {
					timestamp = (String) data.get("timestamp");
					commentid = (String) data.get("commentid");
				}

				startLoader();
				// The text field is cleared before the reply arrives.
				comment.setText("");
				MultipartEntity mPartEntity = UtilityFunctions
						.getCommentLike(getActivity(), timestamp, contentid,
								commentid, text, loc_status, 0);
				postNetworkRequest = new PostNetworkRequest(
						"https://api.server.example/norrino/comment.php", mPartEntity, getActivity(),
						commentLikehandler);
				postNetworkRequest.execute();
				commentLike = 0;
			} else {
				dialog = new CustomAlertDialog(getActivity(),
						1);
				dialog.setTitle("Message");
				dialog.setText("Empty Message");
				dialog.setIcon(R.drawable.ic_comment_notification_settings);
				dialog.showDialog();
			}
			// The keyboard is hidden whether the comment was sent or refused as empty.
			imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
			break;
		}
		// nice_catch label
		case R.id.nice_catch: {
			// Each label sends its own type (nice_catch 1, wow 2, lol 3, pfft 4, thats_gold 5,
			// got_lucky 6). Tapping the type already set sends 0 and removes the like.
			if (liked && likestatus == 1) {
				like(0);
				likeUi(0);
			} else {
				like(1);
				likeUi(1);
			}
			break;
		}
		// pfft label
		case R.id.pfft: {
			if (liked && likestatus == 4) {
				like(0);
				likeUi(0);
			} else {
				like(4);
				likeUi(4);
			}
			break;
		}
		// wow label
		case R.id.wow: {
			if (liked && likestatus == 2) {
				like(0);
				likeUi(0);
			} else {
				like(2);
				likeUi(2);
			}
			break;
		}
		// thats_gold label
		case R.id.thats_gold: {
			if (liked && likestatus == 5) {
				like(0);
				likeUi(0);
			} else {
				like(5);
				likeUi(5);
			}

			break;
		}
		// lol label
		case R.id.lol: {

			if (liked && likestatus == 3) {
				like(0);
				likeUi(0);
			} else {
				like(3);
				likeUi(3);
			}

			break;
		}
		// got_lucky label
		case R.id.got_lucky: {
			if (liked && likestatus == 6) {
				like(0);
				likeUi(0);
			} else {
				like(6);
				likeUi(6);
			}

			break;
		}

		}
	}

	/**
	 * Sends a like of the given type, with 0 meaning no like. The local state is updated right
	 * after sending, before the reply, and the reply then goes through commentLikehandler.
	 */
	private void like(int type) {
		HashMap<String, Object> data = null;
		String timestamp = "0";
		String likeid = "0";
		// Cursor: with likes cached and not currently liked, the newest cached like's timestamp
		// and id are sent. When already liked, the cache is cleared and "0" cursors are sent, so
		// the reply's data becomes the whole like list.
		if (likeListdata != null && likeListdata.size() > 0) {
			data = (HashMap<String, Object>) likeListdata.valueAt(likeListdata
					.size() - 1);
		}
		if (data != null) {
			if (liked) {
				likeListdata.clear();
			} else {
				timestamp = (String) data.get("timestamp");
				likeid = (String) data.get("likeid");
			}
		}

		startLoader();
		MultipartEntity mPartEntity = UtilityFunctions.getCommentLike(
				getActivity(), timestamp, contentid, likeid, type + "", "", 1);
		postNetworkRequest = new PostNetworkRequest("https://api.server.example/norrino/like.php",
				mPartEntity, getActivity(), commentLikehandler);
		postNetworkRequest.execute();
		commentLike = 1;
		setlistenersnull();
		likestatus = type;
		// Forces the next like-list fetch to replace the cache rather than merge into it.
		likechanged = true;
		if (type == 0)
			liked = false;
		else
			liked = true;

	}

	/**
	 * Draws the like state. Type 0 shows the default label on the main button and all six labels
	 * unhighlighted. Types 1 to 6 put that type's text and icon on the main button and highlight
	 * its matching label. Other values change nothing.
	 */
	private void likeUi(int type) {
		switch (type) {
		case 0: {
			likeUnlike.setText(R.string.nice_catch);
			likeUnlike.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_black_like_feed_final, 0, 0, 0);
			likeUnlike.setTextColor(getResources().getColor(R.color.black));
			wow.setTextColor(getResources().getColor(R.color.white));
			wow.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_wow_white, 0, 0, 0);
			niceCatch.setTextColor(getResources().getColor(R.color.white));
			niceCatch.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_white, 0, 0, 0);
			pfft.setTextColor(getResources().getColor(R.color.white));
			pfft.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_unlike_white, 0, 0, 0);
			gotLucky.setTextColor(getResources().getColor(R.color.white));
			gotLucky.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_got_lucky_white, 0, 0, 0);
			lol.setTextColor(getResources().getColor(R.color.white));
			lol.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_lol_white, 0, 0, 0);
			thatsGold.setTextColor(getResources().getColor(R.color.white));
			thatsGold.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_that_gold_white, 0, 0, 0);

			break;
		}

		case 1: {
			likeUnlike.setText(R.string.nice_catch);
			likeUnlike.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_orange, 0, 0, 0);
			likeUnlike.setTextColor(getResources().getColor(R.color.clicked_date));
			wow.setTextColor(getResources().getColor(R.color.white));
			wow.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_wow_white, 0, 0, 0);
			niceCatch.setTextColor(getResources().getColor(R.color.clicked_date));
			niceCatch.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_orange, 0, 0, 0);
			pfft.setTextColor(getResources().getColor(R.color.white));
			pfft.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_unlike_white, 0, 0, 0);
			gotLucky.setTextColor(getResources().getColor(R.color.white));
			gotLucky.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_got_lucky_white, 0, 0, 0);
			lol.setTextColor(getResources().getColor(R.color.white));
			lol.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_lol_white, 0, 0, 0);
			thatsGold.setTextColor(getResources().getColor(R.color.white));
			thatsGold.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_that_gold_white, 0, 0, 0);

			break;
		}

		case 2: {

			likeUnlike.setText(R.string.wow);
			likeUnlike.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_wow_orange, 0, 0, 0);
			likeUnlike.setTextColor(getResources().getColor(R.color.clicked_date));
			wow.setTextColor(getResources().getColor(R.color.clicked_date));
			wow.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_wow_orange, 0, 0, 0);
			niceCatch.setTextColor(getResources().getColor(R.color.white));
			niceCatch.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_white, 0, 0, 0);
			pfft.setTextColor(getResources().getColor(R.color.white));
			pfft.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_unlike_white, 0, 0, 0);
			gotLucky.setTextColor(getResources().getColor(R.color.white));
			gotLucky.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_got_lucky_white, 0, 0, 0);
			lol.setTextColor(getResources().getColor(R.color.white));
			lol.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_lol_white, 0, 0, 0);
			thatsGold.setTextColor(getResources().getColor(R.color.white));
			thatsGold.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_that_gold_white, 0, 0, 0);

			break;
		}
		case 3: {

			likeUnlike.setText(R.string.lol);
			likeUnlike.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_lol_orange, 0, 0, 0);
			likeUnlike.setTextColor(getResources().getColor(R.color.clicked_date));
			wow.setTextColor(getResources().getColor(R.color.white));
			wow.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_wow_white, 0, 0, 0);
			niceCatch.setTextColor(getResources().getColor(R.color.white));
			niceCatch.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_white, 0, 0, 0);
			pfft.setTextColor(getResources().getColor(R.color.white));
			pfft.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_unlike_white, 0, 0, 0);
			gotLucky.setTextColor(getResources().getColor(R.color.white));
			gotLucky.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_got_lucky_white, 0, 0, 0);
			lol.setTextColor(getResources().getColor(R.color.clicked_date));
			lol.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_lol_orange, 0, 0, 0);
			thatsGold.setTextColor(getResources().getColor(R.color.white));
			thatsGold.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_that_gold_white, 0, 0, 0);
			break;
		}
		case 4: {

			likeUnlike.setText(R.string.pfft);
			likeUnlike.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_unlike_orange, 0, 0, 0);
			likeUnlike.setTextColor(getResources().getColor(R.color.clicked_date));
			wow.setTextColor(getResources().getColor(R.color.white));
			wow.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_wow_white, 0, 0, 0);
			niceCatch.setTextColor(getResources().getColor(R.color.white));
			niceCatch.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_white, 0, 0, 0);
			pfft.setTextColor(getResources().getColor(R.color.clicked_date));
			pfft.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_unlike_orange, 0, 0, 0);
			gotLucky.setTextColor(getResources().getColor(R.color.white));
			gotLucky.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_got_lucky_white, 0, 0, 0);
			lol.setTextColor(getResources().getColor(R.color.white));
			lol.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_lol_white, 0, 0, 0);
			thatsGold.setTextColor(getResources().getColor(R.color.white));
			thatsGold.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_that_gold_white, 0, 0, 0);
			break;
		}
		case 5: {

			likeUnlike.setText(R.string.thats_gold);
			likeUnlike.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_thats_gold, 0, 0, 0);
			likeUnlike.setTextColor(getResources().getColor(R.color.clicked_date));
			wow.setTextColor(getResources().getColor(R.color.white));
			wow.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_wow_white, 0, 0, 0);
			niceCatch.setTextColor(getResources().getColor(R.color.white));
			niceCatch.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_white, 0, 0, 0);
			pfft.setTextColor(getResources().getColor(R.color.white));
			pfft.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_unlike_white, 0, 0, 0);
			gotLucky.setTextColor(getResources().getColor(R.color.white));
			gotLucky.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_got_lucky_white, 0, 0, 0);
			lol.setTextColor(getResources().getColor(R.color.white));
			lol.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_lol_white, 0, 0, 0);
			thatsGold.setTextColor(getResources().getColor(R.color.clicked_date));
			thatsGold.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_thats_gold, 0, 0, 0);
			break;
		}

		case 6: {
			likeUnlike.setText(R.string.got_lucky);
			likeUnlike.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_got_lucky_orange, 0, 0, 0);
			likeUnlike.setTextColor(getResources().getColor(R.color.clicked_date));
			wow.setTextColor(getResources().getColor(R.color.white));
			wow.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_wow_white, 0, 0, 0);
			niceCatch.setTextColor(getResources().getColor(R.color.white));
			niceCatch.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_like_white, 0, 0, 0);
			pfft.setTextColor(getResources().getColor(R.color.white));
			pfft.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_unlike_white, 0, 0, 0);
			gotLucky.setTextColor(getResources().getColor(R.color.clicked_date));
			gotLucky.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_got_lucky_orange, 0, 0, 0);
			lol.setTextColor(getResources().getColor(R.color.white));
			lol.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_lol_white, 0, 0, 0);
			thatsGold.setTextColor(getResources().getColor(R.color.white));
			thatsGold.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_that_gold_white, 0, 0, 0);
			break;
		}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations rebuild a visible popup, so it is recreated at the current
		// keyBoardHeight and width.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				enablePopUpView();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				enablePopUpView();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Pending parsers and the request held in postNetworkRequest, the most recent one, are
		// cancelled so their replies do not update views that no longer exist.
		super.onDestroyView();
		if (commentLikeParser != null && !commentLikeParser.isCancelled()) {
			commentLikeParser.cancel(true);
		}
		if (postNetworkRequest != null && !postNetworkRequest.isCancelled())
			postNetworkRequest.cancel(true);
		if (commentLikeListParser != null
				&& !commentLikeListParser.isCancelled()) {
			commentLikeListParser.cancel(true);
		}
		stopLoader();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The popup is attached to the window rather than the fragment's views, so it is closed
		// explicitly.
		if (popupWindow != null)
			popupWindow.dismiss();
	}

	@Override
	public void fragmentPoppped() {
		// Makes the next onActivityCreated skip rebuilding the header and listeners.
		isPopped = true;
	}

	@Override
	public void OnMenuOpen() {
		// Closes the smiley popup before the menu opens.
		if (popupWindow != null)
			popupWindow.dismiss();
		super.OnMenuOpen();
	}
}
