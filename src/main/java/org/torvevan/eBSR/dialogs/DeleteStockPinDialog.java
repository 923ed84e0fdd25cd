/*
 * Confirms removal of a pin of the current stock when the pin is shown by either a PinFragment or
 * a FullPinFragment. The constructor turns placing off on whichever fragment was given, and
 * onClick picks the fragment to clean and redraw by testing pf for null. The stock is looked up
 * through the manager each time rather than kept in a field. Both buttons delete the pin; "no"
 * also sets placing back to true, and a touch outside cancels the dialog.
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
import org.torvevan.eBSR.fragments.PinFragment;
import org.torvevan.eBSR.fragments.full.FullPinFragment;

public class DeleteStockPinDialog extends Dialog implements android.view.View.OnClickListener {

    public Button yes;
    public Button no;
    public TextView header;
    public PinFragment pf;
    public FullPinFragment fpf;
    public int pinNb;

    /**
     * Alert Dialog allowing the user to delete a pin of the current stock
     * @param fpf the FullPinFragment showing the pin, or null
     * @param pf the PinFragment showing the pin, or null
     * @param pinNb the pin's number in the DrawingList
     */
    public DeleteStockPinDialog(Context context, FullPinFragment fpf, PinFragment pf, int pinNb) {
        super(context);
        this.pf = pf;
        this.fpf = fpf;
        // Placing is switched off while the dialog is up; when both fragments are non-null neither
        // branch matches and placing is left as it was.
        if(this.pf==null){
        	this.fpf.setPlacing(false);
        }else if(this.fpf==null){
        	this.pf.setPlacing(false);
        }
        this.pinNb = pinNb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_stock);
        // A touch outside cancels the dialog without running onClick, so the pin is kept and
        // placing stays off as set in the constructor.
        setCanceledOnTouchOutside(true);
        header = findViewById(R.id.alert_stock_pin_header);
        yes = findViewById(R.id.alert_stock_pin_yes);
        no = findViewById(R.id.alert_stock_pin_no);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    public void show() {
        super.show();
        Window window = getWindow();
        window.setLayout((int)(0.7 * DataManager.getScreenWidth()), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alert_stock_pin_yes:
            	// The stock is read through the manager's current event and inventory at click
            	// time, so it must still be the stock the pin number refers to.
            	MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().deletePointByPinNb(pinNb);
            	// pf null means the pin is shown in the FullPinFragment; otherwise pf is used even
            	// if fpf was also given.
            	if(pf==null){
            		fpf.clean();
                	fpf.drawAfterZoom(MainActivity.getManager()
    						.getCurrentZoom(), MainActivity.getManager()
    						.getCurrentPan(), MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock());
            	}else{
            		pf.clean();
                	pf.drawAfterZoom(MainActivity.getManager()
    						.getCurrentZoom(), MainActivity.getManager()
    						.getCurrentPan(), MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock());
            	}
                dismiss();
                break;
            case R.id.alert_stock_pin_no:
            	MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock().deletePointByPinNb(pinNb);
            	if(pf==null){
            		fpf.clean();
                	fpf.drawAfterZoom(MainActivity.getManager()
    						.getCurrentZoom(), MainActivity.getManager()
    						.getCurrentPan(), MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock());
    				// Placing returns to true only on this button, after the redraw.
    				fpf.setPlacing(true);
            	}else{
            		pf.clean();
                	pf.drawAfterZoom(MainActivity.getManager()
    						.getCurrentZoom(), MainActivity.getManager()
    						.getCurrentPan(), MainActivity.getManager().getCurrent().getCurrentInv().getCurrentStock());
    				pf.setPlacing(true);
            	}
                dismiss();
                break;
        }
    }
}
