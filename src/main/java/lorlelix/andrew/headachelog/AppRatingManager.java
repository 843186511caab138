package lorlelix.andrew.headachelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Asks for a rating of the app after enough launches, until the user rates it or says never.
 */
class AppRatingManager {
    /**
     * MainActivity reads this key too: once set, the "Rate" menu item is gone.
     */
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    static void trackAppLaunch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(KEY_LAUNCH_COUNT, prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    static boolean shouldPrompt(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return !prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)
                && prefs.getLong(KEY_LAUNCH_COUNT, 0) >= LAUNCHES_UNTIL_PROMPT;
    }

    /**
     * Rate opens the store page, Later starts the launch count again, and No thanks stops the
     * prompt for good.
     */
    static void showRatingPrompt(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.action_rate) + " " + activity.getString(R.string.app_name));
        builder.setMessage(R.string.rate_msg);
        builder.setPositiveButton(R.string.action_rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmRating(activity);
            }
        });
        builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putLong(KEY_LAUNCH_COUNT, 0).apply();
            }
        });
        builder.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
            }
        });
        builder.show();
    }

    /**
     * Opens the app's store page; the user is not asked again.
     */
    static void confirmRating(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
        activity.invalidateOptionsMenu();
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }
}
