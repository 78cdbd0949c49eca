/*
 * Reuses the create-album layout to edit the album at index "album_position" in ParsedData.
 * initialize copies that album's id, name, description and privacy into the fields and privacy
 * widgets. It locks the title and privacy for three named albums and relabels the button. The
 * privacy panel works as in album creation. On save, editAlbum posts token, title, desc, albumid
 * and privacy to the update endpoint. When the handler sees the exact success message, it writes
 * the new values back into ParsedData at the same index and removes the fragment.
 */
package com.norrino.norrino.album;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomProgressDialog;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment class to edit album details
 * 
 */
public class EditAlbumFragment extends BaseFragment implements NorrinoConstants, View.OnClickListener{

	private NorrinoMainActivity activity;
	private Button updateBtn;
	private EditText albumTitleEdt;
	private EditText albumDescEdt;

	/**
	 * position indexes the ParsedData album list; albumId is the album's "id" parsed to int and
	 * sent back as decimal text.
	 */
	private int position,albumId;
	private ParsedData data;
	PostNetworkRequest postNetworkRequest;
	
	private String albumTitle;
	private String albumDesc;
	private CustomProgressDialog csDialog;
	LinearLayout privacy,privacyItems;
	TextView selectedPrivacy,privat,friends;
	/**
	 * Loaded from the stored album, then replaced by privat/frnd clicks; sent unchanged.
	 */
	private String privacyId;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.create_album_layout, container,
				false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity=(NorrinoMainActivity) getActivity();
		// Bundle.getInt returns 0 when "album_position" is absent, which would select the first
		// album.
		position=getArguments().getInt("album_position");
		// initialize must run after setListeners, because it clears the privacy listener for
		// locked albums; in the other order, setListeners would attach it again.
		bindViews();
		setListeners();
		initialize();
	
	}
	
	/**
	 * Binds the views in the layout to variables
	 * so as to interact with the elements in the layout
	 */
	private void bindViews() {
		// These three are looked up in the activity's whole view hierarchy and resolve to the
		// first view with each id, unlike the privacy views, which are searched only inside this
		// fragment's view.
		updateBtn=(Button) activity.findViewById(R.id.saveAlbumBtn);
		albumTitleEdt=(EditText) activity.findViewById(R.id.albumTitleEdt);
		albumDescEdt=(EditText) activity.findViewById(R.id.albumDescEdt);
		selectedPrivacy = (TextView) getView().findViewById(R.id.selected_privacy);
		privacyItems = (LinearLayout) getView().findViewById(R.id.privacy_items);
		privat = (TextView) getView().findViewById(R.id.privat);
		friends = (TextView) getView().findViewById(R.id.frnd);
		privacy = (LinearLayout) getView().findViewById(R.id.privacy);
		// rejects any input chunk that contains a space character
		InputFilter alphaNumericFilter = new InputFilter() {
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	 
	          for (int k = start; k < end; k++) {
	            if (Character.isSpaceChar(source.charAt(k))) {
	 
	                return "";
	            }
	          }
	 
	          return null;
	        }
	    };
	     albumTitleEdt.setFilters(new InputFilter[]{alphaNumericFilter});
	}
	/**
	 * Sets up the click listeners of the views to interact with user
	 */
	private void setListeners() {
		updateBtn.setOnClickListener(this);
		privat.setOnClickListener(this);
		friends.setOnClickListener(this);
		privacy.setOnClickListener(this);
	}
	/**
	 * Sets up the  required attributes,variables initial values
	 */
	private void initialize() {
		data=ParsedData.getInstance();

		// The stored "id" is a String and must hold a decimal integer, or parseInt throws
		// NumberFormatException.
		albumId=Integer.parseInt((String) data.getAlbumData(position).get("id"));
		albumTitle=(String) data.getAlbumData(position).get("name");
		albumDesc=(String) data.getAlbumData(position).get("desc");
		privacyId=(String) data.getAlbumData(position).get("privacy");
		
		// For "Profile", "Colours" and "Brag Pic" (exact, case-sensitive), the title cannot take
		// focus and the privacy panel cannot open; the description stays editable and is still
		// sent.
		if(albumTitle.contentEquals("Profile")){
			albumTitleEdt.setFocusable(false);
			albumTitleEdt.setFocusableInTouchMode(false);
			privacy.setOnClickListener(null);
		}
		
		if(albumTitle.contentEquals("Colours")){
			albumTitleEdt.setFocusable(false);
			albumTitleEdt.setFocusableInTouchMode(false);
			privacy.setOnClickListener(null);
		}
		
		if(albumTitle.contentEquals("Brag Pic")){
			albumTitleEdt.setFocusable(false);
			albumTitleEdt.setFocusableInTouchMode(false);
			privacy.setOnClickListener(null);
		}
		
		// A stored privacy other than "1" or "2" matches neither branch, so no checkmark is shown
		// and the label stays as in the layout.
		if(privacyId.contentEquals("2"))
		{
			selectedPrivacy.setText("Friends");
			friends.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_message_conversation, 0);
			privat.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else if(privacyId.contentEquals("1"))
		{
			selectedPrivacy.setText("Private");
			privat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_message_conversation, 0);
			friends.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// Only the label changes; the id stays saveAlbumBtn, so the click still reaches the
		// saveAlbumBtn case.
		updateBtn.setText("Update Album");

		InputFilter[] titleFilters=albumTitleEdt.getFilters();
		// setText passes through input filters, so with the space filter active a stored title
		// like "Summer trip" would be replaced by "" and the field left empty. The filters are
		// removed for this call and restored right after, so only later typing is filtered.
		albumTitleEdt.setFilters(new InputFilter[0]);
		albumTitleEdt.setText(albumTitle);
		albumTitleEdt.setFilters(titleFilters);
		albumDescEdt.setText(albumDesc);
		
	}
	/**
	 * Handles the privacy selection and sends the update
	 * when the update button is clicked
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privacy:
			if(privacyItems.getVisibility()==View.GONE) {
				UtilityFunctions.expand(privacyItems, null);
				selectedPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_privacy_up, 0);
			}
			else
			{
				UtilityFunctions.collapse(privacyItems, null);
				selectedPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_privacy_down, 0);
			}
			break;

		case R.id.privat:
			selectedPrivacy.setText("Private");
			UtilityFunctions.collapse(privacyItems, null);
			privat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_message_conversation, 0);
			friends.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			selectedPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_privacy_down, 0);
			privacyId="1";
			break;

		case R.id.frnd:
			selectedPrivacy.setText("Friends");
			UtilityFunctions.collapse(privacyItems, null);
			privat.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			friends.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_message_conversation, 0);
			selectedPrivacy.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_privacy_down, 0);
			privacyId="2";
			break;
			
		case R.id.saveAlbumBtn:
			editAlbum();
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the updated values to the server
	 */
	private void editAlbum() {

		MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(activity);
		String token=pref.getToken();
		// These fields are overwritten here and are the values the handler later writes into
		// ParsedData, so they match what was sent.
		albumTitle=albumTitleEdt.getText().toString();
		albumDesc=albumDescEdt.getText().toString();

		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("title", new StringBody(albumTitle, Charset.forName("UTF-8")));
			mPartEntity.addPart("desc", new StringBody(albumDesc, Charset.forName("UTF-8")));
			mPartEntity.addPart("albumid", new StringBody(albumId+""));
			mPartEntity.addPart("privacy", new StringBody(privacyId));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		startLoader();
		postNetworkRequest=new PostNetworkRequest("https://albums.example/norrino/updatealbum.php", mPartEntity,activity,handler);
		postNetworkRequest.execute();
	}
	/**
	 * Handler that get the response from the server
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			/**
			 * If the network connection is successful the value of msg.arg1
			 * is 9000 otherwise it is 9001 
			 */
			int result=msg.arg1;
			if(result==9000){

				// The loader is stopped before parsing, so it also stops when the response is
				// malformed.
				stopLoader();
				String response=msg.getData().getString("response");

				JSONObject jsobject=null;

				try {
					// This endpoint's response is parsed as a single JSON object, unlike the array
					// read on create; a parse failure returns with no alert.
					jsobject=new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				if(!jsobject.optString("error").contentEquals("")){
					String errorCode=jsobject.optString("error");
					showNetworkAlert(errorCode);
				}
				else{
					// Success needs this exact message, ignoring case. Any other message without
					// an error leaves the fragment open and ParsedData unchanged.
					if(jsobject.optString("message").equalsIgnoreCase("Album have been Updated")){
						
						// The three keys are passed first, then their new values in the same
						// order, for the album at the position it was loaded from.
						data.editAlbumData(position, "name", "desc","privacy", albumTitle, albumDesc,privacyId);
						removeFragment();
					}
				}
			}
			else if(result==9001){
				stopLoader();
				showNetworkAlert("9001");
			}
		}
	}; 

	
	
	/**
	 * Cancels the post network request when the view is destroyed  
	 */
	@Override
	public void onDestroyView() {
		/**
		 * Cancels the postnetworkRequest if it is not cancelled when this fragment is destroyed
		 */
		if(postNetworkRequest!=null){
			// Only the most recent request is held; cancelling before super.onDestroyView stops it
			// while this fragment is being torn down.
			if(!postNetworkRequest.isCancelled())
				postNetworkRequest.cancel(true);
		}	
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
}
