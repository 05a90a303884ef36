/*
 * Operations a screen uses to list, search, sort and play device audio files and to set one as
 * ringtone, with results exposed as LiveData.
 */
package com.belnelia.ringtonemaker.file_chooser;

import android.arch.lifecycle.MutableLiveData;

import java.util.ArrayList;

public interface FilesController {

    void loadSoundFiles();

    void searchFiles(String newText);

    void togglePlayback(String path , int position);

    void setSortOrder(String order , String type);

    boolean setAsRingtone(SoundFile soundFile);

    MutableLiveData<ArrayList<SoundFile>> getSoundFiles();

    MutableLiveData<Integer> getPlayingIndexData();

    void stopPlayback();

    MutableLiveData<Integer> getSelectedIndexData();
}
