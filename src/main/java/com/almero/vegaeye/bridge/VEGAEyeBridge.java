package com.almero.vegaeye.bridge;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.almero.vegaeye.VEGAEye;

/**
 * Class representing the bridge between client implementation 
 * and the V.E.G.A. Eye
 */
public class VEGAEyeBridge {

	/**
	 * Interface through which events can be received from V.E.G.A. Eye
	 */
	public interface VEGAEyeBridgeCallback {

		public void handleVEGAEyeBridgeAction(int action);
		
		public void handleVEGAEyeBridgeAction(int action, Bundle extras);

		public void handleVEGAEyeBridgeStatus(int status);

		public void handleVEGAEyeBridgeError(int error);

	}

	// the class member reference to VEGAEyeEngine
	private VEGAEyeEngine mEngine;

	// callback instance
	public VEGAEyeBridgeCallback mCallback;


	/**
	 * Empty constructor
	 */
	public VEGAEyeBridge() {

	}

	/**
	 * Register a bridge callback with the bridge.
	 * 
	 * @param cb
	 */
	public void registerVEGAEyeBridgeCallback(VEGAEyeBridgeCallback cb) {
		// Only one callback is held, so a later registration replaces the earlier one.
		mCallback = cb;
	}

	/**
	 * Initialize VEGAEyeEngine
	 * 
	 * @param context
	 */
	public void initVEGAEyeEngine(Context context) {
		// Replaces any engine this bridge already holds.
		mEngine = new VEGAEyeEngine(this, context);
	}

	public void initVEGAEyeEngine(Context context, int cameraFacing) {
		mEngine = new VEGAEyeEngine(this, context, cameraFacing);
	}
	
	/**
	 * Start VEGAEyeEngine
	 * 
	 * @param algorithm
	 *            type of algorithm to execute
	 */
	public void startVEGAEyeEngine(int algorithm) {
		// Calls made before initVEGAEyeEngine or after destroyVEGAEyeEngine are silently ignored.
		if (mEngine != null) {
			mEngine.start(algorithm);
		}
	}

	/**
	 * Stop VEGAEyeEngine
	 * 
	 * @param algorithm
	 */
	public void stopVEGAEyeEngine(int algorithm) {
		if (mEngine != null) {
			mEngine.stop(algorithm);
		}
	}

	/**
	 * Destroy the VEGAEyeEngine and associated objects
	 */
	public void destroyVEGAEyeEngine() {
		if (mEngine != null) {
			mEngine.release();
		}
		// Clearing the reference makes every later call a no-op until initVEGAEyeEngine runs
		// again.
		mEngine = null;
	}

	/**
	 * Register a Preview instance with the VEGAEyeEngine
	 * 
	 * @param holder
	 *            SurfaceHolder holding the Surface to be used for Preview
	 * @param width
	 *            width of the Surface
	 * @param height
	 *            height of the Surface
	 */
	public void registerPreview(SurfaceHolder holder, int width, int height) {
		if (mEngine != null) {
			mEngine.setPreview(holder, width, height);
		}
	}

	/**
	 * Update VEGAEyeEngine algorithm parameter.
	 * 
	 * @param key
	 *            parameter type
	 * @param value
	 *            parameter value
	 */
	public void setParameter(int key, int value) {
		if (mEngine != null) {
			mEngine.setParameter(key, value);
		}
	}
	
	public void startVEGAEyeEngine() {
		if (mEngine != null) {
			mEngine.start(VEGAEye.ALGORITHM_SMART_STAY);
		}
	}
}
