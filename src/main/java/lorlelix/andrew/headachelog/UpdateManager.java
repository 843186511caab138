/*
 * Shows a dialog on first run or after an update by comparing the app's versionCode with the one
 * saved in the default shared preferences. Each call writes the current versionCode back, so the
 * dialog appears once per fresh install or upgrade. The context must be able to host an
 * AlertDialog, such as an activity.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

class UpdateManager {
    private static final String KEY_SAVED_VERSION = "prefs_key_saved_version";

    static void updateNotifier(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        String version_name = "";
        int version = 0;
        try {
            version_name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A missing key reads as 0, as on a first run. The current code is written back at the end
        // of every call, including after a downgrade, so later comparisons use the code that ran
        // last.
        int saved_version = sharedPref.getInt(KEY_SAVED_VERSION, 0);

        if (saved_version == 0) {
            // first open app ever (or some bug)
            if (!context.getResources().getText(R.string.intro_msg).equals("")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getResources().getText(R.string.intro_title));
                alert.setMessage(context.getResources().getText(R.string.intro_msg));

                alert.setPositiveButton(context.getResources().getText(R.string.continue_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        } else if (version > saved_version) {
            // app was updated
            if (!context.getResources().getText(R.string.update_msg).equals("")) {
                // Reached when the current code is above the saved one, for example saved 11 and
                // current 12, and update_msg is not empty. An equal or lower code shows nothing.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getResources().getText(R.string.app_name) + " " + version_name);
                alert.setMessage(context.getResources().getText(R.string.update_msg));

                alert.setPositiveButton(context.getResources().getText(R.string.continue_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        }


        // save version to shared preferences and note that intro was displayed


        editor.putInt(KEY_SAVED_VERSION, version).apply();

    }
}
