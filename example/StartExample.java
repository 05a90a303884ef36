/*
 * Start example, not a test: starts the app in its host, Robolectric, with the .mp3 and .wav files
 * of the folder named by -Dstart.folder in MediaStore, prints the list's rows and saves a picture
 * of the screen to target/start-screen.png. Run it with:
 *   mvn test -Dtest=StartExample -Dstart.folder=/path/to/folder
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belnelia.ringtonemaker.R;
import com.belnelia.ringtonemaker.main_activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import mediastore.MediaStoreProvider;

/**
 * Robolectric's native graphics mode lets the draw below paint real pixels; the qualifiers give a
 * 360 by 640 dp screen at xhdpi, twice the mdpi density, so a screen of 720 by 1280 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: its storage, its MediaStore with what its media scanner found, and the
        // storage permission granted.
        new File("/storage/emulated/0/download").mkdirs();
        // Registered under the authority media, the one MediaStore URIs use, so both the inserts
        // below and the app's queries reach this provider until it is shut down at the end.
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Keeps names ending in .mp3 or .wav in any letter case with at least one character before
        // the dot, so song.MP3 is kept and a bare .wav is not; without -Dstart.folder the working
        // directory is read.
        File[] files = new File(System.getProperty("start.folder", ".")).listFiles((dir, name) -> name.matches("(?i).+\\.(mp3|wav)"));
        for (File file : files) {
            ContentValues values = new ContentValues();
            // The row carries the columns the list reads: the path, the shown name, an artist of
            // <unknown> that the list shows as empty, the date in seconds from the millisecond
            // lastModified, and the music flag.
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", file.getName());
            values.put("artist", "<unknown>");
            values.put("date_added", file.lastModified() / 1000);
            values.put("is_music", 1);
            if (file.getName().toLowerCase().endsWith(".wav")) {
                // The JDK reads a WAV's length; an MP3's is left unknown here.
                AudioFormat format = AudioSystem.getAudioFileFormat(file).getFormat();
                // The length in milliseconds is frames times 1000 over frames per second: 88200
                // frames at 44100 per second give 2000.
                values.put("duration", (long) (AudioSystem.getAudioFileFormat(file).getFrameLength() * 1000 / format.getFrameRate()));
            }
            // Each file becomes one row of the external audio table, as a media scan would leave
            // it.
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        // setup takes the activity through create, start, resume and becoming visible; idling the
        // main looper then runs the work those steps posted, so the list has its rows before it is
        // read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();

        RecyclerView list = activity.findViewById(R.id.files_recycle_view);
        // Only the rows the RecyclerView has laid out are its children, so files beyond the
        // screen's height are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.sound_file_name) + " | " + text(row, R.id.sound_file_artist) + " | " + text(row, R.id.sound_file_length));
        }

        // The picture takes the decor view's size, so it covers the action bar as well as the
        // list.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and its target folder has to exist
        // already, because FileOutputStream creates no folders.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the bytes written.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved a picture of the screen to " + png.getAbsolutePath());
        mediaStore.shutdown();
    }

    /**
     * Reads the text of the TextView with that id inside row; a row without such a view ends in a
     * NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
