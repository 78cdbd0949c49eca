/*
 * A chat screen for messages that either opens an existing conversation ("detail") or starts a new
 * one ("compose"), chosen by the "where" argument. Conversation pages are fetched as multipart
 * POSTs through PostNetworkRequest, which reports to handler; a parser is then started with the
 * same handler, and the later result is merged into msgDetail and shown by the adapter. Text,
 * cropped images and recorded audio all go through composeMessageCommon, which reports to
 * composeHandler. A successful first send in compose mode turns the screen into detail mode. A
 * smiley popup, the keyboard-height tracker and the sliding options panel share popupWindow,
 * keyBoardHeight and listfooter.
 */
package com.norrino.norrino.messages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.norrino.R;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.album.RecordSoundFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.likecomment.SmileyGridAdapter;
import com.norrino.norrino.likecomment.SmileyPageAdapter;
import com.norrino.norrino.parser.ComposeMessageParser;
import com.norrino.norrino.parser.MessageDetailParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.HorizontalListView;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;

/**
 * Implements the smiley key callback, the text watcher for the compose hint and the back-stack
 * hook that sets isPopped.
 */
public class ComposeMessageFragment extends BaseFragment implements View.OnClickListener,NorrinoConstants,SmileyGridAdapter.KeyClickListener, TextWatcher,MenuItemsFragment.BackStackInterface{

     private PullToRefreshListView pullList;
     private HorizontalListView horizontalList;
     private MessageDetailAdapter adapter;
     HorizontalListAdapter horizontalAdapter;
     private boolean isKeyBoardVisible=false;
     private ImageView smiley;
     private ImageView tapToAddUsers;
     private ImageView tapToCompose;
     private ImageView camera,gallery,audio;
     private Button send;
     private EditText commEditText;
     /**
      * Messages of the open conversation, keyed by message id; refresh requests read the first and
      * last entries as paging cursors.
      */
     private ParceableSparseArray msgDetail;
     PostNetworkRequest postNetworkRequest;
     /**
      * where is "detail" or "compose"; parentmsgid stays "0" until a conversation id is known,
      * either from the arguments or from the first successful send.
      */
     private String where,parentmsgid="0";
     CustomAlertDialog dialog;
     /**
      * User ids picked for a new conversation; sent as the friendid JSON array while in compose
      * mode.
      */
     ArrayList<String> invited=new ArrayList<String>();
     InputMethodManager imm;
     MessageDetailParser msgDetailParser;
     ComposeMessageParser composeParser;
     private MediaPlayer mp;
     private LinearLayout options;
     /**
      * Empty footer added to the list while the options panel is open, so the last messages are
      * not hidden behind the panel.
      */
     LinearLayout listfooter;
     private ImageView addOptions;
     private TextView countTxt;
     private LinearLayout smiley_type;
     private PopupWindow popupWindow;
     private ImageView map,address;
     private LinearLayout optionsBox;
     /**
      * "1" means on and "0" means off; both start at "1", so the map and address toggles begin
      * selected and are sent as-is with each message.
      */
     private String mapStatus="1";
     private String addressStatus="1";
     private LinearLayout messageDetail;
     /**
      * Set by fragmentPoppped; while true, onActivityCreated skips binding, listeners and the
      * first load.
      */
     private boolean isPopped;
     /**
      * Built lazily in composeMessageCommon from invited and sent as the friendid value in compose
      * mode.
      */
     JSONArray jsArray;
     Bundle b;
     /**
      * Plays an animation backwards by mapping input t to |t - 1|, so 0 gives 1, 0.25 gives 0.75
      * and 1 gives 0.
      */
     public class ReverseInterpolator implements Interpolator {
     	
