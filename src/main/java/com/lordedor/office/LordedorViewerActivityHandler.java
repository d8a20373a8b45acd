/*
 * Connects a viewer activity to two hands-free inputs and turns both into key presses on that
 * activity. The first is an external eye-tracking service bound through a Messenger. Its scroll
 * state drives a background thread that keeps posting DPAD keys while the state is up or down. The
 * second is a motion-recognition sensor whose up, down and wave gestures become page keys or a
 * back press, with icon broadcasts and feedback sounds. The activity's lifecycle calls fan out to
 * the smart-scroll and motion halves, and all key injection goes through mHandler, so setActivity
 * must run before onCreate and before any other call.
 */
package com.lordedor.office;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.almero.vegaeye.VEGAEye;

/**
 * A single instance serves as the activity listener, the NFC beam URI callback and the listener
 * for the motion sensor registered in getMotionRecogSensor.
 */
public class LordedorViewerActivityHandler implements IHncActivityListener, NfcAdapter.CreateBeamUrisCallback, SensorEventListener{
	private static final boolean DEBUG = false;

	private static final String TAG = "LordedorViewerActivityHandler";
	private Activity mActivity;
	private ViewGroup mViewerFrame = null;
	/**
	 * First child of the viewer frame, made focusable in setContentView.
	 */
	private LinearLayout mDummy = null;
    private IntroVMotionLayout mIntroVMotionLayout = null;
	
	/**
	 * Created once in setActivity; showToast reuses it, so a new message replaces the text of the
	 * shown toast instead of queuing another one.
	 */
	Toast mToast;
	
