/*
 * Keeps a foreground notification showing how long the current headache has lasted. onCreate
 * stores a start time in settings if none is stored and sets a repeating alarm that starts this
 * service again each minute. Each start runs onStartCommand, which computes the elapsed time from
 * the stored start and reposts the notification under the same id. The notification's tap and
 * Cancel actions are broadcasts to TimerReceiver, and onDestroy stops the alarm and sends a local
 * cancel broadcast.
 */
package lorlelix.andrew.headachelog;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

/**
 * Service that writes headache timer info to a foreground notification
 * has an alarm that repeats every minute
 */
public class HeadacheTimerService extends Service {
    /**
     * Request code shared by startAlarm and cancelAlarm so both build a matching PendingIntent and
     * the cancel reaches the alarm that was set.
     */
    private static final int ALARM_ID = 864821;
    /**
     * Reusing this id makes each minute's update replace the notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 222712;
    private static final String CHANNEL_ID = "headacheLogChannel";
    private LocalBroadcastManager broadcaster;
    public final static String BROADCAST_MSG = "broadcastMsg";
    private FirebaseAnalytics mFirebaseAnalytics;
    public final static String CANCEL_TIMER_BROADCAST = "cancelTimerBroadcast";
    /**
     * Extra key whose value, ACTION_CANCEL or ACTION_NEW_LOG, tags the two notification intents.
     */
    static final String ACTION_KEY = "action";
    static final  int ACTION_CANCEL = 4;
    static final  int ACTION_NEW_LOG = 5;



    @Override
    public void onCreate() {
        super.onCreate();
        Utility.log("RTEST", "Service Creating");
        broadcaster = LocalBroadcastManager.getInstance(this);
        createNotificationChannel(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        AnalyticsHelper.logAnalytic(getApplicationContext(), mFirebaseAnalytics, "reminders", "Headache Timer Created");
        startAlarm();
        // A stored 0 means no start time; any existing value is kept, so a recreated service keeps
        // counting from the first start.
        if (SettingsHelper.getHeadacheTimer(getApplicationContext()) == 0) {
            SettingsHelper.setHeadacheTimer(getApplicationContext(), Calendar.getInstance().getTimeInMillis());
        }
    }

    // restarts this service every minute so the notification text stays current
    private void startAlarm() {
        Utility.log("RTEST", "startAlarm");
        // An RTC alarm does not wake a sleeping device, so ticks can arrive late and the shown
        // time catches up on the next start.
        int type = AlarmManager.RTC;
        PendingIntent pendingIntent = PendingIntent.getService(this, ALARM_ID, new Intent(this, HeadacheTimerService.class), 0);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // The first tick comes one minute from now, then every 60000 ms after that.
        now.add(Calendar.MILLISECOND, 60000);
        manager.setRepeating(type, now.getTimeInMillis(), 60000, pendingIntent);
    }

    private void cancelAlarm() {
        AnalyticsHelper.logAnalytic(getApplicationContext(), mFirebaseAnalytics, "reminders", "headache timer cancelled");
        // Sent through LocalBroadcastManager, so only receivers registered inside this app get it.
        Intent intent = new Intent(CANCEL_TIMER_BROADCAST);
        intent.putExtra(BROADCAST_MSG, "timer cancelled");
        broadcaster.sendBroadcast(intent);
        Utility.log("RTEST", "cancel alarm");
        PendingIntent pendingIntent = PendingIntent.getService(this, ALARM_ID, new Intent(this, HeadacheTimerService.class), 0);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Utility.log("RTEST", "startCommand");
        final Calendar now = Calendar.getInstance();
        // For example, a stored start of 10:00 and a current time of 11:30 gives a diff of
        // 5,400,000 ms, which is formatted for the notification text.
        long diff = now.getTimeInMillis() - SettingsHelper.getHeadacheTimer(getApplicationContext());
        this.startForeground(
                NOTIFICATION_ID,
                createNotification(this, Utility.formatMillisToHoursMinutesDisplay(getApplicationContext(), diff))
        );
        // START_STICKY asks the system to recreate the service if it is killed; the intent is not
        // read here, so a null one on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Utility.log("RTEST", "Service Destroyed");
        // Only the alarm is stopped here; the stored start time is left as it is.
        cancelAlarm();
    }

    /**
     * creates the notification for the app
     * @param context the app's context
     * @param contentText the text shown in the notification
     * @return the notification
     */
    private Notification createNotification(Context context, String contentText) {
        Utility.log("RTEST", "createNotification");

        //intent for Notification
        Intent notifyIntent = new Intent(context, TimerReceiver.class);
        notifyIntent.putExtra(ACTION_KEY, ACTION_NEW_LOG);
        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intentCancelTimer = new Intent(context, TimerReceiver.class);
        // The action makes this intent differ from notifyIntent under intent matching, which
        // ignores extras; without it both would share request code 0 and FLAG_CANCEL_CURRENT here
        // would cancel the tap intent.
        intentCancelTimer.setAction("cancel");
        intentCancelTimer.putExtra(ACTION_KEY, ACTION_CANCEL);
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, 0, intentCancelTimer, PendingIntent.FLAG_CANCEL_CURRENT);


        // setOnlyAlertOnce keeps the repost every minute from alerting again, and setShowWhen
        // hides the post time, which would otherwise reset each minute.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(context.getResources().getString(R.string.headache_timer))
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(R.drawable.ic_action_less, context.getResources().getString(R.string.cancel), pendingIntentCancel)
                .setContentIntent(notificationPendingIntent)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .build();

        return notification;
    }

    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getResources().getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            // A channel without sound keeps the updates silent on API 26 and later, where the
            // channel decides the sound.
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
