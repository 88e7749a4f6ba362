/*
 * Builds its layout in code: a bar for the current colour, three rows of twelve hues at falling
 * brightness, and a row of greys. Each swatch carries its colour in its click handler. That
 * handler stores the colour, repaints the bar, calls the listener and dismisses the dialog, so
 * each tap reports exactly one colour.
 */
package jp.melnevan.android.cardmaker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The colour picker of the app: the hue circle at a few brightnesses, then white, greys and black.
 * The bar at the top shows the current colour. A tap on a colour reports it once, makes it the
 * current one and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    private static final int HUES = 12;
    private static final float[] BRIGHTNESS = {1.0f, 0.75f, 0.5f};
    private static final int GREYS = 6;

    private OnColorChangedListener mListener;
    private int mCurrentColor;
    private View mCurrentView;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mCurrentColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 32 density-independent pixels, used as the height of the bar and of each swatch.
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        mCurrentView = new View(getContext());
        mCurrentView.setBackgroundColor(mCurrentColor);
        root.addView(mCurrentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));

        for (float brightness : BRIGHTNESS) {
            LinearLayout row = addRow(root);
            for (int i = 0; i < HUES; i++) {
                // The hue steps by 30 degrees, from 0 for i = 0 to 330 for i = 11, at full
                // saturation.
                addSwatch(row, Color.HSVToColor(new float[]{360.0f * i / HUES, 1.0f, brightness}), size);
            }
        }
        LinearLayout row = addRow(root);
        for (int i = 0; i < GREYS; i++) {
            // The greys run from 255 down to 0 in equal steps of 51: 255, 204, 153, 102, 51 and 0.
            int grey = 255 - 255 * i / (GREYS - 1);
            addSwatch(row, Color.rgb(grey, grey, grey), size);
        }
        setContentView(root);
    }

    private LinearLayout addRow(LinearLayout root) {
        LinearLayout row = new LinearLayout(getContext());
        root.addView(row);
        return row;
    }

    private void addSwatch(LinearLayout row, final int color, int size) {
        View swatch = new View(getContext());
        swatch.setBackgroundColor(color);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCurrentColor and the bar keep the pick in this dialog instance after it is
                // dismissed.
                mCurrentColor = color;
                mCurrentView.setBackgroundColor(color);
                mListener.colorChanged(color);
                dismiss();
            }
        });
        // A width of 0 with a weight of 1 splits each row equally between its swatches: twelve in
        // a hue row and six in the grey row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1.0f);
        lp.setMargins(1, 1, 1, 1);
        row.addView(swatch, lp);
    }
}
