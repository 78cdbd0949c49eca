/*
 * Shows the users on a map as list rows, each with an avatar, a name, a status line and a hidden
 * tray of action buttons. `getView` builds rows and chooses which buttons appear from the user's
 * `friendStatus`. Clicking a friend's or the user's own row slides the tray open and closes any
 * other open tray, so that at most one tray is open; clicking any other row opens a profile
 * fragment. The shared `onClick` finds the row's user from the position stored in the button's
 * tag. It then either recenters the map through `FragmentInterface`, swaps in a fragment through
 * `NorrinoMainActivity`, or shows a notice dialog.
 */
package com.norrino.norrino.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.maps.DistanceToolFragment;
import com.norrino.norrino.maps.SavedGPRSLocationFragment;
import com.norrino.norrino.maps.UsersMapFragment.MapUser;
import com.norrino.norrino.messages.ComposeMessageFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class UserOnMapListAdapter extends BaseAdapter implements OnClickListener {
	
	/**
	 * Callback for the fragment in `R.id.contentContainer`: the anchor button passes it the chosen
	 * user's coordinates so it can move its map.
	 */
	public interface FragmentInterface
	{
		public void Updatemap(double latitude, double longitude);
	}
	/**
	 * Set only when the anchor button is clicked, from whatever fragment then fills the content
	 * container.
	 */
	FragmentInterface fragmentInterface;
	
	Activity 				activity;
	LayoutInflater 			inflater;
	/**
	 * Position of the row whose tray is open, or -1 when none is; `getView` uses it to show the
	 * right tray after rows are recycled.
	 */
	int 					lastOpenedPosition = -1;
	/**
	 * The tray view currently open, kept so that opening another row can slide this one closed.
	 */
	LinearLayout 			lastOpenedChild;
	FragmentManager 		parentFm;
	FragmentManager 		childFm;
	ArrayList<MapUser>		usersList;
	ImageLoader 			imageLoader;
	DisplayImageOptions		options;
	CustomAlertDialog		dialog;
	
	public UserOnMapListAdapter(Activity activity)
	{
		this.activity 		= activity;
		inflater 			= LayoutInflater.from(activity);
		imageLoader 		= ImageLoader.getInstance();
		// Placeholder `ic_stub` for empty URIs and while loading. `resetViewBeforeLoading` clears
		// a recycled row's old avatar before the new one loads. Corners are rounded with a radius
		// from `UtilityFunctions.d2p(activity, 4)`.
		options 			= new DisplayImageOptions.Builder()
																					.showImageForEmptyUri(R.drawable.ic_stub)
																					.showStubImage(R.drawable.ic_stub)
																					.resetViewBeforeLoading()
																					.cacheOnDisc()
																					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
																					.bitmapConfig(Bitmap.Config.RGB_565)
																					.displayer(new RoundedBitmapDisplayer(UtilityFunctions.d2p(activity, 4)))
																					.build();
	}
	

	/**
	 * Gives the passed `convertView` a slide-in-left layout animation and returns it;
	 * `convertView` must be a non-null `ViewGroup` or the cast throws.
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		final LayoutAnimationController lac = new LayoutAnimationController(AnimationUtils.loadAnimation(activity,R.anim.slide_in_left));
		((ViewGroup)convertView).setLayoutAnimation(lac);
		
		return convertView;
	}

	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		ParentViewHolder 	holder; 
		// Final so the row click listener below can read it; it decides both the button setup and
		// what a click on the row does.
		final String friendStatus = usersList.get(position).friendStatus;
		// Buttons are configured only when a row is inflated. This works because `getItemViewType`
		// gives each status its own view type, so a recycled view always comes from a row of the
		// same status.
		if (view == null) {
			holder = new ParentViewHolder();
			view = inflater.inflate(R.layout.user_on_map_list_item_parent, null);
			holder.parentContainer 	= (RelativeLayout)view.findViewById(R.id.map_user_list_parent_container);
			holder.childContainer 	= (LinearLayout)view.findViewById(R.id.map_user_list_child_container);
			holder.userImg 			= (ImageView) view.findViewById(R.id.userOnmapListImage);
			holder.userName 		= (TextView)view.findViewById(R.id.userOnmapListName);
			holder.userStatus		= (TextView)view.findViewById(R.id.userOnmapListStatus);
			holder.userStatusImg	= (ImageView)view.findViewById(R.id.userOnmapListStatusImg);
			holder.saveLocImg		= (ImageView)view.findViewById(R.id.usersOnMapSaveLoc);
			holder.profileImg		= (ImageView)view.findViewById(R.id.usersOnMapProfile);
			holder.albumsImg		= (ImageView)view.findViewById(R.id.usersOnMapAlbums);
			holder.anchorImg		= (ImageView)view.findViewById(R.id.usersOnMapAnchor);
			holder.messageImg		= (ImageView)view.findViewById(R.id.usersOnMapMessage);
			holder.trophyImg		= (ImageView)view.findViewById(R.id.usersOnMapTrophy);
			holder.tidesImage		= (ImageView)view.findViewById(R.id.usersOnMapTides);
			holder.distanceImage	= (ImageView)view.findViewById(R.id.usersOnMapDistance);
			holder.weatherImage		= (ImageView)view.findViewById(R.id.usersOnMapWeather);
			
			// Status "1" gets friend actions: save location, profile, albums, anchor, message and
			// trophy, with tides, weather and distance hidden.
			if(friendStatus.equals("1")){
				holder.userStatusImg.setImageResource(R.drawable.ic_map_user_friend); 
				holder.saveLocImg.setVisibility(View.VISIBLE); 
				holder.profileImg.setVisibility(View.VISIBLE); 
				holder.albumsImg.setVisibility(View.VISIBLE); 
				holder.anchorImg.setVisibility(View.VISIBLE); 
				holder.messageImg.setVisibility(View.VISIBLE); 
				holder.trophyImg.setVisibility(View.VISIBLE); 
				holder.tidesImage.setVisibility(View.GONE);
				holder.weatherImage.setVisibility(View.GONE);
				holder.distanceImage.setVisibility(View.GONE);
				
				
				holder.anchorImg.setOnClickListener(this);
				holder.profileImg.setOnClickListener(this);
				holder.saveLocImg.setOnClickListener(this); 
				holder.albumsImg.setOnClickListener(this); 
				holder.messageImg.setOnClickListener(this); 
				holder.trophyImg.setOnClickListener(this);
				
				//tag the buttons with current position
				holder.anchorImg.setTag(position); 
				holder.profileImg.setTag(position); 
				holder.saveLocImg.setTag(position); 
				holder.albumsImg.setTag(position); 
				holder.messageImg.setTag(position); 
				holder.trophyImg.setTag(position); 
				
			}else if(friendStatus.equals("2")){
				
				// Status "2" gets the self actions: save location, distance, anchor, tides,
				// weather and message, with trophy, albums and profile hidden.
				holder.userStatusImg.setImageResource(R.drawable.ic_map_user_self); 
				holder.saveLocImg.setVisibility(View.VISIBLE); 
				holder.distanceImage.setVisibility(View.VISIBLE);
				holder.anchorImg.setVisibility(View.VISIBLE); 
				holder.tidesImage.setVisibility(View.VISIBLE); 
				holder.weatherImage.setVisibility(View.VISIBLE); 
				holder.messageImg.setVisibility(View.VISIBLE); 
				holder.trophyImg.setVisibility(View.GONE); 
				holder.albumsImg.setVisibility(View.GONE); 
				holder.profileImg.setVisibility(View.GONE);
				
				holder.anchorImg.setOnClickListener(this);
				holder.tidesImage.setOnClickListener(this); 
				holder.saveLocImg.setOnClickListener(this); 
				holder.weatherImage.setOnClickListener(this); 
				holder.messageImg.setOnClickListener(this);
				holder.distanceImage.setOnClickListener(this);
				
				//tag the buttons with current position
				holder.anchorImg.setTag(position); 
				holder.tidesImage.setTag(position); 
				holder.saveLocImg.setTag(position); 
				holder.weatherImage.setTag(position); 
				holder.messageImg.setTag(position);
				holder.distanceImage.setTag(position);
			
			}else if(friendStatus.equals("0")){
				// Statuses "0" and "3" only get a status icon; no button listeners or tags are
				// set, since their rows open a profile instead of a tray.
				holder.userStatusImg.setImageResource(R.drawable.ic_map_user_nonfriend); 
			}else if(friendStatus.equals("3")){
				holder.userStatusImg.setImageResource(R.drawable.ic_map_user_subscriber); 
			}
				
			
			view.setTag(holder);
			
		} else {
			// A reused view still carries the old row's position on its buttons, so every button
			// is re-tagged here; otherwise `onClick` would act on the wrong user.
			holder = (ParentViewHolder) view.getTag(); //grab the view holder
			//recycled row: re-tag the buttons with the current position
			for (ImageView button : new ImageView[] { holder.anchorImg, holder.profileImg, holder.saveLocImg,
					holder.albumsImg, holder.messageImg, holder.trophyImg, holder.tidesImage, holder.weatherImage,
					holder.distanceImage })
				button.setTag(position);
		}
		
		// Text and tray state are set on every call, because a recycled view still shows whatever
		// row it last held.
		holder.userName.setText(usersList.get(position).uname);
		holder.userStatus.setText(usersList.get(position).profilestatus);
		//check if child view should be opened initially or not
		if(position != lastOpenedPosition){
			//not opening by default, so set the visibility to gone
			holder.childContainer.setVisibility(View.GONE);
		}else{
			// The row being drawn is the open one, so the field is pointed at this view; the view
			// that held it before may since have been recycled for another position.
			holder.childContainer.setVisibility(View.VISIBLE);
			lastOpenedChild = holder.childContainer;
		}
			
		final LinearLayout currentChild = holder.childContainer;
		holder.parentContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: the tray at row 3 is open and the user clicks friend row 5. Row 5
				// slides in, row 3 slides out, and `lastOpenedPosition` becomes 5. Clicking row 5
				// again slides it out and resets the state to -1 and null.
				if(friendStatus.equals("1") || friendStatus.equals("2")){
					
					if(currentChild.getVisibility() == View.GONE){
						currentChild.setVisibility(View.VISIBLE);
						UtilityFunctions.slideInRight(currentChild, null);
		
						// Skipped when the tray was already `currentChild`, so one view is not
						// slid in and out at once.
						if(lastOpenedChild != null && lastOpenedChild != currentChild) UtilityFunctions.slideOutRight(lastOpenedChild, null);
						lastOpenedPosition = position;
						lastOpenedChild = currentChild;
					}else{
						UtilityFunctions.slideOutRight(currentChild, null);
						lastOpenedPosition = -1;
						lastOpenedChild = null;
					}
				}else{
					// Rows without a tray close any open one, then open the profile with the
					// user's uid and status.
					if(lastOpenedChild != null) UtilityFunctions.slideOutRight(lastOpenedChild, null);
					lastOpenedPosition = -1;
					lastOpenedChild = null;
					Fragment frag = new FriendNonFriendProfileFragment();
					Bundle b = new Bundle();
					b.putString("uid", usersList.get(position).uid);
					b.putString("status", usersList.get(position).friendStatus);
					frag.setArguments(b);
					switchFragment(frag);
				}
			}
		});
		
		//display the image
		imageLoader.displayImage(usersList.get(position).thumbnail, holder.userImg, options);
		return view;
	}

	@Override
	public void onClick(View v) {
		
		// The tag holds the row position set in `getView`; `toString` then `parseInt` recovers it
		// as an int.
		int position = Integer.parseInt(v.getTag().toString());
		MapUser data = usersList.get(position);
		
		switch(v.getId()){
		
			case R.id.usersOnMapAnchor:
				    // The activity must be a `NorrinoMainActivity`, and the fragment in the
				    // content container must implement `FragmentInterface`, or the cast throws
				    // `ClassCastException`. If the container is empty, nothing happens.
				    NorrinoMainActivity ra = (NorrinoMainActivity)activity;
					Fragment f = ra.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
					if (f != null) {
						fragmentInterface = (FragmentInterface) f;
						// `lat` and `lon` are strings; `parseDouble` throws
						// `NumberFormatException` if either is not numeric.
						fragmentInterface.Updatemap(Double.parseDouble(usersList.get(position).lat),
								Double.parseDouble(usersList.get(position).lon));
					}
				break;
				
			case R.id.usersOnMapProfile:
				
				Fragment frag = new FriendNonFriendProfileFragment();
				Bundle b = new Bundle();
				b.putString("uid", data.uid);
				b.putString("status", data.friendStatus);
				frag.setArguments(b);
				switchFragment(frag);					
				break;
				
			case R.id.usersOnMapAlbums: 
				
				frag = new FriendNonFriendProfileFragment();
				b = new Bundle();
				b.putString("uid", data.uid);
				b.putString("status", data.friendStatus);
				// Same target and arguments as the profile button, plus `type` 1; the trophy
				// button passes 2.
				b.putInt("type", 1);
				
				frag.setArguments(b);
				switchFragment(frag);					
				break;
				
			case R.id.usersOnMapSaveLoc: 
				
				b = new Bundle();
				b.putString("uid", data.uid);
				Fragment saveLocFrag = new SavedGPRSLocationFragment();
				saveLocFrag.setArguments(b);
				switchFragment(saveLocFrag);
				
				break;
				
			case R.id.usersOnMapMessage: 
						
				b = new Bundle();
				b.putString("where", "compose");
				// The recipient uid is added only for friends (status "1"); for other users the
				// compose screen gets only `where`.
				if(data.friendStatus.equalsIgnoreCase("1")) b.putString("uid", data.uid);
				ComposeMessageFragment cmf = new ComposeMessageFragment();
				cmf.setArguments(b);
				switchFragment(cmf);
				
				break;
				
			case R.id.usersOnMapTrophy:
						
				frag = new FriendNonFriendProfileFragment();
				b = new Bundle();
				b.putString("uid", data.uid);
				b.putString("status", data.friendStatus);
				b.putInt("type", 2);
				frag.setArguments(b);
				switchFragment(frag);					
				break;
				
			case R.id.usersOnMapDistance:
							
				DistanceToolFragment distanceFragment = new DistanceToolFragment();
				switchFragment(distanceFragment);
				
				break;
				
			case R.id.usersOnMapTides:
							
				enablePopupView("Check Tides", "Out tides section is under construction, coming very soon a very easy to use tide  check and info from favourite locations.",R.drawable.ic_tidealert_white);
				
				break;
				
			case R.id.usersOnMapWeather:
					
				enablePopupView("Check Weather", "Our weather section is nearly done, we are working really hard to bring you the ultimate weather features",R.drawable.ic_weatheralert_white);
				
				break;
		}

	}
	
	/**
	 * Replaces the main content through the host activity, using the fragment's class name as the
	 * tag; `activity` must be a `NorrinoMainActivity`.
	 */
	private void switchFragment(Fragment fragment){
		NorrinoMainActivity ra = (NorrinoMainActivity)activity;
		ra.switchContent(fragment, true, false, fragment.getClass().getName());
	}

	@Override
	public int getCount() {
		// Reports zero rows before `setData` is first called, while `usersList` is still null.
		return usersList == null ? 0 : usersList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		// Turns status "0" to "3" into view types 0 to 3, which must stay below
		// `getViewTypeCount`. Any other or non-numeric status throws here.
		return Integer.parseInt(usersList.get(position).friendStatus );
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Clears the open-tray state because the old positions refer to the previous list, then
	 * redraws.
	 */
	public void setData(ArrayList<MapUser> usersList) {
		this.usersList = usersList;
		lastOpenedChild = null;
		lastOpenedPosition = -1;
		notifyDataSetChanged();
	}
	
	/**
	 * Builds a new `CustomAlertDialog` on each call and keeps it in `dialog`, replacing the
	 * previous reference.
	 */
	private void enablePopupView(String titleStr, String descriptionStr, int drawable) {
		dialog = new CustomAlertDialog(activity, 0);
		dialog.setIcon(drawable);
		dialog.setText(descriptionStr);
		dialog.setTitle(titleStr);
		dialog.showDialog();
	}
	
	/**
	 * Caches the views looked up once at inflation, so recycled rows avoid repeated `findViewById`
	 * calls and keep their button setup.
	 */
	class ParentViewHolder {
		RelativeLayout parentContainer;
		LinearLayout childContainer;
		ImageView userImg;
		TextView userName;
		TextView userStatus;
		ImageView userStatusImg;
		ImageView saveLocImg;
		ImageView profileImg;
		ImageView albumsImg;
		ImageView anchorImg;
		ImageView messageImg;
		ImageView trophyImg;
		ImageView tidesImage;
		ImageView distanceImage;
		ImageView weatherImage;
		
	}
	
}
