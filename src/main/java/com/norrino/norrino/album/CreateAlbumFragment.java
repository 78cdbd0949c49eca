/*
 * Shows a form for creating an album. The title field drops any typed or pasted chunk that
 * contains a space. A collapsible panel chooses privacy "1" (Private) or "2" (Friends). On save,
 * the title is checked against album names already held in ParsedData, then createAlbum posts
 * token, title, desc and privacy as a multipart form through PostNetworkRequest, handing it this
 * fragment's handler. The handler reads msg.arg1 (9000 or 9001). On success it notifies the target
 * fragment and removes this one; on an error field it shows an alert.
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
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment class to create new album with name 
 * albumTitleEdt and description albumDescEdt 
 *  
 */
public class CreateAlbumFragment extends BaseFragment implements View.OnClickListener,NorrinoConstants{

	NorrinoMainActivity activity;
	EditText albumTitleEdt,albumDescEdt;
	Button saveAlbumBtn;
	PostNetworkRequest postNetworkRequest;
	String title,desc;
	ParsedData data;
	String message;
	String albumId;
	LinearLayout privacy,privacyItems;
	TextView selectedPrivacy,privat,friends;
	/**
	 * Starts at "2" (Friends) and is sent unchanged as the "privacy" part; only the privat and
	 * frnd clicks change it, to "1" or "2".
	 */
	String privacyId="2";

	private ArrayList<String> albumList;
	CustomAlertDialog dialog;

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
		// The hosting activity must be a NorrinoMainActivity, or this cast throws
		// ClassCastException.
		activity=(NorrinoMainActivity) getActivity();
		albumList=new ArrayList<String>();

		// This shared singleton supplies the existing album names for the duplicate-title check on
		// save.
		data=ParsedData.getInstance();

		// bindViews must run before setListeners, because the listeners are attached to the fields
		// it fills; both rely on getView() returning the layout inflated in onCreateView.
		bindViews();
		setListeners();

	}

	/**
	 * Binds the views of the layout to fields and restricts the album title input
	 */
	public void bindViews(){
		albumTitleEdt=(EditText) getView().findViewById(R.id.albumTitleEdt);
		albumDescEdt=(EditText) getView().findViewById(R.id.albumDescEdt);
		saveAlbumBtn=(Button) getView().findViewById(R.id.saveAlbumBtn);
		selectedPrivacy = (TextView) getView().findViewById(R.id.selected_privacy);
		privacyItems = (LinearLayout) getView().findViewById(R.id.privacy_items);
		privat = (TextView) getView().findViewById(R.id.privat);
		friends = (TextView) getView().findViewById(R.id.frnd);
		privacy = (LinearLayout) getView().findViewById(R.id.privacy);
		// rejects any input chunk that contains a space character
		InputFilter alphaNumericFilter = new InputFilter() {
	        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	 
	          for (int k = start; k < end; k++) {
	            // Character.isSpaceChar matches Unicode space, line and paragraph separators, but
	            // not tab or newline, so those characters are not rejected here.
	            if (Character.isSpaceChar(source.charAt(k))) {
	 
	                // Returning "" discards the whole chunk, so pasting "my album" inserts nothing
	                // rather than "myalbum".
	                return "";
	            }
	          }
	 
	          // Returning null accepts the source text as it is.
	          return null;
	        }
	    };
	     // setFilters replaces the field's whole filter array, including any filters set from the
	     // layout.
	     albumTitleEdt.setFilters(new InputFilter[]{alphaNumericFilter});
	}

	/**
	 * Sets up the click listeners of the views to interact with user
	 */
	public void setListeners(){
		saveAlbumBtn.setOnClickListener(this);
		privat.setOnClickListener(this);
		friends.setOnClickListener(this);
		privacy.setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		/**
		 * Cancels the postnetworkRequest if it is not cancelled when this fragment is destroyed
		 */
		if(postNetworkRequest!=null){
			if(!postNetworkRequest.isCancelled())
				postNetworkRequest.cancel(true);
		}	
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privacy:
			// Anything other than GONE, including INVISIBLE, counts as open, so the panel
			// collapses and the arrow points down.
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
			// Choosing an option moves the checkmark, closes the panel, resets the arrow and
			// records the privacy code.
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
			title=albumTitleEdt.getText().toString();


			// The match is exact and case-sensitive, so "Trip" is rejected when "Trip" exists but
			// accepted when only "trip" does; it runs before the empty check.
			for(int i=0;i<data.getAlbumSize();i++){
				if(title.contentEquals((String)data.getAlbumData(i).get("name"))){
					dialog = new CustomAlertDialog(getActivity(), 1);
					dialog.setText("Album name already exists.");
					dialog.setTitle("Message");
					dialog.setIcon(R.drawable.ic_photo_alert);
					// Only onCancel dismisses the dialog; onOk does nothing.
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
					return;
				}
			}


			// An empty title stops the save here, and this dialog gets no listener.
			if(title==null||title.length()==0){
				dialog = new CustomAlertDialog(getActivity(), 1);
				dialog.setTitle("Oops!!");
				dialog.setText("Title cannot be empty.");
				dialog.setIcon(R.drawable.ic_photo_alert);
				dialog.showDialog();
				return;
			}
			// The description may be empty; it is sent as typed.
			desc=albumDescEdt.getText().toString();
			createAlbum();
			break;


		default:
			break;
		}
	}

	/**
	 * Sends the values to the server to create new album
	 */
	private void createAlbum() {

		MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(getActivity());
		String token=pref.getToken();

		// Title and description are encoded as UTF-8 so non-ASCII text survives; token and privacy
		// use StringBody's default charset.
		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
			mPartEntity.addPart("desc", new StringBody(desc, Charset.forName("UTF-8")));
			mPartEntity.addPart("privacy", new StringBody(privacyId));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The loader started here is stopped in every branch of the handler below.
		startLoader();
		postNetworkRequest=new PostNetworkRequest("https://albums.example/norrino/addalbum.php", mPartEntity,getActivity(),handler);
		postNetworkRequest.execute();
	}

	/**
	 * Handler that get the response from the server
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			/**
			 * If the network connection is successful the value of msg.arg1
			 * is 9000 otherwise it is 9001 
			 */
			int result=msg.arg1;
			if(result==9000){
				String response=msg.getData().getString("response");

				JSONArray jsArray=null;

				try {


					// The response is parsed as a JSON array, and only its first object is read.
					jsArray=new JSONArray(response);
					JSONObject jsObject=jsArray.optJSONObject(0);
					// optString returns "" when "error" is missing, so only a non-empty error
					// value counts as a failure, and that value is shown as the alert code.
					if(!jsObject.optString("error").contentEquals("")){
						String errorCode=jsObject.optString("error");
						stopLoader();
						showNetworkAlert(errorCode);
					}
					else{
						message=jsObject.optString("message");
						albumId=jsObject.optString("albumid");

						// The fragment that opened this one must have set itself as the target and
						// must be an AlbumsGridFragment. It is notified before this fragment is
						// removed.
						AlbumsGridFragment	targetFragment = (AlbumsGridFragment) getTargetFragment();

						targetFragment.albumCreated();
						stopLoader();

						removeFragment();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response stops the loader but shows no alert.
					stopLoader();
				}

			}
			else if(result==9001){
				stopLoader();
				// A failed connection is reported with the code "9001".
				showNetworkAlert("9001");
			}
		}
	};

}
