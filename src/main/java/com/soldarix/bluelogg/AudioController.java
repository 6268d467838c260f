package com.soldarix.bluelogg;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AudioController {
    private String filePath = ""; // path to save annotate
    private MediaRecorder recorder = null; // object from recording audio
    private MediaPlayer player = null; // object from playing audio
    private AudioStateListener listener; // object from callbacks
    /**
     * Milliseconds, as setMaxDuration expects: 60 * 1000 = 60000.
     */
    private final int maxDuration = 60 * 1000; // 60 sec limit

    /**
     * Set callback from user.
     *
     * @param listener callback from user
     */
    public void setListener(AudioStateListener listener) {
        this.listener = listener;
    }

    /**
     * Generate a filepath to save annotate.
     *
     * @param storageDir  file directory
     * @param objectName  object from which test was done
     * @param testNumber number of current test
     */
    public void prepareFile(File storageDir, String objectName, String testNumber) {
        // Gives storageDir/object_<sanitized name>_test-<testNumber>_annotation.3gp; testNumber is
        // used unchanged.
        String fileName = "object_" + AppUtils.sanitizeFileName(objectName) + "_test-" + testNumber + "_annotation.3gp";
        this.filePath = new File(storageDir, fileName).toString();
    }

    /**
     * Set filepath to save annotate.
     *
     * @param filePath path to save annotate
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean fileExists() {
        return new File(filePath).exists();
    }

    public String getFilePath() {
        return this.filePath;
    }

    /**
     * Start recording user's voice.
     */
    public void startRecording() {
        // MediaRecorder requires this order: source, then output format, then file and encoder,
        // then prepare and start. setListener must be called first, since the listener is used
        // without a null check.
        recorder = new MediaRecorder();
        // Set the audio source
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Set the format for the capture file
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filePath);
        // Set the max duration recording
        recorder.setMaxDuration(maxDuration);
        // Set callback when reach the limit
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            // Any info event, not only the duration limit, stops and releases the recorder.
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Stop if max duration is reached
                stopRecording();
            }
        });
        // Set the encoder
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Prepare audio capture
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");
            recorder.release();
            recorder = null;
            return;
        }
        this.listener.onRecordingStateChanged(true);
        // Start the recording process
        recorder.start();
    }

    /**
     * Cancel the recording process.
     */
    public void stopRecording() {
        // The null check makes repeated calls no-ops, so the listener hears false once per
        // recording.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("AudioRecordTest", "stop() failed");
            }
            recorder.release();
            recorder = null;
            this.listener.onRecordingStateChanged(false);
        }
    }

    /**
     * Play an existing audio.
     */
    public void startPlayback() {
        // On completion the listener hears false, but the player is only released by stopPlayback
        // or the next startPlayback.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    listener.onPlaybackStateChanged(false);
                }
            });
            this.listener.onPlaybackStateChanged(true);
            player.start();
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");
            player.release();
            player = null;
        }
    }

    /**
     * Get length from an audio.
     *
     * @return length from an audio
     */
    public int getDuration() {
        // Uses a temporary player to read the length in milliseconds; returns 0 if the file cannot
        // be prepared. It reuses the player field, so call it only while nothing is playing.
        int duration = 0;
        try {
            player = new MediaPlayer();
            player.setDataSource(filePath);
            player.prepare();
            duration = player.getDuration();
            player.release();
            player = null;
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");
            player.release();
            player = null;
        }
        return duration;
    }

    /**
     * Stop current playback process.
     */
    public void stopPlayback() {
        // Releases without calling stop; repeated calls do nothing.
        if (player != null) {
            player.release();
            player = null;
            this.listener.onPlaybackStateChanged(false);
        }
    }
}
