/*
 * Supplies a screen with the device's external audio files and plays one at a time. loadSoundFiles
 * and searchFiles query the MediaStore with the sort clause stored under "sorting_order" in
 * private preferences, map each row to a SoundFile and publish the list through soundFiles;
 * setSortOrder rewrites that clause and reloads. togglePlayback and stopPlayback share one
 * MediaPlayer and playingIndex: starting a row publishes its position on playingIndexData, and
 * stopping, by toggle or by the track finishing, publishes the stopped position on
 * selectedIndexData. LiveData setValue must be called on the main thread, so each method here that
 * publishes must run there.
 */
package com.belnelia.ringtonemaker.file_chooser;

import android.annotation.SuppressLint;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import com.belnelia.ringtonemaker.Application.MyApp;
import com.belnelia.ringtonemaker.utils.MediaUtilsKt;

import java.io.File;
import java.util.ArrayList;

public final class FilesView extends ViewModel implements FilesController {

    private MutableLiveData<ArrayList<SoundFile>> soundFiles = new MutableLiveData<>();
    private MutableLiveData<Integer> playingIndexData = new MutableLiveData<>();
    private MutableLiveData<Integer> selectedIndexData = new MutableLiveData<>();
    /**
     * Row position of the track now playing, or -1 when none.
     */
    private int playingIndex = -1;

