/*
 * Paints a red filled heart on a white background, sized by two dimension resources, as one path
 * of four cubic Bézier curves; showCanvas stores a flag and asks for a redraw.
 */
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
        
		final float width = getContext().getResources().getDimension(R.dimen.heart_width);
		final float height = getContext().getResources().getDimension(R.dimen.heart_height);
        // The outline starts at the notch, centred and a fifth of the height down, runs through
        // the left lobe to the point at the bottom centre, then back up the right lobe; with a
        // width of 280 the sides reach x 10 and 270.
        path.moveTo(width / 2, height / 5);
        path.cubicTo(5*width / 14, 0, 0, height / 15, width / 28, 2*height / 5);
        path.cubicTo(width / 14, 2*height / 3, 3*width / 7, 5*height /6, width / 2, height);
        path.cubicTo(4*width / 7, 5*height/ 6, 13*width / 14, 2*height / 3, 27*width / 28, 2*height / 5);
        path.cubicTo(width, height / 15, 9*width / 14, 0, width / 2, height / 5);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
	}
	
	public void showCanvas(boolean flg){
		viewflg = flg;
		this.invalidate();
	}
	
}
