/*
 * Shows the backup file names passed in by DropBoxHelper as a plain list and returns the tapped
 * name, with the action it was opened for, as an OK result.
 */
package lorlelix.andrew.headachelog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the Dropbox backups; the tapped one goes back to MainActivity with the action to run on it
 * (restore or delete).
 */
public class BackupsListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final String EXTRA_FILES = "files";

    private String[] files;
    private int action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = getIntent().getStringArrayExtra(EXTRA_FILES);
        // A missing action extra falls back to restore, so only an explicit delete code changes
        // the title to the delete one.
        action = getIntent().getIntExtra(MainActivity.KEY_DROPBOX_ACTION, MainActivity.KEY_DROPBOX_RESTORE);
        setTitle(action == MainActivity.KEY_DROPBOX_DELETE ? R.string.delete_backup : R.string.restore_backup);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        // The position indexes the same array the adapter shows, so the returned name is exactly
        // the row tapped.
        result.putExtra("file", files[position]);
        result.putExtra(MainActivity.KEY_DROPBOX_ACTION, action);
        setResult(RESULT_OK, result);
        finish();
    }
}
