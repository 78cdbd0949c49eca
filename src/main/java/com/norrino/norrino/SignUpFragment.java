/*
 * Shows a sign-up form that collects a username, email, password and confirmation, and a profile
 * picture, checks them, and posts them as a multipart registration request. The picture comes from
 * the gallery or camera through a square crop screen, or from a URL in the fragment arguments;
 * either way it ends up as JPEG bytes in byte_arr. The server reply comes back through handler,
 * keyed on msg.arg1: the raw JSON is saved and handed to a parser that gets the same handler, and
 * a later branch saves the parsed token and moves on to the walk-through screen. Views are bound
 * in onActivityCreated before listeners are set or fields are prefilled, location updates follow
 * onResume and onPause, and background tasks are cancelled in onDestroyView.
 */
package com.norrino.norrino;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedsGlobalDataNew;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.JsonTag;
import com.norrino.norrino.parser.WholeJsonParser;
import com.norrino.norrino.project.LoginActivity;
import com.norrino.norrino.project.LoginBaseFragment;
import com.norrino.norrino.utility.GetLocationGoogle;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * The fragment is its own click listener, so the sign-up button and the photo area are both
 * handled in onClick by view id.
 */
public class SignUpFragment extends LoginBaseFragment implements View.OnClickListener, NorrinoConstants {
	TextView signUp;
	RelativeLayout uploadPhoto;
	LinearLayout choosePic;
	ImageView userpic;

	EditText userNameEdt;
	EditText userEmailEdt;
	EditText userPasswdEdt;
	EditText confirmPasswdEdt;
	PostNetworkRequest postNetworkRequest;
	TextView nickname;
	private GetLocationGoogle location;
	/**
	 * Assigned only when the success branch of handler reads the ParsedData singleton.
	 */
	private ParsedData data;

	String userName;
	String userEmail;
	String userPasswd;
	String confirmPasswd;
	
	/**
	 * These four are filled only from arguments on the prefilled path; otherwise they stay null
	 * and go through checkNullString when the request is built.
	 */
	String fname;
	String bday;
	String gender;
	String lname;
	Bundle arguments;
	/**
	 * JPEG bytes of the chosen picture, null until an image has loaded or a crop has returned; a
	 * later crop replaces bytes from the URL load.
	 */
	byte[] byte_arr;
	/**
	 * Set as soon as an argument URL exists, before the download finishes, so validation can pass
	 * while byte_arr is still null; in that case no userpic part is sent.
	 */
	String userpicUrl;

