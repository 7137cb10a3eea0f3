/*
 * Gives a SherlockActivity a RoboSpice SpiceManager that uses UncachedSpiceService. The manager is
 * started when the activity starts and asked to stop when it stops, and getSpiceManager returns it
 * for requests.
 */
package com.garrerel.app;

import com.actionbarsherlock.app.SherlockActivity;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;

/**
 * Sherlock activity whose SpiceManager runs while the activity is started.
 */
public class RoboSpiceSherlockActivity extends SherlockActivity implements RoboSpiceActivity {
	/**
	 * Built once with the activity and reused across every start and stop cycle, so
	 * getSpiceManager always returns the same instance.
	 */
	private final SpiceManager mSpiceManager = new SpiceManager(UncachedSpiceService.class);

	@Override
	protected void onStart() {
		mSpiceManager.start(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		mSpiceManager.shouldStop();
		super.onStop();
	}

	@Override
	public SpiceManager getSpiceManager() {
		return mSpiceManager;
	}
}
