/*
 * Runs a greeting-card editor screen: a picked picture is shown scaled to fit the display, with a
 * name field and a message field laid over it. onClick routes each button by id and changes the
 * size, width, position, background transparency or color of whichever field the radio group
 * selects, stepping 5 when the checkbox is checked and 1 otherwise. One color dialog serves both
 * swatches, and its listener acts on color_at, which onClick sets just before showing the dialog.
 * A separate HTML field gets font, bold, italic and underline tags from a text-selection menu
 * item. The card area can be captured to a timestamped PNG in external storage and registered with
 * the media store, while the ad view follows the activity's pause, resume and destroy calls.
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TopActivityL extends Activity implements View.OnClickListener {

	/**
	 * Set from the Application object in onCreate; moveActivity and both setImageView methods
	 * store the name and message through it as plain strings.
	 */
	static Globals globals;

	/**
	 * Request code that onActivityResult matches to know a result comes from the image picker
	 * started by the mode_advance button.
	 */
	private static final int RESULT_PICK_IMAGEFILE = 1000;

	/**
	 * Values for color_at that tell the shared color dialog's listener whether a pick is for the
	 * selected field's background or for the font color used in HTML tags.
	 */
	private static final int COLOR_PICKER_MODE_TEXT_BACKGROUND = 1;
	private static final int COLOR_PICKER_MODE_TEXT_CHARACTER = 2;

	private Context _context;

	/**
	 * Target of the next color pick; it stays -1 until a swatch is clicked, and with -1 the
	 * listener does nothing.
	 */
	private int color_at = -1;

	private LinearLayout backLayout;

	private String private_folder = new String("");
	
	ImageView ColorPalette_f;
	ImageView ColorPalette_b;

	EditText HtmlLEdit;

	EditText Edit_Message;
	EditText Edit_Name;

	LinearLayout preInputFrame;
	LinearLayout subInputFrame;

	private AdView adView = null;

	RadioGroup radioGroup;


	CheckBox checkBox;
	CheckBox checkBoxB;
	CheckBox checkBoxI;
	CheckBox checkBoxU;
	CheckBox checkBoxC;

	/**
	 * Last background color picked for the message field, and its alpha (0 to 255) kept
	 * separately; colorTmessage is what the transparency buttons step, not a value read back from
	 * the view.
	 */
	int ColorOfMessageBackground = 0;
	int colorTmessage = 0;

	/**
	 * Same pair of values for the name field.
	 */
	int ColorOfNameBackground = 0;
	int colorTname = 0;

	ColorPickerDialog mColorPickerDialog = null;

	/**
	 * Both start as opaque white, which is also the starting swatch color and the initial
	 * remembered background of both fields.
	 */
	int selectColor_b = Color.argb(255, 255, 255, 255);
	int selectColor_f = Color.argb(255, 255, 255, 255);

	InputMethodManager inputMethodManager;

	/**
	 * Scale from bitmap pixels to on-screen size, written by setImageView(Uri); 1.0 means the
	 * picture is shown at its own size.
	 */
	float factor = 1.0f;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		globals = (Globals)this.getApplication();

		setContentView(R.layout.top);

		Edit_Message = (EditText) findViewById(R.id.editTextMessage);
		ColorOfMessageBackground = selectColor_b;

		Edit_Name = (EditText) findViewById(R.id.editTextName);
		ColorOfNameBackground = selectColor_b;

		inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

		backLayout = (LinearLayout) findViewById(R.id.fep_omit);

		ColorPalette_f = (ImageView) findViewById(R.id.f_color_box);
		ColorPalette_f.setBackgroundColor(selectColor_f);

		ColorPalette_b = (ImageView) findViewById(R.id.b_color_box);
		ColorPalette_b.setBackgroundColor(selectColor_b);

		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		// radioButton2 selects the message field and radioButton1 the name field everywhere in
		// this class; the message field is the default target.
		radioGroup.check(R.id.radioButton2);
		// Switching the target repaints the background swatch with the color last picked for that
		// field, so the swatch matches the current target.
		radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radio  = (RadioButton)findViewById(checkedId);

				if (radio.isChecked()) {
					if (checkedId == R.id.radioButton1) {
						ColorPalette_b.setBackgroundColor(ColorOfNameBackground);
					} else {
						ColorPalette_b.setBackgroundColor(ColorOfMessageBackground);
					}
				}
			}
		});

		checkBox = (CheckBox) findViewById(R.id.checkBox);
		checkBox.setChecked(true);
		
		checkBoxB = (CheckBox) findViewById(R.id.checkBoxB);
		checkBoxB.setChecked(false);

		checkBoxI = (CheckBox) findViewById(R.id.checkBoxI);
		checkBoxI.setChecked(false);

		checkBoxU = (CheckBox) findViewById(R.id.checkBoxU);
		checkBoxU.setChecked(false);

		checkBoxC = (CheckBox) findViewById(R.id.checkBoxC);
		checkBoxC.setChecked(true);

		preInputFrame = (LinearLayout) findViewById(R.id.pre_input_frame);
		subInputFrame = (LinearLayout) findViewById(R.id.sub_input_frame);

		// The first frame starts filling the space and the second starts at zero height; the
		// mode_advance button swaps the two.
		LinearLayout.LayoutParams preInputlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		preInputFrame.setLayoutParams(preInputlp);

		LinearLayout.LayoutParams subInputlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		subInputFrame.setLayoutParams(subInputlp);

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

		// One dialog instance serves both swatches, and the listener reads color_at at pick time,
		// so onClick must set color_at before calling show.
		mColorPickerDialog = new ColorPickerDialog(this, new ColorPickerDialog.OnColorChangedListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
			public void colorChanged(int color) {

				switch (color_at) {
				case COLOR_PICKER_MODE_TEXT_BACKGROUND:
					selectColor_b = color;
					ColorPalette_b.setBackgroundColor(selectColor_b);

					boolean Message_checked = (radioGroup.getCheckedRadioButtonId() == R.id.radioButton2);
					boolean auto_checked = checkBox.isChecked();
					ColorDrawable colorDrawable;
					int colorInt;

					if (Message_checked) {
						// The alpha is read back from the field's current background so that the
						// picked RGB keeps the field's transparency; the cast requires the
						// background to be a ColorDrawable.
						colorDrawable = (ColorDrawable) Edit_Message.getBackground();
						colorInt = colorDrawable.getColor();

						colorTmessage = Color.alpha(colorInt);

						// A fully transparent field would hide the new color, so an alpha of 0
						// becomes 20. Example: the first pick on a transparent field gives
						// argb(20, r, g, b).
						if (colorTmessage == 0) colorTmessage = 20;

						Edit_Message.setBackgroundColor(Color.argb(colorTmessage, Color.red(color), Color.green(color), Color.blue(color)));
						// Keeps the opaque pick, not the alpha-applied color, so the radio
						// listener can show it on the swatch later.
						ColorOfMessageBackground = selectColor_b;
					} else {
						colorDrawable = (ColorDrawable) Edit_Name.getBackground();
						colorInt = colorDrawable.getColor();

						colorTname = Color.alpha(colorInt);

						if (colorTname == 0) colorTname = 20;

						Edit_Name.setBackgroundColor(Color.argb(colorTname, Color.red(color), Color.green(color), Color.blue(color)));
						ColorOfNameBackground = selectColor_b;
					}

					break;
				case COLOR_PICKER_MODE_TEXT_CHARACTER:
					// The font color only affects later tag applications in the HTML field; the
					// overlay fields are not recolored here.
					selectColor_f = color;
					ColorPalette_f.setBackgroundColor(selectColor_f);
					break;
				default:
					break;

				}

			}
		}, Color.WHITE);


		HtmlLEdit = (EditText) findViewById(R.id.textHtmlLView);
		// The selection menu drops the share item and adds one item that wraps the HTML field's
		// text in tags built from the four style checkboxes and the font color.
		HtmlLEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			// Returning false reports that the menu was not changed during prepare.
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}

			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.removeItem(android.R.id.shareText);
				menu.add(Menu.NONE, R.id.set_color_menu, 0, getString(R.string.command_menu_apply_font_pattern));
				return true;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean result = false;

				String strText = HtmlLEdit.getText().toString();
				
				boolean flagB = checkBoxB.isChecked();
				boolean flagI = checkBoxI.isChecked();
				boolean flagU = checkBoxU.isChecked();
				boolean flagC = checkBoxC.isChecked();

				switch (item.getItemId()) {
				case R.id.set_color_menu :

					String red = new String("");
					String preTag = new String("");
					String afterTag = new String("");
					
					// two-digit hex for each color component
					if (Color.red(selectColor_f) < 16){
						red = "0" + Integer.toHexString(Color.red(selectColor_f));
					} else {
						red = Integer.toHexString(Color.red(selectColor_f));
					}

					String green;
					if (Color.green(selectColor_f) < 16){
						green = "0" + Integer.toHexString(Color.green(selectColor_f));
					} else {
						green = Integer.toHexString(Color.green(selectColor_f));
					}

					String blue;
					if (Color.blue(selectColor_f) < 16){
						blue = "0" + Integer.toHexString(Color.blue(selectColor_f));
					} else {
						blue = Integer.toHexString(Color.blue(selectColor_f));
					}

					// Example: rgb(10, 200, 255) gives "0a" + "c8" + "ff" = "0ac8ff"; without the
					// zero padding, 10 would become "a" and the color would have only five digits.
					String hex_str = red + green + blue;
					
					// Opening tags go font, b, i, u and closing tags go u, i, b, font, so the tags
					// nest. With color and bold checked the result is <font
					// color="#0ac8ff"><b>text</b></font>.
					if (flagC) {
						preTag += "<font color=\"#" + hex_str + "\">";
					}
					if (flagB) {
						preTag += "<b>";
					}
					if (flagI) {
						preTag += "<i>";
					}
					if (flagU) {
						preTag += "<u>";
					}

					if (flagU) {
						afterTag += "</u>";
					}
					if (flagI) {
						afterTag += "</i>";
					}
					if (flagB) {
						afterTag += "</b>";
					}
					if (flagC) {
						afterTag += "</font>";
					}

					// toString() drops any spans already in the field, so applying a pattern
					// restyles the whole text with only the current checkbox set. Earlier colors
					// or styles are lost, and the selection range is ignored.
					// The text is escaped, so its own <, > and & stay characters.
					HtmlLEdit.setText(Html.fromHtml(preTag + Html.escapeHtml(strText) + afterTag));
					result = true;
					break;

				}
				return result;
			}
		});

		// The ad is requested once the layout is in place; the lifecycle methods below pause,
		// resume and destroy it.
		adView = (AdView)findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	/**
	 * Copies the name and message inputs to globals as plain text (toString drops styling) and
	 * then starts cls, so the next activity can read them from globals. It relies on onCreate
	 * having set globals first.
	 */
	private void moveActivity(Class<?> cls) {
		EditText nameInput = (EditText) findViewById(R.id.textView1);
		EditText messageInput = (EditText) findViewById(R.id.editText2);

		SpannableStringBuilder nameSpannable = (SpannableStringBuilder)nameInput.getText();
		SpannableStringBuilder messageSpannable = (SpannableStringBuilder)messageInput.getText();

		globals.SetName(nameSpannable.toString());
		globals.SetMessage(messageSpannable.toString());
		Intent intent = new Intent();
		intent.setClass(TopActivityL.this, cls);
		startActivity(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	public void onClick(View v) {

		// Every editing button acts on the field chosen by the radio group; the step is 5 when the
		// checkbox is checked (the default) and 1 otherwise.
		int checkedId = radioGroup.getCheckedRadioButtonId();

		boolean Message_checked = (checkedId == R.id.radioButton2);
		boolean auto_checked = checkBox.isChecked();

		int movepx;
		if (auto_checked) {
			movepx = 5;
		} else {
			movepx = 1;
		}

		// Size, width and margin objects are read for both fields up front, and the cases below
		// use them as the base for a single step.
		float size_message = Edit_Message.getTextSize();
		float size_name = Edit_Name.getTextSize();

		int width_message = Edit_Message.getWidth();
		int width_name = Edit_Name.getWidth();

		ViewGroup.LayoutParams lp1 = Edit_Message.getLayoutParams();
		// The cast requires the fields' parent to give them margin layout params; the move cases
		// change this same object and set it back on the field.
		ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)lp1;

		ViewGroup.LayoutParams lp2 = Edit_Name.getLayoutParams();
		ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)lp2;

		switch (v.getId()) {
		
		case R.id.mode_advance:
			// Opens the system document picker for any image, and the result arrives in
			// onActivityResult. The frame swap below runs at once, without waiting for the pick.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");

			startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
			
			LinearLayout.LayoutParams preInputlp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
			preInputFrame.setLayoutParams(preInputlp);

			LinearLayout.LayoutParams subInputlp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			subInputFrame.setLayoutParams(subInputlp);
			break;
			
		case R.id.mode_simple:
			// Hides the keyboard and moves focus to backLayout before the capture, so that neither
			// overlay field holds focus while the card is drawn.
			inputMethodManager.hideSoftInputFromWindow(backLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			backLayout.requestFocus();
			
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.main_card_image_with_font);

			try {
				// The card area, meaning the picture plus the overlay fields, is drawn to a bitmap
				// and written as a PNG. The toast shows the path that saveBitmap returns, which is
				// the folder.
				File file = saveBitmap(getViewCapture(rl));

				String toastMessage;

				toastMessage = getString(R.string.toast_message_string_save_card_to_png) 
						+ "\n" + file.toString();

				Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();

			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getString(R.string.toast_message_string_save_card_failed), Toast.LENGTH_LONG).show();
			}
	
			break;
		case R.id.b_color_box:
			// color_at is set before show so that the shared listener knows the target.
			color_at = COLOR_PICKER_MODE_TEXT_BACKGROUND;

			mColorPickerDialog.show();
			break;
		case R.id.f_color_box:
			color_at = COLOR_PICKER_MODE_TEXT_CHARACTER;
			mColorPickerDialog.show();
			break;

		case R.id.button1:
			if (Message_checked) {
				// getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX; with the
				// default sp unit the value would be scaled again. Size always moves by 1 px
				// whatever the checkbox says. Example: 42 px becomes 43 px.
				Edit_Message.setTextSize(TypedValue.COMPLEX_UNIT_PX, size_message + 1);
			} else {
				Edit_Name.setTextSize(TypedValue.COMPLEX_UNIT_PX, size_name + 1);
			}
			break;
		case R.id.button2:
			if (Message_checked) {
				Edit_Message.setTextSize(TypedValue.COMPLEX_UNIT_PX, size_message - 1);
			} else {
				Edit_Name.setTextSize(TypedValue.COMPLEX_UNIT_PX, size_name - 1);
			}
			break;
		// The width grows by the step from the measured width, and button8 shrinks it the same
		// way.
		case R.id.button7:
			if (Message_checked) {
				Edit_Message.setWidth(width_message + movepx);
			} else {
				Edit_Name.setWidth(width_name + movepx);
			}
			break;
		case R.id.button8:
			if (Message_checked) {
				Edit_Message.setWidth(width_message - movepx);
			} else {
				Edit_Name.setWidth(width_name - movepx);
			}
			break;

		// Raises opacity: alpha comes from the tracked field, RGB from the current background, and
		// the result is clamped at 255. Example with step 5: 252 becomes 255, not 257.
		case R.id.button9:
			ColorDrawable colorDrawable;
			int colorInt;

			if (Message_checked) {
				colorDrawable = (ColorDrawable) Edit_Message.getBackground();
				colorInt = colorDrawable.getColor();

				if (colorTmessage + movepx > 255) colorTmessage = 255;
				else colorTmessage += movepx;

				Edit_Message.setBackgroundColor(Color.argb(colorTmessage, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));
			} else {
				colorDrawable = (ColorDrawable) Edit_Name.getBackground();
				colorInt = colorDrawable.getColor();

				if (colorTname + movepx > 255) colorTname = 255;
				else colorTname += movepx;

				Edit_Name.setBackgroundColor(Color.argb(colorTname, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));
			}
			Log.i("ALPHA", "colorTmessage: " + String.valueOf(colorTmessage) + ", colorTname: " + String.valueOf(colorTname));
			break;
		// Lowers opacity the same way and clamps at 0; at 0 the field background is fully
		// transparent.
		case R.id.button10:
			if (Message_checked) {
				colorDrawable = (ColorDrawable) Edit_Message.getBackground();
				colorInt = colorDrawable.getColor();

				if (colorTmessage - movepx < 0) colorTmessage = 0;
				else colorTmessage -= movepx;

				Edit_Message.setBackgroundColor(Color.argb(colorTmessage, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));
			} else {
				colorDrawable = (ColorDrawable) Edit_Name.getBackground();
				colorInt = colorDrawable.getColor();

				if (colorTname - movepx < 0) colorTname = 0;
				else colorTname -= movepx;

				Edit_Name.setBackgroundColor(Color.argb(colorTname, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));
			}
			Log.i("ALPHA", "colorTmessage: " + String.valueOf(colorTmessage) + ", colorTname: " + String.valueOf(colorTname));
			break;
		// Lowering topMargin moves the field up and button4 raises it to move down. No bound is
		// applied, so margins can go negative.
		case R.id.button3:
			if (Message_checked) {
				mlp1.setMargins(mlp1.leftMargin, mlp1.topMargin - movepx, mlp1.rightMargin, mlp1.bottomMargin);
				Edit_Message.setLayoutParams(mlp1);
				Log.i("UP", "mlp1");
			} else {
				mlp2.setMargins(mlp2.leftMargin, mlp2.topMargin - movepx, mlp2.rightMargin, mlp2.bottomMargin);
				Edit_Name.setLayoutParams(mlp2);
				Log.i("UP", "mlp2");
			}
			break;
		case R.id.button4:
			if (Message_checked) {
				mlp1.setMargins(mlp1.leftMargin, mlp1.topMargin + movepx, mlp1.rightMargin, mlp1.bottomMargin);
				Edit_Message.setLayoutParams(mlp1);
				Log.i("DOWN", "mlp1");
			} else {
				mlp2.setMargins(mlp2.leftMargin, mlp2.topMargin + movepx, mlp2.rightMargin, mlp2.bottomMargin);
				Edit_Name.setLayoutParams(mlp2);
				Log.i("DOWN", "mlp2");
			}
			break;
		// Changes leftMargin: button5 moves the field right and button6 moves it left, by the same
		// step.
		case R.id.button5:
			if (Message_checked) {
				mlp1.setMargins(mlp1.leftMargin + movepx, mlp1.topMargin, mlp1.rightMargin, mlp1.bottomMargin);
				Edit_Message.setLayoutParams(mlp1);
			} else {
				mlp2.setMargins(mlp2.leftMargin + movepx, mlp2.topMargin, mlp2.rightMargin, mlp2.bottomMargin);
				Edit_Name.setLayoutParams(mlp2);
			}
			break;
		case R.id.button6:
			if (Message_checked) {
				mlp1.setMargins(mlp1.leftMargin - movepx, mlp1.topMargin, mlp1.rightMargin, mlp1.bottomMargin);
				Edit_Message.setLayoutParams(mlp1);
			} else {
				mlp2.setMargins(mlp2.leftMargin - movepx, mlp2.topMargin, mlp2.rightMargin, mlp2.bottomMargin);
				Edit_Name.setLayoutParams(mlp2);
			}
			break;

		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.command_menu, menu);

		return true;
	}
	/**
	 * The drawing item starts DrawActivity but returns false; the exit item finishes this activity
	 * and reports the item as handled.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		case R.id.show_draw_tool:
			Intent intent = new Intent(this, DrawActivity.class);
			startActivity(intent);			
			break;
		case R.id.exit_tool:
			finish();
			result = true;
			break;
		}
		return result;
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events can open the exit dialog. The back key-down that opens it is consumed,
		// so the key-up does not finish the activity behind the dialog; other events go on to super.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return super.dispatchKeyEvent(event);

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:

			// Every back press builds and shows a new dialog. Yes finishes the activity, and
			// Cancel or touching outside the cancelable dialog only closes it.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(R.string.gui_top_back_key_pushed_title);
			alertDialogBuilder.setMessage(R.string.gui_top_back_key_pushed_message);

			alertDialogBuilder.setPositiveButton(R.string.gui_top_back_key_exit_yes, 
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog, int which) {
					finish();
				}
			});

			alertDialogBuilder.setNegativeButton(R.string.gui_top_back_key_exit_cancel, 
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return true;
		}

		return super.dispatchKeyEvent(event);
	}
	
	public void onPause() {
		// The null check covers the field's initial null. The ad is paused before super.onPause,
		// resumed after super.onResume and destroyed before super.onDestroy.
		if (adView != null) {
			adView.pause();
		}
		
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		
		if (adView != null) {
			adView.resume();
		}
	}

	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		
		super.onDestroy();
	}

	/**
	 * Adds a MediaStore images row that points at path with the PNG mime type, so gallery apps
	 * list the file; saveBitmap does the same inline and also adds a title.
	 */
	private void registAndroidDB(String path) {
		ContentValues values = new ContentValues();   
		ContentResolver contentResolver = this.getContentResolver();
		values.put(Images.Media.MIME_TYPE, "image/png");
		values.put(Images.Media.DATA, path);
		contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Shows the picked picture scaled to fit the display, stores the inputs in globals, copies
	 * them onto the overlay fields and narrows each overlay so it fits inside the picture.
	 */
	private void setImageView(Uri uri) {
		ImageView iv = (ImageView) findViewById(R.id.main_card_image);
		Display disp = getWindowManager().getDefaultDisplay();
		
		Log.i("Display", "width: " + String.valueOf(disp.getWidth()) 
				+ ", height: " + String.valueOf(disp.getHeight()));

		// A picture that can't be opened or decoded leaves the card as it was.
		Bitmap bm = null;
		try {
			bm = getBitmapFromUri(uri);
			if (bm == null) {
				return;
			}
	
			iv.setImageBitmap(bm);
			
			Log.i("Bitmap", "width: " + String.valueOf(bm.getWidth()) 
								+ ", height: " + String.valueOf(bm.getHeight()));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		RelativeLayout.LayoutParams rp;

		// Landscape or square pictures fit to the display width and portrait ones to its height.
		// Pictures already smaller than that side keep factor 1.0 and are never enlarged. Example:
		// a 1080 px wide display and a 2160×1440 picture give factor 0.5 and a 1080×720 view.
		if (bm.getWidth() >= bm.getHeight()) {
			factor = (float)disp.getWidth() / (float)bm.getWidth();
			Log.i("FACTOR", "disp.getWidth: " + String.valueOf(disp.getWidth()) 
			+ ", disp.getWidth: " + String.valueOf(bm.getWidth()) + ", factor: " + String.valueOf(factor));
			if (disp.getWidth() >= bm.getWidth()) {
				factor = 1.0f;
			} 
			rp = new RelativeLayout.LayoutParams((int)(bm.getWidth() * factor), (int)(bm.getHeight() * factor));

			Log.i("PARAMS", "width: " + String.valueOf(bm.getWidth() * factor) 
					+ ", height: " + String.valueOf(bm.getHeight() * factor));

		} else {
			// Example: a 1920 px tall display and a 1000×3840 picture give factor 0.5 and a
			// 500×1920 view.
			factor = (float)disp.getHeight() / (float)bm.getHeight();
			Log.i("FACTOR", "disp.getWidth: " + String.valueOf(disp.getWidth()) 
					+ ", disp.getWidth: " + String.valueOf(bm.getWidth()) + ", factor: " + String.valueOf(factor));
			if (disp.getHeight() >= bm.getHeight()) {
				factor = 1.0f;
			} 
			rp = new RelativeLayout.LayoutParams((int)(bm.getWidth() * factor), (int)(bm.getHeight() * factor));

			Log.i("PARAMS", "width: " + String.valueOf(bm.getWidth() * factor) 
					+ ", height: " + String.valueOf(bm.getHeight() * factor));
		}

		iv.setLayoutParams(rp);
		// The image matrix is reset and then scaled by the same factor used for the view size, so
		// both describe the same box.
		Matrix m = iv.getImageMatrix();
		m.reset();
		m.postScale(factor, factor);
		iv.setImageMatrix(m);

		EditText nameInput = (EditText) findViewById(R.id.textView1);
		EditText messageInput = (EditText) findViewById(R.id.editText2);
		EditText messageOverlay = (EditText) findViewById(R.id.editTextMessage);
		EditText nameOverlay = (EditText) findViewById(R.id.editTextName);

		SpannableStringBuilder nameSpannable = (SpannableStringBuilder)nameInput.getText();
		SpannableStringBuilder messageSpannable = (SpannableStringBuilder)messageInput.getText();
		globals.SetName(nameSpannable.toString());
		globals.SetMessage(messageSpannable.toString());

		ViewGroup.LayoutParams lp1 = Edit_Message.getLayoutParams();
		ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)lp1;

		ViewGroup.LayoutParams lp2 = Edit_Name.getLayoutParams();
		ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)lp2;
		
		messageOverlay.setText(messageSpannable.toString());
		// Each overlay ends 50 px short of the picture's scaled width after its own left margin.
		// Example: a 1080 px picture and a 30 px margin give a width of 1080 − 30 − 50 = 1000.
		messageOverlay.setWidth((int)(bm.getWidth() * factor) - mlp1.leftMargin - 50);

		nameOverlay.setText(nameSpannable.toString());
		nameOverlay.setWidth((int)(bm.getWidth() * factor) - mlp2.leftMargin - 50);
	}

	/**
	 * Runs the same layout steps for the bundled sample card but fits to width only. It uses a
	 * local factor, so the field factor keeps its value, and it requests an ad again.
	 */
	private void setImageView() {
		ImageView iv = (ImageView) findViewById(R.id.main_card_image);
		Display disp = getWindowManager().getDefaultDisplay();
		
		Log.i("Display", "width: " + String.valueOf(disp.getWidth()) 
				+ ", height: " + String.valueOf(disp.getHeight()));

		int bm_width;
		int bm_height;

		Bitmap bm = getBitmapFromResource(R.drawable.sample_card01);
		
		bm_width = bm.getWidth();
		bm_height = bm.getHeight();
		float factor = (float)disp.getWidth() / (float)bm.getWidth();
		
		Log.i("FACTOR", "disp.getWidth: " + String.valueOf(disp.getWidth()) 
				+ ", bm.getWidth: " + String.valueOf(bm.getWidth()) + ", factor: " + String.valueOf(factor));
		
		if (disp.getWidth() >= bm_width) {
			factor = 1.0f;
		} 
		
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams((int)(bm_width * factor), (int)(bm_height * factor));

		Log.i("PARAMS", "width: " + String.valueOf(bm_width * factor) 
				+ ", height: " + String.valueOf(bm_height * factor));
		
		iv.setLayoutParams(rp);
		Matrix m = iv.getImageMatrix();
		m.reset();
		m.postScale(factor, factor);
		iv.setImageMatrix(m);

		EditText nameInput = (EditText) findViewById(R.id.textView1);
		EditText messageInput = (EditText) findViewById(R.id.editText2);
		EditText messageOverlay = (EditText) findViewById(R.id.editTextMessage);
		EditText nameOverlay = (EditText) findViewById(R.id.editTextName);

		SpannableStringBuilder nameSpannable = (SpannableStringBuilder)nameInput.getText();
		SpannableStringBuilder messageSpannable = (SpannableStringBuilder)messageInput.getText();
		globals.SetName(nameSpannable.toString());
		globals.SetMessage(messageSpannable.toString());
		
		messageOverlay.setText(messageSpannable.toString());
		nameOverlay.setText(nameSpannable.toString());

		adView = (AdView)findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// 画像を選択する
		if (requestCode == RESULT_PICK_IMAGEFILE && resultCode == RESULT_OK && resultData != null) {
			Uri uri = resultData.getData();
			setImageView(uri);
		}
	}
	
	/**
	 * Opens the content read-only, decodes it and closes the descriptor. It returns null when the
	 * data is not a decodable image, and openFileDescriptor throws FileNotFoundException, an
	 * IOException, when the content can't be opened.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		parcelFileDescriptor.close();
		return image;
	}

	private Bitmap getBitmapFromResource(int id) {
		Bitmap image = BitmapFactory.decodeResource(getResources(), id);
		
		return image;
	}

	/**
	 * The copy is made before the cache is disabled, because disabling the cache releases the
	 * cached bitmap; the caller owns the returned copy.
	 */
	public Bitmap getViewCapture(View view) {
		view.setDrawingCacheEnabled(true);
		Bitmap cache = view.getDrawingCache(); 
		Bitmap screenShot = Bitmap.createBitmap(cache); 
		view.setDrawingCacheEnabled(false);
		return screenShot;
	}

	@SuppressWarnings("resource")
	public void saveCapture(View view, File file) {
		Bitmap capture = getViewCapture(view);
		FileOutputStream fos = null;
		try {
			try {
				fos = new FileOutputStream(file, false);
				capture.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} 
			catch (Exception e) {
				e.printStackTrace(); 
			} 
			finally {
				if (fos != null) {
					fos.close();
				}
			}
		}
		catch (IOException ie) {
		}
	}

	/**
	 * Creates the MyCard folder under the external storage root if needed; mkdir makes only that
	 * last level. Files are named yyyyMMdd_HHmmss.png in local time, so two saves within the same
	 * second write to the same file.
	 */
	public File saveBitmap(Bitmap saveImage) throws IOException {
		String root = Environment.getExternalStorageDirectory().getPath();
		File file = new File(root + "/MyCard/");
		
		try{
			if(!file.exists()){
				file.mkdir();
			}
		}
		catch(SecurityException e){
			e.printStackTrace();
			throw e;
		}

		Date mDate = new Date();
		SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fileName = fileNameDate.format(mDate) + ".png";
		String AttachName = file.getAbsolutePath() + "/" + fileName;

		// try-with-resources closes the stream even when compress or flush throws, and the
		// exception is then rethrown to the caller.
		try (FileOutputStream out = new FileOutputStream(AttachName)) {

			saveImage.compress(Bitmap.CompressFormat.PNG, 100, out);

			out.flush();

		}
		catch(IOException e){
			e.printStackTrace();
			throw e;
		}

		// The media store row makes the new PNG visible to gallery apps; the method then returns
		// the folder rather than the file.
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = this.getContentResolver();
		values.put(Images.Media.MIME_TYPE, "image/png");
		values.put(Images.Media.TITLE, fileName);
		values.put(Images.Media.DATA, AttachName);

		contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}
}
