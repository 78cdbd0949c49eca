/*
 * Callback for a menu switch; isOpen gives the new state.
 */
package com.telralor;

public interface ArcMenuSwitchListener {

	public void onSwitch(boolean isOpen);
}
