/*
 * Holds string constants shared across the app. Most are map keys for fields of posts, custom
 * fields, profiles and tweets. The namespaced ones serve as Intent extras and preference keys.
 * LoginActivity uses USERNAME both as a saved preference and as an extra, and uses PASSWORD as an
 * extra.
 */
package com.garrerel.app;

final class Keys {
	/**
	 * KEY and VALUE name the two entries in each custom-field map that JournalListAdapter
	 * flattens.
	 */
	static final String KEY = "key";
	static final String VALUE = "value";
	static final String CUSTOM_FIELDS = "custom_fields";
	static final String RESULTS = "results";
	static final String POST_ID = "post_id";
	static final String OVERALL = "journal_overall";
	/**
	 * These five score keys are the ones summed into the list row's overall value.
	 */
	static final String MOTIVATION = "journal_motivation";
	static final String ANXIETY = "journal_anxiety";
	static final String CONCENTRATION = "journal_concentration";
	static final String CONFIDENCE = "journal_confidence";
	static final String DECISIONS = "journal_decisions";
	static final String WEAKNESS = "journal_weakness";
	static final String OBJECTIVE = "journal_objective";
	static final String STRENGTHS_1 = "journal_strengths1";
	static final String STRENGTHS_2 = "journal_strengths2";
	static final String STRENGTHS_3 = "journal_strengths3";
	static final String PLAN_1 = "journal_plan1";
	static final String PLAN_2 = "journal_plan2";
	static final String PLAN_3 = "journal_plan3";
	static final String NOTES = "journal_notes";
	static final String POST_DATE = "post_date_gmt";
	static final String JOURNAL_ENTRY = "com.garrerel.keys.JOURNAL_ENTRY";
	static final String CREATED_DATE = "created_at";
	static final String ID = "id";
	static final String USER_PROFILE = "com.garrerel.keys.USER_PROFILE";
	static final String AUTHOR_ID = "post_author";
	static final String JOURNAL = "journal";
	static final String FIRST_NAME = "first_name";
	static final String LAST_NAME = "last_name";
	static final String TWEET_ID = "id_str";
	static final String TWEET_TEXT = "text";
	static final String USERNAME = "com.garrerel.keys.USERNAME";
	static final String PASSWORD = "com.garrerel.keys.PASSWORD";
	static final String USER_ID = "user_id";
	static final String ACCESS_TOKEN = "access_token";
}
