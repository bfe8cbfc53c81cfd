package com.veltazo.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.veltazo.reader.constants.Constants;
import com.pelretor.book.R;

import java.util.List;

/**
 * Page-turn renderer for the curl page mode. It keeps two screen-sized pages: drawCur renders the
 * text into the page on show, drawNext into the page the turn goes to. calculateCornerXY picks
 * the side the turn starts from (the left half turns back) and arms the turn; the finger then
 * folds the page over a vertical line, showing the page's back in the page-back colour. Every
 * release finishes the turn (the reader has already moved its text on), after which the turned-to
 * page is the one on show. Text is laid out as in ReadView: padding 25/10/25/20 dp, line step =
 * font height + half the text size.
 */
public class CurlView extends View implements PageViewInterface {

	private static final long TURN_DURATION = 400;

	private final DisplayMetrics dm;
	private final Paint textPaint;
	private final Paint backPaint = new Paint();
	private final Paint shadowPaint = new Paint();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Bitmap curBitmap;
	private Bitmap nextBitmap;
	private Drawable background;
	private List<String> content;
	private boolean isImageChapter;
	private int pageBackColor = Color.rgb(0xe8, 0xe0, 0xd0);

	private boolean turnBack;
	private boolean armed;
	private boolean dragging;
	private boolean animating;
	private float downX;
	/** How far the turn has got, 0 (not begun) to 1 (the new page fully shown). */
	private float progress;
	private float animFrom;
	private long animStart;

	private boolean firstPage;
	private boolean netWorkError;
	private boolean volumeKeyTurn;

	private final Runnable animStep = new Runnable() {
		@Override
		public void run() {
			if (!animating) {
				return;
			}
			float f = (SystemClock.uptimeMillis() - animStart) / (float) TURN_DURATION;
			if (f >= 1) {
				finishTurn();
			} else {
				progress = animFrom + (1 - animFrom) * f;
				invalidate();
				handler.postDelayed(this, 16);
			}
		}
	};

	public CurlView(Context context) {
		super(context);
		dm = context.getResources().getDisplayMetrics();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		setPadding((int) (25 * dm.density), (int) (10 * dm.density),
				(int) (25 * dm.density), (int) (20 * dm.density));
	}

	/** Renders the current text into the page on show. */
	public void drawCur() {
		curBitmap = renderPage(curBitmap);
		invalidate();
	}

	/** Renders the current text into the page the turn reveals. */
	public void drawNext() {
		nextBitmap = renderPage(nextBitmap);
	}

	/** Ends a running turn at once, as if it had finished. */
	public void abortAnimation() {
		if (animating) {
			finishTurn();
		}
	}

	/** A press in the left half turns back, one in the right half forward; y is not used. */
	public void calculateCornerXY(float x, float y) {
		turnBack = x <= viewWidth() / 2f;
		downX = x;
		progress = 0;
		armed = true;
		dragging = false;
		netWorkError = false;
	}

	/** True when the turn goes back (it started on the left). */
	public boolean dragToRight() {
		return turnBack;
	}

	public void setFirstPage(boolean firstPage) {
		this.firstPage = firstPage;
	}

	public void setNetWorkError(boolean netWorkError) {
		this.netWorkError = netWorkError;
	}

	/** The next armed turn runs to its end by itself, without following the finger. */
	public void setVolumeKeyTurnPageAction(boolean volumeKey) {
		volumeKeyTurn = volumeKey;
	}

