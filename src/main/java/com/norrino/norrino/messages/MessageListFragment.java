/*
 * Shows the user's messages in a pull-to-refresh list, fetches them from the server in requests of
 * ten, and lets the user tick and delete messages or open one in ComposeMessageFragment.
 * downloadList posts a multipart request whose reply reaches handler. The raw response is passed
 * to MessageListParser together with that same handler, and messages carrying a "data" parcel are
 * merged into msgArraylist, which backs the adapter. The edit button toggles a selection mode,
 * using the delete button's visibility as the mode flag; taps in that mode collect ids in msgids,
 * which the delete button sends and deleteHandler later removes from msgArraylist.
 */
package com.norrino.norrino.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.parser.MessageListParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFragment extends BaseFragment implements OnClickListener,NorrinoConstants,MenuItemsFragment.BackStackInterface{
	private ImageView add,edit,delete,empty;
	private PullToRefreshListView pullList;
	private ListView list;
	/**
	 * Messages loaded so far, null until the first parsed page arrives; deleteHandler removes
	 * entries by keys parsed from message ids, so the keys are expected to be those ids.
	 */
	ParceableSparseArray msgArraylist;
	private MessageListAdapter adapter;
	PostNetworkRequest postNetworkRequest;
	MessageListParser msgListParser;
	private boolean isPopped;
	/**
	 * Snapshot of msgids taken when delete is tapped, so the confirm callback sends exactly the
	 * ids that were selected at that moment.
	 */
	private JSONArray deletemsg;
	/**
	 * Ids of rows ticked in selection mode, in tap order; cleared on leaving edit mode and after a
	 * successful delete.
	 */
	private ArrayList<String>msgids=new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPopped=false;
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View root=inflater.inflate(R.layout.message_list_layout, container,false);
		return root;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: views must be bound before listeners are set, and initializeMyViews uses
		// pullList and starts the first download.
		bindMyViews();
		setListeners();
		initializeMyViews();
	}

	
	
	private void bindMyViews() {

		add=(ImageView) getView().findViewById(R.id.add);
		edit=(ImageView) getView().findViewById(R.id.edit);
		delete=(ImageView) getView().findViewById(R.id.delete);
		pullList=(PullToRefreshListView) getView().findViewById(R.id.message_list);
		empty=(ImageView) getView().findViewById(R.id.empty);
		pullList.setShowLoadingView(false);
	}
	
	private void setListeners() {
		add.setOnClickListener(this);
		edit.setOnClickListener(this);
		delete.setOnClickListener(this);
	}

	
	
	private void initializeMyViews() {
		adapter=new MessageListAdapter(getActivity());
		pullList.setAdapter(adapter);
		
		// Skips the first request when the fragment is detached, because downloadList needs the
		// activity for preferences and the request.
		if(getActivity()!=null){
			// First load: zero timestamp and msgid with orderby "0".
			downloadList("0", "0", "0");
		}
		
		
		pullList.setOnPullEventListener(new OnPullEventListener<ListView>() {
			
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					State state, Mode direction) {
					
			}
		});
		
		pullList.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// Pulling from the top sends the first entry's timestamp and msgid with orderby
				// "1"; pulling from the bottom sends the last entry's values with orderby "0".
				// With nothing loaded, both send zeros, using the same orderby as their direction.
				Mode direction=pullList.getCurrentMode();
			
				if(direction==Mode.PULL_FROM_START){
					if(msgArraylist!=null&&msgArraylist.size()>0){
						
						HashMap<String, Object> data=msgArraylist.valueAt(0);
						String timestamp=(String) data.get("timestamp");
						
						String msgid=(String) data.get("msgid");
						
						downloadList(timestamp, msgid, "1");
						
						
					}else{
						downloadList("0", "0", "1");
					}
					
					
				}else if(direction==Mode.PULL_FROM_END){
					if(msgArraylist!=null&&msgArraylist.size()>0){
						HashMap<String, Object> data=msgArraylist.valueAt(msgArraylist.size()-1);
					
									String timestamp=(String) data.get("timestamp");
								
									String msgid=(String) data.get("msgid");
									
									downloadList(timestamp, msgid, "0");
								}else{
									downloadList("0", "0", "0");
								}
				}
				
			}
		 });
		
		pullList.getRefreshableView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long arg3) {
				
				
				// The row's holder comes from the view tag and carries the msgid used both for
				// selection and for opening the detail.
				MessageListAdapter.MessageListItemHolder holder=(MessageListAdapter.MessageListItemHolder) v.getTag();
				
				// A visible imgBg marks the row as being in selection mode, so the tap toggles its
				// tick instead of opening the message.
				if(holder.imgBg.getVisibility()==View.VISIBLE){
					if(holder.select.getVisibility()==View.VISIBLE){
						holder.select.setVisibility(View.GONE);
						msgids.remove(holder.msgid);
						// PullToRefreshListView puts its loading header first, so the adapter
						// index is one less than the list position.
						adapter.setSelected(position-1,false);
					}else{
						holder.select.setVisibility(View.VISIBLE);
						adapter.setSelected(position-1,true);
						msgids.add(holder.msgid);
					}
				}else{
				
				Fragment frag=new ComposeMessageFragment();
				Bundle b =new Bundle();
				// "detail" plus the msgid tells ComposeMessageFragment to show an existing
				// message; the add button sends "compose" instead.
				b.putString("where", "detail");
				b.putString("msgid", holder.msgid);
				frag.setArguments(b);
				switchFragment(frag, true, ComposeMessageFragment.class.getName());
		}
				
			}
		});
		
	}
	
	/**
	 * Builds the multipart form from the stored token and the paging values, shows the loader, and
	 * posts it; the reply arrives asynchronously in handler.
	 */
	public  void downloadList(String timestamp,String msgid,String orderby){
		MovtonPreferences pref= MovtonPreferences.getPreferenceInstance(getActivity());
		String token=pref.getToken();
		
		MultipartEntity mPartEntity = new MultipartEntity(
		HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("user_token_id", new StringBody(token));
 			mPartEntity.addPart("mobiletype", new StringBody("3"));
 			mPartEntity.addPart("timestamp", new StringBody(timestamp));
 			mPartEntity.addPart("orderby", new StringBody(orderby));
 			mPartEntity.addPart("msgid", new StringBody(msgid));
 			mPartEntity.addPart("limit", new StringBody("10"));
 			// The loader starts only after every part is added, so an encoding failure leaves no
 			// spinner running.
 			startLoader();
			postNetworkRequest = new PostNetworkRequest("https://server.example/norrino/messageList.php", mPartEntity, getActivity(), handler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	Handler handler= new Handler(){
		public void handleMessage(Message msg) {
			
			Bundle b=msg.getData();
			int result=msg.arg1;
			// Ends the pull animation for every result code, including the error codes.
			pullList.onRefreshComplete();
			switch (result) {
			case 9000:
				String response=msg.getData().getString("response");
				// The parser gets this same handler, so parsed results come back through
				// handleMessage as well.
				msgListParser=new MessageListParser(getActivity(),handler);
				msgListParser.execute(response);			
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			case 9002:
				
				if(getActivity()!=null){
					((NorrinoMainActivity)getActivity()).updateCounts();
				}
				
				// A parsed page is merged by key: entries with keys already present are
				// overwritten, and new keys are added.
				ParceableSparseArray temp=(ParceableSparseArray) b.getParcelable("data");
				if(temp!=null){
					if(msgArraylist==null){
						msgArraylist=temp;
					}else{
						for(int i=0;i<temp.size();i++){
							msgArraylist.put(temp.keyAt(i), temp.valueAt(i));
						}

					}
				}
				if(msgArraylist!=null){
					adapter.setData(msgArraylist);
					adapter.notifyDataSetChanged();	
				}
				// The empty image is attached only once a result has been handled, so it does not
				// show before the first load finishes.
				pullList.setEmptyView(empty);
				stopLoader();
				break;
				case 9003:
					// Shows the error string carried in the message and hides the loader.
					String code=b.getString("error");		
					showNetworkAlert(code);
					stopLoader();	
			default:
				break;
			}
		}
		
	};
	
	CustomAlertDialog dialog;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit:
			// A hidden delete button means the list is in normal mode: switch the adapter to type
			// 1 and show delete. Otherwise return to type 0 and drop all selections.
			if(delete.getVisibility()==View.GONE){
				edit.setSelected(true);
				delete.setVisibility(View.VISIBLE);
				adapter.setType(1);
				adapter.notifyDataSetChanged();
			}else{
				msgids.clear();
				edit.setSelected(false);
				delete.setVisibility(View.GONE);
				adapter.setType(0);
				adapter.clearSelected();
			}
			break;
		case R.id.delete:
			deletemsg=new JSONArray();
			// Only a non-empty selection opens the confirmation; an empty one shows a
			// single-button alert instead.
			if(msgids.size()!=0){
				for(int i=0;i<msgids.size();i++){
					deletemsg.put(msgids.get(i));
				}
				dialog=new CustomAlertDialog(getActivity(), 2);
				dialog.setTitle("Confirmation");
				dialog.setText("Are you sure you want to delete these messages.");
				dialog.setIcon(R.drawable.ic_delete_my_account_app_settings);
				dialog.setListener(new CustomListener() {
					
					@Override
					public void onOk(View v) {
								
								// On confirm, posts the token and the JSON array of ids, and the
								// reply goes to deleteHandler.
								MovtonPreferences pref= MovtonPreferences.getPreferenceInstance(getActivity());
								String token=pref.getToken();
						
						
								MultipartEntity mPartEntity = new MultipartEntity(
										HttpMultipartMode.BROWSER_COMPATIBLE);
								try {
									mPartEntity.addPart("token", new StringBody(token));
									mPartEntity.addPart("msgids", new StringBody(deletemsg.toString()));
									startLoader();
									postNetworkRequest = new PostNetworkRequest("https://server.example/norrino/deletemessage.php", mPartEntity, getActivity(), deleteHandler);
									postNetworkRequest.execute();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									// On an encoding failure the early return leaves the dialog
									// open and starts no request.
									return;
								}
						
								dialog.dismissDialog();
					}
					
					@Override
					public void onCancel(View v) {
						dialog.dismissDialog();
					}
				});
				dialog.showDialog();				
			}else{
				dialog=new CustomAlertDialog(getActivity(), 1);
				dialog.setTitle("Oops!!");
				dialog.setText("No Message Selected.");
				dialog.setIcon(R.drawable.ic_norrino_alert);
				dialog.showDialog();	
			}
			break;
		case R.id.add:
			Fragment frag=new ComposeMessageFragment();
			Bundle b=new Bundle();
			b.putString("where", "compose");
			frag.setArguments(b);
			switchFragment(frag,true,ComposeMessageFragment.class.getName());
			break;
		default:
			break;
		}
	}



	/**
	 * Handles the delete reply: an "error" message shows the server's error text; otherwise every
	 * returned id is parsed as an int and removed from msgArraylist.
	 */
	Handler deleteHandler =new Handler(){
		public void handleMessage(android.os.Message msg) {
			int result=msg.arg1;
			// The loader is stopped before the switch so that every reply hides it.
			stopLoader();
			switch (result) {
			case 9000:
				String response=msg.getData().getString("response");
				try {
					JSONObject jsObject=new JSONObject(response);
					
					if(jsObject!=null){
						if(jsObject.optString("message").contentEquals("error")){
							String message=jsObject.optString("error");
							showNetworkAlert(message);
						}else{
							
							JSONArray array=jsObject.optJSONArray("msgids");
							if(array!=null){
								for(int i=0;i<array.length();i++){
									// Integer.parseInt throws NumberFormatException, not
									// JSONException, for an id that is not a number, so the catch
									// below does not handle that case.
									msgArraylist.delete(Integer.parseInt(array.getString(i)));
								}

								// The adapter gets new data only while msgArraylist still has
								// entries.
								if(msgArraylist!=null && msgArraylist.size()>0){
									adapter.setData(msgArraylist);
									adapter.notifyDataSetChanged();
								}
								// Clears the selections in both the adapter and msgids, so later
								// taps start from an empty set.
								adapter.clearSelected();
								msgids.clear();
							}
							
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				

				break;
			case 9001:
				
				showNetworkAlert("9001");
				break;
			default:
				break;
			}


		};
	};



	@Override
	public void fragmentPoppped() {
		isPopped=true;
	}



	@Override
	public void onDestroyView() {
		// Cancels the list request on teardown, and the parser as well, but the parser is
		// cancelled only when a request was made.
		if(postNetworkRequest !=null){
			postNetworkRequest.cancel(true);
			if(msgListParser!=null){
				msgListParser.cancel(true);
			}
		}
		super.onDestroyView();
	}
}
