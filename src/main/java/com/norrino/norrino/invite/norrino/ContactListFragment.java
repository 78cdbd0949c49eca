/*
 * Lets the user pick up to ten contacts that have a phone number and returns their numbers to the
 * fragment that opened it. Contacts with a phone are listed sorted case-insensitively by name, and
 * typing in the search box re-queries by name prefix. Tapping a row toggles it: selecting resolves
 * one number into numbers keyed by contact id, and deselecting removes it. Done or invite passes
 * the collected numbers to the target fragment through onActivityResult with code 307, then
 * removes this fragment.
 */
package com.norrino.norrino.invite.norrino;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;

import java.util.ArrayList;

public class ContactListFragment extends BaseFragment implements
		View.OnClickListener,NorrinoConstants {

			private ListView list;
			private TextView invite, done;
			EditText search;
			private ContactsAdapter adapter;
			LinearLayout footer;
			/**
			 * Maps contact id to the chosen phone number. It is created on the first row tap, so
			 * it stays null if nothing was tapped.
			 */
			SparseArray<String> numbers;
			CustomAlertDialog dialog;
			@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.friend_list, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindMyViews();
		setListeners();
		initializeMyViews();
	}

	private void bindMyViews() {
		invite = (TextView) getView().findViewById(R.id.re_invite);
		list = (ListView) getView().findViewById(R.id.list);
		ImageView emptyView=(ImageView) getView().findViewById(R.id.empty);
		list.setEmptyView(emptyView);
		search = (EditText) getView().findViewById(R.id.search);
		done = (TextView) getView().findViewById(R.id.done);
		footer = (LinearLayout) getView().findViewById(R.id.details_footer);
	}

	private void setListeners() {
		invite.setOnClickListener(this);
		footer.setVisibility(View.VISIBLE);
		done.setOnClickListener(this);
	}

	private void initializeMyViews() {
		// One dialog instance is reused; its text is replaced with the limit message before it is
		// shown on the eleventh selection attempt.
		dialog=new CustomAlertDialog(getActivity(), 1);
		dialog.setText("Message");
		dialog.setListener(new CustomListener() {
			
			@Override
			public void onOk(View v) {
			}
			
			@Override
			public void onCancel(View v) {
				dialog.dismissDialog();
			}
		});
		invite.setText("Invite");
		Cursor c = getActivity().getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				null,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + " =?",
				new String[] { "1" },
				ContactsContract.Contacts.DISPLAY_NAME
						+ " COLLATE NOCASE");
		adapter = new ContactsAdapter(getActivity(), c);
		list.setAdapter(adapter);
		// Rebuilds the cursor with a LIKE prefix match, so "jo" matches "John" but not "Bjorn". It
		// keeps the same phone filter and ordering as the initial query, so filtered and
		// unfiltered lists agree.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				Cursor c = getActivity().getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI,
						null,
						ContactsContract.Contacts.HAS_PHONE_NUMBER
								+ " =? AND "
								+ ContactsContract.Contacts.DISPLAY_NAME
								+ " LIKE ?",
						new String[] { "1", (constraint != null ? constraint + "%" : "") },
						ContactsContract.Contacts.DISPLAY_NAME
								+ " COLLATE NOCASE");
				return c;
			}
		});
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length() > 0) {
					done.setVisibility(View.VISIBLE);
				} else {
					done.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filtering runs after each edit, and the adapter swaps in the cursor returned by
				// runQuery.
				adapter.getFilter().filter(s.toString());
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long rowId) {
				// The holder was attached by ContactsAdapter.bindView, so the contact id and
				// checkmark come from the tapped row itself.
				ContactsAdapter.ContactListItemHolder holder=(ContactsAdapter.ContactListItemHolder) v.getTag();

				//The Id of the Contact
				String id=holder.id;
				Cursor phones;
				String phoneNumber = null;
				boolean hasPrimary=false;
				if(numbers==null){
					numbers=new SparseArray<String>();
				}
				// Checkmark visibility is the selection state: INVISIBLE means unselected, so this
				// branch selects.
				if(holder.selected.getVisibility()==View.INVISIBLE){
					
					phones= getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =?",
							new String[]{id}, null);
					// With a single phone row, that row is used. With several, the last row
					// flagged IS_PRIMARY wins, or the first row if none is flagged: rows A,
					// B(primary), C yield B, and rows A, B unflagged yield A. A contact with no
					// phone rows stays unselected.
					if(phones.getCount()>0){
						phones.moveToFirst();
						if(phones.getCount()>1){
							do{
								if(phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY))!=0){
									phoneNumber=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									hasPrimary=true;
								}
							}while(phones.moveToNext());
							
							phones.moveToFirst();
							if(!hasPrimary){
								phoneNumber=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							}
						}else{
							phoneNumber=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						}
						// adds the phone number to a SparseArray where the key is the id of the contact and the value is the number
						if(numbers.size()<10){
						holder.selected.setVisibility(View.VISIBLE);
						holder.background.setEnabled(true);
						numbers.put(Integer.parseInt(holder.id),phoneNumber);
						// The adapter keeps its own record so the checkmark survives row recycling
						// and re-binding.
						adapter.setSelected(holder.id, true);
						}else{
							dialog.setText("You have selected more than 10 friends,you can select only 10 friends to invite.");
							dialog.showDialog();
						}
					}
				
					phones.close();

				} else {
					holder.selected.setVisibility(View.INVISIBLE);
					holder.background.setEnabled(false);
					// Makes sure the SparseArray removes the phone number of the selected Item to make the implementation reversible
					numbers.remove(Integer.parseInt(holder.id));
					adapter.setSelected(holder.id, false);
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.done:
		case R.id.re_invite:
			// Done and invite end the same way: with no selection the target gets no result at
			// all, and the fragment is removed in either case.
			Intent intent= new Intent();
			ArrayList<String> temp= new ArrayList<String>();
			if(numbers!=null && numbers.size()>0){
				// valueAt walks the SparseArray in ascending contact-id order, so numbers are sent
				// in that order, not in tap order.
				for(int i=0;i<numbers.size();i++){
					temp.add(numbers.valueAt(i));
				}
				intent.putStringArrayListExtra("numbers", temp);
				// Calls the target's onActivityResult directly; 307 must match the request code
				// the opener passed to setTargetFragment.
				getTargetFragment().onActivityResult(307, Activity.RESULT_OK, intent);
				
			}
			removeFragment();
			break;
		}
	}
}
