/*
 * Lets the user pick an organizer name from a list. The tapped name is written to the entry view,
 * looked up through the organizer database adapter, and set both on the given event and on the
 * manager's current object. The adapter is opened just before the lookup and closed after both
 * assignments, and then the dialog closes.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.Organizer;
import org.torvevan.eBSR.sql.OrganizerDBAdapter;

public class ClientDialog extends Dialog {

    Context ctx;
    ListView list;
    ArrayList<String> choices;
    String header;
    TextView entry;
    Event current;

    public ClientDialog(Context ctx, ArrayList<String> choices, Event current, TextView entry){
        super(ctx);
        this.ctx = ctx;
        this.choices = choices;
        this.current = current;
        this.entry = entry;
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.selection_list_dialog);
        list = findViewById(R.id.selection_list);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, choices);
        list.setAdapter(arrayAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String res = choices.get(position);
                entry.setText(res);
                OrganizerDBAdapter ad = MainActivity.getManager().getOrganizerAdapter();
                ad.open();
                // The lookup is by the displayed string, so it has to match the stored name
                // exactly.
                Organizer client = ad.getOrganizerObjectByName(res);
                // The same returned object goes to the passed event and to the manager's current
                // object, so both refer to one organizer instance.
                current.setOrganizer(client);
                MainActivity.getManager().getCurrent().setOrganizer(client);
                ad.close();
                dismiss();
            }
        });
    }
}
