/*
 * Handles the reminder broadcast for the headache timer by reading an action code from the intent
 * and starting HeadacheTimerService for every broadcast. For the new-log and cancel actions it
 * then stops that service and clears the saved timer. The new-log action also saves the timer
 * headache through SettingsHelper and brings MainActivity to the front with the action code
 * attached.
 */
package lorlelix.andrew.headachelog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.log("RTEST","reminder manager onReceive");
        // 11 is kept when the intent or its extras are missing, and 12 when the extras lack
        // ACTION_KEY; these codes reach the switch like any other value.
        int action = 11;
        if (intent == null || intent.getExtras() == null) {
            Utility.log("RTEST", "reminder manager passed intent is null");
        } else {
            action = intent.getExtras().getInt(HeadacheTimerService.ACTION_KEY,12);
        }
        Intent timer_service = new Intent(context, HeadacheTimerService.class);
        context.startService(timer_service);

        // 5: end headache, 4: cancel headache
        switch (action) {
            case HeadacheTimerService.ACTION_NEW_LOG:
                // The save runs before cancelHeadache calls clearHeadacheTimer.
                SettingsHelper.saveTimerHeadache(context);
                cancelHeadache(context);
                // open activity to save headache
                Intent reopen_activity = new Intent(context, MainActivity.class);
                reopen_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK is needed because a receiver's context has no activity task; CLEAR_TOP
                // drops any activities above an existing MainActivity.
                reopen_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reopen_activity.putExtra(HeadacheTimerService.ACTION_KEY, action);
                context.startActivity(reopen_activity);
                break;
            case HeadacheTimerService.ACTION_CANCEL:
                Utility.log("RTEST", "cancel headache");
                cancelHeadache(context);
                break;

        }

    }
    private void cancelHeadache(Context context){
        Utility.log("RTEST","stopService");
        Intent timer_service = new Intent(context, HeadacheTimerService.class);
        context.stopService(timer_service);
        SettingsHelper.clearHeadacheTimer(context);
    }
}
