/*
 * Base fragment for screens hosted by LoginActivity, the login-side counterpart of BaseFragment.
 * Every helper checks that the activity is attached and is a LoginActivity before forwarding a
 * navigation, loader or alert request to it. When either check fails, the helper does nothing, or
 * in the case of isLoaderRunning returns false. Replacing the content goes through
 * LoginActivity.switchContent, whereas popping and showing use this fragment's FragmentManager
 * directly.
 */
package com.norrino.norrino.project;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class LoginBaseFragment extends Fragment {

	/**
	 * Delegates to the host so that the host's mContent field is updated along with the
	 * transaction.
	 */
	public void switchFragment(Fragment fragment, boolean addToBackStack, String tag){
		if(getActivity() != null){
			if(getActivity() instanceof LoginActivity){
				LoginActivity login = ((LoginActivity)(getActivity()));
				login.switchContent(fragment, addToBackStack, tag);
			}
		}
	}

	/**
	 * Pops the top entry of the back stack.
	 */
	public void removeFragment(Fragment fragment){
		if(getActivity() != null){
			if(getActivity() instanceof LoginActivity){
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
			}
		}
	}

	public void show(Fragment fragment){
		if(getActivity() != null){
			if(getActivity() instanceof LoginActivity){
				getFragmentManager().beginTransaction().show(fragment).commit();
			}
		}
	}

	public void startLoader(){
		if(getActivity() != null){
			if(getActivity() instanceof LoginActivity){
				LoginActivity main = ((LoginActivity)(getActivity()));
				main.startLoader();
			}
		}
	}

	public void stopLoader(){
		if(getActivity() != null){
			if(getActivity() instanceof LoginActivity){
				LoginActivity main = ((LoginActivity)(getActivity()));
				main.stopLoader();
			}
		}
	}

	/**
	 * Returns false whenever the fragment is detached or its host is not a LoginActivity.
	 */
	public boolean isLoaderRunning(){
		boolean running = false;
		if(getActivity() != null){
			if(getActivity() instanceof LoginActivity){
				LoginActivity main = ((LoginActivity)(getActivity()));
				running = main.isLoaderRunning();
			}
		}
		return running;
	}

	public void showNorrinoAlert(String text){
		if(getActivity() != null){
			if(getActivity() instanceof LoginActivity){
				LoginActivity main = ((LoginActivity)(getActivity()));
				main.showNorrinoAlert(text);
			}
		}
	}
	public void showNetworkAlert(String text){
		if(getActivity() != null){
			if(getActivity() instanceof LoginActivity){
				LoginActivity main = ((LoginActivity)(getActivity()));
				main.showNetworkAlert(text);
			}
		}
	}
	/**
	 * Same normalisation as in BaseFragment: null or any-case "null" becomes "", and every other
	 * value is returned unchanged.
	 */
	public String checkNullString(String string){
		if(string == null || string.equalsIgnoreCase("null"))
			return "";
		else
			return string;
	}
}
