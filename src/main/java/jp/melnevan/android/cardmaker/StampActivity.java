/*
 * Runs an editor screen where the user places stamp pictures and styled text blocks as
 * gesture-movable parts on rlGestureM, over a background picture or colour, then captures that
 * area to a PNG and sends it to RxActivity for cropping. onCreate attaches one listener per button
 * and, when external storage is readable, fills mPicturesList from two stamp folders (first
 * copying the bundled stamps there) and shows their thumbnails in a Gallery. Pictures chosen in
 * other screens come back through onActivityResult, keyed by request code, and become new parts,
 * the background or new saved stamps. Each new part is added both to rlGestureM and to
 * imageViewList or editTextList, and most buttons act on the part that holds focus, found by
 * matching getCurrentFocus against those lists. The checkboxes checkBoxOD, checkBoxOR and
 * checkBoxOS hold the gesture mode bits; they are read when a part is made or a mode is applied,
 * and written back when a focused part reports a change through a callback.
 */
package jp.melnevan.android.cardmaker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.brilatec.gesturetransformableview.view.GestureTransformableEditText;
import jp.brilatec.gesturetransformableview.view.GestureTransformableImageView;

import static jp.brilatec.gesturetransformableview.view.GestureTransformableEditText.GESTURE_DRAGGABLE;
import static jp.brilatec.gesturetransformableview.view.GestureTransformableEditText.GESTURE_ROTATABLE;
import static jp.brilatec.gesturetransformableview.view.GestureTransformableEditText.GESTURE_SCALABLE;

/**
 * Listens for clicks and long clicks on the stamp gallery, and acts as the callback for both
 * gesture part types. Each callback finds the focused part by itself, so a part's report only
 * matters while that part holds focus.
 */
