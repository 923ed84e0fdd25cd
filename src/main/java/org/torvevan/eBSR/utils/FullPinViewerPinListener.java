package org.torvevan.eBSR.utils;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.fragments.full.FullPinViewerFragment;

/**
 * OnClickListener used for FullPinViewer Fragment when a user click on a pin
 */
public class FullPinViewerPinListener implements View.OnClickListener {
	
	FullPinViewerFragment fpv;
	ListView list;
	Stock stock;
	int index;
	ArrayList<Stock> stocks;
	
	/**
	 * Constructor
	 * @param fpv Current fragment
	 * @param list ListView
	 * @param stockList Stocks list
	 * @param data Clicked Stock 
	 */
	public FullPinViewerPinListener(FullPinViewerFragment fpv, ListView list, ArrayList<Stock> stockList, Stock data){
		this.fpv = fpv;
		this.list = list;
		this.stock = data;
		
		// Finds the clicked stock's row by getDbId. If none matches, index stays 0 and the first
		// row is used.
		for (int i=0; i<stockList.size(); i++){
			if (stockList.get(i).getDbId() == data.getDbId()){
				index = i;
				break;
			}
		}
	}
	/**
	 * Called when a user click on a pin
	 */
	@Override
	public void onClick(View v) {
		// clicked and index are set before performItemClick, which runs the list's item click
		// handler.
		fpv.clicked = true;
		fpv.index = index;
		list.performItemClick(list, index, list.getItemIdAtPosition(index));
		list.setSelection(index);
		list.requestFocus();
		// The view is cleared and the zoom reset before redrawing with the manager's current zoom,
		// pan and stock.
		fpv.clean();
		fpv.resetZoom();
		fpv.drawAfterZoom(MainActivity.getManager().getCurrentZoom(),
				MainActivity.getManager().getCurrentPan(), MainActivity
						.getManager().getCurrent().getCurrentInv()
						.getCurrentStock());
	}

}
