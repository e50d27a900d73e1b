package com.obvirix.snapclap.signal;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obvirix.snapclap.AcraApplication;

/**
 * Reads microphone PCM on its own thread and passes each full block to a Listener. Two buffers
 * alternate, so the block just handed over is not refilled until the next block has been read.
 */
public class AudioReader
{
  private AudioRecord audioInput;
  private short[][] inputBuffer = null;
  private int inputBufferWhich = 0;
  private int inputBufferIndex = 0;
  private int inputBlockSize = 0;
  private long sleepTime = 0;
  private Listener inputListener = null;
  private boolean running = false;
  private Thread readerThread = null;
  
  private static final String LOG_TAG = "AudioReader";
  
  private static AudioRecord createAudioRecord( int sampleRate, 
                                                int channelInCfg, int dataFmt ) 
  {
    // Twice the minimum size gives the recorder slack when the reader thread runs late.
    int recBufSize = AudioRecord.getMinBufferSize( sampleRate, 
                                                      channelInCfg, dataFmt );
                                                      
    AudioRecord audioInput = new AudioRecord( MediaRecorder.AudioSource.MIC, 
                            sampleRate, channelInCfg, dataFmt, recBufSize * 2 );
    
    return audioInput;
  }
  
  public void startReader( 
                int sampleRate, int blockSize, Listener sampleListener)
  {
    int channelIn;
    int dataFormat;
    
    Log.i( LOG_TAG, "Reader: Start Thread" );
    // Formats are tried in this order: default channel 16-bit, default channel 8-bit, mono 16-bit,
    // mono 8-bit. If all four throw, the method returns without starting a thread or calling the
    // listener.
    synchronized( this )
    {
      channelIn = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
      dataFormat = AudioFormat.ENCODING_PCM_16BIT;
      try
      {   
        audioInput = createAudioRecord( sampleRate, channelIn, dataFormat );
      }
      catch ( IllegalArgumentException ilex )
      {
        AcraApplication.logAcraSilentException( LOG_TAG , "Audio Record fail Def channelIn 16BitPCM", ilex);
        
        dataFormat = AudioFormat.ENCODING_PCM_8BIT;
        try
        {   
          audioInput = createAudioRecord( sampleRate, channelIn, dataFormat );
        }
        catch ( IllegalArgumentException ilex2 )
        {
          AcraApplication.logAcraSilentException( LOG_TAG , "Audio Record fail Def channelIn 8BitPCM", ilex2);
          
          channelIn = AudioFormat.CHANNEL_IN_MONO;
          dataFormat = AudioFormat.ENCODING_PCM_16BIT;
          try
          {   
            audioInput = createAudioRecord( sampleRate, channelIn, dataFormat );
          }
          catch ( IllegalArgumentException ilex3 )
          {
            AcraApplication.logAcraSilentException( LOG_TAG , "Audio Record fail Mono 16BitPCM", ilex3);
            
            dataFormat = AudioFormat.ENCODING_PCM_8BIT;
            try
            {   
              audioInput = createAudioRecord( sampleRate, channelIn, dataFormat );
            }
            catch ( IllegalArgumentException ilex4 )
            {
              AcraApplication.logAcraSilentException( LOG_TAG , "Audio Record fail Mono 8BitPCM", ilex4);
              
              return;
            }
          }
        }
      }

      inputBlockSize = blockSize;
      // One block's duration in whole milliseconds, e.g. 8000 Hz with 256-sample blocks gives 1000
      // / 31.25 = 32.
      sleepTime = (long)(1000.0f / ((float)sampleRate / blockSize));

      inputBuffer = new short[2][inputBlockSize];
      inputBufferWhich = 0;
      inputBufferIndex = 0;
      inputListener = sampleListener;
      
      running = true;
      readerThread = new Thread( new Runnable() 
                                  { 
                                    public void run() 
                                    { 
                                      readerRun(); 
                                    }
                                  }, "Audio Reader" );
      readerThread.start();
    }
  }
  
  /*
   * Signal the thread to stop recording and then wait for the thread to exit.
   */
  public void stopReader()
  {
    Log.i( LOG_TAG, "Reader: Signal Stop" );
    synchronized (this)
    {
      running = false;
    }
    try
    {
      if (readerThread != null)
      {
        // Joining before the release ensures readerRun has stopped using audioInput. An
        // interrupted join still goes on to release.
        readerThread.join();
      }
    }
    catch ( InterruptedException e )
    {
      /* Nothing to do here! */
    }
    readerThread = null;
    
    synchronized( this )
    {
      if ( audioInput != null )
      {
        audioInput.release();
        audioInput = null;
      }
    }
    Log.i( LOG_TAG, "Reader: Thread Stopped" );
  }
  
  private void readerRun()
  {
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
      AcraApplication.logAcraSilentException( LOG_TAG , "Audio reader failed to initialize");
      readError( Listener.ERR_INIT_FAILED );
      running = false;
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
        while ( running )
        {
          if (! running)
          {
            break;
          }
          
          long stime = System.currentTimeMillis();
          
          int read = inputBlockSize;
          // A read never goes past the end of the current buffer, so a short read is continued at
          // inputBufferIndex on the next pass.
          int remainder = inputBlockSize - inputBufferIndex;
          if ( read > remainder )
          {
            read = remainder;
          }
          
          int nread = 0;
          short[] inBuffer = null;
          int inBufferIndex = 0;
          
          inBuffer = inputBuffer[inputBufferWhich];
          inBufferIndex = inputBufferIndex;
 
          // Object.wait below releases this lock while pausing, and a notify on this buffer ends
          // the pause early.
          synchronized (inBuffer)
          {
            nread = audioInput.read( inBuffer, inBufferIndex, read );
            
            // Checked again after the blocking read, so data read during a stop is dropped; the
            // break also releases the buffer lock.
            if ( ! running )
            {
              break;
            }
            
            if ( nread >= 0 )
            {
              inputBufferIndex += nread;
              boolean send = false;
              if ( inputBufferIndex >= inputBlockSize )
              {
                send = true;
              }
              // A block is only sent once the buffer is full; partial reads keep filling the same
              // buffer.
              inputBufferIndex = ((send) ? 0 : inputBufferIndex); 
              
              if ( send )
              {
                inputBufferWhich = (inputBufferWhich + 1) % 2;
                inputListener.onReadComplete( inBuffer, stime );
                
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
              AcraApplication.logAcraSilentException( LOG_TAG , "Audio read failed: error " + nread);
              readError( Listener.ERR_READ_FAILED );
              running = false;
              break;
            }
          }
        }
      }
        finally
        {
          // Only stops the recorder; releasing it is left to stopReader.
          Log.i( LOG_TAG, "Reader: Stop Recording" );
          if ( audioInput.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING )
          {
            audioInput.stop();
          }
        }
    }
  }

  private void readError( int errno )
  {
    inputListener.onReadError( errno );
  }
  
  public abstract static class Listener
  {
    public static final int ERR_OK = 0;
    public static final int ERR_INIT_FAILED = 1;
    public static final int ERR_READ_FAILED = 2;

    /**
     * Called on the reader thread. clock is the time taken just before the read that completed the
     * block.
     */
    public abstract void onReadComplete( short[] buffer, long clock );
    public abstract void onReadError( int errorEnum );
  }
}
