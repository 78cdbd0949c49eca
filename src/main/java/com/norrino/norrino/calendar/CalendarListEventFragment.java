/*
 * Shows the events of one date, optionally for the user given in the uid argument, split into
 * upcoming and past. initializeMyViews turns the date into a start/end window in Unix seconds and
 * picks the list type. getList posts the token, the window and the uid to the server, and the
 * handler parses a successful response and refreshes the EventListAdapter once parsing reports
 * back. When the date is today, the two tabs switch between the part of today before and after the
 * moment of creation; on other days they do nothing. Tapping a row opens EventDetailFragment with
 * that row's event map.
 */
package com.norrino.norrino.calendar;

import android.app.ProgressDialog;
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

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.EventListParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class CalendarListEventFragment extends BaseFragment implements View.OnClickListener,NorrinoConstants,MenuItemsFragment.BackStackInterface{

	private TextView past;
	/**
	 * List type passed to the adapter, the parser and the detail screen: "1" for upcoming, "2" for
	 * past.
	 */
	private String pastInvitedUpcoming;
	private TextView upcoming;
	/**
	 * True only when date is today; it gates the tab clicks in onClick.
	 */
	boolean current = false;
	Fragment frag;
	private ListView list;
	private ParsedData data;
	private EventListAdapter adapter;
	private String start;
	private String end;
	Calendar date ;
	/**
	 * Taken in onCreate and never refreshed, so "now" in every window is the creation time, not
	 * the time of a click.
	 */
	Calendar c  ;
	ImageView empty;
	String uid;
	private ProgressDialog dialog;
	EventListParser eventListParser;
	PostNetworkRequest postNetworkRequest;
	/**
	 * Set by fragmentPoppped; once true, onActivityCreated skips binding, loading and clearing the
	 * list data.
	 */
	private boolean isPopped = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = ParsedData.getInstance();
		Bundle b = getArguments();
		date =(Calendar)b.getSerializable("date");
		c = Calendar.getInstance();
		uid = b.getString("uid");
		frag = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.event_list, container, false);
		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isPopped){
			bindMyViews();
			initializeMyViews();
			data.removeEventListData();
		}
	}
	private void bindMyViews() {
		past = (TextView)getView().findViewById(R.id.past);
		upcoming = (TextView)getView().findViewById(R.id.upcoming);	
		PullToRefreshListView mPullRefreshListView = (PullToRefreshListView)getView().findViewById(R.id.event_list);
		list = mPullRefreshListView.getRefreshableView();
		empty =(ImageView)getView().findViewById(R.id.empty);
	}

	private void initializeMyViews() {
		past.setOnClickListener(this);
		upcoming.setOnClickListener(this);
		// Same-day test on day, month and year. For today, past runs from 00:00 up to now and
		// upcoming from now up to 23:59; pastInvitedUpcoming defaults to upcoming when unset.
		if(c.get(Calendar.DAY_OF_MONTH)==date.get(Calendar.DAY_OF_MONTH)&&c.get(Calendar.MONTH)==date.get(Calendar.MONTH)&&c.get(Calendar.YEAR)==date.get(Calendar.YEAR)){
			current =true;
			if(pastInvitedUpcoming == null){
				pastInvitedUpcoming = "1";
			}
			if(pastInvitedUpcoming.contentEquals("2")){
				past.setSelected(true);
				past.setTextColor(Color.WHITE);
				
				// Only hour and minute are set, so seconds and milliseconds stay as date had them;
				// dividing the milliseconds by 1000 drops the remainder, e.g. 5999 ms becomes 5.
				date.set(Calendar.HOUR_OF_DAY, 0);
				date.set(Calendar.MINUTE, 0);
				
				start = date.getTimeInMillis()/1000+"";
				end = c.getTimeInMillis()/1000+"";
			}else{
				upcoming.setSelected(true);
				upcoming.setTextColor(Color.WHITE);
				date.set(Calendar.HOUR_OF_DAY, 23);
				date.set(Calendar.MINUTE, 59);
				end = date.getTimeInMillis()/1000+"";
				start = c.getTimeInMillis()/1000+"";
			}

		}else{
			// For any other day the window is always that whole day; only the type depends on
			// whether date lies after now.
			if(date.compareTo(c)==1){
				upcoming.setSelected(true);
				upcoming.setTextColor(Color.WHITE);
				pastInvitedUpcoming = "1";
				getStartEnd();
			}else{
				pastInvitedUpcoming = "2";
				past.setSelected(true);
				past.setTextColor(Color.WHITE);
				getStartEnd();
			}
		}
		adapter = new EventListAdapter(getActivity(),pastInvitedUpcoming);
		list.setAdapter(adapter);
		getList();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				Fragment fragment;
				// The row's tag is the adapter's holder, and its eventDetail map is passed on to
				// the detail screen.
				EventListAdapter.ListItemHolder holder =(EventListAdapter.ListItemHolder) view.getTag();

				fragment = new EventDetailFragment();

				Bundle b = new Bundle();
				b.putString("pastInvitedUpcoming", pastInvitedUpcoming);
				b.putSerializable("map", holder.eventDetail); 
				fragment.setArguments(b);
				// Registers this fragment as the target so the detail screen can return a result;
				// onActivityResult only calls super.
				fragment.setTargetFragment(frag, 336);
				switchFragment(fragment, true,EventDetailFragment.class.getName());
			}

		});
	}


	private void getStartEnd() {
		// Whole-day window from 00:00 to 23:59 of date; leaves date set to 23:59.
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		start = date.getTimeInMillis()/1000+"";
		date.set(Calendar.HOUR_OF_DAY, 23);
		date.set(Calendar.MINUTE, 59);
		end = date.getTimeInMillis()/1000+"";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upcoming:
			// Tab clicks are ignored unless date is today; the shared event list is cleared before
			// the new window is requested.
			if(current ){
				data.removeEventListData();
				upcoming.setSelected(true);
				past.setSelected(false);
				past.setTextColor(Color.BLACK);
				upcoming.setTextColor(Color.WHITE);
				pastInvitedUpcoming = "1";
				// From now until the end of today
				date.set(Calendar.HOUR_OF_DAY, 23);
				date.set(Calendar.MINUTE, 59);
				end = date.getTimeInMillis()/1000+"";
				start = c.getTimeInMillis()/1000+"";
				getList();
			}
			break;
		case R.id.past:
			if(current ){
				data.removeEventListData();
				upcoming.setSelected(false);
				past.setSelected(true);
				past.setTextColor(Color.WHITE);
				upcoming.setTextColor(Color.BLACK);
				pastInvitedUpcoming = "2";
				// From the start of today until now
				date.set(Calendar.HOUR_OF_DAY, 0);
				date.set(Calendar.MINUTE, 0);
				start = date.getTimeInMillis()/1000+"";
				end = c.getTimeInMillis()/1000+"";
				getList();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Results are keyed on msg.arg1. 9000 carries the raw response and starts parsing, 9002
	 * refreshes the adapter with the current type and sets the empty view, and 9001 and 9003 show
	 * an alert. The loader is stopped on every handled path except 9000, where it keeps running
	 * until 9002 arrives.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			switch (result) {
			case 9000: // request succeeded
				String response = msg.getData().getString("response");
				// The parser is given this handler, so its result comes back through
				// handleMessage.
				eventListParser = new EventListParser(getActivity(),this,pastInvitedUpcoming);
				eventListParser.execute(response);
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			case 9002: // parsing complete
				adapter.setType(pastInvitedUpcoming);
				adapter.InitListViewData();
				adapter.notifyDataSetChanged();
				list.setEmptyView(empty);
				stopLoader();
				break;
			case 9003: // server returned an error code
				String code = msg.getData().getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
			default:
				break;
			}
			
		}
	};
	
	public void getList() {
		// Sends start and end as last set, so initializeMyViews or a tab click must set them
		// first; uid is sent only when the fragment was given one.
		MultipartEntity mPartEntity =new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token",new StringBody( MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
			mPartEntity.addPart("start",new StringBody( start));
			mPartEntity.addPart("end",new StringBody(end));
			mPartEntity.addPart("mobiletype", new StringBody(3+""));
			if(uid!=null){
				mPartEntity.addPart("uid", new StringBody(uid));
			}
			// Starts the loader only when none is running, so repeated calls don't start a second
			// one.
			if(!isLoaderRunning()){
				startLoader();
			}
			postNetworkRequest = new PostNetworkRequest("https://backend.example/norrino/eventdetails_timestamp.php",mPartEntity,getActivity(),handler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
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
		// Cancels the request and the parser this fragment started, if any, since the views they
		// would update are going away.
		if(postNetworkRequest!=null)
			postNetworkRequest.cancel(true);
		if(eventListParser!=null)
			eventListParser.cancel(true);
		super.onDestroyView();
	}
	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
}
