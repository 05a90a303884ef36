/*
 * Sets up the activity shell and forwards the action bar's input to the FilesView ViewModel. Every
 * change of the search text becomes a searchFiles call, and each of the six sort items becomes a
 * setSortOrder call with a MediaStore column and a direction. The ViewModel is fetched in
 * onCreate, before the options menu is built, because both listeners use the field. The first
 * launch places FileChooserFragment in content_frame, and the up arrow pops the fragment back
 * stack.
 */
package com.belnelia.ringtonemaker.main_activity;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.belnelia.ringtonemaker.R;
import com.belnelia.ringtonemaker.file_chooser.FileChooserFragment;
import com.belnelia.ringtonemaker.file_chooser.FilesController;
import com.belnelia.ringtonemaker.file_chooser.FilesView;

/**
 * Holds the screens in content_frame, starting with the list, and gives the list its action bar:
 * a search field and a sort menu that act on the same activity-scoped FilesView as the list.
 */
public final class MainActivity extends AppCompatActivity {

    /**
     * Typed as the FilesController interface, while the instance is the FilesView ViewModel, which
     * survives configuration changes along with the activity.
     */
    private FilesController filesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        filesView = ViewModelProviders.of(this).get(FilesView.class);

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            // Replacing on a recreation would swap out the restored fragments, the trimmer
            // included.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FileChooserFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // false leaves a submit to SearchView's own handling, since the list already
                // follows the text as it is typed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on every keystroke and when the field is cleared, so an empty string
                // reaches searchFiles too.
                filesView.searchFiles(newText);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort_name_asc:
                // Each item pairs a column with ASC or DESC; ListScreenTest finds
                // sort_duration_asc kept in preferences as duration ASC.
                filesView.setSortOrder(Media.DISPLAY_NAME, "ASC");
                return true;
            case R.id.sort_name_desc:
                filesView.setSortOrder(Media.DISPLAY_NAME, "DESC");
                return true;
            case R.id.sort_duration_asc:
                filesView.setSortOrder(Media.DURATION, "ASC");
                return true;
            case R.id.sort_duration_desc:
                filesView.setSortOrder(Media.DURATION, "DESC");
                return true;
            case R.id.sort_date_asc:
                filesView.setSortOrder(Media.DATE_ADDED, "ASC");
                return true;
            case R.id.sort_date_desc:
                filesView.setSortOrder(Media.DATE_ADDED, "DESC");
                return true;
            default:
                // Answering with super for the rest lets AppCompatActivity treat the home item as
                // up navigation.
                return super.onOptionsItemSelected(item);
        }
    }

    // The up arrow, shown by the trimmer screen, goes back to the list.
    @Override
    public boolean onSupportNavigateUp() {
        // Returns true even when the stack is empty, so up never falls through to other handling.
        getSupportFragmentManager().popBackStack();
        return true;
    }
}
