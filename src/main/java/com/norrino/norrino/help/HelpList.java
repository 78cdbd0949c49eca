/*
 * Shows one help topic as a list with pinned section headers, chosen by the "where" argument set
 * by the creating fragment. "privacy" and "useNorrino" each select a pair of string resource
 * arrays, headings and bodies, that are handed to HelpAdapter.
 */
package com.norrino.norrino.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrino.norrino.R;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.PinnedHeaderListView;

public class HelpList extends BaseFragment implements MenuItemsFragment.BackStackInterface {

	private PinnedHeaderListView list;
	private HelpAdapter adapter;
	private String[] section;
	private String[] sectionText;
	private boolean isPopped;
	String where;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The creating fragment must supply arguments holding a "where" string; getArguments()
		// returns null otherwise and the lookup below throws.
		isPopped = false;
		where=getArguments().getString("where");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.help_list, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
	}

	private void bindViews() {
		list = (PinnedHeaderListView) getView().findViewById(R.id.help_list);
		// Headings and bodies come from paired arrays, so HelpAdapter can index both by section
		// number.
		if(!where.contentEquals("faq")){
			if(where.contentEquals("privacy")){
				section= getResources().getStringArray(R.array.privacy_headings);
				sectionText= getResources().getStringArray(R.array.privacy_text);
			}else if(where.contentEquals("useNorrino")){
				section= getResources().getStringArray(R.array.use_headings);
				sectionText= getResources().getStringArray(R.array.use_text);
			}
		}
		adapter = new HelpAdapter(getActivity(), section, sectionText);
		list.setAdapter(adapter);

	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
}
