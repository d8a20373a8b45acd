/*
 * Contract for a plug-in that the viewer creates by reflection. The viewer calls setActivity and
 * setContentView before onCreate. A true result from dispatchKeyEvent consumes the key, so the
 * activity's own dispatch is skipped.
 */
package com.lordedor.office;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

/**
 * Plug-in that the viewer activity creates and feeds its lifecycle, keys and focus.
 */
public interface IHncActivityListener {
	public void setActivity(Activity activity);

	public void setContentView(ViewGroup frame);

	public void onCreate();

	public void onPause();

	public void onResume();

	public void onDestroy();

	public boolean dispatchKeyEvent(KeyEvent event);

	public void onWindowFocusChanged(boolean hasFocus);
}
