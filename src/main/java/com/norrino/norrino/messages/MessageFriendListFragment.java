/*
 * Lets the user pick friends for a message conversation, in a mode chosen by the "where" argument.
 * In "detail" mode it posts the message id to the server, passes the response to
 * MessageFriendListParser, and builds the list from the parsed recipients. The initiator sees
 * every stored friend and a footer for adding more, while anyone else sees only the recipients. In
 * any other mode it lists stored friends, with the ids passed in as "invited" preselected. Row
 * taps toggle ids in the shared selected list, and the re_invite or done buttons either hand that
 * list back to the target fragment ("compose") or post it to the server and return the reported
 * count.
 */
package com.norrino.norrino.messages;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.calendar.InviteFriendListAdapter;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.friends.Friend;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.parser.FriendListParser;
import com.norrino.norrino.parser.MessageFriendListParser;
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

public class MessageFriendListFragment extends BaseFragment implements
		View.OnClickListener, NorrinoConstants, MenuItemsFragment.BackStackInterface
{
	ImageView emptyView;
	private ListView list;
	EditText search;
	private TextView done, addFriends;
	Bundle b;
	private LinearLayout footer;

	// Cache
	ParsedData data;

	// Network
	FriendListParser frndListParser;
	MessageFriendListParser msgFrndListParser;
	PostNetworkRequest postNetworkRequest;

	// Adapters
	InviteFriendListAdapter adapter;

	// Fields
	String count, msgid, where;

	// Friends
	private ArrayList<Friend> frnds;
	/**
	 * invited holds ids that are passed in or parsed as current recipients, and it is given to the
	 * adapter. selected collects the ids ticked on this screen, and it is what onClick returns or
	 * posts.
	 */
	ArrayList<String> invited = new ArrayList<String>(), selected = new ArrayList<String>();

	/**
	 * Set by fragmentPoppped and cleared in onCreate. While it is true, onActivityCreated skips
	 * binding, listener setup and loading.
	 */
	private boolean isPopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		b = getArguments();
		data = ParsedData.getInstance();
		where = b.getString("where");
		isPopped = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.friend_list, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (!isPopped)
		{
			bindMyViews();
			setListeners();
			initializeMyViews();
		}
	}

	private void bindMyViews()
	{
		addFriends = (TextView) getView().findViewById(R.id.re_invite);
		footer = (LinearLayout) getView().findViewById(R.id.details_footer);
		list = (ListView) getView().findViewById(R.id.list);
		emptyView = (ImageView) getView().findViewById(R.id.empty);
		search = (EditText) getView().findViewById(R.id.search);
		done = (TextView) getView().findViewById(R.id.done);

	}

	private void setListeners()
	{
		addFriends.setOnClickListener(this);
		done.setOnClickListener(this);
	}

	private void initializeMyViews()
	{
		// In detail mode the list is filled later by handler, so adapter stays null until the
		// recipients arrive.
		if (where.contentEquals("detail"))
		{
			startLoader();
			// Kept in a field because onClick posts the same msgid again when adding friends.
			msgid = b.getString("msgid");
			MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
			String token = pref.getToken();
			try
			{
				mPartEntity.addPart("user_token_id", new StringBody(token));
				mPartEntity.addPart("mobiletype", new StringBody("3"));
				mPartEntity.addPart("msgid", new StringBody(msgid));
				startLoader();
				postNetworkRequest = new PostNetworkRequest("https://server.example/app/messageRecipient.php", mPartEntity,
						getActivity(), handler);
				postNetworkRequest.execute();
			} catch (UnsupportedEncodingException e)
			{
				// If a part cannot be encoded, no request is sent, and the item click and search
				// listeners below are never attached.
				e.printStackTrace();
				return;
			}
		} else
		{
			list.setEmptyView(emptyView);
			footer.setVisibility(View.VISIBLE);
			// invited may be null when the caller passes none. It goes to the adapter as is, and
			// selected is seeded only when it is present, so friends chosen earlier stay in the
			// returned list.
			invited = b.getStringArrayList("invited");
			adapter = new InviteFriendListAdapter(getActivity(), invited, "create");
			FriendsDatabase db = new FriendsDatabase(getActivity());
			adapter.setData(db.getAllFrnds());
			list.setAdapter(adapter);

			if (invited != null)
				selected.addAll(invited);
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long arg3)
			{
				// The holder set by InviteFriendListAdapter carries the friend id, an isInvited
				// flag, and the tick and background views used below.
				InviteFriendListAdapter.InviteListItemHolder holder = (InviteFriendListAdapter.InviteListItemHolder) v.getTag();
				// Rows with an empty friend id do nothing.
				if (!holder.frndId.contentEquals(""))
				{
					if (!holder.isInvited)
					{
						// The toggle direction follows the tick's current visibility. A hidden
						// tick adds the id to selected and to the adapter's selection, and a
						// visible tick removes it from both.
						if (holder.selected.getVisibility() == View.INVISIBLE)
						{
							holder.selected.setVisibility(View.VISIBLE);
							holder.background.setEnabled(true);
							adapter.setSelected(holder.frndId, true);
							if (selected == null)
								selected = new ArrayList<String>();
							selected.add(holder.frndId);
						} else
						{
							holder.selected.setVisibility(View.INVISIBLE);
							holder.background.setEnabled(false);
							adapter.setSelected(holder.frndId, false);
							selected.remove(holder.frndId);
						}
					} else
					{
						// Friends already in the conversation cannot be toggled. Tapping one opens
						// their profile, with their id passed as "uid".
						Fragment frag = new FriendNonFriendProfileFragment();
						Bundle b = new Bundle();
						b.putString("uid", holder.frndId);
						frag.setArguments(b);
						switchFragment(frag, true, FriendNonFriendProfileFragment.class.getName());

					}

				}
			}
		});

		search.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// adapter is null in detail mode until loading finishes, so filtering is skipped
				// until then.
				if (adapter != null)
					adapter.getFilter().filter(s);
				// The done button is shown only while the search box has text.
				if (s != null && s.length() > 0)
				{
					done.setVisibility(View.VISIBLE);
				} else
				{
					done.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

	}

	/**
	 * Handles the add-members post sent from onClick. On 9000 the JSON "message" field decides the
	 * outcome: "addfriendtomessage" sends the returned count to the target fragment with request
	 * code 4 and closes this fragment, and "error" shows the server's "error" text. If the
	 * response does not parse, jsObject stays null and nothing else happens.
	 */
	Handler inviteHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int result = msg.arg1;
			// The loader is stopped first, whatever the result code.
			stopLoader();
			switch (result)
			{
			case 9000:

				String response = msg.getData().getString("response");

				JSONObject jsObject = null;
				try
				{
					jsObject = new JSONObject(response);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				if (jsObject != null)
				{

					String message = jsObject.optString("message");
					String count = jsObject.optString("count");

					if (message.contentEquals("addfriendtomessage"))
					{
						Intent i = new Intent();
						i.putExtra("count", count);
						getTargetFragment().onActivityResult(4, Activity.RESULT_OK, i);
						removeFragment();
					} else if (message.contentEquals("error"))
					{
						message = jsObject.optString("error");
						showNetworkAlert(message);
					}
				}
				break;
			case 9001:
				showNetworkAlert("9001");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Drives the detail-mode load in two steps. The 9000 response string is handed to
	 * MessageFriendListParser along with this same handler. Case 9002 reads a serialized friend
	 * list under "data" and an "initiator" uid from the bundle, and case 9003 reads an "error"
	 * string.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int result = msg.arg1;
			Bundle b = msg.getData();
			switch (result)
			{
			case 9000:
				String response = msg.getData().getString("response");
				msgFrndListParser = new MessageFriendListParser(getActivity(), handler);
				// The loader keeps running here because parsing is still pending, and it stops
				// only in the 9001, 9002 and 9003 cases.
				msgFrndListParser.execute(response);
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			case 9002:
				String initiator = b.getString("initiator");
				frnds = (ArrayList<Friend>) b.getSerializable("data");
				if (frnds != null)
				{
					// Each parsed recipient id is appended to invited, so the adapter receives the
					// current members as invited ids.
					for (int i = 0; i < frnds.size(); i++)
						invited.add(frnds.get(i).getId());
				}
				// Only the initiator, matched against the cached "uid", gets the footer and the
				// full stored friend list to add from. Everyone else sees just the recipients,
				// with the footer hidden.
				adapter = new InviteFriendListAdapter(getActivity(), invited, "invite");
				// Check for ownership
				if (initiator.contentEquals(data.getStringData("uid")))
				{
					footer.setVisibility(View.VISIBLE);
					addFriends.setText("Add members to conversation");
					FriendsDatabase db = new FriendsDatabase(getActivity());
					adapter.setData(db.getAllFrnds());
				} else
				{
					footer.setVisibility(View.GONE);
					if (frnds != null)
						adapter.setData(frnds);
				}
				list.setAdapter(adapter);
				stopLoader();
				// The empty view is attached only once loading ends, so the placeholder does not
				// show while the request is pending.
				list.setEmptyView(emptyView);
				break;
			case 9003:
				String code = b.getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.re_invite:
		case R.id.done:
			// Compose mode does no network call: it returns selected under "invited" with request
			// code 4 and closes.
			if (where.contentEquals("compose"))
			{
				Intent i = new Intent();
				i.putStringArrayListExtra("invited", selected);
				getTargetFragment().onActivityResult(4, Activity.RESULT_OK, i);
				removeFragment();
			} else
			{
				// The ids are sent as one JSON array string in "friendid". For example, selected
				// ["12", "40"] becomes ["12","40"]. An empty selection just closes the fragment,
				// and a null one does nothing.
				JSONArray jsArray = null;
				if (selected != null)
				{
					if (selected.size() > 0)
					{

						for (int i = 0; i < selected.size(); i++)
						{
							if (jsArray == null)
								jsArray = new JSONArray();
							jsArray.put(selected.get(i));
						}

						MovtonPreferences pref = MovtonPreferences
								.getPreferenceInstance(getActivity());
						String token = pref.getToken();
						MultipartEntity mPartEntity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						try
						{
							mPartEntity.addPart("user_token_id", new StringBody(token));
							mPartEntity.addPart("msgid", new StringBody(msgid));
							mPartEntity.addPart("friendid", new StringBody(jsArray.toString()));
							startLoader();
							postNetworkRequest = new PostNetworkRequest("https://server.example/app/addfriendtomessage.php", mPartEntity,
									getActivity(), inviteHandler);
							postNetworkRequest.execute();
						} catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}

					} else
					{
						removeFragment();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void fragmentPoppped()
	{
		isPopped = true;
	}

	@Override
	public void onDestroyView()
	{
		// Cancels any request or parser still running when the view is torn down.
		if (postNetworkRequest != null)
			postNetworkRequest.cancel(true);

		if (msgFrndListParser != null)
			msgFrndListParser.cancel(true);

		if (frndListParser != null)
			frndListParser.cancel(true);

		super.onDestroyView();
	}
}
