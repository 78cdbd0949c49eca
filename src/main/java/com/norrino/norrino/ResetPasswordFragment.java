/*
 * Lets a user set a new password for the account whose uid came in the fragment arguments. The
 * reset button checks both fields, then posts the password and uid as a multipart form through
 * PostNetworkRequest, which answers through the handler field. A "resetPassword" message in the
 * JSON reply returns to LoginActivity, and an "error" message shows the server's error text.
 * Cancel closes the host activity.
 */
package com.norrino.norrino;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.project.LoginActivity;
import com.norrino.norrino.project.LoginBaseFragment;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordFragment extends LoginBaseFragment implements View.OnClickListener, NorrinoConstants {

    private EditText newPassword, confirmPassword;
    private TextView reset, cancel;
    private String uid, passwordTxt;
    PostNetworkRequest postNetworkRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain "uid". It is read once here and sent with every reset
        // request.
        uid = getArguments().getString("uid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reset_password, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound here rather than in onCreateView because getView() is only non-null
        // after onCreateView has returned.
        bindMyViews();
        setListeners();
        initializeMyViews();
    }

    private void bindMyViews() {
        newPassword = (EditText) getView().findViewById(R.id.new_password);
        confirmPassword = (EditText) getView().findViewById(R.id.confirm_password);
        cancel = (TextView) getView().findViewById(R.id.cancel);
        reset = (TextView) getView().findViewById(R.id.reset);
    }

    private void setListeners() {
        reset.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    private void initializeMyViews() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                getActivity().finish();
                break;
            case R.id.reset:
                // Both values are trimmed, so whitespace-only input counts as empty and
                // surrounding spaces never become part of the password.
                String newPasswordStr = newPassword.getText().toString().trim();
                String confirmPasswordStr = confirmPassword.getText().toString().trim();
                // The checks run in order and only the first failing one is reported. For example,
                // an empty new password is reported even when the confirm field is also empty.
                if (newPasswordStr.equals(""))
                    showNorrinoAlert("New password field is empty");
                else if (confirmPasswordStr.equals(""))
                    showNorrinoAlert("Confirm password field is empty");
                else if (!newPasswordStr.contentEquals(confirmPasswordStr))
                    showNorrinoAlert("New password and confirm password doesn't match");
                else {
                    passwordTxt = confirmPasswordStr;
                    MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    try {
                        mPartEntity.addPart("password", new StringBody(passwordTxt));
                        mPartEntity.addPart("uid", new StringBody(uid));
                        // The loader starts only after both parts are built, so if StringBody
                        // throws, neither the loader nor the request is started. The handler stops
                        // the loader on both of its branches.
                        startLoader();
                        postNetworkRequest = new PostNetworkRequest("https://backend.example/norrino/resetPassword.php", mPartEntity,
                                getActivity(), handler);
                        postNetworkRequest.execute();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Created on the thread that builds the fragment, so handleMessage runs there. arg1 selects
     * the branch, and the 9000 case carries the server reply under the "response" key.
     */
    Handler handler = new Handler() {

        public void handleMessage(final Message msg) {
            String message = null;
            int result = msg.arg1;
            switch (result) {
                case 9001:
                    showNetworkAlert("9001");
                    stopLoader();
                    break;
                case 9000:
                    String response = msg.getData().getString("response");
                    JSONObject jsObject = null;
                    try {
                        // If parsing fails, message stays null, neither branch below runs and only
                        // the loader is stopped. optString returns an empty string for a missing
                        // key, so a parsed reply always yields a non-null message.
                        jsObject = new JSONObject(response);
                        message = jsObject.optString("message");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (message != null && message.contentEquals("resetPassword")) {
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginActivity back to the top
                        // by closing the activities above it in the task.
                        startActivity(new Intent(getActivity(), LoginActivity.class).setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else if (message != null && message.contentEquals("error")) {
                        // Shows the server's own error text. Any other message value shows nothing
                        // and only ends the loading state.
                        message = jsObject.optString("error");
                        showNetworkAlert(message);

                    }
                    stopLoader();
                    break;
            }

        }
    };
    @Override
    public void onDestroy() {
        // Asks any request that was started to cancel when the fragment is destroyed.
        if(postNetworkRequest!=null)
            postNetworkRequest.cancel(true);
        super.onDestroy();
    }
}
