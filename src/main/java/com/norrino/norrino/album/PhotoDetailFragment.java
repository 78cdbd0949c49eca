/*
 * Shows one photo's detail screen. It posts the login token and photo id, hands the reply to
 * PhotoDetailParser through the handler, and then fills an inflated header with the owner, album,
 * status, tagged friends, sound and map buttons. The header goes into an embedded
 * CommentLikeFragment. The arg1 codes drive the flow: 9000 starts parsing, 9002 draws the screen,
 * and 9001 and 9003 show alerts. Deleting posts to a second endpoint with its own handler and
 * reports to the target PhotoViewerFragment. When the view is rebuilt from the back stack,
 * updateUI reads the cached ParsedData instead of downloading again.
 */
package com.norrino.norrino.album;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.calendar.EventMapFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.friends.Friend;
import com.norrino.norrino.likecomment.CommentLikeFragment;
import com.norrino.norrino.parser.PhotoDetailParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.SquareImageView;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDetailFragment extends BaseFragment implements
View.OnClickListener, NorrinoConstants, MenuItemsFragment.BackStackInterface {

	/**
	 * editPhotoBtn and deletePhotoBtn live in the fragment's own layout; soundBtn, locationBtn and
	 * userImage live in the inflated header.
	 */
	private ImageView editPhotoBtn, deletePhotoBtn, soundBtn,
	locationBtn, userImage;
	/**
	 * Created only by playsound. Null means no stream is loaded yet, so playPauseMedia returns
	 * false and the sound button starts a fresh stream; the error listener and onDestroyView set
	 * it back to null.
	 */
	private MediaPlayer mp;
	/**
	 * False from playsound until onPrepared runs, so a tap while the stream is still buffering
	 * neither starts nor pauses playback.
	 */
	private boolean isPrepared;
	private ImageLoader imageLoader;
	public DisplayImageOptions options;
	private ParsedData data;
	private ImageView captImage;
	private MediaPlayBack mediaPlayBack;
	private RelativeLayout top;
	String imageUrl, audioUrl, lat, lon, album, uid;
	String userImageUrl;
	/**
	 * Read from the "list_visible" argument, with -1 when absent, and forwarded to
	 * CommentLikeFragment as "list_type".
	 */
	private int listType = -1;
	PhotoDetailParser photoDetailParser;
	PostNetworkRequest postNetworkRequest;
	private File audioPath;
	private boolean audioLoaded = false;
	ProgressBar soundProgress;
	private TextView userNameTxt, taggedTxt;
	private LinearLayout photoDetail;
	private View header;
	/**
	 * False from onCreate and set true in onDestroyView, so when the view is recreated from the
	 * back stack initializeViews redraws from ParsedData without another request.
	 */
	private boolean isRestoreFromBackStack;
	private NorrinoMainActivity activity;
	private CustomAlertDialog cAlertDialog;
	private String photoId;
	/**
	 * Set by fragmentPoppped or by a delete; while true, onActivityCreated skips binding, so no
	 * views or listeners are rebuilt.
	 */
	private boolean isPopped;
	private NorrinoConstants.PhotoEditState photoEditState;
	/**
	 * Detail map taken from ParsedData in updateUI and also passed whole to CommentLikeFragment
	 * under "map".
	 */
	private HashMap<String,String> photoData;
	private int position;

	// 9000: response received, 9001: network failure, 9002: parsing done, 9003: server error
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			if (result == 9000) {
				String response = msg.getData().getString("response");
				// A new parser is built for each response; it gets this same handler, so its 9002
				// result comes back here.
				photoDetailParser = new PhotoDetailParser(handler);
				photoDetailParser.execute(new String[] { response });

			} else if (result == 9001) {
				stopLoader();

				// On network failure the literal code "9001" is shown as the error.
				showNetworkAlert("9001");

			} else if (result == 9002) {

				// The parsed data is drawn before the loader is hidden.
				updateUI();
				stopLoader();
			} else if (result == 9003) {

				stopLoader();
				String error = msg.getData().getString("error");


				showNetworkAlert(error);
			}
		}
	};


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isRestoreFromBackStack = false;
		isPopped = false;
		photoEditState = NorrinoConstants.PhotoEditState.NOT_UPDATED;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.photo_detail_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isPopped) {

			activity = (NorrinoMainActivity) getActivity();

			// getArguments() must be set by the caller, or these reads throw.
			listType = getArguments().getInt("list_visible", -1);			
			photoId = getArguments().getString("photoId");
			// Inflated with no parent so CommentLikeFragment can attach it later through
			// addHeader; the event title is hidden because this event layout is reused for a
			// photo.
			header = LayoutInflater.from(getActivity()).inflate(
					R.layout.event_detail_header, null);
			header.findViewById(R.id.event_title).setVisibility(View.GONE);
			// Order matters: views must be bound before listeners are set, and both before
			// initializeViews, which may call updateUI at once.
			bindViews();
			setListeners();

			initializeViews();
		}
	}

	private void bindViews() {

		userImage = (ImageView) header.findViewById(R.id.user_pic);
		// These casts need the layout to use SquareImageView at these ids, or a ClassCastException
		// is thrown.
		captImage = (SquareImageView) header.findViewById(R.id.event_pic);
		editPhotoBtn = (ImageView) getView().findViewById(R.id.editBtn);
		deletePhotoBtn = (ImageView) getView().findViewById(R.id.deleteBtn);
		soundBtn = (SquareImageView) header.findViewById(R.id.sound);
		locationBtn = (SquareImageView) header.findViewById(R.id.map);
		soundProgress = (ProgressBar) header.findViewById(R.id.progress);
		top = (RelativeLayout) getView().findViewById(R.id.top);
		userNameTxt = (TextView) header.findViewById(R.id.heading);
		taggedTxt = (TextView) header.findViewById(R.id.event_description);
		photoDetail = (LinearLayout) getView().findViewById(R.id.detail);

	}

	private void setListeners() {
		editPhotoBtn.setOnClickListener(this);
		locationBtn.setOnClickListener(this);
		deletePhotoBtn.setOnClickListener(this);
		soundBtn.setOnClickListener(this);

	}

	private void setlistenersnull() {
		editPhotoBtn.setOnClickListener(null);

		deletePhotoBtn.setOnClickListener(null);
		soundBtn.setOnClickListener(null);

	}

	private void initializeViews() {

		imageLoader = ImageLoader.getInstance();
		// Used for the user thumbnail: stub and empty drawables, corner radius 10, memory and disc
		// caching.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.displayer(new RoundedBitmapDisplayer(10)).cacheInMemory()
		.cacheOnDisc().build();
		// The shared ParsedData instance is where updateUI reads the detail map and tagged
		// friends.
		data = ParsedData.getInstance();
		if (!isRestoreFromBackStack) {
			downLoadData();
		} else {
			updateUI();
		}

	}

	/**
	 * Sends three text parts. If encoding fails it returns before startLoader, so no spinner is
	 * left showing.
	 */
	private void downLoadData() {
		MovtonPreferences pref = MovtonPreferences
				.getPreferenceInstance(activity);
		String token = pref.getToken();
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("photoid", new StringBody(photoId));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		startLoader();
		// The reply arrives in handler as 9000, or as 9001 or 9003 on failure.
		postNetworkRequest = new PostNetworkRequest("https://api.photoserver.example/app/photodetail.php", mPartEntity,
				activity, handler);
		postNetworkRequest.execute();

	}

	@SuppressWarnings("static-access")
	private void updateUI() {
		// album, uid, lat and name must be in the map; a missing key gives null, and the
		// contentEquals calls or the span building below would throw.
		photoData = data.getPhotoDetailData();
		imageUrl = photoData.get("image");
		audioUrl = photoData.get("audiourl");
		lat = photoData.get("lat");
		lon = photoData.get("lon");
		album = photoData.get("album");
		userImageUrl = photoData.get("userthumb");
		uid = photoData.get("uid");
		// Runs after setListeners, so for the Profile and Brag Pic albums this half-alpha,
		// detached delete button is what stays in effect.
		if (album.contentEquals("Profile") || album.contentEquals("Brag Pic")) {
			ViewPropertyAnimator.animate(deletePhotoBtn).alpha(0.5f);
			deletePhotoBtn.setOnClickListener(null);
		}

		// Another user's photo hides the top bar with edit and delete. For the owner it is shown
		// only when the "where" argument is "photos"; otherwise the layout's own visibility is
		// kept.
		if(!uid.contentEquals(data.getStringData("uid"))){

			top.setVisibility(View.GONE);
		}else if(!TextUtils.isEmpty(getArguments().getString("where")) &&
				getArguments().getString("where").contentEquals("photos")){

			top.setVisibility(View.VISIBLE);
		}
		// this.options is the thumbnail style; the local options below shadow it with a large
		// placeholder for the photo itself.
		imageLoader.displayImage(userImageUrl, userImage, this.options);
		int tagDataSize = data.getPhotoTagDataSize();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.img_placeholder_large_image)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.displayer(new RoundedBitmapDisplayer(10)).cacheInMemory()
		.cacheOnDisc().build();
		imageLoader.displayImage(imageUrl, captImage, options);

		// Builds "name in album album" plus the status on a new line. For example, name "Ann",
		// album "Trips" and status "Hi" give "Ann in Trips album\nHi": the name in red, the middle
		// in black and the status in gray at 90% size.
		SpannableStringBuilder builder =new SpannableStringBuilder();

		String red = photoData.get("name");
		SpannableString redSpannable= new SpannableString(red);
		redSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0,red.length(), 0);
		builder.append(redSpannable);


		String black = " in "+album+" album";
		SpannableString blackSpannable= new SpannableString(black);
		blackSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0,black.length(), 0);
		builder.append(blackSpannable);


		String status = "\n"+photoData.get("status");
		SpannableString statusSpannable= new SpannableString(status);
		statusSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0,status.length(), 0);
		statusSpannable.setSpan(new RelativeSizeSpan(0.9f), 0, status.length(), 0);
		builder.append(statusSpannable);
		userNameTxt.setText(builder, TextView.BufferType.SPANNABLE);

		// The play look is set only when an audio URL exists; onClick checks the URL again before
		// streaming.
		if(audioUrl != null && !audioUrl.equals("")){

			soundBtn.setBackgroundResource(R.drawable.ic_sound_box_event_details);
			soundBtn.setImageResource(R.drawable.ic_play_white);
		}

		// An empty lat means the photo has no location, and the map button keeps its default look.
		if(!lat.contentEquals("")){

			locationBtn.setImageDrawable(null);
			locationBtn.setBackgroundResource(R.drawable.ic_map_event_details);
		}

		SpannableStringBuilder tagBuilder =new SpannableStringBuilder();

		String tagLabel = "Tagged Friends: ";
		SpannableString tagLabelSpannable= new SpannableString(tagLabel);
		tagLabelSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0,tagLabel.length(), 0);
		tagBuilder.append(tagLabelSpannable);

		String tagNames;
		// Names are joined with a comma and no space, so friends A, B and C give "A,B,C".
		if(tagDataSize==0){

			tagNames = "There are no tagged friends";
		}else{
			tagNames = "";
			for(int i=0;i<tagDataSize;i++){
				Friend taggedFrnds = data.getPhotoTagDataAt(i);
				if(i!=0){
					tagNames = tagNames+","+taggedFrnds.getuserName();
				}else{
					tagNames = taggedFrnds.getuserName();

				}

			}
		}

		SpannableString tagNamesSpannable= new SpannableString(tagNames);
		tagNamesSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0,tagNames.length(), 0);
		tagBuilder.append(tagNamesSpannable);

		taggedTxt.setText(tagBuilder);

		// replace keeps a single CommentLikeFragment when updateUI runs again after a back-stack
		// restore, and executePendingTransactions applies it at once instead of later.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment frag = new CommentLikeFragment();
		((CommentLikeFragment) frag).addHeader(header);
		Bundle args = new Bundle();
		args.putSerializable("map", photoData);
		args.putString("where", "events");
		args.putInt("list_type", listType);
		frag.setArguments(args);
		ft.replace(R.id.like_comment_container, frag,
				CommentLikeFragment.class.getName());
		ft.commit();
		getChildFragmentManager().executePendingTransactions();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops any playback helper, cancels a request or parse still running, and frees the
		// player so the next sound tap streams anew.
		if (mediaPlayBack != null) {
			mediaPlayBack.releaseMedia();
		}

		isRestoreFromBackStack = true;
		if (postNetworkRequest != null && !postNetworkRequest.isCancelled()) {
			postNetworkRequest.cancel(true);
		}
		if(photoDetailParser != null && !photoDetailParser.isCancelled()){

			photoDetailParser.cancel(true);
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.editBtn:

			Fragment frag =new EditPhotoDetailFragment();
			// The edit screen receives this fragment's own arguments, with request code 101 so it
			// can report back to this target.
			Bundle bundle = getArguments();
			frag.setArguments(bundle);
			frag.setTargetFragment(PhotoDetailFragment.this, 101);
			
			switchFragment(frag, true, EditPhotoDetailFragment.class.getName());
			break;

		case R.id.deleteBtn:

			cAlertDialog = new CustomAlertDialog(activity, 2);
			cAlertDialog.setListener(cListener);
			cAlertDialog.setTitle("Confirmation");
			cAlertDialog.setIcon(R.drawable.ic_delete_photo_alert);
			cAlertDialog.setText("Are you sure you want to delete");
			cAlertDialog.showDialog();
			break;

		case R.id.sound:
			// playPauseMedia toggles an existing player and returns true. Only when no player
			// exists and the URL is non-empty is a new stream started.
			if (!playPauseMedia() && !TextUtils.isEmpty(audioUrl)) {
				playsound(audioUrl);

			}
			break;

		case R.id.map:
			// Opens the map only when a location exists, passing lat, lon and "detail" with
			// request code 334.
			if(!lat.contentEquals("")){
				Fragment frag1 =new EventMapFragment();
				Bundle bundle1 =new Bundle();
				bundle1.putString("lon",lon);
				bundle1.putString("lat", lat);
				bundle1.putString("where", "detail");
				frag1.setArguments(bundle1);
				frag1.setTargetFragment(PhotoDetailFragment.this, 334);
				switchFragment(frag1, true, EventMapFragment.class.getName());
			}
			break;

		default:
			break;

		}

	}
	
	CustomListener cListener = new CustomListener() {

		// Confirming the delete builds the token and photoid parts first. If encoding fails, it
		// returns with the dialog still open and nothing sent.
		@Override
		public void onOk(View v) {
			MovtonPreferences pref = MovtonPreferences
					.getPreferenceInstance(activity);
			String token = pref.getToken();
			MultipartEntity mPartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			try {
				mPartEntity.addPart("token", new StringBody(token));
				mPartEntity.addPart("photoid", new StringBody(photoId));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
			cAlertDialog.dismissDialog();
			startLoader();
			// The reply goes to delHandler rather than handler, so it is never passed to the
			// detail parser.
			postNetworkRequest = new PostNetworkRequest("https://api.photoserver.example/app/deletephoto.php", mPartEntity,
					activity, delHandler);
			postNetworkRequest.execute();
		}

		@Override
		public void onCancel(View v) {
			cAlertDialog.dismissDialog();
		}
	};
	

	private Handler delHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			// The loader is stopped before parsing. A JSON failure returns quietly, a non-empty
			// "error" is shown as an alert, and only the "300004" message marks the photo deleted;
			// any other message just leaves the screen as it is.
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
				if (!(jsobject.optString("error").contentEquals(""))) {
					String errorCode = jsobject.optString("error");
					showNetworkAlert(errorCode);
				} else {
					if (jsobject.optString("message")
							.equalsIgnoreCase("300004")) {
						// Marks the photo deleted and tells the viewer before the back stack is
						// cleared.
						photoUpdated(NorrinoConstants.PhotoEditState.DELETED);
						activity.clearBackStack(2);
					}
				}

			} else if (result == 9001) {
				stopLoader();

				showNetworkAlert("9001");

			}
		}
	};

	


	private void playsound(String url) {
		// A new player is made on each call; onClick calls this only when mp is null.
		mp = new MediaPlayer();
		isPrepared = false;
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			soundProgress.setVisibility(View.VISIBLE);
			mp.reset();
			mp.setDataSource(url);
			mp.prepareAsync();

			// Once preparation finishes: playback starts, the button shows pause, and the progress
			// bar is hidden.
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					isPrepared = true;
					mp.start();
					soundBtn.setImageResource(R.drawable.ic_pause_white);
					soundProgress.setVisibility(View.GONE);
				}
			});

			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					soundBtn.setImageResource(R.drawable.ic_play_white);
				}
			});
			// Hides the progress bar and releases the player, then nulls mp so the next tap
			// retries streaming. Returning true means the completion listener is not called for
			// this error.
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					soundProgress.setVisibility(View.GONE);
					player.release();
					mp = null;
					return true;
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whether a player exists. It pauses if the player is playing, and resumes only if it
	 * was prepared; a tap during buffering only returns true.
	 */
	public boolean playPauseMedia() {
		if (mp != null) {
			if (mp.isPlaying()) {
				soundBtn.setImageResource(R.drawable.ic_play_white);
				mp.pause();
			} else if (isPrepared) {
				soundBtn.setImageResource(R.drawable.ic_pause_white);
				mp.start();
			}
			return true;

		} else {
			return false;
		}
	}

	@Override
	public void fragmentPoppped() {

		isPopped = true;
	}

	/**
	 * Records the state; only DELETED is forwarded, and the target fragment must be a
	 * PhotoViewerFragment or the cast throws.
	 */
	public void photoUpdated(NorrinoConstants.PhotoEditState state) {
		photoEditState = state;
		if (photoEditState == NorrinoConstants.PhotoEditState.DELETED) {

			isPopped = true;
			PhotoViewerFragment targetFrag = (PhotoViewerFragment) getTargetFragment();
			targetFrag.photoUpdated(photoEditState);

		}
	}

}
