/*
 * Holds recording state in public fields and defines the listener that receives audio buffers with
 * timestamps and state codes. createAudioRecord builds an 8000 Hz microphone recorder, and
 * notifyListener passes a state code to the current listener.
 */
package com.obvirix.snapclap.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;

@SuppressWarnings("unused")
public final class Recorder {
	public AudioRecord audioRecord;

	// audio buffers
	public short[][] buffers = null;

	public int bufferIndex = 0;

	public int bufferCount = 0;

	// state of recording
	public int state = 0;

	public long startTime = 0;

	public abstract static class RecorderListener {
		public abstract void onBuffer(final short[] buffer,
				final long timestamp);

		public abstract void onNotify(int state);
	}

	public RecorderListener listener = null;

	public Recorder() {
	}

	public volatile boolean running = false;

	public Thread readerThread = null;

	// samples per block and the pause between reads in ms
	public int blockSize = 0;

	public long readInterval = 0;

	public static AudioRecord createAudioRecord(int channelConfig, int encoding) {
		// The buffer is twice the minimum size the platform reports for 8000 Hz with the given
		// channel layout and encoding.
		return new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				channelConfig, encoding,
				2 * AudioRecord.getMinBufferSize(8000, channelConfig, encoding));
	}


	/**
	 * The listener must be set first, because it is called without a null check.
	 */
	final void notifyListener(int state){
		this.listener.onNotify(state);
	}
}
