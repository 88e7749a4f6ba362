package jp.melnevan.android.cardmaker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyTextView extends View{

	/**
	 * The context must be an Activity whose application is a Globals, or construction throws a
	 * ClassCastException.
	 */
	Activity activity = (Activity)this.getContext();
	Globals globals = ((Globals)activity.getApplication());
		
	Paint paint = new Paint();
	
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// A fully transparent colour drawn in the default source-over mode leaves the canvas
		// unchanged.
		canvas.drawColor(Color.argb(0, 0, 0, 0));
		
		paint.setColor(Color.GREEN);
		// The line sits 15 pixels below the name's baseline at 1400.
		canvas.drawLine(-220, 1415, 463, 1415, paint);
		
		Paint mPaint = new Paint();
		mPaint.setARGB(255, 0, 0, 0);
		mPaint.setTextSize(60.0f);
		
		String message = new String(globals.GetMessage());
		RelativeLayout layout = new RelativeLayout(getContext());
		layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		TextView mt = new TextView(getContext());
		mt.setTextSize(25.0f);
		mt.setVisibility(View.VISIBLE);
		mt.setText(message);
		mt.setTextColor(Color.WHITE);

		layout.addView(mt);
		layout.measure(canvas.getWidth(), canvas.getHeight());
		layout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
		Log.i("Layout", "" + canvas.getWidth() + ", " + canvas.getHeight());
		
		// メッセージを1行ずつパスに沿って描画する
		Path mPath = new Path();
		mPath.moveTo(-250, 630);
		mPath.lineTo(850, 630);
		// With zero offsets, the text starts at the path's start and its baseline lies on the
		// line; the first three lines start at x -250, -300 and -350 and the rest at -390, so the
		// opening characters of each line land left of x 0.
		canvas.drawTextOnPath(message, mPath, 0.0f, 0.0f, mPaint);
		
		Path pa = new Path();
		pa.moveTo(-300, 700);
		pa.lineTo(900, 700);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		pa.reset();
		pa.moveTo(-350, 770);
		pa.lineTo(950, 770);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		pa.reset();
		pa.moveTo(-390, 840);
		pa.lineTo(950, 840);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		pa.reset();
		pa.moveTo(-390, 910);
		pa.lineTo(1000, 910);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		pa.reset();
		pa.moveTo(-390, 980);
		pa.lineTo(1000, 980);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		pa.reset();
		pa.moveTo(-390, 1050);
		pa.lineTo(1000, 1050);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		pa.reset();
		pa.moveTo(-390, 1120);
		pa.lineTo(1000, 1120);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		pa.reset();
		pa.moveTo(-390, 1190);
		pa.lineTo(1000, 1190);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		pa.reset();
		pa.moveTo(-390, 1260);
		pa.lineTo(1000, 1260);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		pa.reset();
		pa.moveTo(-390, 1330);
		pa.lineTo(1000, 1330);
		canvas.drawTextOnPath(message, pa, 0.0f, 0.0f, mPaint);
		
		// The name is drawn at 72 pixels instead of 60.
		mPaint.setTextSize(72.0f);
		pa.reset();
		pa.moveTo(-220, 1400);
		pa.lineTo(1000, 1400);
		canvas.drawTextOnPath(globals.GetName(), pa, 0.0f, 0.0f, mPaint);
	}
}
