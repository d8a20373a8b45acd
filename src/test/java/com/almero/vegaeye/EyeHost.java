/*
 * Plays the device for the eye tests. The constructor registers camera infos 0 and 1 and three
 * shadow sensors. A frame is delivered only through the camera that ShadowCameraDevice reports as
 * open, and only when the engine has added a callback buffer that has not been used yet. Every
 * delivery then advances the shadow clock. Tilt readings are built from a roll angle. Test
 * listeners put engine events into events as strings, which await and deliverUntil take out. pump
 * keeps running the main looper while it polls a condition against real time, because the engine
 * does some work off the caller's thread.
 */
package com.almero.vegaeye;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.almero.vegaeye.bridge.ShadowCameraDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The host's part for the eye tests: cameras 0 and 1, orientation sensors, frames, the clock. */
public class EyeHost {
    /**
     * The frame size that frame() fills; the luma plane is WIDTH * HEIGHT bytes.
     */
    public static final int WIDTH = 800, HEIGHT = 480;
    /**
     * Luma values for a lit half and a dark half of a frame.
     */
    public static final int BRIGHT = 200, DARK = 10;
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final ShadowSensorManager sensors;

    public EyeHost() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1, so camera 1 is the front
            // camera.
            info.facing = id;
            info.orientation = 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** A YUV 4:2:0 frame whose luma is `left` on the left half and `right` on the right half. */
    public static byte[] frame(int left, int right) {
        // 800 * 480 * 3 / 2 = 576000 bytes: 384000 of luma followed by 192000 of chroma, which
        // stay zero.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            // In each row, bytes 0 to 399 get `left` and bytes 400 to 799 get `right`.
            Arrays.fill(frame, y * WIDTH, y * WIDTH + WIDTH / 2, (byte) left);
            Arrays.fill(frame, y * WIDTH + WIDTH / 2, (y + 1) * WIDTH, (byte) right);
        }
        return frame;
    }

    /**
     * As a camera does, waits for a buffer that the engine added and fills it with the frame; then
     * moves the clock on by stepMillis.
     */
    public void deliver(int cameraId, byte[] frame, long stepMillis) throws InterruptedException {
        // When no buffer is free within 500 ms the frame is dropped, but the clock still advances.
        if (awaitBuffer(cameraId)) {
            // Counts the buffers used on this camera; a buffer is free while more have been added
            // than used.
            used++;
            shadowOf(camera).invokePreviewCallback(frame);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(stepMillis));
    }

    /**
     * The camera last seen open, and how many of its added buffers have been filled; used restarts
     * at 0 when the engine opens a different camera.
     */
    private Camera camera;
    private int used;

    /** Waits up to half a second for a free callback buffer on the open camera. */
    public boolean awaitBuffer(int cameraId) throws InterruptedException {
        return pump(500, () -> {
            Camera open = ShadowCameraDevice.openCamera(cameraId);
            if (open != camera) {
                camera = open;
                used = 0;
            }
            // A null camera means the engine has none open, so no buffer can be free.
            return camera != null && shadowOf(camera).getAddedCallbackBuffers().size() > used;
        });
    }

    /** Runs the main looper's due work until the condition holds, for up to `millis` of real time. */
    public static boolean pump(long millis, BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time, not shadow time. The condition is still tested once after
        // an idle, even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // The short sleep gives the engine's other threads time to move on between checks.
            Thread.sleep(5);
        }
    }

    /** Delivers frames until the event arrives. */
    public void deliverUntil(byte[] frame, long stepMillis, String event) throws InterruptedException {
        // At most 200 frames. remove takes out only the first matching event and leaves the others
        // for later waits.
        for (int i = 0; i < 200; i++) {
            deliver(1, frame, stepMillis);
            if (events.remove(event)) return;
        }
        fail("no " + event + " in " + events);
    }

    /** Waits for the engine to release its camera, as a release does off the caller's thread. */
    public static void awaitCamerasReleased() throws InterruptedException {
        // The result is ignored, so teardown goes on after two seconds even if a camera is still
        // open.
        pump(2000, () -> ShadowCameraDevice.openCamera(0) == null && ShadowCameraDevice.openCamera(1) == null);
    }

    /** Readings for the phone rolled by `degrees` as the engine measures it. */
    public void tilt(int degrees) {
        // For 0 degrees gravity is (0, 0, 9.81); for -20 degrees it is (0, 9.81·sin(-20°) ≈ -3.36,
        // 9.81·cos(-20°) ≈ 9.22). The magnetic field stays fixed, so only gravity changes with the
        // angle.
        double t = Math.toRadians(degrees);
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
        send(Sensor.TYPE_GRAVITY, 0f, (float) (9.81 * Math.sin(t)), (float) (9.81 * Math.cos(t)));
    }

    private void send(int type, float... values) {
        // Takes the first sensor of that type, the one the constructor added.
        Sensor sensor = sensors.getSensorList(type).get(0);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** Waits up to two seconds for the event, dropping the ones before it. */
    public boolean await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        // Each poll waits only for the time left. Events before the match are thrown away, and a
        // null at the deadline ends the loop with false.
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.equals(event)) return true;
        }
        return false;
    }
}
