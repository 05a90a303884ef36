/*
 * ViewModel that plays ranges of an audio file, cuts and saves clips, and registers them as
 * ringtones. playRange replaces the MediaPlayer, seeks to the start and starts a 100 ms polling
 * loop on a Handler. Each tick publishes the position to the LiveData and stops playback once the
 * position reaches endTime. saveRingtoneClip decodes the file with SoundFile, converts the
 * millisecond range to frames, writes the clip under a fixed download folder and inserts it into
 * the MediaStore. Context for the platform calls comes from MyApp's static instance, so its
 * onCreate must have run.
 */
package com.belnelia.ringtonemaker.FileTrimmer;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.belnelia.ringtonemaker.Application.MyApp;
import com.belnelia.ringtonemaker.R;
import com.belnelia.ringtonemaker.math.ProportionMath;
import com.belnelia.ringtonemaker.audio.SoundFile;
import com.belnelia.ringtonemaker.utils.MediaUtilsKt;

import java.io.File;
import java.io.FileNotFoundException;

public final class TrimmerView extends ViewModel implements TrimmerControl {

    /**
     * Playback position in milliseconds, starting at 0. setValue must run on the main thread, and
     * positionUpdater runs on the looper of whichever thread constructed this ViewModel, through
     * the no-argument Handler.
     */
    private MutableLiveData<Integer> position;
    private MediaPlayer player;
    /**
     * Stop point in milliseconds, compared with getCurrentPosition; playRange overwrites whatever
     * setEndTime stored.
     */
    private float endTime;

    public TrimmerView() {

        super();

        int i = 0;

        position = new MutableLiveData<>();

        position.setValue(i);

        // Placeholder player that is never prepared; playRange releases it before creating its
        // own.
        player = new MediaPlayer();
    }

    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {

            position.setValue(player.getCurrentPosition());

            // The check truncates endTime to whole milliseconds; exactly one branch runs on each
            // tick.
            if (player.getCurrentPosition() >= (int) endTime) {

                // For example, endTime 5000.9 becomes 5000, so a tick that reads 5037 stops here
                // and posts no further tick.
                stopPlayback();

                cancelProgressUpdates();
            }
            else {
                int delay = 100;
                handler.postDelayed(this, delay);
            }
        }
    };

    @Override
    public void setEndTime(float milliseconds) {
        endTime = milliseconds;
    }

    @Override
    public String saveRingtoneClip(float startTime, float endTime, String filePath, String name, String type) throws FileNotFoundException {

        // Decodes the whole source file; AcceptAllCallback never asks to abort.
        SoundFile soundFile = SoundFile.create(filePath, AcceptAllCallback.INSTANCE);

        int sampleRate = soundFile.getSampleRate();

        int samplesPerFrame = soundFile.getSamplesPerFrame();

        // Times arrive in milliseconds, and dividing by 1000 gives seconds.
        int millisPerSecond = 1000;

        // Seconds are scaled by sample rate and samples per frame into a frame index; for example,
        // 1500 ms becomes 1.5 s before scaling.
        int startFrame = ProportionMath.scaleRounded(startTime / millisPerSecond, sampleRate, samplesPerFrame);

        int endFrame = ProportionMath.scaleRounded(endTime / millisPerSecond, sampleRate, samplesPerFrame);

        // Frame count of the clip, because writeFile takes a start frame and a length, not an end
        // frame.
        int numFrames = endFrame - startFrame;

        String directory = "/storage/emulated/0/";
        String folder = "download";

        // Name and type are joined with no separator, so any dot must come with type.
        String outPath = directory + folder + "/" + name + type;

        File file = new File(outPath);

        soundFile.writeFile(file, startFrame, numFrames);

        // Stored as the millisecond difference in float form; for example, 31500 minus 1500 gives
        // "30000.0".
        String duration = String.valueOf(endTime - startTime);

        // Must follow writeFile, because the inserted row reads the file's size from disk.
        insertIntoMediaStore(outPath, duration);

        return outPath;
    }

    public final void stopPlayback() {

        player.stop();
    }

    @Override
    public void playRange(String filePath, Number startMillis, Number endMillis) {

        // Stops any current playback and releases the player before it is replaced below.
        if ( player.isPlaying() ) { stopPlayback(); }
        player.release();

        // Compared against getCurrentPosition, which is in milliseconds.
        endTime = endMillis.floatValue();

        player = MediaPlayer.create(MyApp.Companion.getInstance(), Uri.fromFile( new File(filePath) ));
        player.seekTo(startMillis.intValue());

        handler.postDelayed(positionUpdater, 100);

        player.start();

        player.setOnCompletionListener(NoOpCompletionListener.INSTANCE);
    }

    @Override
    public MutableLiveData<Integer> getPositionData() {
        return position;
    }

    public void insertIntoMediaStore(String filePath, String duration) {

        // Capacity 9 is only a hint; twelve columns are put and the map grows to hold them.
        ContentValues values = new ContentValues(9);

        values.put("_data", filePath);
        values.put("_display_name", MediaUtilsKt.getPathFromSlash(filePath));
        values.put("date_added", Integer.valueOf((int) (System.currentTimeMillis() / 1000)));
        values.put("_size", Long.valueOf(new File(filePath).length()));
        values.put("duration", duration);
        values.put("artist", MyApp.Companion.getInstance().getString(R.string.app_name));
        values.put("mime_type", MediaUtilsKt.getMimeType(MediaUtilsKt.getPathFromSlash(filePath)));
        values.put("is_ringtone", "1");
        values.put("is_notification", "0");
        values.put("is_alarm", "0");
        values.put("is_music", "0");
        values.put("is_podcast", "0");

        // Picks the internal or external audio table from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(filePath);

        Uri uri = MyApp.Companion.getInstance().getContentResolver().insert(contentUri, values);

        MyApp.Companion.getInstance().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));

    }

    @Override
    public boolean setAsRingtone(String filePath) {

            return MediaUtilsKt.setAsRingtone(filePath);
    }

    @Override
    public String getDuration(String filePath) {
        // Returned when setDataSource or extraction throws. extractMetadata can also return null
        // if the duration key is absent.
        String duration = "0";

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(MyApp.Companion.getInstance(), Uri.parse(filePath));
            duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Released whether or not retrieval threw; release itself declares an IOException.
            try { metaRetriever.release(); } catch (Exception e) { e.printStackTrace(); }
        }

        return duration;
    }

    @Override
    public void onCleared() {

        stopPlayback();
        player.release();

        cancelProgressUpdates();
    }

    public final void cancelProgressUpdates() {
        handler.removeCallbacks(positionUpdater);
    }

    @Override
    public boolean hasWriteSettingsPermission() {
        int i = Build.VERSION.SDK_INT;

        // Before API 23, write-settings is granted at install, so no runtime check is needed.
        if (i >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(MyApp.Companion.getInstance());
        }
        else {
            return true;
        }
    }

    @Override
    public void requestWriteSettings() {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Opens the system screen only when permission is missing. The result is not
                // reported back, so callers must check again.
                boolean canWrite = Settings.System.canWrite(MyApp.Companion.getInstance());

                if (!canWrite) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + MyApp.Companion.getInstance().getPackageName()));
                    // Started from the application, not an activity, so it needs a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ContextCompat.startActivity(MyApp.Companion.getInstance(), intent, null);
                }
            }
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }

}
