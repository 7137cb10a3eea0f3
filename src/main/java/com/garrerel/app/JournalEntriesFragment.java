/*
 * Shows the current user's journal posts, loaded from WordPress in blocks, and lets the user check
 * rows and delete them through a contextual action mode. Tapping a row or the new-entry menu item
 * opens JournalEntryActivity. Loading is a chain of requests: each asks for the next 100 posts and
 * keeps those by this user that are not listed yet. When a block adds nothing, the chain asks
 * again, until enough empty responses end the feed. Row checks live in the ListView's choice
 * state, and checkMode starts or finishes the action mode to match. The host must be HomeActivity;
 * onStop resets all state and onStart reloads from the start.
 */
package com.garrerel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evrimex.mind.R;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.caltetec.android.WordPressApi;

public class JournalEntriesFragment extends SherlockListFragment implements AdapterView.OnItemLongClickListener {
	/**
	 * Posts asked for per request, and also the step by which mOffset advances after each request.
	 */
	private final int SIMULTANEOUS_ENTRIES_TO_LOAD = 100;
	/**
	 * Empty responses are counted until onStop, not per chain. Loading stops on the sixth empty
	 * response, since the test is strictly greater than this value.
	 */
	private final int ZERO_RESULT_CHECKS_BEFORE_DONE = 5;
	
	private JournalListAdapter mListAdapter;
	/**
	 * Ids of the posts already shown, so a post that is returned again is not added twice.
	 */
	private final List<String> mJournalEntryIds = new ArrayList<String>();
	private ActionMode mMode;
	private ProgressBar mActivityIndicator;
	
	private int mOffset = 0;
	private int mChecksWithoutResults = 0;
	private boolean mJournalEntriesLeft = true;
	/**
	 * True while a request chain is running; checkLoadMoreJournalEntries uses it so that a second
	 * chain never starts alongside the first.
	 */
	private boolean mLoadingJournalEntries = false;
	/**
	 * Set while another tab is shown, so onDestroyActionMode leaves the checks in place.
	 */
	private boolean mSwitchingTabs = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getActivity().getLayoutInflater()
			.inflate(R.layout.list_transparent_background, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ListView listView = getListView();

		mListAdapter = new JournalListAdapter(this);
		
		View listFooter = getActivity().getLayoutInflater().inflate(R.layout.list_activity_footer, null);
		
		mActivityIndicator = (ProgressBar) listFooter.findViewById(R.id.activity_indicator);
		
		// Passing false for isSelectable keeps the loading footer from acting as a list item.
		listView.addFooterView(listFooter, null, false);
		
		setListAdapter(mListAdapter);
		
		listView.setOnItemLongClickListener(this);
		// Multiple choice mode makes the ListView track checked positions, which isRowChecked and
		// the delete action read.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// onStop reset the offset and contents, so loading starts over at offset 0.
		mJournalEntriesLeft = true;
		loadJournalEntries();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		mOffset = 0;
		mChecksWithoutResults = 0;
		// The id list and the adapter are cleared together, so the duplicate check matches what
		// the list shows once onStart reloads.
		mJournalEntryIds.clear();
		mListAdapter.clear();
		
		if (mMode != null)
			mMode.finish();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.menu_journal, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		case R.id.menu_new_entry:
			Intent journalEntryIntent = new Intent(getActivity(), JournalEntryActivity.class);
			
			JournalEntryActivity.sUserProfile = ((HomeActivity) getActivity()).getUserProfile();
			// A null entry marks a new post; JournalEntryActivity picks the "new" title when no
			// entry is handed over.
			JournalEntryActivity.sJournalEntry = null;
			
			journalEntryIntent.putExtra(Keys.USERNAME, ((HomeActivity) getActivity()).getWordPressApi().getUsername());
			journalEntryIntent.putExtra(Keys.PASSWORD, ((HomeActivity) getActivity()).getWordPressApi().getPassword());
			
			startActivity(journalEntryIntent);
			
			result = true;
			
			break;
		default:
			result = super.onOptionsItemSelected(item);
			
			break;
		}
		
		return result;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		ListView listView = getListView();
		
		boolean isChecked = listView.isItemChecked(position);
		
		// In multiple choice mode a plain click already toggled this row's check, so it is flipped
		// back; a tap opens the entry and does not select it.
		listView.setItemChecked(position, !isChecked);
		
		Intent journalEntryIntent = new Intent(getActivity(), JournalEntryActivity.class);
		
