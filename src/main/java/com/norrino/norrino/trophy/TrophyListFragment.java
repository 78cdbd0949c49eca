/*
 * Displays trophy photos in a grid built from the photo list held by the ParsedData singleton.
 * updateList flattens the sparse array into three parallel lists of titles, timestamps and
 * thumbnail values. These feed a TrophiesGridAdapter, with a scale layout animation and an empty
 * view. Tapping a cell opens PhotoViewerFragment at the tapped position through the main
 * activity's fragment switching, and the column count is reread from resources on configuration
 * change.
 */
package com.norrino.norrino.trophy;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norrino.norrino.R;
import com.norrino.norrino.album.PhotoViewerFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.ParceableSparseArray;

import java.util.ArrayList;
import java.util.HashMap;

public class TrophyListFragment extends Fragment implements NorrinoConstants{

	private ArrayList<String> titles;
	private ArrayList<String> timeStamps;
	private ArrayList<String> imageThumbs;
	private TrophiesGridAdapter mAdapter;
	View emptyView;
	private GridView grid;
	private ParsedData data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Fetched here so that onActivityCreated can read the photo list once the views exist.
		data = ParsedData.getInstance();
		View root = inflater.inflate(R.layout.trophies_list, container, false);
		grid = (GridView)root.findViewById(R.id.trophies_grid);
		emptyView = root.findViewById(R.id.empty);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		
		// With no photo list, no adapter is set at this point; updateList itself would also accept
		// null and show the empty view.
		if (data.getPhotoDataList() != null) {
			updateList(data.getPhotoDataList());
		}
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PhotoViewerFragment frag = new PhotoViewerFragment();
				Bundle bundle = new Bundle();
				// The grid position doubles as the photo index, so tapping the third cell sends 2.
				// This lines up because the lists keep the sparse array's valueAt order.
				bundle.putInt("photo_position", position);
				frag.setArguments(bundle);
				// Registers this fragment as the viewer's target fragment, with request code 101.
				frag.setTargetFragment(TrophyListFragment.this, 101);
				switchFragment(frag, PhotoViewerFragment.class.getName());
			}
		});
	}

	private void switchFragment(Fragment fragment, String tag) {
		if (getActivity() instanceof NorrinoMainActivity) {
			((NorrinoMainActivity) getActivity()).switchContent(fragment, true, false,tag);
		}
	}
	
	private void getData(ParceableSparseArray sparseArray) {
		
		if (sparseArray != null) {
			// Fresh lists are built on every call, so an update replaces the previous contents
			// rather than appending to them.
			titles = new ArrayList<String>();
			timeStamps = new ArrayList<String>();
			imageThumbs = new ArrayList<String>();
	
			int size = sparseArray.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> hashMap = sparseArray.valueAt(i);
				String name = (String) hashMap.get("name");
				// A name stored as the text "null" in any case, or one that is only whitespace
				// such as "  ", is shown as "Unknown".
				if (name.equalsIgnoreCase("null") || name.trim().equals("")) {
					name = "Unknown";
				}
				titles.add(name);
				timeStamps.add((String) hashMap.get("timestamp"));
				imageThumbs.add((String) hashMap.get("imagethumb"));
			}
		}
	}


	public void updateList(ParceableSparseArray sparseArray) {
		
		ParceableSparseArray array;
		if(sparseArray == null){
			// A null array becomes an empty one, which yields empty lists, so the grid falls back
			// to emptyView.
			array = new ParceableSparseArray();
		}
		else{
			array = sparseArray;
		}
		getData(array);
		mAdapter = new TrophiesGridAdapter(getActivity(), titles, timeStamps,
				imageThumbs);
		LayoutAnimationController lc = AnimationUtils.loadLayoutAnimation(getActivity(),
				R.anim.anim_scale);
		grid.setLayoutAnimation(lc);
		grid.setAdapter(mAdapter);
		grid.setEmptyView(emptyView);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Only the column count is refreshed here; the adapter and its data stay as they are.
	    grid.setNumColumns(getActivity().getResources().getInteger(R.integer.grid_item_count));
	    
	}

}
