/*
 * Hosts the app's single-activity shell: a navigation drawer swaps content fragments into
 * R.id.container, and the activity relays fragment callbacks (date and time picks, filters,
 * sorting, edit and new-log requests) to whichever fragment is showing. The drawer position,
 * fullNavList titles and back-stack entry names are kept in step, so popping the back stack
 * restores the right drawer selection and title. In-app billing runs through mIabHelper: setup
 * queries the inventory, and the query and purchase listeners set the static mIsPremium and
 * showAds flags that gate ads, the upgrade menu item and Dropbox sync. Dropbox work goes through
 * dropboxHelper, which is created in onCreate, finished on each onResume and driven by activity
 * results and fragment callbacks.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import lorlelix.andrew.headachelog.util.IabHelper;
import lorlelix.andrew.headachelog.util.IabResult;
import lorlelix.andrew.headachelog.util.Inventory;
import lorlelix.andrew.headachelog.util.Purchase;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity implements
        PreferencesFragment.onFragmentUpdateListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        FilterDialogFragment.onFilterUpdateListener,
        HomeFragment.OnFragmentInteractionListener, NewLogFragment.OnFragmentInteractionListener,
        TagTypeListFragment.OnFragmentInteractionListener,
        RecordsListFragment.OnFragmentInteractionListener,
        RecordsGraphFragment.OnFragmentInteractionListener,
        RecordsCalendarFragment.OnFragmentInteractionListener,
        TimePickerFragment.TimePickedListener, DatePickerFragment.DatePickedListener,
        RecordsTabsFragment.OnFragmentInteractionListener, ExtrasFragment.OnFragmentInteractionListener,
        TagStatsFragment.OnFragmentInteractionListener, ExtendedCalendarView.OnDayClickListener,
        SortingDialogFragment.onSortingUpdateListener {


    /**
     * Fragment tags double as back-stack entry names, so the back-stack listener can map the top
     * entry back to a drawer position.
     */
    public static final String FRAG_TAG_LOCATION = "ftLocation";
    public static final String FRAG_TAG_TRIGGER = "ftTrigger";
    public static final String FRAG_TAG_MEDICATION = "ftMedication";
    public static final String FRAG_TAG_HOME = "ftHome";
    public static final String FRAG_TAG_PAIN = "ftPain";
    public static final String FRAG_TAG_SETTINGS = "ftSettings";
    public static final String FRAG_TAG_EXTRA = "ftExtra";
    public static final String FRAG_TAG_NEW_LOG = "ftNewLog";
    public static final String FRAG_TAG_RECORDS = "ftRecords";
    /**
     * Positions index into fullNavList. Positions 3 and 8 are the blank separators that
     * createNavList inserts, so these values line up only when the main drawer array has three
     * entries and the tag array has four.
     */
    public static final int NAV_INDEX_HOME = 0;
    public static final int NAV_INDEX_NEW = 1;
    public static final int NAV_INDEX_RECORDS = 2;
    public static final int NAV_INDEX_PAIN = 4;
    public static final int NAV_INDEX_MEDICATION = 7;
    public static final int NAV_INDEX_LOCATION = 5;
    public static final int NAV_INDEX_TRIGGER = 6;
    public static final int NAV_INDEX_SETTINGS = 9;
    public static final int NAV_INDEX_EXTRA = 10;
    /**
     * Request code that onActivityResult matches to read the chosen backup file and Dropbox action
     * from the returned intent.
     */
    private final static int BACKUPS_LIST_REQUEST_CODE = 22;
    public static final int KEY_DROPBOX_DOWNLOAD = 1;
    public static final int KEY_DROPBOX_UPDATED_DB = 2;
    public static final int KEY_DROPBOX_SYNC = 3;
    public static final int KEY_DROPBOX_MAKE_BACKUP = 4;
    public static final int KEY_DROPBOX_RESTORE = 5;
    public static final int KEY_DROPBOX_DELETE = 6;
    public static final int KEY_DROPBOX_SYNC_CONFLICT_RESOLVE = 7;
    public static final int KEY_DROPBOX_UPLOAD = 8;
    public static final String KEY_DROPBOX_ACTION = "dropboxAction";
    public static final boolean KEY_DEBUG = false;
    /**
     * Stored in headacheToUpdate when the timer notification opens a new log, to tell it apart
     * from -1 (nothing to edit) and from real record ids.
     */
    public static final long HEADACHE_FROM_TIMER = -2;
    public static final String DROPBOX_TAG = "DROPTEST";
    /**
     * Static, so the ad and premium state is shared by every fragment and instance; both flags
     * start false until the inventory query or a purchase sets them.
     */
    public static Boolean showAds = false;
    public static Boolean mIsPremium = false;
    public static ArrayList<String> fullNavList = new ArrayList<>();
    /**
     * Record id passed to NewLogFragment.newInstance; -1 means a fresh entry, and clearHeadacheId
     * restores that value.
     */
    public long headacheToUpdate = -1;
    /**
     * Preset date for a new log chosen from the calendar; 0 means none, and clearPassedEventDate
     * resets it to 0.
     */
    public long newEventDate = 0;
    public int recordsMode = 0;
    /**
     * Starts at 9999, a value no drawer item uses, so the first onNavigationDrawerItemSelected
     * call is never skipped by its same-position check.
     */
    public int currentNavBarPosition = 9999;
    public DropBoxHelper dropboxHelper;
    SharedPreferences prefs;
    IabHelper mIabHelper;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    private FirebaseAnalytics mFirebaseAnalytics;


    private final String SKU_PREMIUM = "00000001";
    // Please input the key for the inappbilling.
    private final String pubk = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    public MainActivity() {
        super();

        // Runs after the purchase flow returns. A failure shows a toast and rebuilds the helper
        // through setupIabHelper; a premium purchase switches ads off at once.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    Toast.makeText(getApplicationContext(), "Error Connecting", Toast.LENGTH_SHORT).show();
                    setupIabHelper();
                } else if (purchase.getSku().equals("nope")) {
                } else if (purchase.getSku().equals(SKU_PREMIUM)) {
                    Toast toast;

                    mIsPremium = true;
                    showAds = false;

                    // The upgrade menu item is only added while mIsPremium is false, so rebuilding
                    // the menu drops it.
                    invalidateOptionsMenu();

                    // Only Home (0) and New Log (1) carry ads; an exception from the cast or call
                    // is caught and printed.
                    if (currentNavBarPosition == 0) {
                        try {
                            ((HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container)).removeAds();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (currentNavBarPosition == 1) {
                        try {
                            ((NewLogFragment) getSupportFragmentManager().findFragmentById(R.id.container)).removeAds();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    toast = Toast.makeText(getApplicationContext(), getString(R.string.thanks_for_upgrading), Toast.LENGTH_SHORT);
                    toast.show();


                }
            }

        };


        // Called with the owned-purchase inventory that setupIabHelper requests. On success it
        // decides between premium mode, which may start Dropbox, and ad mode, which tells the
        // visible fragment to show ads.
        mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {

                } else {
                    mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
                    if (prefs.getBoolean(getString(R.string.prefs_key_rounding), false)) {
                        Utility.log("ATEST", "switch status");
                        mIsPremium = !mIsPremium;
                    }

                    if (mIsPremium) {
                        Utility.log("ATEST", "don't show ads");


                        invalidateOptionsMenu();

                        // Dropbox is set up only when online and either sync is on or a token is
                        // stored; "empty" is the default returned when no token has been saved.
                        if (isOnline() && (prefs.getBoolean(getString(R.string.pref_key_dropbox_sync), false) || ! prefs.getString(getString(R.string.prefs_key_dropbox_oath_token), "empty").equals("empty"))) {
                            dropboxHelper.initializeDropboxV2();
                        }

                    } else {
                        Utility.log("ATEST", "show ads");

                        showAds = true;
                        if (currentNavBarPosition == 0) {
                            try {
                                ((HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container)).showAds();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (currentNavBarPosition == 1) {
                            try {
                                ((NewLogFragment) getSupportFragmentManager().findFragmentById(R.id.container)).showAds();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        };
    }

    /**
     * Static accessor for the shared premium flag, usable without an activity reference.
     */
    public static Boolean getIsPremium() {
        return mIsPremium;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());

        // Built before setContentView so the titles are ready when the drawer's first selection
        // looks up fullNavList.
        createNavList();

        setContentView(R.layout.activity_main);

        dropboxHelper = new DropBoxHelper(this);

        // The drawer comes from the framework fragment manager, while content fragments live in
        // the support manager; the two are looked up separately throughout this class.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                findViewById(R.id.drawer_layout));

        // Billing setup is asynchronous, so its query listener, which reads prefs, runs after
        // prefs is assigned below.
        setupIabHelper();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();

        // A non-null data string means the activity was opened on a file; the user is asked to
        // confirm before it is imported.
        if (getIntent().getDataString() != null) {


            // The Uri is captured here because onResume later clears the intent's data before the
            // user answers the dialog.
            final Uri uri = intent.getData();

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(getResources().getText(R.string.dialog_import_title));
            builder.setMessage(getResources().getText(R.string.dialog_import_confirm));
            builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {


                    Boolean importSuccess;

                    ContentResolver contentResolver = getContentResolver();
                    String schemeType = uri.getScheme();

                    importSuccess = false;

                    if (ContentResolver.SCHEME_CONTENT.equals(schemeType)) {
                        importSuccess = FileHelper.importFile(getApplicationContext(), uri, true, contentResolver);
                    } else {
                        importSuccess = FileHelper.importFile(getApplicationContext(), uri, false, contentResolver);
                    }

                    if (importSuccess) {
                        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

                        // After a successful import the drawer jumps to Records so the imported
                        // entries are shown.
                        navigationDrawerFragment.selectItem(NAV_INDEX_RECORDS);
                    }


                }
            });
            builder.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }

    }

    /**
     * Creates a fresh helper each call, which also happens after a failed purchase. On successful
     * setup it queries the inventory with more details for the premium SKU, and the result arrives
     * at mQueryFinishedListener.
     */
    private void setupIabHelper() {
        mIabHelper = new IabHelper(this, pubk);

        try {
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                public void onIabSetupFinished(IabResult result) {

                    if (result.isSuccess()) {
                        List<String> moreSkus = new ArrayList<String>();
                        moreSkus.add(SKU_PREMIUM);
                        mIabHelper.queryInventoryAsync(true, moreSkus, mQueryFinishedListener);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the backup-list result first, then always offers the result to the billing helper,
     * and falls back to the default handling when billing does not claim it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        Utility.log("GGG", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        String targetFileName;

        switch (requestCode) {
            case BACKUPS_LIST_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    targetFileName = data.getStringExtra("file");
                    // Defaults to 0 when the extra is missing, which matches neither case below,
                    // so nothing runs.
                    int dropboxAction = data.getIntExtra(KEY_DROPBOX_ACTION, 0);

                    switch (dropboxAction) {
                        case KEY_DROPBOX_DELETE:
                            dropboxHelper.dropboxDeleteRemoteFile(targetFileName);
                            break;
                        case KEY_DROPBOX_RESTORE:
                            dropboxHelper.dropboxImportBackup(targetFileName);
                            break;
                    }
                }
        }

        // mIabHelper is null after onDestroy; returning here keeps billing handling from running
        // on a disposed helper.
        if (mIabHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Utility.log("GGG", "onActivityResult handled by IABUtil.");
        }
    }


    @Override
    public void onResume() {
        super.onResume();


        // Rebuilt on each resume so titles follow the current resources.
        createNavList();
        dropboxHelper.completeDropboxV2Init();
        Intent intent = getIntent();

        if (intent != null) {
            // Reads the timer service's action first, then empties the intent's extras, action,
            // data and flags so a later resume does not act on the same request again.
            int action = intent.getIntExtra(HeadacheTimerService.ACTION_KEY, 0);

            getIntent().replaceExtras(new Bundle());
            getIntent().setAction("");
            getIntent().setData(null);
            getIntent().setFlags(0);

            switch (action) {
                case HeadacheTimerService.ACTION_NEW_LOG:
                    // Marks the new log as coming from the timer before the drawer switch, because
                    // onNavigationDrawerItemSelected passes headacheToUpdate into NewLogFragment.
                    headacheToUpdate = HEADACHE_FROM_TIMER;
                    NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
                    navigationDrawerFragment.selectItem(NAV_INDEX_NEW);
                    break;
            }
        }

        if (MainActivity.mIsPremium && isOnline()) {


            // Auto-sync and backup run only if the helper is initialized, sync is enabled and
            // storage permission is granted, on top of the premium and online check above.
            if (dropboxHelper.isInitialized() && prefs.getBoolean(getString(R.string.pref_key_dropbox_sync), false) && MainActivity.mIsPremium && PermissionHelper.isPermissionGranted(this.getApplicationContext())) {
                dropboxHelper.onDropboxAction("resume", KEY_DROPBOX_SYNC);
                dropboxHelper.autoBackup();
            }

        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection; setting the field to null lets onActivityResult skip
        // billing afterwards.
        if (mIabHelper != null) mIabHelper.dispose();
        mIabHelper = null;
    }

    @Override
    public void onBackPressed() {

        Utility.log("GGG", "onBackPressed: " + currentNavBarPosition);

        // On the New Log screen, unsaved changes (saveWarning) show a leave-without-saving prompt
        // instead of going back; every other case keeps the default behaviour.
        if (currentNavBarPosition == 1) {
            Utility.log("GGG", "on new log screen");

            NewLogFragment newLogFragment = (NewLogFragment) getSupportFragmentManager().findFragmentById(R.id.container);

            if (newLogFragment != null) {
                if (newLogFragment.saveWarning) {
                    newLogFragment.leaveWithoutSaveWarning();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Builds the fragment for the chosen position and replaces the container with it. Each
     * transaction is named with its tag so the listener added here can recover the position when
     * the back stack changes. Selecting the current position again does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Home is the default, so a position with no case below still shows Home, but with an
        // empty tag.
        Fragment selectedFragment = HomeFragment.newInstance("par 1", "par 2");
        String fragmentTag = "";

        Utility.log("NAVZ", "nav selected");

        if (currentNavBarPosition == position) {
            return;
        }

        currentNavBarPosition = position;
        // Throws if position is past the end of fullNavList, so new drawer items need a matching
        // entry there.
        mTitle = fullNavList.get(position);

        switch (position) {
            case NAV_INDEX_HOME:
                selectedFragment = HomeFragment.newInstance("par 1", "par 2");
                fragmentTag = FRAG_TAG_HOME;
                break;
            case NAV_INDEX_NEW:
                selectedFragment = NewLogFragment.newInstance(headacheToUpdate, newEventDate);
                fragmentTag = FRAG_TAG_NEW_LOG;
                break;
            case NAV_INDEX_RECORDS:
                // recordsMode is passed unchanged; RecordsTabsFragment decides what it means.
                selectedFragment = RecordsTabsFragment.newInstance(recordsMode, "HHH");
                fragmentTag = FRAG_TAG_RECORDS;
                break;
            case NAV_INDEX_PAIN:
                selectedFragment = TagTypeListFragment.newInstance("painTypes", position);

                fragmentTag = FRAG_TAG_PAIN;

                break;
            case NAV_INDEX_TRIGGER:
                selectedFragment = TagTypeListFragment.newInstance("triggerTypes", position);

                fragmentTag = FRAG_TAG_TRIGGER;

                break;
            case NAV_INDEX_MEDICATION:
                selectedFragment = TagTypeListFragment.newInstance("medicationTypes", position);

                fragmentTag = FRAG_TAG_MEDICATION;

                break;
            case NAV_INDEX_LOCATION:
                selectedFragment = TagTypeListFragment.newInstance("locationTypes", position);

                fragmentTag = FRAG_TAG_LOCATION;
                break;
            case NAV_INDEX_SETTINGS:
                selectedFragment = new PreferencesFragment();
                fragmentTag = FRAG_TAG_SETTINGS;
                break;
            case NAV_INDEX_EXTRA:
                selectedFragment = new ExtrasFragment();
                fragmentTag = FRAG_TAG_EXTRA;
                break;
        }


        // Keeps currentNavBarPosition, the drawer highlight and mTitle in line with the top
        // back-stack entry. For example, with entries [ftNewLog, ftRecords], pressing back pops
        // ftRecords, the top name becomes ftNewLog, and position 1 is selected with title
        // fullNavList.get(1); an empty stack maps to Home.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
                FragmentManager fm = getSupportFragmentManager();
                String mode;

                if (fm.getBackStackEntryCount() > 0) {
                    mode = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
                } else {
                    mode = "";
                }

                // Names that match no tag, such as an empty tag from an unknown position, leave
                // currentNavBarPosition unchanged.
                if (mode.equals(FRAG_TAG_HOME) || mode.equals("")) {
                    currentNavBarPosition = NAV_INDEX_HOME;
                } else if (mode.equals(FRAG_TAG_NEW_LOG)) {
                    currentNavBarPosition = NAV_INDEX_NEW;
                } else if (mode.equals(FRAG_TAG_RECORDS)) {
                    currentNavBarPosition = NAV_INDEX_RECORDS;

                } else if (mode.equals(FRAG_TAG_PAIN)) {
                    currentNavBarPosition = NAV_INDEX_PAIN;
                } else if (mode.equals(FRAG_TAG_LOCATION)) {
                    currentNavBarPosition = NAV_INDEX_LOCATION;
                } else if (mode.equals(FRAG_TAG_TRIGGER)) {
                    currentNavBarPosition = NAV_INDEX_TRIGGER;
                } else if (mode.equals(FRAG_TAG_MEDICATION)) {
                    currentNavBarPosition = NAV_INDEX_MEDICATION;
                } else if (mode.equals(FRAG_TAG_SETTINGS)) {
                    currentNavBarPosition = NAV_INDEX_SETTINGS;
                } else if (mode.equals(FRAG_TAG_EXTRA)) {
                    currentNavBarPosition = NAV_INDEX_EXTRA;
                }

                drawerFragment.updateNavBarSelection(currentNavBarPosition);
                mTitle = fullNavList.get(currentNavBarPosition);

                // Returning to Records refreshes its content, which may have changed while another
                // screen was on top.
                if (currentNavBarPosition == NAV_INDEX_RECORDS) {

                    RecordsTabsFragment recordsFragment = (RecordsTabsFragment) getSupportFragmentManager().findFragmentById(R.id.container);

                    int viewMode = recordsFragment.recordsViewMode;


                    recordsFragment.updateRecordsFragment();
                }

            }
        });


        // "empty" never equals a tag, so with an empty back stack the duplicate check below always
        // lets the transaction through.
        String priorFragment = "empty";

        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            priorFragment = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        }


        /*
            This prevents the currently selected navigation item from being entered multiple times in the backstack history.
        */


        if (!fragmentTag.equals(priorFragment)) {
            // The first Home screen is not put on the back stack, so pressing back from it leaves
            // the activity instead of showing a blank container.
            if (fm.getBackStackEntryCount() == 0 && fragmentTag.equals(FRAG_TAG_HOME)) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.slide_out_left)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .replace(R.id.container, selectedFragment, fragmentTag)
                        .commit();
            } else {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.slide_out_left)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .replace(R.id.container, selectedFragment, fragmentTag)
                        .addToBackStack(fragmentTag)
                        .commit();

                // Navigation is logged only for transactions added to the back stack, so the first
                // Home screen is not counted.
                AnalyticsHelper.logAnalytic(this.getApplicationContext(), mFirebaseAnalytics, "navigation", fragmentTag);

            }
        }

    }

    /**
     * Fills the static list in drawer order: main items, a blank separator, tag types, another
     * blank, then secondary items. The NAV_INDEX constants and onSectionAttached index into this
     * list.
     */
    private void createNavList() {
        fullNavList = new ArrayList<String>();

        String[] mainNavItems = getResources().getStringArray(R.array.navigation_drawer_array);

        for (int i = 0; i < mainNavItems.length; i++) {
            fullNavList.add(mainNavItems[i]);
        }

        fullNavList.add("");

        String[] tagTypes = getResources().getStringArray(R.array.tags_list);

        for (int i = 0; i < tagTypes.length; i++) {
            fullNavList.add(tagTypes[i]);
        }


        fullNavList.add("");

        String[] secondaryItems = getResources().getStringArray(R.array.third_section_list);

        for (int i = 0; i < secondaryItems.length; i++) {
            fullNavList.add(secondaryItems[i]);
        }
    }

    /**
     * Maps a drawer position to its fragment tag; a negative argument means the current position.
     * Positions without a case, such as the separators, give an empty string.
     */
    public String getBackTagFromNavPosition(int _position) {
        String tag = "";
        int position;

        if (_position < 0) {
            position = currentNavBarPosition;
        } else {
            position = _position;
        }

        switch (position) {

            case NAV_INDEX_HOME:
                tag = FRAG_TAG_HOME;
                break;
            case NAV_INDEX_NEW:
                tag = FRAG_TAG_NEW_LOG;
                break;
            case NAV_INDEX_RECORDS:
                tag = FRAG_TAG_RECORDS;
                break;

            case NAV_INDEX_PAIN:
                tag = FRAG_TAG_PAIN;
                break;
            case NAV_INDEX_MEDICATION:
                tag = FRAG_TAG_MEDICATION;
                break;
            case NAV_INDEX_LOCATION:
                tag = FRAG_TAG_LOCATION;
                break;
            case NAV_INDEX_TRIGGER:
                tag = FRAG_TAG_TRIGGER;
                break;
            case NAV_INDEX_SETTINGS:
                tag = FRAG_TAG_SETTINGS;
                break;
            case NAV_INDEX_EXTRA:
                tag = FRAG_TAG_EXTRA;
                break;

        }

        return tag;
    }


    /**
     * Takes a 1-based section number, so number 1 gives the title at index 0.
     */
    public void onSectionAttached(int number) {

        mTitle = fullNavList.get(number - 1);
    }

    /**
     * The title is shown only when the navigation spinner is hidden (GONE); otherwise the spinner
     * takes the toolbar's place.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();

        View spin = findViewById(R.id.spinner_nav);

        if (spin.getVisibility() == View.GONE) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mTitle);
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are added only while the drawer is closed; when it is open the default menu
        // is used.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {


            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.

            if (!mIsPremium) {
                // Item ids 222 (upgrade) and 223 (rate) are matched in onOptionsItemSelected; the
                // order values keep upgrade ahead of rate.
                menu.add(9, 222, 198, getResources().getString(R.string.upgrade_prompt_upgrade));
            }

            // "dont_show_again" being true hides the rate item.
            if (!prefs.getBoolean("dont_show_again", false)) {
                menu.add(9, 223, 199, getResources().getString(R.string.action_rate));
            }

            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == 222) {
            showUpgradeInformation();
        } else if (id == 223) {
            AppRatingManager.confirmRating(this);
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Starts the purchase flow for the premium SKU when a network is available, with the result
     * going to mPurchaseFinishedListener; offline, only a toast is shown.
     */
    public void showInAppUpgrade() {

        if (isOnline()) {
            this.mIabHelper.launchPurchaseFlow(this, SKU_PREMIUM, 10001,
                    mPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD");
        } else {
            showMessage(getString(R.string.no_internet_connection));
        }
    }

    /**
     * Fragments move the drawer through selectItem rather than replacing the content themselves,
     * so the drawer highlight and back stack stay in step.
     */
    @Override
    public void onFragmentNavigation(int position) {
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

        navigationDrawerFragment.selectItem(position);
    }

    /**
     * One Calendar carries both parts, so the same value goes to the time and the date handlers of
     * the New Log screen in the container.
     */
    @Override
    public void setTimeAndDate(Calendar cal) {

        NewLogFragment newLogFragment = (NewLogFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        newLogFragment.onTimePicked(cal);
        newLogFragment.onDatePicked(cal);

    }

    /**
     * Stores the id before switching, because the New Log fragment is built from headacheToUpdate
     * during the drawer selection.
     */
    @Override
    public void onFragmentInteractionUpdateHeadache(long headache_id) {
        headacheToUpdate = headache_id;
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

        navigationDrawerFragment.selectItem(NAV_INDEX_NEW);
    }

    @Override
    public void clearHeadacheId() {
        headacheToUpdate = -1;

    }

    /**
     * Stores the date first for the same reason: onNavigationDrawerItemSelected reads newEventDate
     * when it creates NewLogFragment.
     */
    @Override
    public void onCalendarFragmentInteractionNewHeadacheWithDate(long _date) {
        newEventDate = _date;
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

        navigationDrawerFragment.selectItem(NAV_INDEX_NEW);
    }

    @Override
    public void clearPassedEventDate() {
        newEventDate = 0;
    }

    @Override
    public void onUpgradeAttempt() {
        showInAppUpgrade();
    }

    /**
     * Shows tag statistics over the current screen. The back-stack entry is named with the current
     * position's tag, so the listener keeps the drawer on that position while the stats are shown.
     */
    @Override
    public void onFragmentInteractionShowTagStats(int tagTypeId, long tagId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment selectedFragment;

        selectedFragment = TagStatsFragment.newInstance(tagTypeId, tagId);

        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .replace(R.id.container, selectedFragment)
                .addToBackStack(getBackTagFromNavPosition(-1))
                .commit();


    }


    /**
     * Assumes the container holds a NewLogFragment, since only that screen opens the pickers.
     */
    @Override
    public void onTimePicked(Calendar cal) {

        ((NewLogFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onTimePicked(cal);

    }

    @Override
    public void onDatePicked(Calendar cal) {

        ((NewLogFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onDatePicked(cal);

    }


    /**
     * Long-duration toast used for user-facing notices such as the offline message.
     */
    public void showMessage(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the filter to the records screen if one is found in the container; exceptions from
     * updateFilter are caught and printed.
     */
    @Override
    public void onUpdateFilter(ArrayList<ArrayList<Integer>> filter) {

        RecordsTabsFragment fragment = (RecordsTabsFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        if (fragment != null) {
            try {
                fragment.updateFilter(filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Confirmation dialog before billing; only the positive button starts the purchase, and cancel
     * just closes the dialog.
     */
    public void showUpgradeInformation() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.upgrade) + " " + getResources().getString(R.string.app_name) + "?");
        builder.setMessage(getResources().getString(R.string.upgrade_prompt_msg));

        builder.setPositiveButton(getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showInAppUpgrade();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();

    }

    @Override
    public void onUpgradeInformation() {
        showUpgradeInformation();
    }

    /**
     * Passes the origin label and KEY_DROPBOX_* mode straight to dropboxHelper.onDropboxAction.
     */
    @Override
    public void onDropboxInterface(String origin, int targetMode) {

        dropboxHelper.onDropboxAction(origin, targetMode);

    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline; a
     * network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onDayClicked(AdapterView<?> adapterView, View view, int i, long l, CalendarDay clickedDay) {

    }

    /**
     * Saves the chosen sort mode to preferences first, then tells the records fragment in the
     * container to update; exceptions from updateSorting are caught and printed.
     */
    @Override
    public void onUpdateSort(int mode) {
        prefs.edit().putInt(getString(R.string.pref_key_sorting_preference), mode).apply();

        RecordsTabsFragment fragment = (RecordsTabsFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        if (fragment != null) {
            try {
                fragment.updateSorting();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
