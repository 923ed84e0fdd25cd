/*
 * Confirms the removal of one pin from the stock shown in a SingleStockActivity. The constructor
 * stores the activity, its pin fragment and the pin number. onCreate inflates the alert layout and
 * wires both buttons to onClick, and show sets the window width once the dialog exists. Both
 * buttons delete the pin from the activity's stock and redraw the fragment with the manager's
 * current zoom and pan; only the "no" button then sets placing back to true on the fragment.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.SingleStockActivity;
import org.torvevan.eBSR.fragments.single.SingleStockPinFragment;

public class DeleteSingleStockPinDialog extends Dialog implements android.view.View.OnClickListener {

    public SingleStockActivity act;
    public SingleStockPinFragment pf;
    public Button yes;
    public Button no;
    public TextView header;
    public int pinNb;

    /**
     * Alert Dialog allowing the user to delete a pin on the SingleStockActivity
     * @param a the SingleStockActivity calling the dialog
     * @param pf the SingleStockActivity's pinFragment
     * @param pinNb the pin's number in the DrawingList
     */
    public DeleteSingleStockPinDialog(Context context, SingleStockActivity a, SingleStockPinFragment pf, int pinNb) {
        super(context);
        this.act = a;
        this.pf = pf;
        this.pinNb = pinNb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws once content has
        // been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_stock);
        header = findViewById(R.id.alert_stock_pin_header);
        yes = findViewById(R.id.alert_stock_pin_yes);
        no = findViewById(R.id.alert_stock_pin_no);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    public void show() {
        super.show();
        Window window = getWindow();
        // Runs after super.show(), which calls onCreate on first display, so this size is the last
        // one applied; at a 1280-pixel screen width the dialog gets (int)(0.7 * 1280) = 896
        // pixels.
        window.setLayout((int)(0.7 * DataManager.getScreenWidth()), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
	public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alert_stock_pin_yes:
            	act.getStock().deletePointByPinNb(pinNb);
            	// clean is called before drawAfterZoom so the redraw starts from an emptied
            	// fragment and reflects the stock without the deleted pin.
            	pf.clean();
            	pf.drawAfterZoom(MainActivity.getManager()
						.getCurrentZoom(), MainActivity.getManager()
						.getCurrentPan(), act.getStock());
                dismiss();
                break;
            case R.id.alert_stock_pin_no:
            	act.getStock().deletePointByPinNb(pinNb);
                pf.clean();
            	pf.drawAfterZoom(MainActivity.getManager()
						.getCurrentZoom(), MainActivity.getManager()
						.getCurrentPan(), act.getStock());
				// Only this branch re-enables placing, and it does so after the delete and redraw.
				pf.setPlacing(true);
                dismiss();
                break;
        }
    }
}
