/*
 * Runs in three steps that share its fields. onCreate loads the picture, either directly or
 * through the document picker and onActivityResult. onTouch keeps the two corners of the dragged
 * rectangle in view coordinates and shows the rectangle with mRectView. onClick maps the corners
 * to picture pixels with StampActivity.getFitScale and toPixel, trims the picture, saves it with
 * StampActivity.saveBitmap and returns the result. onClick expects setImage to have set mBitmap.
 */
package jp.melnevan.android.cardmaker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The trimming screen. It shows the picture named in "URISTRING", or one the user picks when none
 * is given, fitted into the screen. The user drags a rectangle over it, and OK returns the picture
 * trimmed to the rectangle (the whole picture when nothing was dragged) as a PNG in CardMaker/TEMP,
 * with its file:// path in "URISTRING". With CROPMODE 1 the result is also kept as a card in
 * MyCard/. Back, or a cancelled pick, ends with RESULT_CANCELED.
 */
public class RxActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Request code of the picker; onActivityResult ignores results for any other code.
	 */
	private static final int RESULT_PICK_IMAGEFILE = 1000;

	private ImageView mImageView;
	private View mRectView;
	private Bitmap mBitmap = null;
	private int mCropMode = 0;

	// ドラッグした矩形の両端（ビューの座標）
	private float mStartX, mStartY, mEndX, mEndY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rx_activity);

		mImageView = (ImageView)findViewById(R.id.rx_image);
		mImageView.setOnTouchListener(this);
		mRectView = findViewById(R.id.rx_rect);
		findViewById(R.id.rx_ok).setOnClickListener(this);

		mCropMode = getIntent().getIntExtra("CROPMODE", 0);
		String uriString = getIntent().getStringExtra("URISTRING");
		if(uriString != null){
			setImage(Uri.parse(uriString));
		} else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == RESULT_PICK_IMAGEFILE) {
			// A cancelled pick, or one without data, ends the screen, because there is no picture
			// to trim.
			if (resultCode == RESULT_OK && resultData != null) {
				setImage(resultData.getData());
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	/**
	 * The picture is shown at the top left, fitted into the view (scaleType fitStart), so a point
	 * of the view divided by getFitScale is a pixel of the picture. An unreadable picture ends the
	 * screen as cancelled.
	 */
	private void setImage(Uri uri){
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			mBitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(mBitmap == null){
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mImageView.setImageBitmap(mBitmap);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = event.getX();
			mStartY = event.getY();
			// fall through: the rectangle starts with no size
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Example: a down at 100, 50 and a move to 40, 90 give a 60 by 40 rectangle whose top
			// left is at 40, 50. The abs and min calls let the rectangle be dragged in any
			// direction.
			mEndX = event.getX();
			mEndY = event.getY();
			// 矩形をドラッグ中に表示する
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(int)Math.abs(mEndX - mStartX), (int)Math.abs(mEndY - mStartY));
			lp.leftMargin = (int)Math.min(mStartX, mEndX);
			lp.topMargin = (int)Math.min(mStartY, mEndY);
			mRectView.setLayoutParams(lp);
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		float scale = StampActivity.getFitScale(mImageView.getWidth(), mImageView.getHeight(),
				mBitmap.getWidth(), mBitmap.getHeight());
		// min and max put left before right and top above bottom, whichever way the rectangle was
		// dragged.
		int left = toPixel(Math.min(mStartX, mEndX), scale, mBitmap.getWidth());
		int top = toPixel(Math.min(mStartY, mEndY), scale, mBitmap.getHeight());
		int right = toPixel(Math.max(mStartX, mEndX), scale, mBitmap.getWidth());
		int bottom = toPixel(Math.max(mStartY, mEndY), scale, mBitmap.getHeight());
		Bitmap trimmed = mBitmap;
		// A rectangle with no width or height keeps the whole picture, as when the view was never
		// touched and all corners are 0. createBitmap does not take a zero size.
		if(right > left && bottom > top){
			trimmed = Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
		}

		String root = Environment.getExternalStorageDirectory().getPath();
		// The time to the second names the TEMP file and, in CROPMODE 1, the card as well; the
		// result path below is built from the same root and name.
		String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
		StampActivity.saveBitmap(root + "/CardMaker/TEMP", fileName, trimmed);
		if(mCropMode == 1){
			// カードとして保存し、ギャラリーに登録する
			String cardPath = root + "/MyCard/" + fileName;
			StampActivity.saveBitmap(root + "/MyCard", fileName, trimmed);
			ContentValues values = new ContentValues();
			values.put(Images.Media.MIME_TYPE, "image/png");
			values.put(Images.Media.TITLE, fileName);
			values.put(Images.Media.DATA, cardPath);
			getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			Toast.makeText(getApplicationContext(),
					getString(R.string.toast_message_string_save_card_to_png) + "\n" + cardPath, Toast.LENGTH_LONG).show();
		}

		Intent result_intent = new Intent();
		result_intent.putExtra("URISTRING", "file://" + root + "/CardMaker/TEMP/" + fileName);
		setResult(RESULT_OK, result_intent);
		finish();
	}

	// ビューの座標を画像のピクセルに戻し、画像の中に収める
	private static int toPixel(float viewPosition, float scale, int size) {
		// Example: with a scale of 0.5, view position 30 is pixel 60. A position of -10 becomes 0,
		// and anything past the picture becomes size, so createBitmap always gets a region inside
		// the picture.
		return Math.min(Math.max(Math.round(viewPosition / scale), 0), size);
	}
}
