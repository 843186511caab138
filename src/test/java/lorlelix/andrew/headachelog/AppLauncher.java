/*
 * Runs the app once under Robolectric and reports what a user would see at launch. It starts
 * MainActivity through a launcher intent on a 360x640dp xhdpi screen and drains the main looper.
 * It then prints the toolbar title, the text of any showing dialog, the drawer rows and the
 * visible text of the main container. Last, it renders the whole window into a PNG. Nothing is
 * asserted, so the output is meant for a person reading the console.
 */
package lorlelix.andrew.headachelog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches MainActivity the way the launcher does, prints what the
 * screen shows and writes target/screenshots/MainActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * The one test; it fails only when a step throws, such as a missing view or a failed write of
     * the screenshot file.
     */
    @Test
    public void start() throws Exception {
        // The launcher action and category plus an explicit component give the activity the same
        // intent a home-screen tap delivers.
        android.content.Intent launch = new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
                .setClassName("lorlelix.andrew.headachelog", "lorlelix.andrew.headachelog.MainActivity");
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // and have a size before the window is drawn below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Fragment transactions and dialogs posted during startup run only once the main looper is
        // idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();

        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        // getLatestDialog can return a dialog that was already closed, hence the isShowing check;
        // a showing dialog is printed and then dismissed before the screen is read.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
            dialog.dismiss();
        }
        // The drawer is looked up in the framework FragmentManager, not the support one, and its
        // root view is the ListView; each row prints through its adapter item's toString.
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.append(" | ").append(drawer.getAdapter().getItem(i));
        }
        System.out.println("Drawer:" + rows);
        System.out.println("Screen: " + texts(activity.findViewById(R.id.container)));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is non-zero only because setup()
        // made the window visible; at xhdpi a dp is two pixels, so 360dp is 720 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the runner's working directory; mkdirs creates the folder on the
        // first run and does nothing once it exists.
        File out = new File("target/screenshots", "MainActivity.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getPath());
    }

    /**
     * Collects the text of every visible TextView under a view, depth first in child order, each
     * followed by " | ".
     */
    private static String texts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so returning here skips all its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // TextView subclasses such as buttons end the recursion here; empty text adds nothing, so
        // blank labels leave no stray separators.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? text + " | " : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
