/*
 * Hosts JournalEntryFragment to create or edit one journal post. It gives the fragment a
 * WordPressApi built from the credentials, the user's profile and the entry being edited. The
 * entry and profile arrive through static fields that are cleared on first read, or from saved
 * state after recreation; a null entry means a new post. Back presses go to the fragment, and
 * executeConfirmedBackPress runs the default back behavior that the override skips.
 */
package com.garrerel.app;

import android.os.Bundle;

import com.evrimex.mind.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.caltetec.android.WordPressApi;

public class JournalEntryActivity extends RoboSpiceSherlockFragmentActivity {
	/**
	 * Handoff slots filled by JournalEntriesFragment before it starts this activity; onCreate
	 * moves them into instance fields and nulls them.
	 */
	static Map<String, Object> sJournalEntry;
	static Map<String, Object> sUserProfile;
	
	private WordPressApi mWordPressApi;
	private Map<String, Object> mUserProfile;
	private Map<String, Object> mJournalEntry;
	
	private JournalEntryFragment mJournalEntryFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (sJournalEntry != null) {
			mJournalEntry = sJournalEntry;
			sJournalEntry = null;
		}
		
		// The key is checked because the entry is saved only when present; a new post therefore
		// restores no entry and stays null.
		if (savedInstanceState != null && savedInstanceState.containsKey(Keys.JOURNAL_ENTRY))
			mJournalEntry =
				(Map<String, Object>) savedInstanceState.getSerializable(Keys.JOURNAL_ENTRY);
		
		if (sUserProfile != null) {
			mUserProfile = sUserProfile;
			sUserProfile = null;
		}
		
		if (savedInstanceState != null) {
			mUserProfile = (Map<String, Object>) savedInstanceState.getSerializable(Keys.USER_PROFILE);
		}
		
		Assert.assertNotNull(mUserProfile);
		
		String username;
		String password;
		
		// The title and fragment are set up only on first creation. After recreation the fragment
		// manager restores the fragment, and it is looked up again.
		if (savedInstanceState == null) {
			username = getIntent().getExtras().getString(Keys.USERNAME);
			password = getIntent().getExtras().getString(Keys.PASSWORD);
			
			// The title follows whether an entry was handed over: edit for an existing post, new
			// otherwise.
			if (mJournalEntry != null)
				getSupportActionBar().setTitle(R.string.edit_journal);
			else
				getSupportActionBar().setTitle(R.string.new_journal);
			
			mJournalEntryFragment = new JournalEntryFragment();
			
			getSupportFragmentManager()
				.beginTransaction()
				.add(android.R.id.content, mJournalEntryFragment)
				.commit();
		} else {
			mJournalEntryFragment =
				(JournalEntryFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
			username = savedInstanceState.getString(Keys.USERNAME);
			password = savedInstanceState.getString(Keys.PASSWORD);
		}
		
		mWordPressApi = new WordPressApi(
			this,
			getString(R.string.xmlrpc_url),
			username,
			password
		);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The cast requires the profile to be a HashMap at runtime; any other Map type throws
		// ClassCastException here.
		outState.putSerializable(Keys.USER_PROFILE, (HashMap<String, Object>) mUserProfile);
		outState.putString(Keys.USERNAME, mWordPressApi.getUsername());
		outState.putString(Keys.PASSWORD, mWordPressApi.getPassword());
		
		if (mJournalEntry != null)
			outState.putSerializable(Keys.JOURNAL_ENTRY, (Serializable) mJournalEntry);
	}
	
	@Override
	public void onBackPressed() {
		// The default back action is skipped here and runs only through executeConfirmedBackPress.
		mJournalEntryFragment.backPressed();
	}
	
	void executeConfirmedBackPress() {
		super.onBackPressed();
	}
	
	WordPressApi getWordPressApi() {
		return mWordPressApi;
	}
	
	Map<String, Object> getUserProfile() {
		return mUserProfile;
	}
	
	Map<String, Object> getJournalEntry() {
		return mJournalEntry;
	}
}
