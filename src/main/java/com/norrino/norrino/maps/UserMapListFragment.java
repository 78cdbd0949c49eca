/*
 * Shows a list of map users in a ListView: the layout is inflated when the view is created, the
 * adapter is attached once the host activity exists, and setViewBounds later replaces the
 * adapter's data and replays a slide-in layout animation.
 */
package com.norrino.norrino.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;

import com.norrino.norrino.R;
import com.norrino.norrino.adapters.UserOnMapListAdapter;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.project.NorrinoMainActivity;

import java.util.ArrayList;

public class UserMapListFragment extends Fragment implements NorrinoConstants{

	private ListView list;
	private NorrinoMainActivity ac;
	private UserOnMapListAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView=inflater.inflate(R.layout.user_on_map_list_layout, container,false);
	
		return rootView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ac=((NorrinoMainActivity) getActivity());
		list=(ListView) getView().findViewById(R.id.userMapList);
	
		// Reuses an existing adapter when the view is rebuilt on the same fragment instance.
		if(mAdapter==null)
			mAdapter=new UserOnMapListAdapter(getActivity());
		
		LayoutAnimationController lc = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_slide);
		list.setLayoutAnimation(lc);
		list.setAdapter(mAdapter);
		
	}


	 /**
	  * Needs onActivityCreated to have run first, since list and mAdapter are set there; the
	  * animation is set again so the refreshed rows slide in.
	  */
	 public void setViewBounds(ArrayList<UsersMapFragment.MapUser> usersList) {
		 LayoutAnimationController lc = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_slide);
			list.setLayoutAnimation(lc);
		 mAdapter.setData(usersList);
	    }
	 
	
}
