/*
 * Collects optional profile details after sign-up (first and last name, gender, birth date and a
 * photo), prefilled from the shared ParsedData instance, and posts them to the server as a
 * multipart form. Submit, skip and the back key all end in signUp; skip and back send every text
 * field empty. A photo comes from a gallery-or-camera chooser, is cropped square by CropActivity,
 * and is kept as JPEG bytes until upload. The network and parser tasks report back through the one
 * handler, keyed by msg.arg1, and a successful finish records the step in preferences and opens
 * the main activity.
 */
package com.norrino.norrino;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.JsonTag;
import com.norrino.norrino.parser.WholeJsonParser;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.SystemBarTintManager;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.ByteArrayOutputStream;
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

public class SignUp2 extends FragmentActivity implements View.OnClickListener,NorrinoConstants{

	private CustomAlertDialog dialog;
	/**
	 * Stays null until a crop succeeds; signUp sends it as a file part when set and as an empty
	 * string part otherwise.
	 */
	byte[] byte_arr;
	private ImageView loaderImage;
	private AnimationDrawable loaderAnimation;
	private FrameLayout loaderFrame;
	RelativeLayout uploadPhoto;
	LinearLayout choosePic;
	private ImageView bragpic;
	private TextView gender, bday;
	private EditText lastName, firstName;
	private Button submit, skip;
	/**
	 * Filled by onClick or onKeyDown just before signUp, which reads them, so they must be set
	 * before each call.
	 */
	private String firstNameTxt, lastNameTxt, genderTxt, bdayTxt;
	private Uri selectedImage;
	PostNetworkRequest postNetworkRequest;
	
