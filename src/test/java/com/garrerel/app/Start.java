/*
 * Launches the app's launcher activity inside Robolectric and saves a screenshot of it, stopping
 * the stub process in `finally` even if a step fails. The activity class comes from the launch
 * intent and is built through its full lifecycle. Its decor view is then drawn into a bitmap.
 */
package com.garrerel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app in its host: starts the launcher activity with the stand-ins up and writes a
 * screenshot of its screen to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Process stubs = AppHost.startStubs();
		try {
			AppHost.bindSpiceService();
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// Loads the class named in the launch intent; `asSubclass` throws if it is not an
			// Activity.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			AppHost.waitFor(() -> true);

			View screen = activity.getWindow().getDecorView();
			// Width and height come from the laid-out decor view under the configured 411x891dp
			// xxhdpi qualifiers.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File file = new File("target/screenshot.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file.getAbsolutePath());
		} finally {
			AppHost.stopStubs(stubs);
		}
	}
}
