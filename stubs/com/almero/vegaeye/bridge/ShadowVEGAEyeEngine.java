package com.almero.vegaeye.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native face and eye detector (libVEGAEyeAPI-jni), which can't be had here: a
 * Robolectric shadow of VEGAEyeEngine that implements its five natives.
 *
 * nativeInit gives a handle for a frame size the detector supports (at most 1280 x 720 unless
 * setSupportedFrameSize says otherwise) and 0 for any other. A frame is YUV 4:2:0, its first
 * width x height bytes the luma plane. The rule: a user is in view when the plane's mean luma is
 * at least USER_LUMA; both eyes are visible when the left and the right half each reach it; the
 * user is upright in an orientation when, with a user in view, the half of the frame on that side
 * reaches it (FACE_ORIENTATION_LANDSCAPE top, REVERSE_LANDSCAPE bottom, PORTRAIT left,
 * REVERSE_PORTRAIT right). A handle that is not live sees nobody.
 */
@Implements(value = VEGAEyeEngine.class, isInAndroidSdk = false)
public class ShadowVEGAEyeEngine {
  static final int USER_LUMA = 64;
  private static int maxWidth = 1280;
  private static int maxHeight = 720;
  private static int nextHandle = 1;
  private static final Map<Integer, int[]> frameSizes = new HashMap<>();

  /** The largest frame the detector handles; a larger one fails nativeInit. */
  public static void setSupportedFrameSize(int width, int height) {
    maxWidth = width;
    maxHeight = height;
  }

  /** Back to the default supported size; Robolectric runs no resetter of a custom shadow. */
  public static void reset() {
    setSupportedFrameSize(1280, 720);
  }

  @Implementation
  protected static void __staticInitializer__() {
    // The real class loads the native library here.
  }

  @Implementation
  protected int nativeInit(int frameWidth, int frameHeight, int cameraOrientation) {
    if (frameWidth <= 0 || frameHeight <= 0 || frameWidth > maxWidth || frameHeight > maxHeight) {
      return 0;
    }
    synchronized (frameSizes) {
      frameSizes.put(nextHandle, new int[] {frameWidth, frameHeight});
      return nextHandle++;
    }
  }

  @Implementation
  protected int nativeRelease(int instance) {
    synchronized (frameSizes) {
      return frameSizes.remove(instance) == null ? -1 : 0;
    }
  }

  @Implementation
  protected int nativeCheckUserPresence(byte[] data, int firstFrame, int instance) {
    int[] size = size(instance, data);
    return size != null && meanLuma(data, size, 0, 0, size[0], size[1]) >= USER_LUMA ? 1 : 0;
  }

  @Implementation
  protected int nativeCheckUserPresenceBothEyesVisible(byte[] data, int firstFrame, int instance) {
    int[] size = size(instance, data);
    if (size == null) {
      return 0;
    }
    int w = size[0], h = size[1];
    return meanLuma(data, size, 0, 0, w / 2, h) >= USER_LUMA
        && meanLuma(data, size, w / 2, 0, w, h) >= USER_LUMA ? 1 : 0;
  }

  @Implementation
  protected int nativeCheckUserPresenceInOrientation(byte[] data, int orientation, int instance) {
    if (nativeCheckUserPresence(data, 0, instance) == 0) {
      return 0;
    }
    int[] size = size(instance, data);
    int w = size[0], h = size[1];
    int[][] halves = {{0, 0, w, h / 2}, {0, h / 2, w, h}, {0, 0, w / 2, h}, {w / 2, 0, w, h}};
    if (orientation < 0 || orientation >= halves.length) {
      return 0;
    }
    int[] r = halves[orientation];
    return meanLuma(data, size, r[0], r[1], r[2], r[3]) >= USER_LUMA ? 1 : 0;
  }

  /** The frame size of a live handle, or null when the handle or the frame doesn't fit. */
  private static int[] size(int instance, byte[] data) {
    int[] size;
    synchronized (frameSizes) {
      size = frameSizes.get(instance);
    }
    return size == null || data == null || data.length < size[0] * size[1] ? null : size;
  }

  /** Mean luma over the rectangle [left, right) x [top, bottom) of the Y plane. */
  private static int meanLuma(byte[] data, int[] size, int left, int top, int right, int bottom) {
    long sum = 0;
    for (int y = top; y < bottom; y++) {
      for (int x = left; x < right; x++) {
        sum += data[y * size[0] + x] & 0xff;
      }
    }
    return (int) (sum / Math.max(1, (long) (right - left) * (bottom - top)));
  }
}
