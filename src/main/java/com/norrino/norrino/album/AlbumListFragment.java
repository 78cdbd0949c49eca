/*
 * Lists the user's own albums and returns the chosen album's name and id to the target fragment.
 * The albums come from the shared ParsedData singleton. When it holds nothing at index 0, the
 * fragment posts the token to the server. The handler then runs AlbumDataParser, and its 9002
 * message triggers reading the albums back from ParsedData. Names and ids are kept in two lists
 * indexed by row position. Tapping a row sends both with request code 300 and pops the fragment.
 */
package com.norrino.norrino.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.AlbumDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class AlbumListFragment extends BaseFragment implements NorrinoConstants,
		View.OnClickListener, MenuItemsFragment.BackStackInterface {
	private ListView list;
	private AlbumListAdapter adapter;
	/**
	 * These are parallel lists: index i in each belongs to the same album, and the row click
	 * relies on that.
	 */
	private ArrayList<String> albumList, albumIdsList;
	PostNetworkRequest postNetworkRequest;
	AlbumDataParser albumDataParser;
	ParsedData data;
	private boolean isPopped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only onCreate clears the pop flag, so a popped instance that is shown again keeps its
		// existing list.
		isPopped = false;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.album_list, container,
				false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isPopped) {
			albumList = new ArrayList<String>();
			albumIdsList = new ArrayList<String>();
			data = ParsedData.getInstance();
			adapter = new AlbumListAdapter(getActivity(), getArguments()
					.getString("album_name"));
			list = (ListView) getView().findViewById(R.id.album_list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The tapped album is marked in the adapter just before the fragment closes.
					adapter.setAlbum(albumList.get(position));
					adapter.notifyDataSetChanged();
					Intent i = new Intent();
					i.putExtra("album_name", albumList.get(position));
					i.putExtra("album_id", albumIdsList.get(position));
					getTargetFragment().onActivityResult(300,
							Activity.RESULT_OK, i);
					removeFragment();
				}
			});
			loadAlbums();
		}
	}

	@Override
	public void onClick(View v) {

	}

	private void loadAlbums() {
		// Album data that is still null at index 0 means nothing is cached yet, so it is fetched;
		// otherwise the cached albums are reused with no network call.
		if (data.getAlbumData(0) == null) {
			final MovtonPreferences pref = MovtonPreferences
					.getPreferenceInstance(getActivity());
			final String token = pref.getToken();

			final MultipartEntity mPartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				mPartEntity.addPart("token", new StringBody(token));
				mPartEntity.addPart("mobiletype", new StringBody("3"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			startLoader();
			postNetworkRequest = new PostNetworkRequest(
					"https://server.example/norrino/getownalbums.php",
					mPartEntity, getActivity(), handler);
			postNetworkRequest.execute();
		} else {
			// Example: two cached albums give albumList [name0, name1] and albumIdsList [id0,
			// id1].
			int albumSize = data.getAlbumSize();
			if (albumSize > 0) {
				for (int i = 0; i < albumSize; i++) {
					String temp = (String) data.getAlbumData(i).get("name");
					albumList.add(temp);
					String temp1 = (String) data.getAlbumData(i).get("id");
					albumIdsList.add(temp1);
				}
			}
			adapter.setData(albumList);
			list.setAdapter(adapter);
		}
	}

	// 9000: server response, 9001: network error, 9002: parsed, 9003: parser error
	Handler handler = new Handler() {
		// The server response goes to AlbumDataParser with this same handler; its 9002 reply reads
		// ParsedData the same way the cached path does.
		public void handleMessage(android.os.Message msg) {
			int result = msg.arg1;
			if (result == 9000) {
				final String response = msg.getData().getString("response");
				albumDataParser = new AlbumDataParser(handler);
				albumDataParser.execute(response);
			} else if (result == 9001) {
				stopLoader();
				showNetworkAlert("9001");
			} else if (result == 9002) {
				int albumSize = data.getAlbumSize();
				if (albumSize > 0) {
					for (int i = 0; i < albumSize; i++) {
						String temp = (String) data.getAlbumData(i).get("name");
						albumList.add(temp);
						String temp1 = (String) data.getAlbumData(i).get("id");
						albumIdsList.add(temp1);
					}
				}
				adapter.setData(albumList);
				list.setAdapter(adapter);
				// The loader is stopped only after the list has its adapter.
				stopLoader();
			} else if (result == 9003) {
				stopLoader();
				String error = msg.getData().getString("error");
				showNetworkAlert(error);
			}
		};
	};

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}

	@Override
	public void onDestroyView() {
		// Cancels any running request or parser before the view goes away.
		if (postNetworkRequest != null && !postNetworkRequest.isCancelled()) {
			postNetworkRequest.cancel(true);
		}
		if (albumDataParser != null && !albumDataParser.isCancelled()) {
			albumDataParser.cancel(true);
		}
		super.onDestroyView();
	}
}
