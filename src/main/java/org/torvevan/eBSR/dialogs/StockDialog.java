/*
 * Lists the stocks of the current room and opens the stock view of InventoryActivity either for
 * one of them or with none selected. The constructor sorts the current room's stock list through
 * the manager and keeps that list. onCreate shows its size in the counter and binds it to a
 * StockListAdapter. A row click makes that stock current, while the add button clears the current
 * stock; both then mark the activity as reached from the dialog, switch it to view 2 and dismiss.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.adapters.StockListAdapter;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;

public class StockDialog extends Dialog implements android.view.View.OnClickListener {

	public InventoryActivity c;
	public Room room;
	public ListView stocks;
	public Button add;
	public Button cancel;
	public StockListAdapter adapter;
	public ArrayList<Stock> stockList;
	public TextView count;

	public StockDialog(InventoryActivity a, Room r) {
        super(a);
        this.c = a;
        this.room = r;
        // Sorting happens before the list is captured, so row positions match the order used in
        // onItemClick. The list comes from the manager's current room, and the r argument is only
        // kept in room.
        MainActivity.getManager().sortStockList(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom());
        this.stockList = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getStockList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stock_dialog);
        cancel = findViewById(R.id.dialog_button_stock_cancel);
        add = findViewById(R.id.dialog_button_stock_add);
        stocks = findViewById(R.id.dialog_stock_list_view);
        count = findViewById(R.id.dialog_stock_counter);

        int size = stockList.size();
		// The counter is set once, from the list size at creation.
		count.setText(String.valueOf(size));

        adapter = new StockListAdapter(c.getApplicationContext(),R.layout.stock_row,stockList);
        stocks.setAdapter(adapter);
        stocks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                // position indexes stockList directly, the same list handed to the adapter.
	                final Stock item = stockList.get(position);
	                MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(item);
	                c.setFromDialog(true);
	                c.changeView(2);
	                dismiss();
				}
			});
        cancel.setOnClickListener(this);
        add.setOnClickListener(this);
    }

    public void show() {
        super.show();
        Window window = getWindow();
        // Unlike the other dialogs the height is fixed too; on a 1280x800 screen this gives 896 by
        // 720 pixels.
        window.setLayout((int)(0.7 * DataManager.getScreenWidth()), (int)(0.9 * DataManager.getScreenHeight()));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_button_stock_cancel:
                dismiss();
                break;
            case R.id.dialog_button_stock_add:
        		// The current stock is cleared before changeView(2), so the view opens with no
        		// stock selected.
        		MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(null);
        		c.setFromDialog(true);
	    		c.changeView(2);
        		dismiss();
                break;
        }
        dismiss();
    }

}
