/*
 * Gives a SherlockFragmentActivity a RoboSpice SpiceManager that uses UncachedSpiceService,
 * started with the activity and asked to stop with it. Its fragments reach the manager through
 * getSpiceManager.
 */
package com.garrerel.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;

/**
 * Sherlock fragment activity whose SpiceManager runs while the activity is started.
 */
public class RoboSpiceSherlockFragmentActivity extends SherlockFragmentActivity implements RoboSpiceActivity {
	private final SpiceManager mSpiceManager = new SpiceManager(UncachedSpiceService.class);

	@Override
	protected void onStart() {
		// Started before super.onStart, which starts the attached fragments, so a fragment's own
		// onStart can already send requests through this manager.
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
