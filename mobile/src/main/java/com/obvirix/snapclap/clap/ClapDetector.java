/*
 * Turns each recorded buffer into a loudness level and feeds it to the monitor's sample tracker.
 * Once the first peak has ended and the newest sample is more than 250 ms past its silence start,
 * it reports a single or double clap. Buffers within three seconds of the first buffer's timestamp
 * are skipped, and the tracker is cleared after each such event.
 */
package com.obvirix.snapclap.clap;

import com.obvirix.snapclap.audio.Recorder;

public final class ClapDetector extends Recorder.RecorderListener {

	final SoundLevelMonitor monitor;

	public ClapDetector(SoundLevelMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void onBuffer(short[] buffer, long now) {
		if (buffer != null) {
			if (monitor.startTime == 0L) {
				monitor.startTime = now;
			}
			// buffers of the first three seconds are ignored
			if (now - monitor.startTime >= 3000L) {
				// The work runs while holding the buffer's monitor, and the notify at the end
				// wakes one thread waiting on that same buffer.
				synchronized (buffer) {
					int length = buffer.length;
					double sum = 0.0;
					double sumOfSquares = 0.0;
					// Keeping a running sum and sum of squares gives the variance in one pass as
					// (sumOfSquares − sum²/length)/length. For example, a variance of one
					// hundredth of full scale gives (−20 + 0.6) × 100 = −1940.
					for (int i = 0; i < length; i++) {
						long sample = buffer[i];
						sum += sample;
						sumOfSquares += sample * sample;
					}
					// variance relative to the squared 16-bit full scale, in hundredths of a decibel
					int level = (int) Math.round((Math.log10((sumOfSquares - sum * sum / length) / length / 1.073741824E09) * 10.0
							+ 0.6f) * 100.0);
					monitor.tracker.add(now, level, monitor.tracker.avgStats.reachedThreshold(level, false), true);
					SoundLevelMonitor.SampleQueue tracker = monitor.tracker;
					if (tracker.firstPeak != null && tracker.firstPeak.peakEnded && tracker.newest != null
							&& tracker.newest.timestamp - tracker.firstPeak.startSilenceMillis > 250L) {
						SoundLevelMonitor.PeakSample event = monitor.tracker.firstPeak;
						if (monitor.listener != null) {
							SoundLevelMonitor.ClapListener listener = monitor.listener;
							boolean doubleClap = monitor.tracker.isDoubleClap();
							// The threshold statistics are adjusted with the peak's average before
							// the listener is told. The tracker is cleared even when no listener
							// is set.
							monitor.tracker.avgStats.adjust(event.getPeakAverage());
							listener.onClap(doubleClap);
						}
						monitor.tracker.clear();
					}
					buffer.notify();
				}
			}
		}
	}

	@Override
	public final void onNotify(int state) {
		SoundLevelMonitor.onNotify(state);
	}
}
