/*
 * Builds a greeting card on one screen. The user picks a picture through the system document
 * picker; it is scaled to the display and shown behind two text fields, a message and a name.
 * Buttons change the size, position, width, background colour and alpha of whichever field the
 * radio group selects. A colour picker dialog sets either the styling colour or that field's
 * background, and the card layout can be captured to a PNG in external storage and entered into
 * the MediaStore. The dialog callback depends on color_at, so each swatch click sets that field
 * before it shows the dialog.
 */
package jp.melnevan.android.cardmaker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.brilatec.gesturetransformableview.view.GestureTransformableEditText;
import jp.melnevan.android.cardmaker.ColorPickerDialog.OnColorChangedListener;

/**
 * Registered as the click listener for every button and colour swatch wired in onCreate, so
 * onClick dispatches on the clicked view's id.
 */
public class TopActivityP extends Activity implements OnClickListener {

	/**
	 * Holds the first input frame. onCreate gives it full height and the subframe zero height, and
	 * the mode_advance button swaps the two.
	 */
	LinearLayout preInputFrame;
	LinearLayout subInputFrame;
	/**
	 * Swatches showing selectColor_f (text colour) and selectColor_b (background colour). Tapping
	 * either one opens the picker in the matching mode.
	 */
	ImageView ColorPalette_f;
	ImageView ColorPalette_b;
	/**
	 * Takes focus away from the edit fields, and its window token is used to hide the keyboard,
	 * before the card is captured.
	 */
	private LinearLayout backLayout;
	InputMethodManager  inputMethodManager;
	/**
	 * Text that the selection menu wraps in HTML style tags. Its plain text also fills each
	 * overlay layer made from the options menu.
	 */
	EditText HtmlLEdit;
	EditText Edit_Message;
	EditText Edit_Name;
	/**
	 * Step size for move, width and alpha buttons: 5 when checked, 1 when unchecked.
	 */
	CheckBox checkBox;

	/**
	 * Bold, italic, underline and colour toggles. They decide which tags onActionItemClicked puts
	 * around the text.
	 */
	CheckBox checkBoxB;
	CheckBox checkBoxI;
	CheckBox checkBoxU;
	CheckBox checkBoxC;
	/**
	 * radioButton2 selects the message field; any other checked id selects the name field.
	 */
	RadioGroup radioGroup;
	private Context _context;


	/**
	 * Collects each overlay layer added from the options menu, in the order they were created.
	 */
	private ArrayList<GestureTransformableEditText> editTextList = new ArrayList<GestureTransformableEditText>();

	/**
	 * Starts at -1, which matches neither picker mode, so the colour callback does nothing until a
	 * swatch has been tapped.
	 */
	private int color_at = -1;
	private String private_folder = new String("");
	/**
	 * Fixed pixel size given to every overlay layer made by createGestureEditText.
	 */
	private static final int IMAGE_VIEW_WIDTH = 600;
	private static final int IMAGE_VIEW_HEIGHT = 600;

	private static final int COLOR_PICKER_MODE_TEXT_BACKGROUND = 1;
	private static final int COLOR_PICKER_MODE_TEXT_CHARACTER = 2;
	/**
	 * Request code for the image picker. onActivityResult ignores results carrying any other code.
	 */
	private static final int RESULT_PICK_IMAGEFILE = 1000;
	private AdView adView = null;
	/**
	 * Background colour and alpha kept for each field. colorTmessage and colorTname run from 0 to
	 * 255 and start at 0; they are reset from the view only when a background colour is picked.
	 */
	int ColorOfMessageBackground=0;
	int colorTmessage=0;
	int ColorOfNameBackground=0;
	int colorTname=0;
	/**
	 * Static, and set from the Application object in onCreate. It receives the name and message
	 * strings.
	 */
	static Globals globals;

	ColorPickerDialog mColorPickerDialog;

	/**
	 * Both picker colours start as opaque white.
	 */
	int selectColor_b = Color.argb(255,255,255,255);
	int selectColor_f = Color.argb(255,255,255,255);

	/**
	 * Scale applied to the picked picture. It stays 1 until a picture is loaded; the no-argument
	 * setImageView uses a local variable with the same name and leaves this field alone.
	 */
	float factor = 1;

