/*
 * Copies R.id values into static fields of the same names, so code can refer to these ids through
 * one class.
 */
package com.belnelia.ringtonemaker.resources;

import com.belnelia.ringtonemaker.R;

/**
 * The view ids that the list rows, the list screen and the save dialog look up.
 */
public final class ViewIds {

    public static final int files_recycle_view = R.id.files_recycle_view;
    public static final int sound_file_type_image = R.id.sound_file_type_image;
    public static final int sound_file_name = R.id.sound_file_name;
    public static final int sound_file_artist = R.id.sound_file_artist;
    public static final int sound_file_length = R.id.sound_file_length;
    public static final int sound_file_vumeter = R.id.sound_file_vumeter;
    public static final int sound_file_top_linear_layout = R.id.sound_file_top_linear_layout;
    public static final int share_linear_layout = R.id.share_linear_layout;
    public static final int default_ringtone_linear_layout = R.id.default_ringtone_linear_layout;
    public static final int sound_file_cut_button = R.id.sound_file_cut_button;

    /**
     * The save dialog's views: its total time, its name, the set-as-ringtone box and its two
     * buttons.
     */
    public static final int ringtone_total_time = R.id.ringtone_total_time;
    public static final int ringtone_name = R.id.ringtone_name;
    public static final int set_as_ringtone_checkbox = R.id.set_as_ringtone_checkbox;
    public static final int cancel_making_ringtone = R.id.cancel_making_ringtone;
    public static final int ok_making_ringtone = R.id.ok_making_ringtone;

    /**
     * Private, so the class only ever serves as a holder of constants.
     */
    private ViewIds() {
    }
}
