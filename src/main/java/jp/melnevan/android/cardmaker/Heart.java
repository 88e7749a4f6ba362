package jp.melnevan.android.cardmaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class Heart extends View{
	private Path path;
	private Paint paint;
	private Boolean viewflg;
	
	public Heart(Context context) {
		super(context);

		path = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(Color.WHITE);
		paint.setShader(null);
        
		// Dimensions are in pixels and the heart fills 0..width by 0..height. For example, width
		// 280 puts the notch and tip at x=140 and the side points at x=10 and x=270.
		final float dpi = getContext().getResources().getDimension(R.dimen.heart_width);
		final float hpi = getContext().getResources().getDimension(R.dimen.heart_height);
        path.moveTo(dpi / 2, hpi / 5);
        // The left and right curves mirror each other about x = width/2 (5/14 and 9/14, 1/28 and
        // 27/28), so change both together.
        path.cubicTo(5*dpi / 14, 0, 0, hpi / 15, dpi / 28, 2*hpi / 5);
        path.cubicTo(dpi / 14, 2*hpi / 3, 3*dpi / 7, 5*hpi /6, dpi / 2, hpi);
        path.cubicTo(4*dpi / 7, 5*hpi/ 6, 13*dpi / 14, 2*hpi / 3, 27*dpi / 28, 2*hpi / 5);
        path.cubicTo(dpi, hpi / 15, 9*dpi / 14, 0, dpi / 2, hpi / 5);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
	}
	
	public void showCanvas(boolean flg){
		viewflg = flg;
		this.invalidate();
	}
	
}
