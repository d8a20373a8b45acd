/*
 * Drives camera-based eye detection and tilt-driven scrolling, turning native detector results and
 * orientation sensor readings into actions, statuses and errors on the bridge callback. init
 * starts a looper thread, and its EventHandler runs every camera, algorithm and native step in
 * order. start, stop and release only post messages to that handler, and onPreviewFrame posts one
 * PROCESS_FRAME for each delivered frame. A single callback buffer paces the camera: a frame is
 * requested by re-adding the buffer at the earliest time an active algorithm next wants one, and
 * the camera is closed when that time is far off or nothing is active. The sensor listener shares
 * roll, pivot and scroll flags with frame processing. In shake mode it reports quick roll swings;
 * while smart scroll runs it reports roll relative to a pivot that frame processing sets once eyes
 * are seen steadily.
 */
package com.almero.vegaeye.bridge;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.almero.vegaeye.VEGAEye;
import com.almero.vegaeye.bridge.algorithms.VEGAEyeSmartPlay;
import com.almero.vegaeye.bridge.algorithms.VEGAEyeSmartRotation;
import com.almero.vegaeye.bridge.algorithms.VEGAEyeSmartScroll;
import com.almero.vegaeye.bridge.algorithms.VEGAEyeSmartStay;

import java.io.IOException;

/**
 * Implements Camera.PreviewCallback so the engine itself can be passed to
 * setPreviewCallbackWithBuffer. Each delivered frame is handed to EventHandler as a PROCESS_FRAME
 * message instead of being processed in the callback.
 */
public class VEGAEyeEngine implements Camera.PreviewCallback {
    private static final String TAG = "VEGAEyeEngine";
    /**
     * Preview size requested from the camera and passed to nativeInit; the callback buffer is
     * sized from it.
     */
    private static final int INPUT_FRAME_WIDTH = 800;
    private static final int INPUT_FRAME_HEIGHT = 480;
    /**
     * Default camera index, replaced by the three-argument constructor.
     */
    private static final int FRONTAL_CAMERA_ID = 1;
    private static final int CAMERA_ORIENTATION = 270;

    /**
     * Message codes handled by EventHandler. Codes 8 to 10 come only from setShakeScroll; the rest
     * come from the public methods, init, onPreviewFrame and frame processing itself.
     */
    private static final int CAMERA_OPEN_AND_ADD_CALLBACK = 0;
    private static final int CAMERA_CLOSE = 1;
    private static final int CAMERA_ADD_CALLBACK = 2;
    private static final int INIT_ENGINE = 3;
    private static final int STOP_ALGORITHM = 4;
    private static final int START_ALGORITHM = 5;
    private static final int RELEASE_ENGINE = 6;
    private static final int PROCESS_FRAME = 7;
    private static final int SHAKE_SCROLL_UP = 8;
    private static final int SHAKE_SCROLL_DOWN = 9;
    private static final int SHAKE_SCROLL_IDLE = 10;

    /**
     * Also sent as the BUNDLE_SCROLL value of ACTION_CHANGE_SCROLL.
     */
    private static final int SCROLL_IDLE = 0;
    /**
     * Scroll directions carried in ACTION_CHANGE_SCROLL bundles and held in mState and
     * mScroll_Type. setShakeScroll maps them onto the SHAKE_SCROLL_* message codes.
     */
    private static final int SCROLL_DOWN = 1;
    private static final int SCROLL_UP = 2;

    // Delay before a shake scroll falls back to idle
    private static final int SHAKE_SUCCESS_GAP_TIME = 500;
    /**
     * Half a turn in degrees. Roll readings lie in -180..180, so a difference beyond plus or minus
     * 180 between two readings means they straddle the seam, and it is recomputed the short way
     * round.
     */
    private static final int STRAIGHT_ANGLE = 180;

    /**
     * Volatile because it is assigned on the looper thread and polled by the init thread.
     */
    private volatile EventHandler mEventHandler;
    private Camera mCamera;
    /**
     * True only between a successful preview start and the next CAMERA_CLOSE or RELEASE_ENGINE.
     * START_ALGORITHM uses it to choose between re-adding the buffer and opening the camera.
     */
    public boolean mCameraIsRunning;
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * Set by onPreviewFrame to the array the camera filled, and read by every native check in
     * PROCESS_FRAME.
     */
    private byte[] mFrame;
    /**
     * The only buffer ever given to the camera. A frame is delivered only after it is re-added,
     * and this is how PROCESS_FRAME paces the frame rate.
     */
    private byte[] callbackBuffer;
    /**
     * Handle returned by nativeInit and passed to every native check and to nativeRelease.
     */
    private int nativeInstance;
    /**
     * Display surface from setPreview; it stays null unless setPreview is called.
     */
    private SurfaceHolder mHolder;
    /**
     * Whether pivot-relative scrolling is live. PROCESS_FRAME sets it once eyes are steady; it is
     * cleared by the sensor listener when the roll settles or swings back, and by stopping smart
     * scroll.
     */
    private volatile boolean mActiveScroll;
    /**
     * Count of consecutive eye detections with an unchanged roll bucket. It is reset to 0 on a
     * bucket change, on stop or release, on a failed open, and whenever active scrolling ends.
     */
    private volatile int mCountDown;
    /**
     * Reference roll in degrees for smart scroll, taken from mCurrY when smart scroll starts and
     * again when active scrolling begins.
     */
    private volatile int mPivotY;
    /**
     * Roll of the previous reading, compared with the new one for shake and settle detection.
     * Early returns in the listener skip its update.
     */
    private int mPrevY;
    /**
     * Latest roll in degrees, written by the sensor listener and read by frame processing.
     */
    private volatile int mCurrY;
    /**
     * Whether the roll bucket differed from the one seen on the previous processed frame.
     */
    private boolean isChange;
    private VEGAEyeBridge mEngineAPI;
    private Context mContext;

