package lorlelix.andrew.headachelog;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings screen. Every preference is stored in the default shared preferences under the key
 * and in the type its readers use.
 */
public class PreferencesFragment extends PreferenceFragmentCompat {

    private onFragmentUpdateListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Like the other screens: the menu is rebuilt on arrival, which sets the title.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Dropbox sync is premium: while unpaid, turning it on shows the upgrade information
        // instead. Turning it on while paid syncs at once.
        findPreference(getString(R.string.pref_key_dropbox_sync)).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (!(Boolean) newValue) {
                            return true;
                        }
                        if (!MainActivity.getIsPremium()) {
                            mListener.onUpgradeInformation();
                            return false;
                        }
                        mListener.onDropboxInterface("settings", MainActivity.KEY_DROPBOX_SYNC);
                        return true;
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (onFragmentUpdateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement onFragmentUpdateListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface onFragmentUpdateListener {
        void onUpgradeInformation();

        void onDropboxInterface(String origin, int targetMode);
    }
}
