/*
 * Asks the server to start a password reset for an entered email address. Submit trims the email,
 * rejects it if empty, and posts it as a multipart form field through PostNetworkRequest while a
 * loader is shown. The reply comes back on the handler. If its message is "forgotPassword",
 * VerifyForgotPasswordCodeFragment is shown with the email as an argument. If it is "error", the
 * server's error text is shown. Cancel finishes the host activity, and onDestroy cancels any
 * request still pending.
 */
package com.norrino.norrino;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.project.LoginBaseFragment;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment  extends LoginBaseFragment implements View.OnClickListener,NorrinoConstants{

	private TextView submit,cancel;
	private EditText email;
	PostNetworkRequest postNetworkRequest;
	/**
	 * Holds the last submitted email so the handler can hand it to the verification fragment once
	 * the reply arrives.
	 */
	private String emailTxt;

	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.forgot_password, container, false); 
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be bound before listeners and input types are set on them; getView() works
		// here because onCreateView has already returned the layout.
		bindMyViews();
		setListeners();
		initializeMyViews();
	}
	
	private void bindMyViews() {
		
		submit = (TextView) getView().findViewById(R.id.submit);
		email = (EditText) getView().findViewById(R.id.email);
		cancel = (TextView) getView().findViewById(R.id.cancel);
		
	}
	
	private void setListeners() {
		
		submit.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	
	private void initializeMyViews() {
		
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.submit:
			// Trimming makes an entry of only spaces count as empty.
			emailTxt = email.getText().toString().trim();
			
			if(emailTxt.equals("")){
				showNorrinoAlert("Email field id empty.");
				break;
			}	
			
			MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			try {
				// If StringBody throws, the exception is caught below before startLoader runs, so
				// no loader is left showing.
				mPartEntity.addPart("email", new StringBody(emailTxt));
			
				// Both handler cases stop this loader, so it stays up only until the request
				// reports back.
				startLoader();
				postNetworkRequest = new PostNetworkRequest("https://api.example/app/forgotPassword.php",mPartEntity,getActivity(), handler);
				// The request runs asynchronously and reports back to handler with a result code
				// in arg1 and the body under "response".
				postNetworkRequest.execute();
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			
			
			
			break;
			
		case R.id.cancel:
			// Finishing the activity closes the whole screen, not just this fragment.
			getActivity().finish();
			break;

		default:
			break;
		}
		
	}
	
	
	@Override
	public void onDestroy() {
		
		// The field holds only the most recent submit's request, so only that one is cancelled.
		if(postNetworkRequest != null)
			postNetworkRequest.cancel(true);
		
		super.onDestroy();
	}
	
	
	Handler  handler = new Handler(){
		
		public void handleMessage(Message msg) {
			
			int result = msg.arg1;
			switch (result) {
			
			// request failed
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
				
				
			// request succeeded
			case 9000:
				// The loader is stopped before parsing so it goes away even when the body is not
				// valid JSON.
				String response = msg.getData().getString("response");
				stopLoader();
				JSONObject jsObject = null;
				String message = null;
				
				try {
					jsObject = new JSONObject(response);
					
					
					// optString returns "" when the key is absent, so message is non-null here; a
					// reply matching neither branch shows nothing.
					message = jsObject.optString("message");
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not JSON is reported with the same code as a failed request.
					showNetworkAlert("9001");
					break;
				}
				
				if(message.contentEquals("forgotPassword")){
					Fragment frag = new VerifyForgotPasswordCodeFragment();
					Bundle b = new Bundle();
					// The email travels under "email" so the verification screen knows which
					// account the code belongs to.
					b.putString("email", emailTxt);
					frag.setArguments(b);
					switchFragment(frag,true,VerifyForgotPasswordCodeFragment.class.getName());
				}
				else if(message.contentEquals("error")){
					message =jsObject.optString("error");
					showNetworkAlert(message);
				}

				
				
				break;

			default:
				break;
			}
		};
		
	};

}
