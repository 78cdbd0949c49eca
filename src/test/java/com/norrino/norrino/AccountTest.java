/*
 * Drives the account flows end to end through the app's real activities under Robolectric:
 * sign-in, reactivation, two-step sign-up with the walkthrough, password reset, logout,
 * deactivation and profile edits. Most tests first put users on the shared server object, then
 * work the screens by typing into fields and clicking views. Where a reply comes later, the test
 * waits for an alert or a screen change before asserting. Assertions check both the device side
 * (alert text, next activity, saved token) and the server side (user record, session, stored
 * file). The private helpers at the end find the shown login fragment, type into fields, run the
 * started GCM services and open the account settings.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.norrino.backend.User;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.project.LoginActivity;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.settings.AccountSettingsFragment;
import com.norrino.norrino.settings.ChangePasswordUpadteProfileFragment;
import com.norrino.norrino.settings.ProfileFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The account jobs, from the app's start against the backend stand-in. */
public class AccountTest extends AppTestBase {

	@Test
	public void signInLetsARegisteredUserInAndRefusesAWrongPassword() throws Exception {
		// Sign-in is tried here with both the username and the email of the same user.
		registered("ann@example.com", "ann", "secret");
		Activity login = openSignIn();

		// Facebook: the SocialAuth stand-in answers with its error, which the screen passes over
		login.findViewById(R.id.facebook).performClick();
		// The failed social login leaves the sign-in fragment in place and starts no activity.
		assertTrue(loginScreen(login) instanceof SignInFragment);
		assertNull(shadowOf(login).getNextStartedActivity());

		// An empty username is refused on the device before any request, so the alert is read at
		// once without waiting.
		signIn(login, "", "secret");
		assertEquals("Please enter a vaild username.", alertText());
		dismissAlert();

		signIn(login, "ann", "wrong");
		// A wrong password is only refused by the server, so the test waits for the alert, whose
		// text is the app's message for the returned error code.
		waitUntil(() -> alertText() != null);
		assertEquals(NorrinoConstants.ERROR_CODES.get("100001"), alertText());

		// Signing in with the email also works, and the saved token must name the same server user
		// as the username.
		signIn(login, "ann@example.com", "secret");
		Activity main = next(login);
		assertEquals(NorrinoMainActivity.class, main.getClass());
		assertTrue(login.isFinishing());
		assertEquals(server.userByName("ann"), server.user(MovtonPreferences.getPreferenceInstance(main).getToken()));
	}

	@Test
	public void aDeactivatedAccountIsOfferedReactivationAndADisabledOneIsRefused() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(RuntimeEnvironment.getApplication());
		Activity login = openSignIn();

		// Status "3" is the admin-disabled case: the disabled message is shown and no token is
		// saved.
		ann.user_status = "3";
		signIn(login, "ann", "secret");
		waitUntil(() -> alertText() != null);
		assertEquals(login.getString(R.string.msg_admin_disabled_account), alertText());
		assertNull(pref.getToken());
		dismissAlert();

		// Status "0" is a deactivated account: sign-in offers reactivation, and dismissing the
		// offer leaves the status at "0" and saves no token.
		ann.user_status = "0";
		signIn(login, "ann", "secret");
		waitUntil(() -> alertText() != null);
		assertEquals("You have deactivated your account.Do you want to activate it again", alertText());
		dismissAlert();
		assertNull(pref.getToken());
		assertEquals("0", ann.user_status);

