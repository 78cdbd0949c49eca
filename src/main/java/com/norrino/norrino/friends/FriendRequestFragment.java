/*
 * Shows the user's pending friend requests in a list and sends the selected ones to the server to
 * be accepted or rejected. On start it posts the user's token to the request-list endpoint;
 * handler passes the raw response to a parser and, on code 9002, binds a new
 * FriendRequestListAdapter that reads the list from the ParsedData singleton. Row clicks and the
 * select-all box keep the chosen ids in frndid, which the accept and reject buttons join into one
 * comma-separated field. After a successful accept or reject, changeListData drops those entries,
 * saves the shorter list and count back to ParsedData, and broadcasts the new count.
 */
package com.norrino.norrino.friends;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.AcceptRequestParser;
import com.norrino.norrino.parser.FriendRequestListParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * FriendRequestFragment shows the pending friend requests of the user and
 * lets him accept or reject the selected ones
 */

public class FriendRequestFragment extends BaseFragment implements
		NorrinoConstants, View.OnClickListener, MenuItemsFragment.BackStackInterface {

	private ProgressDialog dialog;
	private ParsedData data;
	private ArrayList<Friend> friends;
	private TextView accept;
	private TextView reject;
	private CheckBox selectAll;
	private ListView list;
	private ArrayList<String> frndid;
	private FriendRequestListAdapter adapter;
	private ImageView empty;
	private LinearLayout content;
	/**
	 * Ids of the checked rows, created on first selection; it is the only record of what accept
	 * and reject will send.
	 */
	private String acceptReject;
	PostNetworkRequest postNetworkRequest;
	AcceptRequestParser acceptParser;
	FriendRequestListParser frndRequestListParser;
	/**
	 * Set by fragmentPoppped; once true, onActivityCreated no longer finds the views or sends the
	 * list request again.
	 */
	private boolean isPopped=false;

	/**
	 * Follows the accept request through its result codes: 9000 hands the response to
	 * AcceptRequestParser together with this handler, 9002 prunes the accepted rows, and 9001 and
	 * 9003 show an alert; each case except 9000 closes the loader.
	 */
	Handler acceptHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			int result = msg.arg1;

			switch (result) {

			case 9000:
				String response = msg.getData().getString("response");
				acceptParser = new AcceptRequestParser(getActivity(),
						acceptHandler);
				acceptParser.execute(response);
				break;

			case 9001:
				showNetworkAlert("9001");

				stopLoader();
				break;

			case 9002:
				changeListData();
				stopLoader();

				break;
			case 9003:
				String code = b.getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
			}

		}
	};
	
	/**
	 * Reject has no parser: the JSON is read here, and any "message" other than "error" counts as
	 * success.
	 */
	Handler rejectHandler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {

				Bundle b = msg.getData();
	
				int result = msg.arg1;
				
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
						// On unparseable JSON, leaves the switch so the null object below is never
						// read.
						break;
					}
					if (!jsObject.optString("message").contentEquals("error")) {
						// sets the count to the requests left and tells the menu
						changeListData();
					}else{
						String message=jsObject.optString("error");
						showNetworkAlert(message);
					}
					stopLoader();
					break;
	
				case 9001:
					showNetworkAlert("9001");
	
					stopLoader();
					break;
	
				}
			
		}

	};

	/**
	 * Follows the list request: 9000 parses the response, and 9002 reads the parsed list from
	 * ParsedData and builds the adapter.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			int result = msg.arg1;
			switch (result) {

			case 9000:
				String response = msg.getData().getString("response");
				frndRequestListParser = new FriendRequestListParser(
						getActivity(), handler);
				frndRequestListParser.execute(response);

				break;

			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;

			case 9002:

				friends = data.getFriendRequestListData();
				adapter = new FriendRequestListAdapter(getActivity());
				list.setAdapter(adapter);
				stopLoader();
				// Set after the adapter, so the empty image appears only once loading has finished
				// and the list is empty.
				list.setEmptyView(empty);
				break;
			case 9003:
				String code = b.getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
			}

		}
	};


	/**
	 * changeListData() function of this class is used to reset the data of the
	 * listView again after accepting and rejecting the friends request from the
	 * user
	 */

	public void changeListData() {

		// walk backwards so removing an entry does not skip the next one
		for (int i = friends.size() - 1; i >= 0; i--) {
			// Example: ids [a,b,c] with frndid [a,c]; i=2 removes c, i=1 keeps b, i=0 removes a,
			// leaving [b] and a stored count of "1".
			for (int j = 0; j < frndid.size(); j++) {
				if (friends.get(i).getId().contentEquals(frndid.get(j))) {
					friends.remove(i);
					break;
				}
			}
		}
		// Cleared so the sent ids cannot be sent again with a later selection.
		frndid.clear();

		data.insertFriendRequestListData(friends);
		data.insertStringData("friendrequestcount",String.valueOf(friends.size()));
		// The new count is stored before the broadcast, so receivers can read it from ParsedData.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("update_count_intent"));
		// Rows are now unselected, so the select-all box must not stay checked.
		selectAll.setChecked(false);
		adapter.InitListViewData();
		adapter.notifyDataSetChanged();

	}

	// Override methods of the Class
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = ParsedData.getInstance();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.friend_request, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isPopped) {
			findMyViews();
			initializeMyViews();
		}
	}

	/**
	 * FindMyViews() function of this class is used to find the views
	 */

	private void findMyViews() {

		// The header holding accept, reject and select-all is inflated without a parent and added
		// to the list, so it scrolls with the rows.
		View header = LayoutInflater.from(getActivity()).inflate(
				R.layout.friend_request_header, null);
		accept = (TextView) header.findViewById(R.id.accept);
		reject = (TextView) header.findViewById(R.id.reject);
		selectAll = (CheckBox) header.findViewById(R.id.select_all);
		list = (ListView) getView().findViewById(R.id.frnds_request_list);
		content = (LinearLayout) getView().findViewById(R.id.content);
		empty = (ImageView) getView().findViewById(R.id.empty);
		// The header is added here, before handler sets the adapter, because older ListView
		// versions reject headers added after setAdapter.
		list.addHeaderView(header);

	}

	/**
	 * InitializeMyViews() This method is used to set the values to the various
	 * views present in the layout and to start out network request of fetching
	 * the friend requests of the user
	 */
	private void initializeMyViews() {
		accept.setOnClickListener(this);
		reject.setOnClickListener(this);
		selectAll.setOnClickListener(this);
		MovtonPreferences pref = MovtonPreferences
				.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			mPartEntity.addPart("user_token_id", new StringBody(token));
			// The endpoints get the fixed mobiletype value 3 as a string part.
			mPartEntity.addPart("mobiletype", new StringBody(3+""));
			// The loader is shown only once the parts are built; if encoding fails the method
			// returns before the click listener is set.
			startLoader();
			postNetworkRequest = new PostNetworkRequest(
					"https://server.example/norrino/friendRequestList.php",
					mPartEntity, getActivity(), handler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The row's holder, set by the adapter's getView, gives the checkbox and friend id
				// of the tapped row.
				FriendRequestListAdapter.RequestListItemHolder holder = (FriendRequestListAdapter.RequestListItemHolder) v
						.getTag();

				if (frndid == null) {
					frndid = new ArrayList<String>();
				}

				// The adapter makes the checkbox non-clickable, so this toggle is the only way a
				// single row changes state.
				if (holder.selected.isChecked()) {
					holder.selected.setChecked(false);
					for (int i = 0; i < frndid.size(); i++) {
						if (frndid.get(i).contentEquals(holder.frndId)) {
							frndid.remove(i);
							// Each id is added once per check, so removing the first match is
							// enough.
							return;
						}
					}
				} else {
					holder.selected.setChecked(true);
					frndid.add(holder.frndId);
				}

			}
		});
	}
	/**
	 * OnClick() function of this class is used to implement the onClick
	 * listener on the various views and then do the functionality depending
	 * upon the id of the click component
	 */

	@Override
	public void onClick(View v) {
		String friendsId = "";

		switch (v.getId()) {

		case R.id.accept:
			
			// Nothing is sent when no row is selected.
			if (frndid != null && frndid.size() != 0) {
				// Example: frndid [7,12,30] becomes "7,12,30".
				for (int i = 0; i < frndid.size(); i++) {
					if (i == 0) {
						friendsId = frndid.get(i);
					} else {
						friendsId = friendsId + "," + frndid.get(i);
					}
				}
				MovtonPreferences pref = MovtonPreferences
						.getPreferenceInstance(getActivity());
				String token = pref.getToken();
				MultipartEntity mPartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				try {
					mPartEntity.addPart("user_token_id", new StringBody(token));
					mPartEntity.addPart("friendid", new StringBody(friendsId));
					mPartEntity.addPart("mobiletype", new StringBody(3+""));
					startLoader();
					postNetworkRequest = new PostNetworkRequest(
							"https://server.example/norrino/friendAccept.php",
							mPartEntity, getActivity(), acceptHandler);
					postNetworkRequest.execute();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			break;

		case R.id.select_all:
			// Checking fills frndid with every id in friends and makes the adapter draw every row
			// checked; unchecking empties both.
			if (selectAll.isChecked()) {
				adapter.setAllCheck(true);
				if (frndid == null) {
					frndid = new ArrayList<String>();
				} else {
					frndid.clear();

				}
				for (int i = 0; i < friends.size(); i++) {
					frndid.add(friends.get(i).getId());
				}
			} else {
				frndid.clear();
				adapter.setAllCheck(false);
			}
			// Redraws the rows so the checkboxes match the new select-all state.
			adapter.notifyDataSetChanged();
			break;

		// Builds the same comma-joined friendid field as accept, but posts only the token and ids,
		// with no mobiletype, and answers to rejectHandler.
		case R.id.reject:

			if (frndid != null && frndid.size() != 0) {
				for (int i = 0; i < frndid.size(); i++) {
					if (i == 0) {
						friendsId = frndid.get(i);
					} else {
						friendsId = friendsId + "," + frndid.get(i);
					}
				}
				MovtonPreferences pref = MovtonPreferences
						.getPreferenceInstance(getActivity());
				String token = pref.getToken();
				MultipartEntity mPartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				try {
					mPartEntity.addPart("user_token_id", new StringBody(token));
					mPartEntity.addPart("friendid", new StringBody(friendsId));
					startLoader();
					postNetworkRequest = new PostNetworkRequest(
							"https://server.example/norrino/friendReject.php",
							mPartEntity, getActivity(), rejectHandler);
					postNetworkRequest.execute();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			break;

		}

	}

	@Override
	public void onDestroyView() {
		// Cancels the request and parsers so no result is handled after this view is gone.
		if (postNetworkRequest != null) {
			postNetworkRequest.cancel(true);
		}
		if (frndRequestListParser != null) {
			frndRequestListParser.cancel(true);
		}
		if (acceptParser != null) {
			acceptParser.cancel(true);
		}
		super.onDestroyView();
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}

}
