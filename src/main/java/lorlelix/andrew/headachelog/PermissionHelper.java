package lorlelix.andrew.headachelog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 *   Display permission dialogs in order to read discover file on Dropbox or store files locally.
 */
class PermissionHelper {

    /**
     * Result code set when the user cancels. 0 is the same value as Activity.RESULT_CANCELED.
     */
    private static final int PERMISSIONS_DENIED = 0;
    /**
     * Static and overwritten on each showPermissionsDialog call. sendAnalytics relies on it, so it
     * works only after that method has run.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Display permission dialogs in order to read discover file on Dropbox or store files locally.
     * @param activity Activity where this method was called from.
     * @param requestCode Request code passed on to the permission request.
     */
    static void showPermissionsDialog(final Activity activity, final int requestCode) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        boolean permissionRequested = SettingsHelper.hasPermissionBeenRequested(activity.getApplicationContext());
        String title = activity.getResources().getString(R.string.permissions);

        // Change title if this method is used for dropbox login
        if(requestCode == MainActivity.KEY_DROPBOX_SYNC
                || requestCode == MainActivity.KEY_DROPBOX_UPLOAD)
            title = activity.getResources().getString(R.string.dropbox);

        // Check if permission has been requested before and user selected "never ask again"
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         && permissionRequested) {
            Utility.log("PERMZ", "permission always denied");

            sendAnalytics(activity.getApplicationContext(), "permission permanently denied message");

            // Show permission message for user to enable it in app settings if user denies again
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);

            // Sets permission demand message with app name
            builder.setMessage(activity.getResources().getString(R.string.permissions_denied_dialog_message));

            // Continue and request permission from user
            builder.setPositiveButton(activity.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // After "never ask again" the system shows no prompt, and the request comes
                    // back denied.
                    requestPermission(activity, requestCode);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else{

            // Show permission dialog
            SettingsHelper.setPermissionRequested(activity.getApplicationContext(), true);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.permissions));

            // Sets permission demand message with app name
            builder.setMessage(activity.getResources().getString(R.string.permissions_dialog_message));

            // Continue and request permission from user
            builder.setPositiveButton(activity.getResources().getString(R.string.continue_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    sendAnalytics(activity.getApplicationContext(), "permission granted");
                    requestPermission(activity, requestCode);
                }
            });

            // Cancel the permission request
            builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    sendAnalytics(activity.getApplicationContext(), "permission denied");
                    // Only sets the result. The activity is not finished here.
                    activity.setResult(PERMISSIONS_DENIED);
                    dialogInterface.dismiss();

                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // Request permission to write to external storage from the api level.
    private static void requestPermission(Activity activity, int requestCode){

        // Both branches request the permission the same way
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    // Checks for permission to write to external storage at the api level.
    static boolean isPermissionGranted(Context context){

        // Reports the current grant state only and never prompts.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            return true;

        } else{
            return false;
        }
    }

    private static void sendAnalytics(Context context, String action){
        AnalyticsHelper.logAnalytic(context, mFirebaseAnalytics, "permissions", action);
    }
}
