/*
 * Shows a JSON array of tweets in a ListView, one row per entry, with the tweet's text and a short
 * age label. setArray and clear swap the array and call onChanged on each registered observer so
 * the list asks again for its count and rows; getCount treats a missing array as empty. getView
 * reuses recycled rows through a holder kept in the view's tag, reads the text and creation date
 * of the tweet at that position, and turns the time since then into labels such as "3d" or "5h",
 * or a calendar date once the gap reaches a week.
 */
package com.garrerel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evrimex.mind.R;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter manages JSONArray of tweets
 */
public class TwitterListAdapter implements ListAdapter {
	/**
	 * Held weakly and read only when a new row is inflated, so the activity must still be alive
	 * whenever getView has no recycled view.
	 */
	private final WeakReference<Activity> mActivity;
	/**
	 * A set, so registering the same observer twice keeps one entry and it gets one onChanged per
	 * change.
	 */
	private final Set<DataSetObserver> mDataSetObservers = new HashSet<DataSetObserver>();
	/**
	 * Null until setArray; getItem and getView read it without a null check, so they may only be
	 * called for positions below getCount.
	 */
	private JSONArray mTweets = null;

	public TwitterListAdapter(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	public void setArray(JSONArray arr) {
		mTweets = arr;
		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}

	/**
	 * After this getCount returns 0 and the list shows no rows.
	 */
	public void clear() {
		mTweets = null;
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
		return mTweets != null ? mTweets.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Stays null when getJSONObject throws, for an index past the end or an entry that is not
		// a JSON object.
		JSONObject obj = null;
		try {
			obj = mTweets.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// Ids are only positions and hasStableIds is false, so an id does not follow a tweet
		// across setArray.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if(rowView == null) {
			LayoutInflater inflater = mActivity.get().getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_item_tweet, parent, false);

			// cache view fields into the holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tweetLabel = (TextView) rowView.findViewById(R.id.tweet_label);
			viewHolder.dateLabel = (TextView) rowView.findViewById(R.id.date_label);

			// associate the holder with the view for later lookup
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		JSONObject tweet = null;
		try {
			tweet = mTweets.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returning early leaves a recycled row with the labels it showed before.
			return rowView;
		}
		String tweetText = null;
		String date = null;
		try {
			tweetText = tweet.getString(Keys.TWEET_TEXT);
			date = tweet.getString(Keys.CREATED_DATE);
		} catch (JSONException e) {
			e.printStackTrace();
			return rowView;
		}
		holder.tweetLabel.setText(tweetText);

		// parse the date; the feed writes its day and month names in English
		SimpleDateFormat format = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		Date dateObj = null;
		try {
			dateObj = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Null only when parsing failed, in which case the date label is blanked.
		if (dateObj == null) {
			holder.dateLabel.setText("");
			return rowView;
		}
		Date nowDate = new Date();
		// A tweet dated after the device's clock, which may run behind, counts as just sent.
		Interval interval = new Interval(Math.min(dateObj.getTime(), nowDate.getTime()), nowDate.getTime());
		// Months are left out, so a 40-day gap becomes 5 weeks and 5 days and takes the weeks
		// branch; a gap of 3 days 4 hours gives "3d", and a zero gap gives "0s".
		Period p = interval.toPeriod(PeriodType.yearWeekDayTime());
		if (p.getYears() > 0) {
			// No locale is given here, so month names follow the device's default locale.
			SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM yy");
			holder.dateLabel.setText(outputFormat.format(dateObj));
		} else if (p.getWeeks() > 0) {
			SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM");
			holder.dateLabel.setText(outputFormat.format(dateObj));
		} else if (p.getDays() > 0) {
			holder.dateLabel.setText(""+p.getDays()+"d");
		} else if (p.getHours() > 0) {
			holder.dateLabel.setText(""+p.getHours()+"h");
		} else if (p.getMinutes() > 0) {
			holder.dateLabel.setText(""+p.getMinutes()+"m");
		} else {
			holder.dateLabel.setText(""+p.getSeconds()+"s");
		}
		return rowView;
	}

	@Override
	public int getItemViewType(int position) {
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
	 * A viewholder allows quicker retrieval and memoization
	 * of View references.
	 */
	private static class ViewHolder {
		/**
		 * Looked up once when the row is inflated, then reused each time the row is recycled.
		 */
		private TextView tweetLabel;
		private TextView dateLabel;
	}
}
