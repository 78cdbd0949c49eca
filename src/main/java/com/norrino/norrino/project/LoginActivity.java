/*
 * Login screen that places either the sign-in or the sign-up fragment in one container, picked
 * from the "loginSignUp" intent extra, with sign-in used when the extra is absent. It also owns a
 * full-screen loader animation and a single reusable alert dialog, which LoginBaseFragment
 * subclasses reach through startLoader, stopLoader and the show*Alert methods. Analytics is told
 * when the activity starts and stops, and setMyActivityResult closes the screen with RESULT_OK for
 * whichever activity launched it.
 */
package com.norrino.norrino.project;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norrino.norrino.R;
import com.norrino.norrino.SignInFragment;
import com.norrino.norrino.SignUpFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.SystemBarTintManager;

public class LoginActivity extends FragmentActivity implements View.OnClickListener,NorrinoConstants{
	private FragmentManager fm;
	private Fragment mContent;
	private FrameLayout container;
	private FrameLayout loaderFrame;
	private ImageView loaderImage;
	private AnimationDrawable loaderAnimation;
	private CustomAlertDialog dialog;
	/**
	 * Kept so that initializeMyViews, which runs after onCreate, can tell a fresh launch from a
	 * recreation.
	 */
	Bundle savedInstanceState;
	String where;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintColor(getResources().getColor(R.color.default_norrino_red));
		where = getIntent().getStringExtra("loginSignUp");
		fm = getSupportFragmentManager();
		this.savedInstanceState = savedInstanceState;
		// Views must be bound before initializeMyViews runs and before any loader call, because
		// the loader methods use loaderFrame and loaderAnimation without null checks.
		bindMyViews();
		setListeners();
		initializeMyViews();
	}
	private void bindMyViews() {
		container = (FrameLayout) findViewById(R.id.loginContainer);
		loaderImage = (ImageView)findViewById(R.id.norrinoLoaderImage);
		loaderImage.setBackgroundResource(R.drawable.loader_frame_animation);
		// The animation comes from the background that was set on the line above, so those two
		// lines must stay in this order.
		loaderAnimation = (AnimationDrawable) loaderImage.getBackground();
		loaderFrame = (FrameLayout)findViewById(R.id.loaderFrame);
	}

	private void setListeners() {

	}
	private void initializeMyViews(){
		if(where != null){
			if(where.contentEquals("login")){
				mContent = new SignInFragment();
			}else if(where.contentEquals("signUp")){
				mContent = new SignUpFragment();
			}
		}else{
			mContent = new SignInFragment();
		}

	// On recreation the FragmentManager restores the previous fragment on its own, so the initial
	// fragment is added only on a fresh start.
	if(savedInstanceState == null) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.loginContainer, mContent);
		ft.commit();
		// Runs the commit at once so the fragment is attached before onCreate returns.
		fm.executePendingTransactions();
	}
	// One dialog is reused for every alert, so each show call overwrites the title, text and icon
	// left by the previous alert.
	dialog = new CustomAlertDialog(LoginActivity.this, 1);
}
@Override
public void onClick(View v) {

}

public void showNorrinoAlert(String text){
	dialog.setTitle("Message");
	dialog.setText(text);
	dialog.setIcon(R.drawable.ic_norrino_alert);
	dialog.showDialog();
}

public void showNetworkAlert(String text){
	// text is an error code looked up in ERROR_CODES. A code with no entry shows "Unknown Error",
	// and a null code keeps whatever text the dialog showed last.
	if(text != null){
		if(ERROR_CODES.get(text) != null){
			dialog.setText(ERROR_CODES.get(text));
		}else{
			dialog.setText("Unknown Error");
		}
	}
	dialog.setTitle("Server");
	dialog.setIcon(R.drawable.ic_server_error_alert);
	dialog.showDialog();
}


public void switchContent(Fragment fragment, boolean addToBackStack, String tag) {
	mContent = fragment;
	FragmentTransaction ft = fm.beginTransaction();
	ft.replace(R.id.loginContainer, mContent, tag);
	// The back-stack entry has no name, so a later pop can only remove the most recent entry.
	if(addToBackStack)
		ft.addToBackStack(null);
	ft.commit();
	fm.executePendingTransactions();
}

@Override
public void onStart() {
	super.onStart();
	EasyTracker.getInstance(this).activityStart(this);
}

@Override
public void onStop() {
	super.onStop();
	EasyTracker.getInstance(this).activityStop(this);
}

public void startLoader(){
	loaderFrame.setVisibility(View.VISIBLE);
	loaderAnimation.start();
}

public void stopLoader(){
	loaderAnimation.stop();
	loaderFrame.setVisibility(View.GONE);
}

public boolean isLoaderRunning(){
	return loaderAnimation.isRunning();
}

/**
 * Returns RESULT_OK to the activity that launched this screen and closes it.
 */
public void setMyActivityResult(){
	setResult(RESULT_OK);
	finish();
}
}
