package org.torvevan.eBSR.adapters;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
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
 * The row order is fixed once at construction by the manager's orderStocks. Nothing here re-sorts
 * later additions.
 */
public class StockListAdapter extends ArrayAdapter<Stock> {

	Context context;

	/**
	 * Generic ArrayAdapter constructor
	 * @param context : the application context
	 * @param textViewResourceId : the resource id of the layout defined for each row
	 */
	public StockListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
	}
	
	/**
	 * Custom constructor
	 * Compute the order of the list
	 * @param context : the application context
	 * @param textViewResourceId : the resource id of the layout defined for each row
	 * @param stocks : the list of stocks
	 */
	public StockListAdapter(Context context, int textViewResourceId, ArrayList<Stock> stocks) {
		super(context, textViewResourceId, MainActivity.getManager().orderStocks(stocks));
		this.context = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		// Init of the View
		View view = convertView;

		// Create the new row if convertView does not already hold a reusable View
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			view = vi.inflate(R.layout.stock_row, parent, false);
		}
		
		// We get the stock for this row
		Stock stock = getItem(position);
	
		if (stock != null) {
			// We get the views that compose the row
			TextView labelView = view.findViewById(R.id.stock_data_label);
			
			// We fill them
			if (labelView != null) {
				// The first line is creation date, room name, place name and stock id, separated
				// by " - ".
				String start = stock.getCreationDate() + " - " + stock.getRoom().getName() + " - " + 
						stock.getPlace().getName() + " - " + stock.getId();
				String end = "\n" + stock.getCoverageString(context);
				String txt = start + end;
				SpannableString sp = new SpannableString(txt);
				
				// The numbers that are responsible of the coverage info (on the right part) is aligned to the opposite side of the text view
				sp.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start.length()+1, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				//  The color of the row depends of its state (recurring or finished)
				if (stock.getState() == Stock.STATE_RESOLVED) {
					labelView.setBackgroundColor(context.getResources().getColor(R.color.green));	
				} else {					
					if (stock.isRecurring()) {
						labelView.setBackgroundColor(context.getResources().getColor(R.color.blue));
					} else {
						labelView.setBackgroundColor(context.getResources().getColor(R.color.red));
					}
				}
				
				labelView.setText(sp);
			}
		}
		return view;
	}

}
