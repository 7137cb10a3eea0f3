/*
 * Shows a list of ZoneGroup objects in an ExpandableListView. Each group is a row with its name,
 * and each video in that group's list is a child row with the video's name. Counts and items are
 * read from the live lists on every call, so a caller that changes them must notify the adapter.
 * Group and child rows both go through one helper, which reuses a recycled view when it is given
 * one.
 */
package com.garrerel.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Zone channels as groups, their videos as children: each row shows the name.
 */
public class ZoneExpandableListAdapter extends BaseExpandableListAdapter {
	private final Activity mActivity;
	/**
	 * Kept by reference, not copied. Every count, item and row is read from these groups and their
	 * video lists at call time.
	 */
	private final List<ZoneGroup> mGroups;

	public ZoneExpandableListAdapter(Activity activity, List<ZoneGroup> groups) {
		mActivity = activity;
		mGroups = groups;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).getVideos().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).getVideos().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds returns false, so the list cannot follow a row
		// by id once items are inserted or removed.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return row(android.R.layout.simple_expandable_list_item_1, mGroups.get(groupPosition).getName(), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ZoneChild video = mGroups.get(groupPosition).getVideos().get(childPosition);
		return row(android.R.layout.simple_list_item_1, video.getName(), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View row(int layout, String text, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled view is assumed to come from the same layout. Both layouts used here have
		// android.R.id.text1, which receives the text. A new row is inflated without being
		// attached to the parent.
		if (rowView == null)
			rowView = mActivity.getLayoutInflater().inflate(layout, parent, false);
		((TextView) rowView.findViewById(android.R.id.text1)).setText(text);
		return rowView;
	}
}
