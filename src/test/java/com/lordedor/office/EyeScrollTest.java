/*
 * Joins the viewer activity, its eye listener, VEGAEyeService, VEGAEye and the engine, with
 * EyeHost playing camera and sensors. setUp turns eye control on in the secure settings and
 * creates the service. It registers the service's binder for the service component so a bind from
 * the viewer gets it. It also writes a 200-line text file into the app's files. Each test opens
 * the viewer on that file with an ACTION_VIEW intent and waits for camera 1 to open. Frames and
 * tilts then drive the chain. tearDown destroys the service, which releases VEGAEye, and waits for
 * the cameras to close.
 */
package com.lordedor.office;

import static com.almero.vegaeye.EyeHost.BRIGHT;
import static com.almero.vegaeye.EyeHost.DARK;
import static com.almero.vegaeye.EyeHost.frame;
import static com.almero.vegaeye.EyeHost.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.ViewGroup;

import com.almero.vegaeye.EyeHost;
import com.almero.vegaeye.bridge.ShadowCameraDevice;
import com.almero.vegaeyeservice.VEGAEyeService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import kr.co.lordedor.hancomviewer.viewer.R;

/** Viewer, handler, eye service, VEGAEye and engine as the program joins them; the host feeds them. */
@RunWith(RobolectricTestRunner.class)
public class EyeScrollTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EyeHost host;
    private ServiceController<VEGAEyeService> service;
    private Messenger serviceInput;
    private File doc;

    @Before
    public void setUp() throws IOException {
        host = new EyeHost();
        Settings.Secure.putInt(app.getContentResolver(), "eye_control_enable", 1);
        // The service is built without an intent; the bind intent is made only for onBind and for
        // registering the component.
        service = Robolectric.buildService(VEGAEyeService.class).create();
        Intent bind = new Intent().setComponent(
                new ComponentName("com.almero.vegaeyeservice", "com.almero.vegaeyeservice.VEGAEyeService"));
        // serviceInput lets the test itself send commands to the service as an extra client.
        serviceInput = new Messenger(service.get().onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), serviceInput.getBinder());
        doc = new File(app.getFilesDir(), "doc.txt");
        try (FileWriter w = new FileWriter(doc)) {
            // 200 lines make the document long enough for its scroll position to move.
            for (int i = 0; i < 200; i++) w.write("line " + i + "\n");
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        service.destroy();
        EyeHost.awaitCamerasReleased();
    }

    private LordedorViewerActivity openViewer() {
        return Robolectric.buildActivity(LordedorViewerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc))).setup().get();
    }

    private static ViewGroup frameOf(LordedorViewerActivity activity) {
        return activity.findViewById(R.id.lordedor_viewer_frame);
    }

    private void lookSteadily() throws InterruptedException {
        for (int i = 0; i < 5; i++) host.deliver(1, frame(BRIGHT, BRIGHT), 0);
        host.awaitBuffer(1);
    }

    @Test
    public void tiltAfterSteadyEyesScrollsDocumentUntilTiltComesBack() throws InterruptedException {
        host.tilt(0);
        // Child 1 of the frame is the engine view that the viewer appends.
        LordedorOfficeEngineView view = (LordedorOfficeEngineView) frameOf(openViewer()).getChildAt(1);
        // Camera 1 opening shows that the viewer's start went through the service and reached the
        // engine.
        assertTrue(pump(2000, () -> ShadowCameraDevice.openCamera(1) != null));
        host.tilt(0);
        lookSteadily();
        host.tilt(-20);
        // A roll of -20 should move the position past 0.05 within two seconds of real time.
        assertTrue(pump(2000, () -> view.getPosition() > 0.05f));
        host.tilt(-5);
        // After tilting back to -5 there is 300 ms for the stop to arrive. Then the position must
        // stay exactly the same, with delta 0, for another 300 ms.
        pump(300, () -> false);
        float stopped = view.getPosition();
        pump(300, () -> false);
        assertEquals(stopped, view.getPosition(), 0f);
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void presenceShowsArrowsAndExitStopsSmartScroll() throws InterruptedException, RemoteException {
        LordedorViewerActivity activity = openViewer();
        assertTrue(pump(2000, () -> ShadowCameraDevice.openCamera(1) != null));
        // A second client runs smart play on the same service.
        List<Integer> received = new CopyOnWriteArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> received.add(msg.what)));
        // The client registers first, then algorithm 1 is started; a registered client receives
        // every report, including the viewer's.
        send(1, 0, client);
        send(3, 1, null);
        // At most 50 bright frames are fed until the client receives what 18; the frame should
        // then grow to three children.
        for (int i = 0; i < 50 && !received.contains(18); i++) host.deliver(1, frame(BRIGHT, BRIGHT), 0);
        assertTrue(pump(500, () -> frameOf(activity).getChildCount() == 3));

        // Dark frames 500 ms apart are fed until what 19 arrives.
        for (int i = 0; i < 50 && !received.contains(19); i++) host.deliver(1, frame(DARK, DARK), 500);
        pump(200, () -> false);
        // Unregistering and then clearing means nothing sent after this point should reach the
        // client.
        send(2, 0, client);
        received.clear();
        // With smart play stopped too, nothing keeps the camera: smart scroll was stopped by 19.
        send(5, 1, null);
        // Frames keep coming so the engine can get to releasing the camera; at most 10 are sent.
        for (int i = 0; i < 10 && ShadowCameraDevice.openCamera(1) != null; i++) host.deliver(1, frame(DARK, DARK), 500);
        assertTrue(pump(1000, () -> ShadowCameraDevice.openCamera(1) == null));
        pump(200, () -> false);
        // The list stays empty because the client was unregistered before it was cleared.
        assertTrue(received.isEmpty());
    }

    private void send(int what, int arg1, Messenger replyTo) throws RemoteException {
        // arg2 is always 0 here; replyTo matters only for register and unregister.
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = replyTo;
        serviceInput.send(msg);
    }

    @Test
    public void cameraThatWontOpenShowsToast() throws InterruptedException {
        Camera other = Camera.open(1);
        openViewer();
        // The test holds camera 1, so the viewer's start fails and it shows this exact toast text.
        // The camera is released afterwards so teardown can finish.
        assertTrue(pump(2000, () -> "Camera is already running. Please retry!".equals(ShadowToast.getTextOfLatestToast())));
        other.release();
    }
}
