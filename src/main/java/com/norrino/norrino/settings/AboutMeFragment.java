/*
 * Shows the signed-in user's profile from the shared ParsedData store and lets the user edit
 * names, gender, birth date, favourites, about-me text, a brag picture and the profile picture.
 * onActivityCreated binds and fills the views, and any edit sets the change flag. Saving reads the
 * fields and posts them as a multipart request whose reply reaches updateHandler, and a success
 * popup then calls onSaved, which acts on the save mode. The profile picture follows a separate
 * path: pick or capture, then crop, then upload at once with replies going to handler. A
 * foreground keeper service is started when a picture is chosen and stopped on results or when the
 * view is destroyed.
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
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.TheForegroundKeeper;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.feeds.FeedsUtility;
import com.norrino.norrino.parser.JsonTag;
import com.norrino.norrino.parser.WholeJsonParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment.BackStackInterface;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PopupMessage;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own clicks, watches all six edit fields for typing, and takes back-stack
 * callbacks through fragmentPoppped and onBackPressed.
 */
@SuppressLint("SimpleDateFormat")
public class AboutMeFragment extends BaseFragment implements OnClickListener, NorrinoConstants,
TextWatcher, BackStackInterface {

	private TextView fullname,status,username;
	private EditText lastName,aboutMe,favFishingCall,favFish,favBrand,firstName;
	/**
	 * Each value starts from ParsedData with null replaced by "", is refreshed from the edit
	 * fields in save(), and is sent by update().
	 */
	private String firstNameStr,lastNameStr,genderStr,bdayStr,bragPicUrl,favCallStr,favBrandStr,favFishStr,aboutMeStr;
	private TextView bday,gender,saveAboutMe;
	private ImageView profileImg,bragPic;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	private ParsedData data;
	CustomAlertDialog dialog;
	/**
	 * JPEG bytes of cropped pictures: brag bytes wait for update(), while profile bytes are
	 * uploaded as soon as they are made.
	 */
	byte[] byte_arr_brag,byte_arr_profile;
	WholeJsonParser aboutParser;
	private Uri selectedImage;
	PostNetworkRequest postNetworkRequest;
	/**
	 * Set by typing, the gender dialog, opening the date picker and picture results, and reset in
	 * initializeMyViews; it gates both the save button and the back confirmation.
	 */
	private boolean change = false;
	/**
	 * Tells onSaved what to do after saving or declining: 0 removes the fragment, 2 calls
	 * onLocatorClick, and any other value does nothing.
	 */
	int save = 0;
	/**
	 * Request code of the last picture tapped (200 brag, 303 profile, -1 before any), read when
	 * the crop result arrives, since that result carries only code 309.
	 */
	int bragProfile = -1;
	/**
	 * Once fragmentPoppped has set this, onActivityCreated no longer binds or refills the views.
	 */
	private boolean isPopped = false;
	
	public void onSaved() {
		switch (save) {
		case 0:
			removeFragment();			
			break;
		case 2:
			onLocatorClick();
			break;
		}
	}
	
	/**
	 * Receives the replies of the about-me post and of the parser started from it.
	 */
	Handler updateHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	Bundle bundle = msg.getData();
	    	int result = msg.arg1;
	    	switch(result)
	    	{

			case 9000:

			    // The raw reply is handed, together with these tag names and this same handler, to
			    // a new WholeJsonParser task.
			    String response = msg.getData().getString("response");
			    ArrayList<String >stringTags = new ArrayList<String>();
			    stringTags.add("message");
			    stringTags.add("fname");
			    stringTags.add("lname");
			    stringTags.add("gender");
			    stringTags.add("bday");
			    stringTags.add("bragpic");
			   
			    stringTags.add("fav_color");
			    stringTags.add("fav_brands");
			    stringTags.add("fav_fish");
			    stringTags.add("fav_call");
			    stringTags.add("about_me");
			    
			    JsonTag jsTag = new JsonTag(stringTags, null);
			    aboutParser = new WholeJsonParser(getActivity(), jsTag, updateHandler);
				aboutParser.execute(response);
			    break;
	
			case 9001:
				
				// Shows the generic alert for code "9001" and hides the loader.
				showNetworkAlert("9001");
				stopLoader();
				break;
				
			case 9002:
				
				stopLoader();
				PopupMessage pop = new PopupMessage(getActivity(),2000,"Success",R.drawable.ic_check_white);
				// onSaved runs from the popup's onOk callback and not here, so leaving the
				// fragment waits on the popup.
				pop.setListener(new CustomListener() {
					
					@Override
					public void onOk(View v) {
						
						onSaved();
						
					}
					
					@Override
					public void onCancel(View v) {
					}
				});
				pop.show();
				break;
				
			case 9003:
			
				// The error code comes in the message bundle under "error".
				String code = bundle.getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
	    	}
	    }	    
	};

	/**
	 * Handles only the reply to the profile picture upload.
	 */
	Handler handler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	int result = msg.arg1;
	    	switch(result)
	    	{

			case 9000:

			    String response = msg.getData().getString("response");
			    JSONObject jsObject = null;
				String message = "";
				
				/* Parsing the "message" from the server's response */
				try {
					// If parsing fails, jsObject stays null and message stays "", so neither
					// branch below runs and only the loader is stopped.
					jsObject = new JSONObject(response);
					message = jsObject.optString("message");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				if(message.contentEquals("updateprofilepic")) {
					
					// Stores both the large picture URL and the thumbnail URL, then reloads the
					// thumbnail into the header image.
					data.insertStringData("userpic_big", jsObject.optString("userpic"));
					data.insertStringData("userpic", jsObject.optString("userthumb"));
					imageLoader.displayImage(data.getStringData("userpic"), profileImg, options);
					
				}
				else if(message.contentEquals("error")){
					// On an "error" message, the reply's "error" field is shown as the alert code.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    data = ParsedData.getInstance();
		imageLoader = ImageLoader.getInstance(); // Get singleton instance

		// Stub image while loading, a separate image for an empty URI, and disc caching.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.cacheOnDisc()
				.build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.about_me, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// bindMyViews must run before initializeMyViews, which dereferences every bound view.
		if(!isPopped){
			bindMyViews();
			initializeMyViews();
		}
	}
	
	private void bindMyViews() {
		
		saveAboutMe = (TextView) getView().findViewById(R.id.save);
		bragPic = (ImageView) getView().findViewById(R.id.brag_pic);
		profileImg = (ImageView) getView().findViewById(R.id.profileImg);
		fullname = (TextView) getView().findViewById(R.id.userNameProfileTxt);
		username = (TextView) getView().findViewById(R.id.userEmailProfileTxt);
		status = (TextView) getView().findViewById(R.id.userStatusProfileTxt);
		bday = (TextView) getView().findViewById(R.id.birth_date);
		gender = (TextView) getView().findViewById(R.id.gender);
		firstName = (EditText) getView().findViewById(R.id.first_name);
		lastName = (EditText) getView().findViewById(R.id.last_name);
		favBrand = (EditText) getView().findViewById(R.id.fav_brands);
		favFish = (EditText) getView().findViewById(R.id.fav_fish);
		favFishingCall = (EditText) getView().findViewById(R.id.fav_call);
		aboutMe = (EditText) getView().findViewById(R.id.about_me);

	}
	
	@SuppressLint("SimpleDateFormat")
	private void initializeMyViews() {
		// Cleared before the fields are filled; the text watchers are attached only after the
		// setText calls below, so filling the form does not mark it changed.
		change = false;
		saveAboutMe.setOnClickListener(this);
		bday.setOnClickListener(this);
		bragPic.setOnClickListener(this);
		gender.setOnClickListener(this);
		profileImg.setOnClickListener(this);
		imageLoader.displayImage(data.getStringData("userpic"), profileImg, options);
		status.setText(data.getStringData("status"));
		username.setText("@" + data.getStringData("username"));
		firstNameStr = data.getStringData("fname");
		// Every missing key becomes "", so the contentEquals checks and StringBody parts later
		// never see null.
		if(firstNameStr==null){
			firstNameStr = "";
		}
		lastNameStr = data.getStringData("lname");
		if(lastNameStr==null){
			lastNameStr = "";
		}
		genderStr = data.getStringData("gender");
		if(genderStr==null){
			genderStr = "";
		}
		bragPicUrl = data.getStringData("bragpic");
		if(bragPicUrl==null){
			bragPicUrl = "";
		}
		favBrandStr = data.getStringData("fav_brands");
		if(favBrandStr==null){
			favBrandStr = "";
		}
		favCallStr = data.getStringData("fav_call");
		if(favCallStr==null){
			favCallStr = "";
		}
		favFishStr = data.getStringData("fav_fish");
		if(favFishStr==null){
			favFishStr = "";
		}
		bdayStr = data.getStringData("bday");
		if(bdayStr==null){
			bdayStr = "";
		}
		
		// The stored birth date is seconds since the epoch, multiplied by 1000 for milliseconds;
		// for example 90000 becomes 90,000,000 ms, shown as 02/01/1970 in UTC. The dd/MM/yyyy
		// layout is what getTimestamp parses back by position.
		if(!bdayStr.contentEquals("")){
			
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			Date date = new java.sql.Date(Long.parseLong(data.getStringData("bday")) * 1000L);
			bday.setText(formatter.format(date));
			
		}
		
		aboutMeStr = checkNullString(data.getStringData("about_me"));
		fullname.setText(FeedsUtility.getName(firstNameStr, lastNameStr, data.getStringData("username")));
		firstName.setText(firstNameStr); 
		lastName.setText(lastNameStr);
		gender.setText(genderStr);
		favBrand.setText(favBrandStr);
		favFish.setText(favFishStr);
		favFishingCall.setText(favCallStr);
		aboutMe.setText(aboutMeStr);
		// Attached after the initial setText calls so that only user edits trigger onTextChanged.
		firstName.addTextChangedListener(this);
		lastName.addTextChangedListener(this);
		favFish.addTextChangedListener(this);
		favBrand.addTextChangedListener(this);
		favFishingCall.addTextChangedListener(this);
		aboutMe.addTextChangedListener(this);
		// With no brag URL the layout's own image is left in place.
		if(!bragPicUrl.contentEquals("")){
			imageLoader.displayImage(bragPicUrl, bragPic, options);
		}
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.birth_date:
		
			change = true;
			// change is set as soon as the picker opens; the boolean is passed by value, so the
			// picker gets a copy.
			DialogFragment datePicker=new DatePickerFragment(bday,change);
			datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
			
			break;
		
		case R.id.save:
			// With save mode 0, a successful post ends in removeFragment; nothing is posted when
			// no change is recorded.
			save = 0;	
			if(change){
				save();
			}
			
			break;
			
		case R.id.profileImg:
			
			// Stored in bragProfile as well as passed on, because the crop step returns under its
			// own code.
			bragProfile = 303;
			selectpicture(303);
			break;
			
		case R.id.brag_pic:
			
			bragProfile = 200;
			selectpicture(200);
			break;		
			
		case R.id.gender:
			
			dialog = new CustomAlertDialog(getActivity(),2);
			dialog.setTitle("Select gender");
			// OK maps to Female and cancel to Male; both mark the form changed.
			dialog.setOkText("Female");
			dialog.setCancelText("Male");
			dialog.setCancelOnTouchOutside(true);
			dialog.setListener(new CustomListener() {
				
				@Override
				public void onOk(View v) {
					dialog.dismissDialog();
					gender.setText("Female");
					change = true;
					genderStr = "Female";
				}
				
				@Override
				public void onCancel(View v) {
					
					dialog.dismissDialog();				
					gender.setText("Male");
					genderStr = "Male";
					change = true;
					
				}
			});
			
			dialog.showDialog();
			
	
			break;
			
		}
		
	}

	public void selectpicture(int requestCode) {
		
		/* Starting ForegroundKeeper Service */
		Intent foregroundIntent = new Intent(getActivity(),TheForegroundKeeper.class);
		getActivity().startService(foregroundIntent);
		
		Intent pickIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to the file given by getOutputMediaFile(1); when that is null only an
		// alert shows and no picker starts.
		File f = UtilityFunctions.getOutputMediaFile(1);
		if(f==null){
			
			showNorrinoAlert("No storage available");
		}
		else {
			
		Uri uri = Uri.fromFile(f);
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		String pickTitle = "Select or take a new Picture";
		Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
		// Adds the camera capture as an extra choice beside the gallery pick in one chooser.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ takePhotoIntent });
		startActivityForResult(chooserIntent,requestCode);
		
		}
	}
	
	public void save() {
			
		// Gender and bragPicUrl are not read here; they keep the values set by the dialog and at
		// load.
		bdayStr =  getTimestamp();
		firstNameStr = firstName.getText().toString().trim();
		lastNameStr = lastName.getText().toString().trim();
		favBrandStr = favBrand.getText().toString().trim();
		favCallStr = favFishingCall.getText().toString().trim();
		favFishStr = favFish.getText().toString().trim();
		aboutMeStr = aboutMe.getText().toString().trim();
		update();
		
	}
	
	/**
	 * Parses dd/MM/yyyy by fixed positions: "15/03/1990" gives day 15, month 3 (set as 2, since
	 * Calendar months start at 0) and year 1990. Only the date is set, so the current time of day
	 * remains, and the result is whole seconds in the default time zone. An empty field gives "".
	 */
	@SuppressLint("SimpleDateFormat")
	private String getTimestamp(){
		
		
		String date_text = bday.getText().toString();
		// No birth date chosen yet
		if(date_text.length() == 0){
			return "";
		}
		
		Calendar calendar = Calendar.getInstance(); 
		int year = Integer.parseInt(date_text.substring(6));
		int day = Integer.parseInt(date_text.substring(0,2));
		int month = Integer.parseInt(date_text.substring(3,5));
		
		calendar.set(year,month-1,day);
		return calendar.getTimeInMillis()/1000+"";					
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,data);
		// Any result other than OK stops the keeper service.
		if(resultCode == Activity.RESULT_OK){			
			switch(requestCode) {
			case 200:
			case 303:				
				change = true;
				// A returned URI means a gallery pick; otherwise the image location is rebuilt by
				// calling getOutputMediaFile(1) again.
				if(data != null && data.getData() != null) {
					selectedImage = data.getData();
					
				}
				else {
					
					selectedImage = Uri.fromFile(UtilityFunctions.getOutputMediaFile(1));
				}
				
				Intent cropActivity = new Intent(getActivity(),CropActivity.class);
				
				// The crop is fixed to a 1:1 aspect, and its result comes back under code 309.
				cropActivity.putExtra("aspectX",1);
				cropActivity.putExtra("aspectY",1);
				cropActivity.setData(selectedImage);
				startActivityForResult(cropActivity, 309);
				
				break;

				
			case 309:
				// The cropped file is decoded and re-encoded as JPEG at quality 100; bragProfile
				// decides where the bytes go.
				Uri url = data.getData();
				String path= url.getPath();
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				ByteArrayOutputStream byte_stream = new ByteArrayOutputStream();
				bitmap.compress (Bitmap.CompressFormat.JPEG, 100, byte_stream);

				if (bragProfile == 200) {
					
					// The brag picture shows at once, but its bytes are sent only by the next
					// update().
					bragPic.setImageBitmap(bitmap);
					byte_arr_brag = byte_stream.toByteArray();
				}
				else if (bragProfile == 303) {
					
					byte_arr_profile = byte_stream.toByteArray();
					// The profile picture bypasses save(): it is posted immediately to its own
					// endpoint, and the reply goes to handler.
					MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					try {
						
						mPartEntity.addPart("token",new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
						mPartEntity.addPart("mobiletype", new StringBody("3"));
						if(byte_arr_profile!=null && byte_arr_profile.length > 0){
							mPartEntity.addPart("userpic", new ByteArrayBody(byte_arr_profile, "image.png"));
						}
						
						startLoader();
						
						postNetworkRequest = new PostNetworkRequest("https://server.example/norrino/updateprofilepic.php", mPartEntity, getActivity(), handler);
						postNetworkRequest.execute();
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						break;
					}
					
					
				}	
				// Stops the keeper service once the cropped picture has been handled.
				getActivity().stopService(new Intent(getActivity(),TheForegroundKeeper.class));
				break;
			}
			
		}
		else getActivity().stopService(new Intent(getActivity(),TheForegroundKeeper.class));
	
	}
	/**
	 * Stores the save mode for onSaved. With changes, OK saves and onSaved runs after the success
	 * popup, while cancel calls onSaved directly and drops the edits.
	 */
	public void onBack(int save){
		this.save = save;
		
		if(change){
			dialog = new CustomAlertDialog(getActivity(), 2);
			dialog.setTitle("Confirmation");
			dialog.setText("Would you like to save the changes?");
			dialog.setIcon(R.drawable.ic_friends_black);
			dialog.setListener(new CustomListener() {			
				@Override
				public void onOk(View v) {
					dialog.dismissDialog();
					save();
				}			
				@Override
				public void onCancel(View v) {
					dialog.dismissDialog();
					onSaved();
				}
			});
			dialog.showDialog();
		}
		else {
			
			onSaved();			
		}	
		
	}
	@Override
	public void afterTextChanged(Editable s) {		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * Any text change in the six watched fields marks the form changed.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		change = true;		
	}

	
	public void update() {
			// Hides the keyboard before the post starts.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
			MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				
				mPartEntity.addPart("token",new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
				// Free-text fields are sent as UTF-8, while gender and bday use StringBody's
				// default charset.
				mPartEntity.addPart("about_me", new StringBody(aboutMeStr, Charset.forName("UTF-8")));
				mPartEntity.addPart("fav_fish", new StringBody(favFishStr, Charset.forName("UTF-8")));
				mPartEntity.addPart("fav_brands", new StringBody(favBrandStr, Charset.forName("UTF-8")));
				mPartEntity.addPart("fav_fish_call", new StringBody(favCallStr, Charset.forName("UTF-8")));
				mPartEntity.addPart("lname", new StringBody(lastNameStr, Charset.forName("UTF-8")));
				mPartEntity.addPart("gender", new StringBody(genderStr));
				mPartEntity.addPart("bday", new StringBody(bdayStr));
				mPartEntity.addPart("fname", new StringBody(firstNameStr, Charset.forName("UTF-8")));

				// A newly cropped brag picture is sent as bytes; otherwise the existing URL is
				// sent as text, which is "" when none was stored.
				if(byte_arr_brag != null) {
					mPartEntity.addPart("bragpic", new ByteArrayBody(byte_arr_brag, "image.png"));
				}
				else {
					
					mPartEntity.addPart("bragpic", new StringBody(bragPicUrl));
				}	
				
				startLoader();
				postNetworkRequest = new PostNetworkRequest("https://server.example/norrino/aboutme.php", mPartEntity, getActivity(), updateHandler);
				postNetworkRequest.execute();
				
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	}

	@Override
	public void fragmentPoppped() {
	
		// Read by onActivityCreated to skip rebinding the views.
		isPopped = true;		
	}
	
	@Override
	public void onDestroyView() {
		
		// Stops the keeper service and cancels any running upload or parser task before the view
		// goes away.
		getActivity().stopService(new Intent(getActivity(),TheForegroundKeeper.class));
		if (postNetworkRequest != null && !postNetworkRequest.isCancelled()) {
			postNetworkRequest.cancel(true);
		}

		if (aboutParser != null && !aboutParser.isCancelled()) {
			aboutParser.cancel(true);
		}
		
		super.onDestroyView();
	}

	@Override
	public boolean onBackPressed() {
		// Always consumes the back press; mode 0 means saving or declining ends in removeFragment.
		onBack(0);		
		return true;
	}
	
	
	
}
