/*
 * Composes an SMS invitation: the user writes the message and picks contacts through
 * ContactListFragment. On return, an SMS intent opens with all chosen numbers and the text
 * prefilled. Before enabling the contacts row, the code checks for telephony, a phone radio and a
 * SIM. If any check fails it shows an alert and never attaches the click listener, so the row does
 * nothing.
 */
package com.norrino.norrino.invite.norrino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;

import java.util.ArrayList;

public class InviteToNorrinoFragment extends BaseFragment implements
		View.OnClickListener,NorrinoConstants,MenuItemsFragment.BackStackInterface {
	private RelativeLayout contactList;
	private TextView invite;
	private EditText smsText;
	boolean isPopped;
	ArrayList<String> numbers;
	CustomAlertDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPopped = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.send_sms_layout, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindMyViews();
		// One dialog serves all three failures; its default text covers the no-telephony and
		// no-radio cases and is replaced only for a missing SIM.
		dialog=new CustomAlertDialog(getActivity(), 1);
		dialog.setTitle("Oops!!");
		dialog.setIcon(R.drawable.ic_norrino_alert);
		dialog.setText("This device cannot send sms");
		dialog.setListener(new CustomListener() {
			
			@Override
			public void onOk(View v) {
			}
			
			@Override
			public void onCancel(View v) {
				dialog.dismissDialog();
			}
		});
		PackageManager manager=getActivity().getPackageManager();
		if(manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
			TelephonyManager telephonyManager =(TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE){
				dialog.showDialog();
			}else{
				int simState=telephonyManager.getSimState();
				// Any SIM state other than absent, including unknown or locked, counts as usable
				// and enables contact picking.
				switch (simState){
				case TelephonyManager.SIM_STATE_ABSENT:
					dialog.setText("No SIM card inserted");
					dialog.showDialog();
					break;
					default:
						setListeners();
				}
			}
		}else{
			dialog.showDialog();
		}
	}

	private void bindMyViews() {
		contactList = (RelativeLayout) getView().findViewById(
				R.id.from_contacts);
		smsText=(EditText) getView().findViewById(R.id.sms_body);
	}

	private void setListeners() {
		contactList.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Fragment frag;
		switch(v.getId()){
		case R.id.from_contacts:
			frag=new ContactListFragment();
			// Request code 307 links this fragment to the result ContactListFragment delivers
			// straight to its target.
			frag.setTargetFragment(this, 307);
			switchFragment(frag, true, ContactListFragment.class.getName());
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==Activity.RESULT_OK){
			switch(requestCode){
			case 307:
				if(numbers==null)
					numbers= new ArrayList<String>();
				// Replaces any earlier selection with the newly returned list rather than
				// appending to it.
				ArrayList<String> temp= data.getStringArrayListExtra("numbers");
				numbers=temp;
				String no=null;
				if(numbers.size()>0){
					// Joins the numbers with semicolons into one address string; for example,
					// [111, 222, 333] gives "111;222;333".
					for(int i=0;i<numbers.size();i++){
						if(i==0){
							no=numbers.get(i);
						}else{
							no+= ";"+numbers.get(i);
						}
						
					}
					
					// Passes the recipients in the "address" extra and the edit box's text, read
					// at this moment, in "sms_body".
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("sms:"));
					intent.setType("vnd.android-dir/mms-sms");
					intent.putExtra(Intent.EXTRA_TEXT, "");
					intent.putExtra("address", no);
					intent.putExtra("sms_body", smsText.getText().toString());
					startActivity(intent);
				}
				break;
			}
		}
		// The super call runs for every result, including cancelled ones and other request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void fragmentPoppped() {
		isPopped=true;
		
	}
}
