package com.lordedor.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LordedorOfficeEngineViewTest {
    /**
     * TemporaryFolder makes a new directory before each test and deletes it afterwards, so every
     * test starts from the same file.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private String path;

    @Before
    public void setUp() throws IOException {
        // setup() takes the activity through create, start and resume, so it can take a content
        // view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = folder.newFile("doc.txt");
        try (FileWriter w = new FileWriter(file)) {
            for (int i = 0; i < 70; i++) w.write("line " + i + (i == 45 ? " needle" : "") + "\n");
        }
        path = file.getPath();
    }

    /**
     * Attaches the view as the whole content and runs pending main-looper work, so the view is
     * measured and laid out before the test reads from it.
     */
    private LordedorOfficeEngineView show(LordedorOfficeEngineView view) {
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private LordedorOfficeEngineView opened() {
        LordedorOfficeEngineView view = new LordedorOfficeEngineView(activity);
        // Opening before the view is attached is deliberate; the view must keep the document until
        // layout.
        assertEquals(LordedorOfficeEngine.E_NO_ERROR, view.open(path, ""));
        return show(view);
    }

    @Test
    public void openShowsPageCount() {
        // The shadow engine splits the text at each newline, which gives 71 lines counting the
        // empty one after the last newline. At 30 lines to a page that is 3 pages.
        assertEquals(3, opened().getNumberOfPages());
    }

    @Test
    public void keysMovePositionAndCallListeners() {
        LordedorOfficeEngineView view = opened();
        // A one-element array lets the lambda count calls, since a lambda can't assign a local
        // variable.
        int[] calls = {0};
        view.setOnPositionChangeListener(v -> calls[0]++);
        // Only PAGE_DOWN gets a real event. The other keys pass null, so the view must handle them
        // from the key code alone.
        view.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        float afterPage = view.getPosition();
        assertTrue(afterPage > 0);
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertTrue(view.getPosition() > afterPage);
        view.onKeyDown(KeyEvent.KEYCODE_MOVE_END, null);
        // END and HOME must land exactly on the ends of the 0 to 1 range, so the tolerance is
        // zero.
        assertEquals(1f, view.getPosition(), 0f);
        view.onKeyDown(KeyEvent.KEYCODE_MOVE_HOME, null);
        assertEquals(0f, view.getPosition(), 0f);
        // Each of the four keys moved the position, and each move gave exactly one listener call.
        assertEquals(4, calls[0]);
    }

    @Test
    public void zoomKeysStepThroughPresets() {
        LordedorOfficeEngineView view = opened();
        view.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, null);
        // One ZOOM_IN step from the opening scale of 1 goes to 1.25.
        assertEquals(1.25f, view.getScale(), 0.001f);
        // Six ZOOM_OUT steps from 1.25 must end at 0.25. If the presets need fewer steps, the
        // extra presses have to leave the scale at the lowest preset.
        for (int i = 0; i < 6; i++) view.onKeyDown(KeyEvent.KEYCODE_ZOOM_OUT, null);
        assertEquals(0.25f, view.getScale(), 0.001f);
    }

    @Test
    public void touchTrackballAndDoubleTapReachEngine() {
        LordedorOfficeEngineView view = opened();
        long t = SystemClock.uptimeMillis();
        // Dragging from y 300 to y 100 moves the finger up, which should scroll the content
        // forward and raise the position.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        float afterTouch = view.getPosition();
        assertTrue(afterTouch > 0);
        // Trackball coordinates are relative, so a y of 0.5 is a move downwards rather than a
        // point on the screen.
        view.onTrackballEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, 0, 0.5f, 0));
        float afterTrackball = view.getPosition();
        assertTrue(afterTrackball > afterTouch);

        // A fling goes on after the finger lifts, one step a frame, with no redraw pending before.
        shadowOf(view).clearWasInvalidated();
        // The UP comes 10 ms after the last MOVE and 100 px further up, so the finger is still
        // moving when it lifts and the view should start a fling.
        view.onTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, 100, 0, 0));
        // The decor view is drawn on an off-screen canvas so that the view's per-frame drawing,
        // and so each fling step, actually runs.
        Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // The loop runs at most five 16 ms frames. It stops as soon as a frame leaves no new
        // invalidate, which means the fling has stopped asking for frames.
        for (int i = 0; i < 5 && shadowOf(view).wasInvalidated(); i++) {
            shadowOf(view).clearWasInvalidated();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(screen);
        }
        assertTrue(view.getPosition() > afterTrackball);

        // Above scale 1 a double tap zooms the engine back to 1 at once.
        view.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, null);
        // Taking a new time makes the taps that follow a new gesture, separate from the earlier
        // drag.
        t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 50, 0));
        // The second tap lands 100 ms after the first at the same point, inside the double-tap
        // window, so the two taps count as one double tap.
        view.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(1f, view.getScale(), 0.001f);
    }

    @Test
    public void findMarksAndBringsMatchIntoView() {
        LordedorOfficeEngineView view = opened();
        assertTrue(view.find("NEEDLE", false, false));
        assertEquals(1, view.getCurrentPage());
        // With matchCase on, NEEDLE never matches, so the search returns false.
        assertFalse(view.find("NEEDLE", false, true));
        assertTrue(view.findCancel());
    }

    @Test
    public void setCurrentPageBeforeLayoutIsAppliedAtLayout() {
        LordedorOfficeEngineView view = new LordedorOfficeEngineView(activity);
        view.open(path, "");
        // Before layout the view has no size to scroll in. The call must still succeed, and the
        // page is applied once show lays the view out.
        assertEquals(0, view.setCurrentPage(2));
        show(view);
        assertEquals(2, view.getCurrentPage());
    }

    @Test
    public void saveThumbnailWritesImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 600 x 800 page fitted into a 300 x 300 box is scaled by 300 / 800 = 0.375, which gives
        // 225 x 300.
        assertTrue(opened().saveThumbnail(out, 300, 300));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size of the encoded image, without decoding its
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size(), options);
        assertEquals(225, options.outWidth);
        assertEquals(300, options.outHeight);
    }

    @Test
    public void restoredEngineKeepsDocument() {
        LordedorOfficeEngineView first = opened();
        // After keepEngine the first view hands its engine over. The second view must be able to
        // report the document without opening it again.
        LordedorOfficeEngine engine = first.keepEngine();
        LordedorOfficeEngineView second = new LordedorOfficeEngineView(activity);
        second.restoreEngine(engine);
        assertEquals(3, second.getNumberOfPages());
        // The first view no longer reaches the engine.
        assertEquals(0, first.open(path, ""));
        assertFalse(first.find("line", false, false));
        assertFalse(first.findCancel());
        assertEquals(0f, first.getPosition(), 0f);
    }

    @Test
    public void missingFileIsNotFound() {
        LordedorOfficeEngineView view = new LordedorOfficeEngineView(activity);
        // A failed open leaves no document loaded, so the page count is 0 rather than a count from
        // an earlier file.
        assertEquals(LordedorOfficeEngine.E_FILE_NOT_FOUND, view.open(path + ".missing", ""));
        assertEquals(0, view.getNumberOfPages());
    }
}
