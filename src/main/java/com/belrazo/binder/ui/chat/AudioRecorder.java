/*
 * Records microphone audio into an AAC file inside an MPEG-4 container through one shared
 * instance. Callers first call createOutputFile to choose a path, then startRecording, which takes
 * audio focus and starts the recorder. stopRecording releases the recorder and audio focus and can
 * delete the file; getOutputPath returns the last chosen path. The app state's recording flag
 * mirrors whether recording started.
 */
package com.belrazo.binder.ui.chat;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import core.AppContext;
import audio.AudioController;

import java.io.File;
import java.io.IOException;

/**
 * Voice Recording Utility
 */
public class AudioRecorder {
    private static final String TAG = "b";
    /**
     * Lazily created in getInstance and reused for every later call.
     */
    private static volatile AudioRecorder instance = null;
    private MediaRecorder recorder;
    private String outputPath;
    /**
     * Filled only from AppContext.getDataDir, the first time createOutputFile finds it empty.
     */
    private String directory;

    private AudioController audioFocusHelper = new AudioController(AppContext.getContext(),
            false,
            UiUtils.hasTelephony(AppContext.getContext()));


    private AudioRecorder() {

    }

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }

        return instance;
    }

    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager
            .OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange(), focusChange:{}", focusChange);
        }
    };

    /**
     * Builds a unique path under the data directory and creates the empty file and its parent
     * folders. Example: at millisecond 12345 the path ends in chat/voice12345.m4a. An IOException
     * is only printed, and the path is still stored.
     */
    public void createOutputFile() {
        if (directory == null || TextUtils.isEmpty(directory)) {
            directory = AppContext.getDataDir();
        }

        String filename = "chat/voice" + System.currentTimeMillis() + ".m4a";

        File file = new File(directory, filename);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        outputPath = file.getAbsolutePath();
    }

    public boolean startRecording() {
        // MediaRecorder requires source, then output format, then encoder, before setOutputFile
        // and prepare.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // Without audio focus the new recorder is released and nothing starts.
        if (!audioFocusHelper.requestAudioFocus(focusListener)) {
            Log.w(TAG, "request audio focus failed.");
            recorder.release();
            recorder = null;
            return false;
        } else {
            Log.d(TAG, "request audio focus successful.");
        }

        // The recorder is only released when starting it failed
        boolean failed = false;
        try {
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
            // The shared recording flag is raised only after start succeeded.
            AppContext.getState().setRecording(true);
            return true;
        } catch (
                IllegalStateException ise) {
            failed = true;
            Log.e(TAG, "start recording error", ise);
        } catch (
                IOException ioe) {
            failed = true;
            Log.e(TAG, "start recording error", ioe);
        } catch (
                RuntimeException rte) {
            failed = true;
            Log.e(TAG, "start recording error", rte);
        } finally {
            if (failed) {
                recorder.release();
                recorder = null;
            }
        }

        return false;
    }

    /**
     * Does nothing when no recorder is active.
     */
    public void stopRecording(boolean discard) {
        if (recorder == null) {
            return;
        }

        try {
            // MediaRecorder.stop can throw, for example when stopped before any data was recorded;
            // the finally block still releases the recorder and clears the flag.
            recorder.stop();
        } catch (Throwable t) {
            Log.e(TAG, "AudioRecorder", "stop()", t);
        } finally {
            recorder.release();
            recorder = null;
            AppContext.getState().setRecording(false);
        }

        // Deletes the file for discarded takes; outputPath keeps its value.
        if (discard && !TextUtils.isEmpty(outputPath)) {
            File output = new File(outputPath);
            if (output.exists()) {
                output.delete();
            }
        }

        audioFocusHelper.abandonAudioFocus(focusListener);
    }

    public String getOutputPath() {
        return outputPath;
    }
}
