/*
 * Android view that owns one engine and turns layout size, drawing, touch, key, trackball and
 * gesture input into engine calls, followed by redraws. Scroll offset, scale, position and page
 * live in the engine, and the view reads them back for scroll bars, fling bounds and zoom steps. A
 * position or page set before the first layout is stored and applied in onLayout. Scrolls,
 * Home/End and setScale notify the registered position listeners. keepEngine and restoreEngine let
 * an open engine be moved between view instances, and a double-tap zoom-in plays an animation
 * first and zooms the engine when it ends.
 */
package com.lordedor.office;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Scroller;

import java.io.OutputStream;
import java.util.Vector;

public class LordedorOfficeEngineView extends View {
    private final String TAG = "LordedorOfficeEngineView";
    /**
     * Null after destroy or keepEngine; most methods check for that, but the scroll-bar callbacks,
     * computeScroll while a fling runs, doFling, getScale and getCurrentPage call it directly, so
     * they need an engine.
     */
    private LordedorOfficeEngine mEngine = null;
    /**
     * Cached by a successful open or by restoreEngine and reset by close, so getNumberOfPages
     * makes no native call.
     */
    private int mNumberOfPages = 0;
    private Scroller mScroller;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Set only by a double-tap zoom-in; run and cleared in onAnimationEnd.
     */
    private DelayedZoomAction mDelayedZoomAction = null;
    private OnSingleTapListener mOnSingleTapListener = null;

    // Position/page requested before the first layout, applied in onLayout
    private boolean mIsSizeUninitialized;
    /**
     * -1 means nothing was requested; in onLayout a page request wins over a position request.
     */
    private float mInitialPosition;
    private int mInitialPage;
    
    /**
     * Created on the first registration; null means no listeners.
     */
    private Vector<OnPositionChangeListener> mPositionChangeListener;

