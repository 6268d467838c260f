package com.soldarix.bluelogg;

/**
 * Gets true on start and false on stop, completion or the recording time limit.
 */
public interface AudioStateListener {
    /**
     * When recording started or stopped.
     * @param isRecording true if just started
     */
    void onRecordingStateChanged(boolean isRecording);

    /**
     * When playback started or stopped.
     * @param isPlaying true if just started
     */
    void onPlaybackStateChanged(boolean isPlaying);
}
