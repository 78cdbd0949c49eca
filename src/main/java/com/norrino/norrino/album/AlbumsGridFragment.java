/*
 * Shows albums and photos in one GridView, with an Albums tab and a Photos tab, either with no uid
 * argument or for a passed uid. onActivityCreated binds the views and loads the current tab.
 * loadAlbums and loadPhotos either reuse what the shared ParsedData already holds or post a
 * multipart request whose results reach the handler; the handler gives the response to a parser
 * and, on another result code, builds the adapter and button counts. Item taps open follow-up
 * screens through the host activity. Flags set by onDestroyView, fragmentPoppped and
 * photoUploadingState decide whether cached data is freed when the view is rebuilt.
 */
package com.norrino.norrino.album;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norrino.norrino.R;
import com.norrino.norrino.adapters.AlbumGridAdapter;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.AlbumDataParser;
import com.norrino.norrino.parser.AllPhotosDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * This Fragment is used to represent album grid view and album photos.
 */
public class AlbumsGridFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, NorrinoConstants, MenuItemsFragment.BackStackInterface {

	public GridView grid;
	private RelativeLayout top;
	ImageView empty;
	private Button albumBtn, photosBtn;
	private AlbumGridAdapter mAdapter;
	/**
	 * Index of the first album named "Colours" (case ignored). It stays -1 until
	 * getMobileUploadAlbum finds one, and while it is -1 the Photos button label is not updated
	 * after albums load.
	 */
	private int MobileUploadAlbumPosition = -1;
	/**
	 * Set true in onDestroyView and cleared at the end of onActivityCreated. When the view is
	 * rebuilt from the back stack, cached data is therefore kept unless an upload has succeeded.
	 */
	private boolean isResumeFromBackStack;
	
	/**
	 * Adapter used to display Photos
	 */
	private AlbumGridAdapter allPhotosAdapter;

	/**
	 * Adapter used to display album list
	 */
	private AlbumGridAdapter albumAdapter;

	/**
	 * Object used to parse server response for PHOTOS_PAGE
	 */
	AllPhotosDataParser allPhotosParser;

	/**
	 * Object used to parse server response for ALBUM_PAGE
	 */
	AlbumDataParser albumDataParser;

	/**
	 * Object used to post request to server
	 */
	PostNetworkRequest postNetworkRequest;

	/**
	 * Image loader used for downloading the images.
	 */
	public ImageLoader imageLoader;

	/**
	 * Object used to represent Parsed data
	 */
	private ParsedData data;

	/**
	 * Integer to hold number of selected item
	 */
	private int selectedItem;

	/**
	 * Number of albums shown on the albums button
	 */
	public int mAlbumSize;

	/**
	 * Number of photos shown on the photos button
	 */
	public int mPhotosSize;

	/**
	 * Object used to represent type of grid
	 */
	private GridType gridType;
	
	/**
	 * Object used to represent photo uploading state
	 */
	PhotoUploadingState photoUploadingState = PhotoUploadingState.NOT_STARTED;

	private NorrinoMainActivity activity;

	/**
	 * When set, the header with both tabs is hidden, the uid is added to the album request, and
	 * album positions map straight to data indexes with no create-album cell.
	 */
	private String uid;
	
	/**
	 * Once set by fragmentPoppped, onActivityCreated binds no views and loads nothing; onCreate
	 * resets it.
	 */
	private boolean isPopped;

