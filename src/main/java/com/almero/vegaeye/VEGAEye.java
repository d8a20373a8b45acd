package com.almero.vegaeye;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.almero.vegaeye.bridge.VEGAEyeBridge;

/**
 * Entry point for the eye tracking feature.
 * Users should first obtain an instance by calling
 * {@link #newInstance()}, then pass surface, register callback methods, and finally call
 * {@link #start()} to start the feature. All the communication with VEGAEye, e.g.
 * applying parameter, should be done by calling corresponding methods.
 */
public class VEGAEye implements VEGAEyeBridge.VEGAEyeBridgeCallback, VEGAEyeInterface {

  private static final String TAG = "VEGAEye";

  /** Indicates the landscape orientation. */
  public static final int FACE_ORIENTATION_LANDSCAPE = 0;
  /** Indicates the reverse landscape orientation. */
  public static final int FACE_ORIENTATION_REVERSE_LANDSCAPE = 1;
  /** Indicates the portrait orientation. */
  public static final int FACE_ORIENTATION_PORTRAIT = 2;
  /** Indicates the reverse portrait orientation. */
  public static final int FACE_ORIENTATION_REVERSE_PORTRAIT = 3;
  /** Bundle key for parameter of scroll. */
  public static final String BUNDLE_SCROLL = "scrollY";
  /** Bundle key for parameter of shake. */
  public static final String BUNDLE_IS_SHAKE = "is_shake";

  // Algorithm types
  /** Smart stay algorithm. */
  public static final int ALGORITHM_SMART_STAY = 0x00;
  /** Smart play algorithm. */
  public static final int ALGORITHM_SMART_PLAY = 0x01;
  /** Smart rotation algorithm. */
  public static final int ALGORITHM_SMART_ROTATION = 0x02;
  /** Smart scroll algorithm. */
  public static final int ALGORITHM_SMART_SCROLL = 0x03;

  // Error codes
  /** Error code for camera failure. */
  public static final int ERROR_CAMERA_FAILURE = 0;
  /** Error code for initialization failure. */
  public static final int ERROR_INITIALIZATION_FAILURE = 1;
  /** Error code for invalid state. */
  public static final int ERROR_INVALID_STATE = 11;
  /** Error code for camera already running. */
  public static final int ERROR_CAMERA_ALREADY_RUNNING = 20;

  /** Action code for turning on the backlight. */
  public static final int ACTION_BACKLIGHT_ON = 0x07;
  /** Action code for turning off the backlight. */
  public static final int ACTION_BACKLIGHT_OFF = 0x08;
  /** Action code for pausing the player. */
  public static final int ACTION_PLAYER_PAUSE = 0x09;
  /** Action code for playing the player. */
  public static final int ACTION_PLAYER_PLAY = 0x0A;
  /** Action code for triggering rotation. */
  public static final int ACTION_ROTATION = 0x0C;
  /** Action code for no rotation. */
  public static final int ACTION_NO_ROTATION = 0x0D;
  /** Action code for notifying scrolling. */
  public static final int ACTION_CHANGE_SCROLL = 0x0E;

  // Parameter types
  /** Orientation check for smart play. */
  public static final int PARAM_SMART_PLAY_ORIENTATION_CHECK = 0x02;
  /** Sets the threshold. */
  public static final int PARAM_THRESHOLD = 0x03;
  /** Sets the orientation parameter. */
  public static final int PARAM_ORIENTATION = 0x00;
  /** Frames for smart play. */
  public static final int PARAM_SMART_PLAY_FRAMES = 0x01;

  // Engine status
  /** Engine status for init done. */
  public static final int STATUS_INIT_DONE = 0x04;
  /** Engine status for start. */
  public static final int STATUS_START = 0x02;
  /** Engine status for stop. */
  public static final int STATUS_STOP = 0x03;
  /** Engine status for user presence. */
  public static final int STATUS_USER_PRESENCE_DETECTED = 0x12;
  /** Engine status for user exit. */
  public static final int STATUS_USER_EXIT_DETECTED = 0x13;
  /** Engine status for cancelled algorithms. */
  public static final int STATUS_ALGORITHMS_CANCELLED = 0x15;

