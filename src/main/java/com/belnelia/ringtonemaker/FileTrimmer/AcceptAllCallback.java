/*
 * Stateless singleton progress listener for SoundFile loading that answers true to every progress
 * report, so decoding is never cut short.
 */
package com.belnelia.ringtonemaker.FileTrimmer;

import com.belnelia.ringtonemaker.audio.SoundFile;

final class AcceptAllCallback implements SoundFile.ProgressListener {

    public static final AcceptAllCallback INSTANCE;

    private AcceptAllCallback() {
    }

    @Override
    public final boolean accept(double progress) {
        return true;
    }

    static {
        INSTANCE = new AcceptAllCallback();
    }
}
