/*
 * Launches the main activity from a launcher intent as on a first run and checks the opening
 * state: the intro dialog, the home fragment, the toolbar title, the drawer entries, and rows in
 * each of the four tag tables, read straight from the database.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestSupport {

    @Test
    public void firstLaunchShowsHomeDrawerIntroAndSeedsTags() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("lorlelix.andrew.headachelog", MainActivity.class.getName());
        // setup takes the activity through create, start and resume, so after the idle the
        // first-run dialog and home fragment exist.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();

        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        assertTrue(shownFragment() instanceof HomeFragment);
        assertEquals("Headache Log", ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getTitle().toString());

        // The drawer is found through the platform fragment manager, not the support one, and its
        // root view is the ListView whose items are the entry labels.
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(11, drawer.getCount());
        assertEquals("Settings", drawer.getItemAtPosition(MainActivity.NAV_INDEX_SETTINGS));
        assertEquals("Medications", drawer.getItemAtPosition(MainActivity.NAV_INDEX_MEDICATION));

        DBAdapter db = new DBAdapter(activity);
        db.open();
        for (String table : new String[]{"painTypes", "locationTypes", "triggerTypes", "medicationTypes"}) {
            Cursor tags = db.getTagTypes(table);
            // The table name is the failure message, so a failure names the table that was left
            // empty.
            assertTrue(table, tags.getCount() > 0);
            tags.close();
        }
        db.close();
    }
}
