package lorlelix.andrew.headachelog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: starts MainActivity as the launcher does and drives it on the main
 * looper. Tests that need premium set MainActivity.mIsPremium themselves, after start().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetAppState() throws ReflectiveOperationException {
        // The app keeps these in static fields, which outlive one test in the same sandbox.
        MainActivity.mIsPremium = false;
        MainActivity.showAds = false;
        // So does FileProvider its roots, while each test gets its own external storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the app and closes the first-launch intro, as a user would. */
    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity start(Intent intent) {
        intent.setClassName("lorlelix.andrew.headachelog", MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        Dialog intro = ShadowDialog.getLatestDialog();
        if (intro != null && intro.isShowing()) {
            intro.dismiss();
            idle();
        }
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTasks) finish, running what it posts to the main thread. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected void navigate(int navIndex) {
        activity.onFragmentNavigation(navIndex);
        idle();
    }

    protected Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Saves a log through the app's database code and returns its id. */
    protected long addLog(long startMillis, float hours, int severity, ArrayList<Integer> pains, String notes) {
        DBAdapter db = new DBAdapter(activity);
        db.open();
        db.newLog(startMillis, hours, severity, pains, null, null, null, notes, 0);
        android.database.Cursor c = db.getDB().rawQuery("SELECT MAX(_id) FROM headacheLogs", null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        db.close();
        return id;
    }
}
