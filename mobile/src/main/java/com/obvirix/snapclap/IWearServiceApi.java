/*
 * Declares the calls a service offers: running a named action, reporting connection states,
 * sending numbered messages, clearing notifications and showing thumbnails.
 */
package com.obvirix.snapclap;

import android.graphics.Bitmap;

public interface IWearServiceApi {
	public void processGearAction(String actionName);
	public boolean isWearConnected();
	public boolean isGearServiceUp();
	public void sendMsg(int statNr, String msg);
	public void dismissNotifications();
	public void showActThumbnail(Bitmap bitmapThumb);
}
