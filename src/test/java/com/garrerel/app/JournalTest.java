/*
 * Robolectric tests of the journal tab and the entry form, on one fixed screen size. Each test
 * uses a fresh stub server and a bound RoboSpice service. Tests sign in and open the journal list,
 * then check the outcome both in the list rows and in the posts stored on the server, read back
 * over XML-RPC. Covered cases: score labels and overall colours, loading the next page when the
 * end of the list is shown, multi-select deletion and its partial failure, required fields on a
 * new entry, editing that sends only changed fields, and when leaving the form asks for
 * confirmation. Small helpers act the way a user would: menu clicks, typed text and arrow-key
 * slider steps.
 */
package com.garrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrimex.mind.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class JournalTest {
	private Process mStubs;
	private HomeActivity mHome;

	@Before
	public void setUp() throws Exception {
		// Sign-in is left to each test through journal(), because some tests change the server's
		// posts before the list first loads.
		mStubs = AppHost.startStubs();
		AppHost.bindSpiceService();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.tearDown(mStubs);
	}

	/** Signs in as ann and shows the journal tab once its list has loaded. */
	private ListView journal() {
		// Tab 1 is the journal. Its fragment is found through the pager's tag for page 1.
		mHome = AppHost.signIn("ann", "secret1").get();
		mHome.getSupportActionBar().getTabAt(1).select();
		JournalEntriesFragment fragment = AppHost.page(mHome, 1);
		ListView list = fragment.getListView();
		// Requiring rows as well as a hidden indicator keeps the wait from ending while the list
		// is still empty.
		AppHost.waitFor(() -> list.findViewById(R.id.activity_indicator).getVisibility() == View.GONE
			&& fragment.getListAdapter().getCount() > 0);
		return list;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The journal posts on the stand-in, newest first. */
	private static Object[] storedPosts() throws Exception {
		// Asks only for posts of the journal type, using the same blog id and credentials the app
		// signs in with.
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("post_type", "journal");
		// The XML-RPC client returns arrays as Object[] and structs as maps, hence these casts.
		return (Object[]) AppHost.rpc("wp.getPosts", 1, "ann", "secret1", filter);
	}

	/** The custom fields of a post on the stand-in (the newest for null), key to value. */
	private static Map<String, String> storedFields(String postId) throws Exception {
		// Posts come newest first, so a null id takes the first one. An id that matches no post
		// makes the method return null.
		for (Object post : storedPosts()) {
			Map<String, Object> journalEntry = (Map<String, Object>) post;
			if (postId == null || postId.equals(journalEntry.get("post_id"))) {
				Map<String, String> fields = new HashMap<String, String>();
				for (Object field : (Object[]) journalEntry.get("custom_fields"))
					fields.put(((Map<String, String>) field).get("key"), ((Map<String, String>) field).get("value"));
				return fields;
			}
		}
		return null;
	}

	private static List<String> journalPostIds() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (Object post : storedPosts())
			ids.add((String) ((Map<String, Object>) post).get("post_id"));
		return ids;
	}

	private JournalEntryActivity openStartedEntry() {
		// Clicking a row or a menu item only records the intent under Robolectric. The test starts
		// the recorded intent itself, through AppHost, so tearDown stops it too.
		return AppHost.start(JournalEntryActivity.class, shadowOf(mHome).getNextStartedActivity()).get();
	}

	private JournalEntryActivity newEntry() {
		assertTrue(shadowOf(mHome).clickMenuItem(R.id.menu_new_entry));
		return openStartedEntry();
	}

	private static void setText(JournalEntryActivity entry, int id, String text) {
		((TextView) entry.findViewById(id)).setText(text);
	}

	private static void dragRight(JournalEntryActivity entry, int slider, int steps) {
		// Each DPAD_RIGHT key press moves the SeekBar one key step, as an arrow key would, and
		// goes through its change listener. Steps are counted, not set, so the app's own scaling
		// decides the shown value.
		SeekBar seekBar = (SeekBar) entry.findViewById(slider);
		for (int i = 0; i < steps; ++i)
			seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	private static void save(JournalEntryActivity entry) {
		assertTrue(shadowOf(entry).clickMenuItem(R.id.menu_save));
		// Saving is asynchronous. The wait ends when the form finishes after the server replies.
		AppHost.waitFor(entry::isFinishing);
	}

	private void clickShownDelete() {
		ArrayList<View> delete = new ArrayList<View>();
		// More than one view may carry the text "Delete". Only a shown one is clicked, and get
		// throws if none is shown.
		mHome.getWindow().getDecorView().findViewsWithText(delete, "Delete", View.FIND_VIEWS_WITH_TEXT);
		delete.stream().filter(View::isShown).findFirst().get().performClick();
	}

	private boolean deleteActionShown() {
		ArrayList<View> views = new ArrayList<View>();
		mHome.getWindow().getDecorView().findViewsWithText(views, "Delete", View.FIND_VIEWS_WITH_TEXT);
		// True only while a visible view carries the delete text, which is how the tests tell
		// whether the selection mode's action is on screen.
		return views.stream().anyMatch(View::isShown);
	}

	/** Under a locale whose decimal separator is a comma. */
	@Test
	@Config(qualifiers = "+en-rDE")
	public void listsOwnEntriesWithScoresAndOverallColour() {
		ListView list = journal();
		// The server holds three journal posts for this user, so the list must show exactly three
		// rows.
		assertEquals(3, ((JournalEntriesFragment) AppHost.page(mHome, 1)).getListAdapter().getCount());
		View newest = list.getChildAt(0);
		assertEquals("Saturday, December 12, 2026", text(newest, R.id.date_label));
		assertEquals(Arrays.asList("Motivation: 3.0", "Anxiety: 3.5", "Concentration: 3.0", "Confidence: 3.5", "Decisions: 3.0"),
			Arrays.asList(text(newest, R.id.motivation_label), text(newest, R.id.anxiety_label),
				text(newest, R.id.concentration_label), text(newest, R.id.confidence_label), text(newest, R.id.decisions_label)));
		// Expected overall totals and label background colours for the three rows, newest first. A
		// whole total shows without a decimal part, for example "16".
		int[] colours = { R.color.fearless_mind_theme, R.color.negative_red, R.color.positive_green };
		String[] overall = { "16", "13", "21.2" };
		for (int i = 0; i < 3; ++i) {
			TextView label = (TextView) list.getChildAt(i).findViewById(R.id.overall_label);
			assertEquals(overall[i], label.getText().toString());
			assertEquals(mHome.getResources().getColor(colours[i]), ((ColorDrawable) label.getBackground()).getColor());
		}
	}

	@Test
	public void loadsTheNextPageWhenTheLastRowsAreDrawn() throws Exception {
		Map<String, Object> post = new HashMap<String, Object>();
		post.put("post_type", "journal");
		post.put("post_status", "publish");
		post.put("custom_fields", new Object[0]);
		// 101 new posts plus the three already stored make 104. The first page is expected to stop
		// at 100 rows.
		for (int i = 0; i < 101; ++i)
			AppHost.rpc("wp.newPost", 1, "ann", "secret1", post);
		ListView list = journal();
		JournalEntriesFragment fragment = AppHost.page(mHome, 1);
		assertEquals(100, fragment.getListAdapter().getCount());
		// Selecting row 99 brings the last row into view, which must fetch the next page. The four
		// remaining posts then give 104 rows.
		list.setSelection(99);
		AppHost.waitFor(() -> fragment.getListAdapter().getCount() == 104);
	}

	@Test
	public void deletesCheckedEntriesKeepingTheSelectionAcrossTabs() throws Exception {
		ListView list = journal();
		// A long click starts the selection mode with row 0 checked. Clicking the first child view
		// of row 1 then checks that row as well.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
		AppHost.waitFor(() -> true);
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1) && !list.isItemChecked(2));
		assertTrue(deleteActionShown());

		// Leaving for the zone tab must hide the delete action. Coming back must show it again
		// with the same two rows still checked.
		mHome.getSupportActionBar().getTabAt(2).select();
		AppHost.waitFor(() -> true);
		assertFalse(deleteActionShown());
		mHome.getSupportActionBar().getTabAt(1).select();
		AppHost.waitFor(() -> true);
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
		assertTrue(deleteActionShown());

		// Deleting the two checked rows leaves one row, the oldest. The server is expected to keep
		// exactly the posts listed below.
		clickShownDelete();
		JournalEntriesFragment fragment = AppHost.page(mHome, 1);
		AppHost.waitFor(() -> fragment.getListAdapter().getCount() == 1);
		assertFalse(deleteActionShown());
		assertEquals("Tuesday, December 1, 2026", text(list.getChildAt(0), R.id.date_label));
		assertEquals(Arrays.asList("104", "101"), journalPostIds());
	}

	@Test
	public void deletionFailingPartwayDropsTheDeletedRowsAndEndsTheMode() throws Exception {
		ListView list = journal();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		// Deleting the second checked post straight on the server makes the app's own delete of it
		// fail after the first one succeeds.
		AppHost.rpc("wp.deletePost", 1, "ann", "secret1", ((Map<String, Object>) list.getItemAtPosition(1)).get("post_id"));
		AppHost.waitFor(() -> true);
		clickShownDelete();
		JournalEntriesFragment fragment = AppHost.page(mHome, 1);
		// The expected result: only the row whose delete succeeded is gone, the failed one stays
		// in the list, and the selection mode still ends.
		AppHost.waitFor(() -> fragment.getListAdapter().getCount() == 2 && !deleteActionShown());
		assertEquals("Tuesday, December 1, 2026", text(list.getChildAt(1), R.id.date_label));
		assertEquals(Arrays.asList("104", "101"), journalPostIds());
	}

	/** Under a locale whose decimal separator is a comma. */
	@Test
	@Config(qualifiers = "+en-rDE")
	public void newEntryRequiresObjectiveAndPlanThenPublishesAllFields() throws Exception {
		journal();
		JournalEntryActivity entry = newEntry();
		assertEquals(entry.getString(R.string.new_journal), entry.getSupportActionBar().getTitle());
		assertEquals("", text(entry.getWindow().getDecorView(), R.id.objective_field));

		// Saving an empty form must put the required-field error on both the objective and the
		// first plan field, and send nothing.
		assertTrue(shadowOf(entry).clickMenuItem(R.id.menu_save));
		String required = entry.getString(R.string.error_field_required);
		assertEquals(required, ((TextView) entry.findViewById(R.id.objective_field)).getError());
		assertEquals(required, ((TextView) entry.findViewById(R.id.plan_1_field)).getError());
		// The pause gives any stray save request time to reach the server. The form must still be
		// open and the server must still hold four journal posts.
		Thread.sleep(300);
		AppHost.waitFor(() -> true);
		assertFalse(entry.isFinishing());
		assertEquals(4, journalPostIds().size());

		setText(entry, R.id.objective_field, "Qualify for the final");
		setText(entry, R.id.plan_1_field, "Swim");
		setText(entry, R.id.notes_field, "Good day");
		// Untouched sliders show 3.0, as anxiety does below. Ten steps take motivation to 4.0 and
		// four take decisions to 3.4, so the expected overall is 4.0 + 3.0 + 3.0 + 3.0 + 3.4 =
		// 16.4.
		dragRight(entry, R.id.motivation_slider, 10);
		dragRight(entry, R.id.decision_making_slider, 4);
		assertEquals("4.0", text(entry.getWindow().getDecorView(), R.id.motivation_slider_label));
		save(entry);

		Map<String, String> fields = storedFields(null);
		// All 15 fields are stored, empty ones included. Plans carry a number prefix, so an empty
		// plan 2 is stored as "2. ".
		assertEquals(15, fields.size());
		assertEquals("Qualify for the final", fields.get("journal_objective"));
		assertEquals("1. Swim", fields.get("journal_plan1"));
		assertEquals("2. ", fields.get("journal_plan2"));
		assertEquals("Good day", fields.get("journal_notes"));
		assertEquals("4.0", fields.get("journal_motivation"));
		assertEquals("3.0", fields.get("journal_anxiety"));
		assertEquals("3.4", fields.get("journal_decisions"));
		assertEquals("16.4", fields.get("journal_overall"));
	}

	@Test
	public void editEntryIsFilledFromThePostAndSendsOnlyChangedFields() throws Exception {
		ListView list = journal();
		// A plain click opens the entry for editing and must not check the row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(list.isItemChecked(0));
		JournalEntryActivity entry = openStartedEntry();
		View form = entry.getWindow().getDecorView();
		// The form is filled from the stored post. Plans are shown without their stored number
		// prefix, and an empty plan 3 stays blank.
		assertEquals(entry.getString(R.string.edit_journal), entry.getSupportActionBar().getTitle());
		assertEquals("Steady tempo run", text(form, R.id.objective_field));
		assertEquals("Even splits", text(form, R.id.plan_1_field));
		assertEquals("", text(form, R.id.plan_3_field));
		assertEquals("Rhythm", text(form, R.id.strengths_1_field));
		assertEquals("3.5", text(form, R.id.anxiety_slider_label));

		// Another device changes plan 2 meanwhile: a save that sent unchanged fields would undo it.
		Map<String, Object> plan2 = new HashMap<String, Object>();
		plan2.put("id", "1208");
		plan2.put("key", "journal_plan2");
		plan2.put("value", "2. Breathe out");
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("custom_fields", new Object[] { plan2 });
		// Changes plan 2 of post 103 directly on the server while the form is still open.
		AppHost.rpc("wp.editPost", 1, "ann", "secret1", 103, content);

		setText(entry, R.id.objective_field, "Tempo run");
		// After the save, plan 2 must keep the server-side change and plan 1 its stored value,
		// which shows only the changed objective was sent.
		save(entry);
		Map<String, String> fields = storedFields("103");
		assertEquals(15, fields.size());
		assertEquals("Tempo run", fields.get("journal_objective"));
		assertEquals("2. Breathe out", fields.get("journal_plan2"));
		assertEquals("1. Even splits", fields.get("journal_plan1"));
	}

	@Test
	public void leavingTheFormConfirmsOnlyUnsavedInput() {
		ListView list = journal();
		JournalEntryActivity entry = newEntry();
		// A new form with nothing typed in closes on Back without asking.
		entry.onBackPressed();
		assertTrue(entry.isFinishing());

		entry = newEntry();
		setText(entry, R.id.notes_field, "Half written");
		entry.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(entry.getString(R.string.cancel_new), shadowOf(dialog).getMessage().toString());
		// The negative button keeps the form open. Up then asks again, and the positive button
		// discards the input, finishes, and returns to the home screen.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> true);
		assertFalse(entry.isFinishing());
		assertTrue(shadowOf(entry).clickMenuItem(android.R.id.home));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> true);
		assertTrue(entry.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

		// An existing entry left unchanged closes on Back without asking.
		list.performItemClick(list.getChildAt(0), 0, 0);
		entry = openStartedEntry();
		entry.onBackPressed();
		assertTrue(entry.isFinishing());

		list.performItemClick(list.getChildAt(0), 0, 0);
		// After recreation, as on rotation, the restored field values must not count as edits, so
		// Back still closes at once.
		entry = AppHost.start(JournalEntryActivity.class, shadowOf(mHome).getNextStartedActivity()).recreate().get();
		entry.onBackPressed();
		assertTrue(entry.isFinishing());

		list.performItemClick(list.getChildAt(0), 0, 0);
		entry = openStartedEntry();
		// A single slider step on an existing entry counts as a change, so Back asks with the edit
		// message and leaves the form open.
		dragRight(entry, R.id.confidence_slider, 1);
		entry.onBackPressed();
		assertEquals(entry.getString(R.string.cancel_edit),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(entry.isFinishing());
	}
}
