package jp.melnevan.android.cardmaker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DrawActivity extends FragmentActivity implements View.OnClickListener{

    // 定数
    private static final int RESULT_PICK_IMAGEFILE = 1000;

    // Sub Layout
    private LinearLayout mPaletteLayout;
    private LinearLayout mDrawScreen;
    private RelativeLayout mSaveFrame;

    // ImageView
    private ImageView mImageView;

    //Canvas View
    private DrawSurfaceView mCanvasView;

    // Button
    private Button mUndoBtn;
    private Button mRedoBtn;
    private Button mResetBtn;
    private Button mLoadBitmapBtn;
    private Button mSaveBitmapBtn;

    // ColorPicker
    private ImageView mColorImageView;
    private ColorPickerDialog mColorPickerDialog;
    /**
     * Colour shown in the swatch and passed to the picker. The canvas pen starts as its own
     * semi-transparent white until the picker reports a colour.
     */
    private int selectColor = Color.WHITE; // 最初の線色は白

    // Define
    private AdView adView = null;
    /**
     * Set by setImageView: true when the picked image is at least as wide as it is tall, so it is
     * shown turned 90 degrees.
     */
    private boolean rotate = false;
    /**
     * Scale from original pixels to displayed pixels, set by setImageView; -1 when no image is
     * loaded.
     */
    private float factor = -1;
    /**
     * Source image Uri, kept so onResume can rebuild the view and the save can reload the
     * full-size original.
     */
    private Uri CurrentUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_activity);

        mPaletteLayout = (LinearLayout)findViewById(R.id.palette_layout);
        mDrawScreen = (LinearLayout)findViewById(R.id.draw_screen);
        mSaveFrame = (RelativeLayout)findViewById(R.id.save_frame);

        mImageView = (ImageView)findViewById(R.id.bg_imageView);

        mColorImageView = (ImageView)findViewById(R.id.line_color_box);
        mColorImageView.setBackgroundColor(selectColor);
        mColorImageView.setOnClickListener(this);

        mCanvasView = (DrawSurfaceView)findViewById(R.id.canvasView);

        mUndoBtn = (Button)findViewById(R.id.undoBtn);
        mUndoBtn.setOnClickListener(this);

        mRedoBtn = (Button)findViewById(R.id.redoBtn);
        mRedoBtn.setOnClickListener(this);

        mResetBtn = (Button)findViewById(R.id.resetBtn);
        mResetBtn.setOnClickListener(this);

        mLoadBitmapBtn = (Button)findViewById(R.id.loadBitmapBtn);
        mLoadBitmapBtn.setOnClickListener(this);

        mSaveBitmapBtn = (Button)findViewById(R.id.saveBtn);
        mSaveBitmapBtn.setOnClickListener(this);

        // The dialog is built once with the starting colour. Each pick updates the field, the
        // swatch and the pen used for later strokes.
        mColorPickerDialog = new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
            public void colorChanged(int color) {
            	selectColor = color;
            	mColorImageView.setBackgroundColor(selectColor);
            	mCanvasView.setpencolor(selectColor);
            }
        }, selectColor);
    }

    /**
     * Picks a branch by the identity of the clicked view; each control registered in onCreate has
     * one branch, and a click on any other view does nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onClick(View v) {
    	if(v == mUndoBtn){
    		mCanvasView.undo();
    	} else	if(v == mRedoBtn){
    		mCanvasView.redo();
    	} else	if(v == mResetBtn){
    		mCanvasView.reset();
    	} else if(v == mColorImageView){
    		mColorPickerDialog.show();
    	} else if(v == mLoadBitmapBtn){
            // Only openable image types are offered, and the chosen document comes back through
            // onActivityResult with RESULT_PICK_IMAGEFILE.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
    	} else if(v == mSaveBitmapBtn){
    		// Without a picked image there is nothing to cut out, so the save does nothing.
    		if(CurrentUri != null){
    			Bitmap loadBitmap = null;
    			try {
    				// The full-size original is decoded again rather than reusing the scaled
    				// display copy, so the output keeps the source resolution.
    				loadBitmap = getBitmapFromUri(CurrentUri);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			// A source that can no longer be read or decoded saves nothing.
    			if (loadBitmap == null) {
    				return;
    			}

    			int[] pos = new int[2];
    			mImageView.getLocationInWindow(pos);

    			int HeightCountData = pos[1];
    			mDrawScreen.getLocationInWindow(pos);

    			mPaletteLayout.getLocationInWindow(pos);

    			HeightCountData = HeightCountData - pos[1];
    			HeightCountData = HeightCountData - pos[1];

    			// ImageViewに貼り付けた画像を回転させ、Alpha付きの画像を重ね合わせて元の画像を完成させる。
    			Bitmap  bitmap = Bitmap.createBitmap(mImageView.getWidth(),mImageView.getHeight(), Bitmap.Config.ARGB_8888);
    			Canvas canvas = new Canvas(bitmap);
    			// getFinalBitmap recolours every shown stroke to opaque white and returns the
    			// stroke bitmap. Drawn at the origin into a bitmap the size of the ImageView, only
    			// the part within those bounds is kept.
    			Bitmap alphaBitmap = mCanvasView.getFinalBitmap();
    			int padding = mCanvasView.getHeight() - (int)(factor*loadBitmap.getHeight());

    			padding = padding / 2;
    			canvas.drawBitmap(alphaBitmap, 0, 0, null);

    			// キャプチャした画像を照会して、大きさを戻す
    			int imageWidth = bitmap.getWidth();
    			int imageHeight = bitmap.getHeight();

    			// 元画像のサイズの割合
    			float by_factor = 1.0f;
    			// by_factor undoes setImageView's scale: the displayed width matches the
    			// original's height when rotated and its width otherwise. Example: a 2000x1000
    			// original shown rotated at factor 0.8 is 800 wide, so by_factor = 1000 / 800 =
    			// 1.25.
    			if(rotate){
    				by_factor = (float)loadBitmap.getHeight() / (float)imageWidth;
    			} else{
    				by_factor = (float)loadBitmap.getWidth() / (float)imageWidth;
    			}

    			// 画像の向きを戻してバイリニア補完をかける
    			Matrix back = new Matrix();
    			// Rotating by -90 degrees reverses the +90 turn used for display. createBitmap
    			// sizes its output to the transformed bounds, so turning about the origin still
    			// leaves the result starting at (0,0).
    			if(rotate){
    				back.preRotate(-90.0f, 0.0f, 0.0f);
    			}
    			back.preScale(by_factor, by_factor);
    			// Continuing the example, the 800x1600 mask is turned back and scaled by 1.25,
    			// which gives 2000x1000, the original's size.
    			Bitmap backBitmap = Bitmap.createBitmap(bitmap,0,0,imageWidth,imageHeight,back,true);

    				Bitmap resultBitmap = null;
    				try {
    					// A second full-size bitmap can exhaust memory on large originals; in that
    					// case the user is told and nothing is saved.
    					resultBitmap = Bitmap.createBitmap(loadBitmap.getWidth(),loadBitmap.getHeight(),  Bitmap.Config.ARGB_8888);
    				} catch (OutOfMemoryError e) {
    					e.printStackTrace();
    					Toast.makeText(getApplicationContext(), getString(R.string.gui_draw_save_memory_error), Toast.LENGTH_LONG).show();
    					return;
    				}
    				Paint paint = new Paint();
    				Canvas resultCanvas = new Canvas(resultBitmap);
    				resultCanvas.drawBitmap(backBitmap, 0, 0, null);
    				// SRC_IN keeps the original's pixels only where the mask has alpha. Areas no
    				// stroke covers come out transparent, and the mask's soft edges carry over.
    				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    				resultCanvas.drawBitmap(loadBitmap, 0, 0, paint);
    				String filepath = null;
    				try {
    					// A failed write leaves filepath null and falls through to the cancel
    					// branch.
    					filepath = saveBitmap(resultBitmap);
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				if(filepath != null){
    					// returnCroppedImage sets RESULT_OK with this string and finishes the
    					// activity.
    					String filepath_notation = "file://"+filepath;
    					//データ返し
    					returnCroppedImage(filepath_notation);
    				}
    				else{
    					// The activity is not finished here, so the user stays on this screen.
    					Intent result_intent = new Intent();
    					setResult(RESULT_CANCELED, result_intent);
    				}
    		}
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // アクティビティが返すURIはresultDataに格納されています
        if (requestCode == RESULT_PICK_IMAGEFILE) {
        	// A cancelled pick changes nothing, and the previous Uri, rotation and factor stay in
        	// effect.
        	if(resultCode == RESULT_OK){
        		if (resultData != null) {
        			Uri uri = resultData.getData();
        			CurrentUri = uri;
        			setImageView(uri);
        		} else {
        			// An OK result without data forgets the source, so saving does nothing until
        			// another image is picked.
        			CurrentUri=null;
        			factor = -1;
        		}
        	}
        }
    }

    @Override
    public void onPause(){
	    if(adView != null){
			adView.pause();
		}

	    // The displayed bitmap is released while paused; onResume decodes and scales it again from
	    // CurrentUri.
	    mImageView.setImageDrawable(null);
    	super.onPause();
    }

    @Override
    public void onResume(){
    	super.onResume();
	    if(adView != null){
			adView.resume();
		}
	    if(CurrentUri != null){
		    setImageView(CurrentUri);
	    }
    }

   @Override
   public void onDestroy(){
	   if(adView != null){
		   adView.destroy();
	   }
	   adView = null;

	   super.onDestroy();
   }

   /**
    * Decodes the Uri, sizes the ImageView to fit the canvas and fills it with a rotated and scaled
    * copy, setting rotate and factor for the save path. It reads the canvas size, so it only gives
    * a usable scale once layout has measured the DrawSurfaceView.
    */
   private void setImageView(Uri uri){
	    Display disp = getWindowManager().getDefaultDisplay();
	    Log.i("Display", "width: " + String.valueOf(disp.getWidth()) + ", height: " + String.valueOf(disp.getHeight()));
	    Bitmap bm = null;
		int drawWidth = mCanvasView.getWidth();
		int drawHeight = mCanvasView.getHeight();
	    // A picture that can't be opened or decoded leaves the shown one in place.
	    try {
			bm = getBitmapFromUri(uri);
			if (bm == null) {
				return;
			}
			// The unscaled bitmap is shown first and is replaced further down by the transformed
			// copy.
			mImageView.setImageBitmap(bm);
			Log.i("Bitmap", "width: " + String.valueOf(bm.getWidth()) + ", height: " + String.valueOf(bm.getHeight()));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

	    RelativeLayout.LayoutParams rp;
	    factor = 1.0f;
		// A square image also takes this branch. Example: a 3000x2000 picture with a 1500-pixel
		// canvas height is turned, so factor = 1500 / 3000 = 0.5 and the view is 1000x1500. If
		// 1000 exceeded the display width, factor would become drawWidth / 2000 instead.
		if(bm.getWidth() >= bm.getHeight()){
			// 横に長い時は回転させて表示
			rotate = true;
			factor = (float)drawHeight/(float)bm.getWidth();
			// 画面全体を使って画像を描画
			Log.i("FACTOR", "drawHeight: " + String.valueOf(drawHeight) +", bm.getWidth: " + String.valueOf(bm.getWidth()) + ", factor: " + String.valueOf(factor));
			if(disp.getWidth() < (int)(factor*bm.getHeight())){
				factor = (float)drawWidth/(float)bm.getHeight();
			}
			// LayoutParamとImageViewの比率を設定
			Log.i("FACTOR", "frame.drawHeight: " + String.valueOf(disp.getWidth()) +", bm.getWidth: " + String.valueOf(bm.getWidth()) + ", factor: " + String.valueOf(factor));
			rp = new RelativeLayout.LayoutParams((int)(bm.getHeight()*factor), (int)(bm.getWidth()*factor));
			Log.i("PARAMS", "width: " + String.valueOf(bm.getWidth()*factor) + ", height: " + String.valueOf(bm.getHeight()*factor));
		} else {
			// Taller images keep their orientation and fit the canvas height first; e.g. 1000x2000
			// with height 1600 gives factor 0.8 and an 800x1600 view. The width limit is checked
			// against the display, while the fallback uses the canvas width.
			rotate = false;
			factor = (float)drawHeight/(float)bm.getHeight();
			// 画面全体を使って画像を描画
			Log.i("FACTOR", "drawHeight: " + String.valueOf(drawHeight) +", bm.getWidth: " + String.valueOf(bm.getWidth()) + ", factor: " + String.valueOf(factor));
			if((int)(factor*bm.getWidth()) > disp.getWidth()){
				factor = (float)drawWidth/(float)bm.getWidth();
			}
			// LayoutParamとImageViewの比率を設定
			Log.i("FACTOR", "frame.drawHeight: " + String.valueOf(drawHeight) +", bm.getHeight: " + String.valueOf(bm.getHeight()) + ", factor: " + String.valueOf(factor));
			rp = new RelativeLayout.LayoutParams((int)(bm.getWidth()*factor), (int)(bm.getHeight()*factor));
			Log.i("PARAMS", "width: " + String.valueOf(bm.getWidth()*factor) + ", height: " + String.valueOf(bm.getHeight()*factor));
		}
		mImageView.setLayoutParams(rp);

		// 画像を回転・拡大縮小してバイリニア補完をかける
		Matrix m = mImageView.getImageMatrix();
		// Cleared so the matrix holds only this rotation and scale.
		m.reset();
		if(rotate){
			m.preRotate(90.0f, 0.0f, 0.0f);
		}
		m.preScale(factor, factor);
		Bitmap bitmap2 = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),m,true);
		mImageView.setImageBitmap(bitmap2);
   }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	if(event.getAction() == KeyEvent.ACTION_DOWN){
            // Back asks for confirmation and is consumed. Yes finishes the activity.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                	// 終了時の挙動
                	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                	alertDialogBuilder.setTitle(R.string.gui_top_back_key_pushed_title);
                	alertDialogBuilder.setMessage(R.string.gui_top_back_key_pushed_message);
                	alertDialogBuilder.setPositiveButton(R.string.gui_top_back_key_exit_yes,new DialogInterface.OnClickListener(){
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                			finish();
                		}
                	});
                	alertDialogBuilder.setNegativeButton(R.string.gui_top_back_key_exit_cancel, new DialogInterface.OnClickListener(){
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                			dialog.cancel();
                		}
                	});

                	alertDialogBuilder.setCancelable(true);
                	AlertDialog alertDialog = alertDialogBuilder.create();
                	alertDialog.show();
                    return true;
            }
    	}
    	// Every other key goes through normal dispatch, and so does each key-up event.
    	return super.dispatchKeyEvent(event);
    }

    // Uri→Bitmap
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // Opening throws FileNotFoundException, an IOException, when the Uri can't be opened.
        // decodeFileDescriptor returns null for data it can't decode, and callers check for that.
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    // ViewCapture
	public Bitmap getViewCapture(View v) {

        // The drawing cache is switched on just for this call, and its bitmap is copied so the
        // result stays usable after the cache is switched off.
        v.setDrawingCacheEnabled(true);

        Bitmap cache = v.getDrawingCache();
        Bitmap screenShot = Bitmap.createBitmap(cache);
        v.setDrawingCacheEnabled(false);
        return screenShot;
    }

	// Viewのキャプチャを PNG でファイルに保存
    public void saveCapture(View v, File saveFile){
        Bitmap viewCapture = getViewCapture(v);
        FileOutputStream fos = null;
        try {
            try {
                // false truncates any existing file. Write errors are printed, errors on close are
                // ignored, and the method returns normally either way.
                fos = new FileOutputStream(saveFile, false);
                viewCapture.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) fos.close();
            }
        } catch (IOException e) { }
    }

    // Viewに表示しているBitmapをファイルに保存
    public String saveBitmap(Bitmap saveImage) throws IOException {
    	// mkdir creates one level only, so the CardMaker folder is made before its TEMP subfolder.
    	File mdcard = new File( Environment.getExternalStorageDirectory().getPath() + "/CardMaker/" );
        try {
	        if( !mdcard.exists() ){
	            mdcard.mkdir();
	        }
        } catch (SecurityException e) {
        	e.printStackTrace();
        	throw e;
        }

    	File newdir = new File( Environment.getExternalStorageDirectory().getPath() + "/CardMaker/TEMP/" );
        try {
			if( !newdir.exists() )
			{
			    newdir.mkdir();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			throw e;
		}
		Date mDate = new Date();

		// Names come from the current time to the second, so two saves within the same second
		// write to the same file.
		SimpleDateFormat FileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String strFileDate = FileNameDate.format(mDate);

		strFileDate = strFileDate+".png";

		String AttachName = newdir.getAbsolutePath() + "/" + strFileDate;
        // try-with-resources closes the stream. Write errors are printed and rethrown, so the path
        // is returned only after a successful write.
        try (FileOutputStream out = new FileOutputStream(AttachName)) {
            saveImage.compress(Bitmap.CompressFormat.PNG, 100, out); // bmpを保存
            out.flush();
        } catch (IOException e) {
        	e.printStackTrace();
        	throw e;
        }

		return AttachName;
    }

    // 元画面に戻って処理を終了
    public void returnCroppedImage(String filepath){
		// Does nothing when the activity is already finishing.
		if( !isFinishing()){
			Uri path = Uri.parse(filepath);
			// Polls every millisecond until the saved file exists on disk; an interrupt only ends
			// the current sleep.
			while(true){
	        	File file = new File(path.getPath());
	        	if(file.exists()){
	                break;
	        	}
	        	try {
					Thread.sleep(1);
				} catch (InterruptedException e) { }
			}

			Intent result_intent = new Intent();
			if( filepath != null )
			{
				result_intent.putExtra("URISTRING", filepath);
				setResult(RESULT_OK, result_intent);
			}
			else
			{
				setResult(RESULT_CANCELED, result_intent);
			}
			finish();
		}
	}
}
