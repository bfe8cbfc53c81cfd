/*
 * Renders one reader page on a SurfaceView, either as lines of text over a tiled background or as
 * a single chapter image scaled to fit inside the padding. Each page is drawn first into one of
 * two screen-sized off-screen bitmaps, and mFirstContentVisible decides which of the two is shown
 * and which one receives the incoming page. refreshCurrentPage paints the shown bitmap and copies
 * it to the surface. showNext and showPrevious draw the incoming page with refreshNextPage, then
 * post run(), which animates a horizontal slide over 8 frames and swaps the two bitmaps at the
 * end. Content and content type must be set before any refresh.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veltazo.reader.constants.Constants;
import com.pelretor.book.R;

import java.util.List;

public class ReadView extends SurfaceView implements SurfaceHolder.Callback,PageViewInterface, Runnable {

	// 控制动画的帧数
	private static final float FRAME_NUM = 8;

	/**
	 * Direction of the running flip, set by showNext (false) and showPrevious (true) and read by
	 * Draw to pick the slide geometry.
	 */
	private boolean isFilpPrePage = false;

	// 是否显示第一个内容位图
	private boolean mFirstContentVisible = true;

	/**
	 * When true, both refresh methods draw mChapterImage and ignore the text and background, so
	 * mChapterImage must be non-null by then.
	 */
	private boolean isImageChapter = false;

	/**
	 * One string per drawn row, held by reference, so changes made by the caller show up on the
	 * next refresh.
	 */
	private List<String> mContentText;

	/**
	 * The two page buffers are display-sized RGB_565 bitmaps whose roles swap through
	 * mFirstContentVisible, so neither is always the current page.
	 */
	private Bitmap mCurrentContentBitmap;
	private Bitmap mNextContentBitmap;
	/**
	 * Tiled behind text pages; if it is null or recycled, the refresh methods reload it from the
	 * drawable chosen by Constants.Mode.
	 */
	private Bitmap mBackground;
	private Bitmap mChapterImage;

	private Paint mPaint;

	/**
	 * Full display size, not the view size, sets the buffer size, the tiling limit and the blit
	 * destination.
	 */
	private DisplayMetrics dm;

	private Context mContext;

	/**
	 * Also serves as the lock that serialises the static blit against the animation frames.
	 */
	SurfaceHolder mSurfaceHolder = null;

	// 正在绘制的帧
	private int index;
	/**
	 * While true, run() draws nothing and only resets frame; surfaceDestroyed sets it to stop a
	 * flip.
	 */
	private boolean mAnimationStopped = true;

	// 当前动画进行的帧数
	int frame = 1;

	/**
	 * Re-posts run() with zero delay, so each frame is drawn on a later pass of the handler's
	 * looper instead of in a tight loop.
	 */
	private Handler mHandler = null;

	public ReadView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	@Override
	public void setCurPageCanvas(Canvas mCurPageCanvas) {

	}

	public ReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ReadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * Padding is 25 dp left and right, 10 dp top, 20 dp bottom; at density 2 that is 50, 20, 50
	 * and 40 px. If allocating the bitmaps throws, clear() and two GC requests free memory before
	 * a retry; the third attempt has no catch, so a failure there escapes from the constructor.
	 */
	private void init() {
		mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setDither(true);

		dm = mContext.getResources().getDisplayMetrics();
		setPadding((int) (25 * dm.density),
				(int) (10 * dm.density), (int) (25 * dm.density),
				(int) (20 * dm.density));
		try {
			mBackground = BitmapFactory.decodeResource(getResources(),
					R.drawable.bg_reader_kraft);
			mCurrentContentBitmap = Bitmap.createBitmap(dm.widthPixels,
					dm.heightPixels, Config.RGB_565);
			mNextContentBitmap = Bitmap.createBitmap(dm.widthPixels,
					dm.heightPixels, Config.RGB_565);
		} catch (Throwable t) {
			t.printStackTrace();
			clear();
			System.gc();
			System.gc();
			try {
				mBackground = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg_reader_kraft);
				mCurrentContentBitmap = Bitmap.createBitmap(dm.widthPixels,
						dm.heightPixels, Config.RGB_565);
				mNextContentBitmap = Bitmap.createBitmap(dm.widthPixels,
						dm.heightPixels, Config.RGB_565);
			}
			catch(Throwable tt){
				t.printStackTrace();
				clear();
				System.gc();
				System.gc();
				mBackground = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg_reader_kraft);
				mCurrentContentBitmap = Bitmap.createBitmap(dm.widthPixels,
						dm.heightPixels, Config.RGB_565);
				mNextContentBitmap = Bitmap.createBitmap(dm.widthPixels,
						dm.heightPixels, Config.RGB_565);
			}
		}

		// Registering the callback makes surfaceCreated paint the first page once the surface
		// exists.
		mSurfaceHolder = getHolder();
		mHandler = new Handler();

		mSurfaceHolder.addCallback(this);
		setFocusable(true);

	}

	/**
	 * Tiles the background column by column from the top-left until the display is covered; a
	 * 300x400 tile on 1080x1920 gives 4 columns of 5 tiles, and the canvas clips the overhang.
	 */
	private void drawBackground(Canvas canvas) {
		int destBgX = 0;
		int destBgY = 0;
		int srcBgWidth = mBackground.getWidth();
		int srcBgHeight = mBackground.getHeight();
		while (destBgX < dm.widthPixels) {
			while (destBgY < dm.heightPixels) {
				canvas.drawBitmap(mBackground, destBgX, destBgY, mPaint);
				destBgY += srcBgHeight;
			}
			destBgX += srcBgWidth;
			// Restarts each new column at the top.
			destBgY = 0;
		}
	}

	/**
	 * Draws the page into the shown buffer, then copies that buffer to the surface.
	 */
	@Override
	public void refreshCurrentPage() {

		Canvas canvas = new Canvas(getShowView());
		if (isImageChapter) {
			canvas.drawColor(Color.WHITE);

			float originWidth = mChapterImage.getWidth();
			float originHeight = mChapterImage.getHeight();

			// The smaller of the two fit ratios keeps the whole image inside the padding; for
			// 1000x1700 px of free space and a 500x500 image the ratios are 2 and 3.4, so the
			// image is drawn 1000x1000 with left 0 and top 350, then shifted by the padding.
			float calwidth_opt = (dm.widthPixels - getPaddingLeft() - getPaddingRight()) / originWidth;
			float calheight_opt = (dm.heightPixels - getPaddingTop() - getPaddingBottom()) / originHeight;
			float calopt = Math.min(calwidth_opt, calheight_opt);

			float left = (dm.widthPixels - getPaddingLeft() - getPaddingRight() - originWidth * calopt) / 2;
			float top = (dm.heightPixels - getPaddingTop() - getPaddingBottom() - originHeight * calopt) / 2;

			Rect bitmapBounds = new Rect(0, 0, mChapterImage.getWidth(), mChapterImage.getHeight());
			Rect baseLineBounds = new Rect((int) (left + getPaddingLeft()), (int) (top + getPaddingTop()),
					(int) (originWidth * calopt + left + getPaddingLeft()), (int) (top + originHeight * calopt + getPaddingTop()));
			canvas.drawBitmap(mChapterImage, bitmapBounds, baseLineBounds, mPaint);

		} else {

			mPaint.setTextSize(Constants.FONT_SIZE * dm.scaledDensity);
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// The row step is the font height plus half the text size; with size 40 px and descent
			// minus ascent of 47, rows are 67 px apart. The first baseline sits one font height
			// below the top padding.
			float lineStep = fm.descent - fm.ascent + Constants.FONT_SIZE * dm.scaledDensity * 0.5f;
			float lineBaseY = fm.descent - fm.ascent + getPaddingTop();

			// Drawables by mode: 0 kraft, 1 or 4 night, 2 clean, any other value ondine.
			if (mBackground == null || mBackground.isRecycled()) {
				if (Constants.Mode == 0)
					mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_reader_kraft);
				else if (Constants.Mode == 1 || Constants.Mode == 4)
					mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_reader_night);
				else if (Constants.Mode == 2)
					mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_reader_clean);
				else
					mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_reader_ondine);
			}

			drawBackground(canvas);

			// With no text only the background is drawn; rows past the bottom are clipped by the
			// canvas.
			if (mContentText != null) {
				for (int i = 0; i < mContentText.size(); ++i) {
					canvas.drawText(mContentText.get(i), getPaddingLeft(), lineBaseY + i * lineStep, mPaint);
				}
			}

		}

		// Without a valid surface the buffer is still updated, and surfaceCreated repaints it
		// later.
		if (mSurfaceHolder != null) {
			Surface surface = mSurfaceHolder.getSurface();
			if (surface == null || !surface.isValid())
				return;
			synchronized (mSurfaceHolder) {
				canvas = mSurfaceHolder.lockCanvas();
				if (mSurfaceHolder != null && canvas != null) {
					// Buffers and destination are both display-sized, so the copy is one to one.
					Rect src = new Rect(0, 0, getShowView().getWidth(), getShowView().getHeight());
					Rect dest = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
					canvas.drawBitmap(getShowView(), src, dest, mPaint);
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * Same drawing as refreshCurrentPage but into the hidden buffer and without touching the
	 * surface; the flip animation shows it.
	 */
	public void refreshNextPage() {

		Canvas canvas = new Canvas(getAnotherView());
		if (isImageChapter) {
			canvas.drawColor(Color.WHITE);

			float originWidth = mChapterImage.getWidth();
			float originHeight = mChapterImage.getHeight();

			float calwidth_opt = (dm.widthPixels - getPaddingLeft() - getPaddingRight()) / originWidth;
			float calheight_opt = (dm.heightPixels - getPaddingTop() - getPaddingBottom()) / originHeight;
			float calopt = Math.min(calwidth_opt, calheight_opt);

			float left = (dm.widthPixels - getPaddingLeft() - getPaddingRight() - originWidth * calopt) / 2;
			float top = (dm.heightPixels - getPaddingTop() - getPaddingBottom() - originHeight * calopt) / 2;

			Rect bitmapBounds = new Rect(0, 0, mChapterImage.getWidth(), mChapterImage.getHeight());
			Rect baseLineBounds = new Rect((int) (left + getPaddingLeft()), (int) (top + getPaddingTop()),
					(int) (originWidth * calopt + left + getPaddingLeft()), (int) (top + originHeight * calopt + getPaddingTop()));
			canvas.drawBitmap(mChapterImage, bitmapBounds, baseLineBounds, mPaint);

		} else {

			mPaint.setTextSize(Constants.FONT_SIZE * dm.scaledDensity);
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			float lineStep = fm.descent - fm.ascent + Constants.FONT_SIZE * dm.scaledDensity * 0.5f;
			float lineBaseY = fm.descent - fm.ascent + getPaddingTop();

			if (mBackground == null || mBackground.isRecycled()) {
				if (Constants.Mode == 0)
					mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_reader_kraft);
				else if (Constants.Mode == 1 || Constants.Mode == 4)
					mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_reader_night);
				else if (Constants.Mode == 2)
					mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_reader_clean);
				else
					mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.bg_reader_ondine);
			}

			drawBackground(canvas);

			if (mContentText != null) {
				for (int i = 0; i < mContentText.size(); ++i) {
					canvas.drawText(mContentText.get(i), getPaddingLeft(), lineBaseY + i * lineStep, mPaint);
				}
			}

		}

	}

	/**
	 * One call draws one frame with index equal to frame. After frame 8 it stops, resets frame and
	 * flips mFirstContentVisible, so the incoming buffer becomes the shown one; otherwise it posts
	 * itself again. A flip stopped early leaves the old buffer shown.
	 */
	@Override
	public void run() {
		if (mAnimationStopped) {
			frame = 1;
		} else {
			index = frame;
			synchronized (mSurfaceHolder) {
				Draw();
			}
			frame++;
			if (frame == FRAME_NUM + 1) {
				mAnimationStopped = true;
				frame = 1;
				mFirstContentVisible = !mFirstContentVisible;
			} else {
				if(mHandler==null){
					mHandler = new Handler();
				}
				mHandler.postDelayed(this, 0);
			}
		}
		return;
	}

	/**
	 * The incoming page must already be set as content, since it is drawn into the hidden buffer
	 * before the first frame is posted.
	 */
	@Override
	public void showNext() {
		isFilpPrePage = false;
		mAnimationStopped = false;
		refreshNextPage();
		if(mHandler==null){
			mHandler = new Handler();
		}
		mHandler.postDelayed(this, 0);
	}

	@Override
	public void showPrevious() {
		isFilpPrePage = true;
		mAnimationStopped = false;
		refreshNextPage();
		if(mHandler==null){
			mHandler = new Handler();
		}
		mHandler.postDelayed(this, 0);
	}

	/**
	 * Forward, the current page slides left while the incoming page stays in place and shows from
	 * the right: with width 1080 at index 2, incoming columns 810 to 1080 stay put and current
	 * columns 270 to 1080 are drawn at 0 to 810. Backward, the current page stays in place while
	 * the incoming page's right edge slides in from the left, so at index 2 its columns 810 to
	 * 1080 are drawn at 0 to 270. At index 8 only the incoming page covers the screen.
	 */
	private void Draw() {
		if (mSurfaceHolder != null) {
			Canvas c = mSurfaceHolder.lockCanvas();
			if (mSurfaceHolder != null && c != null) {
				Rect src;
				Rect dest;
				if (isFilpPrePage) {
					src = new Rect((int) (getShowView().getWidth() / FRAME_NUM * index), 0, getShowView().getWidth(), getShowView().getHeight());
					dest = new Rect((int) (dm.widthPixels / FRAME_NUM * index), 0, dm.widthPixels, dm.heightPixels);
					c.drawBitmap(getShowView(), src, dest, mPaint);
					src = new Rect((int) (getAnotherView().getWidth() * (FRAME_NUM - index) / FRAME_NUM), 0,
							getAnotherView().getWidth(), getAnotherView().getHeight());
					dest = new Rect(0, 0, (int) (dm.widthPixels / FRAME_NUM * index), dm.heightPixels);
					c.drawBitmap(getAnotherView(), src, dest, mPaint);
				} else {
					src = new Rect((int) (getAnotherView().getWidth() / FRAME_NUM * (FRAME_NUM - index)), 0,
							getAnotherView().getWidth(), getAnotherView().getHeight());
					dest = new Rect((int) (dm.widthPixels / FRAME_NUM * (FRAME_NUM - index)), 0, dm.widthPixels, dm.heightPixels);
					c.drawBitmap(getAnotherView(), src, dest, mPaint);
					src = new Rect((int) (getShowView().getWidth() * index / FRAME_NUM), 0, getShowView().getWidth(),
							getShowView().getHeight());
					dest = new Rect(0, 0, (int) (dm.widthPixels / FRAME_NUM * (FRAME_NUM - index)), dm.heightPixels);
					c.drawBitmap(getShowView(), src, dest, mPaint);
				}
				mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}

	/**
	 * Only stores the list; nothing is redrawn until a refresh or flip.
	 */
	@Override
	public void setTextContent(List<String> paragraphList) {
		mContentText = paragraphList;
	}

	/**
	 * clear() recycles this bitmap, so it must be set again before another image page is drawn.
	 */
	public void setImageContent(Bitmap bitmap) {
		mChapterImage = bitmap;
	}

	/**
	 * mPaint is shared by both refresh methods, so the new colour also holds for later pages; the
	 * current page is redrawn at once.
	 */
	@Override
	public void setTextColor(int color) {
		mPaint.setColor(color);
		refreshCurrentPage();
	}

	/**
	 * The new background is decoded before the old one is recycled, and the old one is kept if
	 * decoding returned the same object.
	 */
	@Override
	public void setBackground(int resid) {
		Bitmap temp = mBackground;
		mBackground = BitmapFactory.decodeResource(getResources(), resid);
		if (temp != null && temp != mBackground) {
			temp.recycle();
		}
		refreshCurrentPage();
	}

	@Override
	public void setContentType(boolean isImage) {
		isImageChapter = isImage;
	}

	/**
	 * True means mCurrentContentBitmap is on screen. A buffer that clear() nulled or recycled is
	 * recreated here at display size.
	 */
	private Bitmap getShowView() {
		if (mFirstContentVisible) {
			if (mCurrentContentBitmap == null || mCurrentContentBitmap.isRecycled()) {
				mCurrentContentBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Config.RGB_565);
			}
			return mCurrentContentBitmap;
		} else {
			if (mNextContentBitmap == null || mNextContentBitmap.isRecycled()) {
				mNextContentBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Config.RGB_565);
			}
			return mNextContentBitmap;
		}
	}

	/**
	 * Always returns the opposite buffer to getShowView, the one refreshNextPage fills.
	 */
	private Bitmap getAnotherView() {
		if (mFirstContentVisible) {
			if (mNextContentBitmap == null || mNextContentBitmap.isRecycled()) {
				mNextContentBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Config.RGB_565);
			}
			return mNextContentBitmap;
		} else {
			if (mCurrentContentBitmap == null || mCurrentContentBitmap.isRecycled()) {
				mCurrentContentBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Config.RGB_565);
			}
			return mCurrentContentBitmap;
		}
	}

	/**
	 * Runs again whenever the surface is recreated, so the shown buffer is copied back to the
	 * screen.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		refreshCurrentPage();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mAnimationStopped = true;
	}

	/**
	 * Recycles and drops all four bitmaps. The buffers and the background come back on the next
	 * refresh, but the chapter image does not.
	 */
	@Override
	public void clear() {
		if (mChapterImage != null && !mChapterImage.isRecycled()) {
			mChapterImage.recycle();
			mChapterImage = null;
		}
		if (mCurrentContentBitmap != null && !mCurrentContentBitmap.isRecycled()) {
			mCurrentContentBitmap.recycle();
			mCurrentContentBitmap = null;
		}
		if (mNextContentBitmap != null && !mNextContentBitmap.isRecycled()) {
			mNextContentBitmap.recycle();
			mNextContentBitmap = null;
		}
		if (mBackground != null && !mBackground.isRecycled()) {
			mBackground.recycle();
			mBackground = null;
		}
		System.gc();
	}

	@Override
	public void setPageBackColor(int background) {
	}
}
