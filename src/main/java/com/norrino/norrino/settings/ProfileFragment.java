/*
 * Shows the signed-in user's profile (picture, names, status, friend and follow counts) and opens
 * other screens when its rows are tapped. It also posts two kinds of multipart requests: a status
 * update and a new profile picture. Profile strings are read from the ParsedData singleton. Each
 * request's reply comes back through its own Handler, which switches on msg.arg1 (9000 or 9001),
 * writes results back into ParsedData and the views, and stops the loader started before the
 * request. A new picture goes through three steps: a chooser started with request code 200,
 * CropActivity started with code 309, then the upload of the cropped file.
 */
package com.norrino.norrino.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.album.AlbumsGridFragment;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.feeds.FeedsUtility;
import com.norrino.norrino.friends.FrndSubscriberListFragment;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.PopupMessage;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class is fragment as item of Menu Screen
 *
 */
public class ProfileFragment extends BaseFragment implements NorrinoConstants,
		View.OnClickListener,MenuItemsFragment.BackStackInterface {

	// Declaring references of Views for further use
	private RelativeLayout account, appSettings, friends, subscribers, aboutMe,
			photos;
	private TextView friendCount, subsCount, updateStatus, fullname, username,
			tapToChangeStatus, status,cancel;
	private ImageView location,profileImg;
	
	private LinearLayout statusChange;
	private EditText statusEdt;
	
	/**
	 * Shared singleton that supplies every profile string shown here; both handlers write server
	 * values back into it on success.
	 */
	private ParsedData data;
	/**
	 * Uri of the picked or captured image; it is handed to CropActivity.
	 */
	private Uri selectedImage;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	/**
	 * lat and lon stay empty until an update_status tap finds a stored location. locationStatus is
	 * "1" or "0", is flipped by the location button, and is sent as addressstatus. statusTxt is
	 * read from the edit box at tap time.
	 */
	private String lat = "",lon = "",locationStatus = "1", statusTxt;
	/**
	 * Holds only the request started most recently, which is the one onDestroyView can cancel.
	 */
	PostNetworkRequest postNetworkRequest;
	/**
	 * Set by fragmentPoppped and checked in onActivityCreated.
	 */
	private boolean isPopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = ParsedData.getInstance();
		imageLoader = ImageLoader.getInstance();
		// Shows a stub while loading and a fallback when the Uri is empty, and caches downloads on
		// disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.cacheOnDisc().build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.profile_edit, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Binding and listener setup run only while fragmentPoppped has not been called. Once it
		// has, later calls leave the view fields as they are.
		if(!isPopped){
			// Must run before initializeMyViews, which dereferences every field it fills.
			bindMyViews();
			initializeMyViews();
		}
		
	}
	
	/**
	 * In this method i will bind the views
	 */
	private void bindMyViews() {
		account = (RelativeLayout) getView().findViewById(R.id.account);
		appSettings = (RelativeLayout) getView().findViewById(R.id.app_settings);
		friends = (RelativeLayout) getView().findViewById(R.id.friends);
		subscribers = (RelativeLayout) getView()
				.findViewById(R.id.subscribers);
		aboutMe = (RelativeLayout) getView().findViewById(R.id.about_me);
		photos = (RelativeLayout) getView().findViewById(R.id.photos);
		
		// textviews
		friendCount = (TextView) getView().findViewById(R.id.frnd_count);
		subsCount = (TextView) getView().findViewById(R.id.subs_count);
		updateStatus = (TextView) getView().findViewById(R.id.update_status);
		fullname = (TextView) getView().findViewById(R.id.userNameProfileTxt);
		username = (TextView) getView().findViewById(R.id.userEmailProfileTxt);
		tapToChangeStatus = (TextView) getView().findViewById(
				R.id.tap_to_change);
		status = (TextView) getView().findViewById(R.id.userStatusProfileTxt);
		cancel = (TextView) getView().findViewById(R.id.cancel);
		
		location = (ImageView) getView().findViewById(R.id.show_loaction);
		profileImg = (ImageView) getView().findViewById(R.id.profileImg);
		statusChange = (LinearLayout) getView().findViewById(R.id.status_change);
		statusEdt = (EditText) getView().findViewById(R.id.status);
	}

	/**
	 * In this method i will perform the initialization of Clicklsiteners
	 */
	@SuppressLint("NewApi") 
	private void initializeMyViews() {
		account.setOnClickListener(this);
		appSettings.setOnClickListener(this);
		friends.setOnClickListener(this);
		subscribers.setOnClickListener(this);
		aboutMe.setOnClickListener(this);
		photos.setOnClickListener(this);
		tapToChangeStatus.setOnClickListener(this);
		updateStatus.setOnClickListener(this);
		location.setOnClickListener(this);
		profileImg.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// Any arguments bundle, whatever it holds, opens the status editor at once.
		if(getArguments() != null)
			openstatus();
		imageLoader.displayImage(data.getStringData("userpic"),
				profileImg, options);
		// Used only to count friends for the label below.
		FriendsDatabase db = new FriendsDatabase(getActivity());
		statusEdt.setText(data.getStringData("status"));
		status.setText(data.getStringData("status"));
		// For example, a stored username of sam is shown as @sam.
		username.setText("@"+data.getStringData("username"));
		fullname.setText(FeedsUtility.getName(data.getStringData("fname"),
				data.getStringData("lname"), data.getStringData("username")));
		
		friendCount.setText("Friends "+ db.getFriendsNo());
		subsCount.setText("Anglers I Follow "+ data.getStringData("subscribercount"));
		
		// locationStatus starts as "1", so the button starts selected unless it was toggled
		// earlier in this instance.
		if(locationStatus.contentEquals("0"))
			location.setSelected(false);
		else
			location.setSelected(true);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * This method handles the click listeners
	 */
	@Override
	public void onClick(View v) { 
		// Fetched on every click, but only the cancel and update_status cases use it.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			      Activity.INPUT_METHOD_SERVICE);
		switch (v.getId()) {

		
		case R.id.about_me:
			switchFragment(new AboutMeFragment(), true, AboutMeFragment.class.getName());
			break;
		case R.id.friends:
			// The friends and subscribers rows share one list fragment, and the "where" argument
			// picks which list it shows.
			Fragment frag =  new  FrndSubscriberListFragment();
			Bundle b = new Bundle();
			b.putString("where", "friends");
			frag.setArguments(b);
			switchFragment(frag, true, FrndSubscriberListFragment.class.getName());

			break;
		// Reverses openstatus: restores the tap label, hides the editor and closes the keyboard.
		// The typed text stays in statusEdt.
		case R.id.cancel:
			UtilityFunctions.expand(tapToChangeStatus,null);
			statusChange.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(statusEdt.getWindowToken(), 0);
			break;
		case R.id.photos:

			frag = new AlbumsGridFragment();
			switchFragment(frag, true, AlbumsGridFragment.class.getName());
			break;
		case R.id.tap_to_change:
			openstatus();
			break;
		case R.id.show_loaction:
			// Only flips the flag and the button state; the value is sent with the next status
			// update.
			if(locationStatus.contentEquals("0")){
				locationStatus = "1";
				location.setSelected(true);
			}
			else{
				locationStatus = "0";
				location.setSelected(false);
			}
			break;
		case R.id.update_status:
			// If no location is stored, lat and lon keep their earlier values, which are empty
			// strings the first time. For example, a stored {12.5, 77.25} becomes "12.5" and
			// "77.25".
			statusTxt = statusEdt.getText().toString();
			double latLon[] = MovtonPreferences.getPreferenceInstance(getActivity()).getuserCurrentLocation();
			if(latLon != null){
				lat = latLon[0]+"";
				lon = latLon[1]+"";
			}
			// Empty text shows a dialog and sends nothing. TextUtils.isEmpty checks only length,
			// so text made of spaces is still posted.
			if(!TextUtils.isEmpty(statusTxt))
				updateStatus();
			else{
				final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), 1);
				dialog.setTitle("Message");
				dialog.setText("Empty status");
				dialog.setIcon(R.drawable.ic_norrino_alert);
				dialog.showDialog();
			}
			imm.hideSoftInputFromWindow(statusEdt.getWindowToken(), 0);
			
			break;
		case R.id.subscribers:
			frag = new FrndSubscriberListFragment();
			b = new Bundle();
			b.putString("where", "subscribers");
			frag.setArguments(b);
			switchFragment(frag, true, FrndSubscriberListFragment.class.getName());
			break;
		case R.id.account:
			switchFragment(new AccountSettingsFragment(), true, AccountSettingsFragment.class.getName());
			
			break;
		case R.id.app_settings:
			frag = new AppSettingsFragment();
			switchFragment(frag, true, AppSettingsFragment.class.getName());
			break;

		case R.id.profileImg:
			// The chooser offers a gallery pick plus a camera capture that writes to the file from
			// getOutputMediaFile(1).
			Intent pickIntent = new Intent(Intent.ACTION_PICK);
		    pickIntent.setType("image/*");

		    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    Uri uri = Uri.fromFile(UtilityFunctions.getOutputMediaFile(1));
		    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		    String pickTitle = "Select or take a new Picture";
		    Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
		    // Add the camera options.
		    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

		    // Request code 200 is matched in onActivityResult, which starts the crop step.
		    startActivityForResult(chooserIntent, 200);
		    break;
		default:
			break;
		}

	}

	private void openstatus(){
		// The label collapses first, and the editor expands only when that animation ends. Focus
		// and the keyboard are requested at once, without waiting for the animation.
		UtilityFunctions.collapse(tapToChangeStatus, new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				UtilityFunctions.expand(statusChange,null);
			}
		});
		
		statusEdt.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(statusEdt, InputMethodManager.SHOW_IMPLICIT);
	}
	
	//Handler for updaterstatus
	Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				final JSONObject jsobject;
				try {
					// A parse failure is only logged, and control falls through to stopLoader.
					jsobject = new JSONObject(response);
				
				if (jsobject != null) {
					// Success is recognised only by message equal to "statusupdate". The status
					// the server returns, not the local text, is stored and shown.
					if (jsobject.optString("message").equals("statusupdate")) {
						
						data.insertStringData("status", jsobject
								.optString("status"));
						UtilityFunctions.expand(tapToChangeStatus,null);
						statusChange.setVisibility(View.GONE);
						status.setText(jsobject.optString("status"));
						
						PopupMessage pop = new PopupMessage(getActivity(), 1000, "Success", R.drawable.ic_check_white);
 	     				pop.show();
 	     				
					} else {
						// Any other message shows the reply's "error" field.
						response = jsobject.optString("error");
						showNetworkAlert(response);
					}
				}
		    	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				stopLoader();

				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			}

		}
	};

	
	/**
	 * This is method for updating the status
	 */
	public void updateStatus() {
		// Only the status part is encoded as UTF-8; the other parts use StringBody's default
		// charset.
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(MovtonPreferences
					.getPreferenceInstance(getActivity()).getToken()));
			mPartEntity.addPart("lat", new StringBody(lat));
			mPartEntity.addPart("lon", new StringBody(lon));
			mPartEntity.addPart("status", new StringBody(statusTxt, Charset.forName("UTF-8")));
			mPartEntity.addPart("addressstatus", new StringBody(locationStatus));

			// Started before the request and stopped by statusHandler in both the 9000 and 9001
			// cases.
			startLoader();
			postNetworkRequest = new PostNetworkRequest("https://backend.example/norrino/statusupdate.php",
					mPartEntity, getActivity(),
					statusHandler);
			postNetworkRequest.execute();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	
	 /**
	  * JPEG bytes of the cropped image. They are used only to check that the image is not empty,
	  * because the upload sends the file at the crop path.
	  */
	 byte[] byte_arr;
	 //Handler that will handle profile pic
	 Handler handler = new Handler() {
 	     @Override
 	     public void handleMessage(Message msg) {
 	         int result = msg.arg1;
 	         switch (result) {
 	         case 9000:
 	        	String message = null;
 	     		String response = msg.getData().getString("response");
 	     		JSONObject jsObject = null;
 				try {
 					jsObject = new JSONObject(response);
 					message = jsObject.optString("message");
 					
 				} catch (JSONException e) {
 					e.printStackTrace();
 				}
 				
 				// message is null when parsing fails, so nothing but stopLoader runs. On success
 				// the large and thumbnail URLs are both stored and the thumbnail is reloaded.
 				if (message != null && message.contentEquals("updateprofilepic")) {
 					//If profilepic is updated
 					data.insertStringData("userpic_big",
 							jsObject.optString("userpic"));
 					data.insertStringData("userpic",
 							jsObject.optString("userthumb"));
 					imageLoader.displayImage(
 							data.getStringData("userpic"), profileImg,
 							options);
 					 
 				} else if (message != null && message.contentEquals("error")){
 					message = jsObject.optString("error");
 					showNetworkAlert(message);
 				}
 	        	stopLoader();
 	             break;
 	         case 9001:
 	             showNetworkAlert("9001");
 	             stopLoader();
 	             break;
 	         }
 	         
 	     }
 	 };
 	 
 	 
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	 
	        switch(requestCode) {
	        case 200:
	            if(resultCode == Activity.RESULT_OK){
	                // A gallery pick returns a data Uri. Otherwise the Uri is rebuilt with
	                // UtilityFunctions.getOutputMediaFile(1), the same call that produced the
	                // camera's EXTRA_OUTPUT.
	                if(imageReturnedIntent != null && imageReturnedIntent.getData() != null)
	                	selectedImage = imageReturnedIntent.getData();
	                else
	                	selectedImage = Uri.fromFile(UtilityFunctions.getOutputMediaFile(1));
	                
	                Intent intent = new Intent(getActivity(), CropActivity.class);
	                // A 1:1 aspect ratio asks for a square crop. The result comes back under code
	                // 309.
	                intent.putExtra("aspectX", 1);
	                intent.putExtra("aspectY", 1);
	                intent.setData(selectedImage);

	                startActivityForResult(intent, 309);
	                                                              
	            }
	            break;
	        case 309:
	        	if(resultCode == Activity.RESULT_OK && imageReturnedIntent != null){
	        		
	        		Uri uri = imageReturnedIntent.getData();
	        		// The Uri path is read straight as a file path, so a file Uri is expected
	        		// here.
	        		String path = uri.getPath();
	        		
	        		ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
			        // The bitmap is re-encoded at quality 100 only to fill byte_arr, then recycled
			        // right away.
			        Bitmap bmp = BitmapFactory.decodeFile(path);
			        bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrOutStream);
			        bmp.recycle();
			        byte_arr = byteArrOutStream.toByteArray();
			        
	        		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			    	try {
			    		 mPartEntity.addPart("token",  new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
			             mPartEntity.addPart("mobiletype", new StringBody("3"));
			             // With zero bytes the request is still sent, but without the userpic
			             // part.
			             if(byte_arr != null && byte_arr.length > 0)
			            	 mPartEntity.addPart("userpic",new FileBody(new File(path)));
			             startLoader();
			        	 postNetworkRequest = new PostNetworkRequest("https://backend.example/norrino/updateprofilepic.php",  mPartEntity , getActivity(),  handler);
			        	 postNetworkRequest.execute();

			        	} catch (UnsupportedEncodingException e) {
			        		e.printStackTrace();
			        	}
			    	
	        	}
	        	break;
    	 }
	     
	 }

	@Override
	public void onDestroyView() { 
   	 	// Cancels the last started request unless it is already cancelled. Any earlier request
   	 	// that field no longer refers to is left running.
   	 	if (postNetworkRequest != null && !postNetworkRequest.isCancelled()) {
			postNetworkRequest.cancel(true);
		}
   	 	super.onDestroyView();

	}

	@Override
	public void fragmentPoppped() {
		// Called through BackStackInterface. The flag it sets makes onActivityCreated skip view
		// setup.
		isPopped = true;
		
	}

}