	/**
	 * Initializes the grid type, the user id argument and the shared parsed
	 * data; previously loaded photo data is freed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPopped = false;
		isResumeFromBackStack = false;
		gridType = GridType.ALBUM;
		if (getArguments() != null) {
			uid = getArguments().getString("uid");
		}
		imageLoader = ImageLoader.getInstance();
		data = ParsedData.getInstance();
		data.freePhotoData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.album_grid, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Because && binds tighter than ||, the freeing test below reads (NOT_STARTED and not from
		// back stack) or SUCCESS. For example, a return from the back stack with no upload keeps
		// the cache, while a successful upload always forces a refetch.
		if(!isPopped){
		activity = (NorrinoMainActivity) getActivity();
		bindViews();
		setListeners();
		if (gridType == GridType.ALBUM) {		
			if(photoUploadingState == PhotoUploadingState.NOT_STARTED && !isResumeFromBackStack || photoUploadingState == PhotoUploadingState.SUCCESS){
			  freeOldData();
			}
			loadAlbums();
		} else if (gridType == GridType.PHOTOS) {
			albumBtn.setSelected(false);
			albumBtn.setTextColor(Color.BLACK);
			photosBtn.setSelected(true);
			photosBtn.setTextColor(Color.WHITE);
			if(photoUploadingState == PhotoUploadingState.NOT_STARTED && !isResumeFromBackStack || photoUploadingState == PhotoUploadingState.SUCCESS){
			   freeOldData();
			}
			loadPhotos();
		}
		isResumeFromBackStack = false;
		}
	}

	public void bindViews() {
		grid = (GridView) getView().findViewById(R.id.myAlbumGrid);
		albumBtn = (Button) getView().findViewById(R.id.albumsBtn);
		photosBtn = (Button) getView().findViewById(R.id.photosBtn);
		top = (RelativeLayout) getView().findViewById(R.id.top);
		empty = (ImageView) getView().findViewById(R.id.empty);

		if (uid != null)
			top.setVisibility(View.GONE);
	}

	public void initializeMyViews() {

	}

	public void setListeners() {

		albumBtn.setOnClickListener(this);
		photosBtn.setOnClickListener(this);
		grid.setOnItemClickListener(this);
		// Universal Image Loader keeps loading while the user drags and pauses only during a
		// fling.
		grid.setOnScrollListener(new PauseOnScrollListener(imageLoader, false,
				true));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.photosBtn:

			gridType = GridType.PHOTOS;
			// Until setListeners runs again, the other tab cannot be tapped. In the fetch path
			// that happens only after the handler gets a result.
			albumBtn.setOnClickListener(null);
			loadPhotos();

			break;

		case R.id.albumsBtn:

			gridType = GridType.ALBUM;
			photosBtn.setOnClickListener(null);
			loadAlbums();

			break;
		}
	}

	private void loadAlbums() {

		albumBtn.setSelected(true);
		albumBtn.setTextColor(Color.WHITE);
		photosBtn.setSelected(false);
		photosBtn.setTextColor(Color.BLACK);

		// An empty slot at index 0 is taken to mean no albums are cached, so they are fetched.
		// Otherwise the adapter built on an earlier result is shown again with the stored counts.
		if (data.getAlbumData(0) == null) {

			// Clears the grid while the request runs.
			grid.setAdapter(null);

			MovtonPreferences pref = MovtonPreferences
					.getPreferenceInstance(getActivity());
			String token = pref.getToken();

			MultipartEntity mPartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// If encoding fails the exception is only printed, and the request is still sent with
			// whatever parts were added.
			try {

				mPartEntity.addPart("token", new StringBody(token));
				mPartEntity.addPart("mobiletype", new StringBody("3"));

				if (uid != null)
					mPartEntity.addPart("uid", new StringBody(uid));

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

			// Every path through the handler ends in stopLoader, except the branch that only
			// starts a parser.
			startLoader();
			{
				postNetworkRequest = new PostNetworkRequest(
						"https://server.example/norrino/getownalbums.php", mPartEntity, getActivity(),
						handler);
				postNetworkRequest.execute();
			}

		} else {
			setListeners();
			grid.setAdapter(albumAdapter);

			albumBtn.setText(mAlbumSize + " " + "Albums");
			photosBtn.setText(mPhotosSize + " " + "Photos");
		}
	}

	private void loadPhotos() {

		albumBtn.setSelected(false);
		albumBtn.setTextColor(Color.BLACK);
		photosBtn.setSelected(true);
		photosBtn.setTextColor(Color.WHITE);

		// Same cache test as loadAlbums, but against the photo list. This request carries no uid,
		// so it ignores the profile argument.
		if (data.getPhotoDataByPosition(0) == null) {

			grid.setAdapter(null);

			MovtonPreferences pref = MovtonPreferences
					.getPreferenceInstance(getActivity());
			String token = pref.getToken();

			MultipartEntity mPartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {

				mPartEntity.addPart("token", new StringBody(token));
				mPartEntity.addPart("mobiletype", new StringBody("3"));

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

			startLoader();
			{
				postNetworkRequest = new PostNetworkRequest("https://server.example/norrino/getownphotos.php",
						mPartEntity, getActivity(), handler);
				postNetworkRequest.execute();
			}

		} else {
			setListeners();
			grid.setAdapter(allPhotosAdapter);

			albumBtn.setText(mAlbumSize + " " + "Albums");
			photosBtn.setText(mPhotosSize + " " + "Photos");
		}
	}

	/**
	 * Handler is used to handle incoming messages send from AsyncTask
	 * Implementation.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			// The result code travels in arg1, and string payloads travel in the message's data
			// bundle.
			final int result = msg.arg1;

			if (result == 9000) {

				// The tab selected when the message arrives decides which parser gets the
				// response. Each parser is built with this same handler.
				if (gridType == GridType.ALBUM) {

					String response = msg.getData().getString("response");
					albumDataParser = new AlbumDataParser(handler);
					albumDataParser.execute(response);

				} else if (gridType == GridType.PHOTOS) {

					String response = msg.getData().getString("response");
					allPhotosParser = new AllPhotosDataParser(handler);
					allPhotosParser.execute(response);

				}

			} else if (result == 9001) {

				stopLoader();
				showNetworkAlert("9001");
				setListeners();

			} else if (result == 9002) {

				if (gridType == GridType.ALBUM) {

					// The fragment may be detached by the time the message arrives. If so, no
					// adapter is built but the loader is still stopped.
					if (getActivity() != null) {

						albumAdapter = new AlbumGridAdapter(getActivity(),
								GridType.ALBUM, data.getAlbumSize());
						albumAdapter.setProfile(uid);
						grid.setAdapter(albumAdapter);

						mAlbumSize = data.getAlbumSize();

						getMobileUploadAlbum();

						if (MobileUploadAlbumPosition != -1) {
							// Album counts are stored as strings under "count", so the value is
							// parsed. It is used as the photo total only when a "Colours" album
							// was found.
							mPhotosSize = Integer.parseInt((String) data
									.getAlbumData(MobileUploadAlbumPosition)
									.get("count"));
							photosBtn.setText(mPhotosSize + " " + "Photos");
						}

						albumBtn.setText(mAlbumSize + " " + "Albums");
					}
					stopLoader();

				} else if (gridType == GridType.PHOTOS) {

					if (getActivity() != null) {

						allPhotosAdapter = new AlbumGridAdapter(getActivity(),
								GridType.PHOTOS, data.getPhotoDataSize());
						grid.setAdapter(allPhotosAdapter);

						mAlbumSize = data.getAlbumSize();
						mPhotosSize = data.getPhotoDataSize();

						albumBtn.setText(mAlbumSize + " " + "Albums");
						photosBtn.setText(mPhotosSize + " " + "Photos");

					}
					stopLoader();
				}
				setListeners();
			} else if (result == 9003) {

				String error = msg.getData().getString("error");
				// In photos mode this error code gives an empty grid with the empty image instead
				// of an alert. An adapter is still built from the current photo data size.
				if (gridType == GridType.PHOTOS && error.contentEquals(("999001"))) {

					grid.setEmptyView(empty);

					allPhotosAdapter = new AlbumGridAdapter(getActivity(),
							GridType.PHOTOS, data.getPhotoDataSize());
					grid.setAdapter(allPhotosAdapter);
					
				} else {

					showNetworkAlert(error);
				}
				
				setListeners();
				stopLoader();
			}

		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		if (gridType == GridType.ALBUM) {

			if (uid == null) {

				// In the user's own album list, cell 0 is the create-album cell, so album data
				// sits one place lower. Tapping position 3, for example, opens album index 2.
				if (position == 0) {

					Fragment frag = new CreateAlbumFragment();
					frag.setTargetFragment(this, 101);
					switchFragment(frag, CreateAlbumFragment.class.getName());
					
				} else {

					Fragment frag = new PhotosGridFragment();

					HashMap<String, Object> albumData = data.getAlbumData(position-1);
					Bundle arguments = new Bundle();
					arguments.putString("album_id", (String) albumData.get("id"));
					arguments.putString("uid", uid);
					arguments.putString("album_description",(String) albumData.get("desc"));
					arguments.putInt("album_position", (position - 1));
					frag.setArguments(arguments);
					frag.setTargetFragment(this, 101);
					switchFragment(frag, PhotosGridFragment.class.getName());
				}

			} else {

				// With a uid, there is no create-album cell and the grid position is the album
				// index.
				Fragment frag = new PhotosGridFragment();

				HashMap<String, Object> albumData = data.getAlbumData(position);
				Bundle arguments = new Bundle();
				arguments.putString("album_id", (String) albumData.get("id"));
				arguments.putString("uid", uid);
				arguments.putString("album_description",(String) albumData.get("desc"));
				arguments.putInt("album_position", position);
				frag.setArguments(arguments);
				frag.setTargetFragment(this, 101);
				switchFragment(frag, PhotosGridFragment.class.getName());
			}

		} else if (gridType == GridType.PHOTOS) {

			Fragment frag = new PhotoViewerFragment();
			Bundle bundle = new Bundle();
			// The photo viewer gets the raw grid position as its index into the photo list.
			bundle.putInt("photo_position", position);
			frag.setArguments(bundle);
			frag.setTargetFragment(this, 101);
			switchFragment(frag, PhotoViewerFragment.class.getName());
		}
	}

	private void switchFragment(Fragment fragment, String tag) {

		// Does nothing when detached, or when the host is not NorrinoMainActivity.
		if (getActivity() == null)
			return;

		if (getActivity() instanceof NorrinoMainActivity) {

			NorrinoMainActivity mainActivity = (NorrinoMainActivity) getActivity();
			mainActivity.switchContent(fragment, true, false, tag);
		}
	}

	/**
	 * Method used to get mobile upload album's position
	 */
	private void getMobileUploadAlbum() {

		// Stops at the first match. If no album matches, the previous value of
		// MobileUploadAlbumPosition is left unchanged.
		for (int i = 0; i < data.getAlbumSize(); i++) {

			if (((String) data.getAlbumData(i).get("name")).equalsIgnoreCase("Colours")) {

				MobileUploadAlbumPosition = (int) i;
				break;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Cancels the request and any running parser so that no late work continues after the
		// views are gone. The flag set afterwards marks the next onActivityCreated as a return
		// from the back stack.
		if (postNetworkRequest != null && !postNetworkRequest.isCancelled())
			postNetworkRequest.cancel(true);
		
		if (albumDataParser != null && !albumDataParser.isCancelled())
			albumDataParser.cancel(true);
		
		if (allPhotosParser != null && !allPhotosParser.isCancelled())
			allPhotosParser.cancel(true);

		isResumeFromBackStack = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Frees the shared album data that loadAlbums tests, so the list is fetched again when it next
	 * loads.
	 */
	public void albumCreated() {
		data.freeAlbumData();
	}
	
	/**
	 * Frees only the current tab's data; the other tab's cache is kept.
	 */
	public void freeOldData(){
		if(gridType == GridType.ALBUM)
			data.freeAlbumData();
		
		if(gridType == GridType.PHOTOS)
			data.freePhotoData();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// Uses 5 columns in landscape and 3 in portrait, then refreshes the current tab's adapter
		// if one has been built. grid must already be bound.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	
			grid.setNumColumns(5);
			if (gridType == GridType.ALBUM) {
				if (albumAdapter != null)
					albumAdapter.notifyDataSetChanged();
			} else if (gridType == GridType.PHOTOS) {
				if (allPhotosAdapter != null)
					allPhotosAdapter.notifyDataSetChanged();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		
			grid.setNumColumns(3);
			if (gridType == GridType.ALBUM) {
				if (albumAdapter != null)
					albumAdapter.notifyDataSetChanged();
			} else if (gridType == GridType.PHOTOS) {
				if (allPhotosAdapter != null)
					allPhotosAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void fragmentPoppped() {
		
		isPopped = true;
	}
	
	/**
	 * Stored here and read in onActivityCreated, where SUCCESS forces the current tab's data to be
	 * freed and reloaded.
	 */
	public void photoUploadingState(PhotoUploadingState state){
		
		photoUploadingState = state;
	}
}
