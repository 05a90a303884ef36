/*
 * Stateless singleton completion listener for MediaPlayer whose onCompletion does nothing;
 * playRange installs it on each player it creates.
 */
package com.belnelia.ringtonemaker.FileTrimmer;

import android.media.MediaPlayer;

final class NoOpCompletionListener implements MediaPlayer.OnCompletionListener {

    public static final NoOpCompletionListener INSTANCE;

    private NoOpCompletionListener() { }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) { }

    static {
        INSTANCE = new NoOpCompletionListener();
    }
}