    /**
     * Like the other handlers here, it is created with the no-argument Handler constructor, so it
     * binds to the Looper of the thread that constructs this object.
     */
    final SmartScrollHandler mSmartScrollHandler = new SmartScrollHandler();
    
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later sends through SmartScrollHandler then hit a null serviceInput, and their catch
            // blocks drop those requests.
            serviceInput = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registration (what 1, with replyTo) is sent first so that replies reach
            // IncomingHandler, then init (what 4) and the threshold. A RemoteException here is
            // ignored, and nothing else happens until onServiceDisconnected.
            serviceInput = new Messenger(service);
            Message msg = Message.obtain();
            msg.what = 1;
            msg.replyTo = serviceOutput;
            try {
				serviceInput.send(msg);
			} catch (RemoteException e) {}
            msg = Message.obtain();
            msg.what = 4;
            try {
    			serviceInput.send(msg);
    		} catch (RemoteException e) {}
            // The threshold goes through mSmartScrollHandler rather than being sent inline, so
            // mThreshold is read when that handler runs the message.
            mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.SMART_SET_THRESHOLD);
        }
    };

    /**
     * Depends on mToast, so setActivity must already have run.
     */
    protected void showToast(CharSequence text) {
    	mToast.setText(text);
    	mToast.show();
    }
	
    /**
     * All wiring happens later through setActivity and setContentView.
     */
    public LordedorViewerActivityHandler() {}
    
    /**
     * Non-null from onServiceConnected until onServiceDisconnected; onSmartScrollDestroy checks it
     * before sending unregister.
     */
    Messenger serviceInput;
    
    /**
     * The scroll thread, the motion sensor path and motionRecogDispatchKeyEvent all post here, so
     * the injected onKeyDown calls run on this handler's looper thread and not on the poster's.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each code becomes a key press on the activity with a null event.
            if (msg.what == HANDLER_SCROLL_DOWN) mActivity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
            else if (msg.what == HANDLER_SCROLL_UP) mActivity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
            else if (msg.what == HANDLER_PAGE_DOWN) mActivity.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, null);
            else if (msg.what == HANDLER_PAGE_UP) mActivity.onKeyDown(KeyEvent.KEYCODE_PAGE_UP, null);
            super.handleMessage(msg);
        }
    };

    /**
     * Passed as replyTo on register and unregister, so messages from the service arrive at
     * IncomingHandler.
     */
    final Messenger serviceOutput = new Messenger(new IncomingHandler());
    
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Only non-shake updates change the scroll state. A missing BUNDLE_IS_SHAKE reads as
            // false, and a missing BUNDLE_SCROLL reads as 0, which is SCROLL_IDLE. The expected
            // values are the SCROLL_* constants.
            case VEGAEye.ACTION_CHANGE_SCROLL:
                if (msg.getData() != null && !msg.getData().getBoolean(VEGAEye.BUNDLE_IS_SHAKE)) {
                    // Locks the thread object, which is the same monitor the scroll loop waits on,
                    // so notifyAll wakes a thread parked in SCROLL_IDLE.
                    synchronized (mScrollStateThread) {
                    	mScrollState = msg.getData().getInt(VEGAEye.BUNDLE_SCROLL);
                    	mScrollStateThread.notifyAll();
                    }
                }
                break;
            // Stop comes before start so the old intro overlay is cleared and dropped and a fresh
            // one is created, and the service is then asked to start the algorithm.
            case VEGAEye.STATUS_USER_PRESENCE_DETECTED:
                mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.MSG_STOP_UI_ANIMATION);
                mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.MSG_START_UI_ANIMATION);
                mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.MSG_START_SMART_SCROLL);
                break;
            // Only the service algorithm is stopped here; any intro overlay stays until the next
            // stop request.
            case VEGAEye.STATUS_USER_EXIT_DETECTED:
                mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.MSG_STOP_SMART_SCROLL);
                break;
            case VEGAEye.ERROR_CAMERA_ALREADY_RUNNING:
                showToast("Camera is already running. Please retry!");
                break;
            default:
                break;
            }
        }
    }

    /**
     * Sent as arg2 of service command 6; in this file it is only read.
     */
    private int mThreshold = 15;
    /**
     * Written by onSmartScrollDestroy and read by the scroll loop after each sleep; volatile so
     * the loop sees the write.
     */
    private volatile boolean mThreadStop = false;
    /**
     * Serves as the thread that runs the scroll loop and also as the lock for mScrollState waits
     * and notifications.
     */
    private Thread mScrollStateThread;
    private static final int SCROLL_IDLE = 0;
    private static final int SCROLL_DOWN = 1;
    private static final int SCROLL_UP = 2;
    /**
     * Written under the lock by IncomingHandler but read without it in the loop's outer checks,
     * hence volatile.
     */
    private volatile int mScrollState = SCROLL_IDLE;
    /**
     * What codes for mHandler, shared by the scroll thread, gesture feedback and gesture key
     * dispatch.
     */
    private static final int HANDLER_SCROLL_DOWN = 100;
    private static final int HANDLER_SCROLL_UP = 101;
    private static final int HANDLER_PAGE_DOWN = 102;
    private static final int HANDLER_PAGE_UP = 103;

    private MyOrientationEventListener mOrientationListener;
    

    private int mOrientation = -1; // current device orientation
    /**
     * Its range is 0 to 540, because neither the rounded orientation nor the sum with the display
     * rotation is wrapped at 360.
     */
    private int mOrientationCompensation = 0; // device orientation plus display rotation

    private int mLastOrientation = 0;
    
    /**
     * Translates local requests into service commands: start is what 3 and stop is what 5, with
     * arg1 = ALGORITHM_SMART_SCROLL; threshold is what 6 with arg1 = PARAM_THRESHOLD and arg2 =
     * mThreshold.
     */
    class SmartScrollHandler extends Handler {
        public static final int MSG_START_SMART_SCROLL = 1;
        public static final int MSG_STOP_SMART_SCROLL = 2;
        public static final int SMART_SET_THRESHOLD = 3;
        public static final int MSG_START_UI_ANIMATION = 4;
        public static final int MSG_STOP_UI_ANIMATION = 5;
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // catch (Exception) covers both RemoteException and the exception thrown when
            // serviceInput is still null before binding completes, so an early request is dropped,
            // not retried.
            case MSG_START_SMART_SCROLL:
                Message msg2 = Message.obtain();
                msg2.what = 3;
                msg2.arg1 = VEGAEye.ALGORITHM_SMART_SCROLL;
                try {
                	serviceInput.send(msg2);
                } catch (Exception e) {}
                break;
            case MSG_STOP_SMART_SCROLL:
                msg2 = Message.obtain();
                msg2.what = 5;
                msg2.arg1 = VEGAEye.ALGORITHM_SMART_SCROLL;
                try {
                	serviceInput.send(msg2);
                } catch (Exception e) {}
                break;
            // PARAM_THRESHOLD tells the service which parameter arg2 sets.
            case SMART_SET_THRESHOLD:
                msg2 = Message.obtain();
                msg2.what = 6;
                msg2.arg1 = VEGAEye.PARAM_THRESHOLD;
                msg2.arg2 = mThreshold;
                try {
                	serviceInput.send(msg2);
                } catch (Exception e) {}
                break;
            // The overlay is created or cleared on this handler's thread, which is why presence
            // events from the service route through here.
            case MSG_START_UI_ANIMATION:
            	updateIntroAnimation (true);
            	break;
            case MSG_STOP_UI_ANIMATION:
            	updateIntroAnimation (false);
            	break;
            }
        }
    }

    /**
     * The degree argument is ignored; mOrientation is copied into mLastOrientation.
     */
    private void setOrientationIndicator(int degree) {
		mLastOrientation = mOrientation;
	}

    // Round to the nearest 90 degree
    public static int roundOrientation(int orientation) {
        // Adding 45 before the integer division rounds to the nearest multiple: 44 gives 89/90*90
        // = 0, 46 gives 90, and 350 gives 360, which % 360 maps back to 0.
        return ((orientation + 45) / 90 * 90) % 360;
    }
    
    /**
     * Hysteresis variant: the history is kept until the new reading is at least 50 degrees (45 +
     * ORIENTATION_HYSTERESIS) away from it. With history 90, a reading of 130 (distance 40) keeps
     * 90, while 141 (distance 51) rounds to 180.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = false;
        // With no known history, the new reading always rounds fresh.
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            // Takes the shorter way around the circle: history 0 and reading 350 give |350| then
            // min(350, 10) = 10, so 0 is kept.
            dist = Math.min( dist, 360 - dist );
            changeOrientation = ( dist >= 45 + ORIENTATION_HYSTERESIS );
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * Converts the Surface rotation constant to degrees; any other value falls through to 0.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
        }
        return 0;
    }
    
    /**
     * Widens the 45-degree switching boundary by 5 degrees in the two-argument roundOrientation.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;
    
    /**
     * Created and enabled by onSmartScrollResume and disabled by onSmartScrollPause.
     */
    private class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
		    // The listener reports ORIENTATION_UNKNOWN when it cannot tell the orientation, and
		    // such readings leave every field unchanged.
		    if (orientation == ORIENTATION_UNKNOWN) return;
		    mOrientation = roundOrientation(orientation);

			// Always calculate the up-to-date orientationCompensation.
            int orientationCompensation = mOrientation
                    + getDisplayRotation(mActivity);
            if (mOrientationCompensation != orientationCompensation) {
                mOrientationCompensation = orientationCompensation;
                // Runs only when the sum changes, e.g. mOrientation 90 with display rotation 270
                // gives 360.
                setOrientationIndicator(mOrientationCompensation);
            }
		}
	}
    
	@Override
	public void setActivity(Activity activity) {
		mActivity = activity;
		// Every other method dereferences mActivity, and showToast needs mToast, so this must be
		// the first call on the handler.
		mToast = Toast.makeText( activity, "", Toast.LENGTH_SHORT);
	}
    
	@Override
	public void setContentView(ViewGroup frame) {
		mViewerFrame = frame;
		// The cast throws ClassCastException unless the frame's first child is a LinearLayout.
		mDummy = (LinearLayout) frame.getChildAt(0);
		mDummy.setFocusable(true);
		mDummy.setFocusableInTouchMode(true);
		// Pointing every focus direction at itself keeps DPAD focus search from the dummy on the
		// dummy, so injected DPAD keys do not move focus elsewhere.
		mDummy.setNextFocusUpId(mDummy.getId());
		mDummy.setNextFocusDownId(mDummy.getId());
		mDummy.setNextFocusLeftId(mDummy.getId());
		mDummy.setNextFocusRightId(mDummy.getId());
	}
	
	@Override
	public void onCreate() {
		onNfcBeamCreate();
		// Binds the service and starts the scroll thread; onSmartScrollDestroy must run later to
		// stop both.
		onSmartScrollCreate();
	}
	
	@Override
    public void onPause() {
		if (mToast != null) mToast.cancel();
		onSmartScrollPause();
		onMotionRecogPause();
	}
	
	@Override
    public void onResume() {
    	// The secure setting eye_control_enable (default 0) gates only smart scroll; motion
    	// recognition checks its own settings.
    	if (Settings.Secure.getInt(mActivity.getContentResolver(), "eye_control_enable", 0) == 1) {
    		onSmartScrollResume();
    	}
    	onMotionRecogResume();
    	// Gives the viewer frame focus again after resume.
    	if (mViewerFrame != null) mViewerFrame.requestFocus();
	}
	
	@Override
	public void onDestroy() {
		if (mToast != null) mToast.cancel();
		onSmartScrollDestroy();
		onMotionRecogDestroy();
	}
	
	//for motion recognition
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returns true when a gesture key was consumed or dropped, and false to let normal
		// dispatch continue.
		return motionRecogDispatchKeyEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	onMotionRecogWindowFocusChanged(hasFocus);
	}

	// NfcAdapter.CreateBeamUrisCallback interface
    @Override
	public Uri[] createBeamUris(NfcEvent event) {
		Intent intent = mActivity.getIntent();
        // A launching intent without data yields a one-element array holding null.
        Uri uri = intent.getData();
        
        Uri[] uris = new Uri[1];
        uris[0] = uri;
		return uris;
	}
    
    private void onNfcBeamCreate() {
    	mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (mNfcAdapter != null) {
        	// Without an NFC adapter no beam callback is registered and createBeamUris is never
        	// called.
        	mNfcAdapter.setBeamPushUrisCallback( this, mActivity);
        }
    }
    private NfcAdapter mNfcAdapter;
    
    public void onSmartScrollCreate() {
        initSmartScroll();
    }
    
    /**
     * Mirrors onSmartScrollResume: orientation tracking stops, the service is asked to stop and
     * the intro overlay is cleared.
     */
    private void onSmartScrollPause() {
		if (mOrientationListener != null) mOrientationListener.disable();
    	if (mSmartScrollHandler != null) {
    		mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.MSG_STOP_SMART_SCROLL);
    		mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.MSG_STOP_UI_ANIMATION);
    	}
    }
    
    private void onSmartScrollResume() {
		// The listener is created once and reused across resumes.
		if (mOrientationListener == null) mOrientationListener = new MyOrientationEventListener(mActivity);
		mOrientationListener.enable();
    	if (mSmartScrollHandler != null) {
    		mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.MSG_START_SMART_SCROLL);
    		// Resuming also clears any intro overlay. The overlay is shown only in response to
    		// STATUS_USER_PRESENCE_DETECTED from the service.
    		mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.MSG_STOP_UI_ANIMATION);
    	}
    }

    private void initSmartScroll() {
        Intent intent = new Intent();
        intent.setComponent( new ComponentName("com.almero.vegaeyeservice", "com.almero.vegaeyeservice.VEGAEyeService"));
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected arrives
        // later, so serviceInput is still null when this method returns.
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // One thread per onCreate; it keeps running through pause and resume and ends only in
        // onSmartScrollDestroy.
        mScrollStateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Thread.interrupted() clears the flag as it tests it, and the catches below
                // swallow interrupts, so the loop really exits through the mThreadStop check,
                // which needs the flag set before the interrupt.
                while (!Thread.interrupted()) {
                    // While the state is SCROLL_DOWN or SCROLL_UP, one key message is posted about
                    // every 10 ms. SCROLL_IDLE parks the thread until ACTION_CHANGE_SCROLL from the
                    // service calls notifyAll.
                    if (mScrollState == SCROLL_DOWN) {
                        mHandler.sendEmptyMessage(HANDLER_SCROLL_DOWN);
                    } else if (mScrollState == SCROLL_UP) {
                        mHandler.sendEmptyMessage(HANDLER_SCROLL_UP);
                    } else if (mScrollState == SCROLL_IDLE) {
                        synchronized (mScrollStateThread) { 
                            try {
                                // Checked again under the lock, so a change made since the
                                // check above is not missed.
                                if (mScrollState == SCROLL_IDLE) mScrollStateThread.wait();
                            } catch (InterruptedException e) {
                                Log.e(TAG, "InterruptedException");
                            }
                        }
                    }

                    try {
                        // Paces repeats at roughly one key per 10 ms, about 100 per second while
                        // scrolling.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "InterruptedException");
                    }
                    
                    if (mThreadStop) break;
                }
            }
        });
        mScrollStateThread.start();
    }

    public void onSmartScrollDestroy() {
        mSmartScrollHandler.sendEmptyMessage(SmartScrollHandler.MSG_STOP_UI_ANIMATION);
        // Clears pending service requests and queued key presses so none run after teardown.
        mSmartScrollHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        
        if (serviceInput != null) {
            Message msg = Message.obtain();
            // Command 2 with replyTo is the counterpart of the what 1 registration sent on
            // connect.
            msg.what = 2;
            msg.replyTo = serviceOutput;
            try {
            	serviceInput.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException");
            }
        }

        try {
            // Order matters: the flag is set first, then interrupt wakes the thread from wait or
            // sleep so it reaches the flag check, and join waits for it to exit.
            mThreadStop = true;
            mScrollStateThread.interrupt();
            mScrollStateThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException");
        }
        mScrollStateThread = null;

        // Unbinding after the unregister message lets that message go out over the still-bound
        // connection.
        mActivity.unbindService(mServiceConnection);
    }	
    

    /**
     * Showing reuses an existing overlay and restarts its animation. Hiding clears it and drops
     * the reference, so the next show builds a new one.
     */
    private void updateIntroAnimation( boolean bShow) {
    	if ( bShow) {
        	if ( mIntroVMotionLayout == null)
        		mIntroVMotionLayout = new IntroVMotionLayout( mActivity, mViewerFrame);
        	mIntroVMotionLayout.onStartAnimation();
    	} else {
        	if ( mIntroVMotionLayout != null) {
        		mIntroVMotionLayout.onClearAnimation();
        		mIntroVMotionLayout = null;
        	}
    	}
    }
    
    //////////////////////////////////////////////////////////////////////////////
    // VEGA Motion Recognition
    //////////////////////////////////////////////////////////////////////////////
    private static final String ACTION_MOTION_RECOG_STATUS = "com.almero.action.motionstatus"; 
    private static final String EXTRA_PACKAGE_NAME = "package";
    private static final String EXTRA_MOTION_RECOG = "motion";
    /**
     * Icon states carried as arg1 of MSG_HANDLER_MOTION_ICON_UPDATE; UNKNOWN means occurFeedback
     * sends no broadcast.
     */
    private static final int MOTION_SET_ICON_UNKNOWN = -1;
    private static final int MOTION_SET_ICON_OFF = 0;
    private static final int MOTION_SET_ICON_ON = 1;
    
    /**
     * What codes for mCtlHandler; enable and disable are posted, not run inline, so they happen
     * after the current callback returns.
     */
    private static final int MSG_HANDLER_MOTION_ENABLE = 1;
    private static final int MSG_HANDLER_MOTION_DISABLE = 2;
    private static final int MSG_HANDLER_MOTION_ICON_UPDATE = 3;
    
    //////////////////////////////////////////////////////////////////////////////
    //
	// Services Functions for Motion Recognition
	//
    //////////////////////////////////////////////////////////////////////////////
    
    private void onMotionRecogDestroy() {
    	// A disable posted by onMotionRecogPause that has not run yet is performed here and then
    	// dropped so it cannot run later. The feedback player is released either way.
    	if ( mCtlHandler.hasMessages( MSG_HANDLER_MOTION_DISABLE)) {
    		// Frees the sensor directly and sends the OFF feedback.
    		freeMotionRecogSensor();
    		mCtlHandler.removeMessages( MSG_HANDLER_MOTION_DISABLE);
    	}
    	// Releases the feedback player.
    	stopFeedBackSound();
    	mKeyGuardManager = null;
    }

    private void onMotionRecogPause() {
    	// The keyguard receiver and settings observer go first, so neither can post an enable
    	// after the disable below.
    	controlKeyguardBroadcastReceiver( false);
    	controlMotionRecogObserver( false);
    	if ( mCtlHandler.hasMessages( MSG_HANDLER_MOTION_ICON_UPDATE)) {
    		mCtlHandler.removeMessages( MSG_HANDLER_MOTION_ICON_UPDATE);
    	}
    	// Removing before sending keeps at most one disable queued.
    	mCtlHandler.removeMessages( MSG_HANDLER_MOTION_DISABLE);
    	Message msg = mCtlHandler.obtainMessage(MSG_HANDLER_MOTION_DISABLE);
    	mCtlHandler.sendMessage(msg);
    }

    private void onMotionRecogResume() {
    	if ( mKeyGuardManager == null)
    		mKeyGuardManager = (KeyguardManager)mActivity.getSystemService(Context.KEYGUARD_SERVICE);
    	// While the lock screen restricts input, enabling waits for ACTION_USER_PRESENT through
    	// the receiver, which repeats the unlocked path below.
    	if ( mKeyGuardManager.inKeyguardRestrictedInputMode()) {
    		controlKeyguardBroadcastReceiver( true);
    	} else {
	    	if ( enableMotionRecognition()) {
		    	mCtlHandler.removeMessages( MSG_HANDLER_MOTION_ENABLE);
		    	Message msg = mCtlHandler.obtainMessage(MSG_HANDLER_MOTION_ENABLE);
		    	mCtlHandler.sendMessage(msg);
	    	} else {
	    		Log.d(TAG, "Please.. turn on the Motion Recognition.");
	    	}
    		// The observer is registered even when the settings are off, so turning the setting on
    		// later posts an enable.
    		controlMotionRecogObserver( true);
    	}
    }
    
	private KeyguardManager mKeyGuardManager = null;
    private void updateDisplay(boolean enableMotion) {
    	
    }
    
    /**
     * True only for motion_recognization_enable = 1, motion_recog_video = 1 and motion_recog_focus
     * = 0; unset values read as 0, so on a device with none of them set this returns false.
     */
    private boolean enableMotionRecognition() {
    	boolean bRetVal = false;
    	ContentResolver cr = mActivity.getContentResolver();
    	int value1 = Settings.Secure.getInt(cr, "motion_recognization_enable", 0);
    	int value2 = Settings.Secure.getInt(cr, "motion_recog_video", 0);
    	int value3 = Settings.Secure.getInt(cr, "motion_recog_focus", 0);

    	if ( value1 == 1 && value2 == 1 && value3 == 0) bRetVal = true;
        return bRetVal;
    }
    
    //////////////////////////////////////////////////////////////////////////////
    //
	// Common Functions and data for Motion Recognition
	//
    //////////////////////////////////////////////////////////////////////////////

    private final static int	SENSOR_TYPE_MOTION_RECOG	= 24;
    private final static int	SENSOR_VALUE_LEFT			= 3;
    private final static int	SENSOR_VALUE_RIGHT			= 2;
    private final static int	SENSOR_VALUE_UP				= 4;
    private final static int	SENSOR_VALUE_DOWN			= 5;
    private final static int	SENSOR_VALUE_FORWARD		= 6;
    private final static int	SENSOR_VALUE_BACKWARD		= 7;
    private final static int	SENSOR_VALUE_CW				= 8;
    private final static int	SENSOR_VALUE_CCW			= 9;
    private final static int	SENSOR_VALUE_WAVE			= 10;
    private final static int	SENSOR_VALUE_PROXIMITY_MODE	= -255;

    // master streaming type
    private final static int	MASTER_STREAM_TYPE			= 2;
    
    // command type
    private final static int	COMMAND_NONE	= 0;
    /**
     * Commands produced by onSensorChanged; executeCommand acts on UP, DOWN and WAVE and ignores
     * the rest.
     */
    private final static int	COMMAND_LEFT	= 1;
    private final static int	COMMAND_RIGHT	= 2;
    private final static int	COMMAND_UP		= 3;
    private final static int	COMMAND_DOWN	= 4;
    private final static int	COMMAND_PRESS	= 5;
    private final static int	COMMAND_RELEASE	= 6;
    private final static int	COMMAND_CW		= 7;
    private final static int	COMMAND_CCW		= 8;
    private final static int	COMMAND_WAVE	= 9;
    private final static int	COMMAND_WIPE	= 10;

	/**
	 * Arguments to occurFeedback, which maps them to icon broadcasts, key presses or a back press,
	 * and sounds.
	 */
	private final static int	FEEDBACK_TYPE_OFF		= 0;
	private final static int	FEEDBACK_TYPE_ON		= 1;
	private final static int	FEEDBACK_TYPE_LEFT		= 2;
	private final static int	FEEDBACK_TYPE_RIGHT		= 3;
	private final static int	FEEDBACK_TYPE_UP		= 4;
	private final static int	FEEDBACK_TYPE_DOWN		= 5;
	private final static int	FEEDBACK_TYPE_PRESS		= 6;
	private final static int	FEEDBACK_TYPE_RELEASE	= 7;
	private final static int	FEEDBACK_TYPE_CW		= 8;
	private final static int	FEEDBACK_TYPE_CCW		= 9;
	private final static int	FEEDBACK_TYPE_WAVE		= 10;
	private final static int	FEEDBACK_TYPE_WIPE		= 11;

    final float	MIN_FEEDBACK_VOLUME = 0.0f;
    /**
     * Feedback volume scales linearly between these bounds with the master stream volume.
     */
    final float	MAX_FEEDBACK_VOLUME = 0.4f;
    private float    mFeedbackVolume;

    private SensorManager	mSensorManager = null;
    private Sensor			mSensorMotionRecog = null;
    
    private int				mCommand = COMMAND_NONE;
    private MotionRecogObserver mMotionRecogObserver = null;
    private BroadcastReceiver mKeyguardBroadcastReceiver = null;
    
    /**
     * Filled by prepareFeedBackSound from system settings; Settings.System.getString returns null
     * for an unset key, and a null path plays no sound.
     */
    private String mSoundPath_4Ways	= "";
    private String mSoundPath_Forward = "";
    private String mSoundPath_Cwccw = "";
    private String mSoundPath_Wave = "";
    
    /**
     * Created lazily, released by stopFeedBackSound on completion or destroy, and recreated on the
     * next play.
     */
    private MediaPlayer		mMediaPlayer;

    private void getMotionRecogSensor() {
    	// A non-null mSensorManager marks the sensor as acquired. If the sensor is missing the
    	// manager stays set, so later enables skip this block until freeMotionRecogSensor clears
    	// it.
    	if ( mSensorManager == null) {
	    	mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
	    	mSensorMotionRecog = mSensorManager.getDefaultSensor(SENSOR_TYPE_MOTION_RECOG);
	    	if ( mSensorMotionRecog != null) {
	    		mSensorManager.registerListener(this, mSensorMotionRecog, SensorManager.SENSOR_DELAY_FASTEST);
	    		// The ON icon broadcast is scheduled 500 ms out by occurFeedback.
	    		occurFeedback(FEEDBACK_TYPE_ON);
	    	} else {
	    		Log.d(TAG, "Failure! No Motion Recognition.");
	    	}
    	}
    }
    
    private void freeMotionRecogSensor() {
    	if ( mSensorMotionRecog != null) {
    		// unregisterListener(this) removes this listener from every sensor it is registered
    		// on.
    		mSensorManager.unregisterListener(this);
    		mSensorMotionRecog = null;
    		occurFeedback(FEEDBACK_TYPE_OFF);
    	}
    	// Cleared in every case so the next getMotionRecogSensor queries the sensor again.
    	mSensorManager = null;
    }

    /**
     * Enable, disable and icon updates are all handled on this handler's looper, one at a time in
     * order.
     */
    private Handler mCtlHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what) {
				case MSG_HANDLER_MOTION_ENABLE:
					// The settings are checked again at run time, since they may change between
					// posting and handling.
					if ( enableMotionRecognition()) {
						getMotionRecogSensor();
						prepareFeedBackSound();
						mCommand = COMMAND_NONE;
						updateDisplay(true);
					}
					break;
				case MSG_HANDLER_MOTION_DISABLE:
					updateDisplay(false);
					freeMotionRecogSensor();
					break;
				case MSG_HANDLER_MOTION_ICON_UPDATE:
					{
					Intent iconIntent = new Intent();
					// The broadcast carries this app's package name and the icon state taken from
					// arg1.
					iconIntent.putExtra( EXTRA_PACKAGE_NAME, mActivity.getApplicationContext().getPackageName());
					iconIntent.putExtra( EXTRA_MOTION_RECOG, msg.arg1);
					iconIntent.setAction(ACTION_MOTION_RECOG_STATUS);
					mActivity.getApplicationContext().sendBroadcast( iconIntent);
					}
					break;
			}
		}
    };

    private void occurFeedback(int dwFeedbackType) {
    	int iconStatus = MOTION_SET_ICON_UNKNOWN;
    	switch( dwFeedbackType) {
			case FEEDBACK_TYPE_ON:
				iconStatus = MOTION_SET_ICON_ON;
				break;
			case FEEDBACK_TYPE_OFF:
				{
	            	// OFF sends an icon update only while the setting is still 1, as when freed by
	            	// pause; if the user turned the setting off, no OFF icon is sent.
	            	int valMotionOn = Settings.Secure.getInt(mActivity.getContentResolver(), "motion_recognization_enable", 0);
	        		if( valMotionOn == 1) {
	        			iconStatus = MOTION_SET_ICON_OFF;
	        		}
				}
				break;
			// An upward gesture posts HANDLER_PAGE_DOWN, which mHandler turns into
			// KEYCODE_PAGE_DOWN. Downward posts PAGE_UP.
			case FEEDBACK_TYPE_UP:
				mHandler.sendEmptyMessage(HANDLER_PAGE_DOWN);
				break;
			case FEEDBACK_TYPE_DOWN:
				mHandler.sendEmptyMessage(HANDLER_PAGE_UP);
				break;
			case FEEDBACK_TYPE_WAVE:
		    	// The back press needs the same three settings as enableMotionRecognition.
		    	ContentResolver cr = mActivity.getContentResolver();
		    	int value1 = Settings.Secure.getInt(cr, "motion_recognization_enable", 0);
		    	int value2 = Settings.Secure.getInt(cr, "motion_recog_video", 0);
		    	int value3 = Settings.Secure.getInt(cr, "motion_recog_focus", 0);

		    	if ( value1 == 1 && value2 == 1 && value3 == 0) {
		    		mActivity.onBackPressed();
		    	}
	            break;
    	}
    	if ( iconStatus != MOTION_SET_ICON_UNKNOWN) {
    		// Only one icon update is left pending: ON is delayed 500 ms and OFF is sent at once,
    		// and any other type set no icon status above.
    		mCtlHandler.removeMessages( MSG_HANDLER_MOTION_ICON_UPDATE);
    		Message msg = mCtlHandler.obtainMessage(MSG_HANDLER_MOTION_ICON_UPDATE);
    		msg.arg1 = iconStatus;
    		if ( dwFeedbackType == FEEDBACK_TYPE_ON)
    			mCtlHandler.sendMessageDelayed(msg, 500);
    		else if ( dwFeedbackType == FEEDBACK_TYPE_OFF)
    			mCtlHandler.sendMessage(msg);
    	}
	
		// Every type except RELEASE reaches playFeedBackSound, but only UP, DOWN and WAVE find a
		// path there.
		if ( dwFeedbackType != FEEDBACK_TYPE_RELEASE)
			playFeedBackSound(dwFeedbackType);
    }
    
    private void prepareFeedBackSound() {
    	ContentResolver cr = mActivity.getContentResolver();
 		// The up and down gestures play the path from motion_sound_up, and wave plays the one from
 		// motion_sound_right.
 		mSoundPath_4Ways = Settings.System.getString(cr, "motion_sound_up");
 		mSoundPath_Forward = Settings.System.getString(cr, "motion_sound_left");
 		mSoundPath_Cwccw = Settings.System.getString(cr, "motion_sound_down");
 		mSoundPath_Wave = Settings.System.getString(cr, "motion_sound_right");
 		if ( mMediaPlayer == null) mMediaPlayer = new MediaPlayer();
    }
    
    private void playFeedBackSound(int feedback) {
 		String soundPath = null;
 		// Needed because completion releases and nulls the player after each sound.
 		if ( mMediaPlayer == null) mMediaPlayer = new MediaPlayer();
 		switch(feedback) {
 			case FEEDBACK_TYPE_UP:
 				soundPath = mSoundPath_4Ways;
 				break;
 			case FEEDBACK_TYPE_DOWN:
 				soundPath = mSoundPath_4Ways;
 				break;
 			case FEEDBACK_TYPE_WAVE:
 				soundPath = mSoundPath_Wave;
 				break;
 		}
 		if ( soundPath != null) {
 	        AudioManager audioManager = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
 	        int gesturePath = AudioManager.STREAM_NOTIFICATION;
 	        // The volume comes from stream type 2 while playback uses STREAM_NOTIFICATION; for
 	        // example, stream volume 5 of max 10 gives 0 + 0.4 * 0.5 = 0.2.
 	        int masterStreamVolume = audioManager.getStreamVolume(MASTER_STREAM_TYPE);
 	        int masterMaxVolume = audioManager.getStreamMaxVolume(MASTER_STREAM_TYPE);
 	        
 	       mFeedbackVolume = MIN_FEEDBACK_VOLUME + (MAX_FEEDBACK_VOLUME - MIN_FEEDBACK_VOLUME) * ((float)masterStreamVolume / masterMaxVolume);

 			try {
 				// reset lets the same player take a new data source each time; any failure while
 				// preparing is swallowed and start is still called.
 				mMediaPlayer.reset();
	             mMediaPlayer.setAudioStreamType( gesturePath);
	             mMediaPlayer.setDataSource( soundPath);
	             mMediaPlayer.setVolume( mFeedbackVolume, mFeedbackVolume);
	             mMediaPlayer.prepare();
 			} catch (Exception exception) {
 			}
 			// Each completed sound releases the player, so memory is not held between gestures.
 			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
 				@Override
 				public void onCompletion(MediaPlayer mp) {
 					stopFeedBackSound();
 				}
 			});
	        mMediaPlayer.start();
 		}
    }
    
    private void stopFeedBackSound() {
 		if ( mMediaPlayer != null) {
             mMediaPlayer.stop();
             mMediaPlayer.release();
             mMediaPlayer = null;
 		}
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int recogCommand = COMMAND_NONE;
		// Events that still arrive after freeMotionRecogSensor nulls mSensorMotionRecog are
		// ignored.
		if ( event.sensor.getType() == SENSOR_TYPE_MOTION_RECOG && mSensorMotionRecog != null) {
			synchronized(this) {
				// The float code is truncated to int; codes not listed, such as
				// SENSOR_VALUE_PROXIMITY_MODE, leave COMMAND_NONE and do nothing.
				switch ( (int)event.values[0]) {
					case SENSOR_VALUE_BACKWARD:	recogCommand = COMMAND_RELEASE;	break;	// grab
					case SENSOR_VALUE_CCW:		recogCommand = COMMAND_CCW;		break;
					case SENSOR_VALUE_CW:		recogCommand = COMMAND_CW;		break;
					case SENSOR_VALUE_DOWN:		recogCommand = COMMAND_DOWN;	break;
					case SENSOR_VALUE_FORWARD:	recogCommand = COMMAND_PRESS;	break;	// press
					case SENSOR_VALUE_LEFT:		recogCommand = COMMAND_LEFT;	break;
					case SENSOR_VALUE_RIGHT:	recogCommand = COMMAND_RIGHT;	break;
					case SENSOR_VALUE_UP:		recogCommand = COMMAND_UP;		break;
					case SENSOR_VALUE_WAVE:		recogCommand = COMMAND_WAVE;	break;
				}
			}
			if ( recogCommand != COMMAND_NONE) executeCommand(recogCommand);
		}
	}

	/**
	 * UP and DOWN become page keys via occurFeedback, WAVE may become a back press, and the other
	 * commands are ignored.
	 */
	private void executeCommand(int command) {
		switch ( command) {
			case COMMAND_UP:
				occurFeedback(FEEDBACK_TYPE_UP);
				break;
			case COMMAND_DOWN:
				occurFeedback(FEEDBACK_TYPE_DOWN);
				break;
			case COMMAND_WAVE:
				occurFeedback(FEEDBACK_TYPE_WAVE);
				break;
		}
	}
	
    // Observes the Motion Recognition setting.
    private class MotionRecogObserver extends ContentObserver{
        public MotionRecogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int msgHandlerId = 0;
            // Acts only when the setting and the sensor state disagree: setting 1 with no sensor
            // posts an enable, which still re-checks all three settings, and setting 0 with a
            // sensor posts a disable.
            int value = Settings.Secure.getInt(mActivity.getContentResolver(), "motion_recognization_enable", 0);
            if ( value == 0 && mSensorMotionRecog != null) {
            	msgHandlerId = MSG_HANDLER_MOTION_DISABLE;
            } else if ( value == 1 && mSensorMotionRecog == null) {
            	msgHandlerId = MSG_HANDLER_MOTION_ENABLE;
            }
            if ( msgHandlerId != 0) {
				mCtlHandler.removeMessages( msgHandlerId);
				Message msg = mCtlHandler.obtainMessage( msgHandlerId);
				mCtlHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Watches only motion_recognization_enable; unregistering also drops the observer so the next
     * register makes a new one.
     */
    private void controlMotionRecogObserver( boolean bRegister) {
    	if ( bRegister) {
    		if ( mMotionRecogObserver == null) {
    			// The Handler binds to the calling thread's looper, so onChange runs there.
    			mMotionRecogObserver = new MotionRecogObserver(new Handler());
    		}
            mActivity.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("motion_recognization_enable"), false, mMotionRecogObserver);
    	} else {
    		if ( mMotionRecogObserver != null) {
    			mActivity.getContentResolver().unregisterContentObserver(mMotionRecogObserver);
    			mMotionRecogObserver = null;
    		}
    	}
    }
    
    // Broadcast Receiver for keyguard(Lock Screen)
    private void controlKeyguardBroadcastReceiver( boolean bRegister) {
      if ( bRegister) {
        // Returns early when a receiver is already registered, so repeated calls register it once.
        if ( mKeyguardBroadcastReceiver != null) return;
        IntentFilter intentFilter = new IntentFilter();
          // ACTION_USER_PRESENT is the only action in the filter, so it is the action the receiver
          // gets.
          intentFilter.addAction(Intent.ACTION_USER_PRESENT);
          mKeyguardBroadcastReceiver = new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                  String action = intent.getAction();
                  if (action == null) return;
                  if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                  } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                  } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                      // After unlock, the receiver repeats the unlocked branch of
                      // onMotionRecogResume: enable if the settings allow it, then observe the
                      // setting.
                      if ( enableMotionRecognition()) {
                    	  mCtlHandler.removeMessages( MSG_HANDLER_MOTION_ENABLE);
                    	  Message msg = mCtlHandler.obtainMessage(MSG_HANDLER_MOTION_ENABLE);
                    	  mCtlHandler.sendMessage(msg);
                      }
                      controlMotionRecogObserver( true);
                  }
              }
          };
          if ( mKeyguardBroadcastReceiver != null)
            mActivity.registerReceiver( mKeyguardBroadcastReceiver, intentFilter);
      } else {
        if ( mKeyguardBroadcastReceiver != null) {
          mActivity.unregisterReceiver(mKeyguardBroadcastReceiver);
          mKeyguardBroadcastReceiver = null;
        }
      }
    }

    private boolean isFocusOnly() {
    	boolean bRetVal = false;
    	ContentResolver cr = mActivity.getContentResolver();
    	int value1 = Settings.Secure.getInt(cr, "motion_recognization_enable", 0);
    	int value3 = Settings.Secure.getInt(cr, "motion_recog_focus", 0);
    	// True for motion_recognization_enable = 1 with motion_recog_focus = 1, the case
    	// enableMotionRecognition rejects; here gesture keys are handled as keys.
    	if ( value1 == 1 && value3 == 1) bRetVal = true;
    	return bRetVal;
    } 

    private boolean motionRecogDispatchKeyEvent(KeyEvent event) {
    	boolean bRetVal = false;
        // key events coming from the gesture input source
        if (event.getSource() == 64) {
    		bRetVal = true;
            int keyCode = event.getKeyCode();
        	// Outside focus-only mode, gesture keys other than BACK return true and are swallowed.
        	if ( keyCode != KeyEvent.KEYCODE_BACK && !isFocusOnly()) return bRetVal;
        	// DPAD_UP maps to PAGE_DOWN and DPAD_DOWN to PAGE_UP, as in the sensor path. Removing
        	// before re-posting with 100 ms delay collapses a burst of repeats into one page key.
        	if ( keyCode == KeyEvent.KEYCODE_DPAD_UP) {
	    		mHandler.removeMessages( HANDLER_PAGE_DOWN);
        		mHandler.sendEmptyMessageDelayed( HANDLER_PAGE_DOWN, 100);
        	} else if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        		mHandler.removeMessages( HANDLER_PAGE_UP);
        		mHandler.sendEmptyMessageDelayed( HANDLER_PAGE_UP, 100);
        	} else {
        		// In focus-only mode, BACK and other gesture keys return false and pass on to
        		// normal dispatch.
        		bRetVal = false;
        	}
        }
    	return bRetVal;
    }

    private void onMotionRecogWindowFocusChanged(boolean hasFocus) {
		// Focus changes pause and resume motion recognition alongside onPause and onResume, so
		// each path may run more than once per cycle.
		if ( hasFocus) {
			onMotionRecogResume();
		} else {
			onMotionRecogPause();
		}
    }
}
