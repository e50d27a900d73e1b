/*
 * Runs a Samsung Accessory agent that accepts watch connections, keeps their sockets in a sparse
 * array, and sends string messages and base64 thumbnail bursts over one channel. Incoming text
 * goes to processGearAction: requests starting with "Gallery" trigger a thumbnail burst, and every
 * other message is passed to the application. ThumbLoaderAsync first loads the image id list,
 * stores it in mThumbArray, and then decodes the newest thumbnail for the application. sendMsg
 * uses the first live socket only. When nothing is connected and the camera screen is up, it
 * reposts a 200 ms probe that calls sendMsg again.
 */
package com.obvirix.snapclap.accessoryprovider;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.obvirix.snapclap.AcraApplication;
import com.obvirix.snapclap.BitmapUtils;
import com.obvirix.snapclap.CameraScreenActivity;
import com.obvirix.snapclap.R;
import com.obvirix.snapclap.camera.CameraPreview;
import com.obvirix.snapclap.thumbnails.ThumbnailsProvider;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AccessoryProviderService extends SAAgent {

    public static final String TAG = "AccessoryProviderService";

    /**
     * Every send in sendGearMsg goes over this channel id.
     */
    public static final int HELLOACCESSORY_CHANNEL_ID = 104;

    public static final int SERVICE_CONNECTION_RESULT_OK = 0;
    /**
     * Maps connection id to socket. It stays null until the first successful connection, and
     * isGearServiceUp treats an empty map as disconnected.
     */
    private SparseArray<Object> mConnectionsMap = null;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Image ids from ThumbnailsProvider.getAllThumbIds. Element 0 is shown as the latest
     * thumbnail, and the whole array is passed to getThumbnailsBurst to pick a gallery burst.
     */
    private int[] mThumbArray;
    /**
     * Zero means the size has not been read yet; requestLastThumbnail fills it from resources on
     * first use.
     */
    private int mThumbCircleSize;
    /**
     * Created with the service, so posted probes run on the looper of the thread that built it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set when a socket is lost and cleared by the next successful connection, which reloads the
     * id list first.
     */
    private boolean mWasConnectionLost = false;
    public boolean hasSamsungSvc() {
        return mHasSamsungSvc;
    }

    public void setHasSamsungSvc(boolean hasSamsungSvc) {
        this.mHasSamsungSvc = hasSamsungSvc;
    }

    /**
     * True after SA.initialize succeeds in onCreate, false when the SDK reports it is unsupported.
     */
    private boolean mHasSamsungSvc;

    private final Runnable mCheckConnection = new Runnable() {
        @Override
        public void run() {
            // check connection
            // Sent with method 1, so the probe goes through GearMsgWorker rather than being sent
            // inline.
            sendMsg(1, "0");
        }
    };

    /**
     * The SDK creates sockets of this class because it is passed to the agent constructor.
     * mConnectionId is set in onServiceConnectionResponse before the socket enters the map.
     */
    public class SnapClapAccessoryProviderConnection extends SASocket {
        private int mConnectionId;

        public SnapClapAccessoryProviderConnection() {
            super(SnapClapAccessoryProviderConnection.class.getName());

        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            Log.e(AccessoryProviderService.TAG, "Connection is not alive ERROR: " + errorString + "  " + error);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Decoded with the platform default charset, the same one sendGearMsg uses with
            // getBytes().
            String msg = new String(data);
            // Messages of 120 chars or more are logged only as "JPEG".
            AccessoryProviderService.logMsg("onReceive "+(TextUtils.isEmpty(msg) || msg.length() <120?
                    msg:"JPEG"));
            processGearAction(msg);
        }

        @Override
        protected void onServiceConnectionLost(int errorCode) {
            Log.e(AccessoryProviderService.TAG, "onServiceConectionLost  for peer = " + mConnectionId + "error code =" + errorCode);
            // "Block" does not start with "Gallery", so it is forwarded to the application.
            processGearAction("Block");
            CameraPreview.turnGearSendCache(false);
            mWasConnectionLost = true;
            // Removing the entry makes isGearServiceUp false once the last socket is gone, so
            // later sends take the retry path.
            if (mConnectionsMap != null) {
                mConnectionsMap.remove(mConnectionId);
            }
        }
    }

    public class LocalBinder extends Binder {
        public AccessoryProviderService getService() {
            return AccessoryProviderService.this;
        }
    }

    public AccessoryProviderService() {
        super(AccessoryProviderService.TAG, SnapClapAccessoryProviderConnection.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        AccessoryProviderService.logMsg( "onBind");
        return mBinder;
    }

    private class GearMsgWorker implements Runnable {
        /**
         * Holds the socket, not a Handler; inside this class it hides the outer mHandler.
         */
        private final SASocket mHandler;
        private final String mMsg;

        GearMsgWorker(SASocket socket, String message) {
            mHandler = socket;
            mMsg = message;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            sendGearMsg(mHandler, mMsg);
        }
    }

    /**
     * Sends to mConnectionsMap.valueAt(0), the socket with the lowest key, and ignores any others.
     * It also tracks the connected flag; on a change from disconnected to connected it forwards
     * "P" before sending.
     */
    public void sendMsg(int method, final String message) {
        if (message != null && message.length() < 120) {
            AccessoryProviderService.logMsg( "SendMsg "+(message.length()>120?
                    ("JPEG "+Integer.toString(message.length())):message));
        }
        if (!isGearServiceUp()) {
            AccessoryProviderService.logMsg( "Connection wrong ");
        }
        final Object connection = isGearServiceUp() ? mConnectionsMap.valueAt(0) : null;
        final SASocket socket = connection instanceof SASocket ? (SASocket) connection : null;
        final boolean wasDisconnected =  !mIsConnected;
        // mIsConnected changes only here, so it reflects the state seen at the last send, not the
        // moment a socket arrives.
        mIsConnected = socket != null;
        if (mIsConnected && wasDisconnected) {
            processGearAction("P");
        }
        if (mIsConnected) {
            // Method 2 sends on the calling thread; any other value queues a GearMsgWorker on the
            // serial background executor, where it lowers its own thread's priority.
            if (method == 2) {
                sendGearMsg(socket, message);
            } else {
                AsyncTask.SERIAL_EXECUTOR.execute(new GearMsgWorker(socket, message));
            }
        } else {
            // Without a socket, the message is dropped. Only while the camera screen is up does it
            // schedule a probe.
            final Application application = getApplication();
            boolean normalBehaviour = false;
            if (application instanceof AcraApplication) {
                normalBehaviour = ((AcraApplication) application).hasCameraActivityUp();
            }
            if (normalBehaviour) {
                Log.e(AccessoryProviderService.TAG, "Error, can not get SA connection");
                // Removing first keeps at most one probe pending. Because the probe calls sendMsg,
                // it repeats every 200 ms until a socket exists or the camera screen is gone.
                mHandler.removeCallbacks(mCheckConnection);
                mHandler.postDelayed(mCheckConnection, 200);
            }
        }
    }
    /**
     * A null socket sends nothing, and a null message is sent as "0". An IOException is reported
     * silently and not rethrown, so the failed message is lost.
     */
    private static void sendGearMsg(SASocket socket, String msg) {
        if (socket != null) {
            try {
                socket.send(HELLOACCESSORY_CHANNEL_ID, (msg==null? "0" : msg).getBytes());
            } catch (IOException e) {

                AcraApplication.logAcraSilentException("gearMsgWorker", msg==null? "0" : msg, e);
            }
        }
    }

    public boolean isGearServiceUp() {
        return mConnectionsMap != null && mConnectionsMap.size() > 0;
    }

    private boolean mIsConnected = false;
    /**
     * Buffer reused by every burst encoding and closed in onDestroy.
     */
    public ByteArrayOutputStream mStream = new ByteArrayOutputStream();

    @Override
    public void onCreate() {
        super.onCreate();
        AccessoryProviderService.logMsg("onCreate of smart view Provider Service");
        try {
            SA accessory = new SA();
            accessory.initialize(this);
            mHasSamsungSvc = true;
            // Loads the id list at start, before any watch is connected.
            requestThumnails(null);
        } catch (SsdkUnsupportedException e) {
            Log.e(TAG, "Unsupported SDK = No thumbnails to load");
            mHasSamsungSvc = false;
        } catch (Exception e) {
            Log.e(TAG, "Cannot initialize Accessory package.", e);
            stopSelf();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void requestThumnails(int[] thumsOnly) {
        // The id list (null) loads without a watch; a burst is sent only while connected.
        if (thumsOnly == null || this.mIsConnected) {
            ThumbLoaderAsync thLoader = new ThumbLoaderAsync();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Runs on the thread pool, so decoding is not queued behind the GearMsgWorker
                // sends on the serial executor.
                thLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thumsOnly);
            } else {
                thLoader.execute(thumsOnly);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void requestLastThumbnail() {
        if (this.mThumbCircleSize == 0) {
            this.mThumbCircleSize = getBaseContext().getResources().getDimensionPixelSize(R.dimen.galleryBtnSize);
        }
        // Does nothing until the id list has been loaded.
        if (this.mThumbArray != null && this.mThumbArray.length > 0) {
            ThumbLoaderAsync thLoader = new ThumbLoaderAsync();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                thLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "",
                        this.mThumbArray[0], this.mThumbCircleSize);
            } else {
                thLoader.execute("",
                        this.mThumbArray[0], this.mThumbCircleSize);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void processGearAction(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (msg.startsWith("Gallery")) {
                // The int[] from getThumbnailsBurst goes to requestThumnails, so the burst is sent
                // only while connected.
                requestThumnails(ThumbnailsProvider.getThumbnailsBurst(msg, mThumbArray));
            } else {
                final Application application = getApplication();
                if (application instanceof AcraApplication) {
                    ((AcraApplication) application).processGearAction(msg);
                }
            }
        }
    }

    /**
     * params[0] picks the mode: null loads all ids and returns them; a String decodes one bitmap
     * and publishes it; an int[] encodes and sends a burst. Only the null mode returns a non-null
     * result, so only it reaches onPostExecute.
     */
    private class ThumbLoaderAsync extends AsyncTask<Object, Object, int[]> {

        @Override
        protected int[] doInBackground(Object... params) {
            int[] imgIds = null;
            if (params[0] == null) {
                imgIds = ThumbnailsProvider.getAllThumbIds(AccessoryProviderService.this);
            } else if (params[0] instanceof String) {
                // Published as progress so showActThumbnail runs on the UI thread.
                publishProgress((BitmapUtils.getThumbnailBitmap(
                        AccessoryProviderService.this, null, (Integer) params[1], (Integer) params[2], true)));
            } else {
                int[] thumIds =  (int[]) params[0];
                if (thumIds.length > 0) {

                    String[] encodedImage = BitmapUtils.getThumbBitmapsBase64Burst(
                            mStream, AccessoryProviderService.this.getApplicationContext(), thumIds, null);

                    final int imgsCnt = encodedImage != null ? encodedImage.length : 0;
                    if (imgsCnt > 0) {
                        // A header with the count comes first, e.g. three images give "Gallery3"
                        // and then three messages. Method 1 queues all of them on the serial
                        // executor, so the order holds.
                        sendMsg(1, "Gallery" + imgsCnt);
                        for (int i = 0; i < imgsCnt; i++) {
                            sendMsg(1, encodedImage[i]);
                        }
                    }
                }
            }
            return imgIds;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (values[0] instanceof Bitmap) {
                final Application application = getApplication();
                if (application instanceof AcraApplication) {
                    ((AcraApplication) application).showActThumbnail((Bitmap) values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(int[] imgIds) {
            super.onPostExecute(imgIds);
            // A fresh id list replaces mThumbArray and at once loads its first entry as the latest
            // thumbnail.
            if (imgIds != null) {
                mThumbArray = imgIds;
                requestLastThumbnail();
            }
        }
    }

    /**
     * Closes every socket of this class, then empties the map so isGearServiceUp turns false. It
     * always returns true.
     */
    public boolean closeConnection() {
        if (mConnectionsMap != null) {
            for (int i = 0; i < mConnectionsMap.size(); i++) {
                final Object connection = mConnectionsMap.valueAt(i);
                if (connection instanceof SnapClapAccessoryProviderConnection) {
                    ((SnapClapAccessoryProviderConnection) connection).close();
                }
            }
            mConnectionsMap.clear();
        }
        return true;
    }

    @Override
    public void onLowMemory() {
        Log.e(TAG, "onLowMemory - better to do graceful disconnect now");
        closeConnection();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccessoryProviderService.logMsg( "Service Stopped.");
        // Drops any pending probe so it cannot run sendMsg after the service is gone.
        mHandler.removeCallbacks(mCheckConnection);

        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
                Log.e(TAG, "close thumb stream", e);
            }
        }
    }

    private static void logMsg(String msg) {
        Log.v(TAG, msg);
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        AccessoryProviderService.logMsg( "onServiceConnectionRequested");
        // Accepts each request without checking the peer; the outcome arrives in
        // onServiceConnectionResponse.
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
        AccessoryProviderService.logMsg( "onFindPeerAgentResponse  arg1 ="+result);
    }


    @Override
    protected void onServiceConnectionResponse(SASocket thisConnection, int result) {
        AccessoryProviderService.logMsg( "onServiceConnectionResponse "+result);
        if (result == CONNECTION_SUCCESS) {
            if (thisConnection == null) {
                Log.e(TAG, "SASocket object is null");
            } else {
                // The cast holds because the SDK builds sockets of the class passed to the
                // constructor.
                SnapClapAccessoryProviderConnection myConnection = (SnapClapAccessoryProviderConnection) thisConnection;
                if (mConnectionsMap == null) {
                    mConnectionsMap = new SparseArray<>(2);
                }

                // After a lost connection the thumbnail list is reloaded.
                if (mWasConnectionLost) {
                    AccessoryProviderService.logMsg("RECONNECTED - after Connection Was Lost - RELOAD THUMBS");
                    requestThumnails(null);
                    mWasConnectionLost = false;
                }

                // The id is the low 8 bits of the clock, 0..255, e.g. 1000 ms & 255 = 232, moved on to
                // the next free key so that a second connection does not replace the first.
                myConnection.mConnectionId = (int) (System.currentTimeMillis() & 255);
                while (mConnectionsMap.get(myConnection.mConnectionId) != null) {
                    myConnection.mConnectionId = (myConnection.mConnectionId + 1) & 255;
                }
                AccessoryProviderService.logMsg( "onServiceConnection connectionID = "+myConnection.mConnectionId);
                mConnectionsMap.put(myConnection.mConnectionId, (SnapClapAccessoryProviderConnection) thisConnection);
                final Application application = getApplication();
                if (application instanceof AcraApplication) {
                    if (!((AcraApplication) application).hasCameraActivityUp()) {
                        // A service is not an activity, so it needs FLAG_ACTIVITY_NEW_TASK to
                        // start the camera screen.
                        startActivity(new Intent(this, CameraScreenActivity.class).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    CameraPreview.turnGearSendCache(true);
                }
                // "A" and then "Ready" are forwarded to the application, in that order, after the
                // socket is in the map.
                processGearAction("A");
                processGearAction("Ready");
                Toast.makeText(getBaseContext(), R.string.ConnectionEstablishedMsg, Toast.LENGTH_SHORT).show();
            }
        } else if (result == CONNECTION_ALREADY_EXIST) {
            Log.e(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
        } else {
            Log.e(TAG, "onServiceConnectionResponse result error =" + result);
        }
    }

    @Override
    protected void onError(String errorMessage, int errorCode) {
        Log.e(TAG, "ERROR: " + errorCode + ": " + errorMessage);
    }

    @Override
    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
        Log.v(TAG, "Peer Updated with status : " + result);
    }

}
