/*
 * Records finger strokes as smoothed quadratic paths, showing the live stroke outlined and the
 * finished one filled. Finished strokes are committed to an offscreen bitmap, so each frame
 * redraws only that bitmap plus the current path. Touch down, move and up must arrive in that
 * order, since move and up extend the path created on down. Undo rebuilds the bitmap from the
 * remaining strokes, and redo draws one stroke back. getFinalBitmap turns every shown stroke
 * opaque white, which gives a mask for cutting out the image beneath.
 */
package jp.melnevan.android.cardmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * A transparent surface drawn above the background image. Each finished touch becomes a closed,
 * filled Path. mUndoStack holds the shown strokes in the order they were drawn, mPathColors the
 * pen colour each was drawn in, and mLastDrawBitmap holds them rendered.
 */
public class DrawSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private Paint mPaint;
	private Path mPath;

	private Deque<Path> mUndoStack = new ArrayDeque<Path>();
	private Deque<Path> mRedoStack = new ArrayDeque<Path>();
	/**
	 * Keyed by the Path objects themselves. Entries stay after undo, so redo can restore a
	 * stroke's colour.
	 */
	private Map<Path, Integer> mPathColors = new HashMap<Path, Integer>();

	private float mLastTouchX;
	private float mLastTouchY;

	/**
	 * Draws onto mLastDrawBitmap. Both are created once and then cleared rather than reallocated.
	 */
	private Canvas mLastDrawCanvas;
	private Bitmap mLastDrawBitmap;

	private SurfaceHolder mHolder;

	private ImageView mColorImageView;

	/**
	 * False until the first move after a touch down; that first move only records its point.
	 */
	private boolean mFirstMovedFlg;


	public DrawSurfaceView(Context context) {
		super(context);
		init();
	}

	public DrawSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	    mHolder = getHolder();
	    // Placed above the window and made translucent so the ImageView behind shows through
	    // unpainted areas.
	    setZOrderOnTop(true);
	    mHolder.setFormat(PixelFormat.TRANSLUCENT);
	    mHolder.addCallback(this);

		mPaint = new Paint();
		// Initial pen: 80% opaque white (alpha 204 of 255), 5 pixels wide, with round caps.
		mPaint.setColor(Color.argb(204, 255, 255, 255));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(5);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Allocates the committed bitmap at the view's size at creation. It is only created while
		// null, so a later size change does not reallocate it.
		clearLastDrawBitmap();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void clearLastDrawBitmap() {

		if (mLastDrawBitmap == null) {
			mLastDrawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		}
		if (mLastDrawCanvas == null) {
			mLastDrawCanvas = new Canvas(mLastDrawBitmap);
		}
		mLastDrawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 指定したバッファをクリア
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(event.getX(), event.getY());
			break;
		}
		// Returning true keeps the gesture's later MOVE and UP events coming to this view.
		return true;
	}

	private void onTouchDown(float x, float y) {
		mPath = new Path();
		mPath.moveTo(x, y);
		mLastTouchX = x;
		mLastTouchY = y;
		mFirstMovedFlg = false;
	}

	private void onTouchMove(float x, float y) {

		if (!mFirstMovedFlg) {
			mFirstMovedFlg = true;
			mLastTouchX = x;
			mLastTouchY = y;
			return;
		}

		// The previous point becomes the control point and the midpoint becomes the end point,
		// which smooths the curve; e.g. last (0,0) and new (10,20) give quadTo(0,0, 5,10).
		final float middlePointX = (mLastTouchX + x) / 2;
        final float middlePointY = (mLastTouchY + y) / 2;

        mPath.quadTo(mLastTouchX, mLastTouchY, middlePointX, middlePointY);
		drawLine(mPath);
		mLastTouchX = x;
		mLastTouchY = y;
	}

	private void onTouchUp(float x, float y) {
        // The last segment runs to the lift point itself. The stroke is then closed and filled,
        // committed with the FILL_AND_STROKE style that drawEndLine leaves on the paint, and any
        // redo history is dropped.
        mPath.quadTo(mLastTouchX, mLastTouchY, x, y);
		drawEndLine(mPath);
		mLastDrawCanvas.drawPath(mPath, mPaint);
		mPathColors.put(mPath, mPaint.getColor());
		mUndoStack.addLast(mPath);
		mRedoStack.clear();
	}

	private void drawLine(Path path) {
		// Surface contents are not relied on between frames: the surface is cleared and the
		// committed bitmap repainted before the live path is drawn.
		final Canvas canvas = mHolder.lockCanvas();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(mLastDrawBitmap, 0, 0, null);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, mPaint);
		mHolder.unlockCanvasAndPost(canvas);
		invalidate();
	}

	private void drawEndLine(Path path) {
		final Canvas canvas = mHolder.lockCanvas();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(mLastDrawBitmap, 0, 0, null);
		mPath.close();
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawPath(path, mPaint);
		mHolder.unlockCanvasAndPost(canvas);
		invalidate();
	}

	public void undo() {
		if (!mUndoStack.isEmpty()) {
			Path lastUndoPath = mUndoStack.removeLast();
			mRedoStack.addLast(lastUndoPath);
			final Canvas canvas = mHolder.lockCanvas();
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			// Rebuilds the committed bitmap by replaying the remaining paths, each in the color it
			// was drawn in, with the current pen style. The pen color is put back afterwards.
			int penColor = mPaint.getColor();
			clearLastDrawBitmap();
			for (Path path : mUndoStack) {
				mPaint.setColor(mPathColors.get(path));
				canvas.drawPath(path, mPaint);
				mLastDrawCanvas.drawPath(path, mPaint);
			}
			mPaint.setColor(penColor);
			mHolder.unlockCanvasAndPost(canvas);
		}
	}

	public void redo() {
		if (!mRedoStack.isEmpty()) {
			Path lastRedoPath = mRedoStack.removeLast();
			mUndoStack.addLast(lastRedoPath);
			// The path is drawn in its own color, and the pen color is put back afterwards.
			int penColor = mPaint.getColor();
			mPaint.setColor(mPathColors.get(lastRedoPath));
			// drawEndLine shows the stroke filled on screen and leaves the paint in
			// FILL_AND_STROKE for the commit below.
			drawEndLine(lastRedoPath);
			mLastDrawCanvas.drawPath(lastRedoPath, mPaint);
			mPaint.setColor(penColor);
		}
	}

	public void reset() {
		Log.i("PATH", "Before: mUndoStack.size: " + String.valueOf(mUndoStack.size()) + ", mRedoStack.size:" + String.valueOf(mRedoStack.size()));
		// Both histories are dropped, so nothing cleared here can be restored.
		mUndoStack.clear();
		mRedoStack.clear();
		Log.i("PATH", "After : mUndoStack.size: " + String.valueOf(mUndoStack.size()) + ", mRedoStack.size:" + String.valueOf(mRedoStack.size()));
		clearLastDrawBitmap();

		final Canvas canvas = mHolder.lockCanvas();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		mHolder.unlockCanvasAndPost(canvas);
	}

	public void setpencolor(int color) {
		mPaint.setColor(color);
	}

	public Bitmap getBitmap() {
		// Returns the committed bitmap itself, so later strokes, undo and reset change what the
		// caller holds.
		return mLastDrawBitmap;
	}

	public Bitmap getFinalBitmap() {
		// Undone paths are dropped; every path on the screen is moved to redo and then replayed
		// in opaque white, which becomes its color. The two reversals restore the original order.
		// The pen stays opaque white afterwards.
		mPaint.setColor(Color.argb(255, 255, 255, 255));
		mRedoStack.clear();
		while(!mUndoStack.isEmpty()){
			Path lastUndoPath = mUndoStack.removeLast();
			mPathColors.put(lastUndoPath, mPaint.getColor());
			mRedoStack.addLast(lastUndoPath);
		}
		// Each redo also draws on the surface, so afterwards the screen shows every stroke in
		// white.
		while(!mRedoStack.isEmpty()){
			redo();
		}

		return mLastDrawBitmap;
	}
}
