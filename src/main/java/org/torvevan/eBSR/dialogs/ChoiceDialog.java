/*
 * Shows a list of strings in a dialog and writes the tapped one into a target text view. A choice
 * is applied only when the stock's room has a database id above zero. In that case a given next
 * view becomes clickable, and otherwise a recipient_choice entry also looks up the recipient by
 * the chosen name and stores it on the stock. Every tap closes the dialog.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.sql.RecipientDBAdapter;

public class ChoiceDialog extends Dialog {

    Activity act;
    ListView list;
    ArrayList<String> choices;
    String header;
    int from;
    TextView entry;
    TextView next;
    Stock stock;

    public ChoiceDialog(Activity act, ArrayList<String> choices, String head, TextView entry, TextView next, Stock stock) {
        super(act);
        this.act = act;
        this.choices = choices;
        this.header = head;
        this.setCanceledOnTouchOutside(true);
        this.setTitle(header);
        this.entry = entry;
        this.next = next;
        this.stock = stock;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.selection_list_dialog);
        list = findViewById(R.id.selection_list);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, choices);
        list.setAdapter(arrayAdapter);


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A room with dbId 0, which is what a default Room has, blocks the choice
                // entirely, yet the dialog still closes below.
                if(stock.getRoom().getDbId() > 0) {
                    entry.setText(choices.get(position));
                    if (next != null) {
                        next.setClickable(true);
                    } else if(entry.getId() == R.id.recipient_choice){
                        RecipientDBAdapter ad = MainActivity.getManager().getRecipientAdapter();
                        ad.open();
                        stock.setRecipient(ad.getRecipientObjectByName(entry.getText().toString()));
                        ad.close();
                    }
                }
                if(isShowing()){
                    dismiss();
                }
            }
        });
    }
}
