/*
 * Keeps the last requested rotation in a static field shared by every instance. It applies the
 * rotation to the fragment's view only while visible, and rotateToLast reapplies the stored angle
 * later.
 */
package com.obvirix.snapclap.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;

public class PanelFragment extends Fragment {

	private static float mLastRotation;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setRotation(float rotation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getView().setRotation(rotation);
		}
	}

	public void rotateToLast() {
		setRotation(mLastRotation);
	}

	public void rotateView(float to) {
		if (mLastRotation != to) {
			mLastRotation = to;
		}
		
		// While hidden, the angle is only stored, so a later rotateToLast can apply it.
		if (this.isVisible()) {
			setRotation(to);
		}
	}
}
