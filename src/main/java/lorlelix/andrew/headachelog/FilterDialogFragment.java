/*
 * Shows a dialog of checkboxes, one collapsible group per tracked tag type, and edits a list of
 * selected tag ids for each type. onCreateView reads any earlier filter from the fragment
 * arguments into mFilterArray. It then builds a group with addTagTypeGroup for each type whose
 * tracking preference is on, loading the tags from the database. Checkbox clicks add or remove ids
 * in mFilterArray and refresh the summary text through updateFilterDetails. The buttons hand the
 * list, or null to clear, to the host activity's onUpdateFilter and close the dialog, so the host
 * must implement onFilterUpdateListener.
 */
package lorlelix.andrew.headachelog;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class FilterDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_FILTER = "param2";
    /**
     * The outer index is the tag-type key, and each inner list holds the database ids of the
     * selected tags of that type; the click handler keeps each id at most once per list.
     */
    ArrayList<ArrayList<Integer>> mFilterArray = new ArrayList<>();
    private TextView filterDetailsTextView;
    /**
     * Position at which the next group is inserted in mainLayout; addTagTypeGroup also reads it to
     * hide the divider above the first group, so it must be reset to 0 before the groups are
     * built.
     */
    private int viewIndex;


    /**
     * Assigned in onCreateView from the host activity; the button handler in onClick calls it, so
     * it must be set before any button is pressed.
     */
    onFilterUpdateListener mCallback;

    public FilterDialogFragment() {

    }

    // Container Activity must implement this interface
    public interface onFilterUpdateListener {
        /**
         * Receives the edited list when Filter is pressed, or null when the filter is cleared.
         */
        void onUpdateFilter(ArrayList<ArrayList<Integer>> filterSelectedItems);
    }

    /**
     * The filter passed here may be null, in which case onCreateView starts from empty lists.
     */
    public static FilterDialogFragment newInstance(ArrayList<ArrayList<Integer>> filterStatus) {
        FilterDialogFragment fragment = new FilterDialogFragment();
        Bundle args = new Bundle();
        // The filter is read back from ARG_FILTER in onCreateView.
        args.putSerializable(ARG_FILTER, filterStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.records_filter_dialog, container);
        ViewGroup mainLayout = v.findViewById(R.id.filterDialogLayout);

        if (getArguments() != null) {
            if (getArguments().getSerializable(ARG_FILTER) != null) {
                // Replaces the empty default list only when a filter was passed; otherwise the
                // per-type lists are created further down.
                mFilterArray = (ArrayList<ArrayList<Integer>>)getArguments().getSerializable(ARG_FILTER);
            }
        }

        //sets up textview to display filters
        filterDetailsTextView = v.findViewById(R.id.textView_currentFilterDetails);
        // This runs before the empty lists are added, so with no passed filter the list is still
        // empty and the summary shows the no-filters text.
        updateFilterDetails();

        // This makes sure that the host activity has implemented the callback
        try {
            // Instantiate the onFilterUpdateListener so we can send events to the host
            mCallback = (onFilterUpdateListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString() + " must implement filterdialog fragment");
        }

        this.getDialog().setTitle(getActivity().getResources().getString(R.string.filter_options));

        //sets up array list of array lists
        if (mFilterArray.isEmpty()) {
            mFilterArray.add(new ArrayList<Integer>());
            // These lists make get(tagTypeKey) valid for keys 0 to 3 in addTagTypeGroup and the
            // checkbox handlers when no filter was passed in. A passed-in filter already has them.
            mFilterArray.add(new ArrayList<Integer>());
            mFilterArray.add(new ArrayList<Integer>());
            mFilterArray.add(new ArrayList<Integer>());
            mFilterArray.add(new ArrayList<Integer>());
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        viewIndex = 0;
        // Each tracking preference defaults to true, so a type's group is shown unless its setting
        // was turned off; groups go in pain, location, trigger, medication order at increasing
        // indexes, ahead of whatever mainLayout already holds.
        if (sharedPreferences.getBoolean(getActivity().getString(R.string.pref_key_track_pain), true)) {
            View vPain = addTagTypeGroup(inflater, TagHelper.KEY_PAIN);
            mainLayout.addView(vPain, viewIndex);
            viewIndex++;
        }
        if (sharedPreferences.getBoolean(getActivity().getString(R.string.pref_key_track_location), true)) {
            View vLocation = addTagTypeGroup(inflater, TagHelper.KEY_LOCATION);
            mainLayout.addView(vLocation, viewIndex);
            viewIndex++;
        }
        if (sharedPreferences.getBoolean(getActivity().getString(R.string.pref_key_track_trigger), true)) {
            View vTrigger = addTagTypeGroup(inflater, TagHelper.KEY_TRIGGER);
            mainLayout.addView(vTrigger, viewIndex);
            viewIndex++;
        }
        if (sharedPreferences.getBoolean(getActivity().getString(R.string.pref_key_track_medication), true)) {
            View vMedication = addTagTypeGroup(inflater, TagHelper.KEY_MEDICATION);
            mainLayout.addView(vMedication, viewIndex);
            viewIndex++;
        }

        // All three buttons are handled by this fragment's onClick, which tells them apart by view
        // id.
        v.findViewById(R.id.button_dialog_cancel_filter_change).setOnClickListener(this);
        v.findViewById(R.id.button_dialog_filter).setOnClickListener(this);
        v.findViewById(R.id.button_dialog_clear_filter).setOnClickListener(this);

        return v;
    }

    /**
     * Builds the group for one tag type: a label that expands or collapses the tag list, and one
     * checkbox per tag row, pre-checked when its id is already in that type's filter list. It
     * opens its own database connection and closes it along with the cursor before returning.
     */
    private View addTagTypeGroup(LayoutInflater inflater, final int tagTypeKey) {

        DBAdapter mDatabase = new DBAdapter(getActivity());
        mDatabase.open();

        LinearLayout newLinearLayout = (LinearLayout)inflater.inflate(R.layout.records_filter_dialog_type_container, null);
        // The group's view id is the tag-type key itself.
        newLinearLayout.setId(tagTypeKey);

        // Only the first group added lacks a divider, because viewIndex is still 0 when it is
        // built.
        if (viewIndex == 0) {
            View divider = newLinearLayout.findViewById(R.id.viewDivider);
            divider.setVisibility(View.GONE);
        }

        final LinearLayout tagLayoutContainer = newLinearLayout.findViewById(R.id.linearLayout_tagTypeContainer);

        TextView tagTypeLabelTextView = newLinearLayout.findViewById(R.id.textView_tagTypeLabel);
        tagTypeLabelTextView.setText(TagHelper.getTagLabel(tagTypeKey, getActivity()));
        // Groups start collapsed; the label's activated state records whether the list is open,
        // and the arrow icon flips to match.
        tagLayoutContainer.setVisibility(View.GONE);

        // toggles the visibility of the tag list below the label
        tagTypeLabelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isActivated()) {
                    v.setActivated(false);
                    ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.ic_action_arrow_down), null);
                    ((View) v.getParent()).findViewById(R.id.linearLayout_tagTypeContainer).setVisibility(View.GONE);
                } else {
                    v.setActivated(true);
                    ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.ic_action_arrow_up), null);
                    ((View) v.getParent()).findViewById(R.id.linearLayout_tagTypeContainer).setVisibility(View.VISIBLE);
                }
            }
        });

        // Each row carries the tag id in column 0 and its label in column 1.
        Cursor mTagRows = mDatabase.getTagTypes(TagHelper.getTagLabelTableName(tagTypeKey));

        while (mTagRows.moveToNext()) {
            LinearLayout innerLinearLayout = (LinearLayout)inflater.inflate(R.layout.records_filter_dialog_tag_item, null);
            CheckBox tagCheckBox = innerLinearLayout.findViewById(R.id.checkBox_tagFilter);

            tagCheckBox.setText(mTagRows.getString(1));
            // The checkbox id is the tag's database id, which the click handler below reads back
            // as the value to store.
            tagCheckBox.setId(mTagRows.getInt(0));
            if (mFilterArray.get(tagTypeKey).contains(mTagRows.getInt(0))) {
                tagCheckBox.setChecked(true);
            }
            tagCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox tempCheckBox = (CheckBox)v;
                    int tempCheckBoxId = tempCheckBox.getId();
                    if (tempCheckBox.isChecked()) {
                        if (!mFilterArray.get(tagTypeKey).contains(tempCheckBoxId)) {
                            mFilterArray.get(tagTypeKey).add(tempCheckBoxId);
                        }
                    } else {
                        if (mFilterArray.get(tagTypeKey).contains(tempCheckBoxId)) {
                            // Removes by the index found with lastIndexOf, because passing the int
                            // id directly would call remove(int) and treat the id as a position.
                            mFilterArray.get(tagTypeKey).remove(mFilterArray.get(tagTypeKey).lastIndexOf(tempCheckBoxId));
                        }
                    }
                    updateFilterDetails();
                }
            });
            tagLayoutContainer.addView(innerLinearLayout);

        }
        mTagRows.close();
        mDatabase.close();

        return newLinearLayout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_dialog_cancel_filter_change:
                dismiss();
                break;
            case R.id.button_dialog_clear_filter:
                // Null tells the host to drop filtering altogether.
                mCallback.onUpdateFilter(null);
                dismiss();
                break;
            case R.id.button_dialog_filter:
                mCallback.onUpdateFilter(mFilterArray);
                dismiss();
                break;
        }
    }

    /**
     * Builds the summary by appending a line with the type label for each type list that has
     * selections, then " label," for every id, looked up in the database by type and id; the last
     * comma is then cut, so ids 2 and 5 give a line like "Pain: a, b".
     */
    private void updateFilterDetails() {
        DBAdapter mDatabase = new DBAdapter(getActivity());
        mDatabase.open();
        String filterDetails = getActivity().getResources().getString(R.string.filters) + ":";
        if (mFilterArray.size() > 0) {
            for (int i = 0; i < mFilterArray.size(); i++) {
                ArrayList<Integer> temp = mFilterArray.get(i);
                if (temp.size() > 0) {
                    // The list index is passed as the tag-type key, so a list's position must
                    // equal its type's key.
                    filterDetails = filterDetails + "\n" + TagHelper.getTagLabel(i, getActivity()) + ":";
                    for (int j = 0; j < temp.size(); j++) {
                        filterDetails = filterDetails + " " + mDatabase.getTagLabel(i, temp.get(j)) + ",";
                    }
                    filterDetails = filterDetails.substring(0, filterDetails.length() - 1);
                }
            }
        } else {
            filterDetails = getActivity().getResources().getString(R.string.no_filters);
        }
        mDatabase.close();
        filterDetailsTextView.setText(filterDetails);
    }
}
