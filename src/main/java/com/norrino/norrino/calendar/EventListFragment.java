/*
 * Shows a pull-to-refresh list of events for one of three tabs, fetched page by page from a
 * backend and read back from the ParsedData singleton. getEventList posts a multipart request
 * whose reply comes back on the handler; a success there starts an EventListParser on the same
 * handler, and the parser's success makes the adapter re-read the list for the current type. The
 * pastInvitedUpcoming field ties the tab selection, the request type, the parser and the adapter
 * together, so it must be set before getEventList is called. Tapping a row or the add button
 * pushes a detail or create fragment that targets this one.
 */
package com.norrino.norrino.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.EventListParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class EventListFragment extends BaseFragment implements View.OnClickListener,NorrinoConstants,MenuItemsFragment.BackStackInterface{

	private TextView past,upcoming,invited;
	private ImageView add,empty;
	/**
	 * Current tab type, sent as the request's "type" part; its starting value "1" makes the
	 * upcoming tab the one selected on first display.
	 */
	private String pastInvitedUpcoming = "1";
	private EventListAdapter adapter;
	private ParsedData data;
	private PullToRefreshListView mPullRefreshListView;
	EventListParser eventListParser;
	PostNetworkRequest postNetworkRequest;
	Fragment frag;
	/**
	 * Set by fragmentPoppped; while true, onActivityCreated skips view setup, the first fetch and
	 * the clearing of cached lists.
	 */
	private boolean isPopped = false;
	private ListView list;

	
	/**
	 * Receives results from both the network request and the parser, dispatched on msg.arg1; each
	 * case that ends a load stops the pull-to-refresh animation and the loader started in
	 * getEventList.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			int returnParam = msg.arg1;

			switch(returnParam)
			{
			case 9000: // request succeeded
				String response = msg.getData().getString("response");
				// The parser gets this same handler so it reports back here with 9002 or 9003, and
				// the current type, which is also the key used to read the list in the 9002 case.
				eventListParser = new EventListParser(getActivity(),handler,pastInvitedUpcoming);
				eventListParser.execute(response);
				break;
			case 9001: // request failed
				showNetworkAlert("9001");
				mPullRefreshListView.onRefreshComplete();
				stopLoader();
				break;
			case 9002: // parsing succeeded
				// The adapter is reinitialised only when ParsedData holds a list for the current
				// type; the empty view is attached either way, so an empty result shows the
				// placeholder image.
				if(!(data.getEventListData(pastInvitedUpcoming)== null ))
				{

					adapter.setType(pastInvitedUpcoming);
					adapter.InitListViewData();
					adapter.notifyDataSetChanged();	
				}
				list.setEmptyView(empty);
				mPullRefreshListView.onRefreshComplete();
				stopLoader();
				break;
			case 9003: // parsing failed
				String errorCode = msg.getData().getString("error");
				showNetworkAlert(errorCode);
				mPullRefreshListView.onRefreshComplete();
				stopLoader();
				break;
			}
		}

	};


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = ParsedData.getInstance();
		// Kept so the anonymous item listener can pass this fragment as the detail fragment's
		// target.
		frag = this;
		isPopped = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.event_list, container, false);
		return root;    
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!(isPopped))
		{
			bindMyViews();
			initializeMyViews();
			// This runs after the first request has been started, but the reply is handled on the
			// main thread only after this method returns, so it still lands in an emptied cache.
			data.removeEventListData();
		}
	}


	private void bindMyViews()
	{
		past = (TextView) getView().findViewById(R.id.past); 
		upcoming= (TextView) getView().findViewById(R.id.upcoming);
		invited= (TextView) getView().findViewById(R.id.invited);
		add= (ImageView) getView().findViewById(R.id.add);
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.event_list);
		// The adapter, empty view and item listener attach to the inner ListView, not to the
		// pull-to-refresh wrapper.
		list = mPullRefreshListView.getRefreshableView();
		empty = (ImageView) getView().findViewById(R.id.empty);
		mPullRefreshListView.setShowLoadingView(false);

	}


	private void initializeMyViews()
	{
		// The first page is requested with timestamp and orderby both "0"; its reply cannot be
		// handled before this method finishes, so the adapter created below already exists when
		// 9002 arrives.
		getEventList("0", "0");

		past.setOnClickListener(this);
		upcoming.setOnClickListener(this);
		invited.setOnClickListener(this);
		add.setOnClickListener(this);
		invited.setVisibility(View.VISIBLE);
		add.setVisibility(View.VISIBLE);

		adapter = new EventListAdapter(getActivity(),pastInvitedUpcoming);
		list.setAdapter(adapter);
		// Highlights the tab matching the current type; any value other than "2" or "3" falls back
		// to the upcoming tab.
		if(pastInvitedUpcoming.contentEquals("2"))
		{
			past.setSelected(true);
			past.setTextColor(Color.WHITE);
		}
		else if(pastInvitedUpcoming.contentEquals("3"))
		{
			invited.setSelected(true);
			invited.setTextColor(Color.WHITE);
		}
		else
		{
			upcoming.setSelected(true);
			upcoming.setTextColor(Color.WHITE);
		}
		
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

			public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {

				


			}

		});
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Paging is keyed on the eventdate of the first or last cached item, depending on
				// which end was pulled; with no cached items the first page is reloaded.
				Mode direction = mPullRefreshListView.getCurrentMode();
				ParceableSparseArray eventlist = data.getEventListData(pastInvitedUpcoming);
				// Pulling from the top sends the first item's eventdate with orderby "0" on the
				// past tab and "1" otherwise, and pulling from the bottom uses the opposite flags;
				// for example, pulling down on the upcoming tab sends the first item's date with
				// orderby "1".
				if(direction == Mode.PULL_FROM_START)
				{

					if(eventlist!=null && eventlist.size()>0 )
					{

						String timestamp = (String) eventlist.valueAt(0).get("eventdate");
						if(pastInvitedUpcoming.contentEquals("2"))
						{
							getEventList(timestamp, "0");
						}
						else
							getEventList(timestamp, "1");
					}
					else
						getEventList("0", "0");

				}
				else if(direction == Mode.PULL_FROM_END)
				{

					if(eventlist!=null && eventlist.size()>0 )
					{	

						String timestamp = (String) eventlist.valueAt(eventlist.size()-1).get("eventdate");
						if(pastInvitedUpcoming.contentEquals("2"))
						{
							getEventList(timestamp, "1");
						}
						else
							getEventList(timestamp, "0");
					}
					else
						getEventList("0", "0");

				}

			}
		});

		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// The row's tag is cast to EventListAdapter's holder, whose eventDetail map is
				// passed to the detail screen together with the current type.
				EventListAdapter.ListItemHolder holder = (EventListAdapter.ListItemHolder) v.getTag();
				Fragment detailFrag = new EventDetailFragment();
					Bundle bundle = new Bundle();
					bundle.putString("pastInvitedUpcoming", pastInvitedUpcoming);
					bundle.putSerializable("map", holder.eventDetail);
					// The detail fragment targets this one with code 336, the same code this
					// fragment's onDestroy sends to its own target.
					detailFrag.setTargetFragment(frag, 336);
					detailFrag.setArguments(bundle);
					switchFragment(detailFrag,true, EventDetailFragment.class.getName());
			}
		});

	}


	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

	}


	/**
	 * Each tab click clears all cached lists, switches the type and reloads from the first page;
	 * the type has to change before getEventList because the request reads it.
	 */
	public void onClick(View v) {

		switch(v.getId())
		{
		case R.id.upcoming:
			data.removeEventListData();
			pastInvitedUpcoming = "1";
			invited.setSelected(false);
			upcoming.setSelected(true);
			past.setSelected(false);

			past.setTextColor(Color.BLACK);
			upcoming.setTextColor(Color.WHITE);
			invited.setTextColor(Color.BLACK);

			getEventList("0", "0");
			break;

		case R.id.past:
			data.removeEventListData();
			invited.setSelected(false);
			upcoming.setSelected(false);
			past.setSelected(true);

			past.setTextColor(Color.WHITE);
			upcoming.setTextColor(Color.BLACK);
			invited.setTextColor(Color.BLACK);


			pastInvitedUpcoming = "2";
			getEventList("0", "0");

			break;

		case R.id.invited:

			data.removeEventListData();
			pastInvitedUpcoming = "3";
			invited.setSelected(true);
			upcoming.setSelected(false);
			past.setSelected(false);

			past.setTextColor(Color.BLACK);
			upcoming.setTextColor(Color.BLACK);
			invited.setTextColor(Color.WHITE);


			getEventList("0", "0");
			break;

		case R.id.add:
			Fragment createfrag = new CreateEditEventFragment();

			Bundle bundle = new Bundle();
			bundle.putString("createEdit", "create");
			// The create screen starts from the current time as its date.
			bundle.putSerializable("date", Calendar.getInstance());
			createfrag.setArguments(bundle);

			createfrag.setTargetFragment(this, 337);
			switchFragment(createfrag , true,CreateEditEventFragment.class.getName());
			break;
		}
	}


	public void onDestroy()
	{
		// When destroyed, notifies the fragment that targeted this one, using code 336 and no
		// intent.
		if(this.getTargetFragment() != null)
			this.getTargetFragment().onActivityResult(336, Activity.RESULT_OK, null);
		super.onDestroy();
	}


	public void onDestroyView()
	{
		// Cancels any request or parse still running, since their results would update views that
		// are being torn down.
		if(postNetworkRequest!=null)
			postNetworkRequest.cancel(true);
		if(eventListParser!=null)
			eventListParser.cancel(true);
		super.onDestroyView();
	}


	public void onResume() {
		super.onResume();

	}


	/**
	 * Builds a multipart body from the stored user token, the given paging timestamp and orderby
	 * flag, the current type and a page size of 15, then starts the loader and posts it; the
	 * outcome reaches the handler as 9000 or 9001.
	 */
	public void getEventList(String timestamp, String orderBy)
	{
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		try {

			// If any StringBody throws UnsupportedEncodingException, the loader is never started
			// and no request is sent.
			mPartEntity.addPart("user_token_id", new StringBody(token));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
			mPartEntity.addPart("timestamp", new StringBody(timestamp));
			mPartEntity.addPart("orderby", new StringBody(orderBy));
			mPartEntity.addPart("type", new StringBody(pastInvitedUpcoming)); // 1 for upcoming 2for past 3 for invited
			mPartEntity.addPart("limit", new StringBody("15")); 
			startLoader();
			postNetworkRequest = new PostNetworkRequest("https://backend.example/norrino/listEvent.php", mPartEntity, getActivity(), handler);
			postNetworkRequest.execute();


		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}



	}


	/**
	 * Called through BackStackInterface; the flag only matters in the next onActivityCreated.
	 */
	public void fragmentPoppped() {
		isPopped = true;
	}




}