	/**
	 * Follows the finger once calculateCornerXY has armed a turn (the first DOWN or MOVE starts
	 * it); UP or CANCEL finishes it. A turn blocked by setFirstPage or setNetWorkError does not
	 * start.
	 */
	public boolean doTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				if (!armed || firstPage || netWorkError) {
					return false;
				}
				armed = false;
				if (volumeKeyTurn) {
					volumeKeyTurn = false;
					startTurnAnimation();
					return true;
				}
				dragging = true;
			}
			float moved = turnBack ? event.getX() - downX : downX - event.getX();
			progress = Math.max(0, Math.min(1, moved / viewWidth()));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			armed = false;
			volumeKeyTurn = false;
			if (dragging) {
				dragging = false;
				startTurnAnimation();
				return true;
			}
			return false;
		}
		return false;
	}

	private void startTurnAnimation() {
		animating = true;
		animFrom = progress;
		animStart = SystemClock.uptimeMillis();
		handler.removeCallbacks(animStep);
		handler.post(animStep);
	}

	/** The turned-to page becomes the page on show. */
	private void finishTurn() {
		animating = false;
		dragging = false;
		handler.removeCallbacks(animStep);
		progress = 0;
		Bitmap shown = nextBitmap;
		nextBitmap = curBitmap;
		curBitmap = shown;
		invalidate();
	}

	private int viewWidth() {
		return getWidth() > 0 ? getWidth() : dm.widthPixels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (curBitmap == null || curBitmap.isRecycled()) {
			curBitmap = renderPage(curBitmap);
		}
		canvas.save();
		canvas.scale(getWidth() / (float) curBitmap.getWidth(),
				getHeight() / (float) curBitmap.getHeight());
		if ((dragging || animating) && nextBitmap != null && !nextBitmap.isRecycled()) {
			// The page being folded lies on top: the current one going forward, the previous
			// one (in nextBitmap) coming back over the current one.
			Bitmap top = turnBack ? nextBitmap : curBitmap;
			Bitmap under = turnBack ? curBitmap : nextBitmap;
			float folded = turnBack ? 1 - progress : progress;
			drawFold(canvas, top, under, folded);
		} else {
			canvas.drawBitmap(curBitmap, 0, 0, null);
		}
		canvas.restore();
	}

	/**
	 * The top page's right edge has been dragged left by 2 * folded * w; it folds over the
	 * vertical line halfway, so the page shows left of the fold, its back lies between the edge
	 * and the fold, and the page under shows right of the fold.
	 */
	private void drawFold(Canvas canvas, Bitmap top, Bitmap under, float folded) {
		int w = top.getWidth();
		int h = top.getHeight();
		float fold = w * (1 - folded);
		float edge = Math.max(0, w - 2 * w * folded);
		canvas.drawBitmap(under, 0, 0, null);
		canvas.save();
		canvas.clipRect(0, 0, fold, h);
		canvas.drawBitmap(top, 0, 0, null);
		canvas.restore();
		// The back is drawn slightly see-through, so the folded page shows faintly under it.
		backPaint.setColor(pageBackColor);
		backPaint.setAlpha(0xdd);
		canvas.drawRect(edge, 0, fold, h, backPaint);
		float shadow = 20 * dm.density;
		shadowPaint.setShader(new LinearGradient(fold, 0, fold + shadow, 0, 0x66000000, 0,
				Shader.TileMode.CLAMP));
		canvas.drawRect(fold, 0, fold + shadow, h, shadowPaint);
	}

	/** Draws the background and the text lines (or a white page for an image chapter). */
	private Bitmap renderPage(Bitmap page) {
		if (page == null || page.isRecycled()) {
			page = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Config.RGB_565);
		}
		Canvas canvas = new Canvas(page);
		if (isImageChapter) {
			canvas.drawColor(Color.WHITE);
			return page;
		}
		if (background == null) {
			background = getResources().getDrawable(defaultBackground());
		}
		background.setBounds(0, 0, page.getWidth(), page.getHeight());
		background.draw(canvas);
		float textSize = Constants.FONT_SIZE * dm.scaledDensity;
		textPaint.setTextSize(textSize);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float lineStep = fm.descent - fm.ascent + textSize * 0.5f;
		float baseLine = fm.descent - fm.ascent + getPaddingTop();
		if (content != null) {
			for (int i = 0; i < content.size(); i++) {
				canvas.drawText(content.get(i), getPaddingLeft(), baseLine + i * lineStep, textPaint);
			}
		}
		return page;
	}

	/** The reading theme's background, as ReadView picks it from Constants.Mode. */
	private int defaultBackground() {
		if (Constants.Mode == 0) {
			return R.drawable.bg_reader_kraft;
		} else if (Constants.Mode == 1 || Constants.Mode == 4) {
			return R.drawable.bg_reader_night;
		} else if (Constants.Mode == 2) {
			return R.drawable.bg_reader_clean;
		}
		return R.drawable.bg_reader_ondine;
	}

	/** The turn is drawn by the touch that started it; this only redraws. */
	@Override
	public void showNext() {
		invalidate();
	}

	@Override
	public void showPrevious() {
		invalidate();
	}

	@Override
	public void setTextContent(List<String> currentPageTxt) {
		content = currentPageTxt;
	}

	@Override
	public void setContentType(boolean isImage) {
		isImageChapter = isImage;
	}

	@Override
	public void setTextColor(int color) {
		textPaint.setColor(color);
		refreshCurrentPage();
	}

	@Override
	public void setBackground(int resId) {
		background = getResources().getDrawable(resId);
		refreshCurrentPage();
	}

	@Override
	public void setPageBackColor(int color) {
		pageBackColor = color;
	}

	@Override
	public void refreshCurrentPage() {
		drawCur();
	}

	/** Pages are drawn into the view's own bitmaps, so a given canvas is not used. */
	@Override
	public void setCurPageCanvas(Canvas currentPageCanvas) {
	}

	@Override
	public void clear() {
		animating = false;
		dragging = false;
		handler.removeCallbacks(animStep);
		if (curBitmap != null && !curBitmap.isRecycled()) {
			curBitmap.recycle();
		}
		if (nextBitmap != null && !nextBitmap.isRecycled()) {
			nextBitmap.recycle();
		}
		curBitmap = null;
		nextBitmap = null;
		background = null;
	}
}
