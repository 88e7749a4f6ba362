/*
 * Binds two parallel arrays, labels and drawable names, to rows inflated from mResource, whose
 * layout must hold filter_image and filter_text.
 */
package jp.melnevan.android.cardmaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the blur spinner: each shows the filter's icon (a drawable named in images) and its
 * label, in the closed spinner and in its drop-down. An item is its position, so the selected item reads "0" to "4".
 */
public class FilterAdapter extends BaseAdapter {

    private Context mContext;
    private int mResource;
    private String[] mItems;
    private String[] mImages;

    public FilterAdapter(Context context, int resource, String[] items, String[] images) {
        super();
        mContext = context;
        mResource = resource;
        mItems = items;
        mImages = images;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        // The position itself, boxed as an Integer, stands for the item; the labels are read only
        // by getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as it is. Both its image and its text are set again below, so
        // nothing from its old item stays.
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(mResource, parent, false);
        }
        // The drawable is looked up by name at run time, so images must be at least as long as
        // items.
        int resId = mContext.getResources().getIdentifier(mImages[position], "drawable", mContext.getPackageName());
        ((ImageView) row.findViewById(R.id.filter_image)).setImageResource(resId);
        ((TextView) row.findViewById(R.id.filter_text)).setText(mItems[position]);
        return row;
    }
}