		JournalEntryActivity.sUserProfile = ((HomeActivity) getActivity()).getUserProfile();
		JournalEntryActivity.sJournalEntry = (Map<String, Object>) mListAdapter.getItem(position);
		
		journalEntryIntent.putExtra(Keys.USERNAME, ((HomeActivity) getActivity()).getWordPressApi().getUsername());
		journalEntryIntent.putExtra(Keys.PASSWORD, ((HomeActivity) getActivity()).getWordPressApi().getPassword());
		
		startActivity(journalEntryIntent);
		
		// Opening an entry ends any selection in progress.
		if (mMode != null)
			mMode.finish();
	}

	// The item long-click listener for the list
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		toggleCheckedPosition(position);
		
		return true;
	}
	
	// Click handler for a row's check box
	public void onCheckBoxClicked(View checkBox) {
		// getPositionForView maps the tapped check box back to its row position.
		toggleCheckedPosition(getListView().getPositionForView(checkBox));
	}
	
	private void toggleCheckedPosition(int position) {
		ListView listView = getListView();
		
		listView.setItemChecked(position, !listView.isItemChecked(position));
		
		checkMode();
	}
	
	/**
	 * A request starts only if the feed has not been marked done and no chain is running.
	 */
	void checkLoadMoreJournalEntries() {
		if (mJournalEntriesLeft && !mLoadingJournalEntries) {
			loadJournalEntries();
		}
	}
	
	void switchedTabTo() {
		mSwitchingTabs = false;
		
		checkMode();
	}
	
	void switchedTabFrom() {
		mSwitchingTabs = true;
		
		if (mMode != null)
			mMode.finish();
	}
	
	/**
	 * The mode starts once, at the first checked row, and finishes when no check is left.
	 * onDestroyActionMode then nulls mMode.
	 */
	private void checkMode() {
		if (isRowChecked()) {
			if (mMode == null)
				mMode = getSherlockActivity().startActionMode(new ModeCallback());
		} else if (mMode != null) {
			mMode.finish();
		}
	}
	
	private boolean isRowChecked() {
		ListView listView = getListView();		
		SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
		boolean result = false;
		
		// The sparse array can hold false entries for rows that were unchecked, so the scan stops
		// at the first true value.
		for (int i = 0; i < checkedItems.size() && !result; ++i)
			result = checkedItems.valueAt(i);
		
		return result;
	}
	
	private void loadJournalEntries() {
		mActivityIndicator.setVisibility(View.VISIBLE);

		mLoadingJournalEntries = true;
		
		WordPressApi wordPressApi = ((HomeActivity) getActivity()).getWordPressApi();
		
		// mOffset is advanced right after the request is sent, so a follow-up from the callback
		// asks for the next block: offsets go 0, 100, 200 and so on.
		wordPressApi.getPosts(
			SIMULTANEOUS_ENTRIES_TO_LOAD,
			Keys.JOURNAL,
			mOffset,
			new WordPressApi.GetPostsCallback() {
				@Override
				public void success(Object[] response) {
					if (response.length > 0) {
						List<Map<String, Object>> journalEntriesToAdd = new ArrayList<Map<String, Object>>();
						
						String userId =
							(String) ((HomeActivity) getActivity()).getUserProfile().get(Keys.USER_ID);

						for (Object object : response) {
							Map<String, Object> journalEntry = (Map<String, Object>) object;
							
							String authorId = (String) journalEntry.get(Keys.AUTHOR_ID);
							
							// Only posts whose author id equals the user's id and whose post id is
							// not yet known are kept.
							if (authorId.equals(userId) &&
								!mJournalEntryIds.contains(journalEntry.get(Keys.POST_ID))) {
								mJournalEntryIds.add((String) journalEntry.get(Keys.POST_ID));
								journalEntriesToAdd.add(journalEntry);
							}
						}
						
						int length = journalEntriesToAdd.size();
						
						if (length > 0) {
							mLoadingJournalEntries = false;
							mListAdapter.add(journalEntriesToAdd);
							
							if (!mLoadingJournalEntries)
								mActivityIndicator.setVisibility(View.GONE);
						} else {
							// A block with no new posts of this user sends the next request at
							// once, and the indicator stays visible.
							loadJournalEntries();
						}
					} else {
						// With the limit of 5, empty responses one to five each send another
						// request, and the sixth marks the feed done.
						++mChecksWithoutResults;
						
						if (mChecksWithoutResults > ZERO_RESULT_CHECKS_BEFORE_DONE) {
							mJournalEntriesLeft = false;
							mLoadingJournalEntries = false;
							mActivityIndicator.setVisibility(View.GONE);
						} else {
							loadJournalEntries();
						}
					}
				}

				@Override
				public void failure(SpiceException exception) {
					// A failure ends the chain without marking the feed done, so
					// checkLoadMoreJournalEntries can start loading again later.
					mLoadingJournalEntries = false;
					mActivityIndicator.setVisibility(View.GONE);
					
					Context context = getActivity();
					
					// No dialog is shown once the fragment has no activity, or when the request
					// was cancelled.
					if (context != null && !(exception instanceof RequestCancelledException)) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						
						alertDialogBuilder.setMessage(exception.getLocalizedMessage());
						alertDialogBuilder.setPositiveButton(R.string.button_ok, null);
						
						AlertDialog alertDialog = alertDialogBuilder.create();
						
						alertDialog.show();
					}
				}
			}
		);
		
		mOffset += SIMULTANEOUS_ENTRIES_TO_LOAD;
	}

	private final class ModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			JournalEntriesFragment.this.getSherlockActivity()
				.getSupportMenuInflater().inflate(R.menu.menu_contextual_actions, menu);
			
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The contextual menu does not change after creation, so there is nothing to update.
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// A progress spinner replaces the pressed item until the deletion finishes or fails.
			item.setActionView(R.layout.actionbar_indeterminate_progress);
			
			ListView listView = getListView();
			SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
			final List<Map<String, Object>> journalEntriesToDelete = new ArrayList<Map<String, Object>>();
			
			// Only true values are collected, since unchecked rows can remain as false entries;
			// their keys are adapter positions.
			for (int i = 0; i < checkedItems.size(); ++i)
				if (checkedItems.valueAt(i))
					journalEntriesToDelete.add(
						(Map<String, Object>) mListAdapter.getItem(checkedItems.keyAt(i))
					);
			
			// With nothing checked, the spinner is removed and the mode ends without any request.
			if (journalEntriesToDelete.size() > 0) {
				deletePosts(
					journalEntriesToDelete,
					new ArrayList<Map<String, Object>>(journalEntriesToDelete.size()),
					mode,
					item
				);
			} else {
				item.setActionView(null);
				
				mode.finish();
			}
			
			return true;
		}
		
		/**
		 * Deletes posts one at a time: the first entry is deleted, moved to deletedPosts on
		 * success, and the rest follow recursively. The adapter is updated once, after the last
		 * deletion or the first failure. postsToDelete must not be empty.
		 */
		private void deletePosts(
			final List<Map<String, Object>> postsToDelete,
			final List<Map<String, Object>> deletedPosts,
			final ActionMode mode,
			final MenuItem item) {
			
			WordPressApi wordPressApi = ((HomeActivity) getActivity()).getWordPressApi();
			
			wordPressApi.deletePost(
				(String) postsToDelete.get(0).get(Keys.POST_ID),
				new WordPressApi.DeletePostCallback() {
					@Override
					public void success(boolean response) {
						// An entry moves to deletedPosts only after the server confirms it, so on
						// a failure it stays in the list.
						deletedPosts.add(postsToDelete.remove(0));
						
						if (postsToDelete.size() > 0) {
							deletePosts(postsToDelete, deletedPosts, mode, item);
						} else {
							mListAdapter.remove(deletedPosts);
							item.setActionView(null);
							mode.finish();
						}
					}
					
					@Override
					public void failure(SpiceException exception) {
						// The posts deleted before the failure leave the list; the rest stay.
						mListAdapter.remove(deletedPosts);
						item.setActionView(null);
						mode.finish();
						
						Context context = getActivity();
						
						if (context != null) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							
							alertDialogBuilder.setMessage(exception.getLocalizedMessage());
							alertDialogBuilder.setPositiveButton(R.string.button_ok, null);
							
							AlertDialog alertDialog = alertDialogBuilder.create();
							
							alertDialog.show();
						}
					}
				}
			);
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// When the mode ended because another tab was shown, the checks are kept so that
			// switchedTabTo can restart the mode.
			if (!mSwitchingTabs) {
				ListView listView = getListView();
				SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
			
				for (int i = 0; i < checkedItems.size(); ++i)
					if (checkedItems.valueAt(i))
						listView.setItemChecked(checkedItems.keyAt(i), false);
			
				listView.clearChoices();
			}
			
			// Only the destruction of the current mode clears mMode, so checkMode can start a new
			// one afterwards.
			if (mode == mMode)
				mMode = null;
		}
	}
}
