package com.garrerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evrimex.mind.R;
import com.octo.android.robospice.UncachedSpiceService;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, shared by the start and the tests: the stand-ins of stubs/, RoboSpice's service
 * bound as Android would bind it, and a main looper pumped while background threads work.
 */
final class AppHost {
	static final int STUBS_PORT = 8642;
	private static final List<ActivityController<?>> sStarted = new ArrayList<ActivityController<?>>();

	/** Starts the stand-ins with their data as the data file gives it; destroy the process after. */
	static Process startStubs() throws Exception {
		Process stubs = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(STUBS_PORT))
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stubs.log"))).start();
		waitFor(() -> {
			try (Socket socket = new Socket("localhost", STUBS_PORT)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return stubs;
	}

	/** Starts an activity as Android would, to be stopped by {@link #tearDown}. */
	static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		sStarted.add(controller);
		waitFor(() -> true);
		return controller;
	}

	/** Stops the started activities, and with them their requests, then the stand-ins. */
	static void tearDown(Process stubs) throws Exception {
		for (ActivityController<?> controller : sStarted)
			controller.pause().stop();
		sStarted.clear();
		stopStubs(stubs);
	}

	static void stopStubs(Process stubs) throws Exception {
		stubs.destroy();
		stubs.waitFor();
	}

	static void bindSpiceService() {
		Application app = RuntimeEnvironment.getApplication();
		UncachedSpiceService service = Robolectric.setupService(UncachedSpiceService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, UncachedSpiceService.class), service.onBind(null));
	}

	/** Signs in through the login screen and starts the home screen it opens. */
	static ActivityController<HomeActivity> signIn(String username, String password) {
		LoginActivity login = start(LoginActivity.class, null).get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return start(HomeActivity.class, shadowOf(login).getNextStartedActivity());
	}

	/** Calls the WordPress stand-in directly, as user ann. */
	static Object rpc(String method, Object... params) throws XMLRPCException {
		return new XMLRPCClient(null, RuntimeEnvironment.getApplication().getString(R.string.xmlrpc_url), "ann", "secret1").call(method, params);
	}

	/** The fragment on the given page of the home screen. */
	static <T> T page(HomeActivity home, int position) {
		return (T) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
