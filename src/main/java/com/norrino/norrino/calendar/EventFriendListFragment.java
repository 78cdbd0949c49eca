/*
 * Lists friends for one event and lets the user pick some of them, working in one of three modes
 * set by the remindInvite argument. In "remind" mode the event's friend list is fetched from the
 * server and passed from remindhandler to EventFriendListParser, which is given the same handler.
 * In the other modes friends come from the local FriendsDatabase. Row taps collect friend ids in
 * selected. The re_invite or done button either posts those ids to the server, whose reply
 * replaces invited, or just closes the screen. On destroy the resulting list goes back to the
 * target fragment through onActivityResult.
 */
package com.norrino.norrino.calendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.friends.Friend;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.parser.EventFriendListParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFriendListFragment extends BaseFragment implements
		NorrinoConstants, View.OnClickListener, MenuItemsFragment.BackStackInterface {

	private ListView list;
	ImageView emptyView;
	private TextView invite;
	TextView done;
	LinearLayout footer;
	EditText search;
	InviteFriendListAdapter inviteAdapter;
	EventFriendListAdapter remindAdapter;
	EventFriendListParser eventFriendListParser;
	PostNetworkRequest postNetworkRequest;
	private ProgressDialog dialog;
	private FriendsDatabase db;
	private JSONArray friends;
	private String eventid, pastinvited, remindInvite;
	/**
	 * Ids already invited. In the non-remind modes it is filled from the arguments, and after a
	 * successful re-invite it is replaced by the server's friend list.
	 */
	private ArrayList<String> invited = new ArrayList<String>();
	private TextView back;
	/**
	 * Set by fragmentPoppped; once it is true, onActivityCreated no longer binds views or starts
	 * loading.
	 */
	private boolean isPopped = false;
	/**
	 * Friend ids the user has ticked. In create mode it starts as a copy of the invited argument
	 * and is the list that onDestroy returns.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	Bundle b;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects eventid, pastInvitedUpcoming, remindInvite and owner in the arguments.
		// contentEquals is later called on each of these strings, so every one must be present.
		b = getArguments();
		eventid = b.getString("eventid");
		pastinvited = b.getString("pastInvitedUpcoming");
		remindInvite = b.getString("remindInvite");
		// Keeps this instance, including its selected and invited lists, across configuration
		// changes instead of recreating it.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = (View) inflater.inflate(R.layout.friend_list, container,
				false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isPopped) {
			MovtonPreferences.getPreferenceInstance(getActivity());
			bindMyViews();
			initializeMyViews();
		}
	}

	private void bindMyViews() {
		list = (ListView) getView().findViewById(R.id.list);
		emptyView = (ImageView) getView().findViewById(R.id.empty);
		invite = (TextView) getView().findViewById(R.id.re_invite);
		footer = (LinearLayout) getView().findViewById(
				R.id.details_footer);
		// The footer is made visible only for the owner ("1"). In remind mode it also needs
		// pastinvited other than "2", so owner "1", remind and pastinvited "2" leave it untouched.
		if (b.getString("owner").contentEquals("1")
				&& (!remindInvite.contentEquals("remind") || !pastinvited
						.contentEquals("2")))
			footer.setVisibility(View.VISIBLE);
		done = (TextView) getView().findViewById(R.id.done);
		search = (EditText) getView().findViewById(R.id.search);

	}

	private void initializeMyViews() {
		invite.setOnClickListener(this);
		done.setOnClickListener(this);
		// Remind mode loads the event's friends from the server. The loader started here is
		// stopped by remindhandler once parsing ends or the request fails.
		if (remindInvite.contentEquals("remind")) {
			remindAdapter = new EventFriendListAdapter(getActivity());
			list.setAdapter(remindAdapter);
			invite.setText(R.string.remind);
			MovtonPreferences pref = MovtonPreferences
					.getPreferenceInstance(getActivity());
			String token = pref.getToken();
			MultipartEntity mPartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				mPartEntity.addPart("user_token_id", new StringBody(token));
				mPartEntity.addPart("eventid", new StringBody(eventid));
				// mobiletype is sent as the fixed value "3".
				mPartEntity.addPart("mobiletype", new StringBody("3"));
				startLoader();
				postNetworkRequest = new PostNetworkRequest(
						"https://api-host.example/norrino/eventFriendList.php", mPartEntity, getActivity(),
						remindhandler);
				postNetworkRequest
						.execute(new Void[] {});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// If the form can't be encoded, no request is made, and the search and row-click
				// listeners below are never attached.
				return;
			}
		} else {
			// In create mode the ids passed in are pre-selected, so the user edits the earlier
			// choice. In invite mode they are only handed to the adapter.
			invited = b.getStringArrayList("invited");
			if (remindInvite.contentEquals("create")) {
				invite.setText(R.string.add_members);
				if (invited != null)
					selected.addAll(invited);
			} else
				invite.setText(R.string.invite);
			inviteAdapter = new InviteFriendListAdapter(getActivity(), invited,
					remindInvite);

			// Invite and create modes read every stored friend from the local database rather than
			// the network.
			FriendsDatabase db = new FriendsDatabase(getActivity());
			inviteAdapter.setData(db.getAllFrnds());
			list.setAdapter(inviteAdapter);
			list.setEmptyView(emptyView);

		}

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (remindInvite.contentEquals("remind"))
					remindAdapter.getFilter().filter(s);
				else
					inviteAdapter.getFilter().filter(s);
				// Done is visible only while the search box has text, e.g. typing "a" shows it and
				// clearing the box hides it again.
				if (s != null && s.length() > 0)
					done.setVisibility(View.VISIBLE);
				else
					done.setVisibility(View.GONE);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		list.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					final int position, long id) {
				// setSelected updates the adapter's own record as well as the visible tick. Invite
				// rows are keyed by friend id, remind rows by list position.
				if (remindInvite.contentEquals("invite")
						|| remindInvite.contentEquals("create")) {
					InviteFriendListAdapter.InviteListItemHolder holder = (InviteFriendListAdapter.InviteListItemHolder) v
							.getTag();
					// Rows with an empty friend id are ignored. Friends already invited open their
					// profile; any other row flips between selected and unselected.
					if (holder != null && !holder.frndId.contentEquals(""))
						if (!holder.isInvited) {
							if (holder.selected.getVisibility() == View.INVISIBLE) {
								if (selected == null)
									selected = new ArrayList<String>();
								holder.selected.setVisibility(View.VISIBLE);
								holder.background.setEnabled(true);
								selected.add(holder.frndId);
								inviteAdapter.setSelected(holder.frndId, true);
							} else {
								holder.selected.setVisibility(View.INVISIBLE);
								holder.background.setEnabled(false);
								selected.remove(holder.frndId);
								inviteAdapter.setSelected(holder.frndId, false);
							}
						} else {
							Fragment frag = new FriendNonFriendProfileFragment();
							// This local Bundle b hides the arguments field only inside this
							// block.
							Bundle b = new Bundle();
							b.putString("uid", holder.frndId);
							frag.setArguments(b);
							switchFragment(frag, true,
									FriendNonFriendProfileFragment.class
											.getName());
						}
				} else {
					EventFriendListAdapter.EventListItemHolder holder = (EventFriendListAdapter.EventListItemHolder) v
							.getTag();
					if (holder != null && !holder.frndId.contentEquals(""))
						if (b.getString("owner").contentEquals("1")
								&& !pastinvited.contentEquals("2")) {
							if (holder.selected.getVisibility() == View.INVISIBLE) {
								if (selected == null)
									selected = new ArrayList<String>();
								holder.selected.setVisibility(View.VISIBLE);
								holder.background.setEnabled(true);
								selected.add(holder.frndId);
								remindAdapter.setSelected(position, true);
							} else {
								holder.selected.setVisibility(View.INVISIBLE);
								holder.background.setEnabled(false);
								selected.remove(holder.frndId);
								remindAdapter.setSelected(position, false);
							}
						} else {
							Fragment frag = new FriendNonFriendProfileFragment();
							Bundle b = new Bundle();
							b.putString("uid", holder.frndId);
							frag.setArguments(b);
							switchFragment(frag, true,
									FriendNonFriendProfileFragment.class
											.getName());
						}
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re_invite:
		case R.id.done:
			// Hides the keyboard first, since done appears while a search is being typed.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			// Create mode sends nothing. It closes only when at least one friend is selected, so a
			// tap with none selected does nothing, and onDestroy returns selected.
			if (remindInvite.contentEquals("create")) {
				if (selected.size() > 0)
					removeFragment();
			} else {
				// Every other mode, remind included, posts the selected ids as a JSON array
				// string, e.g. ids 12 and 40 become ["12","40"] in friendid. With nothing selected
				// the screen simply closes.
				friends = new JSONArray();
				if (selected.size() > 0) {
					for (int i = 0; i < selected.size(); i++)
						friends.put(selected.get(i));
					MovtonPreferences pref = MovtonPreferences
							.getPreferenceInstance(getActivity());
					String token = pref.getToken();
					MultipartEntity mPartEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					try {
						mPartEntity.addPart("user_token_id",
								new StringBody(token));
						mPartEntity.addPart("eventid", new StringBody(eventid));
						mPartEntity.addPart("friendid", new StringBody(friends
								.toString()));
						startLoader();
						postNetworkRequest = new PostNetworkRequest(
								"https://api-host.example/norrino/reinviteEvent.php", mPartEntity,
								getActivity(), inviteMoreHandler);
						postNetworkRequest
								.execute(new Void[] {});
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else
					removeFragment();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Handles the re-invite reply: arg1 9000 carries the response body and 9001 shows an alert.
	 */
	Handler inviteMoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopLoader();
			msg.getData();
			int result = msg.arg1;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				try {
					JSONObject jsObject = new JSONObject(response);
					// Any message other than "error" counts as success. The friends array under
					// data replaces invited, or sets it to null when absent, and then the screen
					// closes.
					if (!jsObject.optString("message").contentEquals("error")) {
						JSONObject data = jsObject.optJSONObject("data");
						JSONArray array = data != null ? data.optJSONArray("friends") : null;

						ArrayList<String> frndid = null;
						if (array != null) {
							frndid = new ArrayList<String>();
							for (int i = 0; i < array.length(); i++)
								frndid.add(array.getString(i));
						}
						invited = frndid;
						removeFragment();
					} else {
						String message = jsObject.optString("error");
						showNetworkAlert(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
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
	 * Serves both stages of the remind load. Codes 9000 and 9001 follow the network request, while
	 * 9002 and 9003 carry a Friend list or an error code from the parser, which is given this
	 * handler.
	 */
	Handler remindhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int result = msg.arg1;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				// The loader keeps running through parsing; it is stopped only on 9001, 9002 or
				// 9003.
				eventFriendListParser = new EventFriendListParser(
						getActivity(), remindhandler);
				eventFriendListParser
						.execute(response);
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			case 9002:
				ArrayList<Friend> data = (ArrayList<Friend>) b.getSerializable("data");
				if (data != null) {
					remindAdapter.setData(data);
					remindAdapter.notifyDataSetChanged();
				}
				stopLoader();
				// The empty view is attached only after loading, so the placeholder isn't shown
				// while the list is still being fetched.
				list.setEmptyView(emptyView);
				break;
			case 9003:
				String code = b.getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
			}
		}
	};

	@Override
	public void onDestroyView() {
		// Cancels a request or parse that is still running when the view goes away.
		if (postNetworkRequest != null)
			postNetworkRequest.cancel(true);
		if (eventFriendListParser != null)
			eventFriendListParser.cancel(true);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Reports back with request code 333. Create mode returns selected and the other modes
		// return invited, which is null after a reply with no friends array.
		Intent intent = new Intent();
		if (remindInvite.contentEquals("create"))
			intent.putExtra("invited", selected);
		else
			intent.putExtra("invited", invited);
		if (getTargetFragment() != null)
			getTargetFragment().onActivityResult(333, Activity.RESULT_OK,
					intent);
		super.onDestroy();
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;

	}
}
