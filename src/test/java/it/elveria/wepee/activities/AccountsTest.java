/*
 * Drives the launcher activity WePee through its account screens by typing into fields and
 * clicking buttons, then checks the "we_pee" preferences, the cookie store, dialogs, toasts and
 * started intents. Each test launches through Harness.launch, acts, then idles or waits with
 * Harness.waitFor for the backend's reply before it asserts. A finished login shows as the
 * navigator's login button reading "Logout". Registration tests build a fresh name from
 * System.nanoTime so that runs against the same backend don't collide, and they fill the form with
 * fillRegistration, which answers the date popup and the gallery pick itself.
 */
package it.elveria.wepee.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static it.elveria.wepee.Harness.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import it.elveria.wepee.Harness;
import it.elveria.wepee.R;
import it.elveria.wepee.data.WePeeUser;
import it.elveria.wepee.utils.Constants;

/** Jobs 2 to 7: log in, log in on start, log out, forgot password, register, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * The backend accepts this pair; the refusal tests make a wrong password by putting "not-" in
	 * front of PASS.
	 */
	private static final String USER = "mario", PASS = "pee123";

	/**
	 * Sets the text directly, with no key events and no idle, so the click that follows is what
	 * runs the queued work.
	 */
	private static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs the main looper's queued work, so views that the click listener swaps in can be
		// found by the next findViewById.
		Harness.idle();
	}

	private static SharedPreferences prefs() {
		// The file name and private mode must match what the app writes; the tests read only the
		// "username" and "password" keys.
		return RuntimeEnvironment.getApplication().getSharedPreferences("we_pee", Context.MODE_PRIVATE);
	}

	/** Navigator Login, then the login form. */
	private static void logIn(WePee a, String name, String pass) {
		// The navigator click opens the form, so the fields exist only after it; the last click
		// submits but does not wait for the answer.
		click(a, R.id.btn_login);
		type(a, R.id.etLogin_username, name);
		type(a, R.id.etLogin_password, pass);
		click(a, R.id.btn_loginOk);
	}

	private static AlertDialog waitForDialog() {
		// A ProgressDialog shown while the request runs is also the latest alert dialog, so it is
		// skipped here and the wait goes on until the answer dialog is up.
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	@Test
	public void logInStoresCredentialsAndOpensHome() {
		WePee a = Harness.launch();
		logIn(a, USER, PASS);
		// Waits on the button text, then idles once more so that the preferences and the Profile
		// button are checked after the login has been handled.
		Harness.waitFor(() -> "Logout".equals(text(a, R.id.btn_login)));
		Harness.idle();
		assertEquals(USER, prefs().getString("username", ""));
		assertEquals(PASS, prefs().getString("password", ""));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_profile).getVisibility());
		// The login leaves a cookie for URL_TOILET; the checks below treat it as the session.
		String cookie = CookieManager.getInstance().getCookie(Constants.URL_TOILET);
		assertNotNull(cookie);
		// the session id stays out of the log
		String sessionId = cookie.substring(cookie.indexOf('=') + 1);
		// The session id is what follows the first '=' of the cookie, so "name=abc" gives "abc";
		// no log message may contain it.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg != null && item.msg.contains(sessionId));
	}

	@Test
	public void wrongPasswordShowsLoginFailedDialog() {
		WePee a = Harness.launch();
		logIn(a, USER, "not-" + PASS);
		AlertDialog d = waitForDialog();
		assertEquals("Login failed", title(d));
		assertEquals("Login", text(a, R.id.btn_login));
		// A refused login leaves no password saved, so the default "" comes back.
		assertEquals("", prefs().getString("password", ""));
	}

	@Test
	public void loginWithoutConnectionShowsConnectionError() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app sees no connection; the dialog comes up as soon as the
		// navigator's Login is clicked, before any form is shown.
		shadowOf(cm).setActiveNetworkInfo(null);
		WePee a = Harness.launch();
		click(a, R.id.btn_login);
		AlertDialog d = waitForDialog();
		assertEquals("Connection error", title(d));
		assertEquals(a.getString(R.string.connectionError_message), shadowOf(d).getMessage().toString());
	}

	@Test
	public void storedCredentialsLogInOnStart() {
		// commit writes at once, so the credentials are stored before the activity starts and
		// reads them.
		prefs().edit().putString("username", USER).putString("password", PASS).commit();
		WePee a = Harness.launch();
		Harness.waitFor(() -> "Logout".equals(text(a, R.id.btn_login)));
		assertEquals(USER, prefs().getString("username", ""));
		// the home page on screen shows Profile once the login has come back
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_profile).getVisibility());
	}

	@Test
	public void refusedStoredCredentialsAreCleared() {
		prefs().edit().putString("username", USER).putString("password", "not-" + PASS).commit();
		WePee a = Harness.launch();
		// The refusal shows as the stored username being emptied.
		Harness.waitFor(() -> prefs().getString("username", "").isEmpty());
		// The default "x" makes this pass only if the key holds an empty string, not if it was
		// removed.
		assertEquals("", prefs().getString("password", "x"));
		assertEquals("Login", text(a, R.id.btn_login));
		// a login from the form then opens the home page
		logIn(a, USER, PASS);
		Harness.waitFor(() -> "Logout".equals(text(a, R.id.btn_login)));
		Harness.idle();
		assertNotNull(a.findViewById(R.id.btn_find));
	}

	@Test
	public void logOutClearsSessionCredentialsAndCookies() {
		WePee a = Harness.launch();
		logIn(a, USER, PASS);
		Harness.waitFor(() -> "Logout".equals(text(a, R.id.btn_login)));
		// While logged in, the same button logs out; the checks follow right after the click's
		// idle with no wait, so logging out finishes on the main thread.
		click(a, R.id.btn_login);
		assertEquals("Login", text(a, R.id.btn_login));
		assertEquals("", prefs().getString("username", "x"));
		assertEquals("", prefs().getString("password", "x"));
		// A null cookie means no cookie is left for the toilet URL.
		assertNull(CookieManager.getInstance().getCookie(Constants.URL_TOILET));
		// The Profile button ends up INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_profile).getVisibility());
		assertFalse(a.isLogged());
	}

	@Test
	public void forgotPasswordOpensTheRecoveryPage() {
		WePee a = Harness.launch();
		click(a, R.id.btn_login);
		click(a, R.id.btn_forgotPwd);
		// The forgot-password button starts a VIEW intent for the site's recovery path instead of
		// opening a screen in the app.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Constants.BASE_URL + "en/user/password", i.getDataString());
	}

	/**
	 * Builds in memory a PNG of w by h pixels, all zero; its size is checked again when the
	 * profile shows the avatar.
	 */
	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		} catch (IOException e) {
			// Turns the checked exception into a test failure, so callers need no throws clause.
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	/** The registration form, filled in; the avatar is picked from the gallery. */
	private static void fillRegistration(WePee a, String name, byte[] avatar) {
		// Needs the registration form on screen; it fills every field, then sets the date and the
		// avatar.
		type(a, R.id.etRegistration_username, name);
		type(a, R.id.etRegistration_password, "secret");
		type(a, R.id.etRegistration_mail, name + "@example.org");
		type(a, R.id.etRegistration_nome, "Anna");
		type(a, R.id.etRegistration_cognome, "Rossi");
		click(a, R.id.registration_sexF);
		((android.widget.Spinner) a.findViewById(R.id.etRegistration_whereWp)).setSelection(2);
		// the birth date picker
		click(a, R.id.etRegistration_date);
		// The date field opens a popup window, found as the application's latest one.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((DatePicker) popup.getContentView().findViewById(R.id.calendar_datepicker)).updateDate(1990, 2, 5);
		popup.getContentView().findViewById(R.id.calendar_ok).performClick();
		Harness.idle();
		// DatePicker months count from zero, so the month argument 2 is written as 03 in the
		// day/month/year text.
		assertEquals("05/03/1990", text(a, R.id.etRegistration_date));
		// the avatar, through photo_choice's gallery entry
		click(a, R.id.btn_registration_addPhoto);
		// Item 1 of the photo choice dialog is the gallery entry; the camera test picks item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Harness.idle();
		// The gallery request must be a PICK on the external images collection.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// a gallery's answer: a content uri that the resolver opens
		Uri picked = Uri.parse("content://gallery.test/images/" + name);
		// The shadow resolver hands out a new stream over the avatar bytes each time the picked
		// uri is opened.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(avatar));
		// Delivers RESULT_OK with the picked uri back to the activity's result handler, as a
		// gallery would.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Harness.idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is written as a real JPEG and shown back
	public void aCameraAvatarWithNoUriShowsInTheForm() {
		WePee a = Harness.launch();
		click(a, R.id.btn_login);
		click(a, R.id.btn_register);
		click(a, R.id.btn_registration_addPhoto);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The assertion below needs only some drawable in the form's avatar view, not a given
		// size.
		Harness.answerCamera(a);
		assertNotNull(((ImageView) a.findViewById(R.id.registration_avatar)).getDrawable());
	}

	@Test
	public void registerThenTheSameNameFails() {
		WePee a = Harness.launch();
		// A name unique to this run, so that the first registration is new and the second one
		// repeats it.
		String name = "reg" + System.nanoTime();
		click(a, R.id.btn_login);
		click(a, R.id.btn_register);
		fillRegistration(a, name, png(40, 30));
		click(a, R.id.btn_registration_ok);
		// Success shows only as a toast whose text must equal the success string resource.
		Harness.waitFor(() -> a.getString(R.string.registration_message_success).equals(ShadowToast.getTextOfLatestToast()));
		Harness.idle();
		// back on the login form
		assertNotNull(a.findViewById(R.id.btn_loginOk));
		// The second registration uses the same name from the login form that came back, and must
		// be refused with the failed-registration message.
		click(a, R.id.btn_register);
		fillRegistration(a, name, png(40, 30));
		click(a, R.id.btn_registration_ok);
		AlertDialog d = waitForDialog();
		assertEquals("Registration", title(d));
		assertEquals(a.getString(R.string.registration_message_failed), shadowOf(d).getMessage().toString());
	}

	@Test
	public void profileShowsTheRegisteredUserAndAvatar() {
		WePee a = Harness.launch();
		String name = "pro" + System.nanoTime();
		click(a, R.id.btn_login);
		click(a, R.id.btn_register);
		fillRegistration(a, name, png(40, 30));
		click(a, R.id.btn_registration_ok);
		// After registering the app returns to the login form, so the test waits for its OK button
		// rather than for the toast.
		Harness.waitFor(() -> a.findViewById(R.id.btn_loginOk) != null);
		type(a, R.id.etLogin_username, name);
		type(a, R.id.etLogin_password, "secret");
		click(a, R.id.btn_loginOk);
		Harness.waitFor(() -> "Logout".equals(text(a, R.id.btn_login)));
		click(a, R.id.btn_profile);
		assertEquals(name, text(a, R.id.etProfile_username));
		assertEquals(name + "@example.org", text(a, R.id.etProfile_mail));
		assertEquals("Anna", text(a, R.id.etProfile_nome));
		assertEquals("Rossi", text(a, R.id.etProfile_cognome));
		assertEquals("TV", text(a, R.id.etProfile_whereWp));
		// The profile fragment, tagged "profile_page", holds the user as the parcelable
		// "user_extra" argument; the nation is checked there.
		WePeeUser shown = a.getSupportFragmentManager().findFragmentByTag("profile_page").getArguments().getParcelable("user_extra");
		assertEquals("IT", shown.getNation());
		// the avatar is the picture picked at registration, downloaded back
		ImageView avatar = (ImageView) a.findViewById(R.id.profile_avatar);
		// The avatar is downloaded after the page shows, so the test waits until a bitmap is set.
		Harness.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
		// Width 40 and height 30 match the PNG uploaded at registration, so the picture comes back
		// at its size.
		assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		assertEquals(30, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
	}
}
