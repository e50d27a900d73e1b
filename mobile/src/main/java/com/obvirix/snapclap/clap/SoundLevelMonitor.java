/*
 * Turns accelerometer events into shake or steady callbacks on a ClapListener and keeps a second
 * queue, tracker, whose peak rules judge one clap or a double clap. Each SampleQueue is a
 * time-ordered linked list of pooled Samples, trimmed by a time window. Its AverageStats keep
 * running level sums, and its single PeakSample tracks the first peak. A peak starts on a sample
 * flagged as both accelerating and loud once the queue has enough history. It ends on the first
 * sample without the accelerating flag, after which isOneShortPeak and isDoubleClap apply the clap
 * rules. The thresholds are static, so setSensitivity changes them for every monitor at once.
 */
package com.obvirix.snapclap.clap;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.obvirix.snapclap.audio.Recorder;

import java.util.ArrayList;
import java.util.List;

public class SoundLevelMonitor implements SensorEventListener {

    /**
     * Thresholds are scaled by 100. getMagnitude multiplies by 100, so 1100 means 11 m/s². The
     * audio thresholds are percent differences times 100, so 3400 means 34%.
     */
    private final static int ACCELERATION_THRESHOLD = 1100;
    private final static int AUDIO_LEVEL_THRESHOLD = 3400;
    private final static int CLAP_PEAK_LEVEL_THRESHOLD = 5500;

    /**
     * Bounds on a clap peak's length, compared with peakMillis in isClapPeak in the units of the
     * tracker's timestamps.
     */
    private final static int PEAK_MILLIS_MAX = 360;
    private final static int PEAK_MILLIS_MIN = 30;

    /**
     * Working values of the thresholds. setSensitivity rewrites them from the constants above;
     * mPeakMillisMin is the only one it leaves alone.
     */
    private static int mAccelerationThreshold = ACCELERATION_THRESHOLD;
    private static int mAudioLevelThreshold = AUDIO_LEVEL_THRESHOLD;
    private static int mClapPeakLevelThreshold = CLAP_PEAK_LEVEL_THRESHOLD;
    private static int mPeakMillisMax = PEAK_MILLIS_MAX;
    private static int mPeakMillisMin = PEAK_MILLIS_MIN;

    /**
     * Seek bar position at which setSensitivity yields exactly the default thresholds.
     */
    public static final int SEEKBAR_PROGRESS_DEFAULT = 60;

    private static final String TAG = "EventDetector";
    private static final String LOG_TAG = "ShakeAndNoiseDetector";
    private static final boolean DEBUG = true;
    private static final long INIT_SILENT_WINDOW = 3000L;

    private final int inputBlockSize = 256;
    private final int sampleRate = 8000;
    private final int sampleDecimate = 2;

    public Sensor accelerometer;
    public SensorManager sensorManager;

    public Recorder recorder;

    public final ClapListener listener;

    /**
     * Holds accelerometer samples for shake detection only, so shake data never mixes into the
     * audio queue's stats or peak.
     */
    private final SampleQueue mShakeQueue = new SampleQueue();
    public final SampleQueue tracker = new SampleQueue();

    public long startTime;

    public SoundLevelMonitor(ClapListener listener) {
        this.listener = listener;
    }

    static void onNotify(final int error) {
        Log.v(TAG, "ERROR " + error);
    }

    /**
     * Empties only the audio queue, dropping any peak in progress and resetting its stats.
     */
    public void reset() {
        if (DEBUG) log("CLEAR AFTER SHAKE");
        tracker.clear();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int amp = getMagnitude(event);
        boolean acc = amp > mAccelerationThreshold;
        // SensorEvent timestamps are in nanoseconds, so dividing by 1000 stores microseconds. The
        // 500000 shake window in add is then half a second, and the 250000 span in isShaking a
        // quarter second.
        mShakeQueue.add(event.timestamp / 1000, amp, acc, false);

        // After a detected shake the queue is emptied, so the next shake needs a fresh quarter
        // second of samples. If the current sample is under the threshold, onSteady is reported
        // even though the queue just shook.
        boolean isShaking = mShakeQueue.isShaking();
        if (isShaking) {
            mShakeQueue.clear();
            if (acc) {
                if (DEBUG) {
                    log(mAccelerationThreshold + " < Magnitude " + amp + (acc ? " ACCLERATING" : " STABLE"));
                }
                listener.onShake();
                return;
            }
        }
        listener.onSteady();
    }

