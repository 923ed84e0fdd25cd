package org.torvevan.eBSR.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.ImageItem;

/**
 * Adapter of the picture grid: one cell per ImageItem, in the order of the stock's pictures, so
 * that cell i is picture i.
 */
public class GridViewAdapter extends ArrayAdapter<ImageItem> {
    private Context context;
    private int layoutResourceId;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, parent, false);
        }
        ImageView image = row.findViewById(R.id.picture_row_image);
        image.setImageBitmap(getItem(position).getImage());
        return row;
    }
}
