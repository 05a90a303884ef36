/*
 * Gives Robolectric tests a shared setup: before each test a fresh MediaStoreProvider subclass
 * answers the media authority, and after it the provider is shut down. addAudio fills that
 * provider with one row per file. It also gives Robolectric's MediaPlayer and
 * MediaMetadataRetriever shadows the file's length, so the listing, playback and metadata all
 * agree on it. The remaining helpers start MainActivity, run the main looper, lay out the list at
 * a fixed size and search view trees.
 */
package com.belnelia.ringtonemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belnelia.ringtonemaker.main_activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

/** Registers the MediaStore stand-in and plays the device's part: the media scanner and the player's facts. */
public abstract class AppTestBase {

    protected Application app;
    protected RecordingMediaStore mediaStore;

    /** The MediaStore stand-in, keeping the last cursor that it answered a query with. */
    public static class RecordingMediaStore extends MediaStoreProvider {
        /**
         * Replaced on every query, so it holds only the most recent cursor; tests read it to check
         * that the app has closed it.
         */
        public Cursor lastCursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return lastCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Before
    public void registerMediaStore() {
        app = RuntimeEnvironment.getApplication();
        // Registering under media sends every MediaStore URI the app uses to this provider for the
        // whole test.
        mediaStore = Robolectric.setupContentProvider(RecordingMediaStore.class, "media");
    }

    @After
    public void closeMediaStore() {
        mediaStore.shutdown();
    }

    /**
     * durationMs goes to the row, the player shadow and the metadata shadow alike. Each name in
     * flags becomes a column set to 1, such as is_music or is_ringtone.
     */
    protected void addAudio(String path, String artist, int durationMs, long dateAdded, String... flags) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", new File(path).getName());
        values.put("artist", artist);
        values.put("duration", durationMs);
        values.put("date_added", dateAdded);
        for (String flag : flags) {
            values.put(flag, 1);
        }
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Keyed by the file Uri, so only a player whose data source is that Uri finds this length;
        // the second value, 0, is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path))),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Keyed by the plain path string.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /** Gives or takes the app's write-settings access, which Settings.System.canWrite reads. */
    protected void setWriteSettingsAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Every MediaPlayer made from now on. */
    protected static List<MediaPlayer> recordPlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener is static in ShadowMediaPlayer, so players made before this call are left
        // out, and a later call replaces this listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    protected MainActivity startApp() {
        // setup takes the activity to resumed and visible; idling then runs the work those steps
        // posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at position, laid out. */
    protected static View row(MainActivity activity, int position) {
        idle();
        RecyclerView list = activity.findViewById(R.id.files_recycle_view);
        // Measuring and laying out at a fixed 480 by 800 pixels makes the RecyclerView create its
        // rows; a position whose row falls outside that height gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        // Searches depth first, root before its children, and answers the first match or null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
