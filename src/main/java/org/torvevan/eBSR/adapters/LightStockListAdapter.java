/*
 * Shows stocks as rows with reference id, furniture type and place name, plus a colour tag. The
 * tag is green when resolved, blue when recurring but unresolved, and red otherwise. The list
 * constructor first passes the stocks through the manager's orderStocks.
 */
package org.torvevan.eBSR.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Stock;

/**
 * Custom ArrayAdapter used to display stocks in a list, with a color tag for their state.
 */
public class LightStockListAdapter extends ArrayAdapter<Stock> {
    Context context;

    public LightStockListAdapter(Context context, int layoutId) {
        super(context, layoutId);
        this.context=context;
    }

    public LightStockListAdapter(Context context, int layoutId, ArrayList<Stock> stocks) {
        // Ordering happens once here; items added later are not re-sorted.
        super(context, layoutId, MainActivity.getManager().orderStocks(stocks));
        this.context=context;
    }

    @Override
    public View getView(int pos,View view, ViewGroup parent) {
        View v=view;
        if(v==null){
            LayoutInflater vi=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v=vi.inflate(R.layout.full_stock_row, parent, false);
        }
        Stock s = getItem(pos);
        if (s != null) {
            TextView s_id = v.findViewById(R.id.stock_ref_label);
            TextView s_furniture = v.findViewById(R.id.stock_furniture_label);
            TextView s_place = v.findViewById(R.id.stock_item_label);
            View rectangle = v.findViewById(R.id.full_stock_color_tag);

            // Each label is null-checked, so a row layout without one of these views still
            // renders.
            if (s_id != null) s_id.setText(s.getId());
            if (s_furniture != null) s_furniture.setText(s.getFurniture().getType());
            if (s_place != null) s_place.setText(s.getPlace().getName());

            // Resolved is tested first, so a resolved recurring stock shows green, not blue.
            if (s.getState() == Stock.STATE_RESOLVED) rectangle.setBackgroundColor(context.getResources().getColor(R.color.green));
            else if (s.isRecurring()) rectangle.setBackgroundColor(context.getResources().getColor(R.color.blue));
            else rectangle.setBackgroundColor(context.getResources().getColor(R.color.red));
        }
        return v;
    }
}
