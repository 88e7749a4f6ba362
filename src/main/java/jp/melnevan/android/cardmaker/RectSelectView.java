/*
 * Lets the user draw freehand in red on a white bitmap the size of the view, where each touch
 * event adds one straight segment from the previous touch point to the current one. The bitmap's
 * canvas is created in onMeasure, so measuring must happen before the first touch.
 */
package jp.melnevan.android.cardmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

public class RectSelectView extends ImageView {
	private final int THICKNESS = 10;
	private PointF mStartPt = new PointF();
	private PointF mEndPt = new PointF();
	private Paint mPaint = new Paint();
	private Bitmap mBmp = null;
	private Canvas mCanvas = null;
	private int mPenColor = Def.color.red;

	public RectSelectView(Context context) {
		super(context);
		mPaint.setColor(mPenColor);
		mPaint.setStrokeWidth(THICKNESS);
		// Round caps let consecutive segments join without visible gaps at their ends.
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		// ビューと同じ大きさの白い描画用Bitmapを用意する
		// Only a new size gets a new one, so a layout pass at the same size keeps what was drawn.
		if (mBmp == null || mBmp.getWidth() != width || mBmp.getHeight() != height) {
			mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBmp);
			mCanvas.drawColor(Color.WHITE);
			setImageBitmap(mBmp);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Starting one pixel up and to the left makes a tap draw a short segment, leaving a
			// dot.
			mStartPt.set(event.getX() - 1, event.getY() - 1);
			DrawLine(event);
			break;
		case MotionEvent.ACTION_MOVE:
			DrawLine(event);
			break;
		case MotionEvent.ACTION_UP:
			DrawLine(event);
			break;
		default:
			// 何もしない
			break;
		}

		return true;
	}

	private void DrawLine(MotionEvent e) {
		mEndPt.set(e.getX(), e.getY());
		mCanvas.drawLine(mStartPt.x, mStartPt.y, mEndPt.x, mEndPt.y, mPaint);
		// The end point becomes the next start; a touch down at (100,100) draws from (99,99), then
		// a move to (110,105) draws from (100,100).
		mStartPt.set(mEndPt);
		invalidate();
	}
}