         public float getInterpolation(final float input) {
              return Math.abs(input -1f);
          }
        }
     @Override
     public void onCreate(Bundle bundle){
     	super.onCreate(bundle);
     	// The arguments must hold "where"; contentEquals on a null string would throw here.
     	b=getArguments();
     	where=b.getString("where");
     	if(where.contentEquals("detail")){
     		parentmsgid=b.getString("msgid");
     	}
     	// A "uid" argument pre-seeds one invited user, so the compose screen opens with a
     	// recipient already chosen.
     	if(b.getString("uid")!=null){
     	invited.add(b.getString("uid"));
     	}
     	isPopped=false;
     }
     @Override 
     public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
     	View root=inflater.inflate(R.layout.messages_detail_layout, container,false);
     	return root;
     }
     @Override 
     public void onActivityCreated(Bundle savedInstanceState){
    	 super.onActivityCreated(savedInstanceState);
    	 // Runs the whole setup only when the fragment has not been marked popped.
    	 if(!isPopped){
    		 if(msgDetail!=null)
    			 msgDetail.clear();
    		 bindMyViews();
    		 setListeners();
    		 initializeMyViews();
    		 Bundle bundle=getArguments();
    		 // The "add_members" flag is removed after it is read, so the jump to the friend
    		 // picker happens only once for these arguments.
    		 if(bundle!=null && bundle.containsKey("add_members")){
    			 if(bundle.getBoolean("add_members")){
    				 bundle.remove("add_members");
    				 switchToAddUsers();
    			 }
    		 }
    	 }
     }
     
     private void bindMyViews(){
    	 messageDetail=(LinearLayout)getView().findViewById(R.id.message_detail);
    	 smiley_type=(LinearLayout)getView().findViewById(R.id.msg_smiley_box);
    	 pullList=(PullToRefreshListView)getView().findViewById(R.id.message_chat_list);
    	 // The tapped friend list item's view is updated by the adapter itself; the list only
    	 // passes the position through.
    	 pullList.setShowLoadingView(false);
    	 horizontalList=(HorizontalListView)getView().findViewById(R.id.horizontal_list);
    	 send=(Button)getView().findViewById(R.id.post);
    	 commEditText=(EditText)getView().findViewById(R.id.comment);
    	 countTxt=(TextView)getView().findViewById(R.id.add_members);
    	 smiley=(ImageView)getView().findViewById(R.id.smiley);
    	 tapToAddUsers=(ImageView)getView().findViewById(R.id.tap_to_add_users);
    	 tapToCompose=(ImageView)getView().findViewById(R.id.tap_to_compose);
    	 options=(LinearLayout)getView().findViewById(R.id.options);
    	 commEditText.addTextChangedListener(this);
    	 camera=(ImageView)getView().findViewById(R.id.camera);
    	 gallery=(ImageView)getView().findViewById(R.id.gallery);
    	 audio=(ImageView)getView().findViewById(R.id.audio);
    	 addOptions=(ImageView)getView().findViewById(R.id.add_options);
    	 smiley=(ImageView)getView().findViewById(R.id.smiley);
    	 map=(ImageView)getView().findViewById(R.id.map_status);
    	 address=(ImageView)getView().findViewById(R.id.address_status);
    	 optionsBox=(LinearLayout)getView().findViewById(R.id.add_options_box);
     }
     private void setListeners(){
    	 smiley.setOnClickListener(this);
    	 send.setOnClickListener(this);
    	 commEditText.setOnClickListener(this);
    	 countTxt.setOnClickListener(this);
    	 camera.setOnClickListener(this);
    	 gallery.setOnClickListener(this);
    	 audio.setOnClickListener(this);
    	 map.setOnClickListener(this);
    	 address.setOnClickListener(this);
    	 optionsBox.setOnClickListener(this);
     }
     /**
      * Starts as the keyboard_height dimension and is replaced by the measured keyboard height
      * once the layout listener sees the keyboard open.
      */
     int keyBoardHeight;
     private void initializeMyViews(){
    	 listfooter=new LinearLayout(getActivity());
    	 keyBoardHeight=(int) getResources().getDimension(R.dimen.keyboard_height);
    	 imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	 // Detail mode hides the recipient strip and loads the first page with orderby "1" and
    	 // zero cursors; compose mode turns off pull-to-refresh because there is no conversation
    	 // yet.
    	 if(where.contentEquals("detail")){
    		horizontalList.setVisibility(View.GONE);
    		getMessageDetail("0", "0", "1");
    	 }
    	 else{
    		 pullList.setMode(PullToRefreshBase.Mode.DISABLED);
    		 horizontalAdapter=new HorizontalListAdapter(getActivity());
    		// With pre-seeded recipients the count shows their number and the compose hint is
    		// visible; otherwise a "+" invites the user to add members.
    		if(invited.size()!=0){
    			horizontalAdapter.setInvitedData(invited);
    			horizontalList.setAdapter(horizontalAdapter);
    			countTxt.setText(invited.size()+"");
    			tapToAddUsers.setVisibility(View.GONE);
    			tapToCompose.setVisibility(View.VISIBLE);
    		}
    		else{
    			tapToAddUsers.setVisibility(View.VISIBLE);
    			tapToCompose.setVisibility(View.GONE);
    			countTxt.setText("+");
    		}
    	 }
    	 horizontalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
				// Each tap toggles the visible state of the tapped recipient item in the adapter.
				HorizontalListAdapter adapter=	(HorizontalListAdapter)parent.getAdapter();
				if(adapter.isVisible(position)){
					adapter.makeInvisible(position);
				}
				else{
					adapter.makeVisible(position);
				}
				}
			});
    	 adapter=new MessageDetailAdapter(getActivity());
    	 pullList.setAdapter(adapter);
    	 pullList.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

 			@Override
 			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
 					PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
 			
 			}
    		});
   	  pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling from the start sends the first stored message's timestamp and id with orderby
		// "0"; pulling from the end sends the last stored message's with orderby "1". An empty
		// list sends "0" cursors with the matching order.
		PullToRefreshBase.Mode direction=pullList.getCurrentMode();
		if(direction==PullToRefreshBase.Mode.PULL_FROM_START){
			if(msgDetail!=null && msgDetail.size()>0){
				HashMap<String, Object>data=msgDetail.valueAt(0);
			 	String timestamp=(String) data.get("timestamp");
			 	String msgid=(String) data.get("msgid");
			 	getMessageDetail(timestamp, msgid, "0");
			}
			else{
				getMessageDetail("0", "0", "0");
			}
			}
		else if(direction==PullToRefreshBase.Mode.PULL_FROM_END){
		if(msgDetail!=null && msgDetail.size()>0){
		 	HashMap<String, Object>data=msgDetail.valueAt(msgDetail.size()-1);
		 	String timestamp=(String) data.get("timestamp");
		 	String msgid=(String) data.get("msgid");
		 	getMessageDetail(timestamp, msgid, "1");
		}
		else{
			getMessageDetail("0", "0", "1");
		}
			}
		}
	});
