/*
 * Shows one event, passed in as a serialized map, and lets the user act on it. onCreate reads the
 * map and a pastInvitedUpcoming flag from the arguments. onActivityCreated inflates a detached
 * header, binds views and listeners, then initializeMyViews fills the header and hands it, with
 * the map, to a child CommentLikeFragment. Clicks open friend-list, edit and map fragments, whose
 * results come back through onActivityResult by request code, or post accept, reject and delete
 * requests whose replies all reach deleteEventHandler. A MediaPlayer streams the event audio,
 * toggled from the sound view and released in onDestroyView.
 */
package com.norrino.norrino.calendar;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.likecomment.CommentLikeFragment;
import com.norrino.norrino.parser.CommentLikeListParser;
import com.norrino.norrino.parser.CommentLikeParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.SquareImageView;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailFragment extends BaseFragment implements View.OnClickListener, NorrinoConstants, MenuItemsFragment.BackStackInterface{
	private ImageView delete;
	private ImageView edit;
	private ImageView inviteFrnds;
	private ImageView pending;
	private LinearLayout eventDetail;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private View header;
	private ImageView user_pic;
	private SquareImageView event_pic;
	private SquareImageView sound;
	private SquareImageView map;
	private TextView heading;
	private TextView title;
	private TextView description;
	private HashMap<String, Object> eventData;
	private String owner;
	private String name;
	private String desc;
	private String timestamp;
	private String lat;
	private String lon;
	private String eventid;
	private ArrayList<String> invited;
	private LinearLayout acceptReject;
	private Button accept;
	private Button ignore;
	LinearLayout top;
	private String pastInvitedUpcoming;
	/**
	 * Set only by fragmentPoppped; once true, onActivityCreated skips inflating, binding and
	 * filling, so the fields keep the views from the first pass.
	 */
	private boolean isPopped;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPopped = false;
		Bundle b = getArguments();
		// getArguments must be non-null; the "map" entry may be missing, in which case
		// onActivityCreated leaves the views unfilled until updateData supplies a map.
		eventData = (HashMap<String, Object>) b.getSerializable("map");
		// Compared only against "2" in initializeMyViews and forwarded to the friend-list
		// fragments; it must be non-null whenever initializeMyViews reaches its last branch.
		pastInvitedUpcoming = b.getString("pastInvitedUpcoming");
		
		imageLoader = ImageLoader.getInstance();
		// Rounded corners of radius 10, used only for the user thumbnail; initializeMyViews
		// shadows this with a local set for the event picture.
		options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.ic_stub)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .displayer(new RoundedBitmapDisplayer(10))
        .build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.event_details, container,false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isPopped){
			
		
			// Inflated with no parent because it is not attached to this layout but given to
			// CommentLikeFragment.addHeader, which is why bindMyViews looks up the picture and
			// text views on header rather than on getView.
			header = LayoutInflater.from(getActivity()).inflate(R.layout.event_detail_header, null);
			bindMyViews();
			setListeners();
			if(eventData!=null){
				initializeMyViews();
			}
		}
	}
	
	/**
	 * Replaces the map and redraws. bindMyViews must already have run, since initializeMyViews
	 * touches the bound views and also swaps in a new child comment fragment.
	 */
	public void updateData(HashMap<String, Object> eventData){
		this.eventData = eventData;
		initializeMyViews();
	}


	/**
	 * Views from the fragment root need getView, which is non-null only after onCreateView, so
	 * this runs from onActivityCreated after header has been inflated.
	 */
	private void bindMyViews() {
		delete = (ImageView)getView().findViewById(R.id.delete);
		edit = (ImageView)getView().findViewById(R.id.edit);
		inviteFrnds = (ImageView)getView().findViewById(R.id.invite_frnd);
		pending = (ImageView)getView().findViewById(R.id.pending);
		
		eventDetail = (LinearLayout) getView().findViewById(R.id.detail);
		top = (LinearLayout) getView().findViewById(R.id.top);

		user_pic= (ImageView) header.findViewById(R.id.user_pic);
		event_pic= (SquareImageView)header.findViewById(R.id.event_pic);
		sound= (SquareImageView) header.findViewById(R.id.sound);
		map = (SquareImageView) header.findViewById(R.id.map);
		heading = (TextView)header.findViewById(R.id.heading);
		title = (TextView) header.findViewById(R.id.event_title);
		description = (TextView) header.findViewById(R.id.event_description);
		// soundProgress is declared further down with the media fields; it must be bound here
		// before playsound or releaseSound can touch it.
		soundProgress = (ProgressBar) header.findViewById(R.id.progress);
		
		acceptReject = (LinearLayout) getView().findViewById(R.id.accept_ignore);
		accept = (Button) getView().findViewById(R.id.accept);
		ignore = (Button) getView().findViewById(R.id.ignore);
		
		
	}

	private void setListeners() {
		delete.setOnClickListener(this);
		edit.setOnClickListener(this);
		inviteFrnds.setOnClickListener(this);
		pending.setOnClickListener(this);
		sound.setOnClickListener(this);
		map.setOnClickListener(this);
		
		accept.setOnClickListener(this);
		ignore.setOnClickListener(this);
		
	}


	/**
	 * The "lat", "lon" and "audiourl" entries must be non-null strings because each is trimmed;
	 * "eventowner" and "eventowneraccept" must be non-null for the visibility checks.
	 */
	@SuppressWarnings("unchecked")
	private void initializeMyViews() {
		desc = (String) eventData.get("eventdesc");
		eventid = (String) eventData.get("eventid");
		lat = ((String) eventData.get("lat")).trim();
		lon = ((String) eventData.get("lon")).trim();
		invited = (ArrayList<String>) eventData.get("friends");
		timestamp = (String) eventData.get("eventdate");
		
		// The play icon replaces the layout default only when the trimmed audio URL has text.
		if(!TextUtils.isEmpty( ((String) eventData.get("audiourl") ).trim()) ){
			sound.setBackgroundResource(R.drawable.ic_sound_box_event_details);
			sound.setImageResource(R.drawable.ic_play_white);
		}
		// An empty latitude means no location, so the map view keeps its default image and onClick
		// ignores taps on it.
		if(!TextUtils.isEmpty(lat)){
			map.setImageDrawable(null);
			map.setBackgroundResource(R.drawable.ic_map_event_details);
		}
		title.setText((String) eventData.get("eventname"));
		description.setText(desc);
		
		//USER IMAGE
		imageLoader.displayImage((String) eventData.get("userthumb"), user_pic, options);
		
		//EVENT IMAGE
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.ic_event_placeholder_big)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .displayer(new RoundedBitmapDisplayer(20))
        .cacheInMemory()
        .cacheOnDisc()
        .build();
		// This local options shadows the field: a large event placeholder, radius 20, cached in
		// memory and on disc.
		imageLoader.displayImage((String) eventData.get("detailimage"), event_pic, options);
		
		owner = (String) eventData.get("eventowner");
		String accept = (String) eventData.get("eventowneraccept");
		
		// Owner "-1" shows the top bar without edit, delete and invite. Owner "0" with accept "0"
		// shows the accept/ignore row instead. Otherwise the top bar shows, and past events ("2")
		// or owner "0" hide edit and invite. Example: owner "0", accept "1", flag "1" gives the
		// top bar with edit and invite hidden.
		if(owner.contentEquals("-1")){
			top.setVisibility(View.VISIBLE);
			edit.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			inviteFrnds.setVisibility(View.GONE);
		}
		else if(accept.contentEquals("0") && owner.contentEquals("0")){
			acceptReject.setVisibility(View.VISIBLE);
		}
		else{
			top.setVisibility(View.VISIBLE);
			if(pastInvitedUpcoming.contentEquals("2") || owner.contentEquals("0")){
				edit.setVisibility(View.GONE);
				inviteFrnds.setVisibility(View.GONE);
				acceptReject.setVisibility(View.GONE);
			}
		}
		if(owner.contentEquals("1")){
			name = "You";
		}
		else{
			name = (String) eventData.get("username");
		}
		// Example: owner "1" gives "You have announced an event on …"; any other owner puts the
		// "username" entry in front. The date text comes from
		// UtilityFunctions.getTimeAsDateAndTime.
		heading.setText(name+" have announced an event on "+UtilityFunctions.getTimeAsDateAndTime(timestamp));
		
		// replace under the class-name tag means each call, including from updateData, swaps in a
		// fresh child rather than stacking another.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment frag = new CommentLikeFragment();
		
		((CommentLikeFragment)frag).addHeader(header);
		
		Bundle b = new Bundle();
		b.putSerializable("map", eventData);
		b.putString("where", "events");
		frag.setArguments(b);
		ft.replace(R.id.like_comment_container, frag, CommentLikeFragment.class.getName());
		ft.commit();
		// Runs the commit at once, so the child fragment is attached before this method returns
		// rather than on a later pass of the main loop.
		getChildFragmentManager().executePendingTransactions();
		
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.invite_frnd:
			Fragment frag = new EventFriendListFragment();
			Bundle b = new Bundle();
			b.putString("eventid", eventid);
			b.putString("remindInvite", "invite");
			b.putString("owner", owner);
			b.putStringArrayList("invited", invited);
			b.putString("pastInvitedUpcoming", pastInvitedUpcoming);
			frag.setArguments(b);
			
			// Request code 333 brings the new invited list back through onActivityResult.
			frag.setTargetFragment(this, 333);
			switchFragment(frag,true,EventFriendListFragment.class.getName());
			break;
			
		case R.id.edit:
			Fragment frag2 = new CreateEditEventFragment();
			Bundle b2 = new Bundle();
			b2.putString("createEdit", "edit");
			b2.putSerializable("eventMap", eventData);
			frag2.setArguments(b2);
			
			// Request code 335 brings the edited event map back through onActivityResult.
			frag2.setTargetFragment(this, 335);
			switchFragment(frag2,true,CreateEditEventFragment.class.getName());
			break;
			
		case R.id.pending:
			Fragment frag1 = new EventFriendListFragment();
			Bundle b1 = new Bundle();
			b1.putString("eventid", eventid);
			b1.putString("owner", owner);
			b1.putString("pastInvitedUpcoming", pastInvitedUpcoming);
			// Same list fragment in "remind" mode, with no target fragment set, so nothing is read
			// back from it.
			b1.putString("remindInvite", "remind");
			frag1.setArguments(b1);
			
			switchFragment(frag1,true,EventFriendListFragment.class.getName());
			break;
			
			
		case R.id.delete:
			dialog = new CustomAlertDialog(getActivity(),2);
			dialog.setTitle("Confirmation");
			dialog.setText("Are you sure you want to delete this event.");
			dialog.setIcon(R.drawable.ic_friends_black);
			dialog.setListener(new CustomListener() {
				
				@Override
				public void onOk(View v) {
					MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
					String token = pref.getToken();
					
					MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					try {
						mPartEntity.addPart("user_token_id", new StringBody(token));
						mPartEntity.addPart("eventid", new StringBody(eventid));
						String url;
						// Only owner "1" posts to the delete endpoint; any other owner value posts
						// to the reject endpoint with the same fields.
						if(owner.contentEquals("1")){
							url = "https://server.example/norrino/deleteEvent.php";
						}
						else{
							url = "https://server.example/norrino/rejectEvent.php";
						}
						// Guarded so a loader that is already showing is not started a second
						// time.
						if(!isLoaderRunning()){
							startLoader();
						}
						postNetworkRequest = new PostNetworkRequest(url,mPartEntity,getActivity(),deleteEventHandler);
						postNetworkRequest.execute();
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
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
			break;
			
		case R.id.accept:
			MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
			String token = pref.getToken();
			
			MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				mPartEntity.addPart("user_token_id", new StringBody(token));
				mPartEntity.addPart("eventid", new StringBody(eventid));
				mPartEntity.addPart("mobiletype", new StringBody("3"));
				
				
				startLoader();
				// Shares deleteEventHandler with delete and reject; the handler recognises an
				// accept reply by its "acceptEvent" message.
				postNetworkRequest = new PostNetworkRequest("https://server.example/norrino/acceptEvent.php",mPartEntity,getActivity(),deleteEventHandler);
				postNetworkRequest.execute();
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			break;
			
		case R.id.ignore:
			MultipartEntity mPartEntity1 = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				mPartEntity1.addPart("user_token_id", new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
				mPartEntity1.addPart("eventid", new StringBody(eventid));
				// The reject request is sent only when no loader is running, and no loader is
				// started for it here.
				if(!isLoaderRunning()){
					postNetworkRequest = new PostNetworkRequest("https://server.example/norrino/rejectEvent.php",mPartEntity1,getActivity(),deleteEventHandler);
					postNetworkRequest.execute();
				}
				
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			break;
			
		case R.id.map:
			// Request code 334 has no case in onActivityResult, so any result from the map
			// fragment falls to its default branch.
			if(!lat.contentEquals("")){
				Fragment frag3 = new EventMapFragment();
				Bundle b3 = new Bundle();
				
				b3.putString("lon", lon);
				b3.putString("lat", lat);
				b3.putString("where", "detail");
				
				frag3.setArguments(b3);
				frag3.setTargetFragment(this, 334);
				switchFragment(frag3,true,EventMapFragment.class.getName());
			}
			break;
		
		case R.id.sound:
			// playPauseMedia returns false only when no player exists; only then is a new player
			// built, and only if the event has an audio URL. While a player is still preparing it
			// returns true, so the tap is swallowed.
			if(!playPauseMedia()){//if Media is null?
				if(!TextUtils.isEmpty((String) eventData.get("audiourl"))){//if url is available?
					playsound((String) eventData.get("audiourl"));
				}
			}
			break;
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results are dropped, leaving invited and eventData unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 333:
				invited = intent.getStringArrayListExtra("invited");
				// Keeps the map's "friends" entry in step with invited, so later invite screens
				// and edits start from the updated list.
				eventData.put("friends", invited);
				break;
			case 335:
				// Replaces the whole map but does not redraw; the views show the new data only
				// after initializeMyViews runs again.
				eventData = (HashMap) intent.getSerializableExtra("map");
				break;
		      default:
		        break;
			}
		}
	}

	
	private MediaPlayer mp;
	private boolean mpPrepared;
	ProgressBar soundProgress;
	/**
	 * Clearing mp makes the next tap on the sound view go through playsound again, because
	 * playPauseMedia then returns false.
	 */
	private void releaseSound() {
		soundProgress.setVisibility(View.GONE);
		if(mp!=null){
			mp.release();
			mp = null;
		}
	}
	/**
	 * mpPrepared stays false until onPrepared fires, so playPauseMedia ignores taps in between.
	 * prepareAsync loads the stream without blocking the UI thread, and the progress bar shows
	 * until playback starts or fails.
	 */
	private void playsound(String url) {
		mpPrepared = false;
		mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			soundProgress.setVisibility(View.VISIBLE);
			mp.reset();
			mp.setDataSource(url);
			mp.prepareAsync();
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mpPrepared = true;
					mp.start();
					sound.setImageResource(R.drawable.ic_pause_white);
					soundProgress.setVisibility(View.GONE);
				}
			});
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					sound.setImageResource(R.drawable.ic_play_white);
				}
			});
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener; the player is released and a later tap creates a new one.
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					sound.setImageResource(R.drawable.ic_play_white);
					releaseSound();
					return true;
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			releaseSound();
		} catch (SecurityException e) {
			e.printStackTrace();
			releaseSound();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			releaseSound();
		} catch (IOException e) {
			e.printStackTrace();
			releaseSound();
		}
	}

	/**
	 * Example: a prepared player that is playing pauses and shows the play icon; a paused one
	 * resumes and shows pause. A player still preparing returns true with no change; no player
	 * returns false.
	 */
	public boolean playPauseMedia() {
		if(mp!=null){
			if (!mpPrepared) {
				return true;
			}
			if (mp.isPlaying()) {
				sound.setImageResource(R.drawable.ic_play_white);
				mp.pause();
			} else {
				sound.setImageResource(R.drawable.ic_pause_white);
				mp.start();
			}
			return true;
		}
		else{
			return false;
		}
		
	}
	
	
	CommentLikeListParser commentLikeListParser;
	CommentLikeParser commentLikeParser;
	PostNetworkRequest postNetworkRequest;
	CustomAlertDialog dialog;
	@Override
	public void onPause() {
		super.onPause();
		// The loader is hidden whenever the fragment pauses, even if a request is still running.
		stopLoader();
		
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Cancels an unfinished request so a late reply is not handled after the views are gone.
		if(postNetworkRequest!=null && !postNetworkRequest.isCancelled()){
			postNetworkRequest.cancel(true);
		}
		stopLoader();
		// Frees the player with the view, so a rebuilt view starts with no player and no paused
		// playback.
		if(mp!=null){
			mp.release();
			mp = null;
		}
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	
	}
	int deleteInvite = 0;
	/**
	 * Created when the fragment is constructed, so it is bound to that thread's Looper; every
	 * network reply in this fragment arrives here.
	 */
	Handler deleteEventHandler = new Handler(){
		@Override
    	public void handleMessage(Message msg) {
    		Bundle bundle =msg.getData();
    		// arg1 carries the outcome: 9001 shows a network alert with that code as text, 9000
    		// carries a "response" string in the data bundle.
    		int result = msg.arg1;
    		switch (result) {
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			case 9000:
				String response = msg.getData().getString("response");
				JSONObject jsobject = null;
				try {
					jsobject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				stopLoader();
				// A reply that is not valid JSON only stops the loader; the screen stays as it is.
				if (jsobject == null)
					return;
				
				String message = jsobject.optString("message");
				// "acceptEvent" and any message other than "error" both remove this fragment;
				// "error" shows the server's "error" text and keeps the screen.
				if (message.contentEquals("acceptEvent")) {
					removeFragment();
				}
				else if(message.contentEquals("error")){
					message = jsobject.optString("error");
					showNetworkAlert(message);
					return;
				}
				else{
					removeFragment();
				}
				
				break;

			default:
				break;
			}
    	}
	};
	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
}
