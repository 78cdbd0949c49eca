/*
 * Shows app settings: two rows open the notification and feed-radius screens, and an image toggles
 * the magazine flag. The flag starts from the "magazene_status" entry of the ParsedData singleton
 * and is flipped locally on each tap. updateMagazine then sends it with the saved token, and
 * handler writes the server's returned status back into ParsedData only when the reply confirms
 * the update. isPopped, set via the back-stack interface, keeps onActivityCreated from rebinding
 * views on return.
 */
package com.norrino.norrino.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsFragment extends BaseFragment implements NorrinoConstants,View.OnClickListener,MenuItemsFragment.BackStackInterface{
	
	private RelativeLayout notification;
	private RelativeLayout radius;
	private ImageView magazine;
	private ParsedData data;
	/**
	 * Held as "0" or "1" only; this is the value sent in the "magazene" part.
	 */
	private String magazineStatus;
	PostNetworkRequest postNetworkRequest;
	private boolean isPopped=false;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		data=ParsedData.getInstance();
		
	}
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		
		//Set the xml view
		View root=inflater.inflate(R.layout.app_settings, container, false);
		return root;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		if(!isPopped){
			bindMyViews();
			initializeMyViews();
		}
		
	}
	
	private void initializeMyViews() {
		
		magazine.setOnClickListener(this);
		notification.setOnClickListener(this);
		radius.setOnClickListener(this);
		data=ParsedData.getInstance();
		magazineStatus=data.getStringData("magazene_status");
		// Any stored value other than "0" is treated as on, so for example "2" shows ic_yes and
		// becomes "1".
		if(magazineStatus.contentEquals("0")){
			magazine.setImageResource(R.drawable.ic_no);
			magazineStatus="0";
		}else{
			magazine.setImageResource(R.drawable.ic_yes);
			magazineStatus="1";
		}
		
	}
	
	private void bindMyViews() {
		
		notification=(RelativeLayout)getView().findViewById(R.id.notification_settings);
		radius=(RelativeLayout)getView().findViewById(R.id.feed_radius);
		magazine=(ImageView)getView().findViewById(R.id.magazine_status);
		
	}

	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.notification_settings:
			switchFragment(new NotificationSettingsFragment(),true, NotificationSettingsFragment.class.getName());
			break;
		case R.id.feed_radius:
			switchFragment(new FeedRadiusFragment(),true, FeedRadiusFragment.class.getName());
			break;
		case R.id.magazine_status:
			// Icon and field flip before the request goes out. A failed or rejected reply does not
			// flip them back, and ParsedData keeps its old value.
			if(magazineStatus.contentEquals("0")){
				magazine.setImageResource(R.drawable.ic_yes);
				magazineStatus="1";
			}else{
				magazine.setImageResource(R.drawable.ic_no);
				magazineStatus="0";
			}
			updateMagazine();
			break;
		default:
			break;
		}
		
		
	}
	
	public void onDestroy() {
		
		super.onDestroy();
		
	}
	
	/**
	 * Builds the form from the token and the current magazineStatus. The loader starts only after
	 * both parts are built, so an encoding failure leaves it off and sends nothing.
	 */
	public void updateMagazine(){
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token",new StringBody(MovtonPreferences.getPreferenceInstance(getActivity()).getToken()));
			mPartEntity.addPart("magazene",new StringBody(magazineStatus));
			startLoader();
			
			postNetworkRequest=new PostNetworkRequest("https://api.example/norrino/updatemagazenestatus.php", mPartEntity, getActivity(), handler);
			postNetworkRequest.execute();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		// stopLoader runs for every message, before arg1 is checked.
		public void handleMessage(android.os.Message msg) {
			
			int result=msg.arg1;
			stopLoader();
			switch(result){
			case 9000:
				
				String response = msg.getData().getString("response");
				JSONObject jsobject=null;
				try {
					jsobject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(jsobject!=null){
					String message=jsobject.optString("message");
					// Any reply whose message is not "updatemagazenestatus" shows its "error"
					// text. Otherwise the response's "status" is stored, so ParsedData follows the
					// server rather than the local toggle.
					if(!message.equals("updatemagazenestatus")){
						message=jsobject.optString("error");
						showNetworkAlert(message);
					}else{
						if(message.equals("updatemagazenestatus")){
							
						data.insertStringData("magazene_status", jsobject.optString("status"));
							
					 }
				 }
				}
				break;
				
			case 9001:
				
				showNetworkAlert("9001");
				break;
			default: break;	
			}
			
		}
	};

	@Override
	public void onDestroyView() {
	
		// Cancels the last magazine request, if one was made, whether or not it is still running.
		if(postNetworkRequest!=null){
			postNetworkRequest.cancel(true);
		}
		super.onDestroyView();
	}
	
	/**
	 * Marks the instance popped so onActivityCreated skips rebinding; nothing in this class clears
	 * the flag again.
	 */
	public void fragmentPoppped() { 
		isPopped=true;
	}
	
}