  /**
   * Message "what" codes used only inside EventHandler. They are separate from the public action
   * and status codes.
   */
  private static final int VEGAEYE_INIT_DONE = 0;
  private static final int VEGAEYE_DETECTION_START = 1;
  private static final int VEGAEYE_DETECTION_STOP = 2;
  private static final int VEGAEYE_ERROR_DETECTED = 3;
  private static final int VEGAEYE_STATUS_CHANGED = 4;
  private static final int VEGAEYE_SCROLL_CHANGED = 5;

  /**
   * mVEGAEyeState defaults to 0, which equals the INIT state, so start() is accepted even before
   * any init callback arrives.
   */
  private static final int VEGAEYE_ENGINE_STATE_INIT = 0;
  private static final int VEGAEYE_ENGINE_STATE_START = 2;

  private VEGAEyeBridge mVEGAEyeBridge;
  private OnInitDoneListener mOnInitDoneListener;
  private OnDetectionStartListener mOnDetectionStartListener;
  private OnDetectionStopListener mOnDetectionStopListener;
  private OnScrollChangeDetectedListener mOnScrollChangeDetectedListener;
  private OnErrorDetectedListener mOnErrorDetectedListener;
  private OnStatusChangeDetectedListener mOnStatusChangeDetectedListener;

  private Object mLock = new Object();

  private volatile EventHandler mEventHandler;
  private int mVEGAEyeState;

  /**
   * Runs on the dedicated looper thread, so every listener callback and state change from bridge
   * events happens there, not on the caller's thread.
   */
  class EventHandler extends Handler {
    private VEGAEye mVEGAEye;

