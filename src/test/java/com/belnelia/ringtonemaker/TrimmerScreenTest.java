/*
 * Robolectric tests that drive the trimmer through the app. Each test writes a source file to a
 * temporary folder, registers it as an audio row, opens the trimmer from that row's cut button and
 * sets the range to 500–1500 ms. The tests then check the waveform's pixel colours, where playback
 * stops, the saved clip's bytes, its media-store row and the toast shown. Saved clips go to a
 * fixed download folder, which setup creates and teardown clears through the clip field. The MP3
 * test skips the screens and calls TrimmerView.saveRingtoneClip directly.
 */
package com.belnelia.ringtonemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.arch.lifecycle.ViewModelProviders;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnelia.ringtonemaker.FileTrimmer.TrimmerView;
import com.belnelia.ringtonemaker.custom_view.PlayerVisualizerView;
import com.belnelia.ringtonemaker.main_activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrimmerScreenTest extends AppTestBase {

    /**
     * Saved clips are expected here; the folder lies outside the TemporaryFolder, so the rule does
     * not remove them.
     */
    private static final File DOWNLOAD = new File("/storage/emulated/0/download");
    /**
     * Samples per second, used both in the WAV header and in framesOf to predict the clip's
     * length.
     */
    private static final int WAV_RATE = 8000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test sets this to the clip it expects, so that deleteClip can remove it from DOWNLOAD
     * afterwards.
     */
    private File clip;

    @Before
    public void makeDownloadFolder() {
        // The save writes into this folder, so it must exist first; mkdirs does nothing if it
        // already does.
        DOWNLOAD.mkdirs();
    }

    @After
    public void deleteClip() {
        if (clip != null) {
            clip.delete();
        }
    }

    /** Two seconds of 16-bit mono PCM: a rising ramp, so that the waveform has bars of many heights. */
    private File writeWav(String name) throws IOException {
        // Two seconds of 8000 samples at two bytes each: 32000 bytes.
        int dataLength = 2 * WAV_RATE * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after the first 8 bytes: 44 + 32000 − 8 = 36 + 32000.
        // The fmt chunk is 16 bytes.
        wav.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16);
        // PCM format, one channel, 8000 Hz, a byte rate of 16000 and a block align of 2, as mono
        // 16-bit samples need.
        wav.putShort((short) 1).putShort((short) 1).putInt(WAV_RATE).putInt(WAV_RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataLength);
        for (int i = 0; i < dataLength / 2; i++) {
            // i * 7 passes 32767 at i = 4682 and wraps negative in the cast, so the ramp repeats
            // as a sawtooth.
            wav.putShort((short) (i * 7));
        }
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), wav.array());
        return file;
    }

    private View openTrimmer(File file) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // row(activity, 0) below opens this entry, so it must be the first one listed.
        addAudio(file.getPath(), "Band", 2000, 100, "is_music");
        MainActivity activity = startApp();
        row(activity, 0).findViewById(R.id.sound_file_cut_button).performClick();
        // Lets the fragment transaction that shows the trimmer in content_frame run.
        idle();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The screen is laid out by hand at 480×800 because barColour needs the waveform to have a
        // real size; Bitmap.createBitmap throws on a zero width.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        ((SeekBar) screen.findViewById(R.id.trimmer_start)).setProgress(500);
        ((SeekBar) screen.findViewById(R.id.trimmer_end)).setProgress(1500);
        // The range is now 500 to 1500, the middle second of the two-second file.
        return screen;
    }

    private View openSaveDialog(File file) {
        View trimmer = openTrimmer(file);
        trimmer.findViewById(R.id.trimmer_save).performClick();
        idle();
        MainActivity activity = (MainActivity) trimmer.getContext();
        // The save dialog is a fragment added under the tag cut_file_dialog; its view holds the
        // name, the length and the checkbox.
        return activity.getSupportFragmentManager().findFragmentByTag("cut_file_dialog").getView();
    }

    /** The colour of the waveform's bar nearest to fraction of its width, at the bars' common bottom. */
    private static int barColour(PlayerVisualizerView waveform, float fraction) {
        Bitmap bitmap = Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888);
        waveform.draw(new Canvas(bitmap));
        // Bars stand every 3 dp, so x is rounded down to a multiple of that pitch; with a 3 px
        // pitch, 0.3 of a 480 px width gives x = 144.
        int pitch = waveform.dpToPx(3);
        int x = (int) (fraction * waveform.getWidth()) / pitch * pitch;
        // The bars sit in a 55 dp band centred vertically, and y is that band's last row, which
        // every bar reaches.
        return bitmap.getPixel(x, (waveform.getHeight() - waveform.dpToPx(55)) / 2 + waveform.dpToPx(55) - 1);
    }

    private static int framesOf(float milliseconds, int sampleRate, int samplesPerFrame) {
        // For example, 500 ms at 8000 Hz with 1024 samples per frame gives round(3.91) = 4 frames,
        // and 1500 ms gives round(11.72) = 12.
        return Math.round(milliseconds / 1000 * sampleRate / samplesPerFrame);
    }

    @Test
    public void theTrimmerShowsTheFileAndPlaysJustTheChosenRange() throws IOException {
        View screen = openTrimmer(writeWav("tone.wav"));
        PlayerVisualizerView waveform = screen.findViewById(R.id.trimmer_waveform);
        // Bars outside the range are drawn in this colour, bars inside it that are not yet played
        // in white, and played bars in colorPrimary.
        int dimmed = ContextCompat.getColor(app, R.color.cardview_shadow_start_color);
        int played = ContextCompat.getColor(app, R.color.colorPrimary);

        assertEquals("00:02", ((TextView) screen.findViewById(R.id.trimmer_duration)).getText().toString());
        // 0.1, 0.3 and 0.9 of the width are 200, 600 and 1800 ms of the 2000 ms file, so only 0.3
        // falls inside 500–1500.
        assertEquals(dimmed, barColour(waveform, 0.1f));
        assertEquals(Color.WHITE, barColour(waveform, 0.3f));
        assertEquals(dimmed, barColour(waveform, 0.9f));

        List<MediaPlayer> players = recordPlayers();
        screen.findViewById(R.id.trimmer_play).performClick();
        // After 300 ms, play has moved from 500 to about 800 ms: past 0.3 (600 ms) but short of
        // 0.6 (1200 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(played, barColour(waveform, 0.3f));
        assertEquals(Color.WHITE, barColour(waveform, 0.6f));

        // Moving the end during play stops the playback there.
        ((SeekBar) screen.findViewById(R.id.trimmer_end)).setProgress(1000);
        // Three seconds is longer than any part of the range that is left, so play has stopped by
        // now; the check allows up to 100 ms past the new end of 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The position is read from the TrimmerView view model, which is scoped to the activity.
        int stoppedAt = ViewModelProviders.of((MainActivity) screen.getContext()).get(TrimmerView.class).getPositionData().getValue();
        assertTrue("stopped at " + stoppedAt, stoppedAt >= 1000 && stoppedAt < 1100);

        // Playing again releases the player of the last playback.
        screen.findViewById(R.id.trimmer_play).performClick();
        // END is the state a ShadowMediaPlayer reaches after release, so the first player was
        // released by the second click.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void savingWritesJustTheRangeAsANewRingtone() throws IOException {
        View dialog = openSaveDialog(writeWav("tone.wav"));
        assertEquals("00:01", ((TextView) dialog.findViewById(R.id.ringtone_total_time)).getText().toString());
        // The default name is the file's name without its extension, followed by " ringtone".
        assertEquals("tone ringtone", ((TextView) dialog.findViewById(R.id.ringtone_name)).getText().toString());

        dialog.findViewById(R.id.ok_making_ringtone).performClick();
        idle();

        clip = new File(DOWNLOAD, "tone ringtone.wav");
        // The cut is made in whole frames of 1024 samples: (12 − 4) × 1024 samples × 2 bytes =
        // 16384 bytes of data.
        int dataLength = (framesOf(1500, WAV_RATE, 1024) - framesOf(500, WAV_RATE, 1024)) * 1024 * 2;
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(clip.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + dataLength, header.capacity());
        // Offsets 4, 24 and 40 hold the RIFF size, the sample rate and the data size of the
        // 44-byte header.
        assertEquals(36 + dataLength, header.getInt(4));
        assertEquals(WAV_RATE, header.getInt(24));
        assertEquals(dataLength, header.getInt(40));
        // The row is found by its file path; its duration is the 1000 ms range, and it is marked
        // as a ringtone, not as music.
        try (Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"duration", "is_ringtone", "is_music"}, "_data = ?", new String[]{clip.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1000, row.getInt(0));
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
        }
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAttachedToWindow());
    }

    @Test
    public void savingAFileThatIsNotAudioShowsTheErrorToast() throws IOException {
        // A text file still opens the trimmer and the dialog; only the save fails.
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "not a sound".getBytes());
        View dialog = openSaveDialog(text);

        dialog.findViewById(R.id.ok_making_ringtone).performClick();
        idle();

        // The name would keep the source's .txt extension, and no file of that name may be left
        // behind.
        clip = new File(DOWNLOAD, "notes ringtone.txt");
        assertFalse(clip.exists());
        assertEquals(app.getString(R.string.an_error_has_occurred), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAttachedToWindow());
    }

    @Test
    public void theRingtoneCheckboxAsksForAccessOrSetsTheClipOnceSaved() throws IOException {
        View dialog = openSaveDialog(writeWav("tone.wav"));
        CheckBox checkbox = dialog.findViewById(R.id.set_as_ringtone_checkbox);

        // While access to write system settings is refused, a click leaves the box unchecked and
        // opens the settings screen that grants it.
        setWriteSettingsAccess(AppOpsManager.MODE_ERRORED);
        checkbox.performClick();
        assertFalse(checkbox.isChecked());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        setWriteSettingsAccess(AppOpsManager.MODE_ALLOWED);
        checkbox.performClick();
        assertTrue(checkbox.isChecked());
        dialog.findViewById(R.id.ok_making_ringtone).performClick();
        idle();

        clip = new File(DOWNLOAD, "tone ringtone.wav");
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("file://" + clip.getPath()), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Neither the granted click nor the save started another activity; the one from the
        // refused click was already taken above.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void savingARangeOfAnMp3KeepsJustThoseFramesAfterItsTag() throws IOException {
        // An ID3v2 tag of 20 bytes, then 100 MPEG-1 Layer III frames at 128 kbit/s and 44.1 kHz,
        // 417 bytes each, each marked with its number.
        int frameLength = 144 * 128000 / 44100;
        // 144 × 128000 / 44100 = 417.96, which integer division truncates to 417. The extra 30
        // bytes are the 10-byte ID3 header and its 20-byte body.
        ByteBuffer mp3 = ByteBuffer.allocate(30 + 100 * frameLength);
        // The last four header bytes are the syncsafe tag size, 20.
        mp3.put("ID3".getBytes()).put(new byte[]{4, 0, 0, 0, 0, 0, 20}).put(new byte[20]);
        for (int frame = 0; frame < 100; frame++) {
            // The fifth byte of each frame holds its number, which the last assertion reads.
            mp3.put(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0, (byte) frame}).put(new byte[frameLength - 5]);
        }
        File file = new File(folder.getRoot(), "beat.mp3");
        Files.write(file.toPath(), mp3.array());

        // Called on a new TrimmerView with no screen, for the range 1000–2000 ms, a target name
        // and an extension.
        new TrimmerView().saveRingtoneClip(1000, 2000, file.getPath(), "beat clip", ".mp3");

        clip = new File(DOWNLOAD, "beat clip.mp3");
        byte[] written = Files.readAllBytes(clip.toPath());
        // 1000 ms at 44100 Hz with 1152 samples per frame is round(38.28) = frame 38, and 2000 ms
        // is round(76.56) = 77, so 39 frames (16263 bytes) are kept.
        int firstFrame = framesOf(1000, 44100, 1152);
        assertEquals((framesOf(2000, 44100, 1152) - firstFrame) * frameLength, written.length);
        // A first byte of 0xFF shows that the tag was dropped and that the clip starts on a frame
        // header.
        assertEquals((byte) 0xFF, written[0]);
        assertEquals(firstFrame, written[4]);
    }
}