public class StampActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        GestureTransformableEditText.ICallBack,
        GestureTransformableImageView.ICallBack {

    /**
     * Request codes for pictures picked from the device gallery. onActivityResult adds the first
     * as a picture part, sets the second as the background, and copies the third into the user's
     * stamp folder.
     */
    private static final int GALLERY_REQUEST = 1;
    private static final int GALLERY_REQUEST_BG = 2;
    private static final int GALLERY_REQUEST_AND_COPY = 3;

    private static final int LOAD_IMAGE_RESIZE_WIDTH = 500;
    private static final int LOAD_IMAGE_RESIZE_HEIGHT = 500;

    private static final String SAVED_CAPTURE_IMAGE_NAME = "capture.png";
    /**
     * Box a gallery thumbnail must fit in. createThumbnail picks a sample size from these two
     * values so the decoded thumbnail is no larger than 240 by 180.
     */
    private static final int THUMBNAIL_W = 240;
    private static final int THUMBNAIL_H = 180;

    /**
     * Request codes for RxActivity and DrawActivity results, matched in onActivityResult. Each of
     * these results carries its picture as a URI string in the URISTRING extra.
     */
    private static final int LOAD_BACKGROUND_PICTURE = 17;
    private static final int LOAD_OBJECT_PICTURE = 18;
    private static final int LOAD_OBJECT_PICTURE_AND_SELECT = 19;
    private static final int LOAD_OBJECT_PICTURE_AND_SAVE = 20;

    /**
     * Counts of the bundled stamp_NNN and flame_NNN drawables. Their sum, 41, is the file count
     * below which check_and_saveDefaultStamps copies all of them to external storage again.
     */
    private static final int STAMP_COUNT = 21;
    private static final int FLAME_COUNT = 20;

    /**
     * Image names handed to FilterAdapter along with the five filter labels built in onCreate,
     * matched by position in the same order.
     */
    private static final String[] spinnerImages = {
            "filter0",
            "filter1",
            "filter2",
            "filter3",
            "filter4"
    };

    /**
     * 色選択モード
     */
    private static final int COLOR_PICKER_MODE_TEXT_BACKGROUND = 1;
    /**
     * Values of color_at. They tell the shared colour picker callback which swatch and which
     * colour field to update.
     */
    private static final int COLOR_PICKER_MODE_TEXT_CHARACTER = 2;

    // 画像を仮に読み込む領域の最大幅、最大高さ
    private static final int IMAGE_VIEW_WIDTH = 600;
    private static final int IMAGE_VIEW_HEIGHT = 600;

    /**
     * Thumbnail strip. It is looked up and given an adapter only when at least one stamp file was
     * listed in onCreate.
     */
    private Gallery mGallery;
    private ArrayAdapter<String> mDetectInfoArrayAdapter;

    /**
     * Every picture part and text part now placed on rlGestureM, in the order they were added. The
     * focus-based buttons find their target by identity in these lists, so a view must be added to
     * rlGestureM and to its list together, and removed from both.
     */
    private ArrayList<GestureTransformableImageView> imageViewList = new ArrayList<>();
    private ArrayList<GestureTransformableEditText> editTextList = new ArrayList<>();

    /**
     * Focus sink. Moving focus here takes it off every part, and it is used with hiding the soft
     * keyboard before a capture and on resume.
     */
    private LinearLayout backLayout;
    /**
     * Holds every part. Its drawing cache is what createCaptureBitmap turns into the saved image.
     */
    private RelativeLayout rlGestureM;

    InputMethodManager inputMethodManager;
    private AdView adView = null;

    /**
     * Source text for new text parts.
     */
    private EditText etStampTextView;
    /**
     * Text style options read by the add-text button: bold, italic, underline, text colour on,
     * background colour on, and custom size.
     */
    private CheckBox checkBoxB, checkBoxI, checkBoxU,
            checkBoxC, checkBoxBC, checkBoxS;
    /**
     * Gesture mode of parts: draggable, rotatable and scalable. New parts take their mode from
     * these boxes, and the boxes are set back to all checked after each part is added.
     */
    private CheckBox checkBoxOD, checkBoxOR, checkBoxOS;
    Spinner spinner = null;
    /**
     * Swatches showing selectColor_f and selectColor_b. Tapping one sets color_at and opens the
     * colour picker.
     */
    ImageView ColorPalette_f, ColorPalette_b;

    private ProgressDialog mProgressDialog;

    GalleryImageAdapter galleryImageAdapter = null;

    /**
     * Stamp entries shown in the gallery. A bundled stamp from mPicturesPath is stored as
     * RESID,name and a user stamp from mMyStampPath as its bare file name. onCreate lists user
     * stamps first, and a newly copied stamp is inserted at index 0.
     */
    ArrayList<String> mPicturesList = new ArrayList<>();
    /**
     * Thumbnails kept index-aligned with mPicturesList. createThumbnail adds one entry per list
     * item (null when decoding fails), and a removal takes out the same position from both lists.
     */
    ArrayList<Bitmap> mThumbnails = new ArrayList<>();

    /**
     * True while rStampLayer has its natural height, and false after its height was forced to 0.
     * The stamp button and the back key decide from this flag alone, so it must change together
     * with the layout.
     */
    private boolean mStampLayerShowFlag = true;
    /**
     * Folder paths that end in a slash, so a file name can be appended to them directly.
     */
    private String mPicturesPath, mMyStampPath;
    private RelativeLayout rStampLayer;

    ColorPickerDialog mColorPickerDialog;
    /**
     * Both colours start as opaque white. Only their red, green and blue parts are used when text
     * and background colours are built; alpha comes from the opacity fields.
     */
    int selectColor_b = Color.argb(0xff, 0xff, 0xff, 0xff);
    int selectColor_f = Color.argb(0xff, 0xff, 0xff, 0xff);
    /**
     * Swatch the colour picker is editing. It is -1 until a swatch is tapped, and while it is -1
     * the picker callback changes nothing.
     */
    private int color_at = -1;

    private Button btnAddText;
    private Button btnStamp;
    private Button btnCapture;
    private Button btnAddBg;
    private Button btnAddBgCol;
    private Button btnAddView;
    private Button btnDelView;
    private Button btnDupView;
    private Button btnTurnUpDown;
    private Button btnTurnLeftRight;
    private Button btnMoveUpView;
    private Button btnApplyMode;
    private Button btnPartSelect;

    FilterAdapter filter_adapter = null;

    /**
     * Builds the editor in one pass. It finds the views, sets the default option states and
     * attaches a click listener to each button. Then, if external storage is readable, it prepares
     * the stamp folders and the thumbnail gallery and loads the banner ad.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.stamp_activity);
        // Labels for the filter spinner, in the same order as spinnerImages: none, inner, normal,
        // outer and solid blur.
        String[] spinnerItems = {
                getString(R.string.gui_stamp_filter_none),
                getString(R.string.gui_stamp_filter_inner),
                getString(R.string.gui_stamp_filter_normal),
                getString(R.string.gui_stamp_filter_outer),
                getString(R.string.gui_stamp_filter_solid),
        };

        // ソフトキーボードを格納するインスタンス
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 画面上の入力フォーカスを逃がすためにこいつを使用
        backLayout = (LinearLayout) findViewById(R.id.ll_thumbnail);

        // スタンプ管理レイアウトの設定
        rlGestureM = (RelativeLayout) findViewById(R.id.rl_gesture);

        // フィルタ選択のリストアダプタの設定
        spinner = (Spinner) findViewById(R.id.spinner);
        filter_adapter
                = new FilterAdapter(getApplicationContext(), R.layout.filter_list, spinnerItems, spinnerImages);
        spinner.setAdapter(filter_adapter);

        // A selection needs no handling when it is made. The add-text button reads the spinner's
        // current selection when it runs.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // 色選択ダイアログ
        ColorPalette_f = (ImageView) findViewById(R.id.stamp_f_color_box);
        ColorPalette_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A colour picked after this replaces the text colour.
                color_at = COLOR_PICKER_MODE_TEXT_CHARACTER;
                mColorPickerDialog.show();
            }
        });
        ColorPalette_f.setBackgroundColor(selectColor_f);

        ColorPalette_b = (ImageView) findViewById(R.id.stamp_f_color_box_bg);
        ColorPalette_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A colour picked after this replaces the text background colour.
                color_at = COLOR_PICKER_MODE_TEXT_BACKGROUND;
                mColorPickerDialog.show();
            }
        });
        ColorPalette_b.setBackgroundColor(selectColor_b);

        // Text style defaults: only the text colour option starts on.
        checkBoxB = (CheckBox) findViewById(R.id.stamp_checkBoxB);
        checkBoxB.setChecked(false);
        checkBoxI = (CheckBox) findViewById(R.id.stamp_checkBoxI);
        checkBoxI.setChecked(false);
        checkBoxU = (CheckBox) findViewById(R.id.stamp_checkBoxU);
        checkBoxU.setChecked(false);
        checkBoxC = (CheckBox) findViewById(R.id.stamp_checkBoxC);
        checkBoxC.setChecked(true);
        checkBoxBC = (CheckBox) findViewById(R.id.stamp_checkBoxC_bg);
        checkBoxBC.setChecked(false);
        checkBoxS = (CheckBox) findViewById(R.id.stamp_checkBoxS);
        checkBoxS.setChecked(false);

        // Gesture options start with all three modes on.
        checkBoxOD = (CheckBox) findViewById(R.id.object_checkBoxD);
        checkBoxOD.setChecked(true);
        checkBoxOR = (CheckBox) findViewById(R.id.object_checkBoxR);
        checkBoxOR.setChecked(true);
        checkBoxOS = (CheckBox) findViewById(R.id.object_checkBoxS);
        checkBoxOS.setChecked(true);

        // One dialog serves both swatches, and color_at decides which colour the picked value
        // replaces. The dialog's starting colour is selectColor_f as it stands at this point.
        mColorPickerDialog = new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void colorChanged(int color) {
                // Any other mode, such as the starting -1, matches no case, and the picked colour
                // is dropped.
                switch (color_at) {
                    case COLOR_PICKER_MODE_TEXT_BACKGROUND: {
                        selectColor_b = color;
                        ColorPalette_b.setBackgroundColor(selectColor_b);
                    }
                    break;
                    case COLOR_PICKER_MODE_TEXT_CHARACTER: {
                        selectColor_f = color;
                        ColorPalette_f.setBackgroundColor(selectColor_f);
                    }
                    break;
                }
            }
        }, selectColor_f);

        /**
         * オブジェクトの追加ボタン
         */
        btnAddView = (Button) findViewById(R.id.btn_add_view);
        btnAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // The panel is collapsed by forcing its height to 0, and mStampLayerShowFlag is
                // updated with it. rStampLayer is assigned later in onCreate, before any click can
                // arrive.
                if (mStampLayerShowFlag) {
                    RelativeLayout.LayoutParams rl =
                            new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rl.height = 0;
                    rStampLayer.setLayoutParams(rl);
                    mStampLayerShowFlag = false;
                }

                // Opens RxActivity to get a picture. The result returns as LOAD_OBJECT_PICTURE and
                // becomes a new picture part.
                if (imageViewList != null) {
                    Intent i = new Intent(getApplicationContext(), RxActivity.class);
                    startActivityForResult(i, LOAD_OBJECT_PICTURE);
                }
            }
        });

        /**
         * フォーカスのある部品を前面に持ってくる
         */
        btnMoveUpView = (Button) findViewById(R.id.btn_move_up_view);
        btnMoveUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((imageViewList != null) && (editTextList != null)) {
                    if ((imageViewList.size() > 0) || (editTextList.size() > 0)) {
                        View focus = getCurrentFocus();
                        if (focus != null) {

                            // Text parts are searched before picture parts. Removing a view and
                            // adding it back moves it to the end of rlGestureM's children, where
                            // it is drawn over the others. Focus is requested again because the
                            // removed view loses it.
                            for (int i = 0; i < editTextList.size(); i++) {
                                if (editTextList.get(i) == focus) {
                                    rlGestureM.removeView(editTextList.get(i));
                                    rlGestureM.addView(editTextList.get(i));
                                    editTextList.get(i).requestFocus();
                                    return;
                                }
                            }
                            for (int i = 0; i < imageViewList.size(); i++) {
                                if (imageViewList.get(i) == focus) {
                                    rlGestureM.removeView(imageViewList.get(i));
                                    rlGestureM.addView(imageViewList.get(i));
                                    imageViewList.get(i).requestFocus();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });

        /**
         * フォーカスのある部品を複製する
         */
        btnDupView = (Button) findViewById(R.id.btn_dup_view);
        btnDupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((imageViewList != null) && (editTextList != null)) {
                    if ((imageViewList.size() > 0) || (editTextList.size() > 0)) {
                        View focus = getCurrentFocus();
                        if (focus != null) {
                            // Only a focused picture part is copied. The copy shares the same
                            // Bitmap object and gets the original's X, Y and scale factor. Its
                            // gesture mode comes from the checkboxes through
                            // createGestureImageView, and it goes on top and at the end of
                            // imageViewList.
                            for (int i = 0; i < imageViewList.size(); i++) {
                                if (imageViewList.get(i) == focus) {
                                    Drawable da = imageViewList.get(i).getDrawable();
                                    Bitmap bmp = ((BitmapDrawable) da).getBitmap();
                                    GestureTransformableImageView iv = createGestureImageView();
                                    iv.setImageBitmap(bmp);
                                    iv.setX(imageViewList.get(i).getX());
                                    iv.setY(imageViewList.get(i).getY());
                                    iv.setScaleFactor(imageViewList.get(i).getScaleFactor());
                                    rlGestureM.addView(iv);
                                    imageViewList.add(iv);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });

        /**
         * フォーカスのある部品を削除する
         */
        btnDelView = (Button) findViewById(R.id.btn_del_view);
        btnDelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((imageViewList != null) && (editTextList != null)) {
                    if ((imageViewList.size() > 0) || (editTextList.size() > 0)) {
                        View focus = getCurrentFocus();
                        if (focus != null) {
                            // Before the part is removed, focus moves to the previous part in the
                            // same list. When i is 0 there is no previous part and focus is not
                            // moved. The view leaves rlGestureM before its list entry, so index i
                            // names the same part throughout.
                            for (int i = 0; i < editTextList.size(); i++) {
                                if (editTextList.get(i) == focus) {
                                    rlGestureM.removeView(editTextList.get(i));
                                    if ((i - 1) >= 0) {
                                        editTextList.get(i - 1).requestFocus();
                                    }
                                    editTextList.remove(i);
                                    return;
                                }
                            }
                            for (int i = 0; i < imageViewList.size(); i++) {
                                if (imageViewList.get(i) == focus) {
                                    rlGestureM.removeView(imageViewList.get(i));
                                    if ((i - 1) >= 0) {
                                        imageViewList.get(i - 1).requestFocus();
                                    }
                                    imageViewList.remove(i);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });

        /**
         * 背景に画像を追加する
         */
        btnAddBg = (Button) findViewById(R.id.btn_add_bg);
        btnAddBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mStampLayerShowFlag) {
                    RelativeLayout.LayoutParams rl =
                            new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rl.height = 0;
                    rStampLayer.setLayoutParams(rl);
                    mStampLayerShowFlag = false;
                }
                // The result returns as LOAD_BACKGROUND_PICTURE and replaces the background
                // picture.
                Intent i = new Intent(getApplicationContext(), RxActivity.class);
                startActivityForResult(i, LOAD_BACKGROUND_PICTURE);
            }
        });

        /**
         * 背景を色で塗る
         */
        btnAddBgCol = (Button) findViewById(R.id.btn_add_bg_col);
        btnAddBgCol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ImageView iv = (ImageView) findViewById(R.id.iv_background);
                iv.setImageDrawable(null);
                EditText text = (EditText) findViewById(R.id.stamp_transparent_fore);
                int untransparent_value = 0;
                try {
                    untransparent_value = Integer.parseInt(text.getText().toString());
                } catch (Exception e) {
                }
                // This reads the same opacity field as the text color, but here an empty or
                // invalid entry means 0, which makes the background fully transparent. As for the
                // text, the value is kept within 0 to 100. Clearing the image first lets the color
                // show instead of a picture.
                untransparent_value = Math.max(0, Math.min(100, untransparent_value));
                // Worked example: an opacity of 50 gives alpha 50 * 255 / 100 = 127 after integer
                // division, 100 gives 255 and 0 gives 0. The add-text button uses the same
                // formula.
                int f_color = Color.argb(
                        (untransparent_value * 255) / 100,
                        Color.red(selectColor_f), Color.green(selectColor_f), Color.blue(selectColor_f));
                iv.setBackgroundColor(f_color);
            }
        });

        /**
         * 作った画像をイメージトリミングアクティビティに送って、
         * そこから、選択範囲を作って保存させるボタン
         */
        btnCapture = (Button) findViewById(R.id.btn_capture);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The keyboard is closed and focus moves to backLayout, so no part keeps focus
                // while the capture is drawn.
                inputMethodManager.hideSoftInputFromWindow(backLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                backLayout.requestFocus();

                // 画像の取り込みと保存
                Bitmap bitmap = createCaptureBitmap();
                // The capture goes under CardMaker/TEMP on external storage, named from the
                // current time as yyyyMMdd_HHmmss plus .png. saveBitmap creates only the TEMP
                // level, and the CardMaker folder is created by check_and_saveDefaultStamps in
                // onCreate.
                String savePath = Environment.getExternalStorageDirectory().toString() + "/CardMaker/TEMP/";
                Date mDate = new Date();
                SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String fileName = fileNameDate.format(mDate) + ".png";
                // A capture that could not be written is not sent on.
                if (!saveBitmap(savePath, fileName, bitmap)) {
                    return;
                }
                Log.i("SAVEPATH", "Save path: " + savePath + fileName);

                // 保存した画像をトリミング画面に渡す
                Intent i = new Intent(getApplicationContext(), RxActivity.class);
                // RxActivity receives the saved file as a file URI together with CROPMODE 1. Its
                // result returns as LOAD_OBJECT_PICTURE_AND_SAVE.
                i.putExtra("URISTRING", "file://" + savePath + fileName);
                i.putExtra("CROPMODE", 1);
                startActivityForResult(i, LOAD_OBJECT_PICTURE_AND_SAVE);
            }
        });

        /**
         * フォーカスが当たっている部品を上下反転する。
         */
        btnTurnUpDown = (Button) findViewById(R.id.btn_turn_up_down);
        btnTurnUpDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((imageViewList != null) && (editTextList != null)) {
                    if ((imageViewList.size() > 0) || (editTextList.size() > 0)) {
                        View focus = getCurrentFocus();
                        if (focus != null) {
                            // Only a picture part can be flipped. The focused view keeps its place
                            // and gets a new bitmap mirrored top to bottom, with the same width
                            // and height.
                            for (int i = 0; i < imageViewList.size(); i++) {
                                if (imageViewList.get(i) == focus) {
                                    Drawable da = imageViewList.get(i).getDrawable();
                                    Bitmap bmp = ((BitmapDrawable) da).getBitmap();
                                    Matrix matrix = new Matrix();
                                    float sx = 1;
                                    float sy = -1;
                                    // A y scale of -1 mirrors the picture vertically.
                                    // Bitmap.createBitmap moves the transformed result back so it
                                    // starts at 0,0.
                                    matrix.preScale(sx, sy);
                                    Bitmap bitmap =
                                            Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                                    imageViewList.get(i).setImageBitmap(bitmap);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });

        /**
         * フォーカスが当たっている部品を左右反転する
         */
        btnTurnLeftRight = (Button) findViewById(R.id.btn_turn_left_right);
        btnTurnLeftRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((imageViewList != null) && (editTextList != null)) {
                    if ((imageViewList.size() > 0) || (editTextList.size() > 0)) {
                        View focus = getCurrentFocus();
                        if (focus != null) {
                            for (int i = 0; i < imageViewList.size(); i++) {
                                if (imageViewList.get(i) == focus) {
                                    Drawable da = imageViewList.get(i).getDrawable();
                                    Bitmap bmp = ((BitmapDrawable) da).getBitmap();
                                    Matrix matrix = new Matrix();
                                    // Mirrors left to right: x is scaled by -1 and y is left as it
                                    // is.
                                    float sx = -1;
                                    float sy = 1;
                                    matrix.preScale(sx, sy);
                                    Bitmap bitmap =
                                            Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                                    imageViewList.get(i).setImageBitmap(bitmap);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });

        /**
         * スタンプのレイアウトの表示/非表示の切り替え
         */
        rStampLayer = (RelativeLayout) findViewById(R.id.rl_stamp);
        // Toggle: fresh WRAP_CONTENT params restore the panel's natural height, and a height of 0
        // hides it. Each branch sets the flag to match the layout it applies.
        btnStamp = (Button) findViewById(R.id.btn_stamp);
        btnStamp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mStampLayerShowFlag == false) {
                    RelativeLayout.LayoutParams rl =
                            new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rStampLayer.setLayoutParams(rl);
                    mStampLayerShowFlag = true;
                } else {
                    RelativeLayout.LayoutParams rl =
                            new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rl.height = 0;
                    rStampLayer.setLayoutParams(rl);
                    mStampLayerShowFlag = false;
                }
            }
        });

        /**
         * チェックボックスで指定したジェスチャーモードをフォーカスのある部品に適用する
         */
        btnApplyMode = (Button) findViewById(R.id.object_mode_apply);
        btnApplyMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if ((imageViewList != null) && (editTextList != null)) {
                    if ((imageViewList.size() > 0) || (editTextList.size() > 0)) {
                        View focus = getCurrentFocus();
                        if (focus != null) {
                            for (int i = 0; i < editTextList.size(); i++) {
                                if (editTextList.get(i) == focus) {
                                    // The checkboxes give the mode as for a new part. The same bits
                                    // are read back in both callbackUpdateGestureMode methods.
                                    editTextList.get(i).setGesture_mode(check_gui_option_state_for_edit_text());
                                    return;
                                }
                            }
                            for (int i = 0; i < imageViewList.size(); i++) {
                                if (imageViewList.get(i) == focus) {
                                    // A picture part gets the same bits through the image-view
                                    // helper.
                                    imageViewList.get(i).setGesture_mode(check_gui_option_state_for_image_view());
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });

        /**
         * テキストボックスに、任意の文字を作って
         * 1ブロックを作る。
         * 作成された文字ブロックはrlGestureMに追加する。
         */
        etStampTextView = (EditText) findViewById(R.id.stamp_textView);
        btnAddText = (Button) findViewById(R.id.add_text);
        btnAddText.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View arg0) {
                                              String text = etStampTextView.getText().toString();
                                              boolean checkedB = checkBoxB.isChecked();
                                              boolean checkedI = checkBoxI.isChecked();
                                              boolean checkedU = checkBoxU.isChecked();
                                              boolean checkedC = checkBoxC.isChecked();
                                              boolean checkedBC = checkBoxBC.isChecked();
                                              boolean checkedS = checkBoxS.isChecked();
                                              String selected_item = spinner.getSelectedItem().toString();

                                              EditText color = (EditText) findViewById(R.id.stamp_transparent_fore);
                                              EditText b_color = (EditText) findViewById(R.id.stamp_transparent_back);
                                              EditText size = (EditText) findViewById(R.id.stamp_font_size);
                                              EditText strength = (EditText) findViewById(R.id.stamp_filter_strength);
                                              // Values used when a field is empty or not a number:
                                              // text opacity 100, background opacity 50, font size
                                              // 200 and filter strength 10.
                                              int untransparent_value = 100;
                                              try {
                                                  untransparent_value = Integer.parseInt(color.getText().toString());
                                              } catch (Exception e) {
                                              }
                                              int b_untransparent_value = 50;
                                              try {
                                                  b_untransparent_value = Integer.parseInt(b_color.getText().toString());
                                              } catch (Exception e) {
                                              }
                                              int font_size = 200;
                                              try {
                                                  font_size = Integer.parseInt(size.getText().toString());
                                              } catch (Exception e) {
                                              }
                                              float filter_strength = 10;
                                              try {
                                                  filter_strength = Float.parseFloat(strength.getText().toString());
                                              } catch (Exception e) {
                                              }
                                              // Clamped ranges: both opacities 0 to 100, font size
                                              // 50 to 1000, and filter strength up to 1000. A
                                              // strength of 0 or less becomes 1, as a blur
                                              // radius must be above 0.
                                              if (untransparent_value < 0) {
                                                  untransparent_value = 0;
                                              }
                                              if (untransparent_value > 100) {
                                                  untransparent_value = 100;
                                              }
                                              if (b_untransparent_value < 0) {
                                                  b_untransparent_value = 0;
                                              }
                                              if (b_untransparent_value > 100) {
                                                  b_untransparent_value = 100;
                                              }
                                              if (font_size < 50) {
                                                  font_size = 50;
                                              }
                                              if (font_size > 1000) {
                                                  font_size = 1000;
                                              }
                                              if (filter_strength <= 0) {
                                                  filter_strength = 1.0f;
                                              }
                                              if (filter_strength > 1000) {
                                                  filter_strength = 1000.0f;
                                              }
                                              // The new text part's gesture mode is read from the
                                              // checkboxes before they are set back to all checked
                                              // below.
                                              int option = check_gui_option_state_for_edit_text();
                                              GestureTransformableEditText et = createGestureEditText(option);

                                              // With italic on, one space is added to the end
                                              // before styling, so every span set below covers
                                              // that space as well.
                                              if (checkedI == true) {
                                                  text += " ";
                                              }
                                              SpannableString spannable = new SpannableString(text);
                                              if (checkedC == true) {
                                                  // Alpha comes from the opacity percent and the red,
                                                  // green and blue from the text swatch. For example,
                                                  // 80 percent gives alpha 80 * 255 / 100 = 204.
                                                  int f_color = Color.argb(
                                                          (untransparent_value * 255) / 100,
                                                          Color.red(selectColor_f), Color.green(selectColor_f), Color.blue(selectColor_f));
                                                  spannable = set_string_color(spannable, f_color);
                                              }
                                              if (checkedBC == true) {
                                                  int back_color = Color.argb(
                                                          (b_untransparent_value * 255) / 100,
                                                          Color.red(selectColor_b), Color.green(selectColor_b), Color.blue(selectColor_b));
                                                  spannable = set_string_backcolor(spannable, back_color);
                                              }
                                              if (checkedB == true) {
                                                  spannable = set_string_bold(spannable);
                                              }
                                              if (checkedI == true) {
                                                  spannable = set_string_italic(spannable);
                                              }
                                              if (checkedU == true) {
                                                  spannable = set_string_underline(spannable);
                                              }
                                              // The size is in pixels: the clamped custom size
                                              // when that option is on, otherwise a fixed 80.
                                              if (checkedS == true) {
                                                  spannable = set_string_size(spannable, font_size);
                                              } else {
                                                  spannable = set_string_size(spannable, 80);
                                              }

                                              // The spinner selection's string form is compared
                                              // with "1" to "4" to pick inner, normal, outer or
                                              // solid blur; any other value adds no filter. The
                                              // helpers change spannable in place, so their return
                                              // value is not needed.
                                              if (selected_item.compareTo("1") == 0) {
                                                  filter_string_INNER(spannable, filter_strength);
                                              }

                                              if (selected_item.compareTo("2") == 0) {
                                                  filter_string_NORMAL(spannable, filter_strength);
                                              }

                                              if (selected_item.compareTo("3") == 0) {
                                                  filter_string_OUTER(spannable, filter_strength);
                                              }

                                              if (selected_item.compareTo("4") == 0) {
                                                  filter_string_SOLID(spannable, filter_strength);
                                              }

                                              // After the text is set, the part goes on top of
                                              // rlGestureM, the mode checkboxes return to all
                                              // checked, and the stamp panel is collapsed with its
                                              // flag cleared.
                                              et.setText(spannable);
                                              rlGestureM.addView(et);
                                              checkBoxOD.setChecked(true);
                                              checkBoxOR.setChecked(true);
                                              checkBoxOS.setChecked(true);
                                              editTextList.add(et);

                                              RelativeLayout.LayoutParams rl =
                                                      new RelativeLayout.LayoutParams(
                                                              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                              rl.height = 0;
                                              rStampLayer.setLayoutParams(rl);
                                              mStampLayerShowFlag = false;
                                          }
                                      }
        );

        /**
         * 画像の一部選択をするためのボタン
         */
        btnPartSelect = (Button) findViewById(R.id.btn_draw_selection);
        btnPartSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mStampLayerShowFlag) {
                    RelativeLayout.LayoutParams rl =
                            new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rl.height = 0;
                    rStampLayer.setLayoutParams(rl);
                    mStampLayerShowFlag = false;
                }
                // DrawActivity's result returns as LOAD_OBJECT_PICTURE_AND_SELECT, and that case
                // passes the picture on to RxActivity.
                if (imageViewList != null) {
                    Intent i = new Intent(getApplicationContext(), DrawActivity.class);
                    startActivityForResult(i, LOAD_OBJECT_PICTURE_AND_SELECT);
                }
            }
        });

        // When external storage can't be read, only a message is shown. No stamps are listed,
        // mGallery and adView stay unset, and the menu key step does not run.
        if (!SDCardReadReady()) {
            new AlertDialog.Builder(this)
                    .setMessage("SD Card not found.")
                    .show();
        } else {
            String mSDRootDir = Environment.getExternalStorageDirectory().getPath();

            // Bundled stamps are kept under CardMaker/Stamps and the user's own stamps under
            // MyCard/Stamps. The temp folder is emptied on each start.
            File mPicturesDir = new File(mSDRootDir + "/CardMaker/Stamps");
            File mPrivateStampsDir = new File(mSDRootDir + "/MyCard/Stamps");
            File imageTempDir = new File(mSDRootDir + "/cardmaker/temp");
            filesdelete(imageTempDir);

            // An IOException from copying the bundled stamps is ignored, so listing goes on with
            // whatever files exist.
            try {
                check_and_saveDefaultStamps();
            } catch (IOException e) {
            }
            mPicturesPath = mPicturesDir.getAbsolutePath() + "/";
            mMyStampPath = mPrivateStampsDir.getAbsolutePath() + "/";

            String[] mPicList = mPicturesDir.list();
            String[] mStmpList = mPrivateStampsDir.list();
            // mPicturesList starts empty for a new activity, so this only clears entries that are
            // already there.
            if ((mPicturesList != null) && (mPicturesList.size() > 0)) {
                mPicturesList.clear();
            }
            // A folder that can't be made or read lists as null and adds nothing.
            if (mStmpList != null && mStmpList.length > 0) {
                for (String s : mStmpList) {
                    // Only names ending in jpg, png or gif, all lower case or all upper case, are
                    // listed. A mixed-case ending such as Png is skipped.
                    if (s.endsWith("JPG") || s.endsWith("jpg") ||
                            s.endsWith("PNG") || s.endsWith("png") ||
                            s.endsWith("GIF") || s.endsWith("gif")) {
                        mPicturesList.add(s);
                    }
                }
            }
            if (mPicList != null && mPicList.length > 0) {
                for (String s : mPicList) {
                    if (s.endsWith("JPG") || s.endsWith("jpg") ||
                            s.endsWith("PNG") || s.endsWith("png") ||
                            s.endsWith("GIF") || s.endsWith("gif")) {
                        mPicturesList.add("RESID," + s);
                    }
                }
            }
            // Thumbnails are built before the adapter is set, because getView reads mThumbnails by
            // position.
            if (mPicturesList.size() > 0) {
                // サムネイルの作成
                createThumbnail();

                mGallery = (Gallery) findViewById(R.id.Gallery01);
                mGallery.setSpacing(2);
                galleryImageAdapter = new GalleryImageAdapter(this);
                mGallery.setAdapter(galleryImageAdapter);
                mGallery.setOnItemClickListener(this);
                mGallery.setOnItemLongClickListener(this);
            }

            // The banner ad is loaded only when storage was ready.
            adView = (AdView) findViewById(R.id.adView4);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            showMenuKeyIfNecessaryOnAndroid5OrHigher();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stamp_command_menu, menu);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The first two entries open TopActivityP or DrawActivity after confirmation without
        // finishing this screen. Only exit_tool finishes it and returns true; every other path
        // returns false.
        switch (item.getItemId()) {
            case R.id.show_top_select:
                AlertDialog.Builder alertDialogBuilder
                        = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder.setTitle(R.string.gui_top_back_key_pushed_title);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.gui_top_back_key_pushed_message)
                        .setPositiveButton(R.string.gui_top_back_key_exit_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // TopActivityP opens on top of this screen, and this
                                        // activity stays in the back stack.
                                        startActivity(new Intent(getApplicationContext(), TopActivityP.class));
                                    }
                                }
                        )
                        .setNegativeButton(R.string.gui_top_back_key_exit_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }
                        );
                // The dialog can also be dismissed with the back key, and then nothing is started.
                alertDialogBuilder.setCancelable(true);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
            case R.id.show_draw_tool:
                AlertDialog.Builder alertDialogBuilder1
                        = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder1.setTitle(R.string.gui_top_back_key_pushed_title);

                // set dialog message
                alertDialogBuilder1
                        .setMessage(R.string.gui_top_back_key_pushed_message)
                        .setPositiveButton(R.string.gui_top_back_key_exit_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(getApplicationContext(), DrawActivity.class));
                                    }
                                }
                        )
                        .setNegativeButton(R.string.gui_top_back_key_exit_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }
                        );
                alertDialogBuilder1.setCancelable(true);
                AlertDialog alertDialog1 = alertDialogBuilder1.create();
                alertDialog1.show();
                break;
            case R.id.exit_tool:
                finish();
                return result;
            // Picks an image from the device's media store. The result returns as
            // GALLERY_REQUEST_AND_COPY and is saved as a new user stamp.
            case R.id.command_menu_get_stamp_and_copy:
                Intent gallery =
                        new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(gallery, GALLERY_REQUEST_AND_COPY);
                break;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // On a back key press-down, an open stamp panel is only collapsed and the event is
        // consumed. Otherwise a confirm dialog is shown and the event is consumed too, so the key-up
        // does not finish the screen behind the dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    /**
                     * スタンプボタンが表示されていたらたたむ
                     */
                    if (mStampLayerShowFlag) {
                        RelativeLayout.LayoutParams rl =
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rl.height = 0;
                        rStampLayer.setLayoutParams(rl);
                        mStampLayerShowFlag = false;
                        return result;
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // set title
                    alertDialogBuilder.setTitle(R.string.gui_top_back_key_pushed_title);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(R.string.gui_top_back_key_pushed_message)
                            .setPositiveButton(R.string.gui_top_back_key_exit_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.gui_top_back_key_exit_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }
                            );
                    alertDialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return result;
                default:
                    break;
            }
        }
        // Every other key, and every key-up, goes through the normal dispatch.
        result = super.dispatchKeyEvent(event);
        return result;
    }

    /**
     * position indexes mPicturesList. The new view reads its gesture mode from the checkboxes before
     * they are all checked again below.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mGallery) {
            GestureTransformableImageView iv = createGestureImageView();
            // Worked example: RESID,stamp_007.png splits into RESID and stamp_007.png, so
            // mPicturesPath plus stamp_007.png is loaded. A user entry such as photo.png has no
            // comma and loads from mMyStampPath plus photo.png.
            String[] data = mPicturesList.get(position).split(",");
            if (iv != null) {
                if (data[0].compareTo("RESID") == 0) {
                    loadImage(mPicturesPath + data[1], iv);
                    Log.i("PIC", mPicturesPath + data[1]);
                } else {
                    loadImage(mMyStampPath + data[0], iv);
                    Log.i("PIC", mMyStampPath + data[0]);
                }
            }
            rlGestureM.addView(iv);
            checkBoxOD.setChecked(true);
            checkBoxOR.setChecked(true);
            checkBoxOS.setChecked(true);
            imageViewList.add(iv);
        }
    }

    /**
     * Bundled stamps can't be deleted, and a long press on one only shows a message. A user stamp
     * is deleted from disk only while its file still exists; then its thumbnail and its list entry
     * are removed at the same position, so the two lists stay aligned.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mGallery) {
            String[] data = mPicturesList.get(position).split(",");
            if (data[0].compareTo("RESID") == 0) {
                Toast.makeText(
                        getApplicationContext(),
                        " " + getString(R.string.command_menu_cannot_remove_stamp_message),
                        Toast.LENGTH_LONG).show();
            } else {
                File file = new File(mMyStampPath + data[0]);
                if (file.exists()) {
                    file.delete();
                    mThumbnails.remove(position);
                    mPicturesList.remove(position);
                    galleryImageAdapter.notifyDataSetChanged();
                    Toast.makeText(
                            getApplicationContext(),
                            " " + getString(R.string.command_menu_remove_stamp_message),
                            Toast.LENGTH_LONG).show();
                    RelativeLayout.LayoutParams rl =
                            new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rl.height = 0;
                    rStampLayer.setLayoutParams(rl);
                    mStampLayerShowFlag = false;
                }
            }
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * Dispatches on the request code. For most codes a cancelled or empty result goes to the
     * superclass, while GALLERY_REQUEST_BG and GALLERY_REQUEST_AND_COPY ignore it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GALLERY_REQUEST:
                if (resultCode == RESULT_OK && null != data) {
                    String imageUri = data.getData().toString();
                    GestureTransformableImageView iv = createGestureImageView();
                    if (iv != null) {
                        loadImage(imageUri, iv);
                    }
                    // The part is added to rlGestureM and imageViewList together, and the mode
                    // checkboxes are set back to all checked for the next part.
                    rlGestureM.addView(iv);
                    checkBoxOD.setChecked(true);
                    checkBoxOR.setChecked(true);
                    checkBoxOS.setChecked(true);
                    imageViewList.add(iv);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case GALLERY_REQUEST_BG:
                if (resultCode == RESULT_OK && null != data) {
                    String imageUri = data.getData().toString();
                    ImageView v = (ImageView) findViewById(R.id.iv_background);
                    try {
                        // The background changes only when the stream opens and is read. An
                        // IOException leaves it unchanged.
                        InputStream inputStream = getContentResolver().openInputStream(Uri.parse(imageUri));
                        Drawable drawable = Drawable.createFromStream(inputStream, imageUri);
                        inputStream.close();
                        v.setImageDrawable(drawable);
                    } catch (IOException e) {
                    }
                }
                break;
            case GALLERY_REQUEST_AND_COPY:
                if (resultCode == RESULT_OK && null != data) {
                    String imageUri = data.getData().toString();
                    File uFile = new File(data.getData().getPath());

                    // inScaled false keeps the decoded picture at its own pixel size.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;

                    try {
                        InputStream inputStream = getContentResolver().openInputStream(Uri.parse(imageUri));
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                        // A picture that can't be decoded adds no stamp.
                        if (bmp == null) {
                            break;
                        }

                        // The copy is saved under MyCard/Stamps with a time-based PNG name. It is
                        // written through try-with-resources, so the stream is closed even when
                        // compress or flush fails.
                        String savePath = Environment.getExternalStorageDirectory().toString() + "/MyCard/Stamps";
                        Date mDate = new Date();
                        SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String fileName = fileNameDate.format(mDate) + ".png";

                        String AttachName = savePath + "/" + fileName;
                        try (FileOutputStream out = new FileOutputStream(AttachName)) {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        }
                        // The new stamp goes first in the gallery. Inserting at 0 shifts every
                        // later index, so all thumbnails are rebuilt instead of one being
                        // inserted.
                        mPicturesList.add(0, fileName);
                        mThumbnails.clear();
                        createThumbnail();
                        galleryImageAdapter.notifyDataSetChanged();

                        Toast.makeText(
                                getApplicationContext(),
                                " " + getString(R.string.command_menu_get_stamp_and_copy_message),
                                Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case LOAD_BACKGROUND_PICTURE: // 背景部品の画像取得
                if (resultCode == RESULT_OK && null != data) {
                    // RxActivity returns the picture as a URI string in URISTRING.
                    String imageUri = data.getStringExtra("URISTRING");
                    ImageView v = (ImageView) findViewById(R.id.iv_background);
                    try {
                        if (imageUri != null) {
                            Log.i("URI", imageUri);
                        } else {
                            Log.i("URI", "Uri is null.");
                        }
                        // An IOException is swallowed, so the background stays as it was.
                        InputStream inputStream = getContentResolver().openInputStream(Uri.parse(imageUri));
                        Drawable drawable = Drawable.createFromStream(inputStream, imageUri);
                        inputStream.close();
                        v.setImageDrawable(drawable);
                    } catch (IOException e) {
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case LOAD_OBJECT_PICTURE: // スタンプ部品として画像を追加
                if (resultCode == RESULT_OK && null != data) {
                    String imageUri = data.getStringExtra("URISTRING");
                    GestureTransformableImageView iv = createGestureImageView();
                    if (iv != null) {
                        try {
                            InputStream inputStream = getContentResolver().openInputStream(Uri.parse(imageUri));
                            Drawable drawable = Drawable.createFromStream(inputStream, imageUri);
                            inputStream.close();
                            iv.setImageDrawable(drawable);
                        } catch (IOException e) {
                        }
                    }
                    // A picture that can't be opened or decoded adds no part.
                    if (iv.getDrawable() == null) {
                        break;
                    }

                    // 読み込んだイメージを新しいビューに設定し直す
                    Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                    // Only iv2 is placed and listed. iv is used to decode the drawable and is
                    // never added to the layout.
                    GestureTransformableImageView iv2 = createGestureImageView();
                    iv2.setImageBitmap(bmp);
                    rlGestureM.addView(iv2);
                    checkBoxOD.setChecked(true);
                    checkBoxOR.setChecked(true);
                    checkBoxOS.setChecked(true);
                    imageViewList.add(iv2);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case LOAD_OBJECT_PICTURE_AND_SAVE:
                if (resultCode == RESULT_OK && null != data) {
                    String savedFileUri = data.getStringExtra("URISTRING");
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case LOAD_OBJECT_PICTURE_AND_SELECT: {
                if (resultCode == RESULT_OK && null != data) {
                    String imageUri = data.getStringExtra("URISTRING");
                    // The picture from DrawActivity goes on to RxActivity. Its result returns as
                    // LOAD_OBJECT_PICTURE and becomes a picture part, so the two screens run one
                    // after the other.
                    Intent i = new Intent(getApplicationContext(), RxActivity.class);
                    i.putExtra("URISTRING", imageUri);
                    startActivityForResult(i, LOAD_OBJECT_PICTURE);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
            break;
        }
    }


    public void onPause() {
        // The ad is paused before the activity pauses and resumed after it resumes. adView is null
        // when storage was not ready, so each call is guarded.
        if (null != adView) {
            adView.pause();
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (null != adView) {
            adView.resume();
        }
        // This normally closes the keyboard and moves focus to backLayout. The else branch runs
        // only when inputMethodManager is null, and then it fetches the manager and backLayout
        // again.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(backLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            backLayout.requestFocus();
        } else {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            backLayout = (LinearLayout) findViewById(R.id.ll_thumbnail);
        }
    }

    public void onDestroy() {
        if (null != adView) {
            adView.destroy();
        }
        // The lists are cleared, so this activity no longer holds the stamp names or thumbnail
        // bitmaps.
        mPicturesList.clear();
        mThumbnails.clear();
        super.onDestroy();
    }

    /**
     * フォーカス枠を消してから、部品を配置した領域の画像を作成する
     *
     * @return Bitmap
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Bitmap createCaptureBitmap() {
        // Before drawing, the focus frame of a focused picture part is erased so it does not
        // appear in the capture. Text parts are not changed here.
        if ((imageViewList != null) && (imageViewList.size() > 0)) {
            View focus = getCurrentFocus();
            if (focus != null) {
                for (int i = 0; i < imageViewList.size(); i++) {
                    if (imageViewList.get(i) == focus) {
                        GestureTransformableImageView iv = imageViewList.get(i);
                        iv.eraseFocusFrame();
                        break;
                    }
                }
            }
        }

        View v = findViewById(R.id.rl_gesture);
        v.setDrawingCacheEnabled(true);
        // The drawing cache is copied before caching is turned off, because turning it off
        // releases the cached bitmap. The returned copy stays valid after that.
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Only logs the focused view when window focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        View focus = getCurrentFocus();
        if (focus != null) {
            Log.i("FOCUS", focus.toString());
        }
    }

    private void createThumbnail() {
        for (int i = 0; i < mPicturesList.size(); i++) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only width and height, and no pixels are loaded into memory.
            options.inJustDecodeBounds = true;
            String[] data = mPicturesList.get(i).split(",");
            if (data[0].compareTo("RESID") == 0) {
                options.inScaled = false;
                BitmapFactory.decodeFile(mPicturesPath + data[1], options);
            } else {
                BitmapFactory.decodeFile(mMyStampPath + data[0], options);
            }
            int w = options.outWidth;
            int h = options.outHeight;
            // The sample size is the larger of width / 240 and height / 180, each rounded up.
            // Example: a 1000 by 500 picture gives 5 and 3, so 5. A picture smaller than the box
            // gives 1. An unreadable file reports a size of -1, which gives 0 for both.
            int scale_w = (w / THUMBNAIL_W);
            if (w % THUMBNAIL_W > 0) {
                scale_w++;
            }
            int scale_h = (h / THUMBNAIL_H);
            if (h % THUMBNAIL_H > 0) {
                scale_h++;
            }
            options.inSampleSize = Math.max(scale_w, scale_h);
            options.inJustDecodeBounds = false;
            if (data[0].compareTo("RESID") == 0) {
                mThumbnails.add(BitmapFactory.decodeFile(mPicturesPath + data[1], options));
            } else {
                mThumbnails.add(BitmapFactory.decodeFile(mMyStampPath + data[0], options));
            }
        }
    }

    /**
     * Builds a picture part whose gesture mode comes from the current checkboxes and which reports
     * mode changes back to this activity. The caller still has to add it to rlGestureM and to
     * imageViewList.
     */
    private GestureTransformableImageView createGestureImageView() {
        int option = check_gui_option_state_for_image_view();
        GestureTransformableImageView gestureImageView = new GestureTransformableImageView(this, option);
        gestureImageView.setCallbackReference(this);
        RelativeLayout.LayoutParams rl =
                new RelativeLayout.LayoutParams(
                        IMAGE_VIEW_WIDTH, IMAGE_VIEW_HEIGHT);
        // CENTER_INSIDE shrinks a large picture to fit the view and never enlarges a small one.
        gestureImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        gestureImageView.setBackgroundResource(R.drawable.border_line_blank);

        return gestureImageView;
    }

    /**
     * Builds a text part in the same way as createGestureImageView, except that the mode is passed
     * in and the maximum scale is set to 15.
     */
    private GestureTransformableEditText createGestureEditText(int option) {
        GestureTransformableEditText gestureEditText = new GestureTransformableEditText(this, option);
        gestureEditText.setCallbackReference(this);
        RelativeLayout.LayoutParams rl =
                new RelativeLayout.LayoutParams(
                        IMAGE_VIEW_WIDTH, IMAGE_VIEW_HEIGHT);
        gestureEditText.setLimitScaleMax(15.0f);
        gestureEditText.setBackgroundResource(R.drawable.border_line_blank);

        return gestureEditText;
    }

    /**
     * Called by a picture part. The focused picture part's mode bits are copied into the three
     * checkboxes, one bit per box. Example: a mode with the drag and scale bits set checks OD and
     * OS and unchecks OR. Nothing changes when a text part or no part has focus.
     */
    @Override
    public void callbackUpdateGestureModeFromImageView() {
        View focus = getCurrentFocus();
        if (focus != null) {
            for (int i = 0; i < imageViewList.size(); i++) {
                if (imageViewList.get(i) == focus) {
                    int mode = imageViewList.get(i).getGesture_mode();
                    if ((mode & GESTURE_DRAGGABLE) == GESTURE_DRAGGABLE) {
                        checkBoxOD.setChecked(true);
                    } else {
                        checkBoxOD.setChecked(false);
                    }
                    if ((mode & GESTURE_ROTATABLE) == GESTURE_ROTATABLE) {
                        checkBoxOR.setChecked(true);
                    } else {
                        checkBoxOR.setChecked(false);
                    }
                    if ((mode & GESTURE_SCALABLE) == GESTURE_SCALABLE) {
                        checkBoxOS.setChecked(true);
                    } else {
                        checkBoxOS.setChecked(false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Does the same copying of mode bits for a focused text part; a focused picture part is left
     * to the other callback.
     */
    @Override
    public void callbackUpdateGestureModeFromEditText() {
        View focus = getCurrentFocus();
        if (focus != null) {
            for (int i = 0; i < editTextList.size(); i++) {
                if (editTextList.get(i) == focus) {
                    int mode = editTextList.get(i).getGesture_mode();
                    if ((mode & GESTURE_DRAGGABLE) == GESTURE_DRAGGABLE) {
                        checkBoxOD.setChecked(true);
                    } else {
                        checkBoxOD.setChecked(false);
                    }
                    if ((mode & GESTURE_ROTATABLE) == GESTURE_ROTATABLE) {
                        checkBoxOR.setChecked(true);
                    } else {
                        checkBoxOR.setChecked(false);
                    }
                    if ((mode & GESTURE_SCALABLE) == GESTURE_SCALABLE) {
                        checkBoxOS.setChecked(true);
                    } else {
                        checkBoxOS.setChecked(false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Loads through Picasso, which decodes off the main thread and fills the view once the load is
     * done.
     */
    private void loadImagePicasso(String imagePath, ImageView imageView) {
        Picasso.with(this).load(imagePath).into(imageView);
    }

    /**
     * Decodes the file on the calling thread. When the file can't be decoded, loadBitmap returns
     * null and the view is given no bitmap.
     */
    private void loadImage(String imagePath, ImageView imageView) {
        File file = new File(imagePath);
        imageView.setImageBitmap(loadBitmap(file));
    }

    private void loadImagePicasso(int resid, ImageView imageView) {
        Picasso.with(this).load(resid).into(imageView);
    }

    // ファイルからビットマップを読み込む
    private Bitmap loadBitmap(File file) {
        Bitmap bitmap = null;

        if (file != null) {
            //BitmapFactory でビットマップオブジェクトをつくる
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // A bounds-only decode finds the pixel count before the real decode.
            BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
            // 画素数が 1048576 を超える場合は、読み込むときに各軸を 1/N のサイズに間引く
            int sample_size = 1;
            // Above 1048576 pixels, each side is divided by floor(sqrt(pixels / 1048576)) + 1.
            // Example: 2048 by 2048 is 4194304 pixels, a ratio of 4 and a root of 2, so the sample
            // size is 3. An image at or under the limit keeps 1; an unreadable one reports -1 by
            // -1, which is 1 pixel and also keeps 1.
            long px = (opt.outWidth * opt.outHeight);
            if (px > 1048576) {
                double wd = (double) (opt.outWidth * opt.outHeight) / 1048576;
                sample_size = (int) (Math.sqrt(wd) + 1);
            }
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = sample_size;
            Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
            if (src != null) {
                int w = src.getWidth();
                int h = src.getHeight();

                // 等倍の行列でビットマップを複製する
                Matrix matrix = new Matrix();
                matrix.postScale(1, 1);
                bitmap = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
            }
        }

        return bitmap;
    }

    /**
     * @param dest_width  コントロールの幅
     * @param dest_height コントロールの高さ
     * @return 最適な倍率
     */
    public static float getFitScale(int dest_width, int dest_height, int src_width, int src_height) {
        // Examples: dest 600 by 600 counts as wide, and src 800 by 400 gives 600 / 800 = 0.75; 400
        // * 0.75 = 300 fits, so the result is 0.75. Dest 400 by 800 with src 300 by 900 gives 800
        // / 900, about 0.889, and 300 * 0.889 fits. A square source counts as wide. A zero source
        // side gives an infinite float, not an exception.
        float retv;

        if (dest_width < dest_height) {
            // コントロールが縦長な場合
            if (src_width < src_height) {
                // 画像が縦長な場合
                retv = (float) dest_height / src_height;
                if (src_width * retv > dest_width) {
                    // 左右にはみ出す場合は幅に合わせる
                    retv = (float) dest_width / src_width;
                }
            } else {
                // 画像が横長な場合
                retv = (float) dest_width / src_width;
            }
        } else {
            // コントロールが横長な場合
            if (src_width < src_height) {
                // 画像が縦長な場合
                retv = (float) dest_height / src_height;
            } else {
                // 画像が横長な場合
                retv = (float) dest_width / src_width;
                if (src_height * retv > dest_height) {
                    // 上下にはみ出す場合は高さに合わせる
                    retv = (float) dest_height / src_height;
                }
            }
        }
        return retv;
    }

    /**
     * ビットマップを保存する
     *
     * @param dirPath 保存先のディレクトリ
     * @param fileName 保存するファイル名
     * @param data 画像データ
     * @return 画像データが null の場合と書き込みに失敗した場合は <code>false</code>、それ以外は <code>true</code>。
     */
    public static boolean saveBitmap(String dirPath, String fileName, Bitmap data) {
        // Creates only the last directory of dirPath, replaces any existing file of the same name,
        // and writes the bitmap as PNG.
        // 保存先ファイルパス
        File dirPathFile;

        // A SecurityException from the existence check or mkdir is logged and thrown again. If
        // mkdir fails without an exception, creating the file then throws an IOException, and the
        // method returns false.
        dirPathFile = new File(dirPath);
        try {
            if (!dirPathFile.exists()) {
                dirPathFile.mkdir();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            throw e;
        }
        String fileStr = dirPathFile.toString() + "/" + fileName;
        File filePath = new File(dirPathFile, fileName);

        FileOutputStream fos = null;
        try {
            // An existing file of that name is deleted and then created again empty before the
            // write.
            if (existsFile(fileStr)) {
                filePath.delete();
                filePath.createNewFile();
            } else {
                filePath.createNewFile();
            }
            fos = new FileOutputStream(fileStr);
            // The bitmap is written as PNG, which is lossless, so the quality of 100 has no
            // effect. The bytes are gathered in memory first and written in one call.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            if (data != null) {
                data.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] buffer = bos.toByteArray();
                fos.write(buffer);
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed on every path, including the early returns.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * ギャラリーのデータベースにデータを登録する
     *
     * @param path 画像ファイルのパス
     */
    private void registAndroidDB(String path) {
        // Inserts a media store row that holds the file path and a PNG MIME type.
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = getContentResolver();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATA, path);
        contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    // ファイルが存在するかチェック
    public static boolean existsFile(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * SDカードがReadableかどうかを判別する
     */
    private boolean SDCardReadReady() {
        String state = Environment.getExternalStorageState();

        // Storage mounted read-only also counts as ready.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * SDカードにステッカーを格納するディレクトリを用意し、
     * ファイル数が足りなければ、内部リソースファイルからコピーするメソッド
     */
    public void check_and_saveDefaultStamps() throws IOException {
        String mSDRootDir = Environment.getExternalStorageDirectory().getPath();

        File cardMakerDir = new File(mSDRootDir + "/CardMaker");
        File myCardDir = new File(mSDRootDir + "/MyCard");

        // Parent folders are made first because mkdir creates only one level. A SecurityException
        // is logged and thrown again to the caller.
        try {
            if (!cardMakerDir.exists()) cardMakerDir.mkdir();
            if (!myCardDir.exists()) myCardDir.mkdir();
        } catch (SecurityException e) {
            e.printStackTrace();
            throw e;
        }

        File stampsDir = new File(mSDRootDir + "/CardMaker/Stamps");
        File myStampsDir = new File(mSDRootDir + "/MyCard/Stamps");

        try {
            if (!stampsDir.exists()) stampsDir.mkdir();
            if (!myStampsDir.exists()) myStampsDir.mkdir();
        } catch (SecurityException e) {
            e.printStackTrace();
            throw e;
        }

        // Copying runs when the folder can't be listed or holds fewer than 41 entries, and then
        // every bundled file is written again, not only the missing ones. Example: with 40 files
        // present all 41 are copied again; with 41 or more, including other files, none are.
        if ((stampsDir.list() == null) ||
                (stampsDir.list().length < (STAMP_COUNT + FLAME_COUNT))) {
            // スタンプをsdCardに複製
            for (int i = 0; i < STAMP_COUNT; i++) {
                // The name is zero-padded to three digits: i = 7 gives stamp_007, which is looked
                // up as a drawable of that name and saved as stamp_007.png.
                String StampResName = String.format("stamp_%1$03d", i);
                int resId
                        = getResources().getIdentifier(StampResName, "drawable", getPackageName());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled false keeps the resource at its stored pixel size instead of scaling it
                // for the screen density.
                options.inScaled = false;
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId, options);

                String fileName = StampResName + ".png";
                String AttachName = stampsDir.getAbsolutePath() + "/" + fileName;
                if (existsFile(AttachName)) {
                    File f = new File(AttachName);
                    f.delete();
                }
                try {
                    // Any write failure is logged and thrown again, which ends the copy. onCreate
                    // ignores the IOException.
                    FileOutputStream out = new FileOutputStream(AttachName);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            for (int i = 0; i < FLAME_COUNT; i++) {
                // Frame images follow the same pattern with the flame_ prefix, from flame_000 to
                // flame_019.
                String StampResName = String.format("flame_%1$03d", i);
                int resId
                        = getResources().getIdentifier(StampResName, "drawable", getPackageName());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId, options);

                String fileName = StampResName + ".png";
                String AttachName = stampsDir.getAbsolutePath() + "/" + fileName;
                if (existsFile(AttachName)) {
                    File f = new File(AttachName);
                    f.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(AttachName);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    /**
     * Each filter helper sets one blur span over the whole text and returns the same
     * SpannableString it changed; strength is the blur radius. This one blurs only inside the
     * edges of the letters.
     */
    public SpannableString filter_string_INNER(SpannableString str, float strength) {
        BlurMaskFilter filter = new BlurMaskFilter(strength, BlurMaskFilter.Blur.INNER);
        MaskFilterSpan filter_span = new MaskFilterSpan(filter);
        str.setSpan(filter_span, 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Normal blur softens the letters both inside and outside their edges.
     */
    public SpannableString filter_string_NORMAL(SpannableString str, float strength) {
        BlurMaskFilter filter = new BlurMaskFilter(strength, BlurMaskFilter.Blur.NORMAL);
        MaskFilterSpan filter_span = new MaskFilterSpan(filter);
        str.setSpan(filter_span, 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Outer blur draws only the blur outside the letters and leaves their inside empty.
     */
    public SpannableString filter_string_OUTER(SpannableString str, float strength) {
        BlurMaskFilter filter = new BlurMaskFilter(strength, BlurMaskFilter.Blur.OUTER);
        MaskFilterSpan filter_span = new MaskFilterSpan(filter);
        str.setSpan(filter_span, 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Solid blur keeps the letters solid and adds blur outside them.
     */
    public SpannableString filter_string_SOLID(SpannableString str, float strength) {
        BlurMaskFilter filter = new BlurMaskFilter(strength, BlurMaskFilter.Blur.SOLID);
        MaskFilterSpan filter_span = new MaskFilterSpan(filter);
        str.setSpan(filter_span, 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Sets the text colour, including its alpha, over the whole string.
     */
    public SpannableString set_string_color(SpannableString str, int color) {
        ForegroundColorSpan color_span = new ForegroundColorSpan(color);
        str.setSpan(color_span, 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Fills behind the characters only, not behind the whole view.
     */
    public SpannableString set_string_backcolor(SpannableString str, int color) {
        BackgroundColorSpan back_color_span = new BackgroundColorSpan(color);
        str.setSpan(back_color_span, 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    public SpannableString set_string_underline(SpannableString str) {
        UnderlineSpan underlineSpan = new UnderlineSpan();
        str.setSpan(underlineSpan, 0, str.length(), str.getSpanFlags(underlineSpan));
        return str;
    }

    /**
     * A bold span; when an italic span is also set, the text shows as bold italic.
     */
    public SpannableString set_string_bold(SpannableString str) {
        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
        str.setSpan(bss, 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    public SpannableString set_string_italic(SpannableString str) {
        StyleSpan iss = new StyleSpan(android.graphics.Typeface.ITALIC);
        str.setSpan(iss, 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * AbsoluteSizeSpan given one int takes the size in pixels, without density scaling.
     */
    public SpannableString set_string_size(SpannableString str, int size) {
        AbsoluteSizeSpan size_span = new AbsoluteSizeSpan(size);
        str.setSpan(size_span, 0, str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * チェックボックスの状態からジェスチャーモードを求める
     */
    private int check_gui_option_state_for_edit_text() {
        // Builds the mode bitmask from the three checkboxes by OR-ing the drag, rotate and scale
        // bits. All three checked gives all three bits, and none checked gives 0.
        int option = 0;
        if (checkBoxOD.isChecked()) {
            option = GESTURE_DRAGGABLE;
        }
        if (checkBoxOR.isChecked()) {
            option |= GESTURE_ROTATABLE;
        }
        if (checkBoxOS.isChecked()) {
            option |= GESTURE_SCALABLE;
        }
        return option;
    }

    /**
     * Gives the same bits for picture parts, read from the same three checkboxes.
     */
    private int check_gui_option_state_for_image_view() {
        int option = 0;
        if (checkBoxOD.isChecked()) {
            option = GESTURE_DRAGGABLE;
        }
        if (checkBoxOR.isChecked()) {
            option |= GESTURE_ROTATABLE;
        }
        if (checkBoxOS.isChecked()) {
            option |= GESTURE_SCALABLE;
        }
        return option;
    }

    /**
     * 画像ライブラリの中から対象ファイルのみ除去する処理
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void filesdelete(File dir) {
        // A path that does not exist is only logged.
        if (dir.exists()) {
            if (dir.isFile()) {
                // After a file is removed, the media store row with that exact path is deleted
                // too, so the media library no longer lists the file.
                if (dir.delete()) {
                    // 画像ライブラリに反映させる処理
                    String outputPath = dir.getPath();
                    getContentResolver().delete(
                            MediaStore.Files.getContentUri("external"),
                            MediaStore.Files.FileColumns.DATA + "=?",
                            new String[]{
                                    outputPath
                            });
                    Log.i("FILE", "ファイル削除: " + dir.getPath());
                }
            } else if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // A folder that can't be read lists as null and deletes nothing.
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].exists()) {
                        // Only plain files in the folder are removed. Subfolders are skipped,
                        // because only entries that are files are passed on.
                        if (files[i].isFile()) {
                            filesdelete(files[i]);
                            // 画像ライブラリに反映させる処理
                            String outputPath = files[i].getPath();
                            getContentResolver().delete(
                                    MediaStore.Files.getContentUri("external"),
                                    MediaStore.Files.FileColumns.DATA + "=?",
                                    new String[]{
                                            outputPath
                                    });
                            Log.i("FILE", "ファイル削除2: " + files[i].getPath());
                        }
                    }
                }
            }
        } else {
            Log.i("FILE", "ディレクトリが存在しない");
        }
    }

    /**
     * ウィンドウの setNeedsMenuKey をリフレクションで呼び出し、メニューキーを表示させる
     */
    private void showMenuKeyIfNecessaryOnAndroid5OrHigher() {
        final String TAG = "MENU_BUTTON";
        Window w = getWindow();
        Class<?> clazz = w.getClass();
        // Searches the window's class and then each superclass for a declared setNeedsMenuKey(int)
        // and calls it with 1. The loop ends after the first call that succeeds, or when there is
        // no superclass left. A method that is found but fails when called is logged, and the
        // search goes on up the hierarchy.
        for (; ; ) {
            if (clazz == null) {
                break;
            }
            try {
                Method method = clazz.getDeclaredMethod("setNeedsMenuKey", int.class);
                // setAccessible lets a declared method that is not public be called.
                method.setAccessible(true);
                try {
                    method.invoke(w, 1);
                    break;
                } catch (IllegalAccessException e) {
                    Log.d(TAG, "IllegalAccessException on window.setNeedsMenuKey");
                } catch (InvocationTargetException e) {
                    Log.d(TAG, "InvocationTargetException on window.setNeedsMenuKey");
                }
            } catch (NoSuchMethodException e) {
            }
            clazz = clazz.getSuperclass();
        }
    }

    /* スタンプ画像のサムネイルを表示する
     * アダプタの定義
     */
    public class GalleryImageAdapter extends BaseAdapter {

        private Context mContext;

        public GalleryImageAdapter(Context cnt) {
            super();
            mContext = cnt;
        }

        @Override
        public int getCount() {
            // The count follows mPicturesList, so any change to the list must be matched in
            // mThumbnails and followed by notifyDataSetChanged.
            return mPicturesList.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by their position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // サムネイル用、イメージビューのインスタンス化
            ImageView thumb;
            // Only a newly made ImageView gets its thumbnail here; a recycled convertView is
            // returned as it was passed in.
            if (convertView == null) {
                thumb = new ImageView(mContext);
                thumb.setImageBitmap(mThumbnails.get(position));
            } else {
                thumb = (ImageView) convertView;
            }
            return thumb;
        }
    }

}