    public EventHandler(VEGAEye vegaEye, Looper looper) {
      super(looper);
      mVEGAEye = vegaEye;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case VEGAEYE_INIT_DONE:
          // Both init-done and stop return the state to INIT, so start() may be called again
          // afterwards.
          mVEGAEyeState = VEGAEYE_ENGINE_STATE_INIT;
          if (mOnInitDoneListener != null) {
            mOnInitDoneListener.onInitDone(msg.arg1);
          }
          break;
        case VEGAEYE_DETECTION_START:
          mVEGAEyeState = VEGAEYE_ENGINE_STATE_START;
          if (mOnDetectionStartListener != null) {
            mOnDetectionStartListener.onDetectionStart(msg.arg1);
          }
          break;
        case VEGAEYE_DETECTION_STOP:
          mVEGAEyeState = VEGAEYE_ENGINE_STATE_INIT;
          if (mOnDetectionStopListener != null) {
            mOnDetectionStopListener.onDetectionStop(msg.arg1);
          }
          break;
        case VEGAEYE_STATUS_CHANGED:
          if (mOnStatusChangeDetectedListener != null) {
            mOnStatusChangeDetectedListener.onStatusChangeDetected(msg);
          }
          break;
        case VEGAEYE_SCROLL_CHANGED:
          if (mOnScrollChangeDetectedListener != null) {
            mOnScrollChangeDetectedListener.onScrollChangeDetected(msg);
          }
          break;
        case VEGAEYE_ERROR_DETECTED:
          if (mOnErrorDetectedListener != null) {
            mOnErrorDetectedListener.onErrorDetected(msg.arg1);
          }
          break;
      }
    }
  }

  /**
   * The bridge callback is registered before the handler exists. The loop then polls for the
   * handler up to 1000 times at 100 ms, about 100 s. It continues either way, and an interrupted
   * sleep just retries.
   */
  private VEGAEye() {
    mVEGAEyeBridge = new VEGAEyeBridge();
    mVEGAEyeBridge.registerVEGAEyeBridgeCallback(this);
    initializeMessageLooper();

    // Wait for the looper thread to create the event handler
    for (int i = 0; i < 1000; i++) {
      if (mEventHandler != null) {
        break;
      }
      try {
        Thread.sleep(100);
      } catch (Exception e) {
        e.printStackTrace();
        continue;
      }
    }
  }

  /**
   * Get a new instance of the interface
   *
   * @return VEGAEyeInterface
   */
  public static VEGAEyeInterface newInstance() {
    return new VEGAEye();
  }

  private void initializeMessageLooper() {

      // This thread owns the looper and keeps running until release() quits it.
      new Thread() {
        public void run() {
          Looper.prepare();

          setEventHandler(Looper.myLooper());

          // Wakes any thread waiting on mLock. The constructor itself polls mEventHandler instead
          // of waiting.
          synchronized (mLock) {
            mLock.notify();
          }

          Looper.loop();
        }
      }.start();
  }

  /**
   * A null looper clears the handler, so posts after that would fail.
   */
  private void setEventHandler(Looper looper) {
    if (looper != null) {
      mEventHandler = new EventHandler(this, looper);
    } else {
      mEventHandler = null;
    }
  }

  /**
   * Sets callback to be called when initialization is done.
   *
   * @param listener
   */
  @Override
  public void setOnInitDoneListener(OnInitDoneListener listener) {
    mOnInitDoneListener = listener;
  }

  /**
   * Sets callback to be called when detection starts.
   *
   * @param listener
   */
  @Override
  public void setOnDetectionStartListener(OnDetectionStartListener listener) {
    mOnDetectionStartListener = listener;
  }

  /**
   * Starts eye tracking with {@link #ALGORITHM_SMART_STAY}.
   */
  @Override
  public void start() {
    // Defaults to the smart stay algorithm. stop() uses the same default.
    start(ALGORITHM_SMART_STAY);
  }

  /**
   * Starts eye tracking. If the engine is neither in init nor in start state,
   * {@link #ERROR_INVALID_STATE} is reported to the error listener instead.
   *
   * @param type Eye Tracking type
   *             ALGORITHM_SMART_STAY = 0x00
   *             ALGORITHM_SMART_PLAY = 0x01
   *             ALGORITHM_SMART_ROTATION = 0x02
   *             ALGORITHM_SMART_SCROLL = 0x03
   */
  @Override
  public void start(int type) {
    // Start is accepted in INIT or START. The state is set to START at once, before the bridge
    // confirms. Otherwise the error is posted to the handler and reported asynchronously.
    if (mVEGAEyeState == VEGAEYE_ENGINE_STATE_INIT ||
        mVEGAEyeState == VEGAEYE_ENGINE_STATE_START) {
      mVEGAEyeState = VEGAEYE_ENGINE_STATE_START;
      mVEGAEyeBridge.startVEGAEyeEngine(type);
    } else {
      Message msg = mEventHandler.obtainMessage(VEGAEYE_ERROR_DETECTED, ERROR_INVALID_STATE, 0, null);
      mEventHandler.sendMessage(msg);
    }
  }

  /**
   * Initializes the eye tracking engine.
   *
   * @param context Context
   */
  @Override
  public void init(Context context) {
    mVEGAEyeBridge.initVEGAEyeEngine(context);
  }

  /**
   * Initializes the eye tracking engine with the given camera.
   *
   * @param context Context
   * @param cam Camera id
   */
  @Override
  public void init(Context context, int cam) {
    mVEGAEyeBridge.initVEGAEyeEngine(context, cam);
  }

  /**
   * Stops feature of eye tracking.
   */
  @Override
  public void stop() {
    stop(ALGORITHM_SMART_STAY);
  }

  /**
   * Releases the resources.
   */
  @Override
  public void release() {
    // Quitting the looper first means events the bridge reports while or after destroying are no
    // longer delivered to listeners.
    mEventHandler.getLooper().quit();
    mVEGAEyeBridge.destroyVEGAEyeEngine();
  }

  /**
   * Sets parameters for the engine.
   *
   * @param type Parameter type
   * @param value Integer argument for parameter
   */
  @Override
  public void setParameter(int type, int value) {
    mVEGAEyeBridge.setParameter(type, value);
  }

  /**
   * Sets callback to be called when detection stops.
   *
   * @param listener
   */
  @Override
  public void setOnDetectionStopListener(OnDetectionStopListener listener) {
    mOnDetectionStopListener = listener;
  }

  /**
   * Sets callback to be called when error occurs.
   *
   * @param listener
   */
  @Override
  public void setOnErrorDetectedListener(OnErrorDetectedListener listener) {
    mOnErrorDetectedListener = listener;
  }

  /**
   * Sets callback to be called when status changes.
   *
   * @param listener
   */
  @Override
  public void setOnStatusChangeDetectedListener(OnStatusChangeDetectedListener listener) {
    mOnStatusChangeDetectedListener = listener;
  }

  /**
   * Sets callback to be called when scroll action is required.
   *
   * @param listener
   */
  @Override
  public void setOnScrollChangeDetectedListener(OnScrollChangeDetectedListener listener) {
    mOnScrollChangeDetectedListener = listener;
  }

  @Override
  public void handleVEGAEyeBridgeAction(int action) {
    handleVEGAEyeBridgeAction(action, null);
  }

  @Override
  public void handleVEGAEyeBridgeAction(int action, Bundle info) {
    // Only the listed action codes are forwarded. Any other action is dropped silently.
    Message msg;
    switch (action) {
      case ACTION_BACKLIGHT_ON:
      case ACTION_BACKLIGHT_OFF:
      case ACTION_PLAYER_PAUSE:
      case ACTION_PLAYER_PLAY:
      case ACTION_ROTATION:
      case ACTION_NO_ROTATION:
        msg = mEventHandler.obtainMessage(VEGAEYE_STATUS_CHANGED);
        msg.arg1 = action;
        mEventHandler.sendMessage(msg);
        break;

      // The Bundle from the bridge becomes the message data. Through the one-argument overload it
      // is null.
      case ACTION_CHANGE_SCROLL:
        msg = mEventHandler.obtainMessage(VEGAEYE_SCROLL_CHANGED);
        msg.arg1 = action;
        msg.setData(info);
        mEventHandler.sendMessage(msg);
        break;
    }
  }

  @Override
  public void handleVEGAEyeBridgeStatus(int status) {
    Message msg;
    switch (status) {
      case STATUS_START:
        msg = mEventHandler.obtainMessage(VEGAEYE_DETECTION_START);
        msg.arg1 = status;
        mEventHandler.sendMessage(msg);
        break;
      case STATUS_STOP:
        msg = mEventHandler.obtainMessage(VEGAEYE_DETECTION_STOP);
        msg.arg1 = status;
        mEventHandler.sendMessage(msg);
        break;
      case STATUS_INIT_DONE:
        msg = mEventHandler.obtainMessage(VEGAEYE_INIT_DONE);
        msg.arg1 = status;
        mEventHandler.sendMessage(msg);
        break;
      default:
        msg = mEventHandler.obtainMessage(VEGAEYE_STATUS_CHANGED);
        msg.arg1 = status;
        mEventHandler.sendMessage(msg);
        break;
    }
  }

  /**
   * Every bridge error is forwarded unchanged as arg1 to the error listener.
   */
  @Override
  public void handleVEGAEyeBridgeError(int error) {
    Message msg;
    msg = mEventHandler.obtainMessage(VEGAEYE_ERROR_DETECTED);
    msg.arg1 = error;
    mEventHandler.sendMessage(msg);
  }

  /**
   * Registers the preview surface with the engine.
   *
   * @param holder
   * @param width
   * @param height
   */
  @Override
  public void setSurface(SurfaceHolder holder, int width, int height) {
    mVEGAEyeBridge.registerPreview(holder, width, height);
  }

  /**
   * Stops feature of eye tracking.
   */
  @Override
  public void stop(int type) {
    // Does not change mVEGAEyeState. The state returns to INIT only when STATUS_STOP comes back
    // from the bridge.
    mVEGAEyeBridge.stopVEGAEyeEngine(type);
  }
}
