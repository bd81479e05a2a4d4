/*
 * Records microphone audio as AMR-NB into a temporary .amr file under external storage and reports
 * to one OnStateChangedListener. startRecording stops any running session, ensures a sample file,
 * then configures, prepares and starts a MediaRecorder. Each failure releases the recorder and
 * reports an error code instead of throwing. stop stores the elapsed whole seconds, and the file
 * is reused until resetSampleFile clears it.
 */
package com.sonyericsson.notes.recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Recorder {
    /**
     * use recorder without error
     */
    public static final int NO_ERROR = 0;
    /**
     * no internal storage errors
     */
    public static final int SDCARD_ACCESS_ERROR = 1;
    /**
     * use media recorder meet an internal error
     */
    public static final int INTERNAL_ERROR = 2;
    /**
     * You can not use recorder with this error during the in call or the voice
     * call has been opened
     */
    public static final int IN_CALL_RECORD_ERROR = 3;
    /**
     * Interface definition for a callbacks to be invoked when the
     * recorder state change or any error happen
     */
    public interface OnStateChangedListener {
        /**
         * Called when the state of the recorder changed.
         */
        void onStateChanged();
        /**
         * Called when recorder change to error mode cause by checked error in
         * {@link Recorder} like {@link Recorder#SDCARD_ACCESS_ERROR},
         * {@link Recorder#INTERNAL_ERROR} or
         * {@link Recorder#IN_CALL_RECORD_ERROR}
         */
        void onError(int error);
    }
    private static final boolean DEBUG = false;
    private static final String TAG = Recorder.class.getSimpleName();
    static final String SAMPLE_PREFIX = "notes_recording";
    static final String SAMPLE_PATH_KEY = "sample_path";
    static final String SAMPLE_LENGTH_KEY = "sample_length";
    private static final String RECORD_FILE_SUFFIX = ".amr";
    OnStateChangedListener mOnStateChangedListener = null;
    /**
     * Milliseconds at which the current session started, set only after MediaRecorder.start
     * succeeds.
     */
    long mSampleStart = 0;
    int mSampleLength = 0;
    /**
     * When set, the next startRecording writes to this same file; when null a new temporary file
     * is created.
     */
    File mSampleFile = null;
    /**
     * Non-null only while a session runs; each failure path releases it and sets it to null, which
     * is what stopRecording checks.
     */
    MediaRecorder mRecorder = null;
    /**
     * Set the {@link OnStateChangedListener} of this recorder
     *
     * @param listener
     */
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }
    /**
     * Return the recorded time on need (in seconds)
     */
    public int progress() {
        // Truncating division: a start at 10,000 ms read at 12,900 ms gives 2. Meaningful only
        // while recording.
        return (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
    }
    /**
     * Return the recorded sample length on need (in seconds)
     */
    public int sampleLength() {
        return mSampleLength;
    }
    /**
     * Return recorded sound file. Please call this function after record has
     * done
     *
     * @return a File of the recorded sound.
     */
    public File sampleFile() {
        return mSampleFile;
    }
    /**
     * set sample file to null to recreate a new empty file for new record
     * session.
     */
    public void resetSampleFile() {
        // The old file stays on disk; only the reference is dropped.
        mSampleFile = null;
    }
    private void updateSampleFile() {
        if (mSampleFile == null) {
            try {
                // create a new temporary record file in the voice directory
                File sdcardDirectory = new File(Environment
                        .getExternalStorageDirectory() + "/com.sonyericsson.notes");
                File voiceDir = new File(Environment.getExternalStorageDirectory()
                        + "/com.sonyericsson.notes/voice");
                // The parent folder is made before the voice folder because mkdir creates one
                // level only; if the voice folder still does not exist, createTempFile below
                // throws IOException.
                if (sdcardDirectory.exists() || sdcardDirectory.mkdir()) {
                    if (voiceDir.exists() || voiceDir.mkdir()) {
                    }
                }
                mSampleFile = File.createTempFile(SAMPLE_PREFIX, RECORD_FILE_SUFFIX, voiceDir);
            } catch (IOException e) {
                // mSampleFile stays null, so startRecording returns before touching MediaRecorder.
                setError(SDCARD_ACCESS_ERROR);
            }
        }
    }
    /**
     * Start a record session from a media recorder
     * {@link MediaRecorder.OutputFormat} define what kind of format you want to
     * record. Any previous record session is stopped first. Also the
     * {@link Context} will be used to check if the call is in call.
     *
     * @param outputfileformat should define in {@link android.media.MediaRecorder.OutputFormat}
     * @param context the context to use this audio resource (used to check if the call is in call)
     */
    public void startRecording(int outputfileformat, Context context) {
        // stop old record first if exist
        stop();

        // A failure here is already reported to the listener, so the null check below returns
        // silently.
        updateSampleFile();
        // check precondition to start record
        if (mSampleFile == null) {
            // file error, can not create record file
            return;
        }
        // configure record
        mRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, all before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(outputfileformat);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
        // Handle IOException
        try {
            mRecorder.prepare();
        } catch (IOException exception) {
            // The listener hears the error before the recorder is released, and no state change is
            // signalled.
            setError(INTERNAL_ERROR);
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            return;
        }
        // Handle record start fail exception
        try {
            // MediaRecorder.start signals failure with a RuntimeException; the audio mode then
            // decides which code is reported.
            mRecorder.start();
        } catch (RuntimeException exception) {
            AudioManager audioMngr = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // Both a phone call and communication mode count as in call. For example, a failure
            // during MODE_IN_COMMUNICATION reports IN_CALL_RECORD_ERROR, and any other mode
            // reports INTERNAL_ERROR.
            boolean isInCall = (audioMngr.getMode() == AudioManager.MODE_IN_CALL
                    || audioMngr.getMode() == AudioManager.MODE_IN_COMMUNICATION);
            if (isInCall) {
                setError(IN_CALL_RECORD_ERROR);
            } else {
                setError(INTERNAL_ERROR);
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            return;
        }
        // start
        mSampleStart = System.currentTimeMillis();
        // The listener is told only after the start time is stored, so progress() is already valid
        // when it reacts.
        setStateChanged();
    }
    /**
     * Stop the record session if available
     */
    private void stopRecording() {
        // Without an active recorder nothing happens, so a second stop leaves mSampleLength and
        // the listener untouched.
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any audio was captured; the recorder is still released.
            }
            mRecorder.release();
            // Length is stored in whole seconds after release: a session of 65,400 ms stores 65.
            mRecorder = null;
            // save sample duration
            mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
            // set state changed
            setStateChanged();
        }
    }
    /**
     * Stop the recorder and release recorder resources.
     */
    public void stop() {
        stopRecording();
    }
    private void setStateChanged() {
        signalStateChanged();
    }
    private void signalStateChanged() {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged();
        }
    }
    /**
     * Like signalStateChanged, this drops the report when no listener is set.
     */
    private void setError(int error) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }
}
