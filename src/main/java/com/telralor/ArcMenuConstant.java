package com.telralor;

public class ArcMenuConstant {

	/**
	 * Menu Type USER
	 */
	public static final int USER = 101;
	
	/**
	 * Menu Type Friend
	 */
	public static final int FRIEND = 102;
	
	
	/**
	 * Menu Type Non Friend
	 */
	public static final int NON_FRIEND = 103;
	
	/**
	 * Menu Type Quick Launch
	 */
	public static final int QUICK_LAUNCH = 104;
	
}
