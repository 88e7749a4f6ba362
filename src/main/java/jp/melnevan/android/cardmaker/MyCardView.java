/*
 * Inflates the card layout into this view and gives the message field a custom text-selection menu
 * with one item, which makes the selected text red and a quarter larger. Inflation must come
 * first, because both text views are looked up among the children it adds. The callback then
 * styles the message view's own editable text.
 */
package jp.melnevan.android.cardmaker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyCardView extends RelativeLayout{
	TextView textMessage;
	TextView textName;
	
	/**
	 * These initializers run after the superclass constructor, so the context is already set; the
	 * context must be an Activity whose application object is a Globals, or construction fails
	 * with a ClassCastException.
	 */
	Activity activity = (Activity)this.getContext();
	Globals globals = ((Globals)activity.getApplication());
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MyCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.main_layout, this);
		
		textMessage = (TextView) findViewById(R.id.editTextMessage);
		textName = (TextView) findViewById(R.id.editTextName);

		textMessage.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false tells the framework the menu was not changed on this
                            // pass.
                            return false;
                    }
                     
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                     
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            // Uses group 0 and the set-colour id that onActionItemClicked switches
                            // on; returning true lets the mode start.
                            menu.add(0, R.id.set_color_menu, Menu.NONE, getContext().getString(R.string.command_menu_set_color));
                            return true;
                    }
                     
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                		Editable text = textMessage.getEditableText();
                		int startIndex = 0;
                		int endIndex = 0;
                		// Without focus both indices stay 0, so the spans cover nothing.
                		if(textMessage.isFocused()){
                			startIndex = textMessage.getSelectionStart();
                    		endIndex = textMessage.getSelectionEnd();
                		}
                		
                        switch (item.getItemId()) {
                                case R.id.set_color_menu:
                                    {
                                        // 選択範囲を赤色の大きな文字にする
                                        // The spans go on the text itself, so earlier ones stay
                                        // and the characters are never read as markup.
                                    	text.setSpan(new RelativeSizeSpan(1.25f), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    	// For a selection from 3 to 7, both spans cover characters
                                    	// 3 to 6; because they are exclusive at both ends, text
                                    	// typed at index 3 or 7 does not take on the style.
                                    	text.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        return true;
                                    }
                        }
                        return false;
                    }
            });
		
	}

}
