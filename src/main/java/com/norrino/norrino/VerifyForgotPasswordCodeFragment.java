/*
 * Sends the email from the fragment's arguments and the typed code as a multipart POST through
 * PostNetworkRequest, and gets the result back in the handler field, which switches on msg.arg1.
 * startLoader runs just before the request, and each handled result calls stopLoader. A code the
 * server confirms opens the next screen with the uid from the reply, and onDestroy cancels a
 * request still pending.
 */
package com.norrino.norrino;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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

/**
 * Second step of the password reset: the user enters the code mailed after the reset request;
 * a verified code opens ResetPasswordFragment with the user's uid.
 */
public class VerifyForgotPasswordCodeFragment extends LoginBaseFragment implements View.OnClickListener, NorrinoConstants {

	private TextView submit, cancel;
	private EditText code;
	private String email;
	PostNetworkRequest postNetworkRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must hold an "email" string: with no arguments bundle this line throws,
		// and a missing key leaves email null.
		email = getArguments().getString("email");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.verify_forgot_password_code, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are looked up here and not in onCreateView, because getView() only returns the
		// inflated root after onCreateView has returned.
		code = (EditText) getView().findViewById(R.id.verify_code);
		submit = (TextView) getView().findViewById(R.id.submit);
		cancel = (TextView) getView().findViewById(R.id.cancel);
		submit.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			// Trimmed, so a code of only spaces counts as empty and gets the alert without any
			// request.
			String codeTxt = code.getText().toString().trim();
			if (codeTxt.equals("")) {
				showNorrinoAlert("Code field is empty.");
				break;
			}
			MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				// StringBody's constructor declares UnsupportedEncodingException, so the parts are
				// built inside the try; if it is thrown, neither the loader nor the request is
				// started.
				mPartEntity.addPart("email", new StringBody(email));
				mPartEntity.addPart("code", new StringBody(codeTxt));
				startLoader();
				postNetworkRequest = new PostNetworkRequest("https://api.example/app/verifyForgotPasswordCode.php",
						mPartEntity, getActivity(), handler);
				postNetworkRequest.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;

		case R.id.cancel:
			getActivity().finish();
			break;
		}
	}

	@Override
	public void onDestroy() {
		if (postNetworkRequest != null)
			postNetworkRequest.cancel(true);
		super.onDestroy();
	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Any arg1 other than 9001 and 9000 is ignored.
			switch (msg.arg1) {
			// request failed
			case 9001:
				// The string "9001" is a key of ERROR_CODES in NorrinoConstants.
				showNetworkAlert("9001");
				stopLoader();
				break;

			// request succeeded
			case 9000:
				stopLoader();
				JSONObject jsObject = null;
				String message = null;
				try {
					// If the body is not valid JSON, the exception is only printed, message stays
					// null, and neither branch below runs, so nothing is shown.
					jsObject = new JSONObject(msg.getData().getString("response"));
					message = jsObject.optString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// contentEquals needs the whole text to match, so only this exact message opens
				// ResetPasswordFragment; a message other than this or "error" is ignored.
				if (message != null && message.contentEquals("verifyForgotPasswordCode")) {
					Fragment frag = new ResetPasswordFragment();
					Bundle b = new Bundle();
					b.putString("uid", jsObject.optString("uid"));
					frag.setArguments(b);
					switchFragment(frag, true, ResetPasswordFragment.class.getName());
				} else if (message != null && message.contentEquals("error")) {
					showNetworkAlert(jsObject.optString("error"));
				}
				break;
			}
		}
	};
}
