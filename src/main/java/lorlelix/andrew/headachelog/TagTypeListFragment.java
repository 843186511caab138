/*
 * Shows the rows of one tag table from the provider at TAG_TABLE_URI plus "/" plus the table name,
 * and lets the user add, rename and delete rows through dialogs. newInstance stores the table name
 * and section index in the arguments, and onCreate reads them back and starts a cursor loader
 * whose results feed the SimpleCursorAdapter. Adds go through the options menu, renames and
 * deletes through a long-press context menu, and a plain tap hands the row id to the host
 * activity. The host must be a MainActivity that also implements OnFragmentInteractionListener,
 * since onCreateView and onAttach cast it to each.
 */
package lorlelix.andrew.headachelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A fragment representing a list of Items.
 * <p/>
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class TagTypeListFragment extends ListFragment
        implements AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id passed to initLoader; after the fragment is recreated, the same id returns the
     * existing loader instead of building a new one.
     */
    private static final int TAG_LIST_LOADER = 1;
    /**
     * Group id put on both context items, so onContextItemSelected can tell them from items of
     * other menus and pass those on to super.
     */
    private static final int CONTEXT_MENU_ID = 33;
    /**
     * Item ids; the orders given in onCreateContextMenu (5 and 10) put rename above delete.
     */
    private static final int MENU_DELETE = 122, MENU_RENAME = 123;
    private static final String ARG_DB_TABLE = "param1";
    private static final String ARG_NAV_SECTION = "param2";
    /**
     * Table name, used as the last path segment of every provider URI here and as the source of
     * the tag key passed to TagHelper.
     */
    private String db_table;
    /**
     * Section index; passed to the host plus one in onCreateView and used directly as an index
     * into MainActivity.fullNavList for the delete prompt.
     */
    private int nav_section;
    /**
     * Set in onAttach and cleared in onDetach, so a tap after detach reaches no listener.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;
    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private SimpleCursorAdapter listAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param db_table   Parameter 1.
     * @param nav_section Parameter 2.
     * @return A new instance of fragment TagTypeListFragment.
     */
    public static TagTypeListFragment newInstance(String db_table, int nav_section) {
        // The values go in the arguments Bundle rather than in fields, so they survive the
        // framework recreating the fragment through the empty constructor.
        TagTypeListFragment fragment = new TagTypeListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DB_TABLE, db_table);
        args.putInt(ARG_NAV_SECTION, nav_section);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TagTypeListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu, and the add action does
        // not appear.
        setHasOptionsMenu(true);

        // With no arguments db_table stays null, and every URI built later ends in "/null".
        if (getArguments() != null) {
            db_table = getArguments().getString(ARG_DB_TABLE);
            nav_section = getArguments().getInt(ARG_NAV_SECTION);
        }

        String[] from_columns = {"label"};
        int[] to_views = {R.id.textView_main};
        // The adapter starts with no cursor, and the loader supplies one later. The "label" column
        // must be in the loader projection, and CursorAdapter also needs "_id".
        listAdapter = new SimpleCursorAdapter(requireActivity().getApplicationContext(), R.layout.list_item, null, from_columns, to_views, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        setListAdapter(listAdapter);

        // The loader either calls onCreateLoader now or reuses an existing loader; its cursor
        // arrives in onLoadFinished, not here.
        getLoaderManager().initLoader(TAG_LIST_LOADER, null, this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item, container, false);

        // Casts the host to MainActivity, so under any other activity this fails with
        // ClassCastException.
        MainActivity ma = (MainActivity) requireActivity();
        ma.onSectionAttached(nav_section + 1);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for setEmptyText, which therefore works only after this method has run.
        mListView = getListView();
        // long click contextual menu
        registerForContextMenu(getListView());
        // Single choice mode marks the tapped row as checked, one row at a time.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrows with a message naming the activity, so a host that lacks the interface fails at
        // attach time rather than at the first tap.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AnalyticsHelper.logAnalytic(requireContext(),mFirebaseAnalytics,"tag_management","view_tag_stats",
                TagHelper.getTagLabel(TagHelper.getTagKeyFromDbTypeName(db_table),requireActivity()));
        // The id parameter is the _id of the tapped cursor row, which CursorAdapter reports as the
        // item id; it is forwarded with the tag key derived from db_table.
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteractionShowTagStats(TagHelper.getTagKeyFromDbTypeName(db_table), id);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Both items carry CONTEXT_MENU_ID as their group, which is the first thing
        // onContextItemSelected checks before acting.
        menu.add(CONTEXT_MENU_ID, MENU_RENAME, 5, R.string.menu_rename);
        menu.add(CONTEXT_MENU_ID, MENU_DELETE, 10, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == CONTEXT_MENU_ID) {
            // The menu info comes from the list because registerForContextMenu was called on it in
            // onViewCreated; targetView is the long-pressed row and id is its _id.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            TextView textView = info.targetView.findViewById(R.id.textView_main);
            // Final so the dialog listeners below can read it after this method has returned.
            final String label = textView.getText().toString();

            switch (item.getItemId()) {
                case MENU_DELETE:
                    String message, title, from, go;
                    go = requireActivity().getResources().getString(R.string.menu_delete);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
                    from = requireActivity().getString(R.string.from);
                    title = MainActivity.fullNavList.get(nav_section);

                    // The prompt is the delete word, the quoted label, the word from R.string.from
                    // and the section title, followed by a question mark.
                    message = go + " \"" + label + "\" " + from + " " + title + "?";
                    alertDialog.setMessage(message);
                    alertDialog.setPositiveButton(requireActivity().getResources().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The selection passed to the provider is the bare row id as text,
                            // such as "7"; the provider at this URI decides how that matches a
                            // row.
                            String where = info.id + "";
                            AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,"tag_management","delete_tag");

                            // A toast appears only when the provider reports at least one deleted
                            // row. No list update happens here, so any refresh has to come through
                            // the loader.
                            int rowsDeleted = requireActivity().getContentResolver().delete(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + db_table), where, null);
                            if (rowsDeleted > 0) {
                                Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.delete_successful), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    alertDialog.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    alertDialog.show();
                    // Returning true marks the item as handled, so the event goes no further.
                    return true;
                case MENU_RENAME:

                    AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,"tag_management","rename_tag",
                            TagHelper.getTagLabel(TagHelper.getTagKeyFromDbTypeName(db_table),requireActivity()));
                    // Same menu info as above; the row id and current name are copied into finals
                    // so the OK listener can still use them later.
                    AdapterView.AdapterContextMenuInfo adInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    final long rowToUpdate = adInfo.id;
                    View handle = adInfo.targetView;
                    TextView tv = handle.findViewById (R.id.textView_main);
                    final String currentName = tv.getText ().toString ();
                    // show dialog giving users option to type new tag label
                    AlertDialog.Builder renameDialog = new AlertDialog.Builder(requireActivity());
                    renameDialog.setMessage(requireActivity().getResources().getString(R.string.menu_rename) + " \"" + label + "\"");

                    final EditText input = new EditText(requireActivity());
                    input.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);


                    // The field starts with the current label, so the user edits it instead of
                    // retyping it.
                    input.setText(currentName);
                    renameDialog.setView(input);
                    renameDialog.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String newName = input.getText().toString();
                            // Only the exact empty string is rejected, so a name made of spaces is
                            // still saved. Empty input logs an "invalid" analytics event and
                            // changes nothing.
                            if (!newName.equals("")) {
                                ContentValues values = new ContentValues();
                                // The selection here has the form "_id=7", where delete passes
                                // only the bare id.
                                String where;
                                values.put("label", input.getText().toString());
                                where = "_id=" + rowToUpdate;
                                // The returned row count is ignored, so no message follows a
                                // rename.
                                requireActivity().getContentResolver().update(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + db_table), values, where, null);

                            } else {
                                AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,"tag_management","rename_tag - invalid",
                                        TagHelper.getTagLabel(TagHelper.getTagKeyFromDbTypeName(db_table),requireActivity()));
                            }
                        }

                    });

                    renameDialog.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // cancelled
                        }
                    });
                    renameDialog.show();
                    return true;

            }
        }
        // Items outside CONTEXT_MENU_ID, or with ids other than the two handled above, go to the
        // default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public void setEmptyText(CharSequence emptyText) {
        // Must run after onViewCreated. The text is set only when the list's empty view is a
        // TextView; otherwise the call does nothing.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * listNumber is the tag key that TagHelper derives from this fragment's table name, and id
         * is the tapped row's _id.
         */
        void onFragmentInteractionShowTagStats(int listNumber, long id);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // CursorAdapter needs "_id", and "label" feeds the row's TextView.
        String[] projection = {
                "_id",
                "label"};
        Uri content_uri = Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + db_table);
        // Builds the selection ((_id NOTNULL) AND (_id != '')), which keeps only rows whose _id is
        // set and is not an empty string.
        String selection = "((" + "_id" + " NOTNULL) AND (" + "_id" + " != '" + "' ))";
        // No selection arguments and no sort order are given, so rows come in whatever order the
        // provider returns.
        return new CursorLoader(requireActivity(), content_uri, projection, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, because the loader owns and closes its
        // cursors.
        listAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list stops
        // reading from it.
        listAdapter.swapCursor(null);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.add_tag_icon_menu, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_tag) {
            AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
            // The prompt is the "new" word followed by the label that TagHelper gives for this
            // table's key.
            String listName = TagHelper.getTagLabel(TagHelper.getTagKeyFromDbTypeName(db_table), requireActivity());
            alert.setMessage(requireActivity().getResources().getString(R.string.new_capitalized) + " " + listName);

            final EditText input = new EditText(requireActivity());
            input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Asks the keyboard to capitalize the first letter of each sentence.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            alert.setView(input);
            alert.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Logged on every OK, including an empty name that is then not saved.
                    AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,"navigation","new_tag",
                            TagHelper.getTagLabel(TagHelper.getTagKeyFromDbTypeName(db_table),requireActivity()));
                    String tag_name = input.getText().toString();

                    // As with rename, an empty name is not saved.
                    if (!tag_name.equals("")) {
                        ContentValues values = new ContentValues();
                        values.put("label", tag_name);
                        // Only the label column is supplied in the insert.
                        requireActivity().getContentResolver().insert(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + db_table), values);
                    }

                }
            });
            alert.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // cancelled
                }
            });

            alert.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false leaves the long press unconsumed, so the list goes on to open the
        // context menu registered in onViewCreated.
        return false;
    }
}
