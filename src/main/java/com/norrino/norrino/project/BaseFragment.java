/*
 * Base fragment that passes navigation, loader and alert requests on to its host activity. Most
 * helpers first check that the activity is attached and is a NorrinoMainActivity, and do nothing
 * otherwise. The loader helpers also accept a PublicFeed host. Once the activity is created, the
 * fragment registers itself as the host's OnBaseActivityListener so the activity can call back
 * into it. Logout wipes local state in sequence: push registration, the pending-post service,
 * preferences, database tables, in-memory feed data, the cached user file and notifications. It
 * then relaunches PublicFeed and finishes the current activity.
 */
package com.norrino.norrino.project;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.norrino.norrino.PublicFeed;
import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedsGlobalDataNew;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.database.DatabaseHelper;
import com.norrino.norrino.network.SendPendingPosts;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;

import java.io.File;

public class BaseFragment extends Fragment implements NorrinoMainActivity.OnBaseActivityListener,NorrinoConstants{

	/**
	 * Returns false here; subclasses override it to give the host activity a different answer.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Works only while the fragment's view exists, because getView() returns null before
	 * onCreateView and after onDestroyView.
	 */
	public View findView(int id){
		return getView().findViewById(id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registration happens only for a NorrinoMainActivity host, so fragments shown in other
		// activities receive no callbacks.
		if(getActivity() instanceof NorrinoMainActivity){
			((NorrinoMainActivity)(getActivity())).setOnBaseActivityListener(this);
		}
	}

	/**
	 * Empty callbacks from OnBaseActivityListener that subclasses may override.
	 */
	public void OnMenuOpen() {
	}
	public void onMenuClose() {
	}

	public void switchFragment(Fragment fragment, boolean addToBackStack, String tag){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				main.switchContent(fragment, addToBackStack, false, tag);
			}
		}
	}

	public void removeFragment(){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				main.popBackStack();
			}
		}
	}

	/**
	 * Commits the show on this fragment's own FragmentManager, which is the host's manager for a
	 * fragment added directly to the activity.
	 */
	public void show(Fragment fragment){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){

				getFragmentManager().beginTransaction()
				.show(fragment).commit();
			}
		}
	}

	/**
	 * Unlike the alert helpers, this helper also serves a PublicFeed host, which runs its own
	 * loader.
	 */
	public void startLoader(){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				main.mLoader.startLoader();
			}else if(getActivity() instanceof PublicFeed){
				PublicFeed publicFeed = ((PublicFeed)(getActivity()));
				publicFeed.startLoader();
			}

		}
	}

	public void stopLoader(){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				main.mLoader.stopLoader();
			}else if(getActivity() instanceof PublicFeed){
				PublicFeed publicFeed = ((PublicFeed)(getActivity()));
				publicFeed.stopLoader();
			}
		}
	}

	/**
	 * Casts without a type check, so the host must be a NorrinoMainActivity here or the cast
	 * throws ClassCastException; the same applies to onLocatorClick.
	 */
	public void clearBackStack(int frameId){
		((NorrinoMainActivity)(getActivity())).clearBackStack(frameId);
	}

	public void onLocatorClick(){
		((NorrinoMainActivity)(getActivity())).onLocatorClick();
	}

	/**
	 * Reports false whenever the fragment is detached or hosted by anything other than
	 * NorrinoMainActivity, including PublicFeed.
	 */
	public boolean isLoaderRunning(){
		boolean running = false;
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				running = main.mLoader.isLoaderRunning();
			}
		}
		return running;
	}

	public void showNorrinoAlert(String text){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				main.showNorrinoAlert(text);
			}
		}
	}
	public void showNetworkAlert(String text){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				main.showNetworkAlert(text);
			}
		}
	}

	public void showNetworkAlert(String text, boolean popFragment){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				// popFragment picks the host method: showNetworkAlertAndPop when true, plain
				// showNetworkAlert when false.
				if(popFragment){
					main.showNetworkAlertAndPop(text);
				}else{
					main.showNetworkAlert(text);
				}
			}
		}
	}

	public void showNorrinoAlert(String message, String title, int icon, boolean setCancelable, boolean onOkPop){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				main.showNorrinoAlert(message, title, icon, setCancelable, onOkPop);
			}
		}
	}

	/**
	 * Normalises server values where a missing field may arrive as the literal text "null", in any
	 * case: null → "", "NULL" → "", "abc" → "abc".
	 */
	public String checkNullString(String string){
		if(string == null || string.equalsIgnoreCase("null"))
			return "";
		else
			return string;
	}
	public void setQuickLaunchVisibility(int visibility){
		if(getActivity() != null){
			if(getActivity() instanceof NorrinoMainActivity){
				NorrinoMainActivity main = ((NorrinoMainActivity)(getActivity()));
				main.setQuickLaunchVisibility(visibility);
			}
		}
	}

	/**
	 * Needs an attached activity, since every step calls getActivity() directly.
	 */
	public void clearDataOnLogOut(){
		GCMRegistrar.unregister(getActivity());
		getActivity().stopService(new Intent(getActivity(),SendPendingPosts.class));
		MovtonPreferences.getPreferenceInstance(getActivity()).deleteAll();
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		dbHelper.deleteAllTables();
		FeedsGlobalDataNew.getInstance().removeData();
		// Removes the "User" file under the app's private files directory if it is present.
		File cacheFile = new File(getActivity().getFilesDir(), "User");
		if(cacheFile.exists())
			cacheFile.delete();
		NotificationManager notifManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancelAll();
		// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing PublicFeed in the task;
		// finish() then closes the current activity as well.
		Intent i = new Intent(getActivity(), PublicFeed.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(i);
		getActivity().finish();
	}

	public void showAccountDisabledDialog(){
		final CustomAlertDialog dialog = new CustomAlertDialog(getActivity(), 1);
		// The dialog cannot be cancelled, so the user has to press one of its buttons.
		dialog.setCancelable(false);
		dialog.setTitle("Oops..");
		dialog.setText(getResources().getString(R.string.msg_admin_disabled_account));
		dialog.setCancelText(getResources().getString(R.string.dismiss));
		dialog.setListener(new CustomListener() {

			@Override
			public void onOk(View view) {
				dialog.dismissDialog();
			}

			@Override
			public void onCancel(View view) {
				// Only the cancel button, labelled with the dismiss string, logs the user out; the
				// OK button just closes the dialog.
				dialog.dismissDialog();
				clearDataOnLogOut();

			}
		});
		dialog.showDialog();
	}
}
