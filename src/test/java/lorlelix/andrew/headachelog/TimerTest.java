/*
 * Follows the headache timer from start to finish. The home screen button starts
 * HeadacheTimerService, the service posts a foreground notification with the elapsed time and
 * schedules a repeating alarm, and the notification's tap or cancel action stops it. The start
 * time lives in SettingsHelper, which the tests set directly to fake elapsed time; a tap also
 * moves it into a final value that the reopened new-log screen turns into a duration. Requested
 * service starts are only recorded, so runStartedService builds or reuses the service controller
 * and runs each start command by hand.
 */
package lorlelix.andrew.headachelog;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimerTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HeadacheTimerService> service;

    /** Runs the service the app asked to start, as the system would. */
    private Notification runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeadacheTimerService.class.getName(), started.getComponent().getClassName());
        // The controller is built from the first started intent and kept in the field, so later
        // starts, such as the alarm's, reach the same instance and can be destroyed at the end of
        // the test.
        if (service == null) {
            service = Robolectric.buildService(HeadacheTimerService.class, started).create();
        }
        service.startCommand(0, 1);
        // The returned notification is the last one the service posted in the foreground.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void send(PendingIntent pi) throws PendingIntent.CanceledException {
        pi.send();
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private View timerButton() {
        return shownFragment().getView().findViewById(R.id.fab_start_timer);
    }

    @Test
    public void timerButtonStartsTimerAndTappingTheNotificationOpensALogWithTheElapsedTime() throws Exception {
        start();
        assertEquals(View.VISIBLE, timerButton().getVisibility());
        timerButton().performClick();
        // Advances the main looper one second so delayed work posted by the tap runs; the button
        // is checked only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, timerButton().getVisibility());

        long before = System.currentTimeMillis();
        Notification n = runStartedService();
        // The stored start must fall between the tap and now.
        long startTime = SettingsHelper.getHeadacheTimer(app);
        assertTrue(startTime >= before && startTime <= System.currentTimeMillis());
        assertEquals("headacheLogChannel", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("headacheLogChannel"));
        assertEquals("0m", text(n));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm repeats every 60000 ms, one minute, and targets the timer service.
        assertEquals(60000, alarm.interval);
        assertEquals(HeadacheTimerService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Three hours in, the minute alarm restarts the service, which updates the notification.
        long start3h = System.currentTimeMillis() - 3 * 3600000L;
        // Moving the stored start back by 10,800,000 ms makes the next start command show "3h 0m".
        SettingsHelper.setHeadacheTimer(app, start3h);
        send(alarm.operation);
        n = runStartedService();
        assertEquals("3h 0m", text(n));

        // Tapping the notification stops the service, clears the running start to 0, keeps it as
        // the final value, and reopens MainActivity with action extra 5 and the clear-top and
        // new-task flags.
        send(n.contentIntent);
        assertEquals(HeadacheTimerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, SettingsHelper.getHeadacheTimer(app));
        assertEquals(start3h, SettingsHelper.getFinalHeadacheTimer(app));
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(5, reopen.getIntExtra("action", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                reopen.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        service.destroy();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        controller.pause().stop().destroy();
        // Starting the activity with that intent opens a new log whose duration reads 3 Hours, and
        // the final value is used up.
        start(reopen);
        assertTrue(shownFragment() instanceof NewLogFragment);
        View log = shownFragment().getView();
        assertEquals("3", ((EditText) log.findViewById(R.id.editText_duration)).getText().toString());
        assertEquals("Hours", ((Button) log.findViewById(R.id.button_timePeriod)).getText().toString());
        assertEquals(0, SettingsHelper.getFinalHeadacheTimer(app));
    }

    @Test
    public void cancelActionStopsTheTimerAndBringsTheButtonBack() throws Exception {
        start();
        timerButton().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification n = runStartedService();
        // The notification carries one action, the cancel sent below; unlike a tap, it saves no
        // final value and opens no screen.
        assertEquals(1, n.actions.length);

        send(n.actions[0].actionIntent);
        assertEquals(HeadacheTimerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, SettingsHelper.getHeadacheTimer(app));
        assertEquals(0, SettingsHelper.getFinalHeadacheTimer(app));
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(View.VISIBLE, timerButton().getVisibility());
    }

    /**
     * Taps twice before the button hides. After the activity is destroyed and its controller
     * dropped, the cancel must run without touching the closed screen and leave the timer at 0.
     */
    @Test
    public void aSecondTapBeforeTheButtonHidesLeavesNoListenerOnAClosedScreen() throws Exception {
        start();
        timerButton().performClick();
        timerButton().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification n = runStartedService();

        // The app is closed, then the timer is cancelled from its notification.
        controller.pause().stop().destroy();
        controller = null;
        send(n.actions[0].actionIntent);
        service.destroy();
        idle();
        assertEquals(0, SettingsHelper.getHeadacheTimer(app));
    }

    @Test
    public void aCancelArrivingWhileTheHomeScreenIsBuiltBringsTheButtonBack() {
        SettingsHelper.setHeadacheTimer(app, System.currentTimeMillis() - 60000L);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(app, MainActivity.class.getName()));
        // Registered on the activity after it is built but before setup creates it, so the
        // callback sees HomeFragment attach; false limits it to this manager's own fragments.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                        if (f instanceof HomeFragment) { // attached, its views not made yet
                            SettingsHelper.clearHeadacheTimer(app);
                            // sendBroadcastSync delivers at once, so the cancel arrives before the
                            // home screen has made its views, and the button must still end
                            // visible.
                            LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                                    new Intent(HeadacheTimerService.CANCEL_TIMER_BROADCAST));
                        }
                    }
                }, false);
        controller.setup();
        activity = controller.get();
        idle();
        assertEquals(View.VISIBLE, timerButton().getVisibility());
    }

    @Test
    public void homeScreenResumesARunningTimerAndHidesTheButtonWhenTurnedOff() throws Exception {
        // A timer left running 45 minutes ago: the home screen restarts it and hides the button.
        long start45 = System.currentTimeMillis() - 45 * 60000L;
        SettingsHelper.setHeadacheTimer(app, start45);
        start();
        // A resumed timer leaves the button INVISIBLE, whereas the tap in the first test leaves it
        // GONE.
        assertEquals(View.INVISIBLE, timerButton().getVisibility());
        Notification n = runStartedService();
        assertEquals(start45, SettingsHelper.getHeadacheTimer(app));
        // 45 minutes with no full hour shows only minutes.
        assertEquals("45m", text(n));
        send(n.actions[0].actionIntent);
        service.destroy();
        assertEquals(View.VISIBLE, timerButton().getVisibility());

        // With the timer preference off the button is not shown and nothing starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_headache_timer_enabled), false).commit();
        controller.pause().stop().destroy();
        // Clearing the recorded starts lets the final check see only what the second launch asks
        // for.
        shadowOf(app).clearStartedServices();
        start();
        assertTrue(shownFragment() instanceof HomeFragment);
        assertEquals(View.INVISIBLE, timerButton().getVisibility());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
