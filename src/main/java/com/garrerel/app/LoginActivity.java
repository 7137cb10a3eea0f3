package com.garrerel.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evrimex.mind.R;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.Map;

import org.caltetec.android.WordPressApi;

/**
 * Login screen. mWordPressApi is non-null exactly while a login or profile request is pending.
 * That blocks a second attempt and lets pause and back cancel the pending one.
 */
public class LoginActivity extends RoboSpiceSherlockActivity {
	private static final int LOGO_BOTTOM_MARGIN_LANDSCAPE = 10;

	/**
	 * Declare our WordPress XML-RPC API instance for later use.
	 */
	private WordPressApi mWordPressApi;

	/**
	 * Store user input for later use.
	 */
	private String mUsername;
	private String mPassword;

	/**
	 * These are views we'll need to display or hide as appropriate.
	 */
	private View mLoginFormView;
	private View mLoginStatusView;

	/**
	 * These are the views allowing user input.
	 */
	private EditText mUsernameView;
	private EditText mPasswordView;

	/**
	 * When performing a login action, we need to update our status message.
	 */
	private TextView mLoginStatusMessageView;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWordPressApi = null;
		setContentView(R.layout.activity_login);

		// In landscape the logo is pinned to the bottom centre. The margin is converted from dp to
		// pixels, e.g. 10 * 2.0 density = 20 px.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ImageView logo = (ImageView) findViewById(R.id.logo);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
																	   ViewGroup.LayoutParams.WRAP_CONTENT,
																	   Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			float density = getResources().getDisplayMetrics().density;
			lp.setMargins(0, 0, 0, (int) (LOGO_BOTTOM_MARGIN_LANDSCAPE * density));
			logo.setLayoutParams(lp);
		}

		Button loginButton = (Button) findViewById(R.id.login_button);
		Drawable loginButtonBg = loginButton.getBackground();
		loginButtonBg.setColorFilter(0xff74aca8, PorterDuff.Mode.MULTIPLY);

		mUsernameView = (EditText) findViewById(R.id.username);
		// The saved username is filled in only on first creation. On recreation the field's
		// restored text is kept.
		if (savedInstanceState == null) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			mUsernameView.setText(prefs.getString(Keys.USERNAME, null));
		}

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's login action or Enter submits the form.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_login, menu);

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// If a username is already filled in, focus starts on the password.
		View focusView = mPasswordView;
		if (mUsernameView.getText().toString().length() == 0) {
			focusView = mUsernameView;
		}

		focusView.requestFocus();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen cancels any pending request and brings the form back.
		if (mWordPressApi != null) {
			mWordPressApi.cancel();
			mWordPressApi = null;
			showProgress(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// Back cancels a pending login instead of leaving the screen.
		if (mWordPressApi != null) {
			mWordPressApi.cancel();
			mWordPressApi = null;
			showProgress(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.menu_about:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// If the lookup fails the version stays null and the dialog shows "vnull".
				String version = null;
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {}
				builder.setMessage(getString(R.string.about_message) + "\n\n" + "v" + version);
				builder.setPositiveButton(R.string.button_visit_site, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent visitSite = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_site_url)));
						startActivity(visitSite);
					}
				});
				builder.setNegativeButton(R.string.button_cancel, null);
				Dialog dialog = builder.create();
				dialog.show();
				handled = true;
				break;
		}

		return (handled ? handled : super.onOptionsItemSelected(item));
	}

	/**
	 * Attempts to sign in the account specified by the login form. If there are form errors (such as an empty username or
	 * password), the errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		// Ignored while a request is pending.
		if (mWordPressApi == null) {
			// Reset errors.
			mUsernameView.setError(null);
			mPasswordView.setError(null);

			// Store values at the time of the login attempt.
			mUsername = mUsernameView.getText().toString();
			mPassword = mPasswordView.getText().toString();

			// The username is checked after the password so that when both are empty, focus ends
			// on the username, the first field.
			boolean cancel = false;
			View focusView = null;

			// Check for empty password.
			if (TextUtils.isEmpty(mPassword)) {
				mPasswordView.setError(getString(R.string.error_field_required));
				focusView = mPasswordView;
				cancel = true;
			}

			// Check for empty username.
			if (TextUtils.isEmpty(mUsername)) {
				mUsernameView.setError(getString(R.string.error_field_required));
				focusView = mUsernameView;
				cancel = true;
			}

			if (cancel) {
				// There was an error; don't attempt login and focus the first form field with an error.
				focusView.requestFocus();
			} else {
				// Show a progress spinner and kick off a background task to perform the user login attempt.
				mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
				showProgress(true);
				// Assigned before authenticate so the activity counts as busy from this point on.
				mWordPressApi = new WordPressApi(LoginActivity.this, getString(R.string.xmlrpc_url), mUsername, mPassword);
				mWordPressApi.authenticate(new TFMAuthenticationCallback());
			}
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow for very easy animations. If available, use these APIs to
		// fade-in the progress spinner.
		if (show) {
			hideKeyboard();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made visible so they can cross-fade. Each end listener then sets the
			// final visibility.
			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Hide the software keyboard.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
	}

	/**
	 * Save the username and launch the home activity.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void launchHomeActivity(Map<String, Object> userProfile) {
		// The username is stored in this activity's private preferences. apply writes in the
		// background on API 9 and up; older versions fall back to the synchronous commit.
		SharedPreferences.Editor prefsEditor = getPreferences(MODE_PRIVATE).edit();
		prefsEditor.putString(Keys.USERNAME, mUsername);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			prefsEditor.apply();
		} else {
			prefsEditor.commit();
		}

		Intent loginUser = new Intent(LoginActivity.this, HomeActivity.class);
		// The profile is handed over through a static field rather than the intent.
		HomeActivity.sUserProfile = userProfile;
		loginUser.putExtra(Keys.USERNAME, mUsername);
		loginUser.putExtra(Keys.PASSWORD, mPassword);
		startActivity(loginUser);

		// Reset the state of activity.
		mPassword = null;
		// Clears the password and the pending request so returning to this screen shows a fresh
		// form.
		mPasswordView.setText(null);
		mWordPressApi = null;
		showProgress(false);
	}

	/**
	 * Every outcome except successful authentication clears mWordPressApi and hides the progress,
	 * so another attempt can start.
	 */
	private class TFMAuthenticationCallback implements WordPressApi.AuthenticateCallback {
		@Override
		public void success(boolean authenticated) {
			if (authenticated) {
				// mWordPressApi stays set during the profile fetch, so the screen remains busy
				// until launch or failure.
				mWordPressApi.getProfile(new WordPressApi.GetProfileCallback() {
					@Override
					public void success(Map<String, Object> userProfile) {
						launchHomeActivity(userProfile);
					}

					@Override
					public void failure(SpiceException exception) {
						// Whoever cancelled the request has reset the screen, maybe for a newer attempt.
						if (exception instanceof RequestCancelledException)
							return;
						mWordPressApi = null;
						showProgress(false);
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setMessage(R.string.error_unable_to_retrieve_profile);
						builder.setPositiveButton(R.string.button_ok, null);
						builder.create().show();
					}
				});
			} else {
				// Rejected credentials are reported on the password field.
				mWordPressApi = null;
				showProgress(false);
				mPasswordView.setError(getString(R.string.error_incorrect_password));
				mPasswordView.requestFocus();
			}
		}

		@Override
		public void failure(SpiceException exception) {
			// Whoever cancelled the request has reset the screen, maybe for a newer attempt.
			if (exception instanceof RequestCancelledException)
				return;
			mWordPressApi = null;
			showProgress(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setMessage(R.string.error_unable_to_contact_server);
			builder.setPositiveButton(R.string.button_ok, null);
			builder.create().show();
		}
	}
}
