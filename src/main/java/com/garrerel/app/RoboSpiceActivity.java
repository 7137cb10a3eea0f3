/*
 * Lets callers get the SpiceManager from an implementing activity.
 */
package com.garrerel.app;

import com.octo.android.robospice.SpiceManager;

public interface RoboSpiceActivity {
	public SpiceManager getSpiceManager();
}
