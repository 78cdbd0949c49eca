/*
 * Lets the user edit an existing photo's caption, album, privacy, trophy flag, location and audio,
 * then sends the changes as one multipart POST. On first creation the fields are filled from the
 * photo-detail map in ParsedData. The tag picker, sound recorder and album list open as target
 * fragments and report back through onActivityResult. Their results live in fields that outlast
 * view recreation, because isResumeFromBackStack stops initialize from reloading the map. After
 * posting, handler messages drive the response parser, then a success popup and a notice to the
 * target PhotoDetailFragment.
 */
package com.norrino.norrino.album;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.friends.Friend;
import com.norrino.norrino.parser.UpdatePhotoDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.CustomProgressDialog;
import com.norrino.norrino.utility.PopupMessage;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class EditPhotoDetailFragment extends BaseFragment implements NorrinoConstants, View.OnClickListener, MenuItemsFragment.BackStackInterface {
	private TextView albums;
	/**
	 * Path of the recorded audio file, set when the recorder is opened; it is uploaded only when
	 * isAudioRecorded and sendAudio are both true.
	 */
	private File audioFilePath;
	private LinearLayout privacyItems;
	private EditText captionEdt;
	private ImageView trophyTogBtn;
	private ImageView audioSelected;
	private ImageView audioTogBtn;
	private LinearLayout audioContainer2;
	private ProgressDialog dialog;
	private ImageView addLocBtn;
	private ImageView tagBtn;
	private ImageView privacySelect;
	private ImageView captImage;
	PostNetworkRequest postNetworkRequest;
	private int albumId;
	private String albumName;
	private boolean isTrophy = false;
	/**
	 * True only after the recorder returned RESULT_OK, meaning a new local file exists; existing
	 * server audio leaves this false.
	 */
	private boolean isAudioRecorded = false;
	/**
	 * Whether the photo should have audio after the edit; a true value with no new recording keeps
	 * the server audio.
	 */
	private boolean sendAudio = false;
	private boolean isTaged = false;
	private boolean isLocAdded = false;
	/**
	 * Sent to the server as-is; "1" marks a trophy photo, and initialize parses it as an integer.
	 */
	private String trophyStatus = "0";
	private ImageView privacyIcon;
	private LinearLayout privacyType;
	private TextView publicP;
	private TextView onlyMe;
	private TextView Friends;
	/**
	 * Set in onDestroyView so the next initialize keeps the user's unsaved edits instead of
	 * reloading them from ParsedData.
	 */
	boolean isResumeFromBackStack;
	/**
	 * Stay empty until the photo-detail map or the trophy branch of onPostPhoto supplies
	 * coordinates.
	 */
	private String lat = "", lon = "";
	private ArrayList<String> frdsNameList;
	private ArrayList<String> frdIdList;
	private ArrayList<String> frdsImageUrlList;
	private HorizontalScrollView horizontalContainer;
	private LinearLayout taggedFrdContainer;
	
	private String caption;
	private String photoId;
	private String imageThumbUrl;
	private String audioUrl;
	private String privacyStatus;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	FriendsDatabase db;
	MovtonPreferences pref;
	private TextView postBtn;

	UpdatePhotoDataParser updateParser;
	private NorrinoMainActivity activity;
	private ParsedData data;
	/**
	 * 0, 1 or 2, matching the three privacy rows handled by setPrivacy.
	 */
	private int privacy;
	private ArrayList<Friend> friendsList;
	private CustomProgressDialog csDialog;
	/**
	 * Set by fragmentPoppped; when true, onActivityCreated skips binding and initialization.
	 */
	boolean isPopped;
	private int count;
	private int position;
	double[] location;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isResumeFromBackStack = false;
		isPopped = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.edit_photo_detail_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be bound before listeners are set and before initialize, because initialize
		// reads the views and removes some listeners.
		if(!isPopped) {
			activity = (NorrinoMainActivity) getActivity();
			getArguments();
			bindViews();
			setListeners();
			initialize();
		}
                // Assigned after initialize, which is why initialize checks for a null loader on
                // first creation.
                imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.displayer(new RoundedBitmapDisplayer(10))
		.cacheInMemory().cacheOnDisc().build();
	}
	
	private void bindViews() {
		captionEdt = (EditText) getView().findViewById(R.id.captionEdt);
		audioTogBtn = (ImageView) getView().findViewById(R.id.audioTogBtn);
		trophyTogBtn = (ImageView) getView().findViewById(R.id.trophyTogBtn);
		audioContainer2 = (LinearLayout) getView().findViewById(R.id.audioContainer2);
		captImage = (ImageView) getView().findViewById(R.id.captPhoto);
		tagBtn = (ImageView) getView().findViewById(R.id.tagBtn);
		addLocBtn = (ImageView) getView().findViewById(R.id.addLocBtn);
		postBtn = (TextView) getView().findViewById(R.id.postBtn);
		privacyType = (LinearLayout) getView().findViewById(R.id.privacy);
		privacyIcon = (ImageView) getView().findViewById(R.id.privacy_icon);
		
		privacySelect = (ImageView) getView().findViewById(R.id.privacy_select);
		privacyItems = (LinearLayout) getView().findViewById(R.id.privacy_items);
		publicP = (TextView) getView().findViewById(R.id.publicP);
		onlyMe = (TextView) getView().findViewById(R.id.only_me);
		Friends = (TextView) getView().findViewById(R.id.friends);
		albums = (TextView) getView().findViewById(R.id.album_name);
		audioSelected = (ImageView) getView().findViewById(R.id.audioBtn);
		horizontalContainer= (HorizontalScrollView) getView().findViewById(R.id.friendList);
		taggedFrdContainer = (LinearLayout) getView().findViewById(R.id.taggedFrdContainer);
	}
	
	private void setListeners() {
		audioTogBtn.setOnClickListener(this);
		trophyTogBtn.setOnClickListener(this);
		audioContainer2.setOnClickListener(this);
		tagBtn.setOnClickListener(this);
		addLocBtn.setOnClickListener(this);
		postBtn.setOnClickListener(this);
		onlyMe.setOnClickListener(this);
		Friends.setOnClickListener(this);
		albums.setOnClickListener(this);
		publicP.setOnClickListener(this);
		privacyType.setOnClickListener(this);
	}
	
	private void initialize() {
		pref = MovtonPreferences.getPreferenceInstance(activity);
		data = ParsedData.getInstance();
	
		/* Get caption and image url */
		if(!isResumeFromBackStack) {
			// Each key is read from the shared photo-detail map; albumId is parsed from its string
			// form, so a non-numeric value would throw.
			caption = data.getPhotoDetailData().get("caption");
			photoId = data.getPhotoDetailData().get("photoid");
			trophyStatus = data.getPhotoDetailData().get("trophystatus");
			imageThumbUrl = data.getPhotoDetailData().get("imagethumb");
			audioUrl = data.getPhotoDetailData().get("audiourl");
			privacyStatus = data.getPhotoDetailData().get("privacy");


			lat = data.getPhotoDetailData().get("lat");
			lon = data.getPhotoDetailData().get("lon");
			albumId = Integer.parseInt((String) data.getPhotoDetailData().get("album_id"));
			albumName = data.getPhotoDetailData().get("album");
			// Photos in these two albums cannot be moved: the album selector is dimmed and its
			// click listener removed.
			if(albumName.contentEquals("Profile") || albumName.contentEquals("Brag Pic")) {
				ViewPropertyAnimator.animate(albums).alpha(0.5f);
				albums.setOnClickListener(null);
			}
			// An empty or missing value leaves privacy unchanged; "0" maps to 0, "1" to 1, and any
			// other number to 2 (for example "5" gives 2).
			if(privacyStatus != null && !privacyStatus.trim().equals("")) {
				if(Integer.parseInt(privacyStatus) == 0) {
					privacy = 0;
				} else if(Integer.parseInt(privacyStatus) == 1) {
					privacy = 1;
				} else
					privacy = 2;
			}
			
			// A trophy photo locks both the trophy and location toggles in the selected state by
			// dropping their listeners.
			if(Integer.parseInt(trophyStatus.trim()) == 1) {
				trophyTogBtn.setSelected(true);
				trophyTogBtn.setOnClickListener(null);
				addLocBtn.setSelected(true);
				addLocBtn.setOnClickListener(null);
				isTrophy = true;
			}
			
			if(audioUrl == null || audioUrl.equals("")) {
			} else {
				// Existing server audio is shown as kept (sendAudio true) without being marked as
				// a new recording, so no file is uploaded unless the user records again.
				audioContainer2.setVisibility(View.VISIBLE);
				audioTogBtn.setSelected(true);
				isAudioRecorded = false;
				sendAudio = true;
			}
		}
		
		
		// Tag rows are rebuilt each time because the container view is new after every view
		// recreation; the inflater must be set before addMyViews runs.
		if(data.getPhotoTagDataSize() > 0) {
			horizontalContainer.setVisibility(View.VISIBLE);
			inflater = LayoutInflater.from(getActivity());
			addMyViews();
		}
		
		if(imageLoader == null) {
		    imageLoader = ImageLoader.getInstance();
		}
		imageLoader.displayImage(imageThumbUrl, captImage, options);
		
		captionEdt.setText(caption);
		albums.setText(albumName);
		
		// Repeats the audio display for the resumed case, where sendAudio may come from the
		// recorder result rather than the map.
		if(sendAudio) {
			audioTogBtn.setSelected(true);
			audioContainer2.setVisibility(View.VISIBLE);
			audioSelected.setImageResource(R.drawable.ic_check_message_conversation);
		}
		
		// Reapplies highlighting for the stored value, since recreated views start with layout
		// defaults.
		setPrivacy(privacy);
		
		// Recreated views lose their selected state, so the toggles are restored from the flags
		// kept across the back stack.
		if(isResumeFromBackStack) {
			if(isTaged) {
				tagBtn.setSelected(true);
			}
			if(sendAudio) {
				audioTogBtn.setSelected(true);
			}
			if(isTrophy) {
				trophyTogBtn.setSelected(true);
				addLocBtn.setSelected(true);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Pending network and parse tasks are cancelled so they don't deliver results to a
		// destroyed view.
		if(postNetworkRequest != null && !postNetworkRequest.isCancelled()) {
			postNetworkRequest.cancel(true);
		}
		if(updateParser != null && !updateParser.isCancelled()) {
			updateParser.cancel(true);
		}
		super.onDestroyView();
		isResumeFromBackStack = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tagBtn:
			// Collects the IDs of friends already tagged, so the picker can show them, and passes
			// the photo ID with request code 307.
			frdIdList = new ArrayList<String>();
			for(int i = 0 ; i< data.getPhotoTagDataSize();i++) {
				Friend taggedFrnds = data.getPhotoTagDataAt(i);
				frdIdList.add(taggedFrnds.getId());
			}
			Fragment frag = new AddFriendToPhotoFragment();
			Bundle b = new Bundle();
			b.putStringArrayList("tagged", frdIdList);
			b.putString("photoid", photoId);
			frag.setArguments(b);
			frag.setTargetFragment(this, 307);
			switchFragment(frag, true, AddFriendToPhotoFragment.class.getName());
			break;
			
		case R.id.addLocBtn:
			// On a trophy photo the location toggle does nothing, because trophy status forces
			// location on; otherwise selection and isLocAdded flip together.
			if(!isTrophy) {
				if(isLocAdded) {
				    addLocBtn.setSelected(false);
				    isLocAdded = isLocAdded? false: true;
				} else {
	                addLocBtn.setSelected(true);
	                isLocAdded = isLocAdded? false: true;
				}
			}
			break;
			
		case R.id.trophyTogBtn:
			// Turning trophy on needs a stored non-empty current location; without one the tap
			// changes nothing. Turning it off clears trophy, location and status together.
			if(!trophyTogBtn.isSelected()) {
			location = pref.getuserCurrentLocation();
			
			if(location != null && location.length > 0) {
                isTrophy = true;
                trophyStatus = "1";
                trophyTogBtn.setSelected(true);
            	addLocBtn.setSelected(true);
            	isLocAdded = true;
            } 
			} else {
				isTrophy = false;
                trophyStatus = "0";
                trophyTogBtn.setSelected(false);
            	addLocBtn.setSelected(false);
            	isLocAdded = false;
			}
            break;
			
		case R.id.audioTogBtn:
			// Expanding the audio row marks audio as wanted; collapsing it clears sendAudio and
			// resets the indicator icon, which leads onPostPhoto to request removal of any server
			// audio.
			if (!audioTogBtn.isSelected()) {
				UtilityFunctions.expand(audioContainer2, null);
				audioTogBtn.setSelected(true);
				sendAudio = true;
			} else {
				UtilityFunctions.collapse(audioContainer2, null);
				audioSelected.setImageResource(R.drawable.ic_social_tabs_arrow_photo_details);
				audioTogBtn.setSelected(false);
				sendAudio = false;
			}
			break;

		case R.id.audioContainer2:
			// The recorder is expected to leave its output as "final.MP4" in the media output
			// directory for type 2; this is the file onPostPhoto uploads. Request code 111 returns
			// to onActivityResult.
			audioFilePath = new File(UtilityFunctions.getOutputMediaFile(2).getParent(), "final.MP4");
			Fragment fragment = new RecordSoundFragment();
			Bundle bundle = new Bundle();
			fragment.setArguments(bundle);
			fragment.setTargetFragment(this, 111);
			switchFragment(fragment, true, RecordSoundFragment.class.getName());
			break;
			
		case R.id.privacy:
			// Visibility decides the direction, so the arrow icon always matches the list's
			// expanded or collapsed state.
			if(privacyItems.getVisibility() == View.GONE) {
				UtilityFunctions.expand(privacyItems, null);
				privacySelect.setImageResource(R.drawable.ic_feed_black_up_arrow);
			} else {
				UtilityFunctions.collapse(privacyItems, null);
				privacySelect.setImageResource(R.drawable.ic_feed_black_down_arrow);
			}
			break;
			
		case R.id.publicP:
			setPrivacy(0);
			break;
			
		case R.id.only_me:
			setPrivacy(1);
			break;
			
		case R.id.friends:
			setPrivacy(2);
			break;
			
		case R.id.album_name:
			// Passes the current album name to the list, and request code 300 brings the chosen ID
			// and name back.
			Fragment fragment_albums = new AlbumListFragment();
			Bundle bundle_albums = new Bundle();
			bundle_albums.putString("album_name", albumName);
			fragment_albums.setArguments(bundle_albums);
			fragment_albums.setTargetFragment(this, 300);
			switchFragment(fragment_albums, true, AlbumListFragment.class.getName());
			break;
			
		case R.id.postBtn:
			onPostPhoto();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Highlights the chosen row in the clicked_date color with an orange icon, whites out the
	 * other two, and mirrors the icon in the header. Values other than 0, 1 or 2 change nothing,
	 * including the stored field.
	 */
	public void setPrivacy(int privacy) {
		switch(privacy) {
		case 0:
			this.privacy = 0;
			publicP.setTextColor(getResources().getColor(R.color.clicked_date));
			publicP.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_public_feed_orange, 0, 0, 0);
			onlyMe.setTextColor(getResources().getColor(R.color.white));
			onlyMe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_private_feed_white, 0, 0, 0);
			Friends.setTextColor(getResources().getColor(R.color.white));
			Friends.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_friends_feed_white, 0, 0, 0);
			privacyIcon.setImageResource(R.drawable.btn_public_feed_orange);
			break;
		case 1:
			this.privacy = 1;
			publicP.setTextColor(getResources().getColor(R.color.white));
			publicP.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_public_feed_white, 0, 0, 0);
			onlyMe.setTextColor(getResources().getColor(R.color.clicked_date));
			onlyMe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_private_feed_orange, 0, 0, 0);
			Friends.setTextColor(getResources().getColor(R.color.white));
			Friends.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_friends_feed_white, 0, 0, 0);
			privacyIcon.setImageResource(R.drawable.btn_private_feed_orange);

			break;
		case 2:
			this.privacy = 2;
			publicP.setTextColor(getResources().getColor(R.color.white));
			publicP.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_public_feed_white, 0, 0, 0);
			onlyMe.setTextColor(getResources().getColor(R.color.white));
			onlyMe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_private_feed_white, 0, 0, 0);
			Friends.setTextColor(getResources().getColor(R.color.clicked_date));
			Friends.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_friends_feed_orange, 0, 0, 0);
			privacyIcon.setImageResource(R.drawable.btn_friends_feed_orange);
			break;
		}
	}
	
	public void onPostPhoto() {
		
		String token = pref.getToken();
		String captionStr;
		
		captionStr = captionEdt.getText().toString().trim();
		
		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		try {
			mPartEntity.addPart("token",new StringBody(token));
			// Only the caption gets an explicit UTF-8 charset; the other parts use StringBody's
			// default.
			mPartEntity.addPart("title",new StringBody(captionStr, Charset.forName("UTF-8")));
			mPartEntity.addPart("desc",new StringBody("123"));
			mPartEntity.addPart("photo_id",new StringBody(photoId));
			mPartEntity.addPart("mobiletype",new StringBody("3"));
			
			// Three audio outcomes: a new recording still wanted uploads the file; existing server
			// audio switched off sends removeaudio=1; existing audio kept, or no audio at all,
			// adds no audio part.
			if(isAudioRecorded && sendAudio) {
			    mPartEntity.addPart("audio", new FileBody(audioFilePath, "mp4"));
			} else if(!(audioUrl == null || audioUrl.contentEquals(""))) {
			    if(!sendAudio) {
			        mPartEntity.addPart("removeaudio",new StringBody("1"));
			    }
			}
			// A trophy photo without stored coordinates takes the current location
			if(lat.contentEquals("")) {
			    if(trophyStatus.contains("1")) {
			        location = pref.getuserCurrentLocation();
			        // location[0] and location[1] become lat and lon strings, for example 12.5
			        // becomes "12.5".
			        lat = location[0] + "";
			        lon = location[1] + "";
			    }
			}
			mPartEntity.addPart("trophy",new StringBody(trophyStatus));
			mPartEntity.addPart("lat",new StringBody(lat));
			mPartEntity.addPart("lon",new StringBody(lon));
			mPartEntity.addPart("album_id",new StringBody(Integer.toString(albumId)));
			mPartEntity.addPart("privacy",new StringBody(Integer.toString(privacy)));
		} catch (UnsupportedEncodingException e1) {
			// StringBody can throw for an unsupported charset; returning here skips the loader, so
			// nothing is sent.
			e1.printStackTrace();
			return;
		}
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(R.layout.custom_title, null);
		// The loader stays up until the handler receives a failure, an error or the final success
		// status.
		startLoader();
		postNetworkRequest = new PostNetworkRequest("https://api.server.example/norrino/editphoto.php", mPartEntity, activity, handler);
		postNetworkRequest.execute();
	}
	
	/**
	 * One holder is reused for every tag: each pass inflates a fresh row and repoints the holder's
	 * fields before filling them. The layout params, with a small right margin, are shared by all
	 * rows.
	 */
	private void addMyViews() {
        imageLoader = ImageLoader.getInstance(); // Get singleton instance

        ViewHolder holder = new ViewHolder();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = (int) getResources().getDimension(R.dimen.padding_small);
        for(int i = 0; i< data.getPhotoTagDataSize(); i++) {
            View v = addFriendView(holder);
            Friend frnd = data.getPhotoTagDataAt(i);
            holder.name.setText(frnd.getName());
            imageLoader.displayImage(frnd.getImageUrl(), holder.image,options);
            taggedFrdContainer.addView(v, params);
        }
	}
	/**
	 * Relies on the inflater field, which initialize sets only when there are tags.
	 */
	private View addFriendView(ViewHolder holder){
		View v = inflater.inflate(R.layout.tagged_friend_item, null);
		holder.name = (TextView)v.findViewById(R.id.friendN);
		holder.image=(ImageView)v.findViewById(R.id.friendImg);
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match those passed to setTargetFragment: 111 recorder, 300 album list, 306
		// tagging.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
                case 111:
                    isAudioRecorded = true;
                    sendAudio = true;
                    break;
                case 300:
                    // The album ID comes back as a string extra and is parsed; initialize shows
                    // the new name when the view is rebuilt.
                    albumId = Integer.parseInt(data.getStringExtra("album_id"));
                    albumName = data.getStringExtra("album_name");
                    break;
                case 306:
                    isTaged = true;
                    break;
                }
		} else 	if(resultCode == Activity.RESULT_CANCELED) {
			// A cancelled recording clears sendAudio unless a new file was already recorded; if
			// the photo already had server audio, sendAudio is forced back on so cancelling
			// doesn't remove it.
			if(requestCode == 111) {
				if(!isAudioRecorded) {
					isAudioRecorded = false;
					sendAudio = false;
				}
				if(!(audioUrl == null || audioUrl.contentEquals(""))) {
					sendAudio = true;
				}
			} else if(requestCode == 306) {
				isTaged = false;
			}
		}
    }
	
	/**
	 * Receives status codes in arg1, both from PostNetworkRequest and from the parser, which is
	 * given this same handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int status = msg.arg1;
			// The raw response string is handed to UpdatePhotoDataParser; its result returns here
			// as one of the other statuses.
			if (status == 9000) {
				String response = msg.getData().getString("response");
				updateParser = new UpdatePhotoDataParser(handler);
				updateParser.execute(response);
			} else if(status == 9001) {
				stopLoader();
				showNetworkAlert("9001");
			} else if(status == 9002) {
				stopLoader();
				PopupMessage pop = new PopupMessage(getActivity(), 2000, "Success",R.drawable.ic_check_white);
				pop.setListener(new CustomListener() {
                    @Override
                    public void onOk(View v) {
                        // Closing the popup with OK leaves the edit screen.
                        removeFragment();
                    }

                    @Override
                    public void onCancel(View v) {
                    }

            });
				pop.show();
				// Assumes the target fragment is a PhotoDetailFragment, so it can refresh after
				// the update.
				PhotoDetailFragment photoDetailFrag = (PhotoDetailFragment) getTargetFragment();
				photoDetailFrag.photoUpdated(PhotoEditState.UPDATED);
				//set edit state as PhotoEdited updated.
			} else if(status == 9003) {
				stopLoader();
				String err = msg.getData().getString("error");
				// The server's error text, carried under "error", is shown to the user.
				showNetworkAlert(err);
			}
		}
	};
	
	/**
	 * Holds the image and name views of one tagged-friend row while addMyViews fills it.
	 */
	class ViewHolder{
		ImageView image;
		TextView name;
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}

}
