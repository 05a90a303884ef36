/*
 * Declares what CutFileDialog asks of the trimmer ViewModel: cutting and saving a clip by start
 * and end milliseconds, setting it as ringtone, ranged playback with an observable position, and
 * write-settings permission handling.
 */
package com.belnelia.ringtonemaker.FileTrimmer;

import android.arch.lifecycle.MutableLiveData;

import java.io.FileNotFoundException;

public interface TrimmerControl {

    void setEndTime(float milliseconds);

    String saveRingtoneClip(float startTime, float endTime, String filePath, String name, String type) throws FileNotFoundException;

    boolean setAsRingtone(String filePath);

    void playRange(String filePath, Number startMillis, Number endMillis);

    String getDuration(String filePath);

    MutableLiveData<Integer> getPositionData();

    void onCleared();

    boolean hasWriteSettingsPermission();

    void requestWriteSettings();

}
