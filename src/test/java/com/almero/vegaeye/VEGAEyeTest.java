/*
 * Tests VEGAEye against EyeHost. setUp makes a fresh instance whose six listeners write "kind
 * value" strings into host.events. The tests then wait for those strings with await or
 * deliverUntil. Most tests go through startAlgorithm: init, wait for init done, start, wait for
 * start, then feed frames and tilts. tearDown releases the instance and waits for both cameras to
 * close, so the next test finds them free. The last two tests drive the algorithm classes and the
 * broadcast receiver directly, with no engine running.
 */
package com.almero.vegaeye;

import static com.almero.vegaeye.EyeHost.BRIGHT;
import static com.almero.vegaeye.EyeHost.DARK;
import static com.almero.vegaeye.EyeHost.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import com.almero.vegaeye.bridge.ShadowVEGAEyeEngine;
import com.almero.vegaeye.bridge.algorithms.VEGAEyeSmartPlay;
import com.almero.vegaeye.bridge.algorithms.VEGAEyeSmartPlayBroadcastReceiver;
import com.almero.vegaeye.bridge.algorithms.VEGAEyeSmartRotation;
import com.almero.vegaeye.bridge.algorithms.VEGAEyeSmartScroll;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class VEGAEyeTest {
    private EyeHost host;
    private VEGAEyeInterface eye;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws InterruptedException {
        host = new EyeHost();
        eye = VEGAEye.newInstance();
        eye.setOnInitDoneListener(r -> host.events.add("init " + r));
        eye.setOnDetectionStartListener(r -> host.events.add("start " + r));
        eye.setOnDetectionStopListener(r -> host.events.add("stop " + r));
        eye.setOnErrorDetectedListener(r -> host.events.add("error " + r));
        eye.setOnStatusChangeDetectedListener(m -> host.events.add("status " + m.arg1));
        // Scroll events read "scroll <BUNDLE_SCROLL> <BUNDLE_IS_SHAKE>", for example "scroll 1
        // false".
        eye.setOnScrollChangeDetectedListener(m -> host.events.add("scroll " + m.getData().getInt(VEGAEye.BUNDLE_SCROLL)
                + " " + m.getData().getBoolean(VEGAEye.BUNDLE_IS_SHAKE)));
    }

    @After
    public void tearDown() throws InterruptedException {
        eye.release();
        // An open shadow camera left over from one test would make the next test's start find the
        // camera in use.
        EyeHost.awaitCamerasReleased();
    }

    private void startAlgorithm(int algorithm) throws InterruptedException {
        eye.init(app);
        // await throws away events before the match, so an error reported before init done does
        // not fail this step.
        assertTrue(host.await("init " + VEGAEye.STATUS_INIT_DONE));
        eye.start(algorithm);
        assertTrue(host.await("start " + VEGAEye.STATUS_START));
    }

    @Test
    public void detectorThatFailsToStartReportsInitializationFailure() throws InterruptedException {
        // With the engine set to 640x480 instead of the host's 800x480, init is expected to report
        // ERROR_INITIALIZATION_FAILURE.
        ShadowVEGAEyeEngine.setSupportedFrameSize(640, 480);
        try {
            eye.init(app);
            assertTrue(host.await("error " + VEGAEye.ERROR_INITIALIZATION_FAILURE));
        } finally {
            // The reset is in finally so the frame size setting cannot leak into later tests.
            ShadowVEGAEyeEngine.reset();
        }
    }

    @Test
    public void smartStayTurnsBacklightOnForUser() throws InterruptedException {
        startAlgorithm(VEGAEye.ALGORITHM_SMART_STAY);
        // A step of 0 keeps the clock still. The stop that follows the backlight-on event shows
        // that smart stay ends by itself.
        host.deliverUntil(frame(BRIGHT, BRIGHT), 0, "status " + VEGAEye.ACTION_BACKLIGHT_ON);
        assertTrue(host.await("stop " + VEGAEye.STATUS_STOP));
    }

    @Test
    public void smartStayTurnsBacklightOffWhenNobodyIsSeenBeforeDeadline() throws InterruptedException {
        startAlgorithm(VEGAEye.ALGORITHM_SMART_STAY);
        // Dark frames 300 ms apart move the clock toward the deadline; 200 frames allow up to 60 s
        // of shadow time.
        host.deliverUntil(frame(DARK, DARK), 300, "status " + VEGAEye.ACTION_BACKLIGHT_OFF);
    }

    @Test
    public void smartPlayPlaysForUserAndPausesWhenUserLeaves() throws InterruptedException {
        startAlgorithm(VEGAEye.ALGORITHM_SMART_PLAY);
        host.deliverUntil(frame(BRIGHT, BRIGHT), 0, "status " + VEGAEye.ACTION_PLAYER_PLAY);
        assertTrue(host.await("status " + VEGAEye.STATUS_USER_PRESENCE_DETECTED));
        // One eye hidden counts as nobody watching.
        host.deliverUntil(frame(BRIGHT, DARK), 500, "status " + VEGAEye.ACTION_PLAYER_PAUSE);
        assertTrue(host.await("status " + VEGAEye.STATUS_USER_EXIT_DETECTED));
    }

    @Test
    public void smartRotationFollowsUserOrientation() throws InterruptedException {
        startAlgorithm(VEGAEye.ALGORITHM_SMART_ROTATION);
        // Bright frames give ACTION_NO_ROTATION. Starting again is then accepted with a new start
        // event, and dark frames give ACTION_ROTATION.
        host.deliverUntil(frame(BRIGHT, BRIGHT), 10, "status " + VEGAEye.ACTION_NO_ROTATION);
        eye.start(VEGAEye.ALGORITHM_SMART_ROTATION);
        assertTrue(host.await("start " + VEGAEye.STATUS_START));
        host.deliverUntil(frame(DARK, DARK), 10, "status " + VEGAEye.ACTION_ROTATION);
    }

    @Test
    public void smartScrollFollowsTiltAfterSteadyEyes() throws InterruptedException {
        // A level reading is sent both before and after start, so the engine has one on each side
        // of start.
        host.tilt(0);
        startAlgorithm(VEGAEye.ALGORITHM_SMART_SCROLL);
        host.tilt(0);
        // Five bright frames at a step of 0 are the steady eyes; awaitBuffer then only waits for
        // the engine's next buffer and delivers nothing.
        for (int i = 0; i < 5; i++) host.deliver(1, frame(BRIGHT, BRIGHT), 0);
        host.awaitBuffer(1);
        host.tilt(-20);
        // A roll of -20 gives scroll 1, coming back to -5 gives 0, and +20 gives 2.
        assertTrue(host.await("scroll 1 false"));
        // Coming back ends the scroll; steady eyes start the next one.
        host.tilt(-5);
        assertTrue(host.await("scroll 0 false"));
        for (int i = 0; i < 5; i++) host.deliver(1, frame(BRIGHT, BRIGHT), 0);
        host.awaitBuffer(1);
        host.tilt(20);
        assertTrue(host.await("scroll 2 false"));
        eye.stop(VEGAEye.ALGORITHM_SMART_SCROLL);
    }

    @Test
    public void tiltWithinDeadBandDoesNotScroll() throws InterruptedException {
        host.tilt(0);
        startAlgorithm(VEGAEye.ALGORITHM_SMART_SCROLL);
        host.tilt(0);
        for (int i = 0; i < 5; i++) host.deliver(1, frame(BRIGHT, BRIGHT), 0);
        host.awaitBuffer(1);
        // 8 degrees gives no event within 300 ms while 12 gives scroll 2, so the dead band ends
        // between 8 and 12 degrees.
        host.tilt(8);
        assertNull(host.events.poll(300, TimeUnit.MILLISECONDS));
        host.tilt(12);
        assertTrue(host.await("scroll 2 false"));
    }

    @Test
    public void quickRollReportsShakeScrollOnceAfterDebounce() throws InterruptedException {
        startAlgorithm(VEGAEye.ALGORITHM_SMART_STAY);
        // The shake threshold is set to 15 while smart stay runs; scroll events still come.
        eye.setParameter(VEGAEye.PARAM_THRESHOLD, 15);
        host.tilt(5);
        host.tilt(30);
        host.tilt(60);
        // The rolls alone report nothing; the shake appears only after a frame moves the clock 100
        // ms on.
        assertNull(host.events.poll(200, TimeUnit.MILLISECONDS));
        host.deliver(1, frame(DARK, DARK), 100);
        assertTrue(host.await("scroll 2 true"));
        // Once reported, the same shake is not reported again within 300 ms.
        assertNull(host.events.poll(300, TimeUnit.MILLISECONDS));
        // From 170 over the seam to -170 is a rise of 20 degrees.
        eye.setParameter(VEGAEye.PARAM_THRESHOLD, 170);
        // The threshold of 170 keeps the jump to 170 from counting as a shake; 15 applies again
        // for the crossing that follows.
        host.tilt(170);
        eye.setParameter(VEGAEye.PARAM_THRESHOLD, 15);
        host.tilt(-170);
        host.deliver(1, frame(DARK, DARK), 100);
        assertTrue(host.await("scroll 2 true"));
        // The swing back belongs to the same shake; once the roll holds still, a fall counts.
        host.tilt(170);
        host.deliver(1, frame(DARK, DARK), 100);
        assertNull(host.events.poll(300, TimeUnit.MILLISECONDS));
        host.tilt(170);
        // A 600 ms step and a 200 ms pump let the roll hold still before the 20-degree fall to
        // 150. A fall reports 1, where a rise reported 2.
        host.deliver(1, frame(DARK, DARK), 600);
        EyeHost.pump(200, () -> false);
        host.tilt(150);
        host.deliver(1, frame(DARK, DARK), 100);
        assertTrue(host.await("scroll 1 true"));
    }

    @Test
    public void stopReportsDetectionStop() throws InterruptedException {
        startAlgorithm(VEGAEye.ALGORITHM_SMART_SCROLL);
        eye.stop(VEGAEye.ALGORITHM_SMART_SCROLL);
        // A frame is delivered after stop, and the stop event is expected only after it has passed
        // through.
        host.deliver(1, frame(DARK, DARK), 0);
        assertTrue(host.await("stop " + VEGAEye.STATUS_STOP));
    }

    @Test
    public void cameraInUseReportsAlreadyRunning() throws InterruptedException {
        // The test holds camera 1 itself. start() with no algorithm then reports
        // ERROR_CAMERA_ALREADY_RUNNING, and the camera is released so tearDown's wait succeeds.
        Camera other = Camera.open(1);
        eye.init(app);
        assertTrue(host.await("init " + VEGAEye.STATUS_INIT_DONE));
        eye.start();
        assertTrue(host.await("error " + VEGAEye.ERROR_CAMERA_ALREADY_RUNNING));
        other.release();
    }

    @Test
    public void initWithCameraOpensThatCamera() throws InterruptedException {
        // init with camera 0 makes start open camera 0 instead of the front camera.
        eye.init(app, 0);
        assertTrue(host.await("init " + VEGAEye.STATUS_INIT_DONE));
        eye.start();
        assertTrue(host.await("start " + VEGAEye.STATUS_START));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void algorithmsTimeTheirFrames() {
        // With interval 500 and count 3, the calls at 0 and 10 return true and set the next time
        // 10 ms ahead. The third call, at 20, returns false, sets the next time to 20 + 500 = 520
        // and refills the count to 3.
        VEGAEyeSmartPlay play = new VEGAEyeSmartPlay(500, 3);
        assertTrue(play.frameProcessed(0));
        assertEquals(10, play.nextFrameTime);
        assertTrue(play.frameProcessed(10));
        assertFalse(play.frameProcessed(20));
        assertEquals(520, play.nextFrameTime);
        assertEquals(3, play.framesToProcess);

        // With interval 0 and count 4, calls at 0, 1 and 2 return true. The call at 3 returns
        // false and sets the next time to 3 + 0 = 3.
        VEGAEyeSmartScroll scroll = new VEGAEyeSmartScroll(0, 4);
        for (int i = 0; i < 3; i++) assertTrue(scroll.frameProcessed(i));
        assertFalse(scroll.frameProcessed(3));
        assertEquals(3, scroll.nextFrameTime);

        // With 5, four calls return true and the fifth returns false.
        VEGAEyeSmartRotation rotation = new VEGAEyeSmartRotation(5);
        for (int i = 0; i < 4; i++) assertTrue(rotation.frameProcessed(i));
        assertFalse(rotation.frameProcessed(4));
    }

    @Test
    public void smartPlayReceiverMirrorsDisplayRotationWhileRegistered() {
        VEGAEyeSmartPlayBroadcastReceiver receiver = new VEGAEyeSmartPlayBroadcastReceiver(app);
        receiver.register();
        // After register at the default display rotation, mOrientation is 2. Rotation 90 plus a
        // configuration broadcast gives 1, and unRegister sets 15.
        assertEquals(2, receiver.mOrientation);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Delivers the broadcast to the receiver before its value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, receiver.mOrientation);
        receiver.unRegister();
        assertEquals(15, receiver.mOrientation);
    }
}
