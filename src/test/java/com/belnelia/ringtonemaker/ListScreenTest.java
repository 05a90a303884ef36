/*
 * Runs the list screen end to end under Robolectric: each test inserts MediaStore rows through
 * AppTestBase, starts MainActivity, then reads or clicks the views of laid-out rows. Together the
 * tests cover the storage request, newest-first order and row contents, search, a kept sort
 * choice, play and stop with the VU meter, sharing, setting the default ringtone and the trip to
 * the trimmer and back. Row positions follow date_added, so with the two usual files NEW is row 0
 * and OLD is row 1.
 */
package com.belnelia.ringtonemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnelia.ringtonemaker.FileTrimmer.TrimmerFragment;
import com.belnelia.ringtonemaker.file_chooser.FileChooserFragment;
import com.belnelia.ringtonemaker.main_activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest extends AppTestBase {

    private static final String OLD = "/sdcard/Music/old song.mp3";
    private static final String NEW = "/sdcard/Ringtones/new tone.wav";

    /**
     * OLD is added first with date 100 and NEW with date 200, and only NEW is flagged as a
     * ringtone; lengths of 61000 ms and 3725000 ms bring out both length formats.
     */
    private void addTwoFiles() {
        addAudio(OLD, "Band", 61000, 100, "is_music");
        addAudio(NEW, "<unknown>", 3725000, 200, "is_music", "is_ringtone");
    }

    /**
     * Lays the list out for each adapter position and reads that row's name, so only positions
     * that fit in 800 pixels can be read.
     */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.files_recycle_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.sound_file_name)).getText().toString());
        }
        return names;
    }

    private static Fragment shownFragment(MainActivity activity) {
        // Idling first lets a committed fragment transaction run before the container is asked.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static boolean upArrowShown(MainActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * A meter counts as running while it has an animation set.
     */
    private static boolean meterRuns(MainActivity activity, int position) {
        return ((VuMeterView) row(activity, position).findViewById(R.id.sound_file_vumeter)).getAnimation() != null;
    }

    @Test
    public void startShowsTheListUnderTheActionBarAndAsksForStorage() {
        MainActivity activity = startApp();

        assertTrue(shownFragment(activity) instanceof FileChooserFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(upArrowShown(activity));
        // The first start without the permission asks for exactly WRITE_EXTERNAL_STORAGE; once it
        // is granted, a second start asks for nothing.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(startApp()).getLastRequestedPermission());
    }

    @Test
    public void listShowsEachFileNewestFirst() {
        addTwoFiles();
        MainActivity activity = startApp();

        // A date_added of 200 beats 100, so NEW comes first.
        assertEquals(Arrays.asList("new tone.wav", "old song.mp3"), names(activity));
        // The ringtone flag wins over the music flag; an unknown artist is not shown.
        assertEquals(R.drawable.ringtone, shadowOf(((ImageView) row(activity, 0).findViewById(R.id.sound_file_type_image)).getDrawable()).getCreatedFromResId());
        assertEquals("", ((TextView) row(activity, 0).findViewById(R.id.sound_file_artist)).getText().toString());
        // 3725000 ms is 3725 s, or one hour, two minutes and five seconds, shown with hours; 61000
        // ms is shown as minutes and seconds, 01:01.
        assertEquals("1:02:05", ((TextView) row(activity, 0).findViewById(R.id.sound_file_length)).getText().toString());
        assertEquals(R.drawable.music, shadowOf(((ImageView) row(activity, 1).findViewById(R.id.sound_file_type_image)).getDrawable()).getCreatedFromResId());
        assertEquals("Band", ((TextView) row(activity, 1).findViewById(R.id.sound_file_artist)).getText().toString());
        assertEquals("01:01", ((TextView) row(activity, 1).findViewById(R.id.sound_file_length)).getText().toString());

        // A row that showed an artist and is bound again to a file without one shows none.
        RecyclerView list = activity.findViewById(R.id.files_recycle_view);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(activity, 1));
        list.getAdapter().bindViewHolder(holder, 0);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.sound_file_artist)).getText().toString());
    }

    @Test
    public void typingInTheSearchFieldShowsOnlyMatchingNames() {
        addTwoFiles();
        MainActivity activity = startApp();

        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // setQuery with submit false goes through onQueryTextChange, the path the search field
        // takes while typing.
        search.setQuery("old", false);

        assertEquals(Arrays.asList("old song.mp3"), names(activity));

        search.setQuery("no such name", false);
        assertEquals(Arrays.asList(), names(activity));
        // The cursor answering the last query has to be closed even when it came back empty.
        assertTrue(mediaStore.lastCursor.isClosed());
    }

    @Test
    public void aSortChoiceReordersTheListAndIsKept() {
        addTwoFiles();
        MainActivity activity = startApp();

        // clickMenuItem goes through onOptionsItemSelected, as a tap on the sort item would.
        shadowOf(activity).clickMenuItem(R.id.sort_duration_asc);

        assertEquals(Arrays.asList("old song.mp3", "new tone.wav"), names(activity));
        // The choice is kept in the packageName preferences file as a column and a direction, and
        // a newly started activity lists in that order.
        assertEquals("duration ASC", app.getSharedPreferences("packageName", Context.MODE_PRIVATE).getString("sorting_order", null));
        assertEquals(Arrays.asList("old song.mp3", "new tone.wav"), names(startApp()));
    }

    @Test
    public void tappingRowsPlaysAndStopsWithTheMeterRunningOnlyWhilePlaying() {
        addAudio(OLD, "Band", 1000, 100, "is_music");
        addAudio(NEW, "Band", 60000, 200, "is_music");
        // Built here without startApp; recordPlayers is called after the activity exists, so only
        // players made by the taps below are recorded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<MediaPlayer> players = recordPlayers();

        // Row 0 is NEW, 60 s long, and row 1 is OLD, 1 s long, because NEW's date is later.
        row(activity, 0).findViewById(R.id.sound_file_top_linear_layout).performClick();
        assertTrue(meterRuns(activity, 0));

        row(activity, 1).findViewById(R.id.sound_file_top_linear_layout).performClick();
        assertFalse(meterRuns(activity, 0));
        assertTrue(meterRuns(activity, 1));
        // Tapping another row releases the first player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        row(activity, 1).findViewById(R.id.sound_file_top_linear_layout).performClick();
        // Tapping the playing row again stops it.
        assertFalse(meterRuns(activity, 1));

        // The one-second file stops by itself at its end.
        row(activity, 1).findViewById(R.id.sound_file_top_linear_layout).performClick();
        assertTrue(meterRuns(activity, 1));
        // idleFor moves the main looper's clock two seconds ahead, past the file's length, so the
        // completion the player scheduled runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(meterRuns(activity, 1));

        row(activity, 0).findViewById(R.id.sound_file_top_linear_layout).performClick();
        assertTrue(meterRuns(activity, 0));
        // Pausing the activity stops the meter as well.
        controller.pause();
        assertFalse(meterRuns(activity, 0));
    }

    @Test
    public void shareOffersTheFileToOtherApps() {
        addTwoFiles();
        MainActivity activity = startApp();

        // Row 1 is OLD, so the shared stream is its file Uri with the MP3 MIME type, wrapped in a
        // chooser.
        row(activity, 1).findViewById(R.id.share_linear_layout).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/mpeg", share.getType());
        assertEquals(Uri.parse("file://" + OLD), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsDefaultRingtoneWithAndWithoutWriteSettingsAccess() {
        addTwoFiles();
        // With no write-settings mode set, setting OLD succeeds and no settings screen is opened.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startApp();

        row(activity, 1).findViewById(R.id.default_ringtone_linear_layout).performClick();
        assertEquals(app.getString(R.string.was_set_to_default_ringtone), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("file://" + OLD), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once access is errored, setting NEW fails with a toast, the default stays OLD and the
        // app opens the write-settings screen for its own package.
        setWriteSettingsAccess(AppOpsManager.MODE_ERRORED);
        row(activity, 0).findViewById(R.id.default_ringtone_linear_layout).performClick();
        assertEquals(app.getString(R.string.could_not_set_ringtone), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("file://" + OLD), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void theCutButtonOpensTheTrimmerAndBackReturnsToTheList() {
        addTwoFiles();
        MainActivity activity = startApp();

        // The cut button passes row 1's path, OLD, to the trimmer as file_path, and the trimmer
        // shows the up arrow.
        row(activity, 1).findViewById(R.id.sound_file_cut_button).performClick();
        Fragment trimmer = shownFragment(activity);
        assertTrue(trimmer instanceof TrimmerFragment);
        assertEquals(OLD, trimmer.getArguments().getString("file_path"));
        assertTrue(upArrowShown(activity));

        // home goes up through onSupportNavigateUp back to the list, whose screen hides the arrow
        // again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shownFragment(activity) instanceof FileChooserFragment);
        assertFalse(upArrowShown(activity));

        row(activity, 1).findViewById(R.id.sound_file_cut_button).performClick();
        assertTrue(shownFragment(activity) instanceof TrimmerFragment);
        // Back also returns to the list, and its rows can be laid out again.
        activity.onBackPressed();
        assertTrue(shownFragment(activity) instanceof FileChooserFragment);
        assertNotNull(row(activity, 1));
    }
}
