/*
 * Tracks display rotation as one direction bit. While registered, each configuration-change
 * broadcast re-reads the default display's rotation and stores UP, RIGHT, DOWN or LEFT in
 * mOrientation, which holds ALL before registering and after unregistering.
 */
package com.almero.vegaeye.bridge.algorithms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;
import android.view.WindowManager;

public class VEGAEyeSmartPlayBroadcastReceiver extends BroadcastReceiver {
	private IntentFilter mFilter;
	private Context mContext;
	private Display mDisplay;
	private boolean isRegistered = false;
	public int mOrientation;
	private int UP = 1;
	private int DOWN = 4;
	private int RIGHT = 2;
	private int LEFT = 8;
	/**
	 * ALL is 15, the OR of the four single-bit flags.
	 */
	private int ALL = UP | DOWN | LEFT | RIGHT;

	public VEGAEyeSmartPlayBroadcastReceiver(Context context) {
		mOrientation = ALL;
		
		mContext = context;

		mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

		mDisplay = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public void register() {
		if (!isRegistered) {
			mContext.registerReceiver(this, mFilter);
			isRegistered = true;

			// Reads the rotation at once, so mOrientation is current before any broadcast arrives.
			updateOrientation();
		}
	}

	public void unRegister() {
		if (isRegistered) {
			mContext.unregisterReceiver(this);
			isRegistered = false;
			// Resets to ALL so an old direction is not kept once broadcasts stop.
			mOrientation = ALL;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		updateOrientation();
	}

	public void updateOrientation() {
		int rotation = mDisplay.getRotation();
		mOrientation = getOrientation(rotation);
	}

	/**
	 * Rotation 0 maps to RIGHT, 1 to UP, 2 to LEFT and 3 to DOWN, and any other value leaves ALL.
	 */
	private int getOrientation(int rotation) {
		int orientation = ALL;
		switch (rotation) {
		case 0:
			orientation = RIGHT;
			break;
		case 1:
			orientation = UP;
			break;
		case 2:
			orientation = LEFT;
			break;
		case 3:
			orientation = DOWN;
			break;
		}
		return orientation;
	}
}
