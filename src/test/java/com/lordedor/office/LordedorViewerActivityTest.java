/*
 * Runs the viewer app's activities under Robolectric, with b.txt (70 lines) and an empty a.txt in
 * external storage. The folder list must offer both files and send a view intent for the one
 * tapped. LordedorViewerActivity must open the intent's file or finish with a message, install its
 * engine data only when needed, route keys, options and motion-sensor gestures to its
 * LordedorOfficeEngineView, and offer the open file over Beam. The helpers build the viewer from a
 * file, find its engine view and advance the main-looper clock, which delayed work depends on.
 */
package com.lordedor.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import kr.co.lordedor.hancomviewer.viewer.R;

@RunWith(RobolectricTestRunner.class)
public class LordedorViewerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File doc;

    @Before
    public void setUp() throws IOException {
        // Binding to the VEGA eye service always fails here, as it would on a device without that
        // service, so the viewer has to run without it.
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("com.almero.vegaeyeservice", "com.almero.vegaeyeservice.VEGAEyeService"));
        // The list shows a.txt at position 0 and b.txt at position 1, so tapping position 1 opens
        // the 70-line document.
        doc = new File(Environment.getExternalStorageDirectory(), "b.txt");
        try (FileWriter w = new FileWriter(doc)) {
            for (int i = 0; i < 70; i++) w.write("line " + i + "\n");
        }
        new File(Environment.getExternalStorageDirectory(), "a.txt").createNewFile();
    }

    private ActivityController<LordedorViewerActivity> viewer(File file) {
        // setup() takes the viewer through create, start and resume, so the document is open by
        // the time a test reads it.
        return Robolectric.buildActivity(LordedorViewerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
    }

    private static LordedorOfficeEngineView view(LordedorViewerActivity activity) {
        // The engine view is the frame's second child, index 1. The tests depend on that order in
        // the layout.
        return (LordedorOfficeEngineView) ((ViewGroup) activity.findViewById(R.id.lordedor_viewer_frame)).getChildAt(1);
    }

    private static void idle(long millis) {
        // idleFor advances the looper's clock and runs every message that falls due, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void folderListSendsViewIntentForTappedFile() {
        LordedorViewerFolderListActivity list = Robolectric.setupActivity(LordedorViewerFolderListActivity.class);
        ListView listView = list.getListView();
        // Only these two files are in the directory, so the list must show exactly two entries.
        assertEquals(2, listView.getCount());
        assertEquals("a.txt", listView.getItemAtPosition(0));
        shadowOf(listView).performItemClick(1);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.fromFile(doc), sent.getData());
        assertEquals(LordedorViewerActivity.class.getName(),
                sent.resolveActivity(app.getPackageManager()).getClassName());

        // With the activity removed and checkActivities on, startActivity throws
        // ActivityNotFoundException, and the list must catch it and show the toast instead.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, LordedorViewerActivity.class));
        shadowOf(app).checkActivities(true);
        shadowOf(listView).performItemClick(1);
        assertEquals("Activity not found for this file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerOpensDocumentFromIntent() {
        LordedorViewerActivity activity = viewer(doc).get();
        assertEquals(3, view(activity).getNumberOfPages());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingFileEndsViewerWithMessage() {
        // Opening a file that does not exist must finish the activity during setup and say why in
        // a toast.
        LordedorViewerActivity activity = viewer(new File(doc.getParent(), "gone.txt")).get();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.lordedor_viewer_file_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void engineDataIsInstalledOnlyWhenBundledTimestampIsNewer() throws IOException {
        // The viewer installs engine data under the app's data directory in hnc, writing a
        // timestamp file next to it. fonts/readme.txt is one installed file used as a marker.
        File hnc = new File(app.getApplicationInfo().dataDir, "hnc");
        File data = new File(hnc, "fonts/readme.txt");
        File timestamp = new File(hnc, "timestamp");
        // destroy() after setup runs a full viewer lifecycle, so every call to viewer here is one
        // complete launch.
        viewer(doc).destroy();
        assertTrue(data.exists());
        String bundled = new String(Files.readAllBytes(timestamp.toPath())).trim();

        data.delete();
        // The stored timestamp equals the bundled one, so nothing is reinstalled and the deleted
        // file stays missing.
        viewer(doc).destroy();
        assertFalse(data.exists());

        // A stored timestamp one below the bundled value counts as older, so the data is installed
        // again.
        Files.write(timestamp.toPath(), String.valueOf(Long.parseLong(bundled) - 1).getBytes());
        viewer(doc).destroy();
        assertTrue(data.exists());

        data.delete();
        // A timestamp that does not parse as a number must also force an install, and the install
        // then writes the bundled value back.
        Files.write(timestamp.toPath(), "broken".getBytes());
        viewer(doc).destroy();
        assertTrue(data.exists());
        assertEquals(bundled, new String(Files.readAllBytes(timestamp.toPath())).trim());
    }

    @Test
    public void keyReachesViewThroughActivity() {
        LordedorViewerActivity activity = viewer(doc).get();
        // The key goes through the activity's dispatchKeyEvent rather than straight to the view,
        // so this checks the routing between them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        assertTrue(view(activity).getPosition() > 0);
    }

    @Test
    public void optionScreenOpensFromMenuAndCheckedOptionReachesEngine() {
        ActivityController<LordedorViewerActivity> controller = viewer(doc);
        LordedorViewerActivity activity = controller.get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.lordedor_viewer_menu_preference));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The options screen is built from the exact intent the menu sent, so any extras in it
        // reach the screen.
        PreferenceActivity options = (PreferenceActivity) Robolectric.buildActivity(
                HwpViewerPreferenceActivity.class, sent).setup().get();
        // The options screen leaves out the fullscreen option but does offer paragraph marks.
        assertNull(options.findPreference("lordedor_viewer_use_fullscreen"));
        assertNotNull(options.findPreference("lordedor_viewer_show_paragraph_marks"));

        // commit() writes at once, so the value is stored before the activity resumes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("lordedor_viewer_show_paragraph_marks", true).commit();
        // Pausing and resuming the viewer has to read the options again and pass them to the
        // engine.
        controller.pause().resume();
        StringBuilder drawn = new StringBuilder();
        // The canvas subclass collects every string drawn, so the test can check the text without
        // looking at pixels.
        view(activity).draw(new Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text);
            }
        });
        // U+00B6 is the pilcrow, which the shadow engine draws after each line only while the
        // paragraph-mark option is on.
        assertTrue(drawn.toString().contains("\u00b6"));
    }

    /**
     * Writes the three secure settings the viewer reads for motion control, then adds one sensor
     * of type 24, the type the tests send gesture events from.
     */
    private ShadowSensorManager motionSensor(int enable, int video, int focus) {
        Settings.Secure.putInt(app.getContentResolver(), "motion_recognization_enable", enable);
        Settings.Secure.putInt(app.getContentResolver(), "motion_recog_video", video);
        Settings.Secure.putInt(app.getContentResolver(), "motion_recog_focus", focus);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(app.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(24));
        return sensors;
    }

    @Test
    public void motionGesturesPageAndWaveCloses() {
        // Motion on with video feedback and without focus mode, unlike
        // gestureSourceKeyPagesInFocusOnlyMode.
        ShadowSensorManager sensors = motionSensor(1, 1, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of every MediaPlayer the viewer creates, so the test can check at the
        // end that all of them were released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The viewer gets window focus, so its focus handling runs during setup.
        ActivityController<LordedorViewerActivity> controller = viewer(doc).windowFocusChanged(true);
        LordedorViewerActivity activity = controller.get();
        Sensor gesture = sensors.getSensorList(24).get(0);
        // After 600 ms the latest broadcast must be the motion status with motion set to 1.
        idle(600);
        Intent status = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.almero.action.motionstatus", status.getAction());
        assertEquals(1, status.getIntExtra("motion", -1));

        // An event with value 4 must move the document forward. The short idle lets any posted
        // scroll run before the position is read.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gesture, new float[] {4}).build());
        idle(10);
        float afterUp = view(activity).getPosition();
        assertTrue(afterUp > 0);
        // An event with value 5 must move it back, to below the position reached after the
        // previous event.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gesture, new float[] {5}).build());
        idle(10);
        assertTrue(view(activity).getPosition() < afterUp);
        // An event with value 10 must finish the viewer straight away, with no idle needed.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gesture, new float[] {10}).build());
        assertTrue(activity.isFinishing());
        // Every feedback player is released once the viewer is gone.
        controller.pause().stop().destroy();
        assertFalse(players.isEmpty());
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void gestureSourceKeyPagesInFocusOnlyMode() {
        // Motion on, video feedback off and focus mode on.
        motionSensor(1, 0, 1);
        LordedorViewerActivity activity = viewer(doc).get();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        // Source 64 is the only thing that sets this key apart from the plain key in
        // keyReachesViewThroughActivity. The activity must consume it and scroll the document.
        key.setSource(64);
        assertTrue(activity.dispatchKeyEvent(key));
        // The scroll only shows after 150 ms of looper time, so any delayed work runs before the
        // position is read.
        idle(150);
        assertTrue(view(activity).getPosition() > 0);
    }

    @Test
    public void beamOffersOpenDocument() {
        // With NFC hardware reported, the viewer has an NFC adapter and can set up its Beam
        // callback.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        LordedorViewerActivity activity = viewer(doc).get();
        // The viewer's mActivityListener acts as the Beam URI callback. It is called with a null
        // event, so it must not need one, and it must offer the open document's file URI first.
        Uri[] uris = ((NfcAdapter.CreateBeamUrisCallback) activity.mActivityListener).createBeamUris(null);
        assertEquals(Uri.fromFile(doc), uris[0]);
    }
}
