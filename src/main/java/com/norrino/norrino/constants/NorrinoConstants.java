/*
 * Being an interface, every field here is implicitly public, static and final, and classes such as
 * VerifyForgotPasswordCodeFragment implement it to use these names unqualified. The enums name
 * kinds of feed items, grids and photo states. ERROR_CODES maps a code string, either a number or
 * a fixed server text, to the message shown for it. smileyCodeMap pairs each smiley drawable with
 * its text code.
 */
package com.norrino.norrino.constants;

import java.util.HashMap;
import java.util.Map;

import com.norrino.norrino.R;
import com.norrino.norrino.likecomment.SmileyGridAdapter;

/**
 * Constants shared by the screens: feed item kinds, grid kinds, photo states,
 * the texts for the error codes of the app and its backend, and the smileys
 * that can be picked (the codes are the patterns of CustomSmileys).
 */
public interface NorrinoConstants {

	/**
	 * Declared inside an interface, these enums are implicitly public and static.
	 */
	enum FeedsType {
		STATUS_UPDATE, ADDED_FRIENDS, ADDED_TROPHY, ANCHOR_DROPPED, PROFILE_PIC_UPDATE, SAVED_LOCATION, WALL_POST, PHOTO_ADDED, CATCH
	}

	enum GridType {
		ALBUM, PHOTOS
	}

	enum PhotoUploadingState {
		NOT_STARTED, SUCCESS
	}

	enum PhotoEditState {
		NOT_UPDATED, UPDATED, DELETED
	}

	/**
	 * An anonymous HashMap subclass filled by an instance initializer. The field is final, but the
	 * map is not made unmodifiable, so entries can still be put or removed at runtime. get returns
	 * null for a code with no entry, so callers need their own fallback text.
	 */
	Map<String, String> ERROR_CODES = new HashMap<String, String>() {
		{
			// VerifyForgotPasswordCodeFragment's handler passes this key when a request fails.
			put("9001", "Unable to connect to the server. Please check your network connection and try again.");
			// Judging by their texts, 100001 to 100007 cover sign-in, sign-up and the reset flow,
			// 100020 to 100022 cover the account and pictures, and 100040 onward cover items.
			put("100001", "Invalid username or password.");
			put("100002", "This username is already taken.");
			put("100003", "This email is already registered.");
			put("100004", "No account found with this email.");
			put("100005", "Invalid verification code.");
			put("100006", "Please verify the code sent to your email before setting a new password.");
			put("100007", "Your session has expired. Please sign in again.");
			put("100020", "The old password is wrong.");
			put("100021", "No picture was sent.");
			put("100022", "No such user.");
			put("100040", "This item no longer exists.");
			put("100041", "This has already been done.");
			// These two keys are whole texts, not numbers, so a lookup matches only if case and
			// spaces are exactly the same.
			put("No trophies", "You have no trophies yet.");
			put("Location is not Available", "Your location is not available yet. Please try again in a moment.");
		}
	};

	/**
	 * The array reference is final, but its slots are not. The 42 entries keep this order wherever
	 * the array is read in order. The codes are all distinct, so each code maps back to one
	 * drawable.
	 */
	SmileyGridAdapter.GridItem[] smileyCodeMap = {
			new SmileyGridAdapter.GridItem(R.drawable.ic_happy_small, ":)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_sad_small, ":("),
			new SmileyGridAdapter.GridItem(R.drawable.ic_wink_small, ";)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_smile_small, ":D"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_rofl_small, "rofl"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_question_mark_small, "(dir)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_tougout_small, ":P"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_wtf_small, "(wtf)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_lol_small, "lol"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_sun_small, "(sun)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_cloud_with_lighting_small, "(lightning)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_raining_small, "(raining)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_offensive_language_small, "(fark)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_blank_face_small, "(:l)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_pfft_small, "(pfft)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_thumbs_up_small, "(y)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_thumbs_down_small, "(n)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_snorkel_small, "(snorkel)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_squid_small, "(squid)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_shark_small, "(shark)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_puffer_fish_small, "(puffer)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_octopus_small, "(octopus)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_prawn_small, "(prawn)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_abalone_small, "(abalone)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_crayfish_small, "(crayfish)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_shaark_small, "(mako)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_snapper_small, "(cod)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_flat_head_fish_small, "(catfish)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_crab_small, "(crab)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_fish_small, "(fish)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_marlin_small, "(marlin)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_eagleray_small, "(eagleray)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_stingray_small, "(stingray)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_pirate_flag_small, "(pflag)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_scalope_small, "(shell)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_flippers_small, "(flippers)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_beer_small, "(beer)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_cool_small, "(cool)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_devil_small, "(devil)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_gummy_shark_small, "(gummy)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_norrino_small, "(norrino)"),
			new SmileyGridAdapter.GridItem(R.drawable.ic_banjo_shark_small, "(banjo)")
	};
}
