/*
 * Shows a searchable list of either friends or subscribers, chosen by the "where" argument read in
 * onCreate. In "friends" mode it fills the list at once from the local database and then posts a
 * refresh request; in any other mode it posts a request and shows a loader until data returns. All
 * network and parser results arrive at the one handler, which chains a response into the matching
 * parser and then refreshes the list from the parser's reply. The views must be bound before they
 * are initialized, because initialization uses the list, search box and done button.
 */
package com.norrino.norrino.friends;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.parser.FriendListParser;
import com.norrino.norrino.parser.SearchSubscribeParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class FrndSubscriberListFragment extends BaseFragment implements NorrinoConstants,
MenuItemsFragment.BackStackInterface{


	private String where;
	private ArrayList<Friend> data;
	private FriendSubscriberListAdapter adapter;
	private ListView list;
	private EditText title;
	private boolean isPopped=false;
	FriendsDatabase db;
	FriendListParser frndParser;
	ImageView emptyView;
	TextView done;
	SearchSubscribeParser subscribeParser;
	Fragment frag;
	PostNetworkRequest postNetworkRequest;
	/**
	 * Receives messages from both the network request and the parsers, so each case must check
	 * "where" to know which flow it belongs to.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			Bundle b=msg.getData();
			int result=msg.arg1;
			switch(result){
			// This case carries the raw response under "response" and passes it to the parser for
			// the current mode; that parser posts back to this same handler.
			case 9000:
				String response=msg.getData().getString("response");
				if(where.contentEquals("friends")){
					frndParser=new FriendListParser(getActivity(),handler);
					frndParser.execute(response);
				}else
				{
					subscribeParser=new SearchSubscribeParser(getActivity(),handler,"subscribe");
					subscribeParser.execute(response);
				}
				break;
			case 9001:
				// In friends mode no alert is shown, since the cached list is already on screen.
				if(!where.contentEquals("friends"))
					showNetworkAlert("9001");
				stopLoader();
				break;

			case 9003:
				String errorcode=b.getString("error");
				showNetworkAlert(errorcode);
				stopLoader();
				break;
			case 9002:
				// Friends mode rereads the list from the database rather than from the message,
				// and passes along the current search text; the adapter is updated only if it
				// exists.
				if(where.contentEquals("friends")){
					data=db.getAllFrnds();
					if(adapter!=null)
					{
						adapter.setData(data,title.getText().toString());
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					// The subscriber list comes in the message bundle under "data", and setList
					// builds the adapter on it for the first time.
					data=(ArrayList<Friend>)b.getSerializable("data");
					stopLoader();
					setList();
				}

				break;

			}

		}
	};

	/**
	 * set the list data and adapter
	 */
	public void setList() {
		// Needs adapter, list, title and emptyView set, so it may only run after bindMyViews and
		// after the adapter is created.
		adapter.setData(data,title.getText().toString());
		list.setAdapter(adapter);
		list.setEmptyView(emptyView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		where=getArguments().getString("where");

		frag=this;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.friend_list, container, false);
		return root;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		/**
		 * Initialize the fragment. Bind and initialize its views.
		 */
		super.onActivityCreated(savedInstanceState);
		// Once fragmentPoppped has set the flag, the views are not bound or initialized again.
		if (!isPopped) {
			bindMyViews();
			initializeMyViews();
		}
	}


	/**
	 * Bind fragment's views
	 *
	 * @return void
	 */

	private void bindMyViews() {
		list=(ListView)getView().findViewById(R.id.list);
		emptyView=(ImageView)getView().findViewById(R.id.empty);
		title=(EditText)getView().findViewById(R.id.search);


		done=(TextView)getView().findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeFragment();

			}
		});

		// The shared layout has a footer that this screen keeps hidden.
		getView().findViewById(R.id.details_footer).setVisibility(View.GONE);

	}

	private void initializeMyViews() {

		adapter=new FriendSubscriberListAdapter(getActivity());
		db=new FriendsDatabase(getActivity());
		if(where.contentEquals("friends")){
			// Fills the list from the cache first, so stored friends show before getFriendList's
			// request returns.
			data=db.getAllFrnds();
			setList();


			title.setHint(getResources().getString(R.string.search_frnds));

			emptyView.setImageResource(R.drawable.ic_no_friend);
			list.setEmptyView(emptyView);
			getFriendList();
		}
		else
		{
			emptyView.setImageResource(R.drawable.ic_no_anglers);
			title.setHint(getResources().getString(R.string.search_anglers));
			MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(getActivity());

			String token=pref.getToken();
			MultipartEntity mPartEntity =  new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			try {
				mPartEntity.addPart("user_token_id",new StringBody(token));
				mPartEntity.addPart("mobiletype",new StringBody("3"));
				mPartEntity.addPart("clienttimestamp",new StringBody("0"));
				// The loader starts only after the parts were built; if building them throws, the
				// method returns without a loader and without a click or search listener.
				startLoader();

				/* create and execute asynctask*/
				postNetworkRequest= new PostNetworkRequest("https://api-server.example/norrino/subscriberList.php", mPartEntity, getActivity(), handler);
				postNetworkRequest.execute();

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
				return;
			}

		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {

				// A row whose tag holds no holder, or whose Id is empty, is ignored; otherwise the
				// Id is passed as "uid" and this fragment is set as the target.
				FriendSubscriberListAdapter.FrndListItemHolder holder = (FriendSubscriberListAdapter.FrndListItemHolder) v.getTag();

				if(holder!=null){

					if(!holder.Id.contentEquals("")){
						Fragment profilefrag=new FriendNonFriendProfileFragment();
						Bundle b=new Bundle();
						b.putString("uid", holder.Id);
						profilefrag.setArguments(b);
						profilefrag.setTargetFragment(frag, 339);
						switchFragment(profilefrag, true, FriendNonFriendProfileFragment.class.getName());
					}
				}
			}
		});

		title.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// when user types in the edit text view.
				adapter.getFilter().filter(s);
				if(s!=null && s.length()>0){
					done.setVisibility(View.VISIBLE);
				}else{
					done.setVisibility(View.GONE);
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void getFriendList(){
		MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(getActivity());

		String token=pref.getToken();
		MultipartEntity mPartEntity =  new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		// With no token the request is skipped and only the cached friends stay shown.
		if(!TextUtils.isEmpty(token)){

			try {
				FriendsDatabase fdb=new FriendsDatabase(getActivity());
				String timestamp="0";
				// An empty friends table sends timestamp "0"; with at least one stored friend, the
				// saved friend-list timestamp is sent instead.
				if(fdb.getFriendsNo()>0){
					timestamp=pref.getFriendListTimeStamp();
				}
				mPartEntity.addPart("user_token_id",new StringBody(token));
				mPartEntity.addPart("clienttimestamp",new StringBody(timestamp));
				mPartEntity.addPart("mobiletype",new StringBody("3"));
				/* create and execute asynctask*/
				postNetworkRequest= new PostNetworkRequest("https://api-server.example/norrino/friendList.php", mPartEntity, getActivity(), handler);
				postNetworkRequest.execute();

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();


	}

	@Override
	public void onDestroyView() {

		// Cancels any pending request and parsers so that their results do not reach the handler
		// after the views are gone.
		if(postNetworkRequest!=null)
			postNetworkRequest.cancel(true);
		if(subscribeParser!=null)
			subscribeParser.cancel(true);
		if(frndParser!=null)
			frndParser.cancel(true);
		super.onDestroyView();
	}

	// Method from BackStackInterface intrface implemented by this class.
	/** this method is called when the fragment is is back stack. */
	@Override
	public void fragmentPoppped() {
		// Marks the fragment as popped, so the next onActivityCreated keeps its existing views and
		// data.
		isPopped = true;

	}

}