    public VEGAEyeSmartScroll mSmartScroll;
    private VEGAEyeSmartStay mSmartStay = null;
    private VEGAEyeSmartPlay mSmartPlay = null;
    private VEGAEyeSmartRotation mSmartRotation = null;

    private int mCamInd = FRONTAL_CAMERA_ID;
    private int mCamOrientation = CAMERA_ORIENTATION;
    /**
     * Last state reported in smart-scroll mode; a callback fires only when it changes.
     */
    protected int mState;
    /**
     * Static, so setParameter on one engine changes, for every engine, the minimum roll jump in
     * degrees between readings that counts as a shake.
     */
    private static int THRESHOLD = 15;
    /**
     * Last shake direction reported; SHAKE_SCROLL_IDLE resets it.
     */
    protected int mScroll_Type;
    protected long onetime;
    public boolean is_first_time = true;
    /**
     * Turns gravity (or accelerometer) and magnetic readings into a roll angle and feeds either
     * the shake or the pivot scroll logic. Nothing is computed until both a gravity-like and a
     * magnetic reading have arrived. It is registered on each camera open and unregistered only at
     * release, so it keeps running while the camera is closed between frames.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Copy new accel data here.
                    if (!haveGrav) {
                        // Accelerometer values fill gData only until the first gravity reading;
                        // after that, only the gravity sensor writes gData.
                        gData[0] = event.values[0];
                        gData[1] = event.values[1];
                        gData[2] = event.values[2];
                        haveAccel = true;
                    }
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mData[0] = event.values[0];
                    mData[1] = event.values[1];
                    mData[2] = event.values[2];
                    haveMag = true;
                    break;
                case Sensor.TYPE_GRAVITY:
                    // we'll be depending on this one chiefly
                    gData[0] = event.values[0];
                    gData[1] = event.values[1];
                    gData[2] = event.values[2];
                    haveGrav = true;
                    break;
                default:
                    // Other sensor types leave mPrevY and all scroll state untouched.
                    return;
            }

            if ((haveGrav || haveAccel) && haveMag) {
                // The world rotation matrix is remapped, with device Y as the new X axis and minus
                // X as the new Y axis, before the angles are extracted.
                SensorManager.getRotationMatrix(Rmat, Imat, gData, mData);
                SensorManager.remapCoordinateSystem(Rmat, SensorManager.AXIS_Y,
                        SensorManager.AXIS_MINUS_X, R2);
                SensorManager.getOrientation(R2, orientation);

                // orientation[2] is the roll in radians, from -pi to pi, so accY runs from -180 to
                // 180 after truncation to int. For example, 0.5 rad gives 28.6 degrees, which
                // truncates to 28.
                int accY = (int) radian2Degree(orientation[2]);
                mCurrY = accY;

                // Pivot mode acts only while mActiveScroll is set; otherwise a reading just
                // updates mCurrY and mPrevY.
                if (!mIs_ShakeMode) {
                    if (mActiveScroll) {
                        int scrollY;

                        // A reading equal to the pivot is ignored entirely, without updating
                        // mPrevY.
                        if (mPivotY == accY)
                            return;
                        // scrollY is the pivot minus the roll, so it is positive below the pivot.
                        // Wrap example: pivot 170 and roll -170 give -(-170 + 180 + 10) = -20, a
                        // 20-degree rise across the seam.
                        if (mPivotY >= 0) {
                            if (accY - mPivotY < -STRAIGHT_ANGLE || accY - mPivotY > STRAIGHT_ANGLE)
                                scrollY = -(accY + STRAIGHT_ANGLE + (STRAIGHT_ANGLE - mPivotY));
                            else
                                scrollY = -(accY - mPivotY);
                        }
                        else{
                            // The same for a negative pivot. Pivot -170 and roll 170 give -170 +
                            // 180 + 10 = 20, a 20-degree fall across the seam.
                            if (accY - mPivotY < -STRAIGHT_ANGLE || accY - mPivotY > STRAIGHT_ANGLE)
                                scrollY = (-accY + STRAIGHT_ANGLE + (STRAIGHT_ANGLE + mPivotY));
                            else
                                scrollY = -(accY - mPivotY);
                        }
                        // Above the pivot, a reading that stays level or falls back counts in
                        // checkEqual, unless it is within 1 degree of the pivot, which returns
                        // early. A fall of more than 5 degrees in one reading, or a count reaching
                        // 15, ends active scrolling and forces scrollY to 0. A further rise resets
                        // the count. Example: pivot 20, previous reading 35, now 28: the 7-degree
                        // drop ends it.
                        if (scrollY < 0) {
                            if (mPrevY >= accY) {
                                if (accY > mPivotY+1 || accY < mPivotY-1) {
                                    checkEqual++;
                                    if (Math.abs(mPrevY - accY) > 5) {
                                        mActiveScroll = false;
                                        mCountDown = 0;
                                        checkEqual = 0;
                                        scrollY = 0;
                                    }else{
                                        if (checkEqual == 15) {
                                            mActiveScroll = false;
                                            mCountDown = 0;
                                            checkEqual = 0;
                                            scrollY = 0;
                                        }
                                    }
                                }
                                else
                                    return;
                            }
                            else
                                checkEqual = 0;
                        }
                        else {
                            // Mirror case below the pivot: a level or rising reading counts, and a
                            // further fall resets the count. The same 5-degree and 15-reading
                            // limits apply.
                            if (mPrevY <= accY) {
                                if (accY > mPivotY+1 || accY < mPivotY-1) {
                                    checkEqual++;
                                    if (Math.abs(mPrevY - accY) > 5) {
                                        mActiveScroll = false;
                                        mCountDown = 0;
                                        checkEqual = 0;
                                        scrollY = 0;
                                    }else{
                                        if (checkEqual == 15) {
                                            mActiveScroll = false;
                                            mCountDown = 0;
                                            checkEqual = 0;
                                            scrollY = 0;
                                        }
                                    }
                                }
                                else
                                    return;
                            }
                            else
                                checkEqual = 0;
                        }

                        // Dead zone. Within 10 degrees of the pivot no direction is reported; with
                        // pivot 20 and roll 29, idle is reported while mActiveScroll stays set.
                        if (Math.abs(mPivotY-accY) < 10)
                            scrollY = 0;
                        // Only a change of state is reported: SCROLL_DOWN when the roll fell below
                        // the pivot and SCROLL_UP when it rose, as in shake mode.
                        if (scrollY == 0) {
                            // The bundle also carries mIs_ShakeMode, which is false on this path.
                            if (mState != SCROLL_IDLE) {
                                mState = SCROLL_IDLE;
                                Bundle b = new Bundle();
                                b.putInt(VEGAEye.BUNDLE_SCROLL, mState);
                                b.putBoolean(VEGAEye.BUNDLE_IS_SHAKE, mIs_ShakeMode);
                                mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_CHANGE_SCROLL, b);
                            }
                        }
                        else if (scrollY > 0) {
                            if (mState != SCROLL_DOWN) {
                                mState = SCROLL_DOWN;
                                Bundle b = new Bundle();
                                b.putInt(VEGAEye.BUNDLE_SCROLL, mState);
                                b.putBoolean(VEGAEye.BUNDLE_IS_SHAKE, mIs_ShakeMode);
                                mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_CHANGE_SCROLL, b);
                            }
                        }
                        else if (scrollY < 0) {
                            if (mState != SCROLL_UP) {
                                mState = SCROLL_UP;
                                Bundle b = new Bundle();
                                b.putInt(VEGAEye.BUNDLE_SCROLL, mState);
                                b.putBoolean(VEGAEye.BUNDLE_IS_SHAKE, mIs_ShakeMode);
                                mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_CHANGE_SCROLL, b);
                            }
                        }
                    }
                }
                else {
                    // Shake mode compares each reading with the previous one instead of a pivot. A
                    // rise of more than THRESHOLD degrees is up and a fall of more than THRESHOLD
                    // is down. With the default 15, going from 10 to 30 is up and from 10 to -8 is
                    // down.
                    int scrollY;
                    // With mPrevY exactly 0 neither branch runs, so that reading makes no shake
                    // decision.
                    if (mPrevY > 0) {
                        if (accY - mPrevY < -STRAIGHT_ANGLE || accY - mPrevY > STRAIGHT_ANGLE) {
                            // Previous 170 and now -170 give -(10 + 10) = -20, past -15, so the
                            // result is up, matching the sign of the non-wrapping branch.
                            scrollY = -(accY + STRAIGHT_ANGLE + (STRAIGHT_ANGLE - mPrevY));
                            if (scrollY > THRESHOLD)
                                setShakeScroll(SCROLL_DOWN);
                            else if (scrollY < -THRESHOLD)
                                setShakeScroll(SCROLL_UP);
                            else
                                setShakeScroll(SCROLL_IDLE);
                        }
                        else {
                            if (accY - mPrevY > THRESHOLD)
                                setShakeScroll(SCROLL_UP);
                            else if (accY - mPrevY < -THRESHOLD)
                                setShakeScroll(SCROLL_DOWN);
                            else
                                setShakeScroll(SCROLL_IDLE);
                        }
                    }
                    else if(mPrevY < 0) {
                        if (accY - mPrevY < -STRAIGHT_ANGLE || accY - mPrevY > STRAIGHT_ANGLE) {
                            // Previous -170 and now 170 give 180 - 170 + 10 = 20, past 15, so the
                            // result is down.
                            scrollY = STRAIGHT_ANGLE - accY + (STRAIGHT_ANGLE + mPrevY);
                            if (scrollY > THRESHOLD)
                                setShakeScroll(SCROLL_DOWN);
                            else if (scrollY < -THRESHOLD)
                                setShakeScroll(SCROLL_UP);
                            else
                                setShakeScroll(SCROLL_IDLE);
                        }
                        else {
                            if (accY - mPrevY > THRESHOLD)
                                setShakeScroll(SCROLL_UP);
                            else if (accY - mPrevY < -THRESHOLD)
                                setShakeScroll(SCROLL_DOWN);
                            else
                                setShakeScroll(SCROLL_IDLE);
                        }
                    }
                }
                // mPrevY advances only here, after a full pass; early returns leave it at the last
                // reading that got this far.
                mPrevY = accY;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Arrays reused across readings; gData holds accelerometer values until the gravity sensor
     * reports.
     */
    float[] gData = new float[3]; // accelerometer / gravity vector
    float[] mData = new float[3]; // magnetic vector

