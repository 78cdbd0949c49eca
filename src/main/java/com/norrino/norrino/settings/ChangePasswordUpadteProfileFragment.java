/*
 * One form serves two modes picked by the "where" argument. "changepassword" labels three fields
 * as old, new and confirm password, and "profileedit" fills them with first name, last name and
 * email from the ParsedData singleton. Pressing update trims the fields, validates them for the
 * active mode and posts the saved token plus the fields, with a mode-specific handler as callback.
 * On an accepted reply the handler removes this fragment; for profile edits it first copies the
 * returned names and email into ParsedData. showDialog reports validation errors locally, and
 * server errors go through showNetworkAlert.
 */
package com.norrino.norrino.settings;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordUpadteProfileFragment extends BaseFragment implements View.OnClickListener,NorrinoConstants,MenuItemsFragment.BackStackInterface{
	
	private TextView update;
	private EditText field1;
	private EditText field2;
	private EditText field3;
	private String field1Str;
	private String field2Str;
	private String field3Str;
	private ParsedData data;
	PostNetworkRequest postnNetworkRequest;
	/**
	 * Either "changepassword" or "profileedit" from the arguments; any other value leaves hints
	 * unset and makes update do nothing.
	 */
	private String where;
	private boolean isPopped=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		
		super.onCreate(savedInstanceState);
		// Arguments must be set with a "where" key before the fragment is added, as
		// AccountSettingsFragment does.
		Bundle b =getArguments();
		data=ParsedData.getInstance();
		where=b.getString("where");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		
		//Set the xml view
		View root= inflater.inflate(R.layout.change_password_edit_profile, container, false);
		return root;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		if(!isPopped){
			bindMyViews();
			initializeMyViews();
		}
		
	}
	
	private void bindMyViews() {
		
		update=(TextView)getView().findViewById(R.id.update);
		field1=(EditText)getView().findViewById(R.id.field1);
		field2=(EditText)getView().findViewById(R.id.field2);
		field3=(EditText)getView().findViewById(R.id.field3);
			
	}
	
	private void initializeMyViews() {

		if(where.equals("changepassword")){
			field1.setHint("Old Password");
			field2.setHint("New Password");
			field3.setHint("Confirm Password");
		}
				
		if(where.equals("profileedit")){
			
			
			// An empty stored value shows a sample hint. Otherwise the current value is prefilled
			// so the unchanged check in onClick can compare against it.
			if(data.getStringData("fname").equals("")){
				field1.setHint("Jason");
			}else{
			field1.setText(data.getStringData("fname"));
		}
			if(data.getStringData("lname").equals("")){
				field2.setHint("Smith");
			}else{
			field2.setText(data.getStringData("lname"));
		}
			if(data.getStringData("email").equals("")){
				field3.setHint("someone@mail.example");
			}else{
			field3.setText(data.getStringData("email"));
		}
			
		}
		update.setOnClickListener(this);
			
	}
	
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.update:
			// Values are trimmed, so a field of only spaces counts as empty.
			field1Str=field1.getText().toString().trim();
			field2Str=field2.getText().toString().trim();
			field3Str=field3.getText().toString().trim();
			
			if(where.equals("changepassword")){
				// Checks run in order, and the first failure shows its message and breaks out of
				// the switch, so no request is sent. Example: old "a", new "b", confirm "c" passes
				// the empty checks and stops at the mismatch message.
				if(field1Str.equals("")){
					showDialog("Old password field is empty.");
					break;
				}
				if(field2Str.equals("")){
					showDialog("New password field is empty.");
					break;
				}
				if(field3Str.equals("")){
					showDialog("Confirm password field is empty.");
					break;
				}
				if(!field2Str.equals(field3Str)){
					showDialog("New and confirm Password does not match.");
					break;
				}
				// Runs only after new and confirm match, so comparing old with new is enough.
				if(field1Str.equals(field2Str)){
					showDialog("New and old Password should be different.");
					break;
				}
			
		  
				MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				try {
					mPartEntity.addPart("token",new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
					mPartEntity.addPart("oldpass",new StringBody(field1Str));
					mPartEntity.addPart("password",new StringBody(field2Str));	
					// The loader starts only once all parts are built; an encoding failure prints
					// the trace and sends nothing.
					startLoader();
					
					postnNetworkRequest=new PostNetworkRequest("https://api.example/norrino/changePassword.php", mPartEntity, getActivity(), changePasswordHandler);
					postnNetworkRequest.execute();
					
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}		
			}
			
			// A separate if rather than else; the two modes still exclude each other because where
			// holds one value.
			if(where.equals("profileedit")){
				
				// Last name is the only optional field.
				if(field1Str.equals("")){
					showDialog("First name field is empty.");
					break;
				}
				if(field3Str.equals("")){
					showDialog("Email field is empty.");
					break;
				}
				// Rejects a submit identical to the stored values. Example: stored first name "A",
				// empty last name, unchanged email, and the user types "A " with a trailing space;
				// after trimming all three match, so the request is skipped.
				if(field1Str.equals(data.getStringData("fname")) && field2Str.equals(data.getStringData("lname")) && field3Str.equals(data.getStringData("email"))){
					showDialog("All fields same as previous.");
					break;
				}
			
				  
				MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				try {
					mPartEntity.addPart("token",new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
					// Names are encoded as UTF-8; the email part uses StringBody's default
					// charset.
					mPartEntity.addPart("fname",new StringBody(field1Str, Charset.forName("UTF-8")));
					mPartEntity.addPart("lname",new StringBody(field2Str, Charset.forName("UTF-8")));	
					mPartEntity.addPart("email",new StringBody(field3Str));	
					startLoader();
					
					postnNetworkRequest=new PostNetworkRequest("https://api.example/norrino/updateuser.php", mPartEntity, getActivity(), updateProfileHandler);
					postnNetworkRequest.execute();
					
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}		
				
			}
			
			break;
		}
	}
	
	CustomAlertDialog dialog;
	
	/**
	 * Both dialog buttons only dismiss. The field is replaced on each call, so the listener closes
	 * the latest dialog.
	 */
	public void showDialog(String text){
		
		dialog=new CustomAlertDialog(getActivity(), 1);
		dialog.setTitle("Message");
		dialog.setText(text);
		dialog.setIcon(R.drawable.ic_norrino_alert);
		dialog.setListener(new CustomListener() {
			
			public void onOk(View v) {
	
				dialog.dismissDialog();
				
			}
			
			public void onCancel(View v) {
					
				dialog.dismissDialog();
				
			}
		});
		dialog.showDialog();
	}

	
	
	private Handler changePasswordHandler=new Handler(){
		// A reply with no "error" key, or an empty one, counts as accepted, because optString
		// returns an empty string for a missing key; the fragment is then removed. Unparseable
		// JSON is printed, and only the loader is stopped.
		public void handleMessage(android.os.Message msg) {
			msg.getData();
			int result=msg.arg1;
			switch(result){
			case 9000:
				
				
				String response = msg.getData().getString("response");
				
				try {
					JSONObject jsobject = new JSONObject(response);
					String message=jsobject.optString("error");
					if(message==null || message.contentEquals("")){
						removeFragment();
					}
					else{
						showNetworkAlert(message);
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
			
			default: break;
				
			}
			
		}
	};
	
	private Handler updateProfileHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			msg.getData();
			int result=msg.arg1;
			switch(result){
			case 9000:
				
				
				String response = msg.getData().getString("response");
				JSONObject jsobject=null;
				try {
					jsobject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(jsobject!=null){
					String message=jsobject.optString("message");
					if(message!=null){
						// Only this exact message is accepted. The stored profile is then taken
						// from the reply, not from the typed fields, before the fragment is
						// removed.
						if(message.contentEquals("User have been Updated")){
							
							data.insertStringData("fname", jsobject.optString("fname"));
							data.insertStringData("lname", jsobject.optString("lname"));
							data.insertStringData("email", jsobject.optString("email"));
	
							removeFragment();
						}else{
							 message= jsobject.optString("error");
							showNetworkAlert(message);
						}
					}
				}
				stopLoader();
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			
			default: break;
				
			}
			
		}
	};
	
	/**
	 * Marks the instance popped so onActivityCreated skips rebinding; the flag is never cleared in
	 * this class.
	 */
	public void fragmentPoppped() {
	
		isPopped=true;
		
	}
	
}
