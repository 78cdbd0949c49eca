/*
 * Drives the account settings screen: two rows open the shared password/profile form with a
 * "where" argument choosing its mode, and the delete row runs a two-request flow. Deleting first
 * posts an empty form to fetch a day count, daysHandler turns that reply into a confirmation
 * dialog, and the dialog's OK button posts the saved token with handler as the callback, which
 * shows the outcome. The single postNetworkRequest field holds whichever request is current so
 * onDestroyView can cancel it. isPopped, set through the back-stack interface, stops views from
 * being rebound when the fragment returns.
 */
package com.norrino.norrino.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingsFragment extends BaseFragment implements View.OnClickListener ,NorrinoConstants,MenuItemsFragment.BackStackInterface{
	
	private RelativeLayout delete;
	private RelativeLayout changePassword;
	private RelativeLayout editProfile;
	PostNetworkRequest postNetworkRequest;
	/**
	 * Set by fragmentPoppped; while true, onActivityCreated skips binding and listener setup.
	 */
	private boolean isPopped=false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		
		super.onCreate(savedInstanceState);
		// Reset here so a freshly created instance always binds its views in onActivityCreated.
		isPopped=false;
				
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		
		//Set the xml view
		View root= inflater.inflate(R.layout.account_settings, container, false);
		return root;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState); 
		// Binding must come before initializeMyViews, because that method sets listeners on the
		// fields bindMyViews fills. Both need getView(), so they run after onCreateView has
		// returned the root.
		if(!isPopped){
			bindMyViews();
			initializeMyViews();
		}
		
	}
	
	private void bindMyViews() {
		
		delete=(RelativeLayout)getView().findViewById(R.id.delete_account);
		changePassword=(RelativeLayout)getView().findViewById(R.id.change_password);
		editProfile=(RelativeLayout)getView().findViewById(R.id.edit_profile);
		
	}
	
	private void initializeMyViews() {
		
		changePassword.setOnClickListener(this);
		editProfile.setOnClickListener(this);
		delete.setOnClickListener(this);
						
	}
	
	/**
	 * Both edit rows open the same form class, and only the "where" string differs ("profileedit"
	 * or "changepassword"). The target reads it in its onCreate to pick hints, validation and
	 * endpoint. Delete starts the loader, which daysHandler stops.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.edit_profile:
			Fragment frag=new ChangePasswordUpadteProfileFragment();
			Bundle b=new Bundle();
			b.putString("where", "profileedit");
			frag.setArguments(b);
			switchFragment(frag, true,ChangePasswordUpadteProfileFragment.class.getName() );
			break;
		case R.id.change_password:
			Fragment frag1=new ChangePasswordUpadteProfileFragment();
			Bundle b1=new Bundle();
			b1.putString("where", "changepassword");
			frag1.setArguments(b1);
			switchFragment(frag1, true,ChangePasswordUpadteProfileFragment.class.getName() );
			break;
			
		case R.id.delete_account:
			// The day-count request carries no fields; the token is only sent in the second
			// request.
			MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			startLoader();
			postNetworkRequest=new PostNetworkRequest("http://api.example/norrino/deactive_day_count.php",mPartEntity,getActivity(),daysHandler);
			postNetworkRequest.execute();
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		// Cancels whichever request the field last held, either the day count or the delete call.
		if(postNetworkRequest!=null && !postNetworkRequest.isCancelled()){
			postNetworkRequest.cancel(true);
			}
		super.onDestroyView();
	}
	
	/**
	 * Shared by both handlers and reassigned for each dialog. The listeners below read this field
	 * when clicked, so they dismiss whatever dialog it holds at that moment.
	 */
	CustomAlertDialog dialog;
	
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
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
				String message=null;
			
				if(jsobject!=null){
					message=jsobject.optString("message");
					// Only this exact message counts as deactivation. Any other reply shows the
					// response's "error" value, which optString gives as an empty string when the
					// key is absent.
					if(message.contentEquals("User have been deactivated")){
						dialog=new CustomAlertDialog(getActivity(), 1);
						dialog.setTitle("Success!");
						dialog.setText("Your Account has been deactivated.");
						dialog.setIcon(R.drawable.ic_delete_request_black);
						dialog.setListener(new CustomListener() {
							
							public void onOk(View v) {
								
								dialog.dismissDialog();
								
							}
							
							// Only the cancel button clears stored data via clearDataOnLogOut; the
							// OK button just closes the dialog.
							public void onCancel(View v) {
									
								dialog.dismissDialog();
								clearDataOnLogOut();
							}
						});
						dialog.showDialog();
					}
					else{
							message=jsobject.optString("error");
							showNetworkAlert(message);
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
	
	
	@SuppressLint("HandlerLeak")
	Handler daysHandler=new Handler(){
		// Receives the day-count reply. The loader is stopped first, so the later delete request
		// runs without it. A "message" of "error" shows the server's error text and leaves the
		// switch early without a dialog.
		public void handleMessage(android.os.Message msg) {
			msg.getData();
			int result=msg.arg1;
			switch(result){
			case 9000:
				
				
				stopLoader();
				String response = msg.getData().getString("response");
				JSONObject jsobject=null;
				try {
					jsobject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String message;
					if(jsobject!=null){
						message=jsobject.optString("message");
						if(message.contentEquals("error")){
							message=jsobject.optString("error");
							showNetworkAlert(message);
							stopLoader();
							break;
						}
						
						// The "days" value is put into the prompt as text; if the key is missing,
						// optString yields an empty string and the sentence reads "for  days".
						String days =jsobject.optString("days");
					 
					dialog=new CustomAlertDialog(getActivity(), 2);
					dialog.setTitle("Confirmation");
					dialog.setText("Are you sure you want to delete the account.We will deactivate your account for now.If you do not login for "+days+" days, we will permanently delete your account.");
					dialog.setIcon(R.drawable.ic_settings_alert);
					dialog.setListener(new CustomListener() {
						
						// Confirming sends only the saved token, with handler as the callback. An
						// encoding failure while building the part is printed, and no request is
						// sent.
						public void onOk(View v) {
							dialog.dismissDialog();
							MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
							try {
								mPartEntity.addPart("token",new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
								postNetworkRequest=new PostNetworkRequest("https://api.example/norrino/deleteUser.php",mPartEntity,getActivity(),handler);
								postNetworkRequest.execute();
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
						}
						
						public void onCancel(View v) {
							dialog.dismissDialog();
							
						}
					});
					dialog.showDialog();
				}
							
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
	 * Called through MenuItemsFragment.BackStackInterface; marks the instance so the next
	 * onActivityCreated leaves existing views and listeners as they are.
	 */
	public void fragmentPoppped() { 
		isPopped=true;
	}
	

	
}
