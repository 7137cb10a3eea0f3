/*
 * Shows the channels as an expandable list of video groups and opens a tapped video's page through
 * an ACTION_VIEW intent. onCreateView keeps the list and progress views. onResume starts loading
 * only while the list has no adapter, so coming back after a load does not fetch again.
 * ZoneAsyncTask then calls receive, which installs the adapter and hides the progress view.
 */
package com.garrerel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.evrimex.mind.R;

import java.util.List;

/**
 * Zone tab: the channels as groups of their videos
 */
public class ZoneFragment extends SherlockFragment {
	
	private ExpandableListView listView;
	private View progress;
	/**
	 * Null until receive runs, so child clicks before the load finishes do nothing.
	 */
	ZoneExpandableListAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_zone, container, false);
		// keep reference to list, progress
		listView = (ExpandableListView)v.findViewById(R.id.zone_list);
		progress = v.findViewById(R.id.zone_progress);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (listView.getAdapter() == null) {
			// load the page
			loadZone();
		}
		// Set on every resume, replacing the listener from the previous resume.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (adapter != null) {
					ZoneChild video = (ZoneChild)adapter.getChild(groupPosition, childPosition);
					ZoneGroup group = (ZoneGroup)adapter.getGroup(groupPosition);
					String uri = "https://vimeo.com/channels/"+group.getId()+"/"+video.getId();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(uri));
					getActivity().startActivity(i);
				}
				// Returning false reports the click as not handled here.
				return false;
			}
		});
	}
	
	private void loadZone() {
		progress.setVisibility(View.VISIBLE);
		// Must stay in the order of the groups ZoneAsyncTask builds, which it fills by position.
		String[] channels = {"thefearlessmindzone", "613348", "622063"};
		ZoneAsyncTask task = new ZoneAsyncTask(this);
		task.execute(channels);
	}
	
	/**
	 * Called on the UI thread; if anything throws, the exception is dropped and the progress view
	 * stays visible.
	 */
	public void receive(List<ZoneGroup> zoneGroups) {
		try {
			this.adapter = new ZoneExpandableListAdapter(getSherlockActivity(), zoneGroups);
			listView.setAdapter(this.adapter);
			progress.setVisibility(View.GONE);
		} catch (Exception e) {
			// ignore
		}
	}
}