    /**
     * Example: at rest, gravity alone gives about 9.81, which becomes 981. That is below the 1100
     * threshold, so a resting phone is not accelerating.
     */
    private int getMagnitude(SensorEvent event) {
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];
        double magnitude = Math.sqrt(ax * ax + ay * ay + az * az);
        return (int) (100 * magnitude);
    }

    /**
     * Debug output. A positive last level is logged as a shake sample; otherwise the sample is
     * logged as audio with its percent difference and any current peak.
     */
    private static void logSample(String preText, SampleQueue sampleQueueStats) {
        double level = sampleQueueStats.avgStats.level;

        boolean isShakeVsNoise = level > 0;
        long shakeLasting = sampleQueueStats.initSilenceLasting();
        int sampleCount = sampleQueueStats.avgStats.sampleCount;
        if (isShakeVsNoise) {
            logMsg(preText, sampleCount + ". SHAKE [" + level + "|" + sampleQueueStats.acceleratingCount + "] " + (sampleQueueStats.newest.accelerating ? "ACCELERATING" : "STABLE") + " [ms] = " + shakeLasting);
        } else {
            logMsg(preText, sampleCount + ". AUDIO [" + level + " of " + sampleQueueStats.avgStats.getAverage() + "] # PERCENT = " + ((sampleQueueStats.avgStats.getPercentDif() / 100.0)) + " # [ms] = " + shakeLasting);
            PeakSample peak = sampleQueueStats.firstPeak;
            if (peak == null) {
                logMsg(preText, sampleCount + ". PEAK NONE");
            } else {
                logMsg(preText, sampleCount + ". PEAK [ms, MAX, AVG] = " + (peak.peakMillis < 0 ? -1 : peak.peakMillis) + ", " + (peak.extremeValue / 100.0) + ", " + (sampleQueueStats.avgStats.getPercentDif(peak.getPeakAverage()) / 100.0) + " peak:bottom = " + peak.count + " - " + sampleCount);
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * A node of a singly linked list; next points towards the newer sample.
     */
    class Sample {
        long timestamp;
        private boolean accelerating;
        private Sample next;
    }

    /**
     * A free list of Samples. Adding after a purge or clear reuses released nodes, and acquire
     * allocates a new one only when the list is empty.
     */
    class SamplePool {
        private Sample head;

        private Sample acquire() {
            Sample acquired = head;
            if (acquired == null) {
                acquired = new Sample();
            } else {
                // just remove the sample from the pool
                head = acquired.next;
            }
            return acquired;
        }

        private void release(Sample sample) {
            sample.next = head;
            head = sample;
        }
    }

    /**
     * Running stats of one queue, starting from the -7000 baseline. clear carries the last average
     * over as the new baseline when more than 8 samples produced a positive average.
     */
    class AverageStats {
        private static final int BASE_ADUDIO_LEVEL = -7000;
        private int mLongAvgAudioLevel = BASE_ADUDIO_LEVEL;
        private int average;
        private int percent;
        private int sampleCount = 1;
        private int level = BASE_ADUDIO_LEVEL;
        private int cumulativeLevel = BASE_ADUDIO_LEVEL;

        /**
         * sampleCount grows for every sample, but only audio samples add to cumulativeLevel. In
         * the shake queue cumulativeLevel therefore stays at its start value.
         */
        void addValue(int sample, boolean isAudio) {
            level = sample;
            sampleCount++;
            if (isAudio) {
                cumulativeLevel += sample;
            }
        }

        public void clear() {
            if (DEBUG) log("CLEAR AVG STATS");
            if (sampleCount > 8 && average > 0) {
                mLongAvgAudioLevel = average;
            }
            sampleCount = 1;
            average = 0;
            percent = 0;
            level = cumulativeLevel = Math.round(mLongAvgAudioLevel);
        }

        /**
         * Number of samples since the peak began. Example: a count of 40 now and 30 at the start
         * gives 10.
         */
        public int stripCount(int peakStartCount) {
            return sampleCount - peakStartCount;
        }

        /**
         * Sum of the levels added since the peak began, minus the current level, which belongs to
         * the sample that ended the peak.
         */
        int stripCumulative(int peakStartCumulative) {
            return cumulativeLevel - peakStartCumulative - level;
        }

        /**
         * The result is cached until add or clear zeroes average. A true average of 0 is therefore
         * recomputed on every call.
         */
        int getAverage() {
            if (sampleCount <= 0) return mLongAvgAudioLevel;
            if (average == 0) {
                average = cumulativeLevel / sampleCount;
            }
            return average;
        }

        int getPercentDif() {
            return getPercentDif(level);
        }

        /**
         * Returns how far value lies below the average, in hundredths of a percent. Example: value
         * -6000 against an average of -8000 gives d = 0.75, so 2500, meaning 25%. The result is
         * cached in percent, so until add or clear zeroes it, later calls return the first result
         * whatever value they pass.
         */
        int getPercentDif(int value) {
            if (percent == 0) {
                Double d = (Double.valueOf(value) / getAverage());
                percent = (int) ((1 - d) * 10000);
            }
            return percent;
        }

        /**
         * Uses lastAmp, or the last level when lastAmp is 0. A zero level never reaches the
         * threshold; otherwise the absolute percent difference is compared with the audio
         * threshold.
         */
        boolean reachedThreshold(int lastAmp, boolean forceLog) {
            int level = (lastAmp != 0) ? lastAmp : this.level;
            if (level == 0) return false;

            return Math.abs(getPercentDif(level)) > mAudioLevelThreshold;
        }

        /**
         * Adapts the baseline that the next run starts from to a clap's level (x100 dB): it moves
         * halfway towards it. A level of 0 (no peak) changes nothing.
         */
        void adjust(int clapLevel) {
            if (clapLevel != 0) mLongAvgAudioLevel = (mLongAvgAudioLevel + clapLevel) / 2;
        }
    }


    /**
     * A time-ordered list from oldest to newest, with the count of accelerating samples, the
     * average stats and at most one tracked peak. That peak is the reused THE_PEAK object.
     */
    class SampleQueue {
        private static final int MIN_WINDOW_SIZE = 250;
        private static final int MAX_WINDOW_SIZE = 500;
        /**
         * In audio mode, purging stops while fewer than this many samples have been counted, so
         * some history always remains.
         */
        private static final int MIN_QUEUE_SIZE = 4;
        private static final long SILENCE_AFTER_PEAK_THRESHOLD = 250L;

        private final SamplePool pool = new SamplePool();
        private Sample oldest;
        Sample newest;
        private int acceleratingCount;
        private final PeakSample THE_PEAK = new PeakSample();
        final AverageStats avgStats = new AverageStats();
        PeakSample firstPeak;
        boolean isAudio;

        /**
         * Samples older than the window are purged first: 10000 time units when the sample is
         * flagged loud, 500000 otherwise.
         */
        void add(long timestamp, int sample, boolean accelerating, boolean audioLevelReached) {
            int MAX_SHAKE = 500000;
            int MAX_AUDIO = 10000;
            purge(timestamp - (audioLevelReached ? MAX_AUDIO : MAX_SHAKE));

            Sample added = pool.acquire();
            added.timestamp = timestamp;
            added.accelerating = accelerating;
            added.next = null;
            isAudio = audioLevelReached;
            avgStats.addValue(sample, isAudio);
            if (accelerating) {
                acceleratingCount++;
                // A peak can only start once the queue spans more than MAX_WINDOW_SIZE of time, so
                // there is history to compare it against.
                if (audioLevelReached && initSilenceLasting() > MAX_WINDOW_SIZE) {
                    if (firstPeak == null) {
                        if (DEBUG) log(avgStats.sampleCount + ". PEAK STARTED " + (avgStats.cumulativeLevel - sample));
                        // The peak records the cumulative level and count from before this sample,
                        // so stripCumulative and stripCount later give its own sum and length.
                        // peakMillis starts negative, holding minus the start time.
                        firstPeak = THE_PEAK.initPeak(avgStats.cumulativeLevel - sample, avgStats.sampleCount, timestamp);
                        if (DEBUG) logSample("START ", this);
                        isOneShortPeak();
                    }
                    if (firstPeak != null) {
                        // A further loud, accelerating sample after the peak has ended marks a
                        // second peak. That rules out a single clap and makes a double clap
                        // possible.
                        if (firstPeak.peakEnded) {
                            firstPeak.hasNextPeak = true;
                        } else {
                            firstPeak.updateMaxValue(avgStats.getPercentDif());
                        }
                    }
                }
            } else if (firstPeak != null && !firstPeak.peakEnded) {
                // The first sample without the accelerating flag ends the peak. Its sum and count
                // become relative, and the end time is added to peakMillis; for example, a start
                // of 1000 and an end of 1150 give 150. The silence timer starts here.
                firstPeak.peakEnded = true;
                avgStats.reachedThreshold(0, true);
                if (firstPeak != null) {
                    firstPeak.cumulative = avgStats.stripCumulative(firstPeak.cumulative);
                    firstPeak.count = avgStats.stripCount(firstPeak.count);
                    firstPeak.peakMillis += timestamp;
                    firstPeak.startSilenceMillis = timestamp;
                }
                if (DEBUG) log(avgStats.sampleCount + ". PEAK ENDED " + (avgStats.cumulativeLevel - avgStats.level));
                if (DEBUG) logSample("END ", this);
            }
            // Zeroed so the next getAverage and getPercentDif calls recompute with this sample
            // included.
            avgStats.percent = 0;
            avgStats.average = 0;

            if (newest != null) {
                newest.next = added;
            }
            newest = added;
            if (oldest == null) {
                oldest = added;
            }
        }

        /**
         * Returns every sample to the pool and resets the counts, the peak and the stats.
         * avgStats.clear may keep the current average as the next baseline.
         */
        void clear() {
            // put the current items in the pool
            Sample next;
            while (oldest != null) {
                next = oldest;
                oldest = next.next;
                pool.release(next);
            }
            newest = null;
            acceleratingCount = 0;
            if (isAudio) log("CLEAR " + (isAudio ? "NOISE" : "SHAKE"));
            THE_PEAK.initPeak(0, 0, 0);
            avgStats.clear();
            firstPeak = null;
        }

        /**
         * Remove all items that are older than the specified timestamp.
         */
        void purge(long timestamp) {
            Sample next;
            // Only samples strictly older than the cutoff are removed. In shake mode each removal
            // also lowers sampleCount, keeping it in step with the queue for isShaking. In audio
            // mode, more than 800 samples with no peak reset the stats.
            while ((!isAudio || avgStats.sampleCount >= MIN_QUEUE_SIZE) && oldest != null && timestamp - oldest.timestamp > 0L) {
                next = oldest;
                if (next.accelerating)
                    acceleratingCount--;
                if (isAudio) {
                    if (avgStats.sampleCount > 800 && firstPeak == null) {
                        if (DEBUG) log("PURGE CLEAR AVG STATS");
                        avgStats.clear();
                    }
                } else {
                    avgStats.sampleCount--;
                }
                oldest = next.next;
                if (oldest == null) {
                    newest = null;
                }
                pool.release(next);
            }
        }

        List<Sample> asList() {
            List<Sample> list = new ArrayList<Sample>();
            Sample next = oldest;
            while (next != null) {
                list.add(next);
                next = next.next;
            }
            return list;
        }

        /**
         * Shaking requires the queue to span at least 250000 timestamp units, with at least a
         * quarter of the counted samples accelerating. Example: 40 counted samples need 10
         * accelerating ones.
         */
        boolean isShaking() {
            return newest != null
                    && oldest != null
                    && newest.timestamp - oldest.timestamp >= 250000L
                    && acceleratingCount >= (avgStats.sampleCount >> 2);
        }

        /**
         * True once more than 250 timestamp units have passed since the peak ended.
         */
        boolean reachedSilenceAfterPeakLimit() {
            return firstPeak != null
                    && firstPeak.peakEnded
                    && newest != null
                    && newest.timestamp - firstPeak.startSilenceMillis > SILENCE_AFTER_PEAK_THRESHOLD;
        }

        /**
         * One clap means the peak has ended, no second peak followed, and it passes isClapPeak.
         * With debugging on, the peak's figures are logged first.
         */
        boolean isOneShortPeak() {
            if (DEBUG && firstPeak != null)
                log(((avgStats == null) ? -1 : avgStats.sampleCount) + " IS " + (firstPeak.hasNextPeak ? "OTHER SOUND" : "ONE CLAP") + " [ms, count, cumul, avg, max] "
                        + firstPeak.peakMillis + ", "
                        + firstPeak.count + ", "
                        + firstPeak.cumulative + ", "
                        + (avgStats.getPercentDif(firstPeak.getPeakAverage()) / 100.0) + ", "
                        + (firstPeak.extremeValue / 100.0)
                );

            return firstPeak != null
                    && firstPeak.peakEnded
                    && !firstPeak.hasNextPeak
                    && isClapPeak();
        }

        /**
         * A double clap: the first peak passes the clap rules of isOneShortPeak and a second peak
         * followed it.
         */
        boolean isDoubleClap() {
            return firstPeak != null
                    && firstPeak.peakEnded
                    && firstPeak.hasNextPeak
                    && isClapPeak();
        }

        /** The clap rules of the first peak: loud enough against the average, and not too short or long. */
        private boolean isClapPeak() {
            // Example with the default 5500: the peak's largest difference must exceed 5500, its
            // average difference must exceed 4400 (80%), and its length must be over 30 and at
            // most 360.
            return firstPeak.extremeValue > mClapPeakLevelThreshold
                    && avgStats.getPercentDif(firstPeak.getPeakAverage()) > 0.8 * mClapPeakLevelThreshold
                    && firstPeak.peakMillis > mPeakMillisMin
                    && firstPeak.peakMillis <= mPeakMillisMax;
        }

        /**
         * An empty queue gives 0 - 1 = -1, so no peak can start until samples span time.
         */
        private long initSilenceLasting() {
            return (newest == null ? 0 : newest.timestamp) - (oldest == null ? 1 : oldest.timestamp);
        }


    }

    /**
     * A single reused peak record. initPeak resets it in place, so firstPeak is either null or
     * THE_PEAK.
     */
    class PeakSample {
        long peakMillis;
        int extremeValue;

        int cumulative;
        int count;
        boolean peakEnded;
        boolean hasNextPeak;
        long startSilenceMillis;

        PeakSample initPeak(int peakCumulative, int peakCount, long timeMillis) {
            extremeValue = 0;
            cumulative = peakCumulative;
            count = peakCount;
            peakMillis = -timeMillis;
            peakEnded = false;
            hasNextPeak = false;
            startSilenceMillis = 0;
            return this;
        }

        /**
         * Keeps the largest absolute percent difference seen during the peak.
         */
        protected void updateMaxValue(int sample) {
            extremeValue = Math.max(Math.abs(sample), extremeValue);
        }

        /**
         * Integer mean level over the peak's samples; 0 while the peak has no samples.
         */
        public int getPeakAverage() {
            return (count == 0) ? 0 : cumulative / count;
        }
    }


    /**
     * Each seek bar step away from 60 moves the clap threshold by 10 and the audio threshold by
     * 5/3, rounded. Example: progress 90 gives 5800 and 3450, and progress 0 gives 4900 and 3300.
     * The acceleration threshold and peak maximum go back to their defaults.
     */
    public static void setSensitivity(int progress) {
        int relativeProgress = progress - SEEKBAR_PROGRESS_DEFAULT;
        mAccelerationThreshold = ACCELERATION_THRESHOLD;
        mClapPeakLevelThreshold = CLAP_PEAK_LEVEL_THRESHOLD + relativeProgress * 10;
        mAudioLevelThreshold = (int) Math.round(AUDIO_LEVEL_THRESHOLD + relativeProgress * 5 / 3.0);
        mPeakMillisMax = PEAK_MILLIS_MAX;
        String msg = progress + " = LIMITS[shake, noise%, clap%, time] " + (mAccelerationThreshold / 100.0) + ", " + (mAudioLevelThreshold / 100.0) + ", " + (mClapPeakLevelThreshold / 100.0) + ", " + mPeakMillisMax;
        log(msg);
    }

    private static void logMsg(String preText, String msg) {
        log(preText.concat(msg));
    }

    public static void log(String msg) {
        Log.v(LOG_TAG, msg);
    }

    public interface ClapListener {
        /**
         * Called for every accelerometer event that does not end in onShake.
         */
        void onSteady();

        void onShake();

        void onClap(boolean doubleClap);
    }

}