	/** Called when the activity is first created. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast only works if the manifest's application class is Globals; any other type
		// throws ClassCastException here.
		globals = (Globals) this.getApplication();

		setContentView(R.layout.top);

		Edit_Message = (EditText)findViewById(R.id.editTextMessage);
		// Only the remembered colours start as white; the fields' real backgrounds are not touched
		// here.
		ColorOfMessageBackground = selectColor_b;
		Edit_Name = (EditText)findViewById(R.id.editTextName);
		ColorOfNameBackground = selectColor_b;
		inputMethodManager =
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		backLayout= (LinearLayout)findViewById(R.id.fep_omit);

		ColorPalette_f = (ImageView) findViewById(R.id.f_color_box);
		ColorPalette_f.setBackgroundColor(selectColor_f);

		ColorPalette_b = (ImageView) findViewById(R.id.b_color_box);
		ColorPalette_b.setBackgroundColor(selectColor_b);

		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		// The message field starts selected, so the size, move and colour buttons act on it first.
		radioGroup.check(R.id.radioButton2);
		// When the selection changes, the background swatch shows the remembered colour of the
		// newly selected field, so the palette matches the field the picker will change.
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedIdからRadioButtonのインスタンスを取得
				RadioButton radio = (RadioButton) findViewById(checkedId);

				// 選択された側の背景色をパレットに表示
				if (radio.isChecked() == true){
					if(checkedId == R.id.radioButton1){
						ColorPalette_b.setBackgroundColor(ColorOfNameBackground);
					} else {
						ColorPalette_b.setBackgroundColor(ColorOfMessageBackground);
					}

				}
			}
		});

		checkBox = (CheckBox)findViewById(R.id.checkBox);
		// Coarse steps of 5 are the default.
		checkBox.setChecked(true);

		checkBoxB = (CheckBox)findViewById(R.id.checkBoxB);
		checkBoxB.setChecked(false);
		checkBoxI = (CheckBox)findViewById(R.id.checkBoxI);
		checkBoxI.setChecked(false);
		checkBoxU = (CheckBox)findViewById(R.id.checkBoxU);
		checkBoxU.setChecked(false);
		checkBoxC = (CheckBox)findViewById(R.id.checkBoxC);
		// Colour is the only style applied by default.
		checkBoxC.setChecked(true);
		preInputFrame = (LinearLayout)findViewById(R.id.pre_input_frame);
		subInputFrame  = (LinearLayout)findViewById(R.id.sub_input_frame);

		// Starts in simple mode: the first frame fills the screen and the subframe is zero high
		// until mode_advance swaps them.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		preInputFrame.setLayoutParams(params);
		params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		subInputFrame.setLayoutParams(params);

		// Every button and swatch is routed to onClick.
		findViewById(R.id.mode_advance).setOnClickListener(this);
		findViewById(R.id.mode_simple).setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
		findViewById(R.id.button4).setOnClickListener(this);
		findViewById(R.id.button5).setOnClickListener(this);
		findViewById(R.id.button6).setOnClickListener(this);
		findViewById(R.id.button7).setOnClickListener(this);
		findViewById(R.id.button8).setOnClickListener(this);
		findViewById(R.id.button9).setOnClickListener(this);
		findViewById(R.id.button10).setOnClickListener(this);
		findViewById(R.id.b_color_box).setOnClickListener(this);
		findViewById(R.id.f_color_box).setOnClickListener(this);


		// The picker opens on white. Its callback is shared by both swatches and chooses what to
		// change from color_at.
		mColorPickerDialog = new ColorPickerDialog(this,
				new OnColorChangedListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public void colorChanged(int color) {
						switch (color_at){

						// Background mode. The selected field takes the picked RGB but keeps its
						// current alpha. An alpha of 0 is raised to 20 so a fully transparent
						// field becomes faintly visible: a 0x00FFFFFF background plus a pick of
						// red gives argb(20,255,0,0).
						case COLOR_PICKER_MODE_TEXT_BACKGROUND:
							selectColor_b = color;
							ColorPalette_b.setBackgroundColor(selectColor_b);
							//テキストボックスの背景カラーのみ変更

							boolean Message_checked;
	  						if(radioGroup.getCheckedRadioButtonId() == R.id.radioButton2){
	  							Message_checked = true;
	  						}else{
	  							Message_checked = false;
	  						}

							boolean checked = checkBox.isChecked();

							if(Message_checked){
								// The cast expects the field's background to be a ColorDrawable;
								// it is set with setBackgroundColor throughout this class.
								ColorDrawable colorDrawable = (ColorDrawable)Edit_Message.getBackground();
								int colorInt = colorDrawable.getColor();

								// Taking alpha from the view here also resets colorTmessage, so
								// the alpha buttons carry on from the alpha actually drawn.
								colorTmessage = Color.alpha(colorInt);
								if (colorTmessage == 0){
									colorTmessage = 20;
								}

								Edit_Message.setBackgroundColor(Color.argb(colorTmessage, Color.red(color), Color.green(color), Color.blue(color)));
								ColorOfMessageBackground = selectColor_b;
							}else{
								ColorDrawable colorDrawable = (ColorDrawable)Edit_Name.getBackground();
								int colorInt = colorDrawable.getColor();

								colorTname = Color.alpha(colorInt);
								if (colorTname == 0){
									colorTname = 20;
								}

								Edit_Name.setBackgroundColor(Color.argb(colorTname, Color.red(color), Color.green(color), Color.blue(color)));
								ColorOfNameBackground = selectColor_b;
							}

							break;

						// Text-colour mode only stores the colour and updates the swatch. It takes
						// effect the next time the selection menu applies a font pattern.
						case COLOR_PICKER_MODE_TEXT_CHARACTER:
							selectColor_f = color;
							ColorPalette_f.setBackgroundColor(selectColor_f);
							break;
						}

					}
				}, Color.WHITE);

		HtmlLEdit = (EditText)findViewById(R.id.textHtmlLView);

		// Replaces the text-selection menu: the share item is removed and an apply-style item is
		// added. onPrepareActionMode returns false because nothing needs updating.
		HtmlLEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu){
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode){
			}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu){
				menu.removeItem(android.R.id.shareText);
				menu.add(0, R.id.set_color_menu, Menu.NONE, getString(R.string.command_menu_apply_font_pattern));
				return true;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item){
				// The whole text of the field is wrapped, not just the selected range. Because
				// toString drops earlier spans, each apply replaces any earlier styling.
				boolean result = false;

				String str  = HtmlLEdit.getText().toString();

				boolean checkedB = checkBoxB.isChecked();
				boolean checkedI = checkBoxI.isChecked();
				boolean checkedU = checkBoxU.isChecked();
				boolean checkedC = checkBoxC.isChecked();

				switch (item.getItemId()){
				case R.id.set_color_menu:
					String hex_str = new String("");
					String front_str = "";
					String back_str = "";

					String red;
					String green;
					String blue;

					// 各成分を2桁の16進数にする
					if(Color.red(selectColor_f)<0x10){
						red = "0" + Integer.toHexString(Color.red(selectColor_f));
					}else{
						red = Integer.toHexString(Color.red(selectColor_f));
					}
					if(Color.green(selectColor_f)<0x10){
						green = "0" + Integer.toHexString(Color.green(selectColor_f));
					}else{
						green = Integer.toHexString(Color.green(selectColor_f));
					}
					if(Color.blue(selectColor_f)<0x10){
						blue = "0" + Integer.toHexString(Color.blue(selectColor_f));
					}else{
						blue = Integer.toHexString(Color.blue(selectColor_f));
					}

					hex_str = red + green + blue;

					// Tags open in the order font, b, i, u and close in reverse so they nest
					// correctly. With B and C checked and red picked, the result is <font
					// color="#ff0000"><b>text</b></font>.
					if(checkedC)front_str += "<font color=\"#" + hex_str + "\">";
					if(checkedB)front_str += "<b>";
					if(checkedI)front_str += "<i>";
					if(checkedU)front_str += "<u>";

					if(checkedU)back_str += "</u>";
					if(checkedI)back_str += "</i>";
					if(checkedB)back_str += "</b>";
					if(checkedC)back_str += "</font>";

					// The text is escaped, so its own <, > and & stay characters.
					str = front_str + Html.escapeHtml(str) + back_str;

					// fromHtml turns the tags into spans, and returning true marks the menu item
					// as handled.
					HtmlLEdit.setText(Html.fromHtml(str));

					result = true;
					break;
				}
				return result;
			}
		});


		// Requests an ad for the banner in the layout. The lifecycle methods below pause, resume
		// and destroy it.
		adView = (AdView) findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}


    /**
     * Copies the name from textView1 and the message from editText2 into globals, then starts the
     * given activity. The casts expect each EditText's Editable to be a SpannableStringBuilder.
     */
    private void moveActivity(Class<?> clz){
        EditText UEdit = (EditText)findViewById(R.id.textView1);
        EditText MEdit = (EditText)findViewById(R.id.editText2);
        SpannableStringBuilder UstrSpannable = (SpannableStringBuilder)UEdit.getText();
        SpannableStringBuilder MstrSpannable = (SpannableStringBuilder)MEdit.getText();
        globals.SetName(UstrSpannable.toString());
        globals.SetMessage(MstrSpannable.toString());
        Intent intent = new Intent();
        intent.setClass(this, clz);
        startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
		// Target field, step size, current text sizes, widths and margin params are all read once
		// before the switch, so every case below uses the same snapshot.
		boolean Message_checked;
		int radio_ID = radioGroup.getCheckedRadioButtonId();

		if(radio_ID == R.id.radioButton2){
			Message_checked = true;
		}else{
			Message_checked = false;
		}

		boolean checked = checkBox.isChecked();

		int movepx = 0;
		if(checked){
			movepx = 5;
		} else {
			movepx = 1;
		}

		// getTextSize returns pixels, so setting with COMPLEX_UNIT_PX changes the size by exactly
		// one pixel, for example 42.0 to 43.0.
		float size_message = Edit_Message.getTextSize();
		float size_name    = Edit_Name.getTextSize();
		int width_message  = Edit_Message.getWidth();
		int width_name     = Edit_Name.getWidth();
		
		// The casts expect the parent layout to use margin-based params. The cases below change
		// these same objects and set them back to apply the change.
		ViewGroup.LayoutParams lp1 = Edit_Message.getLayoutParams();
    	ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)lp1;
    	ViewGroup.LayoutParams lp2 = Edit_Name.getLayoutParams();
    	ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)lp2;

        switch (v.getId()) {
		// Opens the image picker and swaps the frames straight away, before any result comes back,
		// so the subframe is shown even if the picker is cancelled.
		case R.id.mode_advance: {
			// ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
			// browser.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			// Filter to only show results that can be "opened", such as a
			// file (as opposed to a list of contacts or timezones)
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Filter to show only images, using the image MIME data type.
			intent.setType("image/*");
			startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					0);
			preInputFrame.setLayoutParams(params);
			params = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			subInputFrame.setLayoutParams(params);
			break;
		}

		// Hides the keyboard and moves focus to backLayout before capturing the card layout.
		// saveBitmap returns the folder, not the file, so the toast shows the folder path.
		case R.id.mode_simple:
		    inputMethodManager.hideSoftInputFromWindow(
                    backLayout.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
		    backLayout.requestFocus();
		    RelativeLayout rl = (RelativeLayout)findViewById(R.id.main_card_image_with_font);
		    try {
				File temp = saveBitmap(getViewCapture(rl));
				String message = getString(R.string.toast_message_string_save_card_to_png) + "\n" + temp.toString();
	            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

            } catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getString(R.string.toast_message_string_save_card_failed), Toast.LENGTH_LONG).show();
			}
			break;

		// color_at must be set before show(), because the shared picker callback reads it to
		// decide which colour to change.
		case R.id.f_color_box:
			color_at = COLOR_PICKER_MODE_TEXT_CHARACTER;
			mColorPickerDialog.show();
			break;

		case R.id.b_color_box:
			color_at = COLOR_PICKER_MODE_TEXT_BACKGROUND;
			mColorPickerDialog.show();
			break;

		case R.id.button1:  //+size
			if(Message_checked){
				Edit_Message.setTextSize(TypedValue.COMPLEX_UNIT_PX,size_message+1);
			}else{
				Edit_Name.setTextSize(TypedValue.COMPLEX_UNIT_PX,size_name+1);
			}
			break;

		case R.id.button2: //-size
			if(Message_checked){
				Edit_Message.setTextSize(TypedValue.COMPLEX_UNIT_PX,size_message-1);
			}else{
				Edit_Name.setTextSize(TypedValue.COMPLEX_UNIT_PX,size_name-1);
			}
			break;

		// Lowering the top margin moves the field up by movepx. The margin has no lower bound here
		// and can go negative.
		case R.id.button3: //up
			if(Message_checked){
	    		mlp1.setMargins(mlp1.leftMargin,
	                    mlp1.topMargin-movepx,
	                    mlp1.rightMargin,
	                    mlp1.bottomMargin);
	            Edit_Message.setLayoutParams(mlp1);
				Log.i("UP","mlp1");
			}else{
	    		mlp2.setMargins(mlp2.leftMargin,
	                    mlp2.topMargin-movepx,
	                    mlp2.rightMargin,
	                    mlp2.bottomMargin);
	            Edit_Name.setLayoutParams(mlp2);
				Log.i("UP","mlp2");
			}
            break;

		case R.id.button4: //down
			if(Message_checked){
	    		mlp1.setMargins(mlp1.leftMargin,
	                    mlp1.topMargin+movepx,
	                    mlp1.rightMargin,
	                    mlp1.bottomMargin);
	            Edit_Message.setLayoutParams(mlp1);
				Log.i("DOWN","mlp1");
			}else{
	    		mlp2.setMargins(mlp2.leftMargin,
	                    mlp2.topMargin+movepx,
	                    mlp2.rightMargin,
	                    mlp2.bottomMargin);
	            Edit_Name.setLayoutParams(mlp2);
				Log.i("DOWN","mlp2");
			}
            break;
		// Right and left change only the left margin. The right margin stays fixed, so the field
		// shifts rather than shrinks.
		case R.id.button5: //right
			if(Message_checked){
	    		mlp1.setMargins(mlp1.leftMargin+movepx,
	                    mlp1.topMargin,
	                    mlp1.rightMargin,
	                    mlp1.bottomMargin);
	            Edit_Message.setLayoutParams(mlp1);
			}else{
	    		mlp2.setMargins(mlp2.leftMargin+movepx,
	                    mlp2.topMargin,
	                    mlp2.rightMargin,
	                    mlp2.bottomMargin);
	            Edit_Name.setLayoutParams(mlp2);
			}
            break;
		case R.id.button6: //left
			if(Message_checked){
	    		mlp1.setMargins(mlp1.leftMargin-movepx,
	                    mlp1.topMargin,
	                    mlp1.rightMargin,
	                    mlp1.bottomMargin);
	            Edit_Message.setLayoutParams(mlp1);
			}else{
	    		mlp2.setMargins(mlp2.leftMargin-movepx,
	                    mlp2.topMargin,
	                    mlp2.rightMargin,
	                    mlp2.bottomMargin);
	            Edit_Name.setLayoutParams(mlp2);
			}
            break;

		// The change is based on the field's current laid-out width from getWidth, plus or minus
		// movepx.
		case R.id.button7: //+width
			if(Message_checked){
				Edit_Message.setWidth(width_message+movepx);
			}else{
				Edit_Name.setWidth(width_name+movepx);
			}
			break;

		case R.id.button8: //-width
			if(Message_checked){
				Edit_Message.setWidth(width_message-movepx);
			}else{
				Edit_Name.setWidth(width_name-movepx);
			}
			break;


		// Raises alpha by movepx, capped at 255: 252 plus 5 gives 255, not 257. The RGB is read
		// from the current background. Since the counter starts at 0 and is only reset from the
		// view when a background colour is picked, the first press before any pick gives 5.
		case R.id.button9: //+alpha
			int colorInt;
			if(Message_checked){

				ColorDrawable colorDrawable = (ColorDrawable)Edit_Message.getBackground();
				colorInt = colorDrawable.getColor();


				if (colorTmessage + movepx > 255){
					colorTmessage = 255;
				}else{
					colorTmessage += movepx;
				}

				Edit_Message.setBackgroundColor(Color.argb(colorTmessage, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));
			}else{
				ColorDrawable colorDrawable = (ColorDrawable)Edit_Name.getBackground();
				colorInt = colorDrawable.getColor();

				if (colorTname + movepx > 255){
					colorTname = 255;
				}else{
					colorTname += movepx;
				}

				Edit_Name.setBackgroundColor(Color.argb(colorTname, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));
			}

			Log.i("ALPHA","colorTmessage: "+String.valueOf(colorTmessage)+", colorTname: "+String.valueOf(colorTname));
			break;

		// Lowers alpha by movepx, with a floor of 0: 3 minus 5 gives 0, not -2.
		case R.id.button10: //-alpha

			if(Message_checked){
				ColorDrawable colorDrawable = (ColorDrawable)Edit_Message.getBackground();
				colorInt = colorDrawable.getColor();

				if (colorTmessage - movepx < 0){
					colorTmessage = 0;
				}else{
					colorTmessage -= movepx;
				}

				Edit_Message.setBackgroundColor(Color.argb(colorTmessage, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));
			}else{
				ColorDrawable colorDrawable = (ColorDrawable)Edit_Name.getBackground();
				colorInt = colorDrawable.getColor();

				if (colorTname - movepx < 0){
					colorTname = 0;
				}else{
					colorTname -= movepx;
				}

				Edit_Name.setBackgroundColor(Color.argb(colorTname, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));
			}

			Log.i("ALPHA","colorTmessage: "+String.valueOf(colorTmessage)+", colorTname: "+String.valueOf(colorTname));
			break;

		default:
			break;
        }

    }
	/**
	 * Inflates the command menu; returning true shows it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.command_menu, menu);
		return true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Adds an overlay layer holding the plain text of HtmlLEdit, styled blue with an outer
		// blur, to the card layout. This case leaves result false.
		case R.id.show_draw_tool:
			// デバック
			GestureTransformableEditText layerView = createGestureEditText();
			if (layerView != null) {
				Editable text = HtmlLEdit.getText();
				SpannableStringBuilder tmp = filter_string_OUTER(text.toString());
				layerView.setText(tmp);
			}

			RelativeLayout main_card_image_with_font = (RelativeLayout) findViewById(R.id.main_card_image_with_font);
			if (main_card_image_with_font != null) {
				main_card_image_with_font.addView(layerView);
			}

			editTextList.add(layerView);
			break;
		// Closes the activity and reports the item as handled.
		case R.id.exit_tool:
			finish();
			result = true;
			break;
		}
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		 // Only key-down is handled, so one press opens one dialog. That key-down is consumed, so
		 // the key-up does not finish the activity behind the dialog.
		 if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (event.getKeyCode()) {

	        case KeyEvent.KEYCODE_BACK:
	        	//アラートダイアログを生成
	        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        	alertDialogBuilder.setTitle(R.string.gui_top_back_key_pushed_title);
	        	alertDialogBuilder.setMessage(R.string.gui_top_back_key_pushed_message);
	        	//アラートダイアログのYESボタン設定
	        	alertDialogBuilder.setPositiveButton(R.string.gui_top_back_key_exit_yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	finish();
	                }
				});
	        	//アラートダイアログのCANCELボタン
	        	alertDialogBuilder.setNegativeButton(R.string.gui_top_back_key_exit_cancel, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			dialog.cancel();
	        		}
	        	});
	           	alertDialogBuilder.setCancelable(true);
	            AlertDialog alertDialog = alertDialogBuilder.create();
	            alertDialog.show();
	            return true;
	        default:
	        	break;
	        }
		 }
		 // Every other key, and every key-up, goes through normal dispatch.
		 return super.dispatchKeyEvent(event);
	}
	/**
	 * The ad is paused before the activity pauses, resumed after it resumes, and destroyed before
	 * teardown.
	 */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Makes an overlay text layer that can be dragged, rotated and scaled; the three gesture flags
	 * are combined with bitwise OR. Each layer is 600 by 600 pixels and drawn with a border
	 * background.
	 */
	private GestureTransformableEditText createGestureEditText() {
		GestureTransformableEditText result = new GestureTransformableEditText(this,
				GestureTransformableEditText.GESTURE_DRAGGABLE | GestureTransformableEditText.GESTURE_ROTATABLE | GestureTransformableEditText.GESTURE_SCALABLE);
		
		result.setLayoutParams(new RelativeLayout.LayoutParams(
				IMAGE_VIEW_WIDTH, IMAGE_VIEW_HEIGHT));
		result.setBackgroundResource(R.drawable.border_line_blank);
		

		return result;
	}

	/**
	 * Inserts a MediaStore row giving a PNG's path and MIME type, without a title.
	 */
	private void registAndroidDB(String file_name) {
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = TopActivityP.this.getContentResolver();
		values.put(Images.Media.MIME_TYPE, "image/png");
		values.put(Images.Media.DATA, file_name);
		contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Shows the picked picture as the card and sizes it to the display. Landscape or square
	 * pictures are fitted by width and portrait ones by height, and they are only ever shrunk. A
	 * 2160×1440 picture on a display 1080 wide gets factor 0.5 and a 1080×720 view. A 1000×3000
	 * picture on a display 1920 high gets 0.64 and a 640×1920 view.
	 */
	private void setImageView(Uri uri){
		ImageView iv = (ImageView) findViewById(R.id.main_card_image);

		Display disp = getWindowManager().getDefaultDisplay();//ディスプレイ領域のサイズを取得

		//ログを出力
		Log.i("Display","width: "+String.valueOf(disp.getWidth())+", height: "+String.valueOf(disp.getHeight()));

		// A picture that can't be opened or decoded leaves the card as it was.
		Bitmap bm = null;
		try {
			bm = getBitmapFromUri(uri);
			// decodeFileDescriptor returns null for data it cannot decode. Returning here leaves
			// the old picture and factor unchanged.
			if (bm == null) {
				return;
			}

			iv.setImageBitmap(bm);

			//ログを出力
			Log.i("Bitmap","width: "+String.valueOf(bm.getWidth())+", height: "+String.valueOf(bm.getHeight()));


		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		RelativeLayout.LayoutParams rp;

		if(bm.getWidth() >= bm.getHeight()){
			factor = ((float)disp.getWidth()/(float)bm.getWidth());

			//ログを出力
			Log.i("FACTOR","disp.getWidth: "+String.valueOf(disp.getWidth())+", bm.getWidth: "+String.valueOf(bm.getWidth())+", factor: "+String.valueOf(factor));

		    // If the picture already fits the display, factor is reset to 1 so small pictures are
		    // never enlarged.
		    if(disp.getWidth()>=bm.getWidth()){
		        factor = 1;
		    }
	
		    
		    rp = new RelativeLayout.LayoutParams((int)(bm.getWidth()*factor),(int)(bm.getHeight()*factor));

		    //ログを出力
		    Log.i("PARAMS","width: "+String.valueOf(bm.getWidth()*factor)+", height: "+String.valueOf(bm.getHeight()*factor));

		}else{

			factor = ((float)disp.getHeight()/(float)bm.getHeight());

			//ログを出力
			Log.i("FACTOR","disp.getWidth: "+String.valueOf(disp.getWidth())+", bm.getWidth: "+String.valueOf(bm.getWidth())+", factor: "+String.valueOf(factor));

		    if(disp.getHeight()>=bm.getHeight()){
		        factor = 1;
		    }
		    
		    rp = new RelativeLayout.LayoutParams((int)(bm.getWidth()*factor),(int)(bm.getHeight()*factor));

		    //ログを出力
		    Log.i("PARAMS","width: "+String.valueOf(bm.getWidth()*factor)+", height: "+String.valueOf(bm.getHeight()*factor));

		}

		iv.setLayoutParams(rp);

		// Resetting the matrix before scaling keeps an earlier picture's factor from being
		// multiplied in.
		Matrix m = iv.getImageMatrix();

		m.reset();

		m.postScale(factor, factor);

		iv.setImageMatrix(m);


		// Copies the name and message into globals and into the card's two fields. Each field's
		// width becomes the scaled picture width minus its left margin minus 50: 1080 - 40 - 50 =
		// 990.
		EditText UEdit = (EditText)findViewById(R.id.textView1);
		EditText MEdit = (EditText)findViewById(R.id.editText2);
		EditText Message = (EditText)findViewById(R.id.editTextMessage);
		EditText Name = (EditText)findViewById(R.id.editTextName);

		SpannableStringBuilder UstrSpannable = (SpannableStringBuilder)UEdit.getText();
		SpannableStringBuilder MstrSpannable = (SpannableStringBuilder)MEdit.getText();
		globals.SetName(UstrSpannable.toString());
		globals.SetMessage(MstrSpannable.toString());

		//編集部のレイアウト設定
		ViewGroup.LayoutParams lp1 = Edit_Message.getLayoutParams();
    	ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)lp1;
    	ViewGroup.LayoutParams lp2 = Edit_Name.getLayoutParams();
    	ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)lp2;

		Message.setText(MstrSpannable.toString());
		Message.setWidth((int)(bm.getWidth()*factor) - mlp1.leftMargin - 50);

		Name.setText(UstrSpannable.toString());
		Name.setWidth((int)(bm.getWidth()*factor) - mlp2.leftMargin - 50);

	}

	/**
	 * Same sizing for the bundled sample card, but fitted by width only, with a local factor. It
	 * also requests another ad for the banner.
	 */
	private void setImageView(){
		ImageView iv = (ImageView) findViewById(R.id.main_card_image);

		Display disp = getWindowManager().getDefaultDisplay();//ディスプレイ領域のサイズを取得

		//ログを出力
		Log.i("Display","width: "+String.valueOf(disp.getWidth())+", height: "+String.valueOf(disp.getHeight()));


		Bitmap bm = getBitmapFromResource(R.drawable.sample_card01);

		float factor = ((float)disp.getWidth()/(float)bm.getWidth());

		//ログを出力
		Log.i("FACTOR","disp.getWidth: "+String.valueOf(disp.getWidth())+", bm.getWidth: "+String.valueOf(bm.getWidth())+", factor: "+String.valueOf(factor));

	    if(disp.getWidth()>=bm.getWidth()){
	        factor = 1;
	    }

	    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams((int)(bm.getWidth()*factor),(int)(bm.getHeight()*factor));

	    //ログを出力
	    Log.i("PARAMS","width: "+String.valueOf(bm.getWidth()*factor)+", height: "+String.valueOf(bm.getHeight()*factor));

		iv.setLayoutParams(rp);

		Matrix m = iv.getImageMatrix();

		m.reset();

		m.postScale(factor, factor);

		iv.setImageMatrix(m);


		EditText UEdit = (EditText)findViewById(R.id.textView1);
		EditText MEdit = (EditText)findViewById(R.id.editText2);
		EditText Message = (EditText)findViewById(R.id.editTextMessage);
		EditText Name = (EditText)findViewById(R.id.editTextName);

		SpannableStringBuilder UstrSpannable = (SpannableStringBuilder)UEdit.getText();
		SpannableStringBuilder MstrSpannable = (SpannableStringBuilder)MEdit.getText();
		globals.SetName(UstrSpannable.toString());
		globals.SetMessage(MstrSpannable.toString());
		Message.setText(MstrSpannable.toString());
		Name.setText(UstrSpannable.toString());

		// Create an ad.
		adView = (AdView) findViewById(R.id.adView1);
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		// The ACTION_OPEN_DOCUMENT intent was sent with the request code
		// RESULT_PICK_IMAGEFILE. If the request code seen here doesn't match, it's the
		// response to some other intent, and the code below shouldn't run at all.

		if (requestCode == RESULT_PICK_IMAGEFILE && resultCode == Activity.RESULT_OK) {
			// The document selected by the user won't be returned in the intent.
			// Instead, a URI to that document will be contained in the return intent
			// provided to this method as a parameter.
			// Pull that URI using resultData.getData().
			Uri uri = null;
			// A result with no data intent leaves the card as it was.
			if (resultData != null) {
				uri = resultData.getData();
				setImageView(uri);
			}
		}
	}

	/**
	 * Opens the document read-only, decodes it and closes the descriptor. openFileDescriptor
	 * throws FileNotFoundException, which is an IOException, when the document cannot be opened.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor =
				getContentResolver().openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		parcelFileDescriptor.close();
		return image;
	}

	private Bitmap getBitmapFromResource(int resourceId){

		// Decodes the resource at the density scaling chosen by BitmapFactory for current
		// resources.
		Bitmap image = BitmapFactory.decodeResource(getResources(), resourceId);
		return image;

	}
	

	
	 /**
	  * Copies the view's drawing cache before turning the cache off. Turning it off releases the
	  * cached bitmap, so returning that bitmap directly would not be usable.
	  */
	 public Bitmap getViewCapture(View v_) {
	         
	        v_.setDrawingCacheEnabled(true); //キャッシュをオン
	        Bitmap bitmap_ = v_.getDrawingCache(); //キャッシュ所得
	 
	        Bitmap screenShot = Bitmap.createBitmap(bitmap_); //新にbitmapを作成
	         
	        v_.setDrawingCacheEnabled(false); //キャッシュをオフ
	         
	        return screenShot;
	         
	    }
	     
	    /**
	     * Writes the view's capture as a PNG to the given file, replacing its contents because
	     * append is false. Any error is printed and dropped; the stream is closed in finally.
	     */
	    public void saveCapture(View v_, File file_) {

	        FileOutputStream out = null;
	         

	            //captureObjectにキャプチャ取得
	            Bitmap captureObject = getViewCapture(v_);
	             
	            try {

	                out = new FileOutputStream(file_, false);
	                captureObject.compress(Bitmap.CompressFormat.PNG, 100, out);
	                out.flush();

	            } catch (Exception e) {
	                e.printStackTrace();
	            } finally {

	                if (out != null) {
	                    try {

	                        out.close();

	                    } catch (IOException e) {

	                    }
	                }
	            }
    	
		
	}
	     
	/**
	 * Saves into a MyCard folder on external storage, creating it if it does not exist, under a
	 * name of the form yyyyMMdd_HHmmss.png. The name only goes down to seconds, so a second save
	 * within the same second writes to the same path.
	 */
	public File saveBitmap(Bitmap saveImage) throws IOException{
		File dir = new File(Environment.getExternalStorageDirectory().getPath()+"/MyCard/");
		
		try {
            if(dir.exists() != true){
                dir.mkdir();
            }
        
        } catch (SecurityException e) {
            e.printStackTrace();
            throw e;
        }
        
        
		Date mDate = new Date();
		SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fileName = fileNameDate.format(mDate) + ".png" ;
		String AttachName = dir.getAbsolutePath() + "/" + fileName;

        // try-with-resources closes the stream even if compression fails. The IOException is
        // rethrown so the caller can show the failure toast.
        try (FileOutputStream out = new FileOutputStream(AttachName)) {
            saveImage.compress(Bitmap.CompressFormat.PNG, 100, out); // => PNG
            out.flush();

		} catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

		// Enters the saved PNG into the MediaStore with its file name as title, so gallery apps
		// can list it.
		ContentValues values = new ContentValues();
	    ContentResolver contentResolver = TopActivityP.this.getContentResolver();
	    values.put(Images.Media.MIME_TYPE,"image/png");
	    values.put(Images.ImageColumns.TITLE,fileName);
	    values.put(Images.Media.DATA,AttachName);
	    contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI,values);
		
		// Returns the folder rather than the file; the caller prints it in the save toast.
		return dir;
    }
	/**
	 * Wraps the whole string in one span with a radius-3 INNER blur. The result is a
	 * SpannableStringBuilder so callers can keep editing it; the NORMAL, OUTER and SOLID variants
	 * below differ only in blur style.
	 */
	public SpannableStringBuilder filter_string_INNER(String str){

        BlurMaskFilter blurFilter;
        MaskFilterSpan blurSpan;
        blurFilter = new BlurMaskFilter(3, BlurMaskFilter.Blur.INNER);
        blurSpan = new MaskFilterSpan(blurFilter);

        SpannableString sp_str = new SpannableString(str);
        sp_str.setSpan(blurSpan, 0, sp_str.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(sp_str);

		return sb;
	}

	public SpannableStringBuilder filter_string_NORMAL(String str){

        BlurMaskFilter blurFilter;
        MaskFilterSpan blurSpan;
        blurFilter = new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL);
        blurSpan = new MaskFilterSpan(blurFilter);

        SpannableString sp_str = new SpannableString(str);
        sp_str.setSpan(blurSpan, 0, sp_str.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(sp_str);

		return sb;
	}

	/**
	 * OUTER blur draws only outside the glyph outlines, and a blue foreground span is added across
	 * the same full range.
	 */
	public SpannableStringBuilder filter_string_OUTER(String str){

        BlurMaskFilter blurFilter;
        MaskFilterSpan blurSpan;
        blurFilter = new BlurMaskFilter(3, BlurMaskFilter.Blur.OUTER);
        blurSpan = new MaskFilterSpan(blurFilter);
        
        ForegroundColorSpan colorSpan;
        colorSpan = new ForegroundColorSpan(Color.BLUE);


        SpannableString sp_str = new SpannableString(str);
		sp_str.setSpan(blurSpan, 0, sp_str.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp_str.setSpan(colorSpan, 0, sp_str.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(sp_str);

		return sb;
	}

	/**
	 * SOLID blur keeps each glyph solid and adds a blurred edge outside it.
	 */
	public SpannableStringBuilder filter_string_SOLID(String str){

        BlurMaskFilter blurFilter;
        MaskFilterSpan blurSpan;
        blurFilter = new BlurMaskFilter(3, BlurMaskFilter.Blur.SOLID);
        blurSpan = new MaskFilterSpan(blurFilter);

        SpannableString sp_str = new SpannableString(str);
        sp_str.setSpan(blurSpan, 0, sp_str.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(sp_str);

		return sb;
	}
}
