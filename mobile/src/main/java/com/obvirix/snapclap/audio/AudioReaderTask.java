package com.obvirix.snapclap.audio;

import android.media.AudioRecord;
import android.util.Log;

import com.obvirix.snapclap.AcraApplication;

/**
 * Reads microphone PCM on its own thread and passes each full block to the Recorder's
 * listener. Two buffers alternate, so the block just handed over is not refilled until the next
 * block has been read.
 */
public class AudioReaderTask implements Runnable
{
  /**
   * Supplies the AudioRecord, buffers, block size and listener, and holds the shared running,
   * bufferIndex and bufferCount state.
   */
  private final Recorder recorder;
  
  private static final String LOG_TAG = "AudioReader";
  
  public static final int ERR_INIT_FAILED = 1;
  public static final int ERR_READ_FAILED = 2;

  public AudioReaderTask( Recorder recorder )
  {
    this.recorder = recorder;
  }
  
  /*
   * Runs on the reader thread that onResume starts over the Recorder it has set up; onPause
   * clears running, joins the thread and releases the AudioRecord.
   */
  public void run()
  {
    // These values are read once per run. running, bufferIndex and bufferCount are read from
    // recorder on every pass, so changes to them take effect at once.
    final AudioRecord audioInput = recorder.audioRecord;
    final short[][] inputBuffer = recorder.buffers;
    final int inputBlockSize = recorder.blockSize;
    final long sleepTime = recorder.readInterval;
    final Recorder.RecorderListener inputListener = recorder.listener;
    /*
     * Wait up to 200 msec (4 tries, each try sleeps for a 50msec interval)  
     * until the audioInput has the State STATE_INITIALIZED.
     */
    int tries = 4;
    try
    {
      while ( ( tries > 0 ) && 
            ( audioInput.getState() != AudioRecord.STATE_INITIALIZED ))
      {
        Thread.sleep( 50 );
        tries -= 1;
      }
    }
    catch ( InterruptedException e )
    {
      /* Nothing to do here! */
    }
    // Reached after at most 4 tries of 50 ms, or sooner if the wait is interrupted. On failure
    // recording never starts and the listener gets ERR_INIT_FAILED.
    if ( audioInput.getState() != AudioRecord.STATE_INITIALIZED )
    {
      AcraApplication.logError( LOG_TAG , "Audio reader failed to initialize");
      readError( ERR_INIT_FAILED );
      recorder.running = false;
    }
    else 
    {
      try
      {
        Log.i( LOG_TAG, "Reader: Start Recording" );
        audioInput.startRecording();
  
        /*
         * Enter a loop that reads input sound data from audioInput and 
         * passes it to the listener. On exit of the loop we clean up
         * some thread resources.
         */
        while ( recorder.running )
        {
          if (! recorder.running)
          {
            break;
          }
          
          // Taken before the read, so read time counts toward the pause below; the listener also
          // gets it as the block's timestamp.
          long stime = System.currentTimeMillis();
          
          int read = inputBlockSize;
          // A read never goes past the end of the current buffer, so a short read is continued at
          // bufferCount on the next pass.
          int remainder = inputBlockSize - recorder.bufferCount;
          if ( read > remainder )
          {
            read = remainder;
          }
          
          int nread = 0;
          short[] inBuffer = null;
          int inBufferIndex = 0;
          
          // bufferIndex is always 0 or 1.
          inBuffer = inputBuffer[recorder.bufferIndex];
          inBufferIndex = recorder.bufferCount;
 
          // Object.wait below releases this lock while pausing, and a notify on this buffer ends
          // the pause early.
          synchronized (inBuffer)
          {
            nread = audioInput.read( inBuffer, inBufferIndex, read );
            
            // Checked again after the blocking read, so data read during a stop is dropped; the
            // break also releases the buffer lock.
            if ( ! recorder.running )
            {
              break;
            }
            
            if ( nread >= 0 )
            {
              recorder.bufferCount += nread;
              boolean send = false;
              if ( recorder.bufferCount >= inputBlockSize )
              {
                send = true;
              }
              // A block is only sent once the buffer is full; partial reads keep filling the same
              // buffer.
              recorder.bufferCount = ((send) ? 0 : recorder.bufferCount); 
              
              if ( send )
              {
                // Flipped before the callback, so the next read goes to the other buffer.
                recorder.bufferIndex = (recorder.bufferIndex + 1) % 2;
                // Called with this buffer's lock held, so a notify on it from another thread waits
                // until the callback returns.
                inputListener.onBuffer( inBuffer, stime );
                
                long etime = System.currentTimeMillis();
                long elapsed = etime - stime;
                // Pause for the rest of the block's duration, but at least 5 ms, e.g. a 32 ms
                // block with 20 ms spent in the callback waits 12 ms.
                long sleep = sleepTime - elapsed;
                if (sleep < 5)
                {
                  sleep = 5;
                }
                
                try
                {
                  // wait needs this buffer's monitor, which the synchronized block holds; outside
                  // it, wait throws IllegalMonitorStateException.
                  inBuffer.wait(sleep);
                }
                catch (InterruptedException e)
                {
                  /* Nothing to do here! */
                }
              }
            }
            else
            {
              // A negative result is an AudioRecord error code; the loop ends and the listener
              // gets ERR_READ_FAILED.
              AcraApplication.logError( LOG_TAG , "Audio read failed: error " + nread);
              readError( ERR_READ_FAILED );
              recorder.running = false;
              break;
            }
          }
        }
      }
        finally
        {
          // Only stops the recorder; releasing it is left to onPause.
          Log.i( LOG_TAG, "Reader: Stop Recording" );
          if ( audioInput.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING )
          {
            audioInput.stop();
          }
        }
    }
  }

  /**
   * Passes the error code on to the listener through the recorder.
   */
  private void readError( int errno )
  {
    recorder.notifyListener( errno );
  }
}
