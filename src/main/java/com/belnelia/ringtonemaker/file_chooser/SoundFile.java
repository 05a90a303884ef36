/*
 * Immutable record of one audio row: path, display name, artist, duration text and type. FilesView
 * sets the type to "alarm", "music", "notification", "podcast", "ringtone" or empty, and sets the
 * duration to "0" when the MediaStore has none. equals, hashCode and toString cover all five
 * fields, so two instances built from the same row compare equal and match in hashed collections.
 */
package com.belnelia.ringtonemaker.file_chooser;

import android.text.TextUtils;

public final class SoundFile {

    private final String path;

    private final String displayName;

    private final String artist;

    private final String duration;

    private final String type;

    public SoundFile(String path, String displayName, String artist, String duration, String type) {
        this.path = path;
        this.displayName = displayName;
        this.artist = artist;
        this.duration = duration;
        this.type = type;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final String getDuration() {
        return this.duration;
    }

    public final String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SoundFile) {
                SoundFile file = (SoundFile) other;
                // TextUtils.equals treats two nulls as equal, so a field that is null in both
                // files still matches.
                if (TextUtils.equals(this.path, file.path) && TextUtils.equals(this.displayName, file.displayName) && TextUtils.equals(this.artist, file.artist) && TextUtils.equals(this.duration, file.duration) && TextUtils.equals(this.type, file.type)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        int pathHash = this.path != null ? this.path.hashCode() : 0;
        int displayNameHash = this.displayName != null ? this.displayName.hashCode() : 0;
        int artistHash = this.artist != null ? this.artist.hashCode() : 0;
        int durationHash = this.duration != null ? this.duration.hashCode() : 0;
        int typeHash = this.type != null ? this.type.hashCode() : 0;
        // Combines the field hashes with multiplier 31, using 0 for null fields, which keeps it
        // consistent with equals.
        return (((pathHash * 31 + displayNameHash) * 31 + artistHash) * 31 + durationHash) * 31 + typeHash;
    }

    @Override
    public String toString() {
        return "SoundFile(path=" + this.path + ", displayName=" + this.displayName + ", artist=" + this.artist + ", duration=" + this.duration + ", type=" + this.type + ")";
    }
}
