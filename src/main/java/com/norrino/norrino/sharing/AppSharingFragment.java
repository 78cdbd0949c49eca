/*
 * Shows a list of sharing providers and posts an editable update through SocialAuth. Binding
 * creates one SocialAuthAdapter whose ResponseListener, once a provider authorizes, records the
 * provider name and opens a dialog prefilled with the sharing text. Pressing update posts that
 * text with MessageListener, which reports the HTTP status and signs out of the provider. The
 * isPopped flag, set by fragmentPoppped, stops the list from being rebuilt when the fragment comes
 * back from the back stack.
 */
package com.norrino.norrino.sharing;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class AppSharingFragment extends BaseFragment implements
		View.OnClickListener, MenuItemsFragment.BackStackInterface {

	SocialAuthAdapter adapter;
	/**
	 * Set from the "provider" key on completion and reused by MessageListener to sign out of that
	 * same provider after posting.
	 */
	String providerName;
	private boolean isPopped;
	
	ListView listview;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on each creation so a fresh instance binds its views; only fragmentPoppped sets it
		// to true.
		isPopped = false;
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.app_sharing, container, false);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Skipped once the fragment has been popped, so returning to it keeps the existing list
		// and adapter instead of building new ones.
		if (!isPopped) {
			bindViews();
		}
	}
	

	private void bindViews() {
		// Passed to CustomAdapter and kept in the field, so the posting and sign-out calls in the
		// listeners act on this same instance.
		adapter = new SocialAuthAdapter(new ResponseListener());
		listview = (ListView) getView().findViewById(R.id.list);				
		listview.setAdapter(new CustomAdapter(getActivity(), adapter));
	}

	private final class ResponseListener implements DialogListener {
		@Override
		public void onComplete(Bundle values) {
			providerName = values.getString("provider");

			// Let the user edit the share text before posting it
			final Dialog msgDialog = new Dialog(getActivity());
			msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			msgDialog.setContentView(R.layout.share_dialog);
			TextView titleView = (TextView)msgDialog.findViewById(R.id.dialogTitle);
			titleView.setText("Share Update");
			
			final EditText edit = (EditText) msgDialog
					.findViewById(R.id.editTxt);
			TextView update = (TextView) msgDialog.findViewById(R.id.update);
			edit.setText(getResources().getString(R.string.sharing_text));
			msgDialog.show();
			// The dialog is dismissed before posting, and the text sent is whatever the user left
			// in the edit box, not necessarily the default string.
			update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					msgDialog.dismiss();
					adapter.updateStatus(edit.getText().toString(),
							new MessageListener(), false);
				}
			});
		}

		@Override
		public void onError(SocialAuthError error) {
			error.printStackTrace();
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onBack() {
		}
	}

	@Override
	public void onClick(View v) {
	}

	private final class MessageListener implements SocialAuthListener<Integer> {
		@Override
		public void onExecute(String provider, Integer t) {
			Integer status = t;
			// Any of 200, 201 or 204 counts as success; for example, 403 shows the failure alert.
			if (status.intValue() == 200 || status.intValue() == 201
					|| status.intValue() == 204){
				showNorrinoAlert("Message posted");
			}
			else{
				showNorrinoAlert("Message posting failed");
			}
				
			// Sign-out runs after both the success and the failure alert, and onError below does
			// the same.
			adapter.signOut(providerName);
		}

		@Override
		public void onError(SocialAuthError e) {
			adapter.signOut(providerName);
		}
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
}
