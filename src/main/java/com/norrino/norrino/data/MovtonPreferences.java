/*
 * Wraps one private SharedPreferences file with typed save, read and delete methods for location,
 * address, token, friend-list timestamp and accept flags. A single shared instance holds one
 * Editor that every writer reuses, and each writer commits synchronously before returning.
 */
package com.norrino.norrino.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrino.norrino.constants.NorrinoConstants;

public class MovtonPreferences implements NorrinoConstants{

	public static MovtonPreferences instance;
	
	private SharedPreferences preference;
	private SharedPreferences.Editor editor;
	
	private MovtonPreferences(Context appContext){
		preference = appContext.getSharedPreferences("MOVTON_PREF", Context.MODE_PRIVATE);
		editor = preference.edit();
	}
	
	public static MovtonPreferences getPreferenceInstance(Context appContext){
		
		if(instance == null){
			// Storing the application context rather than the caller's context keeps the
			// long-lived singleton from holding an Activity.
			instance = new MovtonPreferences(appContext.getApplicationContext());
			return instance;
		}
		else
			return instance;
	}
	
	
	/**
	 * Coordinates are stored as strings via String.valueOf and read back with Double.parseDouble.
	 */
	public void setUserCurrentLocation(double lat, double lon){
		String slat = String.valueOf(lat);
		String slon = String.valueOf(lon);
		editor.putString("lat", slat);
		editor.putString("lon", slon);
		editor.commit();
	}
	
	public double[] getuserCurrentLocation(){
		double[] latlon = new double[2];
		
		// The literal "null" marks a missing key; if either coordinate is absent the method
		// returns null instead of an array, so saving only "lat" still yields null.
		String latS = preference.getString("lat", "null");
		String lonS = preference.getString("lon", "null");
		
		if(latS.equals("null") || lonS.equals("null"))
			latlon = null;
		else {
			latlon[0] = Double.parseDouble(latS);
			latlon[1] = Double.parseDouble(lonS);
		}
		
		return latlon;
	}
	
	public void deleteUserCurrentLocation(){
		editor.remove("lat");
		editor.remove("lon");
		editor.commit();
	}
	
	public void setUserCurrentAddress(String address){
		editor.putString("address", address).commit();
	}
	
	public String getUserCurrentAddress(){
		return preference.getString("address", "");
	}
	
	public void deleteUserCurrentAddress(){
		editor.remove("address").commit();
	}
	
	public void setFriendListTimeStamp(String timestamp){
		editor.putString("frndListTimestamp", timestamp);
		editor.commit();
	}
	
	public String getFriendListTimeStamp(){
		// Returns "0" when no timestamp has been saved.
		String timestamp= preference.getString("frndListTimestamp", "0");
		return timestamp;
	}
	
	public void saveToken(String token){
		
		editor.putString("token", token);
		editor.commit();
	}
	
	public String getToken(){
		// Returns null when no token has been saved or after deleteToken.
		String token = preference.getString("token", null);
		return token;
	}
	
	public void deleteToken(){
		
		editor.remove("token");
		editor.commit();
	}
	
	/**
	 * These accept flags are only ever written as true; false comes only from the default, before
	 * any save or after deleteAll.
	 */
	public void saveMapStatus(){
		editor.putBoolean("mapStatus", true);
		editor.commit();
	}
	
	public boolean isMapStatusAccepted(){
		return preference.getBoolean("mapStatus", false);
	}
	
	public void saveProfileStatus(){
		editor.putBoolean("profileshowstatus", true);
		editor.commit();
	}
	
	public boolean isProfileStatusAccepted(){
		return preference.getBoolean("profileshowstatus", false);
	}
	
	public void saveFeedStatus(){
		editor.putBoolean("feedStatus", true);
		editor.commit();
	}
	
	public boolean isFeedStatusAccepted(){
		return preference.getBoolean("feedStatus", false);
	}
	
	public void saveSignUp2Status(){
		editor.putBoolean("signUp2Status", true);
		editor.commit();
	}
	public boolean isSignUp2StatusAccepted(){
		return preference.getBoolean("signUp2Status", false);
	}
	
	/**
	 * Clears every key in the file, including the token, location and all flags.
	 */
	public void deleteAll(){
		
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Both privacy flags default to false when unset.
	 */
	public void setShowPrivacyFriends(boolean show){
		editor.putBoolean("privacychangedfriends", show);
		editor.commit();
	}
	
	public void setShowPrivacyPrivate(boolean show){
		editor.putBoolean("privacychangedprivate", show);
		editor.commit();
	}
	
	public boolean showPrivacyFriends(){
		return preference.getBoolean("privacychangedfriends", false);
	}
	
	public boolean showPrivacyPrivate(){
		return preference.getBoolean("privacychangedprivate", false);
	}

}
