/*
 * Robolectric tests of the home screen after sign-in. Each test runs against a freshly started
 * stub server process and a bound RoboSpice service. They check: the action bar title and its
 * three tabs; that tabs and pager follow each other; Up navigation; the home tab's tweets with
 * relative dates; an empty list when the timeline cannot be fetched; the zone tab's channel groups
 * and the view intent a video opens; and a group left empty when its channel cannot load. One
 * helper renders every adapter row into plain strings so a whole adapter can be compared at once.
 */
package com.garrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evrimex.mind.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private Process mStubs;
	private ActivityController<HomeActivity> mController;
	private HomeActivity mHome;

	@Before
	public void setUp() throws Exception {
		// The server must accept connections and the service must be bound before signIn, because
		// signIn waits for the login screen to reach the server and open the home screen.
		mStubs = AppHost.startStubs();
		AppHost.bindSpiceService();
		mController = AppHost.signIn("ann", "secret1");
		mHome = mController.get();
	}

	@After
	public void tearDown() throws Exception {
		// Stops the started activities before the server, so their requests end while it is still
		// up.
		AppHost.tearDown(mStubs);
	}

	@Test
	public void titleTabsSwipeAndUp() {
		ActionBar actionBar = mHome.getSupportActionBar();
		assertEquals("Ann Lee", actionBar.getTitle());
		assertEquals(3, actionBar.getTabCount());
		assertEquals(Arrays.asList("Home", "Journal", "Zone"), Arrays.asList(
			actionBar.getTabAt(0).getText(), actionBar.getTabAt(1).getText(), actionBar.getTabAt(2).getText()));

		ViewPager pager = (ViewPager) mHome.findViewById(R.id.pager);
		// Both directions are checked: selecting a tab must move the pager, and setting the pager
		// item must select the tab.
		actionBar.getTabAt(2).select();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		assertEquals(1, actionBar.getSelectedNavigationIndex());

		// Up from home is expected to start the login screen with CLEAR_TOP set and to finish this
		// activity.
		assertTrue(shadowOf(mHome).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(mHome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(mHome.isFinishing());
	}

	/**
	 * Under a German locale, so the timeline's English day and month names must still parse. The
	 * newest tweet is dated a minute after this clock.
	 */
	@Test
	@Config(qualifiers = "de-rDE")
	public void homeTabListsTweetsWithRelativeDates() {
		// Page 0 of the pager holds the tweet fragment. Its rows arrive from a background load, so
		// the test waits until all seven are there.
		ListView list = AppHost.<TwitterFeedFragment>page(mHome, 0).getListView();
		AppHost.waitFor(() -> list.getAdapter().getCount() == 7);
		String[] texts = { "Meet at the track.", "Rest is part of training.", "Track session moved to 6pm today.",
			"Write your plan before you warm up.", "New videos in the zone this week.",
			"Winter camp sign-ups are open.", "Welcome to the journal." };
		long now = System.currentTimeMillis();
		// Patterns run newest first. The newest tweet is dated in the future and is expected to
		// show 0s. The next one's age keeps growing while the test runs, so any number of seconds
		// is accepted. The two oldest dates are computed from now, with the default German locale,
		// in a day-month form and then a day-month-year form.
		String[] dates = { "0s", "\\d+s", "5m", "3h", "2d",
			new SimpleDateFormat("d MMM").format(new Date(now - 1728000000L)),
			new SimpleDateFormat("d MMM yy").format(new Date(now - 34560000000L)) };
		for (int i = 0; i < 7; ++i) {
			// getChildAt indexes laid-out rows, so this assumes the list sits at the top with all
			// seven rows laid out.
			View row = list.getChildAt(i);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.tweet_label)).getText().toString());
			String date = ((TextView) row.findViewById(R.id.date_label)).getText().toString();
			assertTrue(date, date.matches(dates[i]));
		}
	}

	@Test
	public void timelineThatCannotLoadLeavesListEmpty() throws Exception {
		// Stop the activity, kill the server, then start the activity again, so onStart's fetch
		// cannot connect.
		mController.pause().stop();
		AppHost.stopStubs(mStubs);
		mController.start().resume();
		// The failing fetch runs on a background thread. The sleep gives it time to finish before
		// the main looper is pumped to deliver its null result.
		Thread.sleep(500);
		AppHost.waitFor(() -> true);
		assertEquals(0, AppHost.<TwitterFeedFragment>page(mHome, 0).getListView().getAdapter().getCount());
	}

	@Test
	public void zoneTabListsChannelVideosAndOpensOne() {
		mHome.getSupportActionBar().getTabAt(2).select();
		ExpandableListView list = (ExpandableListView) mHome.findViewById(R.id.zone_list);
		// The zone fragment sets its adapter only once channels are loaded, so waiting for a
		// non-null adapter waits for the load. The progress view must be hidden by then.
		AppHost.waitFor(() -> list.getExpandableListAdapter() != null);
		assertEquals(View.GONE, mHome.findViewById(R.id.zone_progress).getVisibility());
		ZoneExpandableListAdapter adapter = (ZoneExpandableListAdapter) list.getExpandableListAdapter();
		assertEquals(Arrays.asList("Athletic Development: Visualising the race, Breathing before the start",
			"Professional Development: Setting goals that stick",
			"Personal Wellness: Sleep and recovery, Eating for training"), groups(adapter));

		list.expandGroup(0);
		AppHost.waitFor(() -> true);
		// Flat positions count group header rows, so the second video of the first group is found
		// through its packed position. Clicking it must start a view intent for that video's page.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
		list.performItemClick(list.getChildAt(position), position, 0);
		Intent video = shadowOf(mHome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://vimeo.com/channels/thefearlessmindzone/5002", video.getDataString());
	}

	@Test
	public void unknownChannelLeavesItsGroupEmpty() {
		mHome.getSupportActionBar().getTabAt(2).select();
		ZoneFragment zone = AppHost.page(mHome, 2);
		// Wait for the first load, so zone.adapter holds a finished result before it is compared
		// against later loads.
		AppHost.waitFor(() -> zone.adapter != null);
		// A channel the site doesn't know, then one whose fetch fails before any reply.
		for (String channel : new String[] { "nosuchchannel", "no such channel" }) {
			ZoneExpandableListAdapter loaded = zone.adapter;
			// Reloads with the middle channel name changed. The expected result keeps the other
			// two groups as before and leaves the second group with its name but no videos.
			new ZoneAsyncTask(zone).execute("thefearlessmindzone", channel, "622063");
			// Each finished load installs a new adapter object, so a changed reference marks
			// completion.
			AppHost.waitFor(() -> zone.adapter != loaded);
			assertEquals(Arrays.asList("Athletic Development: Visualising the race, Breathing before the start",
				"Professional Development: ", "Personal Wellness: Sleep and recovery, Eating for training"), groups(zone.adapter));
		}
	}

	/** Each group's row text and the row texts of its children. */
	private List<String> groups(ZoneExpandableListAdapter adapter) {
		// Used only as the parent when inflating rows. Passing a null convertView below makes
		// every row a fresh view.
		ExpandableListView list = (ExpandableListView) mHome.findViewById(R.id.zone_list);
		String[] groups = new String[adapter.getGroupCount()];
		for (int g = 0; g < groups.length; ++g) {
			// Builds strings such as "Name: first, second". A group with no videos gives just
			// "Name: ", which is what the failed-channel test expects.
			StringBuilder text = new StringBuilder(rowText(adapter.getGroupView(g, false, null, list)) + ": ");
			for (int c = 0; c < adapter.getChildrenCount(g); ++c)
				text.append(c > 0 ? ", " : "").append(rowText(adapter.getChildView(g, c, false, null, list)));
			groups[g] = text.toString();
		}
		return Arrays.asList(groups);
	}

	private static String rowText(View row) {
		return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
	}
}
