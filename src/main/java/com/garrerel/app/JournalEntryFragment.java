/*
 * Provides the form for creating or editing one journal entry, made of nine text fields and five
 * score sliders, each slider with a label showing its value. When an existing entry is opened, its
 * stored custom fields are loaded into the widgets. The five score labels, not the SeekBars, hold
 * the values that are compared and saved. Saving either publishes a new post with every field or
 * edits the existing post with only the fields that differ. Leaving by up or back asks for
 * confirmation when anything would be lost. The host must be a JournalEntryActivity, which
 * supplies the entry, user profile and API object, and onCreateView must run before any menu, back
 * or save handler reads the widget fields.
 */
package com.garrerel.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evrimex.mind.R;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.caltetec.android.WordPressApi;

/**
 * The fragment is the change listener for all five sliders, and each accessor below casts
 * getActivity() to JournalEntryActivity, so it cannot be hosted by any other activity.
 */
public class JournalEntryFragment extends SherlockFragment implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without this call the framework never invokes onCreateOptionsMenu or
        // onOptionsItemSelected, so neither the save item nor the up button would reach this
        // fragment.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_journal_entry, container, false);
        
        setupSlider(view, R.id.motivation_slider);
        setupSlider(view, R.id.anxiety_slider);
        setupSlider(view, R.id.concentration_slider);
        setupSlider(view, R.id.confidence_slider);
        setupSlider(view, R.id.decision_making_slider);
        
        mObjectiveField = (EditText) view.findViewById(R.id.objective_field);
        mPlan1Field = (EditText) view.findViewById(R.id.plan_1_field);
        mPlan2Field = (EditText) view.findViewById(R.id.plan_2_field);
        mPlan3Field = (EditText) view.findViewById(R.id.plan_3_field);
        mStrengths1Field = (EditText) view.findViewById(R.id.strengths_1_field);
        mStrengths2Field = (EditText) view.findViewById(R.id.strengths_2_field);
        mStrengths3Field = (EditText) view.findViewById(R.id.strengths_3_field);
        mWeaknessField = (EditText) view.findViewById(R.id.weakness_field);
        mNotesField = (EditText) view.findViewById(R.id.notes_field);
        
        mMotivationLabel = (TextView) view.findViewById(R.id.motivation_slider_label);
        mAnxietyLabel = (TextView) view.findViewById(R.id.anxiety_slider_label);
        mConcentrationLabel = (TextView) view.findViewById(R.id.concentration_slider_label);
        mConfidenceLabel = (TextView) view.findViewById(R.id.confidence_slider_label);
        mDecisionMakingLabel = (TextView) view.findViewById(R.id.decision_making_slider_label);
        
        // Load data
        if (savedInstanceState == null && getJournalEntry() != null) {
            Map<String, String> customFields = getCustomFieldsMap();
            // Each widget loads in its own try block, so a missing key only leaves that one widget
            // at its default. A missing key makes get return null, and the following trim or
            // cleanPrefix then throws NullPointerException, while the other widgets still load.
            try {
                mObjectiveField.setText(customFields.get(Keys.OBJECTIVE).trim());
            } catch (NullPointerException e) { }
            try {
                // Stored plan and strength values carry a list prefix that the user never edits.
                // For example, "1. Run" loses "1." to give " Run", and trim then gives "Run".
                mPlan1Field.setText(cleanPrefix(customFields.get(Keys.PLAN_1), "1.").trim());
            } catch (NullPointerException e) { }
            try {
                mPlan2Field.setText(cleanPrefix(customFields.get(Keys.PLAN_2), "2.").trim());
            } catch (NullPointerException e) { }
            try {
                mPlan3Field.setText(cleanPrefix(customFields.get(Keys.PLAN_3), "3.").trim());
            } catch (NullPointerException e) { }
            try {
                mStrengths1Field.setText(cleanPrefix(customFields.get(Keys.STRENGTHS_1), "1.").trim());
            } catch (NullPointerException e) { }
            try {
                mStrengths2Field.setText(cleanPrefix(customFields.get(Keys.STRENGTHS_2), "2.").trim());
            } catch (NullPointerException e) { }
            try {
                mStrengths3Field.setText(cleanPrefix(customFields.get(Keys.STRENGTHS_3), "3.").trim());
            } catch (NullPointerException e) { }
            try {
                mWeaknessField.setText(customFields.get(Keys.WEAKNESS).trim());
            } catch (NullPointerException e) { }
            try {
                mNotesField.setText(customFields.get(Keys.NOTES).trim());
            } catch (NullPointerException e) { }
            
            // Labels get the stored score strings unchanged, without trimming. That exact text is
            // later compared in isTextChanged and checkFieldText and parsed by getOverall.
            try {
                mMotivationLabel.setText(customFields.get(Keys.MOTIVATION));
            } catch (NullPointerException e) { }
            try {
                mAnxietyLabel.setText(customFields.get(Keys.ANXIETY));
            } catch (NullPointerException e) { }
            try {
                mConcentrationLabel.setText(customFields.get(Keys.CONCENTRATION));
            } catch (NullPointerException e) { }
            try {
                mConfidenceLabel.setText(customFields.get(Keys.CONFIDENCE));
            } catch (NullPointerException e) { }
            try {
                mDecisionMakingLabel.setText(customFields.get(Keys.DECISIONS));
            } catch (NullPointerException e) { }
            
            // The slider position is derived from the stored text, so "3.5" becomes progress 25. A
            // setProgress call from code reaches onProgressChanged with fromUser false, so the
            // label text set above is kept. A missing key makes parseDouble(null) throw
            // NullPointerException, which is caught here.
            try {
                int progress = numToSlider(Double.parseDouble(customFields.get(Keys.MOTIVATION)));
                SeekBar sb = (SeekBar) view.findViewById(R.id.motivation_slider);
                sb.setProgress(progress);
            } catch (NullPointerException e) { }
            try {
                int progress = numToSlider(Double.parseDouble(customFields.get(Keys.ANXIETY)));
                SeekBar sb = (SeekBar) view.findViewById(R.id.anxiety_slider);
                sb.setProgress(progress);
            } catch (NullPointerException e) { }
            try {
                int progress = numToSlider(Double.parseDouble(customFields.get(Keys.CONCENTRATION)));
                SeekBar sb = (SeekBar) view.findViewById(R.id.concentration_slider);
                sb.setProgress(progress);
            } catch (NullPointerException e) { }
            try {
                int progress = numToSlider(Double.parseDouble(customFields.get(Keys.CONFIDENCE)));
                SeekBar sb = (SeekBar) view.findViewById(R.id.confidence_slider);
                sb.setProgress(progress);
            } catch (NullPointerException e) { }
            try {
                int progress = numToSlider(Double.parseDouble(customFields.get(Keys.DECISIONS)));
                SeekBar sb = (SeekBar) view.findViewById(R.id.decision_making_slider);
                sb.setProgress(progress);
            } catch (NullPointerException e) { }
        }
        
        return view;
    }
    
    /**
     * The value is returned unchanged when it lacks the prefix, and only one leading prefix is
     * removed, so ("2. Sleep", "2.") gives " Sleep". A null field throws NullPointerException, and
     * the callers rely on catching it.
     */
    private String cleanPrefix(String field, String prefix) {
        String cleanField = field;
        if (field.startsWith(prefix)) {
            cleanField = field.substring(prefix.length());
        }
        return cleanField;
    }
    
    /**
     * A slider registered here reports to onProgressChanged, which finds its label through
     * labelForSlider. Any new slider therefore needs a matching case there.
     */
    private void setupSlider(View view, int slider) {
        SeekBar sb = (SeekBar) view.findViewById(slider);
        sb.setOnSeekBarChangeListener(this);
    }
    
    /**
     * Converts a stored value to slider progress as (num - 1) * 10, so 1.0 gives 0 and 3.5 gives
     * 25. It is rounded to the nearest step, so 3.3 gives 23 and 3.57 gives 26.
     */
    private int numToSlider(double num) {
        return (int) Math.round((num - 1) * 10);
    }
    
    /**
     * This is the inverse of numToSlider: progress 0 gives 1.0 and progress 25 gives 3.5. The cast
     * matters, because integer division would turn 25 / 10 into 2.
     */
    private double sliderToNum(int slider) {
        return ((double) slider / 10) + 1;
    }
    
    /**
     * Walks the entry's custom-fields Object[], in which each element is a map, and keys each
     * element's VALUE by its KEY. If a key repeats, the later element overwrites the earlier one.
     * Returns null when there is no journal entry, so only the edit paths use it.
     */
    private Map<String, String> getCustomFieldsMap() {
        if (getJournalEntry() != null) {
            Object[] customFieldsArray = (Object[]) getJournalEntry().get(Keys.CUSTOM_FIELDS);
            Map<String, String> customFields = new HashMap<String, String>(customFieldsArray.length);
            for(Object element : customFieldsArray) {
                Map<String, String> field = (Map<String, String>) element;
                customFields.put(field.get(Keys.KEY), field.get(Keys.VALUE));
            }
            return customFields;
        }
        return null;
    }
    
    /**
     * Same walk as getCustomFieldsMap, but it maps each key to its ID. checkFieldText uses this so
     * that a changed field carries the stored field's id when one exists.
     */
    private Map<String, String> getCustomFieldIdsMap() {
        if (getJournalEntry() != null) {
            Object[] customFieldsArray = (Object[]) getJournalEntry().get(Keys.CUSTOM_FIELDS);
            Map<String, String> customFields = new HashMap<String, String>(customFieldsArray.length);
            for(Object element : customFieldsArray) {
                Map<String, String> field = (Map<String, String>) element;
                customFields.put(field.get(Keys.KEY), field.get(Keys.ID));
            }
            return customFields;
        }
        return null;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        inflater.inflate(R.menu.menu_journal_entry, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result is true for the two items handled here, and any other item goes to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // true selects up navigation in cancel, while backPressed passes false.
            confirmCancel(true);
            break;
        case R.id.menu_save:
            save(item);
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * A back press takes the same confirmation path as up, but passes false so that cancel ends
     * with JournalEntryActivity.executeConfirmedBackPress.
     */
    void backPressed() {
        confirmCancel(false);
    }
    
    /**
     * For a new entry it prompts when anything is entered, and for an existing entry it prompts
     * when anything differs from the stored values. Otherwise it leaves at once without a dialog.
     */
    private void confirmCancel(boolean upPressed) {
        if (getJournalEntry() == null && isTextEntered()) {
            confirmCancelDialog(upPressed, R.string.cancel_new);
        } else if (getJournalEntry() != null && isTextChanged()) {
            confirmCancelDialog(upPressed, R.string.cancel_edit);
        } else {
            cancel(upPressed);
        }
    }
    
    /**
     * Yes runs cancel with the same upPressed value. No has a null listener, so the dialog only
     * dismisses and the form stays open.
     */
    private void confirmCancelDialog(final boolean upPressed, final int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancel(upPressed);
            }
        });
        builder.setNegativeButton(R.string.button_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    private void cancel(boolean upPressed) {
        if (upPressed) {
            // NavUtils goes to the parent activity declared for this activity and finishes the
            // current one.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            ((JournalEntryActivity) getActivity()).executeConfirmedBackPress();
        }
    }
    
    private WordPressApi getWordPressApi() {
        return ((JournalEntryActivity) getActivity()).getWordPressApi();
    }
    
    private Map<String, Object> getUserProfile() {
        return ((JournalEntryActivity) getActivity()).getUserProfile();
    }
    
    private Map<String, Object> getJournalEntry() {
        return ((JournalEntryActivity) getActivity()).getJournalEntry();
    }
    
    /**
     * A moved slider counts as entered even when every text field is empty, because its label no
     * longer equals the slider_default string.
     */
    private boolean isTextEntered() {
        if (mObjectiveField.getText().length() > 0 || mPlan1Field.getText().length() > 0 ||
                mPlan2Field.getText().length() > 0 || mPlan3Field.getText().length() > 0 ||
                mStrengths1Field.getText().length() > 0 || mStrengths2Field.getText().length() > 0 ||
                mStrengths3Field.getText().length() > 0 || mWeaknessField.getText().length() > 0 ||
                mNotesField.getText().length() > 0 ||
                !mMotivationLabel.getText().equals(getString(R.string.slider_default)) ||
                !mAnxietyLabel.getText().equals(getString(R.string.slider_default)) ||
                !mConcentrationLabel.getText().equals(getString(R.string.slider_default)) ||
                !mConfidenceLabel.getText().equals(getString(R.string.slider_default)) ||
                !mDecisionMakingLabel.getText().equals(getString(R.string.slider_default))) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns false only when every widget matches its stored value after the same prefix removal
     * and trim used while loading. Text typed into a field is compared raw, so an added trailing
     * space counts as a change. A missing stored key either throws NullPointerException, which is
     * caught, or fails equals, and both fall through to true.
     */
    private boolean isTextChanged() {
        Map<String, String> customFields = getCustomFieldsMap();
        try {
            if (mObjectiveField.getText().toString().equals(customFields.get(Keys.OBJECTIVE).trim()) &&
                mPlan1Field.getText().toString().equals(cleanPrefix(customFields.get(Keys.PLAN_1), "1.").trim()) &&
                mPlan2Field.getText().toString().equals(cleanPrefix(customFields.get(Keys.PLAN_2), "2.").trim()) &&
                mPlan3Field.getText().toString().equals(cleanPrefix(customFields.get(Keys.PLAN_3), "3.").trim()) &&
                mStrengths1Field.getText().toString().equals(cleanPrefix(customFields.get(Keys.STRENGTHS_1), "1.").trim()) &&
                mStrengths2Field.getText().toString().equals(cleanPrefix(customFields.get(Keys.STRENGTHS_2), "2.").trim()) &&
                mStrengths3Field.getText().toString().equals(cleanPrefix(customFields.get(Keys.STRENGTHS_3), "3.").trim()) &&
                mWeaknessField.getText().toString().equals(customFields.get(Keys.WEAKNESS).trim()) &&
                mNotesField.getText().toString().equals(customFields.get(Keys.NOTES).trim()) &&
                mMotivationLabel.getText().toString().equals(customFields.get(Keys.MOTIVATION)) &&
                mAnxietyLabel.getText().toString().equals(customFields.get(Keys.ANXIETY)) &&
                mConcentrationLabel.getText().toString().equals(customFields.get(Keys.CONCENTRATION)) &&
                mConfidenceLabel.getText().toString().equals(customFields.get(Keys.CONFIDENCE)) &&
                mDecisionMakingLabel.getText().toString().equals(customFields.get(Keys.DECISIONS))) {
                return false;
            }
        } catch (NullPointerException e) { }
        
        return true;
    }
    
    @SuppressLint("SimpleDateFormat")
    private void save(final MenuItem item) {
        // Validation marks empty required fields and returns before the progress view is shown or
        // any request starts.
        if (!isRequiredFieldsFilled()) return;
        
        WordPressApi api = getWordPressApi();
        // The save item shows a progress view while the request runs. Each callback below resets
        // it with setActionView(null).
        item.setActionView(R.layout.actionbar_indeterminate_progress);
        
        // With no journal entry the form creates a new post, and otherwise it edits the loaded
        // one.
        if (getJournalEntry() == null) {
            Map<String, Object> userProfile = getUserProfile();
            String userId = (String) userProfile.get(Keys.USER_ID);
            // The title is the user id, a space and the device-local date as yyyy-MM-dd. For
            // example, user id "42" gives "42 " followed by that date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = sdf.format(new Date());
            String journalTitle = userId + " " + currentDate;
            
            // A new post sends all fifteen fields built by getCustomFieldsArray, including the
            // computed overall score.
            api.publishPost(null, journalTitle, Keys.JOURNAL, getCustomFieldsArray(), null, new WordPressApi.PublishPostCallback() {
            @Override
                public void success(String postId) {
                    // The fragment may have been detached by the time the callback runs, so
                    // getActivity() is checked before finishing.
                    item.setActionView(null);
                    // The fragment may have been detached by the time the save succeeds.
                    if (getActivity() != null)
                        getActivity().finish();
                }
                @Override
                public void failure(SpiceException error) {
                    item.setActionView(null);
                    saveErrorDialog();
                }
            });
        } else {
            // The entry stores its post id as a string, so "118" is parsed to 118 for editPost.
            Integer postId = Integer.valueOf((String) getJournalEntry().get(Keys.POST_ID));
            // An edit sends only the fields that getChangedFields finds different from the stored
            // entry.
            api.editPost(postId, null, null, getChangedFields(), null, new WordPressApi.EditPostCallback() {
            @Override
                public void success(boolean result) {
                    item.setActionView(null);
                    // A success callback that reports false is treated like a failure and shows
                    // the same error dialog.
                    if (result) {
                        if (getActivity() != null)
                            getActivity().finish();
                    } else {
                        saveErrorDialog();
                    }
                }
                @Override
                public void failure(SpiceException error) {
                    item.setActionView(null);
                    saveErrorDialog();
                }
            });
        }
    }
    
    /**
     * Once the fragment is detached getActivity() returns null, and the error is then dropped
     * without a dialog.
     */
    private void saveErrorDialog() {
        Context context = getActivity();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.save_error);
            builder.setPositiveButton(R.string.button_ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    
    /**
     * Only the objective and the first plan are required. Both are checked without
     * short-circuiting, so each empty field gets its error marker in the same pass.
     */
    private boolean isRequiredFieldsFilled() {
        boolean allFilled = true;
        
        if (mObjectiveField.getText().length() == 0) {
            mObjectiveField.setError(getString(R.string.error_field_required));
            allFilled = false;
        }
        if (mPlan1Field.getText().length() == 0) {
            mPlan1Field.setError(getString(R.string.error_field_required));
            allFilled = false;
        }
        
        return allFilled;
    }
    
    /**
     * Builds fifteen key/value maps, which matches the initial capacity. Plan and strength values
     * get the list_n string and a space in front, mirroring the prefixes that cleanPrefix strips
     * on load. The score labels are saved as their exact text.
     */
    private List<Map<String, String>> getCustomFieldsArray() {
        List<Map<String, String>> array = new ArrayList<Map<String, String>>(15);
        
        Map<String, String> objective = new HashMap<String, String>(2);
        objective.put(Keys.KEY, Keys.OBJECTIVE);
        objective.put(Keys.VALUE, mObjectiveField.getText().toString());
        array.add(objective);
        
        Map<String, String> plan1 = new HashMap<String, String>(2);
        plan1.put(Keys.KEY, Keys.PLAN_1);
        plan1.put(Keys.VALUE, getString(R.string.list_1) + " " + mPlan1Field.getText().toString());
        array.add(plan1);
        
        Map<String, String> plan2 = new HashMap<String, String>(2);
        plan2.put(Keys.KEY, Keys.PLAN_2);
        plan2.put(Keys.VALUE, getString(R.string.list_2) + " " + mPlan2Field.getText().toString());
        array.add(plan2);
        
        Map<String, String> plan3 = new HashMap<String, String>(2);
        plan3.put(Keys.KEY, Keys.PLAN_3);
        plan3.put(Keys.VALUE, getString(R.string.list_3) + " " + mPlan3Field.getText().toString());
        array.add(plan3);
        
        Map<String, String> strengths1 = new HashMap<String, String>(2);
        strengths1.put(Keys.KEY, Keys.STRENGTHS_1);
        strengths1.put(Keys.VALUE, getString(R.string.list_1) + " " + mStrengths1Field.getText().toString());
        array.add(strengths1);
        
        Map<String, String> strengths2 = new HashMap<String, String>(2);
        strengths2.put(Keys.KEY, Keys.STRENGTHS_2);
        strengths2.put(Keys.VALUE, getString(R.string.list_2) + " " + mStrengths2Field.getText().toString());
        array.add(strengths2);
        
        Map<String, String> strengths3 = new HashMap<String, String>(2);
        strengths3.put(Keys.KEY, Keys.STRENGTHS_3);
        strengths3.put(Keys.VALUE, getString(R.string.list_3) + " " + mStrengths3Field.getText().toString());
        array.add(strengths3);
        
        Map<String, String> weakness = new HashMap<String, String>(2);
        weakness.put(Keys.KEY, Keys.WEAKNESS);
        weakness.put(Keys.VALUE, mWeaknessField.getText().toString());
        array.add(weakness);
        
        Map<String, String> notes = new HashMap<String, String>(2);
        notes.put(Keys.KEY, Keys.NOTES);
        notes.put(Keys.VALUE, mNotesField.getText().toString());
        array.add(notes);
        
        Map<String, String> motivation = new HashMap<String, String>(2);
        motivation.put(Keys.KEY, Keys.MOTIVATION);
        motivation.put(Keys.VALUE, mMotivationLabel.getText().toString());
        array.add(motivation);
        
        Map<String, String> anxiety = new HashMap<String, String>(2);
        anxiety.put(Keys.KEY, Keys.ANXIETY);
        anxiety.put(Keys.VALUE, mAnxietyLabel.getText().toString());
        array.add(anxiety);
        
        Map<String, String> concentration = new HashMap<String, String>(2);
        concentration.put(Keys.KEY, Keys.CONCENTRATION);
        concentration.put(Keys.VALUE, mConcentrationLabel.getText().toString());
        array.add(concentration);
        
        Map<String, String> confidence = new HashMap<String, String>(2);
        confidence.put(Keys.KEY, Keys.CONFIDENCE);
        confidence.put(Keys.VALUE, mConfidenceLabel.getText().toString());
        array.add(confidence);
        
        Map<String, String> decisions = new HashMap<String, String>(2);
        decisions.put(Keys.KEY, Keys.DECISIONS);
        decisions.put(Keys.VALUE, mDecisionMakingLabel.getText().toString());
        array.add(decisions);
        
        // getOverall parses all five labels, so each label must hold numeric text before this
        // runs.
        Map<String, String> overall = new HashMap<String, String>(2);
        overall.put(Keys.KEY, Keys.OVERALL);
        overall.put(Keys.VALUE, getOverall());
        array.add(overall);
        
        return array;
    }
    
    /**
     * Rebuilds each value in the same stored form as getCustomFieldsArray and keeps only those
     * that differ from the stored text, in the same order. The overall score is recomputed and is
     * included only when its formatted text changed.
     */
    private List<Map<String, String>> getChangedFields() {
        Map<String, String> customFields = getCustomFieldsMap();
        Map<String, String> customFieldIds = getCustomFieldIdsMap();
        List<Map<String, String>> changedFields = new ArrayList<Map<String, String>>();
        
        checkFieldText(mObjectiveField.getText().toString(), Keys.OBJECTIVE, customFields, customFieldIds, changedFields);
        checkFieldText(getString(R.string.list_1) + " " + mPlan1Field.getText().toString(), Keys.PLAN_1, customFields, customFieldIds, changedFields);
        checkFieldText(getString(R.string.list_2) + " " + mPlan2Field.getText().toString(), Keys.PLAN_2, customFields, customFieldIds, changedFields);
        checkFieldText(getString(R.string.list_3) + " " + mPlan3Field.getText().toString(), Keys.PLAN_3, customFields, customFieldIds, changedFields);
        checkFieldText(getString(R.string.list_1) + " " + mStrengths1Field.getText().toString(), Keys.STRENGTHS_1, customFields, customFieldIds, changedFields);
        checkFieldText(getString(R.string.list_2) + " " + mStrengths2Field.getText().toString(), Keys.STRENGTHS_2, customFields, customFieldIds, changedFields);
        checkFieldText(getString(R.string.list_3) + " " + mStrengths3Field.getText().toString(), Keys.STRENGTHS_3, customFields, customFieldIds, changedFields);
        checkFieldText(mWeaknessField.getText().toString(), Keys.WEAKNESS, customFields, customFieldIds, changedFields);
        checkFieldText(mNotesField.getText().toString(), Keys.NOTES, customFields, customFieldIds, changedFields);
        checkFieldText(mMotivationLabel.getText().toString(), Keys.MOTIVATION, customFields, customFieldIds, changedFields);
        checkFieldText(mAnxietyLabel.getText().toString(), Keys.ANXIETY, customFields, customFieldIds, changedFields);
        checkFieldText(mConcentrationLabel.getText().toString(), Keys.CONCENTRATION, customFields, customFieldIds, changedFields);
        checkFieldText(mConfidenceLabel.getText().toString(), Keys.CONFIDENCE, customFields, customFieldIds, changedFields);
        checkFieldText(mDecisionMakingLabel.getText().toString(), Keys.DECISIONS, customFields, customFieldIds, changedFields);
        checkFieldText(getOverall(), Keys.OVERALL, customFields, customFieldIds, changedFields);
        
        return changedFields;
    }
    
    /**
     * The comparison is exact, so the rebuilt text must match the stored text character for
     * character. A key missing from the stored map always differs, because equals(null) is false.
     * The ID entry is added only when the ids map has one for the key.
     */
    private void checkFieldText(String field, String key, Map<String, String> customFields,
            Map<String, String> customFieldIds, List<Map<String, String>> changedFields) {
        if (!field.equals(customFields.get(key))) {
            Map<String, String> changedField = new HashMap<String, String>();
            changedField.put(Keys.KEY, key);
            changedField.put(Keys.VALUE, field);
            if (customFieldIds.get(key) != null) {
                changedField.put(Keys.ID, customFieldIds.get(key));
            }
            changedFields.add(changedField);
        }
    }
    
    /**
     * Each of the five labels must parse as a double. The sum is formatted to at most one decimal,
     * so 3.5+2.0+4.0+1.0+5.5 gives "16", and 16.25 gives "16.2" under DecimalFormat's default
     * half-even rounding. The point is used in every locale, like the five scores.
     */
    private String getOverall() {
        double motivation = Double.parseDouble(mMotivationLabel.getText().toString());
        double anxiety = Double.parseDouble(mAnxietyLabel.getText().toString());
        double concentration = Double.parseDouble(mConcentrationLabel.getText().toString());
        double confidence = Double.parseDouble(mConfidenceLabel.getText().toString());
        double decisionMaking = Double.parseDouble(mDecisionMakingLabel.getText().toString());
        
        double overall = motivation + anxiety + concentration + confidence + decisionMaking;
        
        DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(overall);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user rewrite the label, so programmatic setProgress during loading
        // keeps the stored text. String.valueOf always prints a decimal, so progress 30 gives
        // "4.0".
        if (fromUser) {
            TextView label = labelForSlider(seekBar.getId());
            label.setText(String.valueOf(sliderToNum(progress)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * The five sliders registered in onCreateView each have a case here. Any other id gives null.
     */
    private TextView labelForSlider(int slider) {
        TextView label = null;
        switch (slider) {
        case R.id.motivation_slider:
            label = mMotivationLabel;
            break;
        case R.id.anxiety_slider:
            label = mAnxietyLabel;
            break;
        case R.id.concentration_slider:
            label = mConcentrationLabel;
            break;
        case R.id.confidence_slider:
            label = mConfidenceLabel;
            break;
        case R.id.decision_making_slider:
            label = mDecisionMakingLabel;
            break;
        }
        return label;
    }
    
    /**
     * These fields are assigned in onCreateView and read by the cancel, change-detection and save
     * paths.
     */
    private EditText mObjectiveField;
    private EditText mPlan1Field;
    private EditText mPlan2Field;
    private EditText mPlan3Field;
    private EditText mStrengths1Field;
    private EditText mStrengths2Field;
    private EditText mStrengths3Field;
    private EditText mWeaknessField;
    private EditText mNotesField;
    
    /**
     * These labels hold each score as text and are the values that change detection, saving and
     * the overall sum read.
     */
    private TextView mMotivationLabel;
    private TextView mAnxietyLabel;
    private TextView mConcentrationLabel;
    private TextView mConfidenceLabel;
    private TextView mDecisionMakingLabel;
}
