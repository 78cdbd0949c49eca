/*
 * Lets the user choose friends to tag on a photo, posts that choice to the server and hands it
 * back to the target fragment. The friend list comes from the local friends database, with the ids
 * passed in the "tagged" argument marked at the start. Tapping a row adds or removes its id in
 * `selected` and in the adapter, and the search box filters the adapter. Either footer button
 * joins the ids with commas and sends them in a multipart POST. The handler passes the raw
 * response to TagDataParser; on success it returns `selected` through onActivityResult with
 * request code 306 and pops the fragment.
 */
package com.norrino.norrino.album;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.parser.TagDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class AddFriendToPhotoFragment extends BaseFragment implements NorrinoConstants,
		View.OnClickListener, MenuItemsFragment.BackStackInterface {
	LinearLayout footer;
	private ListView list;
	ImageView emptyView;
	private TextView done, invite;
	Bundle args;
	EditText search;
	private InviteFriendListAdapter adapter;
	/**
	 * Ids already tagged when the screen opens; replaced by the "tagged" argument, which may be
	 * null when that key is absent.
	 */
	private ArrayList<String> invited = new ArrayList<String>();
	/**
	 * The current choice: it is sent to the server and returned to the caller, and starts as a
	 * copy of the pre-tagged ids.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	private FriendsDatabase db;
	TagDataParser tagParser;
	PostNetworkRequest postNetworkRequest;
	private ProgressDialog dialog;
	/**
	 * Set by fragmentPoppped; onActivityCreated skips all setup once it is true.
	 */
	private boolean isPopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		args = this.getArguments();
		// A retained instance keeps `selected`, `args` and the pending tasks when the activity is
		// recreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.friend_list, container,
				false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Skipping setup after a pop also stops selected.addAll from adding the pre-tagged ids a
		// second time.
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
		done = (TextView) getView().findViewById(R.id.done);
		search = (EditText) getView().findViewById(R.id.search);
		footer = (LinearLayout) getView().findViewById(R.id.details_footer);
	}

	private void initializeMyViews() {
		footer.setVisibility(View.VISIBLE);
		done.setOnClickListener(this);
		invite.setOnClickListener(this);
		// Both footer buttons carry the "done" label and lead to sendTags in onClick.
		invite.setText(R.string.done);
		invited = args.getStringArrayList("tagged");
		// The adapter gets the pre-tagged ids and the mode string "create", then the full friend
		// list from the database.
		adapter = new InviteFriendListAdapter(getActivity(), invited, "create");
		FriendsDatabase db = new FriendsDatabase(getActivity());
		adapter.setData(db.getAllFrnds());
		list.setAdapter(adapter);
		list.setEmptyView(emptyView);
		if (invited != null) {
			selected.addAll(invited);
		}
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke refilters the list; the done button shows only while the query is
				// non-empty.
				adapter.getFilter().filter(s);
				if (s != null && s.length() > 0) {
					done.setVisibility(View.VISIBLE);
				} else {
					done.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				InviteFriendListAdapter.InviteListItemHolder holder = (InviteFriendListAdapter.InviteListItemHolder) v.getTag();
				if (holder != null) {
					// Rows whose friend id is empty are ignored.
					if (!holder.frndId.contentEquals("")) {
						// The tick's visibility holds the row's state: tapping the same row twice
						// adds its id and then removes it again.
						if (holder.selected.getVisibility() == View.INVISIBLE) {
							if (selected == null)
								selected = new ArrayList<String>();
							holder.selected.setVisibility(View.VISIBLE);
							holder.background.setEnabled(true);
							selected.add(holder.frndId);
							adapter.setSelected(holder.frndId, true);
						} else {
							holder.selected.setVisibility(View.INVISIBLE);
							holder.background.setEnabled(false);
							selected.remove(holder.frndId);
							adapter.setSelected(holder.frndId, false);
						}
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
			sendTags();
			break;
		}
	}

	public void sendTags() {
		// If there is no list, the fragment closes without any request.
		if (selected != null) {
			final MovtonPreferences pref = MovtonPreferences
					.getPreferenceInstance(getActivity());
			final String token = pref.getToken();
			StringBuilder sb = new StringBuilder();
			// Example: ids ["12","40"] give "12,40". An empty choice gives an empty string, which
			// is still sent.
			for (int i = 0; i < selected.size(); i++) {
				if (i == 0)
					sb.append(selected.get(i));
				else {
					sb.append(",");
					sb.append(selected.get(i));
				}
			}
			final MultipartEntity mPartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				mPartEntity.addPart("token", new StringBody(token));
				mPartEntity.addPart("photoid", new StringBody(getArguments()
						.getString("photoid")));
				mPartEntity.addPart("friendid",
						new StringBody(sb.toString()));
				mPartEntity.addPart("mobiletype", new StringBody("3"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return;
			}
			// The loader stays up through parsing; the handler stops it on 9001, 9002 and 9003.
			startLoader();
			postNetworkRequest = new PostNetworkRequest(
					"https://server.example/norrino/tagphoto.php", mPartEntity,
					getActivity(), tagHandler);
			postNetworkRequest.execute();
		} else {
			removeFragment();
		}
	}

	// 9000: server response, 9001: network error, 9002: parsed, 9003: parser error
	private Handler tagHandler = new Handler() {
		// A successful round trip reaches this handler twice: 9000 from the request starts the
		// parser, and the parser reports back on the same handler with 9002.
		public void handleMessage(android.os.Message msg) {
			int result = msg.arg1;
			if (result == 9000) {
				String response = msg.getData().getString("response");
				tagParser = new TagDataParser(getActivity(), tagHandler);
				tagParser.execute(response);
			} else if (result == 9001) {
				stopLoader();
				showNetworkAlert("9001");
			} else if (result == 9002) {
				Intent i = new Intent();
				// The result carries the whole current choice, including pre-tagged ids that are
				// still ticked.
				i.putStringArrayListExtra("tagged", selected);
				getTargetFragment().onActivityResult(306, Activity.RESULT_OK, i);
				stopLoader();
				removeFragment();
			} else if (result == 9003) {
				stopLoader();
				String error = msg.getData().getString("error");
				showNetworkAlert(error);
			}
		};
	};

	@Override
	public void onDestroyView() {
		// Cancels the request and the parser if either is still running before the view is torn
		// down.
		if (postNetworkRequest != null && !postNetworkRequest.isCancelled()) {
			postNetworkRequest.cancel(true);
		}
		if (tagParser != null && !tagParser.isCancelled()) {
			tagParser.cancel(true);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
}
