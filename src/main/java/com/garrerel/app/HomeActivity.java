/*
 * Hosts the user's swipeable tabs, builds a WordPressApi from credentials in the intent extras or
 * saved state, and titles the action bar with the user's name. The profile comes from the static
 * sUserProfile, which is read once and cleared, or from saved state after recreation. A reference
 * to the journal fragment is caught as it attaches, so check box clicks and page changes reach it.
 * Fragments reach the API and profile through the package-private getters.
 */
package com.garrerel.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evrimex.mind.R;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.caltetec.android.WordPressApi;

public class HomeActivity extends TabSwipeActivity {
	/**
	 * Handoff slot that is filled before this activity starts. onCreate nulls it after reading, so
	 * a later instance cannot pick up a stale profile.
	 */
	static Map<String, Object> sUserProfile;
	
	private WordPressApi mWordPressApi;
	private Map<String, Object> mUserProfile;
	
	private JournalEntriesFragment mJournalEntriesFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (sUserProfile != null) {
			mUserProfile = sUserProfile;
			sUserProfile = null;
		}
		
		// Saved state wins over the handoff, which is already null by the time the activity is
		// recreated.
		if (savedInstanceState != null)
			mUserProfile = (Map<String, Object>) savedInstanceState.getSerializable(Keys.USER_PROFILE);
		
		// Every later step reads the profile, so a missing one fails here at once.
		Assert.assertNotNull(mUserProfile);
		
		String username;
		String password;
		
		if (savedInstanceState == null) {
			username = getIntent().getExtras().getString(Keys.USERNAME);
			password = getIntent().getExtras().getString(Keys.PASSWORD);
		} else {
			username = savedInstanceState.getString(Keys.USERNAME);
			password = savedInstanceState.getString(Keys.PASSWORD);
		}
		
		mWordPressApi = new WordPressApi(
			this,
			getString(R.string.xmlrpc_url),
			username,
			password
		);
		
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		String firstName = (String) mUserProfile.get(Keys.FIRST_NAME);
		String lastName = (String) mUserProfile.get(Keys.LAST_NAME);
		
		// The space is added only when both names are non-empty: "Ada" and "Lovelace" give "Ada
		// Lovelace", while "Ada" and "" give "Ada".
		String space = (
			(firstName != null && firstName.length() > 0) &&
			(lastName != null && lastName.length() > 0)
		) ? " " : "";
		
		actionBar.setTitle(firstName + space + lastName);
		
		// Tabs get no arguments; JournalEntriesFragment casts its activity to HomeActivity to
		// reach the API and profile.
		addTab(R.string.tab_home, TwitterFeedFragment.class, null);
		addTab(R.string.tab_journal, JournalEntriesFragment.class, null);
		addTab(R.string.tab_zone, ZoneFragment.class, null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The cast requires the profile to be a HashMap at runtime; any other Map type throws
		// ClassCastException here.
		outState.putSerializable(Keys.USER_PROFILE, (HashMap<String, Object>) mUserProfile);
		outState.putString(Keys.USERNAME, mWordPressApi.getUsername());
		outState.putString(Keys.PASSWORD, mWordPressApi.getPassword());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result; 
		
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			
			break;
		default:
			result = super.onOptionsItemSelected(item);
			
			break;
		}
		
		return result;
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		// The reference stays null until the journal tab's fragment attaches, which is why both
		// forwarding methods check it first.
		if (fragment instanceof JournalEntriesFragment)
			mJournalEntriesFragment = (JournalEntriesFragment) fragment;
	}
	
	// Click handler for a journal row's check box
	public void onCheckBoxClicked(View checkBox) {
		if (mJournalEntriesFragment != null)
			mJournalEntriesFragment.onCheckBoxClicked(checkBox);
	}
	
	@Override
	public void onPageSelected(Class<? extends Fragment> fragment) {
		// Leaving the journal tab finishes its action mode but keeps the checked rows; returning
		// restarts the mode if any row is still checked.
		if (mJournalEntriesFragment != null) {
			if (fragment == JournalEntriesFragment.class)
				mJournalEntriesFragment.switchedTabTo();
			else
				mJournalEntriesFragment.switchedTabFrom();
		}
	}
	
	WordPressApi getWordPressApi() {
		return mWordPressApi;
	}
	
	Map<String, Object> getUserProfile() {
		return mUserProfile;
	}
}