    float[] orientation = new float[3]; // orientation vector
    float[] Rmat = new float[9]; // rotation matrix
    float[] R2 = new float[9]; // rotation matrix -- for screen rotation
    float[] Imat = new float[9]; // inclination matrix
    /**
     * Each flag is set once its sensor type has reported and is never cleared. After the first
     * readings, every later gravity, accelerometer or magnetic event recomputes the orientation.
     */
    boolean haveGrav = false;
    boolean haveAccel = false;
    boolean haveMag = false;

    int count;

    private int mOrientation = 0;
    /**
     * Readings since the last move away from the pivot; see the settle rules in the pivot branch.
     */
    public volatile int checkEqual;

    /**
     * Set by the init thread before INIT_ENGINE is queued.
     */
    SensorManager sensorManager;
    private Object mLock = new Object();
    /**
     * True except between starting and stopping smart scroll. It selects the listener branch and
     * is sent in every scroll bundle.
     */
    private boolean mIs_ShakeMode = true;
    /**
     * Constructor
     * @param client VEGAEye client
     * @param context
     */
    public VEGAEyeEngine(VEGAEyeBridge client, Context context) {
        // init returns before the handler exists. STATUS_INIT_DONE, or an initialization error,
        // arrives on the callback later.
        mEngineAPI = client;
        mContext = context;
        init();
    }