		signIn(login, "ann", "secret");
		waitUntil(() -> alertText() != null);
		// Accepting the offer reactivates the account: the status becomes "1", the main screen
		// opens and the saved token maps to this user.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		assertEquals(NorrinoMainActivity.class, next(login).getClass());
		assertTrue(login.isFinishing());
		assertEquals("1", ann.user_status);
		assertEquals(ann, server.user(pref.getToken()));
	}

	@Test
	public void signUpWithAPictureLeadsThroughTheWalkThroughAndASkippedStepTwo() throws Exception {
		// UtilityFunctions.getOutputMediaFile returns null unless storage reports as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no session, the splash screen leads to the public feed, whose sign-up button opens
		// the login activity on the sign-up fragment.
		Activity publicFeed = next(start(SplashActivity.class, new Intent()));
		publicFeed.findViewById(R.id.sign_up).performClick();
		Activity login = next(publicFeed);
		assertTrue(loginScreen(login) instanceof SignUpFragment);

		// The fields are filled in stages so that each check is hit in turn: first the missing
		// username, then the missing picture.
		type(login, R.id.email, "ann@example.com");
		type(login, R.id.password, "secret");
		type(login, R.id.confirm_password, "secret");
		login.findViewById(R.id.sign_up).performClick();
		assertEquals("Please enter a vaild username.", alertText());
		dismissAlert();
		type(login, R.id.username, "ann");
		login.findViewById(R.id.sign_up).performClick();
		assertEquals("Upload profile pic.", alertText());
		dismissAlert();

		login.findViewById(R.id.upload_photo).performClick();
		// Once a picture is picked and cropped, the photo view is shown and sign-up can go
		// through.
		pickAndCrop(login, Intent.ACTION_CHOOSER, 60, 40);
		assertEquals(View.VISIBLE, login.findViewById(R.id.photo).getVisibility());
		login.findViewById(R.id.sign_up).performClick();

		// Sign-up finishes the login activity, so the walkthrough becomes the only activity in the
		// task.
		Activity walkThrough = next(login);
		assertEquals(WalkThroughActivity.class, walkThrough.getClass());
		assertTrue(login.isFinishing());
		User ann = server.userByName("ann");
		assertEquals("ann@example.com", ann.email);
		// The uploaded picture is looked up by the file name at the end of the user's picture
		// path, and its first two bytes are compared.
		byte[] picture = server.files.get(ann.userpic.substring(ann.userpic.lastIndexOf('/') + 1));
		assertEquals(0xFF, picture[0] & 0xFF);
		assertEquals(0xD8, picture[1] & 0xFF);

		// Clicking until the walkthrough finishes covers every page, whatever the page count. On
		// the last page, done() runs; the walkthrough is the task root and step two is not
		// accepted, so SignUp2 starts.
		TextView nextPage = (TextView) walkThrough.findViewById(R.id.walk_through_next);
		while (!walkThrough.isFinishing())
			nextPage.performClick();
		Activity stepTwo = next(walkThrough);
		assertEquals(SignUp2.class, stepTwo.getClass());
		// Skipping step two still marks it done on the server ("1") and leaves the first name
		// empty.
		stepTwo.findViewById(R.id.skip).performClick();
		assertEquals(NorrinoMainActivity.class, next(stepTwo).getClass());
		assertEquals("1", ann.updatesignup2status);
		assertEquals("", ann.fname);
	}

	@Test
	public void signUpStepTwoSendsTheNameGenderAndPrefilledBirthDate() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// Step-two status "0" makes the next app start open SignUp2 instead of the main screen,
		// with the first name and birth date filled in from the server record.
		ann.updatesignup2status = "0";
		ann.fname = "Ann";
		Calendar birth = Calendar.getInstance();
		// The birth date is stored as unix seconds. The screen shows it month first, in the
		// MM-dd-yyyy form that UtilityFunctions.getTimestamp parses.
		birth.set(1985, Calendar.MARCH, 7, 12, 0, 0);
		ann.bday = birth.getTimeInMillis() / 1000 + "";
		mainScreenOf(ann);

		// the next start: step two is still to do
		Activity stepTwo = next(start(SplashActivity.class, new Intent()));
		assertEquals(SignUp2.class, stepTwo.getClass());
		assertEquals("Ann", ((TextView) stepTwo.findViewById(R.id.firstname)).getText().toString());
		assertEquals("03-07-1985", ((TextView) stepTwo.findViewById(R.id.birth_date)).getText().toString());
		type(stepTwo, R.id.lastname, "Lee");
		// Tapping gender opens a dialog; its OK button picks Female, as the next assertion shows.
		stepTwo.findViewById(R.id.gender).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		assertEquals("Female", ((TextView) stepTwo.findViewById(R.id.gender)).getText().toString());
		stepTwo.findViewById(R.id.submit).performClick();

		assertEquals(NorrinoMainActivity.class, next(stepTwo).getClass());
		assertEquals("Ann Lee Female", ann.fname + " " + ann.lname + " " + ann.gender);
		// The stored date is read back day first, so a swap of month and day on the way to the
		// server would fail here (07/03 against 03/07).
		assertEquals("07/03/1985", new SimpleDateFormat("dd/MM/yyyy").format(new Date(Long.parseLong(ann.bday) * 1000)));
		assertEquals("1", ann.updatesignup2status);
		assertTrue(MovtonPreferences.getPreferenceInstance(stepTwo).isSignUp2StatusAccepted());
	}

	@Test
	public void aForgottenPasswordIsResetWithTheMailedCode() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		Activity login = openSignIn();
		login.findViewById(R.id.forgot).performClick();
		// A missing email is caught on the device, so the alert is read at once.
		login.findViewById(R.id.submit).performClick();
		assertEquals("Email field id empty.", alertText());
		dismissAlert();
		type(login, R.id.email, "ann@example.com");
		login.findViewById(R.id.submit).performClick();
		// A known email moves the login activity to the code-entry fragment once the server
		// replies.
		waitUntil(() -> loginScreen(login) instanceof VerifyForgotPasswordCodeFragment);

		type(login, R.id.verify_code, "wrong");
		login.findViewById(R.id.submit).performClick();
		waitUntil(() -> alertText() != null);
		assertEquals(NorrinoConstants.ERROR_CODES.get("100005"), alertText());
		dismissAlert();
		// Typing the code the server made for this user leads on to the new-password fragment.
		type(login, R.id.verify_code, ann.resetCode);
		login.findViewById(R.id.submit).performClick();
		waitUntil(() -> loginScreen(login) instanceof ResetPasswordFragment);

		type(login, R.id.new_password, "fresh");
		// A mismatched confirmation is refused on the device before any request.
		type(login, R.id.confirm_password, "frash");
		login.findViewById(R.id.reset).performClick();
		assertEquals("New password and confirm password doesn't match", alertText());
		dismissAlert();
		type(login, R.id.confirm_password, "fresh");
		login.findViewById(R.id.reset).performClick();

		// After the reset, a new LoginActivity opens; the server holds the new password, and
		// signing in with it works.
		Activity signInAgain = next(login);
		assertEquals(LoginActivity.class, signInAgain.getClass());
		assertEquals("fresh", ann.pass);
		signIn(signInAgain, "ann", "fresh");
		assertEquals(NorrinoMainActivity.class, next(signInAgain).getClass());
	}

	@Test
	public void logOutEndsTheSessionAndGoesBackToThePublicFeed() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		NorrinoMainActivity main = mainScreenOf(ann);
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(main);
		// The token is kept aside because logout clears it from the preferences, and the server
		// check below still needs it.
		String token = pref.getToken();
		// The GCM registration runs in services the app starts. The test runs them and waits until
		// the device counts as registered, so logout has a registration to undo.
		runStartedServices();
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(main));

		// Menu item 19 brings up the logout question, as the next assertion shows.
		menuItem(main, 19);
		assertEquals("Are you sure you want to logout ?", alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		assertEquals(PublicFeed.class, next(main).getClass());
		assertTrue(main.isFinishing());
		// Logout ends the session on the server and removes the saved token.
		assertNull(server.user(token));
		assertNull(pref.getToken());
		// Running the services that logout started clears both the GCM registration id and the
		// registered flag.
		runStartedServices();
		assertEquals("", GCMRegistrar.getRegistrationId(main));
		assertFalse(GCMRegistrar.isRegisteredOnServer(main));
	}

	@Test
	public void deactivatingTheAccountSignsOutToThePublicFeed() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		NorrinoMainActivity main = accountSettingsOf(ann);
		String token = MovtonPreferences.getPreferenceInstance(main).getToken();

		// The confirmation speaks of later deletion, but the test checks only the deactivation
		// that follows OK.
		shown(main).getView().findViewById(R.id.delete_account).performClick();
		waitUntil(() -> alertText() != null);
		assertEquals("Are you sure you want to delete the account.We will deactivate your account for now.If you do not "
				+ "login for 30 days, we will permanently delete your account.", alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitUntil(() -> "Your Account has been deactivated.".equals(alertText()));
		dismissAlert();

		assertEquals(PublicFeed.class, next(main).getClass());
		assertTrue(main.isFinishing());
		// Deactivation sets status "0", the value the reactivation test treats as deactivated, and
		// ends the session on both the server and the device.
		assertEquals("0", ann.user_status);
		assertNull(server.user(token));
		assertNull(MovtonPreferences.getPreferenceInstance(main).getToken());
	}

	@Test
	public void thePasswordThenTheNameAndEmailAreChanged() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		ann.fname = "Ann";
		// The second user holds an email that the profile edit tries later, so that attempt is
		// refused.
		registered("bob@example.com", "bob", "pw");
		NorrinoMainActivity main = accountSettingsOf(ann);

		shown(main).getView().findViewById(R.id.change_password).performClick();
		waitUntil(() -> shown(main) instanceof ChangePasswordUpadteProfileFragment);
		// The same fragment serves both edits: here fill takes old, new and confirm passwords,
		// later first name, last name and email. Equal old and new passwords are refused on the
		// device.
		fill(main, "secret", "secret", "secret");
		assertEquals("New and old Password should be different.", alertText());
		dismissAlert();
		// A wrong old password reaches the server and comes back as an error code.
		fill(main, "wrong", "fresh", "fresh");
		waitUntil(() -> alertText() != null);
		assertEquals(NorrinoConstants.ERROR_CODES.get("100020"), alertText());
		dismissAlert();
		fill(main, "secret", "fresh", "fresh");
		waitUntil(() -> shown(main) instanceof AccountSettingsFragment);
		assertEquals("fresh", ann.pass);

		shown(main).getView().findViewById(R.id.edit_profile).performClick();
		waitUntil(() -> shown(main) instanceof ChangePasswordUpadteProfileFragment);
		// Values that all match the current profile are refused on the device; per this assertion,
		// the empty last name matches the user's current one.
		fill(main, "Ann", "", "ann@example.com");
		assertEquals("All fields same as previous.", alertText());
		dismissAlert();
		// The server refuses an email that another user already has.
		fill(main, "Ann", "Lee", "bob@example.com");
		waitUntil(() -> alertText() != null);
		assertEquals(NorrinoConstants.ERROR_CODES.get("100003"), alertText());
		dismissAlert();
		fill(main, "Ann", "Lee", "ann.lee@example.com");
		waitUntil(() -> shown(main) instanceof AccountSettingsFragment);
		assertEquals("Ann Lee ann.lee@example.com", ann.fname + " " + ann.lname + " " + ann.email);
	}

	/** The fragment the sign-in activity shows. */
	private static Fragment loginScreen(Activity login) {
		// Assumes the login activity is a FragmentActivity; the result is the fragment in
		// R.id.loginContainer, or null when none is there.
		return ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.loginContainer);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Runs the services the app started (GCM's registration intents), as the system would. */
	private static void runStartedServices() {
		// Each started service is taken from the queue once. Only GCMIntentService intents are
		// run; others are dropped. Each run waits until the service stops itself, so its work is
		// done before the next intent.
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
				waitUntil(() -> shadowOf(service).isStoppedBySelf());
			}
	}

	/** Signs in, then the menu's profile item and the profile's Account button: the account settings. */
	private NorrinoMainActivity accountSettingsOf(User user) throws Exception {
		// Menu item 2 is the profile item; each step waits for the right fragment before the next
		// click.
		NorrinoMainActivity main = mainScreenOf(user);
		menuItem(main, 2);
		waitUntil(() -> shown(main) instanceof ProfileFragment);
		shown(main).getView().findViewById(R.id.account).performClick();
		waitUntil(() -> shown(main) instanceof AccountSettingsFragment);
		return main;
	}

	/** Fills the three fields of the password or name/email screen and taps Update. */
	private static void fill(NorrinoMainActivity main, String one, String two, String three) {
		// The fields and the Update button are looked up on the fragment shown at this moment, so
		// callers must first wait for the right screen.
		View screen = shown(main).getView();
		((EditText) screen.findViewById(R.id.field1)).setText(one);
		((EditText) screen.findViewById(R.id.field2)).setText(two);
		((EditText) screen.findViewById(R.id.field3)).setText(three);
		screen.findViewById(R.id.update).performClick();
	}
}
