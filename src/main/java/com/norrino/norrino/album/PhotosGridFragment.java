/*
 * Shows the photos of one album in a grid, posts a multipart request for the photo list, and lets
 * the viewer delete or edit the album. Album fields come from the shared ParsedData singleton at
 * the index passed in the arguments. The photo list is parsed by PhotosDataParser, and the adapter
 * is built only from the size of the shared photo data. The isPopped and isResumeFromBackStack
 * flags and photoUploadingState decide whether a re-created view downloads again or reuses the
 * existing adapter. Results of a delete or an upload pass up to the target AlbumsGridFragment.
 */
package com.norrino.norrino.album;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.adapters.AlbumGridAdapter;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.PhotosDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosGridFragment extends BaseFragment implements
		NorrinoConstants, View.OnClickListener, AdapterView.OnItemClickListener,
		MenuItemsFragment.BackStackInterface {

	private String albumId;
	private GridView grid;
	private ImageView delete;
	private ImageView edit;
	private String uid;
	private AlbumGridAdapter adapter;
	/**
	 * Shared singleton; the grid adapter is sized from its photo data, which is freed before each
	 * download and again in onDestroy.
	 */
	private ParsedData data;
	/**
	 * Index of this album within ParsedData's album data, read from the "album_position" argument.
	 */
	private int position;
	private TextView detail;
	private String albumDescription;
	PhotosDataParser photosDataParser;
	ImageView empty;
	PostNetworkRequest postNetworkRequest;
	private RelativeLayout optionsContainer;
	CustomAlertDialog alertDialog;
	/**
	 * Set by fragmentPoppped; once true, onActivityCreated does no setup at all.
	 */
	private boolean isPopped;
	PhotoUploadingState photoUploadingState = PhotoUploadingState.NOT_STARTED;
	/**
	 * Set in onDestroyView, so when the view is re-created from the back stack the photos are not
	 * fetched again unless an upload succeeded.
	 */
	private boolean isResumeFromBackStack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset only here, so both flags keep their values across view re-creation for the life of
		// the instance.
		isResumeFromBackStack = false;
		isPopped = false;
	}

	/**
	 * Receives the delete confirmation dialog's buttons; only OK starts the delete request.
	 */
	CustomListener listener = new CustomListener() {

		@Override
		public void onCancel(View v) {
			alertDialog.dismissDialog();
		}

		@Override
		public void onOk(View v) {
			deleteAlbum();
			alertDialog.dismissDialog();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.album_photo_grid_layout, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isPopped){
			data = ParsedData.getInstance();
			// These arguments must be set by whoever opens this fragment, since getArguments() is
			// used without a null check.
			position = getArguments().getInt("album_position");
			albumId = getArguments().getString("album_id");
			albumDescription = (String) data.getAlbumData(position).get("desc");
			uid = getArguments().getString("uid");
			bindViews();
			setListener();
			initializeLayout();
			// && binds tighter than ||, so this reads (NOT_STARTED and not from back stack) or
			// SUCCESS. Example: returning from the back stack with NOT_STARTED gives false, so the
			// existing adapter is reused; SUCCESS always downloads again.
			if (photoUploadingState == PhotoUploadingState.NOT_STARTED && !isResumeFromBackStack
					|| photoUploadingState == PhotoUploadingState.SUCCESS) {
				data.freePhotoData();
				downloadPhotosData();
			} else {
				grid.setAdapter(adapter);
			}
			// Cleared after use so only the first onActivityCreated after onDestroyView counts as
			// a back-stack resume.
			isResumeFromBackStack = false;
		}
		
	}

	public void bindViews() {
		grid = (GridView) getView().findViewById(R.id.albumPhotoGrid);
		delete = (ImageView) getView().findViewById(R.id.deleteBtn);
		edit = (ImageView) getView().findViewById(R.id.editBtn);
		detail = (TextView) getView().findViewById(R.id.albumDetail);
		optionsContainer = (RelativeLayout) getView().findViewById(
				R.id.optionsContainer);
		empty = (ImageView) getView().findViewById(R.id.empty);
		// A non-null uid hides the delete and edit controls for this album.
		if (uid != null) {
			optionsContainer.setVisibility(View.GONE);
		}
	}

	// Set listener for controls
	public void setListener() {
		delete.setOnClickListener(this);
		edit.setOnClickListener(this);
		grid.setOnItemClickListener(this);
	}

	// Initialization actions
	public void initializeLayout() {
		if (albumDescription != null) {
			detail.setText(albumDescription.trim());
		}
		String name = (String) data.getAlbumData(position).get("name");
		// For albums with these three names, the delete button is dimmed to half alpha and its
		// click listener removed, so they cannot be deleted from here.
		if (name.contentEquals("Profile")
				|| name.contentEquals("Colours")
				|| name.contentEquals("Brag Pic")) {
			ViewPropertyAnimator.animate(delete).alpha(0.5f);
			delete.setOnClickListener(null);
		}
	}

	private void downloadPhotosData() {
		MovtonPreferences pref = MovtonPreferences
				.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("albumid", new StringBody(albumId));
			mPartEntity.addPart("mobiletype",
					new StringBody("3"));
			if (uid != null)
				mPartEntity.addPart("uid", new StringBody(uid));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The loader stays up until photosDataHandler gets a result that calls stopLoader.
		startLoader();
		// The reply goes to photosDataHandler, not to handler, which serves only the delete
		// request.
		postNetworkRequest = new PostNetworkRequest("https://server.example/app/listphotos.php",
				mPartEntity, getActivity(), photosDataHandler);
		postNetworkRequest.execute();
	}

	private void deleteAlbum() {
		MovtonPreferences pref = MovtonPreferences
				.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("albumid", new StringBody(albumId + ""));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		startLoader();
		postNetworkRequest = new PostNetworkRequest("https://server.example/app/deletealbum.php",
				mPartEntity, getActivity(), handler);
		postNetworkRequest.execute();
	}

	/**
	 * Handles both the network reply and the parser's results, since the parser is built with this
	 * same handler.
	 */
	private Handler photosDataHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			int result = msg.arg1;
			// The loader keeps showing here because parsing continues on PhotosDataParser.
			if (result == 9000) {
				String response = msg.getData().getString("response");
				photosDataParser = new PhotosDataParser(photosDataHandler);
				photosDataParser.execute(response);
			} else if (result == 9001) {
				stopLoader();
				showNetworkAlert("9001");
			} else if (result == 9002) {
				adapter = new AlbumGridAdapter(getActivity(), GridType.PHOTOS,
						data.getPhotoDataSize());
				grid.setAdapter(adapter);
				stopLoader();

			} else if (result == 9003) {
				String error = msg.getData().getString("error");
				// This error code means the album has no photos
				if (error.contentEquals("999001")) {
					// The empty view is set only in this branch, so the empty image appears only
					// for this error code.
					grid.setEmptyView(empty);
					adapter = new AlbumGridAdapter(getActivity(),
							GridType.PHOTOS, data.getPhotoDataSize());
					grid.setAdapter(adapter);
				} else {
					showNetworkAlert(error);
				}
				stopLoader();
			}
		}
	};
	/**
	 * Handles the reply to deleteAlbum.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			int result = msg.arg1;
			if (result == 9000) {
				stopLoader();
				String response = msg.getData().getString("response");
				JSONObject jsobject = null;
				try {
					jsobject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				// optString gives "" for a missing key, so a response without "error" falls
				// through to the "msg" check.
				if (!jsobject.optString("error").contentEquals("")) {
					String errorCode = jsobject.optString("error");
					showNetworkAlert(errorCode);
				} else {
					// For any other msg value nothing happens after the loader stops and the
					// fragment stays open.
					if (jsobject.optString("msg").equalsIgnoreCase("300004")) {
						// Tells the album list the change succeeded before this fragment removes
						// itself.
						AlbumsGridFragment fragment = (AlbumsGridFragment) getTargetFragment();
						fragment.photoUploadingState(PhotoUploadingState.SUCCESS);
						removeFragment();
					}
					
				}
			} else if (result == 9001) {
				stopLoader();
				showNetworkAlert("9001");
			}

		}
	};

	@Override
	public void onItemClick(final AdapterView<?> parent, View v,
			final int position, long id) {
		
		// The viewer gets only the grid position; request code 101 lets it report back to this
		// fragment.
		Fragment frag = new PhotoViewerFragment();
		final Bundle bundle = new Bundle();
		bundle.putInt("photo_position", position);
		frag.setArguments(bundle);
		frag.setTargetFragment(this, 101);
		switchFragment(frag, PhotoViewerFragment.class.getName());
			
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.deleteBtn:
			alertDialog = new CustomAlertDialog(getActivity(), 2);
			alertDialog.setTitle("Warning");
			alertDialog.setText("Are you sure you want to delete this album?");
			alertDialog.setIcon(R.drawable.ic_delete_photo_alert);
			alertDialog.setOkText("Delete");
			alertDialog.setCancelText("Cancel");
			alertDialog.setListener(listener);
			alertDialog.showDialog();
			break;
		case R.id.editBtn:
			Fragment fragment = new EditAlbumFragment();
			final Bundle bundle = new Bundle();
			// Passes the album index, not the id, so the edit screen works from the same
			// ParsedData entry.
			bundle.putInt("album_position", position);
			fragment.setArguments(bundle);
			fragment.setTargetFragment(this, 101);
			switchFragment(fragment, EditAlbumFragment.class.getName());
			break;
		default:
			break;
		}
	}

	private void switchFragment(Fragment fragment, String tag) {
		// Skips the switch when the fragment is detached or hosted by another activity type.
		if (getActivity() == null)
			return;
		if (getActivity() instanceof NorrinoMainActivity) {
			NorrinoMainActivity myActivity = (NorrinoMainActivity) getActivity();
			myActivity.switchContent(fragment, true,false,tag);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape uses 5 columns and portrait 3; any other orientation keeps the current count.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			grid.setNumColumns(5);
			adapter.notifyDataSetChanged();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			grid.setNumColumns(3);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs only when the fragment itself is destroyed, so the photo data outlives view
		// re-creation from the back stack.
		data.freePhotoData();
		
	}
	
	@Override
	public void onDestroyView() {
		// Cancels pending work so neither handler acts on this view after it is gone.
		if (postNetworkRequest != null) {
			if (!postNetworkRequest.isCancelled()) {
				postNetworkRequest.cancel(true);
			}
		}
		if (photosDataParser != null) {
			if (!photosDataParser.isCancelled()) {
				photosDataParser.cancel(true);
			}
		}
		super.onDestroyView();
		// Set after super so the next onActivityCreated knows the view is being rebuilt, not
		// created fresh.
		isResumeFromBackStack = true;
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
	
	/**
	 * Called by child screens; stores the state for the next onActivityCreated and forwards it to
	 * the target AlbumsGridFragment.
	 */
	public void photoUploadingState(PhotoUploadingState state) {
		photoUploadingState = state;
		AlbumsGridFragment fragment = (AlbumsGridFragment) getTargetFragment();
		fragment.photoUploadingState(photoUploadingState);
	}

}
