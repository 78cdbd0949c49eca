/*
 * Side-menu fragment that shows a list of app sections and a user-search box above it. Tapping a
 * row hides the keyboard, marks the row selected, empties both the FragmentManager back stack and
 * the shared FragmentsStack, and then asks the host NorrinoMainActivity to show the chosen screen;
 * two rows open web pages instead and the last row asks to confirm logout, which sends the stored
 * token to the server and is answered through handler. Searching posts the trimmed text and token,
 * hands the raw response to SearchSubscribeParser through searchHandler, and swaps the list's
 * adapter from the menu adapter to the results adapter. Cancel, or clearing the text, swaps the
 * menu adapter and its click listener back. The selected row survives recreation through the saved
 * instance state.
 */
package com.norrino.norrino.project;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.norrino.norrino.R;
import com.norrino.norrino.adapters.MyAdapter;
import com.norrino.norrino.album.AlbumsGridFragment;
import com.norrino.norrino.calendar.CalendarFragment;
import com.norrino.norrino.calendar.EventListFragment;
import com.norrino.norrino.cod.CodFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.feeds.FeedFragment;
import com.norrino.norrino.friends.Friend;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.friends.FriendRequestFragment;
import com.norrino.norrino.help.Help;
import com.norrino.norrino.invite.norrino.InviteToNorrinoFragment;
import com.norrino.norrino.maps.DistanceToolFragment;
import com.norrino.norrino.maps.DroppedAnchorFragment;
import com.norrino.norrino.maps.HotSpotParentFragment;
import com.norrino.norrino.maps.SavedGPRSLocationFragment;
import com.norrino.norrino.maps.UsersMapFragment;
import com.norrino.norrino.messages.MessageListFragment;
import com.norrino.norrino.parser.SearchSubscribeParser;
import com.norrino.norrino.settings.ProfileFragment;
import com.norrino.norrino.sharing.AppSharingFragment;
import com.norrino.norrino.trophy.TrophyParentFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.FragmentsStack;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemsFragment extends BaseFragment implements AdapterView.OnItemClickListener, NorrinoConstants,
		View.OnClickListener, TextWatcher {
	/**
	 * Menu adapter; it owns the highlighted-row state and is put back on the list whenever search
	 * results are dismissed.
	 */
	MyAdapter mAdapter;
	ListView list;
	/**
	 * Index of the highlighted menu row, saved under "selectedItem" and restored in
	 * onActivityCreated.
	 */
	int selectedItem;
	ProgressDialog logoutdialog;
	CustomAlertDialog dialog;
	/**
	 * Holds whichever request started last, logout or search, so onDestroyView can cancel only
	 * that one.
	 */
	PostNetworkRequest postNetworkRequest;
	PopupWindow popupWindow;
	private FragmentsStack fragmentStack;
	private BackStackInterface backStackInterface;
	InputMethodManager imm;
	private EditText searchEdt;
	private ImageView search, norrinoIcon, cancel;
	private SearchFrndAdapter searchAdapter;
	ArrayList<Friend> userdata;
	ProgressBar searchProgresss;
	SearchSubscribeParser searchParser;
	Fragment frag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MyAdapter(getActivity());
		fragmentStack = FragmentsStack.getStackInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.menu_layout, container, false);
		return root;
	}

	/**
	 * All view lookups are done here rather than in onCreateView, so getView() is already
	 * non-null; the saved selection is applied to mAdapter before the list is bound.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only a recreated fragment has a bundle; on a first launch selectedItem keeps its default
		// of 0, so the first row is highlighted.
		if (savedInstanceState != null) {
			selectedItem = savedInstanceState.getInt("selectedItem", 0);
		}

		searchAdapter = new SearchFrndAdapter(getActivity());

		searchEdt = (EditText) getView().findViewById(R.id.search_txt);
		search = (ImageView) getView().findViewById(R.id.search);
		norrinoIcon = (ImageView) getView().findViewById(R.id.norrino_img);
		cancel = (ImageView) getView().findViewById(R.id.cancel);
		searchProgresss = (ProgressBar) getView().findViewById(R.id.search_progress);
		norrinoIcon.setOnClickListener(this);
		search.setOnClickListener(this);
		cancel.setOnClickListener(this);
		searchEdt.addTextChangedListener(this);

		searchEdt.setImeActionLabel(getResources().getString(R.string.Search), KeyEvent.KEYCODE_ENTER);
		searchEdt.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Checking ACTION_DOWN makes one Enter press run one search instead of two (down
				// and up); returning true consumes the key so the field gets no Enter of its own.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					search();
					return true;
				}
				return false;
			}
		});

		mAdapter.setCurrentSelectedItem(selectedItem);
		list = (ListView) getView().findViewById(R.id.mListView);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}

	/**
	 * Pops cnt entries from both the shared FragmentsStack and the FragmentManager, one pair per
	 * pass, without telling the popped fragments; cnt of 0 or less does nothing.
	 */
	public void clearBackStack(final int cnt) {
		for (int i = 0; i < cnt;) {
			fragmentStack.popFromStack();

			getFragmentManager().popBackStackImmediate();
			i++;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
		imm.hideSoftInputFromWindow(searchEdt.getWindowToken(), 0);
		selectedItem = position;
		mAdapter.setCurrentSelectedItem(selectedItem);
		mAdapter.notifyDataSetChanged();
		// Pop the whole back stack, letting each popped fragment know
		int count = getFragmentManager().getBackStackEntryCount();
		for (int i = 0; i < count;) {
			String name = fragmentStack.popFromStack();
			final Fragment f = getFragmentManager().findFragmentByTag(name);
			if (f != null) {
				backStackInterface = (BackStackInterface) f;
				backStackInterface.fragmentPoppped();
			}
			getFragmentManager().popBackStackImmediate();
			i++;
		}

		// FragmentsStack may hold more names than the FragmentManager had entries; this drains
		// whatever is left so the new screen starts from an empty stack.
		for (int i = fragmentStack.getStackSize(); i > 0;) {
			fragmentStack.popFromStack();
			i--;
		}

		// Row order in MyAdapter must match these case numbers; a position with no case (20 and
		// up) only clears the stacks and shows nothing new.
		switch (position) {
			// Feeds
			case 0:
				Fragment frag = new FeedFragment();
				switchFragment(frag, FeedFragment.class.getName());
				break;
			case 1:
				frag = new UsersMapFragment();
				switchFragment(frag, UsersMapFragment.class.getName());
				break;
			case 2:
				frag = new ProfileFragment();
				switchFragment(frag, ProfileFragment.class.getName());
				break;
			case 3:
				frag = new MessageListFragment();
				switchFragment(frag, MessageListFragment.class.getName());
				break;
			case 4:
				frag = new CalendarFragment();

				switchFragment(frag, CalendarFragment.class.getName());
				break;
			case 5:
				frag = new CodFragment();
				switchFragment(frag, CodFragment.class.getName());
				break;
			case 6:
				frag = new EventListFragment();
				switchFragment(frag, EventListFragment.class.getName());
				break;
			case 7:
				frag = new FriendRequestFragment();
				switchFragment(frag, FriendRequestFragment.class.getName());
				break;
			case 8:
				frag = new AlbumsGridFragment();
				switchFragment(frag, AlbumsGridFragment.class.getName());
				break;
			case 9:
				frag = new DroppedAnchorFragment();
				switchFragment(frag, DroppedAnchorFragment.class.getName());
				break;
			case 10:
				frag = new SavedGPRSLocationFragment();
				switchFragment(frag, SavedGPRSLocationFragment.class.getName());
				break;
			case 11:
				frag = new TrophyParentFragment();
				switchFragment(frag, TrophyParentFragment.class.getName());
				break;
			case 12:
				frag = new DistanceToolFragment();
				switchFragment(frag, DistanceToolFragment.class.getName());
				break;
			case 13:
				frag = new HotSpotParentFragment();
				switchFragment(frag, HotSpotParentFragment.class.getName());
				break;
			case 14:
				// Rows 14 and 15 hand a fixed address to any app that can view it; the menu is
				// left in place and the stacks have already been emptied.
				Intent blogIntent = new Intent("android.intent.action.VIEW");
				blogIntent.setData(Uri.parse("http://www.fishingsite.example/blog"));
				startActivity(blogIntent);
				break;
			case 15:
				Intent webIntent = new Intent("android.intent.action.VIEW");
				webIntent.setData(Uri.parse("http://www.anglersite.example"));
				startActivity(webIntent);
				break;
			case 16:
				frag = new InviteToNorrinoFragment();
				switchFragment(frag, InviteToNorrinoFragment.class.getName());
				break;
			case 17:
				frag = new AppSharingFragment();
				switchFragment(frag, AppSharingFragment.class.getName());
				break;
			case 18:
				frag = new Help();
				switchFragment(frag, Help.class.getName());
				break;
			case 19:
				dialog = new CustomAlertDialog(getActivity(), 2);
				dialog.setTitle("Logout Confirmation");
				dialog.setText("Are you sure you want to logout ?");
				dialog.setIcon(R.drawable.ic_logout_alert);
				dialog.setListener(new CustomListener() {

					@Override
					public void onOk(View v) {
						dialog.dismissDialog();
						MultipartEntity mPartEntity;
						mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						try {
							String token = MovtonPreferences.getPreferenceInstance(getActivity()).getToken();
							mPartEntity.addPart("token", new StringBody(token));
							logoutdialog = new ProgressDialog(getActivity());
							logoutdialog.setMessage("loading");
							logoutdialog.setCancelable(false);
							logoutdialog.setCanceledOnTouchOutside(false);
							logoutdialog.show();
							postNetworkRequest = new PostNetworkRequest("https://backend.example/app/signout.php", mPartEntity,
									getActivity(), handler);
							postNetworkRequest.execute();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onCancel(View v) {

						dialog.dismissDialog();

					}
				});
				dialog.showDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing when the fragment is detached or hosted by another activity, so a late click
	 * cannot reach a null or foreign activity.
	 */
	private void switchFragment(final Fragment fragment, String tag) {
		if (getActivity() == null) {
			return;
		}

		if (getActivity() instanceof NorrinoMainActivity) {
			final NorrinoMainActivity mainActivity = (NorrinoMainActivity) getActivity();
			mainActivity.switchContent(fragment, false, false, tag);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedItem", selectedItem);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (postNetworkRequest != null) {
			postNetworkRequest.cancel(true);
		}
		if (searchParser != null) {
			searchParser.cancel(true);
		}
	}

	/**
	 * Receives the logout reply. It dismisses logoutdialog first, so it must only be reached after
	 * onOk has created and shown that dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int result = msg.arg1;
			logoutdialog.dismiss();

			switch (result) {
				// 9001 only shows the alert for that code; 9000 carries the server body under
				// "response".
				case 9001:
					showNetworkAlert("9001");
					break;
				case 9000:
					String response = msg.getData().getString("response");
					JSONObject jsObject = null;
					String message = null;
					// If the body is not valid JSON, message stays null and neither branch below
					// runs, so the user stays logged in with no alert.
					try {
						jsObject = new JSONObject(response);
						message = jsObject.optString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Only this exact text, ignoring case, logs out; a message of "error" shows
					// the body's "error" field instead, and any other message is ignored.
					if (message != null && message.equalsIgnoreCase("User successfully signed out")) {
						clearDataOnLogOut();
					} else if (message != null && message.contentEquals("error")) {
						message = jsObject.optString("error");
						showNetworkAlert(message);
					}
					break;
				default:
					break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		// Local lookup that shadows the imm field; both refer to the same system service.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
			case R.id.search:
				search();
				break;
			case R.id.norrino_img:
				enablePopupView("About Norrino",
						"Norrino Fishing,the ultimate way to connect with Friends and Anglers from around the world. Get out there and chase some colour.",
						R.drawable.ic_movtanalert_white);
				break;
			// Cancel rebinds the menu adapter and listener before clearing the text; the
			// afterTextChanged call that follows repeats the same rebinding.
			case R.id.cancel:
				list.setAdapter(mAdapter);

				list.setOnItemClickListener(this);
				searchEdt.setText("");

				imm.hideSoftInputFromWindow(searchEdt.getWindowToken(), 0);
				break;
			default:
				break;
		}

	}

	/**
	 * Input is trimmed, so a blank or space-only query sends nothing and leaves the list as it is.
	 * The query is encoded as UTF-8 while the token uses StringBody's default charset; the spinner
	 * stays on until searchHandler gets an outcome.
	 */
	private void search() {
		String str = searchEdt.getText().toString().trim();
		if (str.length() != 0) {
			imm.hideSoftInputFromWindow(searchEdt.getWindowToken(), 0);
			MultipartEntity mPartEntity;
			mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				String token = MovtonPreferences.getPreferenceInstance(getActivity()).getToken();
				mPartEntity.addPart("token", new StringBody(token));
				mPartEntity.addPart("str", new StringBody(str, Charset.forName("UTF-8")));
				searchProgresss.setVisibility(View.VISIBLE);
				searchProgresss.setIndeterminate(true);
				postNetworkRequest = new PostNetworkRequest("https://backend.example/app/searchuser.php", mPartEntity,
						getActivity(), searchHandler);
				postNetworkRequest.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Fragments named in FragmentsStack implement this so they are told just before the menu pops
	 * them off the back stack.
	 */
	public interface BackStackInterface {
		public void fragmentPoppped();
	}

	/**
	 * Redraws the menu rows, e.g. after a count changes; does nothing if called before onCreate
	 * has built the adapter.
	 */
	public void updateCounts() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a fresh CustomAlertDialog each time and stores it in the shared dialog field,
	 * replacing any logout dialog held there.
	 */
	private void enablePopupView(String titleStr, String descriptionStr, int drawable) {
		dialog = new CustomAlertDialog(getActivity(), 0);
		dialog.setIcon(drawable);
		dialog.setText(descriptionStr);
		dialog.setTitle(titleStr);
		dialog.showDialog();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {

			// 339 is the request code set on the profile screen opened from a search result.
			case 339:
				if (resultCode == Activity.RESULT_OK) {

					int addDelete = intent.getIntExtra("addDelete", -1);
					switch (addDelete) {
						default:
							break;
					}

				}
				break;
		}
	}

	/**
	 * Bound to the list only while real search results are shown; each row's tag holder supplies
	 * the user id passed to the profile screen as "uid".
	 */
	AdapterView.OnItemClickListener searchItemsCLickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
			SearchFrndAdapter.SearchListItemHolder holder = (SearchFrndAdapter.SearchListItemHolder) v.getTag();
			if (holder != null) {

				Fragment userfrag = new FriendNonFriendProfileFragment();
				Bundle b = new Bundle();
				b.putString("uid", holder.Id);
				userfrag.setArguments(b);
				userfrag.setTargetFragment(frag, 339);
				switchFragment(userfrag, FriendNonFriendProfileFragment.class.getName());

				imm.hideSoftInputFromWindow(searchEdt.getWindowToken(), 0);
			}
		}
	};
	/**
	 * Search replies arrive in two stages: 9000 brings the raw body, which goes to
	 * SearchSubscribeParser with this same handler, then 9002 brings the parsed list under "data".
	 * 9001 and 9003 end the search with an alert.
	 */
	Handler searchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle b = msg.getData();
			int result = msg.arg1;
			switch (result) {
				case 9001:
					showNetworkAlert("9001");
					searchProgresss.setVisibility(View.INVISIBLE);
					searchProgresss.setIndeterminate(false);
					break;
				case 9002:
					userdata = (ArrayList<Friend>) b.getSerializable("data");
					// An empty result is replaced by one placeholder Friend, and row clicks are
					// turned off so the placeholder cannot open a profile; a result of 3 users
					// keeps all 3 and enables searchItemsCLickListener.
					if (userdata.size() == 0) {

						Friend noUser = new Friend("No result found!!", "", "", "", "", "");
						userdata.add(noUser);
						list.setOnItemClickListener(null);
					} else {
						list.setOnItemClickListener(searchItemsCLickListener);
					}

					searchAdapter.setData(userdata);
					list.setAdapter(searchAdapter);

					searchProgresss.setVisibility(View.INVISIBLE);
					searchProgresss.setIndeterminate(false);
					break;
				case 9003:
					String code = msg.getData().getString("error");
					showNetworkAlert(code);
					searchProgresss.setVisibility(View.INVISIBLE);
					searchProgresss.setIndeterminate(false);

					break;
				case 9000:
					String response = msg.getData().getString("response");
					// A new parser replaces the field each time, so onDestroyView cancels only the
					// newest one.
					searchParser = new SearchSubscribeParser(getActivity(), searchHandler, "search");
					searchParser.execute(response);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Emptying the box by any means, typing or cancel, drops the search results and restores the
	 * menu and its click handling; non-empty text leaves the list alone until a search is run.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (searchEdt.getText().toString().length() == 0) {
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(this);
			imm.hideSoftInputFromWindow(searchEdt.getWindowToken(), 0);

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
