package lorlelix.andrew.headachelog;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs app events through Firebase Analytics, only while the analytics setting is on.
 */
class AnalyticsHelper {

    static void logAnalytic(Context context, FirebaseAnalytics firebaseAnalytics, String category, String action) {
        logAnalytic(context, firebaseAnalytics, category, action, null);
    }

    /**
     * The category is the event name; the action and the optional label are its parameters.
     */
    static void logAnalytic(Context context, FirebaseAnalytics firebaseAnalytics, String category,
                            String action, String label) {
        if (!SettingsHelper.analyticsEnabled(context)) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        if (label != null) {
            params.putString("label", label);
        }
        firebaseAnalytics.logEvent(category, params);
    }
}
