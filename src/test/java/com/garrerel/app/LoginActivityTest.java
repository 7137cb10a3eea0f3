/*
 * Robolectric tests that drive LoginActivity against a separate stub process, which `setUp` starts
 * fresh for each test before it builds the activity. Each test types into the username and
 * password fields and clicks the login button through `attempt`. Because replies arrive
 * asynchronously, the tests poll with `AppHost.waitFor` until an activity start, a field error or
 * a dialog shows up, and then assert on it. Some tests freeze and resume the stub process with
 * STOP and CONT signals, so that a request stays pending or goes unanswered.
 */
package com.garrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evrimex.mind.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Stub process for the current test; `signalStubs` targets its pid.
	 */
	private Process mStubs;
	private ActivityController<LoginActivity> mController;
	private LoginActivity mLogin;

	@Before
	public void setUp() throws Exception {
		mStubs = AppHost.startStubs();
		AppHost.bindSpiceService();
		mController = AppHost.start(LoginActivity.class, null);
		mLogin = mController.get();
	}

	@After
	public void tearDown() throws Exception {
		// A test may leave the stub process frozen by STOP, so it is resumed before teardown.
		signalStubs("CONT");
		AppHost.tearDown(mStubs);
	}

	/**
	 * Only fills the fields and clicks; any validation or request happens inside the activity.
	 */
	private void attempt(String username, String password) {
		field(R.id.username).setText(username);
		field(R.id.password).setText(password);
		mLogin.findViewById(R.id.login_button).performClick();
	}

	private void signalStubs(String signal) throws Exception {
		// Runs the system `kill` command, for example `kill -STOP <pid>`, and blocks until it
		// exits; STOP freezes the process and CONT resumes it.
		new ProcessBuilder("kill", "-" + signal, String.valueOf(mStubs.pid())).start().waitFor();
	}

	private EditText field(int id) {
		return (EditText) mLogin.findViewById(id);
	}

	/** Whether an alert with the given message was shown; other tests' late replies may show others. */
	private boolean dialogShown(int message) {
		// Compares the text of the given string resource against the message of every shown
		// AlertDialog.
		return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
			&& mLogin.getString(message).equals(shadowOf((AlertDialog) dialog).getMessage().toString()));
	}

	@Test
	public void signInOpensHomeWithProfileAndRemembersUsername() {
		attempt("ann", "secret1");
		// The sign-in reply is asynchronous, so the test polls until an activity start is recorded
		// before consuming it.
		AppHost.waitFor(() -> shadowOf(mLogin).peekNextStartedActivity() != null);
		Intent home = shadowOf(mLogin).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("ann", home.getStringExtra(Keys.USERNAME));
		assertEquals("Lee", HomeActivity.sUserProfile.get("last_name"));

		// A fresh LoginActivity after a successful sign-in should refill the remembered username
		// and put focus on the password.
		LoginActivity next = AppHost.start(LoginActivity.class, null).get();
		assertEquals("ann", ((EditText) next.findViewById(R.id.username)).getText().toString());
		assertTrue(next.findViewById(R.id.password).hasFocus());
	}

	@Test
	public void emptyFieldsAreRequiredAndSendNothing() {
		// Both fields empty: both get the required error, focus goes to username, and the status
		// view stays GONE because nothing was sent.
		attempt("", "");
		String required = mLogin.getString(R.string.error_field_required);
		assertEquals(required, field(R.id.username).getError());
		assertEquals(required, field(R.id.password).getError());
		assertTrue(field(R.id.username).hasFocus());
		assertEquals(View.GONE, mLogin.findViewById(R.id.login_status).getVisibility());

		// Once the username is filled, its error clears while the password error remains.
		attempt("ann", "");
		assertNull(field(R.id.username).getError());
		assertEquals(required, field(R.id.password).getError());
		assertEquals(View.GONE, mLogin.findViewById(R.id.login_status).getVisibility());
	}

	@Test
	public void wrongPasswordShowsIncorrectPasswordError() {
		attempt("ann", "wrong");
		AppHost.waitFor(() -> field(R.id.password).getError() != null);
		assertEquals(mLogin.getString(R.string.error_incorrect_password), field(R.id.password).getError());
		assertNull(shadowOf(mLogin).getNextStartedActivity());
		assertEquals(View.VISIBLE, mLogin.findViewById(R.id.login_form).getVisibility());
	}

	@Test
	public void unreachableSiteShowsUnableToContactDialog() throws Exception {
		// With the stub process stopped, the sign-in request cannot reach the site.
		AppHost.stopStubs(mStubs);
		attempt("ann", "secret1");
		AppHost.waitFor(() -> dialogShown(R.string.error_unable_to_contact_server));
		assertNull(shadowOf(mLogin).getNextStartedActivity());
	}

	@Test
	public void backOrPauseCancelsPendingSignIn() throws Exception {
		// The site is frozen while a request must stay pending, and thawed to answer it late.
		signalStubs("STOP");
		attempt("ann", "secret1");
		// Back with a request pending cancels it without finishing the activity.
		mLogin.onBackPressed();
		assertFalse(mLogin.isFinishing());
		// The cancelled attempt's late report leaves the next attempt to sign in.
		attempt("ann", "secret1");
		// Thawing lets the late reply to the cancelled attempt and the reply to the new attempt
		// both arrive; one activity start is expected, and it is consumed.
		signalStubs("CONT");
		AppHost.waitFor(() -> shadowOf(mLogin).peekNextStartedActivity() != null);
		shadowOf(mLogin).getNextStartedActivity();
		signalStubs("STOP");
		attempt("ann", "secret1");
		// Pausing while a request is frozen must drop its late reply; the one-second sleep gives
		// that reply time to arrive before the checks.
		mController.pause();
		signalStubs("CONT");
		Thread.sleep(1000);
		AppHost.waitFor(() -> true);
		assertNull(shadowOf(mLogin).getNextStartedActivity());
		assertFalse(dialogShown(R.string.error_unable_to_contact_server));
		assertEquals(View.VISIBLE, mLogin.findViewById(R.id.login_form).getVisibility());
	}

	@Test
	public void aboutShowsVersionAndVisitsSite() {
		assertTrue(shadowOf(mLogin).clickMenuItem(R.id.menu_about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// Expected text is the about message, a blank line, then the version "v1.0".
		assertEquals(mLogin.getString(R.string.about_message) + "\n\nv1.0", shadowOf(about).getMessage().toString());
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> true);
		Intent visit = shadowOf(mLogin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals(mLogin.getString(R.string.about_site_url), visit.getDataString());
	}
}
