/*
 * Shows a splash screen and, if a login token is stored, parses profile data from a local file in
 * the background before moving to the next screen. Two flags control the handoff. animationEnded
 * is set when the two-second logo fade finishes, and taskEnded is set when parsing reports back
 * through the handler or a listener callback. Whichever of the two arrives second calls
 * startAcitivity. The icon and text animations are for display only.
 */
package com.norrino.norrino;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedsGlobalDataNew;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.interfaces.TaskResponseListener;
import com.norrino.norrino.parser.FeedParser;
import com.norrino.norrino.parser.JsonTag;
import com.norrino.norrino.parser.WholeJsonParser;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.UtilityFunctions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The first activity displayed.
 * 
 */
public class SplashActivity extends Activity implements TaskResponseListener,NorrinoConstants{

	/**
	 * Set only when the logo fade ends, so the parse callbacks start the next screen only if the
	 * fade has already finished.
	 */
	private boolean animationEnded = false;
	private ImageView icon,text;
	/**
	 * True once parsing reports back, or from the start when there is no token, so the fade end
	 * waits for the slower of the two events.
	 */
	private boolean taskEnded = false;
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// An empty registration id means the device has not yet registered for push messages, so
		// registration is requested before the layout loads.
		String regId_2 = GCMRegistrar.getRegistrationId(this);
		if (TextUtils.isEmpty(regId_2)) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}			
		setContentView(R.layout.splah_screen);
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getApplicationContext());
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.half_fade_in);
		fadeIn.setDuration(2000);
		LinearLayout logo = (LinearLayout) findViewById(R.id.splash);
		icon = (ImageView) findViewById(R.id.norrino);
		text = (ImageView)findViewById(R.id.text);
		
		logo.startAnimation(fadeIn);
		final String token = pref.getToken();
		// Only a non-empty token starts the profile parse; the tags name the JSON fields
		// WholeJsonParser reads from the saved file contents.
		if(!TextUtils.isEmpty(token)){			
			ArrayList<String> profileTags = new ArrayList<String>();
			
			profileTags.add("email");
			profileTags.add("userpic");
			profileTags.add("username");
			profileTags.add("fname");
			profileTags.add("lname");
			profileTags.add("gender");
			profileTags.add("bday");
			profileTags.add("bragpic");
			profileTags.add("coverpic");
			profileTags.add("status");
			profileTags.add("messagecount");
			profileTags.add("subscribercount");
			profileTags.add("friendcount");
			profileTags.add("friendrequestcount");
			profileTags.add("notificationcount");
			profileTags.add("fav_color");
			profileTags.add("fav_brands");
			profileTags.add("fav_fish");
			profileTags.add("fav_call");
			profileTags.add("radar");
			profileTags.add("radius");
			profileTags.add("24hrinvisible");
			profileTags.add("uid");
			profileTags.add("magazene_status");
			profileTags.add("about_me");
			profileTags.add("userpic");
			profileTags.add("userpic_big");
			
			
			JsonTag jsTag = new JsonTag(profileTags,
					        null);
			wholeJsonParser = new WholeJsonParser(this, jsTag, new IncomingHandler(this));
			wholeJsonParser.execute(UtilityFunctions.getDataFromFile(this));
			
			
			
		}else{
			// With nothing to load, the fade end alone decides where to go.
			taskEnded=true;
		}
		final Animation anim = AnimationUtils.loadAnimation(this,R.anim.reverse_translate_rotate);
		icon.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				text.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				text.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(SplashActivity.this,R.anim.fade_in);
				anim.setDuration(800);
				text.startAnimation(anim);
			}
		});
		
		
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				animationEnded = true;
				
				// A non-null token waits for taskEnded, and a null token goes straight to the
				// public feed; an empty but non-null token already has taskEnded true, so it takes
				// the first branch.
				if(token!=null && taskEnded){
					startAcitivity();
				}else if(token==null){
					startActivity(new Intent(SplashActivity.this,PublicFeed.class));
					finish();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
	}
	
	
	WholeJsonParser wholeJsonParser;
	
	
	 /**
	  * Reached through IncomingHandler on the main thread and mirrors the fade-end check, so the
	  * later of the two events is the one that navigates.
	  */
	 public void handleMessage(Message msg) {
		taskEnded = true;
		if(animationEnded){
			startAcitivity();
		}
	}
	
	/* Parser code.*/
	@Override
	public void taskSuccess(int requestId, Bundle response) {
		// Request 2 passes its data on to FeedParser under id 0, so only request 0 marks loading
		// as done; other ids are ignored.
		if(requestId == 2){
			new FeedParser(this  , 0, FeedsGlobalDataNew.getInstance()).execute(response.getString("data"));
		}
		else if(requestId == 0){	
			taskEnded = true;
			if(animationEnded){
				startAcitivity();
			}
		}
	}

	@Override
	public void taskFailed(int requestId, Bundle errorCodes) {
		// A failure still ends the wait, so a parse error lets the splash move on.
		taskEnded = true;
		if(animationEnded){
			startAcitivity();
		}
	}

	@Override
	public void taskSpecial(int requestId, Bundle errorCodes) {
		taskEnded = true;
		if(animationEnded){
			startAcitivity();
		}
	}
	
	/**
	 * Sends users whose second sign-up step is not accepted to SignUp2 and everyone else to
	 * NorrinoMainActivity, then finishes so Back does not return to the splash.
	 */
	public void startAcitivity(){
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getApplicationContext());
		Intent intent;
		if(!pref.isSignUp2StatusAccepted()){
			intent = new Intent(this,SignUp2.class);
			startActivity(intent);
		}else{
			intent = new Intent(this,NorrinoMainActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * Holds the activity weakly so a pending message cannot keep a finished splash in memory; a
	 * message arriving after collection is dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<SplashActivity> mActivity;

		IncomingHandler(SplashActivity activity) {
			mActivity = new WeakReference<SplashActivity>(activity);
		}

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			SplashActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}

	}
}
