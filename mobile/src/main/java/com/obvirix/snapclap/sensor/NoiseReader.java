/*
 * Measures microphone loudness by running a recorder whose output is discarded and sampling its
 * peak amplitude every 90 ms on a Handler. Each sample and its timestamp go to the detector when
 * one was given, otherwise to the listener. start creates and starts the recorder once and begins
 * polling. stop halts polling and the recorder, and release frees the recorder so that a later
 * start builds a new one.
 */
package com.obvirix.snapclap.sensor;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.obvirix.snapclap.AcraApplication;

import java.io.IOException;

public class NoiseReader {

    /**
     * Receives amplitude samples when no mDetector is set.
     */
    public abstract static class NoiseListener {

        public abstract void processAudio(double amplitude, long timeMillis);
    }

    /**
     * Delay in milliseconds between amplitude samples.
     */
    private static final int POLL_INTERVAL = 90;

    private static final String LOG_TAG = "NoiseReader";

    protected NoiseListener mListener;

    private ShakeAndNoiseDetector mDetector;

    private MediaRecorder mRecorder = null;

    private boolean mRunning = false;

    /**
     * Bound to the looper of the thread that constructs the reader, so every poll and callback
     * runs on that thread.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mPollTask = new Runnable() {
        private long mLastTime;

        public void run() {
            double amplitude = getAmplitude();
            mLastTime = System.currentTimeMillis();

            if (mDetector != null) {
                mDetector.processAudio(amplitude, mLastTime);
            } else {
                // Each constructor sets only one target, so this branch is reached only when the
                // reader was built with a listener.
                mListener.processAudio(amplitude, mLastTime);
            }

            // Rescheduling stops once stop clears mRunning and removes a queued run.
            if (mRunning) {
                mHandler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    public NoiseReader(ShakeAndNoiseDetector shakeAndNoiseDetector) {
        this.mDetector = shakeAndNoiseDetector;
    }

    public NoiseReader(NoiseListener listener) {
        mListener = listener;
    }

    public void start() {
        if (null == mRecorder) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Nothing is kept; the recorder runs only so its amplitude can be read.
            mRecorder.setOutputFile("/dev/null");

            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    switch (what) {
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            logMsg("MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                            break;
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                            logMsg("MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                            break;
                        case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                            logMsg("MEDIA_RECORDER_INFO_UNKNOWN");
                            break;
                    }

                }

            });
            // Prepare failures are reported silently and the recorder is not started.
            try {
                mRecorder.prepare();
                mRecorder.start();
            } catch (IllegalStateException illegex) {
                AcraApplication.logAcraSilentException(LOG_TAG, illegex.getMessage(), illegex);
            } catch (IOException ioex) {
                AcraApplication.logAcraSilentException(LOG_TAG, ioex.getMessage(), ioex);
            }
        }

        // Repeated start calls while running don't queue a second poll loop.
        if (!mRunning) {
            mRunning = true;
            this.mHandler.postDelayed(this.mPollTask, POLL_INTERVAL);
        }
    }

    public void stop() {
        this.mRunning = false;
        mHandler.removeCallbacks(mPollTask);

        if (null != mRecorder) {
            mRecorder.reset();

            try {
                mRecorder.stop();
            } catch (Exception exc) {
                // the recorder may already be stopped
            }
        }

    }

    public void release() {
        if (null != mRecorder) {
            // Nulling the field makes the next start build a fresh recorder and makes getAmplitude
            // return 0 meanwhile.
            mRecorder.release();
            mRecorder = null;
        }

    }

    private double getAmplitude() {
        // getMaxAmplitude reports the peak since its previous call, so each sample covers one poll
        // interval. It is scaled by a fixed divisor: 5300 gives 2.0. Without a recorder the sample
        // is 0.
        return (null == mRecorder ? 0 : mRecorder.getMaxAmplitude() / 2650.0);
    }

    private static void logMsg(final String message) {
        Log.v(LOG_TAG, message);
    }
}
