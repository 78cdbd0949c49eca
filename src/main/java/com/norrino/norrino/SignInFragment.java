/*
 * Runs the sign-in screen: it inflates the login layout, wires four clickable views to one
 * onClick, and posts typed credentials (plus the saved location when present) as a multipart form
 * to the login endpoint. Replies come back on the main-thread `handler`. The raw response is
 * passed to a WholeJsonParser that reports to the same handler, and the branch for code 9002 reads
 * the parsed fields from the ParsedData singleton to save preferences and either open
 * NorrinoMainActivity or show a dialog for an inactive account. A second handler finishes
 * reactivation, and a Facebook path turns the fetched profile into arguments for SignUpFragment.
 */
package com.norrino.norrino;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedsGlobalDataNew;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.JsonTag;
import com.norrino.norrino.parser.WholeJsonParser;
import com.norrino.norrino.project.LoginActivity;
import com.norrino.norrino.project.LoginBaseFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.GetLocationGoogle;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.brickred.socialauth.util.BirthDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NorrinoConstants and View.OnClickListener, so every bound button routes through the
 * single switch in onClick by view id.
 */
public class SignInFragment extends LoginBaseFragment implements
		View.OnClickListener, NorrinoConstants {
	private TextView sign_in;
	private TextView sign_up;
	private TextView forgot_password;
	private String userNameOrEmail;
	private String userPasswd;
	/**
	 * Holds whichever request was started last, either login or reactivation, so onDestroyView can
	 * cancel it.
	 */
	PostNetworkRequest postNetworkRequest;
	private EditText userNameOrEmailEdt;
	private EditText userPasswdEdt;
	private WholeJsonParser wholeJsonParser;
	/**
	 * Points at the ParsedData singleton, which the parser fills and the 9002 branch and
	 * updateUserHandler read by tag name.
	 */
	private ParsedData data;
	private GetLocationGoogle location;
	/**
	 * Created in initializeMyViews with ResponseListener, so Facebook authorization results arrive
	 * in that inner class.
	 */
	private SocialAuthAdapter adapter;
	private LinearLayout facebook;
	/**
	 * Shared by both account-status dialogs, so the anonymous listeners dismiss whichever dialog
	 * was shown last.
	 */
	CustomAlertDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.login, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters here: the listeners need the fields set by bindMyViews, and onResume needs
		// the `location` created by initializeMyViews, which exists because this callback runs
		// before onResume.
		bindMyViews();
		setListeners();
		initializeMyViews();
	}

	/**
	 * Bind views.
	 */
	private void bindMyViews() {
		this.forgot_password = (TextView) getView().findViewById(R.id.forgot);
		this.sign_up = (TextView) getView().findViewById(R.id.sign_up);
		this.sign_in = (TextView) getView().findViewById(R.id.sign_in);
		this.facebook = (LinearLayout) getView().findViewById(R.id.facebook);
		this.userNameOrEmailEdt = (EditText) getView().findViewById(
				R.id.username);
		this.userPasswdEdt = (EditText) getView().findViewById(R.id.password);

	}

	/**
	 * Sets listeners.
	 */
	private void setListeners() {
		this.forgot_password.setOnClickListener(this);
		this.sign_up.setOnClickListener(this);
		this.sign_in.setOnClickListener(this);
		this.facebook.setOnClickListener(this);
	}

	/**
	 * Initialize views.
	 */
	private void initializeMyViews() {
		// Resets the password field's typeface before masking it with
		// PasswordTransformationMethod.
		this.userPasswdEdt.setTypeface(Typeface.DEFAULT);
		this.userPasswdEdt
				.setTransformationMethod(new PasswordTransformationMethod());
		adapter = new SocialAuthAdapter(new ResponseListener());
		location = new GetLocationGoogle(getActivity());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.sign_in:
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before validation, so any alert from onSignIn is not covered
			// by it.
			imm.hideSoftInputFromWindow(this.userPasswdEdt.getWindowToken(), 0);
			onSignIn();

			break;
		case R.id.forgot:
			Fragment frag = new ForgotPasswordFragment();
			switchFragment(frag, true,
					ForgotPasswordFragment.class.getName());
			break;

		case R.id.facebook:
			adapter.authorize(getActivity(), SocialAuthAdapter.Provider.FACEBOOK);
			break;

		case R.id.sign_up:
			Fragment frag2 = new SignUpFragment();
			Bundle b=new Bundle();
			// The "where" argument tells SignUpFragment how it was reached; the Facebook path
			// passes "facebook" together with profile fields instead.
			b.putString("where", "normal");
			frag2.setArguments(b);
			switchFragment(frag2, true,
					SignUpFragment.class.getName());
			break;

		default:
			break;
		}
	}

	/**
	 * Reads and trims both fields, so input made only of spaces counts as empty. Each field is
	 * checked in turn, and only the first empty one triggers an alert. When both are filled, it
	 * logs an analytics event, builds the form and starts the request whose replies go to
	 * `handler`.
	 */
	public void onSignIn() {

		userNameOrEmail = userNameOrEmailEdt.getText().toString().trim();
		userPasswd = userPasswdEdt.getText().toString().trim();

		if (userNameOrEmail.equals("")) {
			showNorrinoAlert("Please enter a vaild username.");
		} else if (userPasswd.equals("")) {
			showNorrinoAlert("Password Field is empty");
		} else {
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			easyTracker.send(MapBuilder.createEvent("Cliked", "Sign_In",
					null, null).build());

			MultipartEntity mPartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// Uses the location cached in preferences rather than a fresh fix, so the coordinates
			// may be older than this sign-in.
			double latLon[] = MovtonPreferences.getPreferenceInstance(
					getActivity()).getuserCurrentLocation();
			try {
				mPartEntity.addPart("email", new StringBody(userNameOrEmail));
				mPartEntity.addPart("pass", new StringBody(userPasswd));
				// "lat", "lon" and "mobiletype" are sent only when a cached location exists;
				// otherwise the form carries just "email" and "pass".
				if (latLon != null) {
					mPartEntity.addPart("lat",
							new StringBody(latLon[0] + ""));
					mPartEntity.addPart("lon",new StringBody(latLon[1] + ""));
					mPartEntity.addPart("mobiletype", new StringBody(3 + ""));
				}

				// The loader is started before the request and stopped in the 9001, 9002 and 9003
				// branches of `handler`.
				startLoader();

				postNetworkRequest = new PostNetworkRequest("https://backend.example/norrino/userLogin.php",
						mPartEntity, getActivity(), this.handler);
				postNetworkRequest.execute();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles several codes in arg1. For 9000, the message bundle holds the body under "response";
	 * for 9003, it holds a code under "error". The 9002 branch takes nothing from the message and
	 * reads ParsedData instead, so the parse must have finished before it runs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			switch (result) {
			case 9000:
				String response = msg.getData().getString("response");
				// Lists the string tags WholeJsonParser should extract from the login reply; the
				// 9002 branch reads token, user_status, feedstatus, mapstatus, profileshowstatus
				// and updatesignup2status from these.
				ArrayList<String> stringTags = new ArrayList<String>();
				stringTags.add("message");
				stringTags.add("email");
				stringTags.add("userpic");
				stringTags.add("token");
				stringTags.add("username");
				stringTags.add("fname");
				stringTags.add("lname");
				stringTags.add("gender");
				stringTags.add("bday");
				stringTags.add("bragpic");
				stringTags.add("coverpic");
				stringTags.add("about_me");
				stringTags.add("userpic_big");
				stringTags.add("status");
				stringTags.add("id");
				stringTags.add("messagecount");
				stringTags.add("subscribercount");
				stringTags.add("feedstatus");
				stringTags.add("mapstatus");
				stringTags.add("friendrequestcount");
				stringTags.add("updatesignup2status");
				stringTags.add("fav_color");
				stringTags.add("fav_brands");
				stringTags.add("fav_fish");
				stringTags.add("fav_call");
				stringTags.add("radar");
				stringTags.add("radius");
				stringTags.add("24hrinvisible");
				stringTags.add("uid");
				stringTags.add("user_status");
				stringTags.add("magazene_status");
				stringTags.add("profileshowstatus");
				
				JsonTag jsTag = new JsonTag(stringTags, null);
				// The raw response is written to a file through UtilityFunctions before parsing.
				UtilityFunctions
						.writeToFile(getActivity(), response);
				// The parser gets this same handler, so its outcome comes back into this switch
				// rather than to a separate callback.
				wholeJsonParser = new WholeJsonParser(getActivity(), jsTag,
						SignInFragment.this.handler);
				wholeJsonParser.execute(response);
				break;
			case 9002:
				stopLoader();
				data = ParsedData.getInstance();
				MovtonPreferences movtonPreferences = MovtonPreferences
						.getPreferenceInstance(getActivity());
				// The token is saved before user_status is checked, so the reactivation request in
				// the status-0 dialog can read it back from preferences.
				movtonPreferences.saveToken(data.getStringData("token"));
				
				
				FeedsGlobalDataNew.getInstance().removeData();
				
				// Branches on user_status: "1" opens the main activity, "0" offers reactivation,
				// and "3" clears the token and shows a disabled-account notice. Any other value
				// only stops the loader.
				if(data.getStringData("user_status").contentEquals("1")){
					
				if (data.getStringData("feedstatus").contentEquals("1")) {
					movtonPreferences.saveFeedStatus();
				}
				if (data.getStringData("mapstatus").contentEquals("1")) {
					movtonPreferences.saveMapStatus();
				}
				
				// This flag is inverted compared with the others: the profile status is saved when
				// the value is "0", while feedstatus, mapstatus and updatesignup2status are saved
				// on "1".
				if (data.getStringData("profileshowstatus").contentEquals("0")) {
					movtonPreferences.saveProfileStatus();
				}
				
				if (data.getStringData("updatesignup2status").contentEquals("1")) {
					movtonPreferences.saveSignUp2Status();
				}
				Intent intent = new Intent(getActivity(),
						NorrinoMainActivity.class);
				intent.putExtra("where", "signin");
				startActivity(intent);

				((LoginActivity) getActivity()).setMyActivityResult();
				}else{
					// For status "0", the dialog's OK posts the stored token with status "1" to
					// the status update endpoint, and replies go to updateUserHandler. Cancel
					// deletes the token, so no session remains.
					if (data.getStringData("user_status").contentEquals("0")) {
					dialog = new CustomAlertDialog(getActivity(
							), 2);
					dialog.setTitle("Message");
					dialog.setText("You have deactivated your account.Do you want to activate it again");
					dialog.setIcon(R.drawable.ic_friends_black);
					dialog.setListener(new CustomListener() {
						
						@Override
						public void onOk(View v) {
							dialog.dismissDialog();
							MultipartEntity multipartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
							try {
								multipartEntity.addPart("token", new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
								multipartEntity.addPart("status", new StringBody("1"));
								startLoader();
								postNetworkRequest=new PostNetworkRequest("https://backend.example/norrino/update_user_status.php", multipartEntity, getActivity(), updateUserHandler);
								postNetworkRequest.execute();
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onCancel(View v) {
							dialog.dismissDialog();
							MovtonPreferences.getPreferenceInstance(getActivity()).deleteToken();
						}
					});
					dialog.showDialog();
								
					}else if (data.getStringData("user_status").contentEquals("3")) {
						// Clears the token saved a few lines above, so a disabled account keeps no
						// usable session.
						movtonPreferences.saveToken(null);
						dialog=new CustomAlertDialog(getActivity(), 1);
						dialog.setCancelable(false);
						dialog.setTitle("Oops..");
						dialog.setText(getResources().getString(R.string.msg_admin_disabled_account));
						dialog.setCancelText(getResources().getString(R.string.dismiss));
						dialog.setListener(new CustomListener() {
							
							@Override
							public void onOk(View v) {
								dialog.dismissDialog();
							}
							
							@Override
							public void onCancel(View v) {
								dialog.dismissDialog();
							}
						});
						dialog.showDialog();
					}
				}
				
				break;

			case 9003:
				// Passes the server or network code straight to showNetworkAlert, then removes the
				// loader.
				String code = msg.getData().getString("error");
				showNetworkAlert(code);
				stopLoader();
				break;
				
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
			}
		}
	};
	/**
	 * Completes reactivation. A reply whose "message" is "update_user_status" repeats the same
	 * preference flags and navigation as the status-"1" login path, reading them from the
	 * ParsedData filled by the earlier login parse. A "message" of "error" shows the reply's
	 * "error" value.
	 */
	private Handler updateUserHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 9000:
				String response=msg.getData().getString("response");
				JSONObject jsobject = null;
				try {
					// If the body is not valid JSON, jsobject stays null and the branch below is
					// skipped, so after the loader stops nothing else happens.
					jsobject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Cached feed data is cleared here as on the login path, before either outcome is
				// handled.
				FeedsGlobalDataNew.getInstance().removeData();

				stopLoader();
				if (jsobject != null) {
					String message = jsobject.optString("message");
					if (message.contentEquals("update_user_status")) {
						data = ParsedData.getInstance();
						MovtonPreferences movtonPreferences = MovtonPreferences
								.getPreferenceInstance(getActivity());
						if (data.getStringData("feedstatus")
								.contentEquals("1")) {
							movtonPreferences.saveFeedStatus();
						}
						if (data.getStringData("mapstatus").contentEquals(
								"1")) {
							movtonPreferences.saveMapStatus();
						}

						if (data.getStringData("profileshowstatus")
								.contentEquals("0")) {
							movtonPreferences.saveProfileStatus();
						}

						if (data.getStringData("updatesignup2status")
								.contentEquals("1")) {
							movtonPreferences.saveSignUp2Status();
						}
						Intent intent = new Intent(getActivity(),
								NorrinoMainActivity.class);
						intent.putExtra("where", "signin");
						startActivity(intent);
						((LoginActivity) getActivity()).setMyActivityResult();
					} else if (message.contentEquals("error")) {
						message = jsobject.optString("error");
						showNetworkAlert(message);
					}
				}
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;

			default:
				break;
			}
			
		}
		
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		// Location updates run only while the fragment is resumed; they are stopped here and
		// restarted in onResume.
		location.stopUpdates();
		super.onPause();
	}

	@Override
	public void onResume() {
		location.startUpdates();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Cancels any pending request and parse, so they cannot post results to handlers whose
		// views are gone.
		if (postNetworkRequest != null) {
			postNetworkRequest.cancel(true);
		}
		if (wholeJsonParser != null) {
			wholeJsonParser.cancel(true);
		}
		super.onDestroyView();
	}

	/**
	 * Receives the Facebook authorization result; only onComplete does anything, by requesting the
	 * profile asynchronously for ProfileDataListener.
	 */
	class ResponseListener implements DialogListener {

		@Override
		public void onComplete(Bundle values) {

			adapter.getUserProfileAsync(new ProfileDataListener());
		}

		@Override
		public void onBack() {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(SocialAuthError arg0) {
		}
	}

	/**
	 * Maps the Facebook profile into a Bundle for SignUpFragment with "where" set to "facebook",
	 * then signs out of the provider so the next tap authorizes again.
	 */
	class ProfileDataListener implements SocialAuthListener<Profile> {

		@Override
		public void onExecute(String provider, Profile t) {

			Log.d("Custom-UI", "Receiving Data");
			Profile profileMap = t;

			Fragment frag2 = new SignUpFragment();
			Bundle b=new Bundle();
			b.putString("where", "facebook");
			// Falls back to the first name as the username when the profile has no display name.
			if (profileMap.getDisplayName() != null) {
				b.putString("username", profileMap.getDisplayName());
			} else {
				b.putString("username", profileMap.getFirstName());
			}
			// The email is put in unconditionally, while the picture URL and birthday are added
			// only when present.
			b.putString("email", profileMap.getEmail());
			if (profileMap.getProfileImageURL() != null) {
				b.putString("userpic", profileMap.getProfileImageURL());
			}

			BirthDate date = profileMap.getDob();
			if (date != null) {
				Calendar bday = Calendar.getInstance();
				// Calendar months start at zero, hence the minus one. For example, a birth date of
				// 1990-07-15 becomes set(1990, 6, 15), and the stored value is epoch seconds. The
				// time-of-day fields keep the current time from getInstance.
				bday.set(date.getYear(), date.getMonth() - 1, date.getDay());
				b.putString("bday", bday.getTimeInMillis() / 1000 + "");
			}
			b.putString("fname", profileMap.getFirstName());
			b.putString("lname", profileMap.getLastName());
			b.putString("gender", profileMap.getGender());
			frag2.setArguments(b);
			switchFragment(frag2, true,
					SignUpFragment.class.getName());
			adapter.signOut("facebook");
		}

		@Override
		public void onError(SocialAuthError arg0) {
		}
	}
}