// Tracks the soft keyboard by comparing the root view height with the bottom of the visible window
// frame.
messageDetail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	int previousHeightDiffrence=0;
    public void onGlobalLayout() {
           Rect r = new Rect();
           messageDetail.getWindowVisibleDisplayFrame(r);
           int screenHeight = messageDetail.getRootView().getHeight();         
           // Example: root height 1920 and visible bottom 1100 give 820, which is over 100, so the
           // keyboard counts as visible and keyBoardHeight becomes 820.
           int heightDifference = screenHeight - r.bottom;
           // A drop of more than 50 pixels since the last layout means the keyboard is closing, so
           // the smiley popup is dismissed with it; for example 820 falling to 0.
           if(previousHeightDiffrence -heightDifference>50){
        	  if(popupWindow!=null)
   	    		  popupWindow.dismiss();
              }
           previousHeightDiffrence=heightDifference;
           if(heightDifference>100) { 
        	isKeyBoardVisible=true;
        	keyBoardHeight=heightDifference;
           }else{
           isKeyBoardVisible=false;
      
           }
          

	 }
	});
   	  // Sets the toggle icons from the current status strings, which both start at "1".
   	  if(mapStatus.contentEquals("0")){
    		 map.setSelected(false);
    	 }
    	 else{
     		map.setSelected(true);
     	}
    	 if(addressStatus.contentEquals("0")){
    		 address.setSelected(false);
    	 }
    	 else{
    		 address.setSelected(true);
    	 }
    	 
   	 commEditText.setOnTouchListener(new View.OnTouchListener() {

 		@Override
 		public boolean onTouch(View v, MotionEvent event) {
 			// In compose mode with no recipients the first touch hides the keyboard, shows an
 			// invite prompt and consumes the touch; isOnTouchCalled blocks further prompts until
 			// the dialog is cancelled.
 			if(where.contentEquals("compose")){
 				if(invited.size()==0 && !isOnTouchCalled){
 					imm.hideSoftInputFromWindow(commEditText.getWindowToken(), 0);
 				dialog=new CustomAlertDialog(getActivity(),1);
 		    	dialog.setTitle("Message");
 		    	dialog.setText("Invite members to Message");
 		    	dialog.setIcon(R.drawable.ic_messages_alert);
 		    	dialog.setListener(new CustomListener() {
 					
 					@Override
 					public void onOk(View v) {
 					}
 					
 					@Override
 					public void onCancel(View v) {
 						dialog.dismissDialog();
 						isOnTouchCalled=false;
 					}
 				});
 		    	dialog.showDialog();
 		    	isOnTouchCalled=true;
 		    	return true;
 				}
 			}
 			return false;
 		}
 	});
   	 commEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean focused) {
         
           // Focusing the text field while the smiley popup is showing closes the popup so the
           // keyboard and popup do not overlap.
           if (focused && popupWindow!=null && popupWindow.isShowing()) 
      	  
        	    	popupWindow.dismiss();
         
         }

     });
   	pullList.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {

 		@Override
 		public boolean onTouch(View v, MotionEvent event) {
 			// Touching the chat list closes the popup and re-enables the sliding menu; returning
 			// false lets the list still scroll.
 			if(popupWindow!=null && popupWindow.isShowing())
 				popupWindow.dismiss();
 			NorrinoMainActivity activity=(NorrinoMainActivity)getActivity();
 			activity.getSlidingMenu().setSlidingEnabled(true);
 			return false;
 		}
 	});
   	
   	horizontalList.setOnTouchListener(new View.OnTouchListener() {

 		@Override
 		public boolean onTouch(View v, MotionEvent event) {
 			 ViewGroup listParent = (ViewGroup)v.getParent();
 			 // Stops the parent from intercepting the gesture, so horizontal swipes on the
 			 // recipient strip are not taken over by the enclosing views.
 			 listParent.requestDisallowInterceptTouchEvent(true);
 			return false;
 		}
 	});
   	pullList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			boolean returnValue=false;
			if(msgDetail!=null && msgDetail.size()>0){
				// The list position includes header views, so the header count is subtracted to
				// get the index into msgDetail.
				HashMap<String, Object> data=msgDetail.valueAt(position-pullList.getRefreshableView().getHeaderViewsCount());
				String text=(String) data.get("msgtext");
				// Only messages with text offer the copy dialog; returning true consumes the long
				// click in that case.
				if(TextUtils.isEmpty(text)){
					returnValue=false;
				}
				else{
					UtilityFunctions.showTextCopyDialog(getActivity(),text);
					returnValue=true;
				}
			}
			return returnValue;
		}
	});
     }
     /**
      * Posts one page request of up to 10 messages: parentmsgid names the conversation, msgid and
      * timestamp are the cursor, and orderby picks the direction. The loader started here is
      * stopped by handler on each branch except the one that starts the parser.
      */
     public void getMessageDetail(String timestamp,String msgid,String orderby){
     	MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(getActivity());
 		String token=pref.getToken();
 	    MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
 		// StringBody can throw UnsupportedEncodingException; the request is then neither built nor
 		// sent.
 		try {
 			mPartEntity.addPart("user_token_id", new StringBody(token));
 			mPartEntity.addPart("mobiletype", new StringBody("3"));
 			mPartEntity.addPart("timestamp", new StringBody(timestamp));
 			mPartEntity.addPart("orderby", new StringBody(orderby));
 			mPartEntity.addPart("msgid", new StringBody(parentmsgid));
 			mPartEntity.addPart("lastmsgid", new StringBody(msgid));
 			mPartEntity.addPart("limit", new StringBody("10"));
 	        startLoader();
 	        postNetworkRequest = new PostNetworkRequest("https://api.example/norrino/messageDetails.php",
 	                mPartEntity, getActivity(), handler);
 	        postNetworkRequest.execute();
 		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
 		}
     }
     /**
      * Receives both the network result and the parsed result. onRefreshComplete runs first for
      * every message so the pull indicator always resets.
      */
     Handler handler=new Handler(){
    	 @Override
     	public void handleMessage(Message msg){
     		Bundle b=msg.getData();
     		int result=msg.arg1;
     		pullList.onRefreshComplete();
     		switch (result) {
     		case 9000:
     				String response=msg.getData().getString("response");
     				// The raw response is handed to a new parser that is given this same handler.
     				msgDetailParser=new MessageDetailParser(getActivity(),handler);
     				msgDetailParser.execute(response);
     			break;
     		case 9001:
     			showNetworkAlert("9001");
     			stopLoader();
     			break;
     		case 9002:
     			String count=b.getString("count");
     			NorrinoMainActivity activity=(NorrinoMainActivity)getActivity();
     			if(getActivity()!=null){
     				activity.updateCounts();
     			}
     			// The displayed count is one less than the received count; for example "4" is
     			// shown as "3".
     			countTxt.setText((Integer.parseInt(count)-1)+"");
     			ParceableSparseArray temp=( ParceableSparseArray)b.getParcelable("data");
     			// New entries are copied into the existing map by key, so refreshes from either
     			// end add to what is already loaded.
     			if(msgDetail==null)
     				msgDetail=new ParceableSparseArray();
     			if(temp!=null){
     				for (int i = 0; i < temp.size(); i++){
     					msgDetail.put(temp.keyAt(i), temp.valueAt(i));
     			     }
     			}
     			adapter.setData(msgDetail);
     			adapter.notifyDataSetChanged();
     			stopLoader();
     			break;
     		case 9003:
     			String code=b.getString("error");
     			showNetworkAlert(code);
     			stopLoader();
     			break;
     		}
     	
     	}
     };
     /**
      * Handles send results like handler does, but also switches a new conversation into detail
      * mode after the first successful send.
      */
     Handler composeHandler=new Handler(){
    	 @Override
      	public void handleMessage(Message msg){
      		Bundle b=msg.getData();
      		int result=msg.arg1;
      		switch (result) {
      		case 9000:
      				String response=msg.getData().getString("response");
      				 composeParser=new ComposeMessageParser(getActivity(),composeHandler);
      				composeParser.execute(response);
      			break;
      		case 9001:
      			showNetworkAlert("9001");
      			stopLoader();
      			break;
      		case 9002:
      			ParceableSparseArray temp=( ParceableSparseArray)b.getParcelable("data");
      			// The first send in compose mode takes the returned data as the whole
      			// conversation, uses its first key as parentmsgid and enables pulling in both
      			// directions.
      			if(where.contentEquals("compose")){
      				where="detail";
      				pullList.setMode(PullToRefreshBase.Mode.BOTH);
      				msgDetail=temp;
      				parentmsgid=msgDetail.keyAt(0)+"";
      				horizontalList.setVisibility(View.GONE);
      				tapToCompose.setVisibility(View.GONE);
      			}
      			else{
      				for (int i = 0; i < temp.size(); i++){
      					msgDetail.put(temp.keyAt(i), temp.valueAt(i));
      			     }
      			}
      			((ListView)pullList.getRefreshableView()).setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
      			adapter.setData(msgDetail);
      			adapter.notifyDataSetChanged();
      			stopLoader();
      			break;
      		case 9003:
      			String code=b.getString("error");
      			showNetworkAlert(code);
      			stopLoader();
      			break;
      		}
      	
      	}
     };
     /**
      * Builds the smiley popup sized to keyBoardHeight and pins it to the bottom of the window.
      */
     private void enablePopUpView()
     {
           LayoutInflater layoutInflater =  (LayoutInflater) LayoutInflater.from(getActivity());  
           View popUpView = layoutInflater.inflate(R.layout.smiley_pop_up, null);
         
           ViewPager pager=(ViewPager)popUpView.findViewById(R.id.emoticons_pager);
           // Keeps up to three pages on each side of the current one in memory.
           pager.setOffscreenPageLimit(3);
       	final ImageView first=(ImageView)popUpView.findViewById(R.id.first);
       	final ImageView second=(ImageView)popUpView.findViewById(R.id.second);
       
      	ArrayList<SmileyGridAdapter.GridItem>smileys=new ArrayList<SmileyGridAdapter.GridItem>();
      	for(int j=0;j<smileyCodeMap.length;j++){
      		smileys.add(smileyCodeMap[j]);
      	}
      	SmileyPageAdapter pageAdapter=new SmileyPageAdapter(getActivity(),smileys,this,21);
      	pager.setAdapter(pageAdapter);
      	pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      		
      		@Override
      		public void onPageSelected(int position) {
      		 // Only two page indicators exist, so only pages 0 and 1 change them.
      		 if(position==0){
      			 first.setImageResource(R.drawable.ic_circle_orange_smiley);
      			 second.setImageResource(R.drawable.ic_circle_white_smiley);
      		 }
      		 else if(position==1){
      			 second.setImageResource(R.drawable.ic_circle_orange_smiley);
      			 first.setImageResource(R.drawable.ic_circle_white_smiley);
      		 }
      		 
      			
      		}
      		
      		@Override
      		public void onPageScrolled(int position, float positionOffset,
      				int positionOffsetPixels) {
      			
      		}
      		
      		@Override
      		public void onPageScrollStateChanged(int state) {
      			
      		}
      	});
      	  // With the keyboard already open the popup sits over it; otherwise a spacer of the same
      	  // height is shown, so the popup does not cover the input row.
      	  if(isKeyBoardVisible){
      		smiley_type.setVisibility(View.GONE);
      	}
      	else{
      		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,keyBoardHeight);
      		smiley_type.setLayoutParams(params);
      		smiley_type.requestLayout();
      		smiley_type.setVisibility(View.VISIBLE); 
      	}
      	smiley.setBackgroundResource(R.drawable.msg_options_circle_red);
      	popupWindow = new PopupWindow(popUpView,  LinearLayout.LayoutParams.FILL_PARENT,keyBoardHeight);
      	// Dismissing the popup, from any path, hides the spacer and restores the black smiley
      	// icon.
      	popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					smiley_type.setVisibility(View.GONE);
					smiley.setBackgroundResource(R.drawable.msg_options_circle_black);
				
				}
			});
      	popupWindow.showAtLocation(pullList, Gravity.BOTTOM, 0,0); 
      	
      	
     }
     @Override
     public void keyClickedIndex(String index) {
    	 StringTokenizer st=new StringTokenizer(index,".");
         commEditText.append(st.nextToken());
     }
     /**
      * Opens the friend picker with request code 4: detail mode passes the conversation id,
      * compose mode passes the current recipient list.
      */
     private void switchToAddUsers(){
    	 Fragment frag=new MessageFriendListFragment();
        	Bundle b=new Bundle();
        	if(where.contentEquals("detail")){
        		b.putString("msgid", parentmsgid);
        	}
        	else{
        		b.putStringArrayList("invited", invited);
        	}
    	 	b.putString("where",where);
    	 	frag.setArguments(b);
    	 	frag.setTargetFragment(this, 4);
    	 	switchFragment(frag, true, MessageFriendListFragment.class.getName());
    	
     }
     @Override
 	public void onClick(View v) {
 		switch(v.getId()){
 		case R.id.smiley:
 			// The smiley button toggles the popup, creating it when none has been shown yet.
 			if (popupWindow != null) {
 			    if (popupWindow.isShowing()) {
 	
 			    	popupWindow.dismiss();
 	
 			    } else {
 			    	enablePopUpView();
 			    }
 			} else {
 				enablePopUpView();
 			}
 			break;
 		case R.id.comment:
 			if(popupWindow!=null && popupWindow.isShowing())
		    	popupWindow.dismiss();
 			break;
 		case R.id.post:
 			
 			// Text is trimmed before the checks, so input of only spaces counts as an empty
 			// message.
 			String text=commEditText.getText().toString().trim();
 			imm.hideSoftInputFromWindow(commEditText.getWindowToken(), 0);
 		  	if(text.length()==0){
 		  	dialog=new CustomAlertDialog(getActivity(),1);
 	  		dialog.setTitle("Message");
 	  		dialog.setText("Empty Message");
 	  	    dialog.setIcon(R.drawable.ic_messages_alert);
 	  	    dialog.setListener(new CustomListener() {
 				
 				@Override
 				public void onOk(View v) {
 					
 				}
 				
 				@Override
 				public void onCancel(View v) {
 					dialog.dismissDialog();
 				}
 			});
 	  	    dialog.showDialog();
 		  	}
		  	else{
		  	// A new conversation needs at least one recipient before anything is sent.
		  	if(invited.size()==0 && where.contentEquals("compose")){
		  		showNoInvitesDialog();
		  	}
		  	else{
 		  	// The field is cleared before the request is made, so the text is not kept if the send
 		  	// fails.
 		  	commEditText.setText("");
 			composeMessage(text);
 		  	}
		  	}
 			break;
 		case R.id.audio:
 			Fragment frag=new RecordSoundFragment();
  			b=new Bundle();
  			 // The recording fragment gets the output path and reports back with request code 111.
  			 File file =UtilityFunctions.getOutputMediaFile(2);
  			b.putString("audio_path",file.getAbsolutePath());
  			frag.setArguments(b);
  			frag.setTargetFragment(this, 111);
  			switchFragment(frag, true, RecordSoundFragment.class.getName());
 			break;
 		case R.id.add_members:
 			switchToAddUsers();
 			break;
 		case R.id.camera:
 			// The camera writes to the same output file that onActivityResult falls back to when
 			// the result carries no URI; camera and gallery share request code 200.
 			Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 			Uri picUri = Uri.fromFile(UtilityFunctions.getOutputMediaFile(1));
 		    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
 		    startActivityForResult(takePhotoIntent, 200);
 			break;
 		case R.id.gallery:
 			Intent pickIntent = new Intent(Intent.ACTION_PICK,
 	                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
 	
 			startActivityForResult(pickIntent, 200);
 			break;
 		case R.id.map_status:
 			// Each toggle flips its status string between "0" and "1" and mirrors it in the
 			// selected state of the icon.
 			if(mapStatus.contentEquals("0")){
 				mapStatus="1";
        		map.setSelected(true);
        	}
        	else{
        		mapStatus="0";
        		map.setSelected(false);
        	}
 			break;
 		case R.id.address_status:
        	if(addressStatus.contentEquals("0")){
        		addressStatus="1";
        		address.setSelected(true);
        	}
        	else{
        		addressStatus="0";
        		address.setSelected(false);
        	}
 			break;
 		case R.id.add_options_box:
 			if(where.contentEquals("compose")&& invited.size()==0){
 		  		showNoInvitesDialog();
 		  	}
 		  	else{
 			Animation rotate=AnimationUtils.loadAnimation(getActivity(),R.anim.rotate);
 			// Opening slides the panel in and adds a footer as tall as the panel, so the list can
 			// scroll its last items above it.
 			if(options.getVisibility()==View.GONE ||options.getVisibility()==View.INVISIBLE){
 				addOptions.startAnimation(rotate);
 				UtilityFunctions.slideInFromBottom(options, null);
 				AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,options.getHeight());
 				listfooter.setLayoutParams(params);
 				pullList.getRefreshableView().addFooterView(listfooter);
 				UtilityFunctions.expandList(listfooter, adapter,null);
 			}
 			else{
 				closeOptions();
 			}
 		  	}
 			break;
 		}
 	}
     boolean isOnTouchCalled=false;
     /**
      * Prompt shown when a compose-mode action needs recipients but none are chosen.
      */
     private void showNoInvitesDialog(){
     	
     	dialog=new CustomAlertDialog(getActivity(),1);
    		dialog.setTitle("Message");
    		dialog.setText("Invite members to Message");
    	    dialog.setIcon(R.drawable.ic_friends_black);
    		dialog.setListener(new CustomListener() {
    			
    			@Override
    			public void onOk(View v) {
    				
    			}
    			
    			@Override
    			public void onCancel(View v) {
    				dialog.dismissDialog();
    			}
    		});
    	    dialog.showDialog();
     }
     public void closeOptions(){
    		

        	// Does nothing unless the panel is visible. The footer is collapsed when the slide-out
        	// starts and removed once it ends; it is held in a final local for the listener.
        	if(options.getVisibility()==View.VISIBLE){
        	  final View footer=listfooter;
        	  Animation rotate=AnimationUtils.loadAnimation(getActivity(),R.anim.rotateback);
        		addOptions.startAnimation(rotate);
        		UtilityFunctions.slideOutBottom(options,new Animation.AnimationListener() {
    				
    				@Override
    				public void onAnimationStart(Animation animation) {
    					UtilityFunctions.collapseList(footer,null );
    				}
    				
    				@Override
    				public void onAnimationRepeat(Animation animation) {
    					
    				}
    				
    				@Override
    				public void onAnimationEnd(Animation animation) {
    					options.setVisibility(View.GONE);
    					((ListView)pullList.getRefreshableView()).removeFooterView(footer);
    				}
    			});
        	}
     }
     /**
      * When the popup is showing it is rebuilt after an orientation change, so it is laid out
      * again with the current keyBoardHeight.
      */
     @Override
     public void onConfigurationChanged(Configuration newConfig) {

    	 super.onConfigurationChanged(newConfig);
    	 
     	// Checks the orientation of the screen
     	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
     		if (popupWindow != null) {
 			    if (popupWindow.isShowing()) {
 			    	popupWindow.dismiss();
 			    	enablePopUpView();
 			    }
 			} 
     		messageDetail.setBackgroundResource(R.drawable.bg_message);
     	} 
     	else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
     		if (popupWindow != null) {
 			    if (popupWindow.isShowing()) {
 			    	popupWindow.dismiss();
 			    	enablePopUpView();
 			    }
 			} 
     		messageDetail.setBackgroundResource(R.drawable.bg_message);
     	}
     }
     @Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		FragmentActivity activity = getActivity();
         // Every request is ignored unless the result is RESULT_OK.
         if (resultCode == FragmentActivity.RESULT_OK) {
             switch (requestCode) {
         
             case 4:
             	// Request 4 is the friend picker; in compose mode its "invited" list replaces the
             	// recipients.
             	if(where.contentEquals("compose")){
             	invited=data.getStringArrayListExtra("invited");
             	}
             	else{
             		String count=data.getStringExtra("count");
            
             	}
            
             	break;
             
             case 200:
                 // Request 200 uses the returned URI for a gallery pick, or the camera output file
                 // otherwise, then crops it to a 1:1 ratio under request 309.
                 Uri selectedImage = null;
                 // To check if result came from gallery
                 if (data != null && data.getData() != null) {

                     selectedImage = data.getData();

                 } else { // if image came from camera by default
                     selectedImage = Uri
                             .fromFile(UtilityFunctions.getOutputMediaFile(1));

                 }

           
             	Intent intent=new Intent( getActivity(),CropActivity.class);
             	intent.putExtra("aspectX", 1);
             	intent.putExtra("aspectY", 1);
              	intent.setData(selectedImage);
                startActivityForResult(intent, 309);
             	break;
             case 309:
                 
                 Bitmap bmp;
                 // The cropped file is decoded and re-encoded as JPEG at quality 100, and the
                 // bytes are sent as an image message.
                 Uri uri = data.getData();
                 String path=uri.getPath();
                 bmp = BitmapFactory.decodeFile(path);

                 ByteArrayOutputStream bas=new ByteArrayOutputStream();
                 bmp.compress(Bitmap.CompressFormat.JPEG, 100, bas);
                 composeMessage(bas.toByteArray());
                 break;
             case 111:
            	activity = getActivity();
              	if (resultCode == FragmentActivity.RESULT_OK) {

              		// Request 111 sends "final.MP4" from the folder of the audio output path, and
              		// only if that file exists.
              		File file=   new File(UtilityFunctions.getOutputMediaFile(2).getParent(), "final.MP4");
              	    if (file.exists()) {
         					composeMessage(file);
              	    }
              	}
              	break;
             }
 		}
     }
      /**
       * Sends a text message encoded as UTF-8; the other overloads add audio or image parts, skip
       * the part when given null, and share composeMessageCommon.
       */
      public void composeMessage(String text){
     	 
    	 MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      		try {
      			mPartEntity.addPart("message", new StringBody(text, Charset.forName("UTF-8")));
      			composeMessageCommon(mPartEntity);
      		} catch (UnsupportedEncodingException e) {
      			e.printStackTrace();
      		}
     }
      public void composeMessage(File file){
     	
      	MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      	if(file!=null)
 			mPartEntity.addPart("messageaudio",  new FileBody(file));
 		composeMessageCommon(mPartEntity);
     }
      public void composeMessage(byte [] imageBytes){
     	
   	 MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
   	if(imageBytes!=null)
			mPartEntity.addPart("messageimage", new ByteArrayBody(imageBytes, "image.png"));
  		composeMessageCommon(mPartEntity);
     }
     
      /**
       * Adds the token, target, location and toggle fields to a prepared entity and posts it, with
       * results going to composeHandler.
       */
      public void composeMessageCommon(MultipartEntity mPartEntity){
    		// Each call appends every current recipient to jsArray.
    		if(invited!=null && invited.size()>0){
    			for(int i=0;i<invited.size();i++){
    				if(jsArray==null)
    					jsArray=new JSONArray();
    				jsArray.put(invited.get(i));
    			}
    		}
    	MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(getActivity());
		String token=pref.getToken();
    	
    		try {
    			mPartEntity.addPart("user_token_id", new StringBody(token));
    			// Compose mode sends message id "0" with the recipient array; detail mode sends
    			// the last stored key, or "0" when nothing is loaded, with an empty friendid.
    			if(where.contentEquals("compose")){
    				mPartEntity.addPart("msgid", new StringBody("0"));
    				mPartEntity.addPart("friendid", new StringBody(jsArray.toString()));
    			}
    			else{
    				String msgid="0";
    				if(msgDetail!=null && msgDetail.size()>0){
    					msgid=msgDetail.keyAt(msgDetail.size()-1)+"";
    				}
    				mPartEntity.addPart("msgid", new StringBody(msgid));
    				mPartEntity.addPart("friendid", new StringBody(""));
    			}
    			mPartEntity.addPart("parent_id", new StringBody(parentmsgid));
    			double location[]=MovtonPreferences.getPreferenceInstance(getActivity()).getuserCurrentLocation();
    			// Coordinates are sent only when a stored location exists.
    			if(location!=null){	
    				mPartEntity.addPart("lat", new StringBody(location[0]+""));
    				mPartEntity.addPart("lon", new StringBody(location[1]+""));
    			}
    			mPartEntity.addPart("map_status", new StringBody(mapStatus));
    			mPartEntity.addPart("address_status", new StringBody(addressStatus));
       	        startLoader();
    	        postNetworkRequest = new PostNetworkRequest("https://api.example/norrino/messageCreate.php",
    	                mPartEntity, getActivity(), composeHandler);
    	       
    	        postNetworkRequest.execute();
    	        // The options panel is closed after each send.
    	        closeOptions();
    		} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    		}
     }
      @Override
  	public void beforeTextChanged(CharSequence s, int start, int count,
  			int after) {
  		
  	}

  	@Override
  	public void onTextChanged(CharSequence s, int start, int before, int count) {
  		
  	}

  	@Override
  	public void afterTextChanged(Editable s) {
  		// In compose mode the "tap to compose" hint shows only while the field is empty and
  		// recipients exist; any typed text hides it.
  		if(where.contentEquals("compose")){
  		if(commEditText.getText().toString().length()==0){
  			if(invited.size()>0){
  				tapToCompose.setVisibility(View.VISIBLE);
  			}
  		}
  		else{
  			tapToCompose.setVisibility(View.GONE);
  		}
  		}
  	}
  	@Override
  		public void fragmentPoppped() {
  			isPopped=true;
  		}
      
      @Override
  	 public void onDestroyView() {
     	// Pending network and parser tasks are cancelled so their handlers do not update views
     	// that are being destroyed; open popups and playback are stopped too.
     	if(postNetworkRequest!=null)
     		postNetworkRequest.cancel(true);
     	if(msgDetailParser!=null)
     		msgDetailParser.cancel(true);
     	if(composeParser!=null)
     		composeParser.cancel(true);
     	if (popupWindow != null) {
     		popupWindow.dismiss();
     	}
     	if(adapter.getMediaPlayer()!=null){
         	adapter.getMediaPlayer().stop();
         }
  		super.onDestroyView();
  	 }
      @Override
      public void OnMenuOpen() {
    	  // Opening the side menu closes the smiley popup first.
    	  if(popupWindow!=null)
    		  popupWindow.dismiss();
    	  super.OnMenuOpen();
    	 
      }
}