    /**
     * Starts as an unprepared player and is released and replaced through MediaPlayer.create for
     * each new track.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    public FilesView() {
    }

    @Override
    public void loadSoundFiles() {
        ArrayList<SoundFile> list = new ArrayList<>();
        SharedPreferences sharedPref = MyApp.Companion.getInstance().getSharedPreferences("packageName", Context.MODE_PRIVATE);

        // The stored value is used as the ORDER BY clause of the query; without one, the most
        // recently added files come first.
        String sortingOrder = sharedPref.getString("sorting_order", Media.DATE_ADDED + " DESC");
        final String[] columns = {Media.DATA, Media.DISPLAY_NAME, Media.ARTIST, Media.DURATION, Media.IS_ALARM, Media.IS_MUSIC, Media.IS_NOTIFICATION, Media.IS_PODCAST, Media.IS_RINGTONE};

        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = MyApp.Companion.getInstance().getContentResolver().query(uri, columns, null, null, sortingOrder);
            // With no rows the list stays empty. A null cursor throws; the catch logs it, and the
            // list, empty or holding the rows read so far, is still passed to soundFiles.
            if (cursor.moveToFirst())
            do {
                String valPath = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                String valDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));
                String valArtist = cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST));
                String valDuration = cursor.getString(cursor.getColumnIndex(Media.DURATION));
                if (valDuration == null) valDuration = "0";
                String valIsAlarm = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_ALARM));
                String valIsMusic = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_MUSIC));
                String valIsNotification = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_NOTIFICATION));
                String valIsPodcast = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_PODCAST));
                String valIsRingtone = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_RINGTONE));
                String type = "";
                // Later flags overwrite earlier ones, so precedence is ringtone, then podcast,
                // then notification, then alarm over music. A row flagged both alarm and ringtone
                // becomes "ringtone", and a row with no flag gets an empty type.
                if ("1".equals(valIsAlarm))
                    type = "alarm";
                else if ("1".equals(valIsMusic))
                    type = "music";
                if ("1".equals(valIsNotification))
                    type = "notification";
                if ("1".equals(valIsPodcast))
                    type = "podcast";
                if ("1".equals(valIsRingtone))
                    type = "ringtone";

                list.add(new SoundFile(valPath, valDisplayName, valArtist, valDuration, type));
            } while (cursor.moveToNext());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        soundFiles.setValue(list);
    }

    @Override
    public void searchFiles(String newText) {
        ArrayList<SoundFile> list = new ArrayList<>();
        SharedPreferences sharedPref = MyApp.Companion.getInstance().getSharedPreferences("packageName" , Context.MODE_PRIVATE);
        String sortingOrder = sharedPref.getString("sorting_order" , Media.DATE_ADDED + " DESC");
        final String[] columns = {Media.DATA, Media.DISPLAY_NAME, Media.ARTIST, Media.DURATION, Media.IS_ALARM, Media.IS_MUSIC, Media.IS_NOTIFICATION, Media.IS_PODCAST, Media.IS_RINGTONE};

        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Matches display names containing newText anywhere; % and _ in the text act as LIKE
            // wildcards, and a null newText becomes the literal text "null".
            Cursor cursor = MyApp.Companion.getInstance().getContentResolver().query(uri, columns, "_display_name LIKE ?", new String[]{"%" + newText + "%"}, sortingOrder);
            // As in loadSoundFiles, a null cursor or read error is logged and whatever rows were
            // read are still published.
            if (cursor.moveToFirst())
            do {
                String valPath = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                String valDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));
                String valArtist = cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST));
                String valDuration = cursor.getString(cursor.getColumnIndex(Media.DURATION));
                if (valDuration == null) valDuration = "0";
                String valIsAlarm = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_ALARM));
                String valIsMusic = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_MUSIC));
                String valIsNotification = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_NOTIFICATION));
                String valIsPodcast = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_PODCAST));
                String valIsRingtone = cursor.getString(cursor.getColumnIndexOrThrow(Media.IS_RINGTONE));
                String type = "";
                if ("1".equals(valIsAlarm))
                    type = "alarm";
                else if ("1".equals(valIsMusic))
                    type = "music";
                if ("1".equals(valIsNotification))
                    type = "notification";
                if ("1".equals(valIsPodcast))
                    type = "podcast";
                if ("1".equals(valIsRingtone))
                    type = "ringtone";

                list.add(new SoundFile(valPath, valDisplayName, valArtist, valDuration, type));
            } while (cursor.moveToNext());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        soundFiles.setValue(list);
    }

    @Override
    public void togglePlayback(String path, final int position) {
        try {
            // Three cases: tapping the playing row stops it; tapping another row while playing
            // stops the old one, publishing it as selected, and starts the new one; otherwise the
            // new row simply starts.
            if (mediaPlayer.isPlaying() && playingIndex == position) {
                stopPlayback();
            } else if (mediaPlayer.isPlaying() && playingIndex != position) {
                stopPlayback();
                this.playingIndex = position;
                // playingIndexData is set when playback starts; selectedIndexData is set only when
                // it stops.
                this.playingIndexData.setValue(Integer.valueOf(position));
                // stop leaves the old player in the stopped state, so it is released before being
                // replaced.
                mediaPlayer.release();
                // MediaPlayer.create returns null when it cannot prepare the file. start then
                // throws and the catch logs it, with playingIndex and playingIndexData already
                // holding the new position.
                mediaPlayer = MediaPlayer.create(MyApp.Companion.getInstance(), Uri.fromFile(new File(path)));
                mediaPlayer.start();
                // When the track ends on its own, stopPlayback publishes its position to
                // selectedIndexData and clears playingIndex.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stopPlayback();
                    }
                });
            } else {
                playingIndex = position;
                playingIndexData.setValue(Integer.valueOf(position));
                // Releases the previous player, including the initial unprepared one on first
                // play.
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(MyApp.Companion.getInstance(), Uri.fromFile(new File(path)));
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stopPlayback();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSortOrder(String param , String order) {
        SharedPreferences sharedPref = MyApp.Companion.getInstance().getSharedPreferences("packageName" , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the pair as one clause, e.g. ("title", "ASC") gives "title ASC", then reloads so
        // the list is re-sorted at once.
        editor.putString("sorting_order", param + " " + order);
        editor.apply();
        loadSoundFiles();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean setAsRingtone(SoundFile soundFile) {
        // Passes only the file path to the media helper and returns its result.
        return (MediaUtilsKt.setAsRingtone(soundFile.getPath()));
    }

    @Override
    public MutableLiveData<ArrayList<SoundFile>> getSoundFiles() {
        return this.soundFiles;
    }

    @Override
    public MutableLiveData<Integer> getPlayingIndexData() {
        return this.playingIndexData;
    }


    @Override
    public void stopPlayback() {
        // Publishes the position before clearing it; if nothing is playing, it publishes -1.
        this.selectedIndexData.setValue(Integer.valueOf(playingIndex));
        mediaPlayer.stop();
        playingIndex = -1;
    }

    @Override
    public MutableLiveData<Integer> getSelectedIndexData() {
        return this.selectedIndexData;
    }
}