    public LordedorOfficeEngineView(Context context) {
        super(context, null, android.R.attr.scrollViewStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 the view draws on a software layer, so onDraw hands the engine a
            // software canvas.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mIsSizeUninitialized = true;
        mInitialPosition = -1.0f;
        mInitialPage = -1;

        mScroller = new Scroller(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleDetectorListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mEngine = new LordedorOfficeEngine();

        // Focus is needed for onKeyDown to receive key events.
        setFocusable(true);

        mPositionChangeListener = null;

        this.setHorizontalScrollBarEnabled(true);
        this.setVerticalScrollBarEnabled(true);
    }

    public void destroy() {
        if (mEngine != null) {
            mEngine.destroy();
            mEngine = null;
        }
    }

    public int open(String filename, String password) {
        if (mEngine == null)
        {
            return 0;
        }
        
        int res = mEngine.open(filename, password); 
        if (res == LordedorOfficeEngine.E_NO_ERROR) {
            // The page count is refreshed only on success, so a failed open leaves the previous
            // value.
            mNumberOfPages = mEngine.getNumberOfPages();
        }
        
        return res;
    }
    
    public void close() {
        if (mEngine != null) {
            mEngine.close();
        }
        // Reset even when there is no engine.
        mNumberOfPages = 0;
    }
    
    public LordedorOfficeEngine keepEngine() {
        // Hands the engine over without destroying it, and this view then skips the calls that
        // check for an engine; restoreEngine on a view gives it back.
        LordedorOfficeEngine engine = mEngine;
        mEngine = null;
        return engine;
    }
    
    public void restoreEngine(LordedorOfficeEngine engine) {
        mEngine = engine;
        if (mEngine != null) {
            // Only the page count is refreshed; mIsSizeUninitialized keeps its value.
            mNumberOfPages = mEngine.getNumberOfPages();
        }
    }
    
    public void setOption(int option, int value) {
        if(mEngine != null)
            mEngine.setOption(option, value);        
    }

    public float getPosition() {
        return (mEngine == null) ? 0 : mEngine.getPosition();
    }

    public void setPosition(float position) {
        // Before the first layout only the last requested value is kept; afterwards it is applied
        // at once and the view redrawn, with no listener call.
        if (mIsSizeUninitialized)
        {
            mInitialPosition = position;
        }
        else if (mEngine != null)
        {
            mEngine.setPosition(position);
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mEngine != null)
        {
            // The engine's viewport always matches the view size, e.g. left 0 and right 1080 give
            // a width of 1080.
            mEngine.setGeometry(0, 0, right - left, bottom - top);
           
            if (mIsSizeUninitialized)
            {
                // The stored request is applied once, on the first layout that has an engine.
                if (mInitialPage >= 0) {
                    mEngine.setCurrentPage(mInitialPage);
                } else if (mInitialPosition >= 0) {
                    mEngine.setPosition(mInitialPosition);
                }
            
                mIsSizeUninitialized = false;
            }                
            else
            {
                // On later layouts, such as a resize, a position above 1 is pulled back to 1, the
                // value End uses.
                float position = mEngine.getPosition();
                if (position > 1) {
                    mEngine.setPosition(1);
                }
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if(mEngine != null) {
            // Draws the whole view area on every pass.
            mEngine.draw(canvas, 0, 0, getWidth(), getHeight());
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        
    }

    @Override
    protected void onDetachedFromWindow() {        
    
    }

    @Override
    public void computeScroll() {
        // While a fling runs, the engine moves by the gap between the scroller's point and its own
        // offset: scroller at y=500 and engine at 420 give doScroll(0, 80), whose redraw calls
        // computeScroll again until the fling ends.
        boolean animationIsRunning = mScroller.computeScrollOffset();
        if (animationIsRunning) {
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();

            int scrollX = mEngine.getScrollX();
            int scrollY = mEngine.getScrollY();
            
            int dx = x - scrollX;
            int dy = y - scrollY;

            doScroll(dx, dy);
        }
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // Fading edges are turned off at both ends.
        return 0;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 0;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Scroll-bar offsets and ranges come from the engine, not from the View's own scroll
        // values.
        return mEngine.getScrollX();
    }
    
    @Override
    protected int computeHorizontalScrollRange() {
        return mEngine.getScrollWidth();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mEngine.getScrollY();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mEngine.getScrollHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the gesture detector, but only events with two or more pointers go
        // to the scale detector, so pinches are seen only during multi-touch.
        mGestureDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            mScaleDetector.onTouchEvent(event);
        }
        // Returning true keeps the following events of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        int viewHeight = getHeight();
        int viewWidth = getWidth();

        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            // Page keys scroll by 90% of the height (900 px for a 1000 px view), vertical arrows
            // by 10%, or by 10 px when called with a null event.
            doScroll(0, (int) (-viewHeight * 0.9f));
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            doScroll(0, (int) (viewHeight * 0.9f));
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (event != null) {
                doScroll(0, (int) (-viewHeight * 0.1f));
            } else {
                doScroll(0, -10);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event != null) {
                doScroll(0, (int) (viewHeight * 0.1f));
            } else {
                doScroll(0, 10);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
           // Horizontal arrows scroll by 10% of the width.
           doScroll((int) (-viewWidth * 0.1f), 0);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
           doScroll((int) (viewWidth * 0.1f), 0);
        } 
        else if( keyCode == KeyEvent.KEYCODE_MOVE_HOME )
        {
            // Unlike doScroll, setPosition wakes no scroll bars and calls no listeners, so both
            // are done here.
            setPosition(0f);
            boolean invalidated = awakenScrollBars();

            if( !invalidated )
                invalidate();
            
            callPositionChangeListener(); 
        }
        else if( keyCode == KeyEvent.KEYCODE_MOVE_END )
        {
            setPosition(1f);
            boolean invalidated = awakenScrollBars();

            if( !invalidated )
                invalidate();
            
            callPositionChangeListener(); 
        }
        else if( keyCode == KeyEvent.KEYCODE_ZOOM_IN )
        {
            // Steps up to the next level among 0.5, 0.75, 1, 1.25, 1.5, 1.75 and 2; e.g. 0.8
            // becomes 1.0, and at 2 or above nothing happens.
            float scale = mEngine.getScale();

            if( scale < 0.5f )
                setScale( 0.5f );
            else if( scale < 0.75f )
                setScale( 0.75f );
            else if( scale < 1.f )
                setScale( 1.0f );
            else if( scale < 1.25f )
                setScale( 1.25f );
            else if( scale < 1.5f )
                setScale( 1.5f );
            else if( scale < 1.75f )
                setScale( 1.75f );
            else if( scale < 2.f )
                setScale( 2.0f );
        }
        else if( keyCode == KeyEvent.KEYCODE_ZOOM_OUT )
        {
            float scale = mEngine.getScale();

            // Steps down to the next lower level, the lowest being 0.25; e.g. 1.3 becomes 1.25,
            // and at 0.25 or below nothing happens.
            if( scale > 1.75f )
                setScale( 1.75f ); 
            else if( scale > 1.5f )
                setScale( 1.5f );
            else if( scale > 1.25f )
                setScale( 1.25f );
            else if( scale > 1.f )
                setScale( 1.0f );
            else if( scale > 0.75f )
                setScale( 0.75f );
            else if( scale > 0.5f )
                setScale( 0.5f );
            else if( scale > 0.25f )
                setScale( 0.25f );
        } else if (event != null) {
            // Other keys reach the superclass only with a real event; with a null event the method
            // returns true.
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Trackball moves are small relative values, scaled by 100 into pixels: 0.05 becomes 5
            // px.
            float dx = event.getX() * 100.0f;
            float dy = event.getY() * 100.0f;
            
            doScroll((int) dx, (int) dy);
        }

        return true;
    }    
    
    public void doFling(float velocityX, float velocityY) {
        int startX = mEngine.getScrollX();
        int startY = mEngine.getScrollY();
        int minX = 0;
        int minY = 0;
        int maxX = mEngine.getScrollWidth();
        int maxY = mEngine.getScrollHeight();

        // Velocities are negated so content moves with the finger, and the fling is bounded to 0
        // through the engine's scroll width and height.
        mScroller.fling(startX, startY,
                        (int) -velocityX, (int) -velocityY,
                        minX, maxX, minY, maxY);
        // The redraw runs computeScroll, which steps the fling and redraws again until it ends.
        invalidate();
    }
    
    public void doScroll(int dx, int dy) {
        if (mEngine != null) {
            mEngine.scroll(dx, dy);

            // awakenScrollBars invalidates the view itself when it shows the bars, so invalidate
            // is called only when it did not.
            boolean invalidated = awakenScrollBars();
            if (!invalidated) {
                invalidate();
            }

            callPositionChangeListener();
        }
    }
    
    public void doZoom(float factor, float px, float py) {
        if (mEngine != null)
        {
            // Never redraws; callers invalidate afterwards.
            mEngine.zoom(factor, (int) px, (int) py);
        }
    }

    public void setScale(float scale) {
        if(mEngine != null) {
            float currentScale = mEngine.getScale();
            // Turns the target scale into a relative factor for the engine: from 0.8 to 1.0 the
            // factor is 1.25, with the pivot at the top-left corner.
            float factor = scale / currentScale;
    
            doZoom(factor, 0f, 0f);
            invalidate();
    
            callPositionChangeListener();
        }
    }
    
    public float getScale() {
        return mEngine.getScale();
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        // The deferred zoom runs once after the double-tap animation and is then cleared.
        if (mDelayedZoomAction != null) {
            mDelayedZoomAction.doAction();
            mDelayedZoomAction = null;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (!mScroller.isFinished()) {
                // A touch down stops any running fling.
                mScroller.abortAnimation();
            }
            
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            doFling(velocityX, velocityY);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {            
            // The detector reports distances as old minus new position, which doScroll takes as
            // deltas directly.
            doScroll((int) distanceX, (int) distanceY);
            return false;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A listener's return value becomes the result, and no listener gives false.
            return ((mOnSingleTapListener == null) ? false : mOnSingleTapListener.onSingleTab(e));
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mEngine == null) {
                return false;
            }
            
            float factor;
            float scale = mEngine.getScale();

            int px = Math.round(e.getX());
            int py = Math.round(e.getY());

            // Above 1 the engine is zoomed back to 1 at once while the view animates from the old
            // scale down to 1: scale 2 gives factor 0.5 and an animation from 2 to 1.
            if (scale > 1) {
                factor = 1f / scale;
                ScaleAnimation animation = new ScaleAnimation(1 / factor, 1, 1 / factor, 1, px, py);
                animation.setDuration(400);
                startAnimation(animation);    
                doZoom(factor, px, py);
            } else if (scale < 1) {
                factor = 1f / scale;
                ScaleAnimation animation = new ScaleAnimation(1, factor, 1, factor, px, py);
                animation.setDuration(400);
                startAnimation(animation);
                mDelayedZoomAction = new DelayedZoomAction(factor, px, py);
            } else {
                // At exactly 1 it zooms to 2, again after the animation.
                factor = 2f / scale;
                ScaleAnimation animation = new ScaleAnimation(1, factor, 1, factor, px, py);
                animation.setDuration(400);
                startAnimation(animation);
                mDelayedZoomAction = new DelayedZoomAction(factor, px, py);
            }
            return true;
        }
    }

    private class ScaleDetectorListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on reporting the pinch.
            return true;
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();

            float px = detector.getFocusX();
            float py = detector.getFocusY();

            doZoom(factor, px, py);
            invalidate();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous event, so each call adds to the engine's
            // current scale.
            float factor = detector.getScaleFactor();

            float px = detector.getFocusX();
            float py = detector.getFocusY();

            doZoom(factor, px, py);
            invalidate();
            return true;
        }
    }

    /**
     * Holds the zoom arguments from onDoubleTap until the animation ends.
     */
    private class DelayedZoomAction {
        float mFactor;
        float mPivotX;
        float mPivotY;

        public DelayedZoomAction(float factor, float px, float py) {
            mFactor = factor;
            mPivotX = px;
            mPivotY = py;
        }

        public void doAction() {
            doZoom(mFactor, mPivotX, mPivotY);
            invalidate();
        }
    }

    public interface OnSingleTapListener {
        /**
         * Called with the confirmed single tap; its result becomes the gesture listener's result.
         */
        boolean onSingleTab(MotionEvent e);
    }

    public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener) {
        mOnSingleTapListener = onSingleTapListener;
    }

    public interface OnPositionChangeListener {
        void onPositionChanged(LordedorOfficeEngineView view);
    }

    public void setOnPositionChangeListener(OnPositionChangeListener onPositionChangeListener) {
        // Listeners are added, not replaced, and there is no removal, so registering twice calls a
        // listener twice.
        if (mPositionChangeListener == null) {
            mPositionChangeListener = new Vector<OnPositionChangeListener>();
        }

        mPositionChangeListener.add(onPositionChangeListener);
    }

    private void callPositionChangeListener() {
        if (mPositionChangeListener == null) {
            return;
        }
        // Listeners are called in the order they were registered.
        int n = mPositionChangeListener.size();
        for (int i=0;i<n;++i) {
            OnPositionChangeListener l = mPositionChangeListener.get(i);
            l.onPositionChanged(this);
        }
    }
    
    public int getCurrentPage() {
        return mEngine.getCurrentPage();
    }

    public int setCurrentPage(int page) {
        int result = 0;

        // Before the first layout the page is stored and 0 returned; afterwards the engine's
        // result is returned and the view redrawn.
        if (mIsSizeUninitialized) {
            mInitialPage = page;
        } else {
            result = mEngine.setCurrentPage(page);
            invalidate();
        }

        return result;
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public boolean saveThumbnail(OutputStream os, int maxWidth, int maxHeight) {
        int drawWidth, drawHeight;
        boolean ret = false;

        if (mEngine != null) {
            // The first page is scaled to fit inside maxWidth by maxHeight with its aspect ratio
            // kept: a 600x800 page with a 200x200 limit gets min(0.333, 0.25) = 0.25, giving
            // 150x200.
            drawWidth = mEngine.getPageWidth(0);
            drawHeight = mEngine.getPageHeight(0);

            float scaleX = (float)maxWidth / drawWidth;
            float scaleY = (float)maxHeight / drawHeight;
            
            float scale = Math.min(scaleX, scaleY);

            drawWidth = (int)(drawWidth * scale);
            drawHeight = (int)(drawHeight * scale);

            Bitmap bitmap = Bitmap.createBitmap(drawWidth, drawHeight,
                                                Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bitmap);

            // RGB_565 has no alpha channel, so the bitmap is filled white before the page is drawn
            // on it.
            canvas.drawColor(0xFFFFFFFF);
            mEngine.drawPreviewPage(canvas, 0, 0, 0, drawWidth, drawHeight);
            // PNG is lossless, so the quality value 85 has no effect; the bitmap is recycled once
            // it has been written.
            ret = bitmap.compress(Bitmap.CompressFormat.PNG, 85, os);
            bitmap.recycle();
        }
        
        return ret;
    }
    
    public boolean find(String query, boolean backward, boolean matchCase) {
        boolean result = false;
        if (mEngine != null) {
            result = mEngine.find(query, backward, matchCase);
        }

        return result;
    }
    
    public boolean findCancel() {
        boolean ret = false;
        if(mEngine != null) {
            ret = mEngine.findCancel();
            // The view is redrawn after cancelling a search.
            invalidate();
        }

        return ret;
    }

    public boolean onRearTouchEvent(Object rearEvent) {
        // Rear events go only to the gesture detector, never to the scale detector; the other rear
        // handlers consume their events and do nothing.
        MotionEvent event = (MotionEvent) rearEvent;
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public boolean onRearFlingLeft(Object rearE1, Object rearE2, Object rearVelocity) {
        return true;
    }

    public boolean onRearFlingRight(Object rearE1, Object rearE2, Object rearVelocity) {
        return true;
    }

    public boolean onRearFlingUp(Object rearE1, Object rearE2, Object rearVelocity) {
        return true;
    }

    public boolean onRearFlingDown(Object rearE1, Object rearE2, Object rearVelocity) {
        return true;
    }

    public boolean onRearTouchDown(Object rearEvent) {
        return true;
    }

    public boolean onRearTouchUp(Object rearEvent) {
        return true;
    }

    public boolean onRearDoubleTap(Object rearEvent) {
        return true;
    }

    public boolean onRearScratchEvent(Object rearEvent1, Object rearEvent2) {
        return true;
    }

    public void onRearLongPress(Object rearEvent) {
    }

    public void onRearLongPressWithGyroscope(Object rearEvent) {
    }
}
