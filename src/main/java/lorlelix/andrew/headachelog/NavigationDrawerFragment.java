/*
 * Builds the drawer list straight from MainActivity.fullNavList, so a row's position is also the
 * index the host activity receives. A tap goes through selectItem, which updates the highlight,
 * closes the drawer and calls onNavigationDrawerItemSelected. The selected position is kept in a
 * field, saved with the instance state and read back in onCreate. setUp must be called by the host
 * with its DrawerLayout before the drawer can open, close or report isDrawerOpen.
 * updateNavBarSelection lets the host move the highlight without a callback.
 */
package lorlelix.andrew.headachelog;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The navigation drawer. It lists MainActivity.fullNavList, whose empty entries are the gaps
 * between the main, tag and other sections, and reports a tapped row to the host activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key for the selected position across recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * The home index until a row is selected or a saved position is restored.
     */
    private int mCurrentSelectedPosition = MainActivity.NAV_INDEX_HOME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first start the home screen is selected; after recreation the fragment manager
        // restores the screen that was shown.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        } else {
            // onAttach has already run, so the host is told to show home; the list and drawer do
            // not exist yet, so only the field is set and the list picks it up in onCreateView.
            selectItem(mCurrentSelectedPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(inflater.getContext());
        mDrawerListView.setBackgroundColor(0xFFFFFFFF);
        // Single choice lets setItemChecked keep exactly one row highlighted.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // The adapter wraps fullNavList itself, so positions match its indices one to one.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, MainActivity.fullNavList) {
            @Override
            public boolean isEnabled(int position) {
                // The empty rows only separate the sections.
                return !getItem(position).isEmpty();
            }
        });
        // Applies the position stored by selectItem or restored in onCreate, since the list did
        // not exist when it was set.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Wires the drawer to the activity's toolbar.
     *
     * @param fragmentId   the id of this fragment in the activity's layout.
     * @param drawerLayout the DrawerLayout holding this fragment.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the activity's layout to be inflated already, since both views are looked up in
        // it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        Toolbar toolbar = getActivity().findViewById(R.id.my_awesome_toolbar);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu whenever the drawer opens or closes.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the toolbar's drawer indicator to the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    /**
     * Each step is null-guarded because this runs from onCreate before the views exist, and may
     * run after onDetach has cleared the callback.
     */
    public void selectItem(int position) {
        updateNavBarSelection(position);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Moves the highlight only: the drawer is not closed and the host is not called back.
     */
    public void updateNavBarSelection(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationDrawerCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selections made after detaching do not reach the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where a restored instance skips selectItem and so sends no second
        // callback.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Implemented by the host activity: position indexes MainActivity.fullNavList.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