    /**
     * Constructor
     * @param client VEGAEye client
     * @param context
     * @param cam_ind Index of the camera to be used
     */
    public VEGAEyeEngine(VEGAEyeBridge client, Context context, int cam_ind) {
        // Same as the two-argument constructor, except that it selects the camera by index.
        mEngineAPI = client;
        mContext = context;
        mCamInd = cam_ind;
        init();
    }

    public VEGAEyeBridge.VEGAEyeBridgeCallback getCallback() {
        return mEngineAPI.mCallback;
    }

    public void init() {
        // The toast is created on the caller's thread, which Toast.makeText requires to have a
        // Looper. It is shown later from EventHandler when active scrolling starts.
        mToast = Toast.makeText(mContext, "Detect Eyes!", Toast.LENGTH_SHORT);
        // Setup runs on a new thread because it may wait up to about 100 seconds for the looper
        // thread.
        Thread init = new Thread(new Runnable() {
            @Override
            public void run() {
                int i;
                // With 800 by 480, the callback buffer below is 384000 + 192000 = 576000 bytes.
                mFrameWidth = INPUT_FRAME_WIDTH;
                mFrameHeight = INPUT_FRAME_HEIGHT;
                // a camera callback buffer for a YUV 4:2:0 frame:
                // width x height for the Y plane plus half as much for the chroma planes
                callbackBuffer = new byte[(int) (mFrameWidth * mFrameHeight * 1.5)];
                initializeMessageLooper();
                // Polls every 100 ms, for up to 1000 tries (about 100 seconds), for the looper
                // thread to publish mEventHandler. i reaching 1000 means the handler never
                // appeared.
                for (i = 0; i < 1000; i++) {
                    if (mEventHandler != null)
                        break;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // On timeout only the error is reported; no sensor manager is fetched and
                // INIT_ENGINE is never sent.
                if(i >= 1000) {
                    mEngineAPI.mCallback.handleVEGAEyeBridgeError(VEGAEye.ERROR_INITIALIZATION_FAILURE);
                }else{
                    // sensorManager is set before INIT_ENGINE is queued, so any message that
                    // opens the camera or releases the engine finds it non-null.
                    sensorManager = (SensorManager) mContext.getSystemService(Context
                            .SENSOR_SERVICE);
                    // INIT_ENGINE is the first message, so nativeInit runs on the looper thread
                    // like every later native call.
                    mEventHandler.sendEmptyMessage(INIT_ENGINE);
                }
            }
        });
        init.start();
    }

    private float radian2Degree(float radian) {
        // Uses a float pi; for example, pi/2 gives 90.0 and -pi gives -180.0.
        return 180.0f * radian / 3.1415927f;
    }

    /**
     * Up and down are debounced. Each call drops the pending idle and the same-direction message
     * and reposts it 100 ms later, so a burst of readings yields one scroll message. Idle is
     * queued only when mScroll_Type is not already idle, and clears it after
     * SHAKE_SUCCESS_GAP_TIME.
     */
    protected void setShakeScroll(int scroll){
        switch (scroll) {
            case SCROLL_UP:
                // Dropping the pending idle keeps mScroll_Type latched to the current direction
                // while a burst continues.
                mEventHandler.removeMessages(SHAKE_SCROLL_IDLE);
                mEventHandler.removeMessages(SHAKE_SCROLL_UP);
                mEventHandler.sendEmptyMessageDelayed(SHAKE_SCROLL_UP, 100);
                break;
            case SCROLL_DOWN:
                mEventHandler.removeMessages(SHAKE_SCROLL_IDLE);
                mEventHandler.removeMessages(SHAKE_SCROLL_DOWN);
                mEventHandler.sendEmptyMessageDelayed(SHAKE_SCROLL_DOWN, 100);
                break;
            case SCROLL_IDLE:
                // Idle messages are not deduplicated, so a run of level readings can queue
                // several. Each only sets mScroll_Type to idle, and a later up or down removes
                // them all.
                if(mScroll_Type != SCROLL_IDLE)
                    mEventHandler.sendEmptyMessageDelayed(SHAKE_SCROLL_IDLE, SHAKE_SUCCESS_GAP_TIME);
                break;
        }
    }

    /**
     * Stops the specified algorithm
     */
    public void stop(int algorithm) {
        // Throws NullPointerException if called before init's looper thread has created
        // mEventHandler; STATUS_INIT_DONE is reported only after the handler exists. Ids that
        // STOP_ALGORITHM does not match are ignored.
        Message msg = Message.obtain();
        msg.what = STOP_ALGORITHM;
        msg.arg1 = algorithm;
        mEventHandler.sendMessage(msg);

    }

    /**
     * Releases the camera and the native resources
     * It is important to call this method after the algorithms are done
     * to ensure that the resources it is holding are released properly
     */
    public void release() {
        // After RELEASE_ENGINE the looper quits, so later start, stop or release calls are not
        // handled.
        mEventHandler.sendEmptyMessage(RELEASE_ENGINE);
    }

    /**
     * Used to set the Threshold and orientation values
     */
    public void setParameter(int paramID , int value) {
        // The orientation is the one smart rotation uses, and THRESHOLD is shared. Other IDs are
        // ignored.
        switch(paramID) {
            case VEGAEye.PARAM_ORIENTATION:
                // Passed unchanged to nativeCheckUserPresenceInOrientation on each later smart
                // rotation check.
                mOrientation = value;
                break;
            case VEGAEye.PARAM_THRESHOLD:
                // Any int is accepted. The shake comparisons use it as is, so 0 makes every
                // nonzero change between readings a shake.
                THRESHOLD = value;
                Log.d("Test", "THRESHOLD = " + value);
                break;
        }
    }

    /**
     * Starts the specified algorithm
     */
    public void start(int algorithm){
        // Starting an algorithm that is already running replaces it with a fresh instance. Like
        // stop, this needs mEventHandler to exist.
        Message msg = Message.obtain();
        msg.what = START_ALGORITHM;
        msg.arg1 = algorithm;
        mEventHandler.sendMessage(msg);
    }

    /**
     * Sets the surface the preview is shown on; width and height are ignored
     * @param previewHolder
     * @param width
     * @param height
     */
    public void setPreview(SurfaceHolder previewHolder, int width, int height) {
        // The holder is used at the next camera open; a preview already running keeps its current
        // target.
        mHolder = previewHolder;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Called once per re-added buffer; PROCESS_FRAME decides when the buffer is re-added.
        Log.i(TAG, "onPreviewFrame");
        mFrame = data;
        mEventHandler.sendEmptyMessage(PROCESS_FRAME);
    }

    /**
     * Starts the thread that owns EventHandler. Looper.loop blocks there and handles messages one
     * at a time until RELEASE_ENGINE quits the looper.
     */
    private void initializeMessageLooper() {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                if (Looper.myLooper() != null) {
                    mEventHandler = new EventHandler(Looper.myLooper());
                } else {
                    mEventHandler = null;
                }
                synchronized (mLock) {
                    mLock.notify();
                }

                Looper.loop();
            }
        }.start();
    }


    /**
     * All camera, native and algorithm steps run here one message at a time. mSurfaceTexture and
     * the fields below belong only to this handler.
     */
    class EventHandler extends Handler {
        private SurfaceTexture mSurfaceTexture;
        /**
         * Roll bucket (mCurrY / 3) seen on the previous frame while smart scroll is active.
         */
        private int prevY;
        private long mDownPrevTime;
        private long mUpPrevTime;
        private long testtime;

        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int ret;
            // nextFrame collects the earliest time at which any still-active algorithm wants a
            // frame; Long.MAX_VALUE means none does.
            long nextFrame = Long.MAX_VALUE;
            switch (msg.what) {
                // Pending work, such as a scheduled camera reopen, is removed before the looper
                // quits, so the camera is not reopened after release. Sensors are unregistered
                // last.
                case RELEASE_ENGINE:
                    Log.i(TAG, "RELEASE_ENGINE message received");

                    if(mCameraIsRunning) {
                        Log.i(TAG, "releasing camera");
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                        mCameraIsRunning = false;
                        mEngineAPI.mCallback.handleVEGAEyeBridgeStatus(VEGAEye.STATUS_STOP);
                    }
                    Log.i(TAG, "releasing algorithms");
                    mSmartPlay = null;
                    mSmartStay = null;
                    mSmartRotation = null;
                    mSmartScroll = null;
                    mCountDown = 0;
                    if (mSurfaceTexture != null) {
                        mSurfaceTexture.release();
                        mSurfaceTexture = null;
                    }
                    // Cancelled here, not posted: the looper quits below and would drop the post.
                    if (mToast != null) {
                        mToast.cancel();
                    }

                    Log.i(TAG, "releasing native resources");
                    nativeRelease(nativeInstance);

                    // Remove all the callbacks and messages
                    Log.i(TAG, "removing messages");
                    removeCallbacksAndMessages(null);

                    // quit looper
                    Log.i(TAG, "quitting looper");
                    // Once quit, the looper rejects new messages. Nothing posted later is handled,
                    // including shake messages from readings that arrive before the unregister
                    // below.
                    getLooper().quit();
                    sensorManager.unregisterListener(sensorEventListener);
                    break;
                case START_ALGORITHM:
                    Log.i(TAG, "START_ALGORITHM message received");
                    // Constructor arguments are fixed per algorithm. An id not listed here still
                    // triggers the frame request below.
                    switch (msg.arg1) {
                        case VEGAEye.ALGORITHM_SMART_STAY:
                            mSmartStay = new VEGAEyeSmartStay(1000);
                            break;
                        case VEGAEye.ALGORITHM_SMART_PLAY:
                            mSmartPlay = new VEGAEyeSmartPlay(500, 3);
                            break;
                        case VEGAEye.ALGORITHM_SMART_ROTATION:
                            mSmartRotation = new VEGAEyeSmartRotation(5);
                            break;
                        // Smart scroll takes the latest roll as pivot and leaves shake mode.
                        case VEGAEye.ALGORITHM_SMART_SCROLL:
                            mPivotY = mCurrY;
                            mSmartScroll = new VEGAEyeSmartScroll(0, 4);
                            mIs_ShakeMode = false;
                            Log.d("Test", "smart scroll start");
                            break;
                    }
                    // Either way a frame is requested at once. A pending buffer re-add or a
                    // scheduled reopen is removed first, so a later scheduled frame time does not
                    // delay the new algorithm.
                    if(mCameraIsRunning) {
                        removeMessages(CAMERA_ADD_CALLBACK);
                        sendEmptyMessage(CAMERA_ADD_CALLBACK);
                    }
                    else {
                        removeMessages(CAMERA_OPEN_AND_ADD_CALLBACK);
                        sendEmptyMessage(CAMERA_OPEN_AND_ADD_CALLBACK);
                    }
                    break;
                case STOP_ALGORITHM:
                    Log.i(TAG, "STOP_ALGORITHM message received");
                    // Stopping does not close the camera. The next PROCESS_FRAME that finds no
                    // active algorithm sends CAMERA_CLOSE.
                    switch(msg.arg1) {
                        case VEGAEye.ALGORITHM_SMART_STAY:
                            mSmartStay = null;
                            break;
                        case VEGAEye.ALGORITHM_SMART_PLAY:
                            mSmartPlay = null;
                            break;
                        case VEGAEye.ALGORITHM_SMART_ROTATION:
                            mSmartRotation = null;
                            break;
                        case VEGAEye.ALGORITHM_SMART_SCROLL:
                            // Ending smart scroll also ends any active scrolling and returns the
                            // sensor listener to shake mode; mState keeps its last value.
                            mActiveScroll = false;
                            mSmartScroll = null;
                            mCountDown = 0;
                            mIs_ShakeMode = true;
                            break;
                    }
                    break;

                case CAMERA_ADD_CALLBACK:
                    Log.i(TAG, "adding callback at " + SystemClock.uptimeMillis());
                    Log.i(TAG, "CAMERA_ADD_CALLBACK message received");
                    if(mCameraIsRunning) {
                        // Re-queues the single buffer so the camera delivers one more frame.
                        mCamera.addCallbackBuffer(callbackBuffer);
                    }
                    break;

                // Sensors are registered on every open, not just the first. If the camera fails to
                // open, every algorithm is dropped and ERROR_CAMERA_ALREADY_RUNNING is
                // reported.
                case CAMERA_OPEN_AND_ADD_CALLBACK:
                    Log.i(TAG, "CAMERA_OPEN_AND_ADD_CALLBACK message received");
                    // Accelerometer, magnetic and gravity sensors are all registered at the UI
                    // rate; the listener prefers gravity once it reports.
                    sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor
                            (Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                    sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor
                            (Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
                    sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor
                            (Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
                    mPivotY = 7;
                    try {
                        mCamera = Camera.open(mCamInd);
                    } catch (Exception ex) {
                        // mCameraIsRunning stays false here, so the next START_ALGORITHM tries the
                        // open again.
                        mSmartStay = null;
                        mSmartRotation = null;
                        mSmartPlay = null;
                        mSmartScroll = null;
                        mCountDown = 0;
                        mEngineAPI.mCallback.handleVEGAEyeBridgeError(VEGAEye.ERROR_CAMERA_ALREADY_RUNNING);
                        break;
                    }
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(mCamInd, info);
                    Log.i(TAG, "camera orientation " + info.orientation);
                    Camera.Parameters parameters = mCamera.getParameters();
                    // setParameters throws if the camera rejects any of these values.
                    parameters.setPreviewSize(mFrameWidth, mFrameHeight);
                    parameters.set("preview-frame-rate", 30);
                    parameters.set("whitebalance", "daylight");
                    parameters.set("auto-exposure", "frame-average");
                    parameters.set("auto-exposure-lock", "true");
                    mCamera.setParameters(parameters);
                    try {
                        // With no display surface, the preview goes to an offscreen SurfaceTexture
                        // so frames are still delivered. It is kept across reopens and released
                        // with the engine.
                        if (mHolder == null) {
                            if (mSurfaceTexture == null) mSurfaceTexture = new SurfaceTexture(0);
                            mCamera.setPreviewTexture(mSurfaceTexture);
                        } else {
                            mCamera.setPreviewDisplay(mHolder);
                        }
                        // Frames arrive only while a buffer is queued, so the buffer is added
                        // right after the callback is set.
                        mCamera.setPreviewCallbackWithBuffer(VEGAEyeEngine.this);
                        mCamera.addCallbackBuffer(callbackBuffer);
                    } catch (IOException e) {
                        mSmartStay = null;
                        mSmartRotation = null;
                        mSmartPlay = null;
                        mSmartScroll = null;
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                        mEngineAPI.mCallback.handleVEGAEyeBridgeError(VEGAEye.ERROR_CAMERA_FAILURE);
                        break;
                    }
                    // mCameraIsRunning is set only once the preview has started, and STATUS_START
                    // is reported.
                    mCamera.startPreview();
                    mEngineAPI.mCallback.handleVEGAEyeBridgeStatus(VEGAEye.STATUS_START);
                    mCameraIsRunning = true;
                    break;

                case CAMERA_CLOSE:
                    // CAMERA_CLOSE leaves the active algorithms in place, so a scheduled reopen
                    // resumes them.
                    Log.i(TAG, "CAMERA_CLOSE message received");
                    if(mCameraIsRunning) {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                        mCameraIsRunning = false;
                        mEngineAPI.mCallback.handleVEGAEyeBridgeStatus(VEGAEye.STATUS_STOP);
                    }
                    break;

                case INIT_ENGINE:
                    Log.i(TAG, "INIT_ENGINE message received");
                    // A native handle of 0 means init failed and gives ERROR_INITIALIZATION_FAILURE.
                    // Any other value is kept for every later native call.
                    nativeInstance = nativeInit(mFrameWidth, mFrameHeight, 0);
                    if(nativeInstance == 0) {
                        mEngineAPI.mCallback.handleVEGAEyeBridgeError(VEGAEye.ERROR_INITIALIZATION_FAILURE);
                    }
                    else {
                        mEngineAPI.mCallback.handleVEGAEyeBridgeStatus(VEGAEye.STATUS_INIT_DONE);
                    }
                    break;

                case PROCESS_FRAME:
                    Log.i(TAG, "PROCESS_FRAME message received");
                    // Each algorithm is checked only when its nextFrameTime has come; when it is
                    // not due, it still contributes that time to nextFrame.
                    long now = SystemClock.uptimeMillis();
                    // Smart stay ends on the first frame with a user (backlight on), or when
                    // frameProcessed returns false (backlight off).
                    if(mSmartStay != null) {
                        if(now >= mSmartStay.nextFrameTime) {
                            Log.i(TAG, "process image for smart stay");
                            ret = nativeCheckUserPresence(mFrame, mSmartStay.mFirstFrame, nativeInstance);
                            if (ret > 0) {
                                mSmartStay = null;
                                mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_BACKLIGHT_ON);
                            } else {
                                // now is read again after the native check, so the time given to
                                // frameProcessed includes the check's duration.
                                now = SystemClock.uptimeMillis();
                                boolean re = mSmartStay.frameProcessed(now);
                                if (re) {
                                    if(nextFrame > mSmartStay.nextFrameTime) {
                                        nextFrame = mSmartStay.nextFrameTime;
                                    }
                                } else {
                                    mSmartStay = null;
                                    mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_BACKLIGHT_OFF);
                                }
                            }
                        }
                        else {
                            if(nextFrame > mSmartStay.nextFrameTime) {
                                nextFrame = mSmartStay.nextFrameTime;
                            }
                        }
                    }
                    now = SystemClock.uptimeMillis();
                    // Smart rotation ends when a user is found at mOrientation (no rotation), or
                    // when frameProcessed returns false (rotation).
                    if (mSmartRotation != null) {
                        if(now >=  mSmartRotation.nextFrameTime) {
                            Log.i(TAG, "process image for smart rotation, orientation = " +
                                    mOrientation);
                            ret = nativeCheckUserPresenceInOrientation(mFrame, mOrientation,
                                    nativeInstance);
                            if(ret > 0) {
                                mSmartRotation = null;
                                mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_NO_ROTATION);
                            }
                            else {
                                now = SystemClock.uptimeMillis();
                                boolean re = mSmartRotation.frameProcessed(now);
                                if(re) {
                                    if(nextFrame > mSmartRotation.nextFrameTime) {
                                        nextFrame = mSmartRotation.nextFrameTime;
                                    }
                                }
                                else {
                                    mSmartRotation = null;
                                    mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_ROTATION);
                                }
                            }
                        } else {
                            if(nextFrame > mSmartRotation.nextFrameTime) {
                                nextFrame = mSmartRotation.nextFrameTime;
                            }
                        }
                    }
                    if (mSmartScroll != null) {
                        // Integer division buckets the roll into 3-degree steps, truncating toward
                        // zero. 6 and 8 both give 2, and -2 to 2 all give 0, so small jitter does
                        // not count as a change.
                        int curry = mCurrY / 3;
                        if(now >=  mSmartScroll.nextFrameTime) {
                            if (mCountDown == 0)
                                testtime = System.currentTimeMillis();
                            ret = nativeCheckUserPresenceBothEyesVisible(mFrame, 0,
                                    nativeInstance);
                            now = SystemClock.uptimeMillis();
                            if (ret > 0) {
                                if (!mActiveScroll) {
                                    if (curry == prevY)
                                        isChange = false;
                                    else {
                                        isChange = true;
                                        mCountDown = 0;
                                    }
                                    // Eyes seen on several frames with a steady tilt: start scrolling
                                    if(mCountDown == 4 && !isChange) {
                                            Log.d("Test", "findTime = " + (System.currentTimeMillis() - testtime));
                                            // The toast is posted instead of shown inline, so it
                                            // runs after the current message finishes.
                                            mEventHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    mToast.show();
                                                }
                                            });
                                            // Pivot and count are set before the flag, so a
                                            // reading that sees the flag sees them too.
                                            mPivotY = mCurrY;
                                            checkEqual = 0;
                                            mActiveScroll = true;
                                    }
                                    // Counting from a bucket change, the count goes 0 to 1. On the
                                    // fifth detection in a row with the same bucket the check sees
                                    // 4 and scrolling starts. The count then passes 4 and stays
                                    // above it until it is reset.
                                    mCountDown++;
                                }
                                mSmartScroll.resetBurst(now);
                            } else {
                                now = SystemClock.uptimeMillis();
                                // For smart scroll a false result from frameProcessed does
                                // nothing. Unlike stay and rotation, scroll and play are never
                                // dropped here and run until stopped.
                                boolean re = mSmartScroll.frameProcessed(now);
                                if(re) {
                                    if(nextFrame > mSmartScroll.nextFrameTime) {
                                        nextFrame = mSmartScroll.nextFrameTime;
                                    }
                                }
                            }

                        }
                        // prevY is updated on every frame, due or not, so the next comparison is
                        // against the latest bucket.
                        prevY = curry;
                        if(nextFrame > mSmartScroll.nextFrameTime) {
                            nextFrame = mSmartScroll.nextFrameTime;
                        }
                    }
                    // userState holds the last player action: play while a user is present, pause
                    // while absent. Each callback pair fires only on a change between them. The
                    // detector's second argument is 0 only while the state is play.
                    if (mSmartPlay != null) {
                        if(now >=  mSmartPlay.nextFrameTime) {
                            Log.i(TAG, "process image for smart play");
                            if(mSmartPlay.userState == VEGAEye.ACTION_PLAYER_PLAY){
                                ret = nativeCheckUserPresenceBothEyesVisible(mFrame, 0,
                                        nativeInstance);
                            }else{
                                ret = nativeCheckUserPresenceBothEyesVisible(mFrame, 1,
                                    nativeInstance);
                            }
                            now = SystemClock.uptimeMillis();
                            if (ret > 0) {
                                mSmartPlay.resetBurst(now);
                                if (mSmartPlay.userState != VEGAEye.ACTION_PLAYER_PLAY) {
                                    mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_PLAYER_PLAY);
                                    mEngineAPI.mCallback.handleVEGAEyeBridgeStatus(VEGAEye.STATUS_USER_PRESENCE_DETECTED);
                                    mSmartPlay.userState = VEGAEye.ACTION_PLAYER_PLAY;
                                }
                            } else {
                                now = SystemClock.uptimeMillis();
                                boolean re = mSmartPlay.frameProcessed(now);
                                if(re) {
                                    if(nextFrame > mSmartPlay.nextFrameTime) {
                                        nextFrame = mSmartPlay.nextFrameTime;
                                    }
                                }
                                else {
                                    if (mSmartPlay.userState != VEGAEye.ACTION_PLAYER_PAUSE) {
                                        Log.e(TAG, "process image for smart :VEGAEye.ACTION_PLAYER_PAUSE");
                                        mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_PLAYER_PAUSE);
                                        mEngineAPI.mCallback.handleVEGAEyeBridgeStatus(VEGAEye.STATUS_USER_EXIT_DETECTED);
                                        mSmartPlay.userState = VEGAEye.ACTION_PLAYER_PAUSE;
                                    }
                                }
                            }
                        }
                        if(nextFrame > mSmartPlay.nextFrameTime) {
                            nextFrame = mSmartPlay.nextFrameTime;
                        }
                    }
                    // If the next frame is more than 700 ms ahead, the camera is closed now and
                    // reopened at nextFrame; otherwise the buffer is re-added at nextFrame. For
                    // example, now + 1000 closes and reopens, while now + 300 keeps the preview
                    // running. Both use the uptime clock, and a time already past runs at once.
                    if(nextFrame != Long.MAX_VALUE) {
                        now = SystemClock.uptimeMillis();
                        Log.i(TAG, "add next callback at " + nextFrame + " now " + now);
                        if (nextFrame - now > 700) {
                            // Close the camera and reopen it when the next frame is due
                            sendEmptyMessage(CAMERA_CLOSE);
                            sendEmptyMessageAtTime(CAMERA_OPEN_AND_ADD_CALLBACK, nextFrame);
                        } else {
                            sendEmptyMessageAtTime(CAMERA_ADD_CALLBACK, nextFrame);
                        }
                    }
                    else {
                        // With no active algorithm the camera is closed, and no further frame is
                        // requested until the next START_ALGORITHM.
                        sendEmptyMessage(CAMERA_CLOSE);
                    }
                    break;
                // Suppressed while mScroll_Type holds the opposite direction, so the swing back of
                // a shake is not reported; a reported one holds its direction until the idle
                // message. The same applies to SHAKE_SCROLL_DOWN.
                case SHAKE_SCROLL_UP:
                    if(mScroll_Type != SCROLL_DOWN){
                        mScroll_Type = SCROLL_UP;
                        Bundle b = new Bundle();
                        b.putInt(VEGAEye.BUNDLE_SCROLL, SCROLL_UP);
                        b.putBoolean(VEGAEye.BUNDLE_IS_SHAKE, mIs_ShakeMode);
                        mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_CHANGE_SCROLL, b);
                        Log.d("Test", "UPUP");
                    }
                    break;
                case SHAKE_SCROLL_DOWN:
                    if(mScroll_Type != SCROLL_UP){
                        mScroll_Type = SCROLL_DOWN;
                        Bundle b = new Bundle();
                        b.putInt(VEGAEye.BUNDLE_SCROLL, SCROLL_DOWN);
                        b.putBoolean(VEGAEye.BUNDLE_IS_SHAKE, mIs_ShakeMode);
                        mEngineAPI.mCallback.handleVEGAEyeBridgeAction(VEGAEye.ACTION_CHANGE_SCROLL, b);
                        Log.d("Test", "DOWNDOWN");
                    }
                    break;
                case SHAKE_SCROLL_IDLE:
                    // Arrives SHAKE_SUCCESS_GAP_TIME after an idle reading, unless a newer up or
                    // down removed it, and frees the next shake in either direction.
                    mScroll_Type = SCROLL_IDLE;
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Created in init, shown on the looper thread when active scrolling starts, and cancelled on
     * release.
     */
    protected Toast mToast;

    // JNI interface methods
    private native int nativeInit(int frameWidth, int frameHeight, int cameraOrientation);
    /**
     * nativeRelease takes the handle from nativeInit. The handler treats a return above 0 from
     * each check below as the user or both eyes being found.
     */
    private native int nativeRelease(int instance);
    private native int nativeCheckUserPresence(byte[] data, int firstFrame, int instance);
    private native int nativeCheckUserPresenceBothEyesVisible(byte[] data, int firstFrame, int instance);
    private native int nativeCheckUserPresenceInOrientation(byte[] data, int orientation, int instance);

    static {
        // Runs when the class is initialized, before any constructor. If the library cannot be
        // loaded, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("VEGAEyeAPI-jni");
    }
}
