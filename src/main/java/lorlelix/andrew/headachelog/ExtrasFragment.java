/*
 * Shows the Extras screen, whose seven buttons all share one click handler that tells them apart
 * by view id. Export and import run right away through FileHelper once storage permission is
 * granted; the Dropbox buttons go to the host activity through OnFragmentInteractionListener, and
 * only for premium users. Everything else goes to the upgrade information instead.
 */
package lorlelix.andrew.headachelog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Database export and import, the upgrade information and the Dropbox backup actions.
 */
public class ExtrasFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Like the other screens: the menu is rebuilt on arrival, which sets the title.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_extras, container, false);

        // A new button needs its id here as well as a branch in onClick, or its taps are never
        // handled.
        int[] buttons = {R.id.button_export_database, R.id.button_import_database, R.id.button_upgrade,
                R.id.button_dropbox_sync, R.id.button_dropbox_new_backup, R.id.button_dropbox_restore,
                R.id.button_dropbox_delete};
        for (int button : buttons) {
            view.findViewById(button).setOnClickListener(this);
        }
        // The upgrade button is hidden for premium users, but onClick still checks premium before
        // any Dropbox action.
        if (MainActivity.getIsPremium()) {
            view.findViewById(R.id.button_upgrade).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Upgrade information needs no storage permission, so it is handled before the permission
        // check.
        if (id == R.id.button_upgrade) {
            mListener.onUpgradeInformation();
            return;
        }
        // Storage access first; the user picks the action again once it is granted.
        if (!PermissionHelper.isPermissionGranted(requireContext())) {
            PermissionHelper.showPermissionsDialog(requireActivity(), 0);
            return;
        }
        if (id == R.id.button_export_database) {
            // Export and import are free, which is why they are tested before the premium check
            // below.
            FileHelper.exportDB(requireActivity());
        } else if (id == R.id.button_import_database) {
            FileHelper.fileSelector(requireActivity());
        } else if (!MainActivity.getIsPremium()) {
            // The Dropbox actions are premium.
            mListener.onUpgradeInformation();
        } else if (id == R.id.button_dropbox_sync) {
            // The origin string names this screen to the host; the action code picks the Dropbox
            // operation.
            mListener.onDropboxInterface("extras", MainActivity.KEY_DROPBOX_SYNC);
        } else if (id == R.id.button_dropbox_new_backup) {
            mListener.onDropboxInterface("extras", MainActivity.KEY_DROPBOX_MAKE_BACKUP);
        } else if (id == R.id.button_dropbox_restore) {
            mListener.onDropboxInterface("extras", MainActivity.KEY_DROPBOX_RESTORE);
        } else if (id == R.id.button_dropbox_delete) {
            mListener.onDropboxInterface("extras", MainActivity.KEY_DROPBOX_DELETE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // clearer ClassCastException.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released on detach; onClick calls it without a null check, so it is only safe while
        // attached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onUpgradeInformation();

        void onDropboxInterface(String origin, int targetMode);
    }
}
