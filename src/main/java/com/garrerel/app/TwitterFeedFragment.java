/*
 * Shows tweets fetched as a JSON array from the timeline_url string resource. An AsyncTask fetches
 * them each time the fragment starts and hands the array to the adapter on the main thread. onStop
 * clears the adapter, so each visible period loads again from scratch. A failed fetch passes null,
 * and the list stays empty.
 */
package com.garrerel.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.evrimex.mind.R;

import java.net.URL;

import org.json.JSONArray;

/**
 * Home tab: the tweet timeline, loaded in the background each time the fragment starts. A load
 * that fails leaves the list empty.
 */
public class TwitterFeedFragment extends SherlockListFragment {
	private TwitterListAdapter mListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_transparent_background, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Created here rather than in onStart, so the later onStart and onStop calls find a
		// non-null adapter.
		mListAdapter = new TwitterListAdapter(getActivity());
		setListAdapter(mListAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		new AsyncTask<String, Void, JSONArray>() {
			@Override
			protected JSONArray doInBackground(String... urls) {
				try {
					// Any failure, such as a bad URL, a network error or a body that is not a JSON
					// array, is printed and turned into null. onPostExecute therefore still runs.
					return new JSONArray(ZoneAsyncTask.getInputStreamResponse(new URL(urls[0])));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONArray tweets) {
				// Runs on the main thread. tweets is null after a failed load, and the test for
				// that case expects an adapter count of 0.
				mListAdapter.setArray(tweets);
			}
		}.execute(getString(R.string.timeline_url));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Empties the list when the fragment stops, so a restart shows only what the next fetch
		// returns.
		mListAdapter.clear();
	}
}