	private WholeJsonParser wholeJsonParser;
	private ParsedData data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup2);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintColor(getResources().getColor(R.color.default_norrino_red));
		data = ParsedData.getInstance();

		skip = (Button) findViewById(R.id.skip);
		submit = (Button) findViewById(R.id.submit);
		firstName = (EditText) findViewById(R.id.firstname);
		lastName = (EditText) findViewById(R.id.lastname);
		bday = (TextView) findViewById(R.id.birth_date);
		gender = (TextView) findViewById(R.id.gender);
		choosePic = (LinearLayout) findViewById(R.id.take_photo);
		uploadPhoto = (RelativeLayout) findViewById(R.id.upload_photo);
		bragpic = (ImageView) findViewById(R.id.photo);
		loaderFrame = (FrameLayout)findViewById(R.id.loaderFrame);

		uploadPhoto.setOnClickListener(this);
		skip.setOnClickListener(this);
		submit.setOnClickListener(this);
		bday.setOnClickListener(this);
		gender.setOnClickListener(this);
		loaderImage = (ImageView) findViewById(R.id.norrinoLoaderImage);
		loaderImage.setBackgroundResource(R.drawable.loader_frame_animation);
		loaderAnimation = (AnimationDrawable) loaderImage.getBackground();
		// Replaced by the gender picker and by showNetworkAlert, so it always holds the most
		// recently shown dialog.
		dialog = new CustomAlertDialog(this, 1);

		
		firstName.setText(checkNullString(data.getStringData("fname")));
		lastName.setText(checkNullString(data.getStringData("lname")));
		gender.setText(checkNullString(data.getStringData("gender")));
		// The stored birth date is seconds since the epoch; multiplying by 1000 gives
		// milliseconds, so "86400" becomes 86,400,000 ms and shows as 01-02-1970 in a UTC time
		// zone.
		if(!checkNullString(data.getStringData("bday")).contentEquals("")){
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			Date d = new Date(Long.parseLong(data.getStringData("bday"))*1000);
			bday.setText(sdf.format(d));
		}

	}

	/**
	 * Both a real null and the literal text "null", in any case, become "" so the fields never
	 * display the word.
	 */
	public String checkNullString(String string) {
		if (string == null || string.equalsIgnoreCase("null")) {
			return "";
		}
		return string;
	}

	public void showNetworkAlert(String errorCode) {
		dialog = new CustomAlertDialog(this, 1);
		// With a null code the dialog keeps no message text; a code missing from ERROR_CODES shows
		// "Unknown Error".
		if (errorCode != null) {
			if ((ERROR_CODES.get(errorCode)) != null) {
				dialog.setText(ERROR_CODES.get(errorCode));
			} else {
				dialog.setText("Unknown Error");
			}
		}
		dialog.setTitle("Server");
		dialog.setIcon(R.drawable.ic_server_error_alert);
		dialog.showDialog();

	}

	// Converts the birth date text to seconds since the epoch
	private String getTimestamp() {
		long mSec = 0;
		String date_text = bday.getText().toString();
		Calendar c = Calendar.getInstance();


		// The substring positions expect the "MM-dd-yyyy" text written in onCreate: "03-15-1990"
		// gives year 1990, month 3 and day 15.
		int year = Integer.parseInt(date_text.substring(6));
		int month = Integer.parseInt(date_text.substring(0, 2));
		int day = Integer.parseInt(date_text.substring(3, 5));
		// Calendar months are zero-based, so March is passed as 2; hour, minute and second keep
		// the current time because only the date fields are set.
		c.set(year,month-1,day);
		// Dividing by 1000 yields seconds, the same unit onCreate multiplies back when prefilling.
		mSec = c.getTimeInMillis()/1000;
		return mSec + "";
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gender:
			dialog = new CustomAlertDialog(this, 2);
			dialog.setTitle("select gender");
			dialog.setOkText("Female");
			dialog.setCancelText("Male");
			// The dialog's OK button stands for Female and its Cancel button for Male, and either
			// choice closes the dialog first.
			dialog.setListener(new CustomListener() {

				@Override
				public void onOk(View v) {
					dialog.dismissDialog();
					gender.setText("Female");
				}

				@Override
				public void onCancel(View v) {
					dialog.dismissDialog();
					gender.setText("Male");
				}

			});
			dialog.showDialog();
			break;
		case R.id.birth_date:
			// The fragment receives the bday view so it can write the picked date there.
			DialogFragment newFragment = new DatePickerFragment(bday);
			newFragment.show(getSupportFragmentManager(), "datePicker");
			break;
		case R.id.submit:

			bdayTxt = bday.getText().toString().trim();
			lastNameTxt = lastName.getText().toString().trim();
			firstNameTxt = firstName.getText().toString().trim();
			genderTxt = gender.getText().toString().trim();

			// An empty birth date is sent as an empty string; getTimestamp would throw on empty
			// text because substring(6) runs past its end.
			if(!TextUtils.isEmpty(bdayTxt))
				bdayTxt = getTimestamp();
			signUp();
			break;
		case R.id.skip:
			bdayTxt = "";
			lastNameTxt = "";
			firstNameTxt = "";
			genderTxt = "";
			signUp();
			break;
		case R.id.upload_photo:
			Intent galleryIntent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to this file; onActivityResult rebuilds the same Uri when the
			// result carries no data, so both calls must yield the same path.
			Uri uri = Uri.fromFile(UtilityFunctions
					.getOutputMediaFile(1));
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

			String pickTitle = "Select or take a new Picture";
			Intent chooserIntent = Intent.createChooser(galleryIntent,
					pickTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					new Intent[] { cameraIntent });
			// Request code 200 is matched in onActivityResult to start cropping.
			startActivityForResult(chooserIntent, 200);
			break;
		}
	}

	/**
	 * Both PostNetworkRequest and WholeJsonParser post here; msg.arg1 picks the step, and parsing
	 * feeds its outcome back into this same handler.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;

			switch (result) {
			// server response received, parse it
			case 9000:
				String response = msg.getData().getString("response");
				ArrayList<String> stringTags = new ArrayList<String>();
				ArrayList<String> arrayTags = new ArrayList<String>();
				ArrayList<String> objectTags = new ArrayList<String>();
				stringTags.add("message");
				stringTags.add("email");
				stringTags.add("userpic");
				stringTags.add("token");
				stringTags.add("username");
				stringTags.add("coverpic");
				stringTags.add("status");
				stringTags.add("uid");
				// Only these string fields are pulled from the response; the loader stays on
				// because the parser reports later under another code.
				JsonTag jsTag = new JsonTag(stringTags, null);
				wholeJsonParser = new WholeJsonParser(SignUp2.this,
						jsTag, handler);
				wholeJsonParser.execute(response);

				break;

			// network failure
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			// sign up step 2 completed
			case 9002:
				// The completed status is saved before leaving so later launches can tell this
				// step is done.
				MovtonPreferences movtonPref=MovtonPreferences.getPreferenceInstance(getBaseContext());
				movtonPref.saveSignUp2Status();
				Intent intent = new Intent(SignUp2.this,
						NorrinoMainActivity.class);
				startActivity(intent);
				// Finishing removes this screen, so back from the main activity does not return to
				// it.
				finish();
				stopLoader();
				break;
			// server returned an error code
			case 9003:
				String error = msg.getData().getString("error");
				showNetworkAlert(error);
				stopLoader();
				break;
			}
		}

	};

	private void signUp() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hiding the keyboard keeps it from covering the loader overlay.
		imm.hideSoftInputFromWindow(firstName.getWindowToken(), 0);

		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		String token = MovtonPreferences.getPreferenceInstance(this).getToken();

		try {
			mPartEntity.addPart("fname", new StringBody(firstNameTxt, Charset.forName("UTF-8")));
			mPartEntity.addPart("lname", new StringBody(lastNameTxt, Charset.forName("UTF-8")));
			mPartEntity.addPart("gender", new StringBody(genderTxt));
			mPartEntity.addPart("bday", new StringBody(bdayTxt));

			// The bragpic field is sent in either case, holding image bytes or an empty string.
			if (byte_arr != null)
				mPartEntity.addPart("bragpic", new ByteArrayBody(byte_arr,
						"image.png"));
			else
				mPartEntity.addPart("bragpic", new StringBody(""));

			mPartEntity.addPart("user_token_id", new StringBody(token));

			// The loader starts only after every part is built; an encoding failure above skips
			// both the loader and the request, and the handler cases for failure, error and
			// completion hide it.
			startLoader();
			postNetworkRequest = new PostNetworkRequest("https://signup-server.example/norrino/signup2.php",
					mPartEntity, this, handler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// image picked or photo taken
		case 200:
			if (resultCode == RESULT_OK) {
				// A gallery pick returns its Uri in the data; the camera, given EXTRA_OUTPUT, may
				// return none, so the preset output file is used.
				if (data != null && data.getData() != null)
					selectedImage = data.getData();
				else
					selectedImage = Uri.fromFile(UtilityFunctions
							.getOutputMediaFile(1));
				Intent intent = new Intent(SignUp2.this, CropActivity.class);
				// Aspect 1:1 asks CropActivity for a square crop, and code 309 routes its result
				// to the next case.
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.setData(selectedImage);
				startActivityForResult(intent, 309);
			}

			break;
		// image cropped
		case 309:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				String filePath = uri.getPath();
				// The cropped file is decoded and re-encoded as JPEG at quality 100; those bytes,
				// not the file, are what signUp uploads.
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
						byteArrayOutputStream);
				byte_arr = byteArrayOutputStream.toByteArray();
				bragpic.setImageBitmap(bitmap);
				// The photo preview replaces the take-photo placeholder once an image exists.
				choosePic.setVisibility(View.GONE);
				bragpic.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	public void startLoader() {
		loaderFrame.setVisibility(View.VISIBLE);
		loaderAnimation.start();
	}

	public void stopLoader() {
		loaderAnimation.stop();
		loaderFrame.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		// Back acts like skip: it sends an empty profile and returns true so the key does not
		// close the screen directly.
		case KeyEvent.KEYCODE_BACK:
			bdayTxt = "";
			lastNameTxt = "";
			firstNameTxt = "";
			genderTxt = "";
			flag = true;
			signUp();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
	public void onDestroy() {
		// Cancels any request still running so its result is not delivered after the screen is
		// gone.
		if(postNetworkRequest!=null){
			postNetworkRequest.cancel(true);
		}
		super.onDestroy();
	}
}
