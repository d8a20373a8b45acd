/*
 * Plays an intro hint of up and down arrows that slide and fade over a viewer frame. The
 * constructor precomputes paddings, the arrow's horizontal offset and the fade animations.
 * onStartAnimation attaches an overlay layout to the frame and launches a fade-in plus three
 * staggered fade-outs per direction, each on a new ImageView. onClearAnimation detaches the
 * overlay and drops the bitmaps and lists. The constructor reads the frame's size, so the frame
 * should already be laid out. onStartAnimation must not follow onClearAnimation, which nulls the
 * frame.
 */
package com.lordedor.office;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class IntroVMotionLayout extends RelativeLayout {
	private static final String TAG = "IntroVMotionLayout";

	/**
	 * ARROW_ALPHA matches neither switch branch, so its view gets no bitmap and only the alpha
	 * animation.
	 */
	private static final int ARROW_UP		= 0x01;
	private static final int ARROW_DOWN	= 0x02;
	private static final int ARROW_ALPHA	= 0x03;

	RelativeLayout mMotionLayout = null;
	ViewGroup mViewerFrame = null;
	ImageView mDrawImageView = null;
	ArrayList<ImageView> mAnimationViewList = null;
	ArrayList<AlphaAnimation> mAlphaAniList = null;
	Activity mActivity;

	private int mTopPadding;
	private int mBottomPadding;

	float mRatioDPI;
	int mArrowX;
	int mArrowY;

	AlphaAnimation mAlpha0T100;	

	public IntroVMotionLayout(Activity context, ViewGroup frame) {
		super(context);

		mActivity = context;
		mViewerFrame = frame;

		Resources res = context.getResources();
		DisplayMetrics display = res.getDisplayMetrics();
		// 22 dp and 46 dp in pixels; at density 3 these round to 66 and 138.
		mTopPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, display));
		mBottomPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, display));

		Drawable arrowImage = getResources().getDrawable(getDrawableId("eye_motion_up_arrow"));

		mAnimationViewList = new ArrayList<ImageView>();
		mAlphaAniList = new ArrayList<AlphaAnimation>();		

		mMotionLayout = new RelativeLayout(context);

		LayoutParams layout = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mMotionLayout.setLayoutParams(layout);

		Display dis = context.getWindowManager().getDefaultDisplay();
		// Refills the same metrics object from the window's display, so the density values below
		// come from the display.
		dis.getMetrics(display);

		// 480 dpi gives 3, 240 dpi 1.5 and 120 dpi 0.75.
		mRatioDPI = display.densityDpi/160f;

		// Frame centre in dp: a 1080-pixel-wide frame at density 3 gives 360 / 2 = 180.
		int middleOfViewX = (int)((mViewerFrame.getWidth()/display.density))/2;
		int middleOfViewY = (int)((mViewerFrame.getHeight()/display.density))/2;

		// Arrow width in dp: a 144-pixel drawable at 480 dpi gives 144 / 3 = 48.
		int arrowSize = (int)(arrowImage.getIntrinsicWidth()/mRatioDPI);

		// Back to pixels with the arrow centred: (180 - 24) * 3 = 468.
		mArrowX = (int)(mRatioDPI*(middleOfViewX-arrowSize/2));
		mArrowY = (int)(mRatioDPI*(middleOfViewY-arrowSize/2));	

		mAlpha0T100 = new AlphaAnimation(0.0f, 1.0f);

		// Fade-outs from falling starting opacity; each instance is shared by the up and down
		// arrow of the same stage.
		mAlphaAniList.add(new AlphaAnimation(0.8f, 0.0f));
		mAlphaAniList.add(new AlphaAnimation(0.6f, 0.0f));
		mAlphaAniList.add(new AlphaAnimation(0.4f, 0.0f));
	}


	public void onStartAnimation() {
		// The overlay is attached only once, though each call still adds seven new image views.
		if(mViewerFrame.indexOfChild(mMotionLayout) == -1) {
			mViewerFrame.addView(mMotionLayout);
		}

		// The fade-in lasts 200 ms; fade-outs start at 0, 200 and 400 ms and run 600, 600 and 700
		// ms, so the last one ends at 1100 ms.
		onDrawAnimation(ARROW_ALPHA, 200, mAlpha0T100, 0);
		onDrawAnimation(ARROW_UP, 600, mAlphaAniList.get(0), 0);
		onDrawAnimation(ARROW_UP, 600, mAlphaAniList.get(1), 200);					
		onDrawAnimation(ARROW_UP, 700, mAlphaAniList.get(2), 400);

		onDrawAnimation(ARROW_DOWN, 600, mAlphaAniList.get(0), 0);
		onDrawAnimation(ARROW_DOWN, 600, mAlphaAniList.get(1), 200);					
		onDrawAnimation(ARROW_DOWN, 700, mAlphaAniList.get(2), 400);		
	}

	void onDrawAnimation(int direction, int duration, AlphaAnimation alphaAni, int startTime) {
		AnimationSet aniSet = new AnimationSet(true);
		TranslateAnimation tranAni = null;
		Bitmap bitmap = null;

		mDrawImageView = new ImageView(mActivity);
		Rect adjustedRect = new Rect();
		// The top of the visible window frame offsets both arrows' start and end positions.
		mViewerFrame.getWindowVisibleDisplayFrame(adjustedRect);
		switch(direction) {
		case ARROW_UP:
			bitmap = BitmapFactory.decodeResource(getResources(), getDrawableId("eye_motion_up_arrow"));			
			// The up arrow slides from the top inset plus 22 dp to 0 with x fixed; with top 72 and
			// padding 66 it moves from 138 to 0.
			tranAni = new TranslateAnimation(mArrowX, mArrowX, adjustedRect.top + mTopPadding, 0);
			break;
		case ARROW_DOWN:
			bitmap = BitmapFactory.decodeResource(getResources(), getDrawableId("eye_motion_down_arrow"));
			// With height 2000, top 72 and padding 138, the down arrow moves from 1790 to 1928.
			tranAni = new TranslateAnimation(mArrowX , mArrowX, 
					mViewerFrame.getMeasuredHeight() - adjustedRect.top - mBottomPadding, 
					mViewerFrame.getMeasuredHeight() - adjustedRect.top);
			break;
		}	

		mDrawImageView.setImageBitmap(bitmap);
		mMotionLayout.addView(mDrawImageView);

		// Only up and down get a translation, and the decelerate interpolator slows them toward
		// the end.
		if(direction != ARROW_ALPHA) {
			aniSet.addAnimation(tranAni);
			aniSet.setInterpolator(new DecelerateInterpolator());
		}

		aniSet.setDuration(duration);
		aniSet.setStartOffset(startTime);
		aniSet.addAnimation(alphaAni);

		mDrawImageView.startAnimation(aniSet);		
		// An animating view is still drawn while invisible; this keeps it hidden once the
		// animation ends.
		mDrawImageView.setVisibility(View.INVISIBLE);
		// Kept so onClearAnimation can stop each animation and drop its bitmap.
		mAnimationViewList.add(mDrawImageView);				
	}

	void onClearAnimation() {
		// Makes a second call a no-op, since the first call nulls both fields.
		if (mViewerFrame == null || mMotionLayout == null)
			return;

		if(mViewerFrame.indexOfChild(mMotionLayout) != -1) {
			mViewerFrame.removeView(mMotionLayout);
		}
		mViewerFrame = null;
		mMotionLayout = null;

		// When no view was ever animated, the lists are kept rather than nulled.
		if(!mAnimationViewList.isEmpty()) {
			int listSize = mAnimationViewList.size();
			for(int i=0; i<listSize; i++) {
				mAnimationViewList.get(i).clearAnimation();

				ImageView imgView = mAnimationViewList.get(i);
				imgView.setImageBitmap(null);
			}

			mAnimationViewList.clear();
			mAnimationViewList = null;
			mAlphaAniList.clear();
			mAlphaAniList = null;
		}				
	}

    /**
     * Looks drawables up by name in the app's package; getIdentifier returns 0 when none matches.
     */
    private int getDrawableId(String idString)
    {
        return getResources().getIdentifier(idString, "drawable", getContext().getPackageName());
    }
}
