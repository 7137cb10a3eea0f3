/*
 * Backs a list view of journal entries, where each entry is a map of post fields. Before a row is
 * drawn, the entry's custom-field array is flattened into key/value pairs. Callers change the rows
 * through add, remove and clear, and each of these alters the list and then calls onChanged on
 * every registered observer so the list redraws. getView shows the post date, the five scores and
 * their sum. Drawing either of the last two rows asks the owning fragment to check for more
 * entries, and that fragment also supplies the inflater and the resources.
 */
package com.garrerel.app;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evrimex.mind.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class JournalListAdapter implements ListAdapter {
	/**
	 * Observers registered by the list view. Because this is a set, an observer registered twice
	 * is notified only once per change.
	 */
	private final Set<DataSetObserver> mDataSetObservers;
	/**
	 * Rows in display order; a position indexes this list directly.
	 */
	private final List<Map<String, Object>> mJournalEntries;
	/**
	 * Held weakly so the adapter does not keep the fragment alive; getView dereferences it for
	 * paging, inflation and resources.
	 */
	private final WeakReference<JournalEntriesFragment> mFragment;

	public JournalListAdapter(JournalEntriesFragment fragment) {
		mDataSetObservers = new HashSet<DataSetObserver>();
		mJournalEntries = new ArrayList<Map<String, Object>>();
		mFragment = new WeakReference<JournalEntriesFragment>(fragment);
	}

	public void add(Map<String, Object> item) {
		mJournalEntries.add(item);

		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}

	/**
	 * Appends the whole batch in order and sends a single onChanged for all of it.
	 */
	public void add(List<Map<String, Object>> items) {
		mJournalEntries.addAll(items);

		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}

	public void remove(Map<String, Object> item) {
		// List.remove matches by map equality, so it drops the first entry whose fields equal
		// item's, not necessarily the same instance.
		mJournalEntries.remove(item);

		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}

	public void remove(List<Map<String, Object>> items) {
		// removeAll drops every entry equal to any of items, duplicates included.
		mJournalEntries.removeAll(items);

		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}

	public void clear() {
		mJournalEntries.clear();

		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.remove(observer);
	}

	@Override
	public int getCount() {
		return mJournalEntries.size();
	}

	@Override
	public Object getItem(int position) {
		return mJournalEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift after a remove; hasStableIds reports false to
		// match.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With 10 entries, positions 8 and 9 meet this test, so the fragment's check runs on every
		// redraw of those rows, not only the first. With 1 entry, position 0 also qualifies.
		if (position >= mJournalEntries.size() - 2) {
			mFragment.get().checkLoadMoreJournalEntries();
		}

		View rowView = convertView;

		// Only a fresh row is inflated and has its labels looked up; a recycled row reuses the
		// holder stored in its tag.
		if (rowView == null) {
			LayoutInflater inflater = mFragment.get().getActivity().getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_item_journal_entry, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.dateLabel = (TextView) rowView.findViewById(R.id.date_label);
			viewHolder.overallLabel = (TextView) rowView.findViewById(R.id.overall_label);
			viewHolder.motivationLabel = (TextView) rowView.findViewById(R.id.motivation_label);
			viewHolder.anxietyLabel = (TextView) rowView.findViewById(R.id.anxiety_label);
			viewHolder.concentrationLabel = (TextView) rowView.findViewById(R.id.concentration_label);
			viewHolder.confidenceLabel = (TextView) rowView.findViewById(R.id.confidence_label);
			viewHolder.decisionsLabel = (TextView) rowView.findViewById(R.id.decisions_label);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		Map<String, Object> journalEntry = mJournalEntries.get(position);
		Resources res = mFragment.get().getResources();

		Date date = (Date) journalEntry.get(Keys.POST_DATE);
		// With no locale argument, day and month names come from the device's default locale.
		SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d, yyyy");
		holder.dateLabel.setText(format.format(date));

		// A score missing from the custom fields makes get return null, which concatenation prints
		// as "null" on its label.
		Map<String, String> customFields = getCustomFieldsMap(journalEntry);
		String text = res.getString(R.string.motivation) + ": " + customFields.get(Keys.MOTIVATION);
		holder.motivationLabel.setText(text);

		text = res.getString(R.string.anxiety) + ": " + customFields.get(Keys.ANXIETY);
		holder.anxietyLabel.setText(text);

		text = res.getString(R.string.concentration) + ": " + customFields.get(Keys.CONCENTRATION);
		holder.concentrationLabel.setText(text);

		text = res.getString(R.string.confidence) + ": " + customFields.get(Keys.CONFIDENCE);
		holder.confidenceLabel.setText(text);

		text = res.getString(R.string.decisions) + ": " + customFields.get(Keys.DECISIONS);
		holder.decisionsLabel.setText(text);

		String overallString = getOverall(customFields);
		holder.overallLabel.setText(overallString);
		// The colour bands are strict at both ends: 20.5 is green, 13.5 is red, and 14 through 20
		// inclusive get the theme colour.
		double overall = Double.parseDouble(overallString);
		if (overall > 20) {
			holder.overallLabel.setBackgroundColor(res.getColor(R.color.positive_green));
		} else if (overall < 14) {
			holder.overallLabel.setBackgroundColor(res.getColor(R.color.negative_red));
		} else {
			holder.overallLabel.setBackgroundColor(res.getColor(R.color.fearless_mind_theme));
		}

		return rowView;
	}

	@Override
	public int getItemViewType(int position) {
		// There is one row layout, so every position shares type 0 and any convertView is a
		// journal row.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Sums the five scores. A field that is missing (parseDouble(null) throws) or not numeric
	 * counts as 0. "#.#" keeps at most one decimal and drops a trailing zero: 3 + 4 + 2.5 + 5 + 4
	 * gives "18.5", and 20.0 gives "20". The point is used in every locale, so getView can parse it.
	 */
	private String getOverall(Map<String, String> customFields) {
		double overall = 0;

		try {
			overall += Double.parseDouble(customFields.get(Keys.MOTIVATION));
		} catch (Exception e) {
			;
		}

		try {
			overall += Double.parseDouble(customFields.get(Keys.ANXIETY));
		} catch (Exception e) {
			;
		}

		try {
			overall += Double.parseDouble(customFields.get(Keys.CONCENTRATION));
		} catch (Exception e) {
			;
		}

		try {
			overall += Double.parseDouble(customFields.get(Keys.CONFIDENCE));
		} catch (Exception e) {
			;
		}

		try {
			overall += Double.parseDouble(customFields.get(Keys.DECISIONS));
		} catch (Exception e) {
			;
		}

		DecimalFormat format = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));

		return format.format(overall);
	}

	private Map<String, String> getCustomFieldsMap(Map<String, Object> journalEntry) {
		// CUSTOM_FIELDS holds an array of maps, each with a KEY and a VALUE entry. For example,
		// {key: journal_anxiety, value: "4"} becomes ANXIETY -> "4". If a key repeats, its later
		// value overwrites the earlier one.
		Object[] customFieldsArray = (Object[]) journalEntry.get(Keys.CUSTOM_FIELDS);
		Map<String, String> customFields = new HashMap<String, String>(customFieldsArray.length);

		for (Object obj : customFieldsArray) {
			@SuppressWarnings("unchecked")
			Map<String, String> field = (Map<String, String>) obj;
			customFields.put(field.get(Keys.KEY), field.get(Keys.VALUE));
		}

		return customFields;
	}

	/**
	 * Caches each row's labels so findViewById runs only once per inflated row.
	 */
	private static class ViewHolder {
		private TextView dateLabel;
		private TextView overallLabel;
		private TextView motivationLabel;
		private TextView anxietyLabel;
		private TextView concentrationLabel;
		private TextView confidenceLabel;
		private TextView decisionsLabel;
	}
}
