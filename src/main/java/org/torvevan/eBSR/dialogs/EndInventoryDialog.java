/*
 * Confirms the end of an inventory and, when a network connection exists, hands over to signature
 * capture. onClick clears the image cache and builds a signature name from the current event's
 * title, the inventory type and the organizer's database id. It then starts CaptureSignature for
 * result with request code 1 and switches the InventoryActivity to view 3. Without a connection
 * the activity shows its wifi toast instead, and the dialog is dismissed on either path.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.utils.CaptureSignature;
import org.torvevan.eBSR.utils.ImagesCache;

public class EndInventoryDialog extends Dialog implements android.view.View.OnClickListener {

    public Button yes;
    public Button no;
    public TextView header;
    /**
     * Signature name sent to CaptureSignature; it keeps its previous value, null on first use,
     * when the inventory type is neither 0 nor 1.
     */
    String signature;
    public InventoryActivity act;

    /**
     * End of inventory confirmation dialog 
     * @param a the InventoryActivity calling the dialog
     */
    public EndInventoryDialog(InventoryActivity a) {
        super(a);
        this.act = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_end);

        yes = findViewById(R.id.alert_finish_yes);
        no = findViewById(R.id.alert_finish_no);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    public void show() {
        super.show();
        Window window = getWindow();
        window.setLayout((int)(0.7 * DataManager.getScreenWidth()), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alert_finish_yes:
            		if(MainActivity.getManager().getAct().isNetworkConnected()){
           				try {
        					ImagesCache.getInstance().clearCache();
        					Intent signIntent = new Intent(act, CaptureSignature.class);
							Bundle signArgs = new Bundle();
							// Type 0 gives the "_input_signature_" form and type 1 the
							// "_output_signature_" form; for example title "Hall", organizer id 12
							// and type 0 give "Hall_input_signature_12".
							if(MainActivity.getManager().getCurrent().getCurrentInv().getType()==0)
								signature = MainActivity.getManager().getCurrent().getTitle()+"_input_signature_"+MainActivity.getManager().getCurrent().getOrganizer().getDbId();
							else if(MainActivity.getManager().getCurrent().getCurrentInv().getType()==1)
								signature = MainActivity.getManager().getCurrent().getTitle()+"_output_signature_"+MainActivity.getManager().getCurrent().getOrganizer().getDbId();
							signArgs.putString("sign", signature);
							// Sent under the key "client" next to the name under "sign".
							signArgs.putBoolean("client", false);
							signIntent.putExtras(signArgs);
				        	act.startActivityForResult(signIntent,1);
				        	act.changeView(3);
           				} catch (Exception e) {
           					e.printStackTrace();
           				}
                    }else {
                    	act.showWifiStateToast();
                    }
            		dismiss();
            	break;
            case R.id.alert_finish_no:
            		dismiss();
                break;
        }
    }


}
