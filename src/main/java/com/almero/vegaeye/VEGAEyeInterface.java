/*
 * Contract for driving the eye-tracking engine: register listeners and a preview surface, call
 * init, then start or stop an algorithm, and release when done. Engine results come back
 * asynchronously through the listeners, not as return values.
 */
package com.almero.vegaeye;

import android.content.Context;
import android.view.SurfaceHolder;

public interface VEGAEyeInterface {

  public void setOnInitDoneListener(OnInitDoneListener listener);

  public void setOnDetectionStartListener(OnDetectionStartListener listener);

  public void start();

  /**
   * The algorithm is one of VEGAEye's ALGORITHM_ constants; the no-argument start and stop use
   * smart stay.
   */
  public void start(int algorithm);

  public void init(Context context);

  public void init(Context context, int cam);

  public void stop();

  public void release();

  public void setParameter(int param, int value);

  public void setOnDetectionStopListener(OnDetectionStopListener listener);

  public void setOnErrorDetectedListener(OnErrorDetectedListener listener);

  public void setOnStatusChangeDetectedListener(OnStatusChangeDetectedListener listener);

  public void setOnScrollChangeDetectedListener(OnScrollChangeDetectedListener listener);

  public void setSurface(SurfaceHolder holder, int width, int height);

  public void stop(int algorithm);

}
