package com.kongzue.tofuture.listener;

public interface PlaybackListener {
    /**
     * Called by MediaPlayerService when the letter's audio has played to its end.
     */
    public void onPlaybackFinished();
}
