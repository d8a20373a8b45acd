package com.almero.vegaeye.bridge;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's camera service, on top of Robolectric's ShadowCamera: as on a device,
 * Camera.open(id) fails with a RuntimeException for an id the host added no CameraInfo for, and
 * for a camera that is already open and not yet released. openCamera(id) gives the host the open
 * camera, to deliver preview frames to.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
  private static final Map<Integer, Camera> openCameras = new HashMap<>();

  public static synchronized Camera openCamera(int cameraId) {
    return openCameras.get(cameraId);
  }

  @Implementation
  protected static synchronized Camera open(int cameraId) {
    Map<Integer, Camera.CameraInfo> cameras = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameras");
    if (!cameras.containsKey(cameraId) || openCameras.containsKey(cameraId)) {
      throw new RuntimeException("Fail to connect to camera service");
    }
    Camera camera = ShadowCamera.open(cameraId);
    openCameras.put(cameraId, camera);
    return camera;
  }

  @Override
  @Implementation
  protected void release() {
    super.release();
    synchronized (ShadowCameraDevice.class) {
      openCameras.values().removeIf(camera -> Shadow.extract(camera) == this);
    }
  }
}
