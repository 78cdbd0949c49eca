/*
 * Shows one item fetched from the server, with its image, owner, optional audio and location,
 * followed by a comment and like section. onActivityCreated inflates a header, binds and wires its
 * views, and then downLoadData posts the session token. Results arrive as Messages on handler,
 * which passes the response to a parser and calls updateUI to fill the header and attach a
 * CommentLikeFragment that hosts it. Header clicks open the map, the image preview or the owner's
 * profile, or play and pause the audio through one MediaPlayer. The instance is retained, and
 * isPopped stops a return from the back stack from rebuilding views and downloading again.
 */
package com.norrino.norrino.cod;

import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.album.MediaPlayBack;
import com.norrino.norrino.calendar.EventMapFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.likecomment.CommentLikeFragment;
import com.norrino.norrino.parser.CodParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.ImagePreview;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.SquareImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class CodFragment extends BaseFragment 
implements NorrinoConstants, View.OnClickListener, MenuItemsFragment.BackStackInterface {

	private ImageView userImg;
	private ImageView locationBtn;
	private ImageView soundBtn;
	private CustomAlertDialog cAlertDialog;
	private ImageView codImage;
	private ImageView codLogo;
	private ImageView codBg;
	private ImageLoader imageLoader;
	/**
	 * Shared parsed-data singleton; updateUI reads the item map from it and onClick reads the
	 * current user's uid from it.
	 */
	private ParsedData data;
	private HashMap<String, String> codData;
	private MediaPlayer mp;
	private MediaPlayBack mediaPlayBack;
	private LinearLayout codDetail;
	/**
	 * Inflated here but handed to CommentLikeFragment, which shows it above the comments; its
	 * views are found through header, not through getView.
	 */
	private View header;
	/**
	 * Set by fragmentPoppped; while true, onActivityCreated does nothing, so the retained instance
	 * keeps its views and data instead of fetching again.
	 */
	private boolean isPopped;
	/**
	 * True only after the current MediaPlayer has finished preparing; playPauseMedia does not
	 * start a player until this is set.
	 */
	private boolean isPrepared;
	public DisplayImageOptions options;

	String status;
	String useraname;
	String userimageUrl;
	String lat; 
	String lon;
	String imageUrl;
	String uid;
	String audioUrl; 
	ImageView empty;
	TextView userTxt;
	ProgressBar soundProgress;	

	CodParser codParser;

	PostNetworkRequest postNetworkRequest;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps fields such as header, mp and the fetched values across
		// configuration changes.
		setRetainInstance(true);
		isPopped = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View root = inflater.inflate(R.layout.cod_layout, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isPopped) {
			MovtonPreferences.getPreferenceInstance(getActivity());
			header = LayoutInflater.from(getActivity()).inflate(R.layout.event_detail_header, null);
			header.findViewById(R.id.event_description).setVisibility(View.GONE);
			header.findViewById(R.id.event_title).setVisibility(View.GONE);
			bindMyViews();
			setListeners();
			initializeMyViews();
		}

	}

	/**
	 * Branches on msg.arg1: 9000 carries the raw response, which goes to a CodParser given this
	 * same handler; 9001 and 9003 show alerts; 9002 fills the screen. Every branch except 9000
	 * stops the loader started in downLoadData.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			if (result == 9000) {
				String response = msg.getData().getString("response");
				codParser = new CodParser(handler);
				codParser.execute(new String[] { response});
			} else if (result == 9001) {
				showNetworkAlert("9001");//connection failure
				stopLoader();
			} else if (result == 9002) {
				updateUI();
				stopLoader();
			} else if (result == 9003) {
				String error = msg.getData().getString("error");
				// Error 100015 is treated as an empty result: the empty image replaces the detail
				// layout and no alert is shown.
				if(error.contentEquals("100015")) {//nothing to show
					empty.setVisibility(View.VISIBLE);
					codDetail.setVisibility(View.GONE);
				}else {
					showNetworkAlert(error);
				}
				stopLoader();
			}
		}

		private void updateUI() {

			// Copies the map values into fields that onClick later uses for the map, audio,
			// preview and profile actions.
			codData = data.getCodData();

			imageUrl = codData.get("detailimage");
			audioUrl = codData.get("audiourl");
			lat = codData.get("lat");
			lon = codData.get("lon");
			useraname = codData.get("name");
			status = codData.get("status");

			userimageUrl = codData.get("userthumb");
			uid = codData.get("uid");

			imageLoader.displayImage(userimageUrl, userImg, options);
			// Builds the heading from the name in red and then, on a new line, the status in gray
			// at 90 percent size; for "Ann" and "busy" the text is "Ann\nbusy".
			SpannableStringBuilder builder1 = new SpannableStringBuilder();
			String red1 = useraname;
			SpannableString red1Spannable= new SpannableString(red1);
			red1Spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, red1.length(), 0);
			builder1.append(red1Spannable);

			String gray = "\n" + status;
			SpannableString graySpannable= new SpannableString(gray);
			graySpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0, gray.length(), 0);
			graySpannable.setSpan(new RelativeSizeSpan(0.9f), 0, gray.length(), 0);
			builder1.append(graySpannable);
			userTxt.setText(builder1);

			// Shadows the field options, so the main image gets the large placeholder while the
			// user thumbnail above used the small stub.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.img_placeholder_large_image)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.displayer(new RoundedBitmapDisplayer(10))
			.cacheInMemory().cacheOnDisc().build();

			imageLoader.displayImage(imageUrl, codImage, options);
			// The play look is applied only when an audio URL is present and not empty.
			if(audioUrl != null && !audioUrl.equals("")){
				soundBtn.setBackgroundResource(R.drawable.ic_sound_box_event_details);
				soundBtn.setImageResource(R.drawable.ic_play_white);
			}
			// An empty latitude means no location, so the map look is applied only when one is
			// set; onClick applies the same test before opening the map.
			if(!lat.contentEquals("")) {
				locationBtn.setImageDrawable(null);
				locationBtn.setBackgroundResource(R.drawable.ic_map_event_details);
			}

			// The comment and like section is replaced on each successful load and receives the
			// whole item map and the header view.
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();

			Fragment frag = new CommentLikeFragment();
			((CommentLikeFragment) frag).addHeader(header);
			Bundle b = new Bundle();
			b.putSerializable("map", codData);
			b.putString("where", "events");
			frag.setArguments(b);
			ft.replace(R.id.like_comment_container, frag, CommentLikeFragment.class.getName());

			ft.commit();
			// Runs the commit at once, so the child fragment and its header are attached before
			// this handler returns.
			getChildFragmentManager().executePendingTransactions();

		};
	};

	private void bindMyViews() {

		codImage = (SquareImageView) header.findViewById(R.id.event_pic);
		// Logo, background, detail and empty views live in the fragment's own layout; the other
		// views belong to the header.
		codLogo = (ImageView) getView().findViewById(R.id.cod_logo);
		codBg = (ImageView) getView().findViewById(R.id.cod_background);
		soundBtn = (SquareImageView) header.findViewById(R.id.sound);
		locationBtn = (SquareImageView) header.findViewById(R.id.map);
		userImg = (ImageView)header.findViewById(R.id.user_pic);
		userTxt = (TextView) header.findViewById(R.id.heading);
		soundProgress = (ProgressBar) header.findViewById(R.id.progress);
		codDetail = (LinearLayout) getView().findViewById(R.id.detail);
		empty = (ImageView) getView().findViewById(R.id.empty);

	}

	private void setListeners() {

		soundBtn.setOnClickListener(this);
		locationBtn.setOnClickListener(this);
		codImage.setOnClickListener(this);
		userTxt.setOnClickListener(this);
	}

	@SuppressWarnings("unused")
	private void setListenersnull() {

		soundBtn.setOnClickListener(null);
		locationBtn.setOnClickListener(null);
	}

	private void initializeMyViews() {

		data = ParsedData.getInstance();

		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)

		.displayer(new RoundedBitmapDisplayer(10))
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		downLoadData();

	}

	private void downLoadData() {

		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// StringBody can throw UnsupportedEncodingException; in that case the method returns
			// before startLoader, so no loader is left showing.
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		startLoader();

		// Kept in a field so onDestroyView can cancel it while it is still running.
		postNetworkRequest = new PostNetworkRequest("https://backend.example/norrino/catch_of_day.php", mPartEntity,
				getActivity(), handler);
		postNetworkRequest.execute();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.map:
			if(!lat.contentEquals("")) {
				Fragment frag = new EventMapFragment();
				Bundle b = new Bundle();
				b.putString("lon", lon);
				b.putString("lat", lat);
				b.putString("where", "detail");
				frag.setArguments(b);
				frag.setTargetFragment(this, 334);
				switchFragment(frag, true, EventMapFragment.class.getName());
			}
			break;
		case R.id.sound:
			// The first tap creates and prepares a player; later taps only toggle pause and play
			// on it, because playPauseMedia returns true whenever a player exists.
			if(!playPauseMedia()) {
				if(!TextUtils.isEmpty(audioUrl)) {
					playsound(audioUrl);
				}
			}
			break;
		case R.id.event_pic:
			Intent i = new Intent(getActivity(), ImagePreview.class);
			i.putExtra("url", imageUrl);
			startActivity(i);
			break;
		case R.id.heading:
			//if not me
			if(!uid.contentEquals(ParsedData.getInstance().getStringData("uid"))) {
				Fragment profilefrag = new FriendNonFriendProfileFragment();
				Bundle b1 = new Bundle();
				b1.putString("uid", uid);
				profilefrag.setArguments(b1);
				switchFragment(profilefrag, true, FriendNonFriendProfileFragment.class.getName());
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Creates a new player and prepares it asynchronously; onPrepared starts playback and swaps
	 * the spinner for a pause icon, completion restores the play icon, and an error releases the
	 * player and clears mp so the next tap starts over.
	 */
	private void playsound(String url) {

		mp = new MediaPlayer();
		isPrepared = false;
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			soundProgress.setVisibility(View.VISIBLE);
			mp.reset();
			mp.setDataSource(url);
			mp.prepareAsync();

			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					isPrepared = true;
					mp.start();
					soundBtn.setImageResource(R.drawable.ic_pause_white);
					soundProgress.setVisibility(View.GONE);
				}
			});
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					soundBtn.setImageResource(R.drawable.ic_play_white);
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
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
	 * Returns true whenever a player exists, pausing it if it is playing or resuming it if it is
	 * prepared; while it is still preparing, a tap changes nothing but still returns true. Returns
	 * false only when mp is null.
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
		}
		return false;
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}

	public void isKeyboardVisible(boolean iskeyBoardVisible) {

		if(getActivity() != null) {
			// Only in landscape: hides the logo and background while the keyboard is up and shows
			// them again when it closes.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if(!iskeyBoardVisible) {
					codLogo.setVisibility(View.VISIBLE);
					codBg.setVisibility(View.VISIBLE);
				}else {
					codLogo.setVisibility(View.GONE);
					codBg.setVisibility(View.GONE);
				}
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Returning to portrait shows both views again, undoing any hiding done for the keyboard
		// in landscape.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			codLogo.setVisibility(View.VISIBLE);
			codBg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {

		if(mediaPlayBack != null) {
			mediaPlayBack.releaseMedia();
		}
		// Cancels the request and the parser if still running, so they do not deliver results to
		// views being torn down.
		if(postNetworkRequest != null && !postNetworkRequest.isCancelled()) {
			postNetworkRequest.cancel(true);
		}
		if(codParser != null && !codParser.isCancelled()) {
			codParser.cancel(true);
		}

		// Releases the player and clears mp, so playPauseMedia reports no player afterwards.
		if (mp != null) {
			mp.release();
			mp = null;
		}

		super.onDestroyView();
	}

}