	private WholeJsonParser wholeJsonParser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so initializeMyViews can prefill the form later; may be null when the fragment was
		// created without arguments.
		arguments = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.sign_up, container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: getView() is only available after onCreateView, and setListeners and
		// initializeMyViews both use the fields bound here.
		bindMyViews();
		setListeners();
		initializeMyViews();
	}

	private void bindMyViews() {

		signUp = (TextView) getView().findViewById(R.id.sign_up);
		choosePic = (LinearLayout) getView().findViewById(R.id.take_photo);
		uploadPhoto = (RelativeLayout) getView()
				.findViewById(R.id.upload_photo);
		userpic = (ImageView) getView().findViewById(R.id.photo);
		userNameEdt = (EditText) getView().findViewById(R.id.username);
		userEmailEdt = (EditText) getView().findViewById(R.id.email);
		userPasswdEdt = (EditText) getView().findViewById(R.id.password);
		confirmPasswdEdt = (EditText) getView().findViewById(
				R.id.confirm_password);
		nickname = (TextView) getView().findViewById(R.id.nickname);
		
	}

	private void setListeners() {
		signUp.setOnClickListener(this);
		uploadPhoto.setOnClickListener(this);
	}

	private void initializeMyViews() {
		userPasswdEdt.setTypeface(Typeface.DEFAULT);
		// The masked fields get the default typeface, and the transformation shows each typed
		// character as a dot.
		userPasswdEdt.setTransformationMethod(new PasswordTransformationMethod());
		confirmPasswdEdt.setTypeface(Typeface.DEFAULT);
		confirmPasswdEdt.setTransformationMethod(new PasswordTransformationMethod());
		
		// Rejects any input that contains whitespace
		InputFilter alphaNumericFilter = new InputFilter() {
		    @Override
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,int dstart, int dend) {

		        // Returning an empty string drops the whole inserted chunk if any character in it
		        // is a space character, and null keeps it unchanged. So pasting "ab c" inserts
		        // nothing, while typing "abc" is kept.
		        for (int k = start; k < end; k++) {
		              if (Character.isSpaceChar(source.charAt(k))) {
		                    return "";
		              }
		        }

		        return null;
		    }
		};
		userNameEdt.setFilters(new InputFilter[]{alphaNumericFilter});
		nickname.setText("@");
		// Created here so that onResume, which runs after onActivityCreated, finds it set.
		location = new GetLocationGoogle(getActivity());
		
		// Both arguments and the "where" key are null-checked before equals, so a bare fragment
		// skips prefilling entirely.
		if(arguments!= null && arguments.getString("where")!=null && arguments.getString("where").equals("facebook")){
			userEmailEdt.setText(arguments.getString("email"));
			userNameEdt.setText(arguments.getString("username"));
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Shows a stub while loading and a fallback for an empty URI, rounds corners with
			// radius 10, and caches in memory and on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
		     .showStubImage(R.drawable.ic_stub)
		     .showImageForEmptyUri(R.drawable.ic_empty)
		     .displayer(new RoundedBitmapDisplayer(10))
		     .cacheInMemory()
		     .cacheOnDisc()
		     .build();
			if(arguments.getString("userpic") !=null){
				userpicUrl = arguments.getString("userpic");
				// The picker prompt is hidden and the image view shown at once, before the
				// download completes.
				userpic.setVisibility(View.VISIBLE);
				choosePic.setVisibility(View.GONE);
				imageLoader.displayImage(arguments.getString("userpic"), userpic, options, new ImageLoadingListener() { 
	 	 			@Override
	 	 			public void onLoadingStarted(String imageUri, View view) {
	 	 			}					
	 				@Override 
	 				public void onLoadingFailed(String imageUri, View view,	FailReason failReason) { 
	 					
	 				}	
	 				@Override
	 				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
	 					// Runs when the download finishes and re-encodes the bitmap as JPEG at
	 					// quality 100, which is what signUp uploads.
	 					ByteArrayOutputStream bas = new ByteArrayOutputStream();  
						loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bas);
						byte_arr = bas.toByteArray();
	 				}			
	 				@Override
	 				public void onLoadingCancelled(String imageUri, View view) {
	 				}
				});
			}
			fname = arguments.getString("fname");
			bday = arguments.getString("bday");
			lname = arguments.getString("lname");
			gender = arguments.getString("gender");
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_up:
			// All four values are trimmed, so "abc " and "abc" count as the same password.
			userName = userNameEdt.getText().toString().trim();
			userEmail = userEmailEdt.getText().toString().trim();
			userPasswd = userPasswdEdt.getText().toString().trim();
			confirmPasswd = confirmPasswdEdt.getText().toString().trim();

			// Checks run in order and only the first failure shows an alert. With an empty
			// username and a bad email, only the username message appears and nothing is sent.
			if (userName.equals("")) {
				showNorrinoAlert("Please enter a vaild username.");
			} else if (!UtilityFunctions.validate(userEmail)) {
				showNorrinoAlert("Enter valid email address");
			} else if (userPasswd.equals("")) {
				showNorrinoAlert("Password Field is empty.");
			} else if (confirmPasswd.equals("")) {
				showNorrinoAlert("Confirm Password Field is empty");
			} else if (!confirmPasswd.contentEquals(userPasswd)) {
				showNorrinoAlert("Password does not match");
			} else if (byte_arr == null && userpicUrl == null) {
				showNorrinoAlert("Upload profile pic.");
			} else {
				// The analytics event is sent only after every check has passed, right before the
				// request.
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(MapBuilder.createEvent(
				                        "Cliked",            // Event category
				                        "Sign_Up",    // Event action
				                        null,     // Event label
				                        null)            // Event value
				           .build());

				signUp();
			}

			break;
		case R.id.upload_photo:
			// Gallery picking is the main chooser entry and camera capture is added as an extra
			// initial intent. The camera writes to the file from getOutputMediaFile(1), the same
			// call onActivityResult uses to find it again.
			final Intent pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			final Intent takePhotoIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uri = Uri.fromFile(UtilityFunctions
					.getOutputMediaFile(1));
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

			final String pickTitle = "Select or take a new Picture"; // Or get
																		// from
																		// strings.xml
			final Intent chooserIntent = Intent.createChooser(pickIntent,
					pickTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					new Intent[] { takePhotoIntent });

			// Request code 200 is matched in onActivityResult to start cropping.
			startActivityForResult(chooserIntent, 200);
			break;
		}
	}

	private Uri selectedImage;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for both request codes.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 200:
				if (resultCode == Activity.RESULT_OK) {					
					// A gallery pick returns a content Uri in data. When data or its Uri is
					// missing, the camera output file path is rebuilt instead.
					if (data != null && data.getData() != null) {
						selectedImage = data.getData();
					} else {
						selectedImage = Uri.fromFile(UtilityFunctions
								.getOutputMediaFile(1));
					}
					// Asks the crop screen for a 1:1 aspect ratio; its result returns under
					// request code 309.
					Intent intent = new Intent(getActivity(), CropActivity.class);
	 				intent.putExtra("aspectX", 1);
	 				intent.putExtra("aspectY", 1);
	 				intent.setData(selectedImage);
	 				startActivityForResult(intent, 309);
				}
				break;
			case 309:
				Bitmap bmp;
				// The crop result Uri's path is decoded as a file, stored as JPEG bytes at quality
				// 100, and shown with rounded corners in place of the picker prompt.
				Uri cropImagedUri = data.getData();
				String cropImagePath = cropImagedUri.getPath();
				BitmapFactory bmpFactory = new BitmapFactory();
				bmp = bmpFactory.decodeFile(cropImagePath);
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bas);
				byte_arr = bas.toByteArray();
				userpic.setImageBitmap(UtilityFunctions
						.getRoundedCornerBitmap(bmp));
				choosePic.setVisibility(View.GONE);
				userpic.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	/**
	 * Receives messages from both the network request and the JSON parser and branches on
	 * msg.arg1.
	 */
	Handler handler = new Handler(){
		 
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 9000:
				// The raw server reply is passed in the message bundle under "response".
				String inputstring = msg.getData().getString("response");
				
				ArrayList<String> profileTags = new ArrayList<String>();
				ArrayList<String> tempTabDataTags = new ArrayList<String>();
				ArrayList<String> contentTags = new ArrayList<String>();
				
				// These keys name the fields the parser pulls out of the profile JSON; the success
				// branch later reads "token" from them.
				profileTags.add("message");
				profileTags.add("email");
				profileTags.add("userpic");
				profileTags.add("token");
				profileTags.add("username");
				profileTags.add("fname");
				profileTags.add("lname");
				profileTags.add("gender");
				profileTags.add("bday");
				profileTags.add("bragpic");
				profileTags.add("coverpic");
				profileTags.add("about_me");
				profileTags.add("userpic_big");
				profileTags.add("status");
				profileTags.add("id");				
				profileTags.add("messagecount");
				profileTags.add("subscribercount");
				profileTags.add("feedstatus");	
				profileTags.add("mapstatus");				
				profileTags.add("friendrequestcount");				
				profileTags.add("updatesignup2status");				
				profileTags.add("fav_color");				
				profileTags.add("fav_brands");				
				profileTags.add("fav_fish");				
				profileTags.add("fav_call");				
				profileTags.add("radar");				
				profileTags.add("radius");				
				profileTags.add("24hrinvisible");				
				profileTags.add("uid");				
				profileTags.add("user_status");				
				profileTags.add("magazene_status");				
				profileTags.add("profileshowstatus");
							
				JsonTag jsTag = new JsonTag(profileTags,
				null);
				// The raw reply is written to a file before parsing starts.
				UtilityFunctions.writeToFile(getActivity(), inputstring);
				// The parser gets this same handler, and the field is kept so onDestroyView can
				// cancel it.
				wholeJsonParser = new WholeJsonParser(getActivity(), jsTag, handler);
				wholeJsonParser.execute(inputstring);
				FeedsGlobalDataNew.getInstance().removeData();
				break;
			case 9001:
				// Each failure or finish branch calls stopLoader to end the loader started in
				// signUp.
				showNetworkAlert("9001");
				stopLoader();
				break;
			case 9002:
				data = ParsedData.getInstance();
				MovtonPreferences movtonPref = MovtonPreferences.getPreferenceInstance(getActivity());			
				// The token is saved to preferences before the walk-through starts.
				movtonPref.saveToken(data.getStringData("token"));
				Intent intent = new Intent(getActivity(), WalkThroughActivity.class);
				startActivity(intent);
				((LoginActivity) getActivity()).setMyActivityResult();
				stopLoader();
				break;
			case 9003:
				// The error code is read from the bundle key "error" and shown in the network
				// alert.
				String code = msg.getData().getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
			}
		}
	};
	
	public void signUp() {
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The stored location is sent as lat and lon only when present; index 0 is lat and 1 is
		// lon, so {12.5, 77.6} sends "12.5" and "77.6".
		double latLon[] = MovtonPreferences.getPreferenceInstance(getActivity()).getuserCurrentLocation();
		
			try {
				mPartEntity.addPart("email", new StringBody(userEmail));
				mPartEntity.addPart("pass", new StringBody(userPasswd));
				mPartEntity.addPart("uname", new StringBody(userName));
				// First and last name use an explicit UTF-8 charset; the other text parts use
				// StringBody's default.
				mPartEntity.addPart("fname", new StringBody(checkNullString(fname), Charset.forName("UTF-8")));
				mPartEntity.addPart("lname", new StringBody(checkNullString(lname), Charset.forName("UTF-8")));
				mPartEntity.addPart("gender", new StringBody(checkNullString(gender)));
				mPartEntity.addPart("bday", new StringBody(checkNullString(bday)));
				if (latLon != null) {
					mPartEntity.addPart("lat", new StringBody(""+ latLon[0]));
					mPartEntity.addPart("lon", new StringBody(""+latLon[1]));
				}		
				mPartEntity.addPart("mobiletype", new StringBody("3"));
				// The picture part is attached only when bytes exist and are non-empty.
				if (byte_arr != null && byte_arr.length>0) {
					mPartEntity.addPart("userpic", new ByteArrayBody(byte_arr,"image.png"));
				}
				// The loader starts only after every part was added, so if a StringBody throws,
				// nothing is sent and no loader is left running.
				startLoader();
				postNetworkRequest = new PostNetworkRequest("https://signup-server.example/app/userRegister.php", mPartEntity, getActivity(), handler);
				postNetworkRequest.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}		
	}
	
	@Override
	public void onDestroyView() {
		// Cancels the request and parser tasks, if they were started, before the view is torn
		// down; cancel(true) may interrupt their worker threads.
		if(postNetworkRequest!=null){
			postNetworkRequest.cancel(true);
		}
		if(wholeJsonParser!=null){
			wholeJsonParser.cancel(true);
		}
		super.onDestroyView();
	}
		
	@Override
	public void onPause() {
		// Location updates stop here and restart in onResume, so they run only while the fragment
		// is in the foreground.
		location.stopUpdates();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		location.startUpdates();
		super.onResume();
	}

	
}
