/*
 * Lists the events in tmpList for a given date and lets the user start a new event. onCreate
 * registers this dialog as the main activity's current dialog, then builds an EventListAdapter
 * over tmpList with this dialog passed in. The add button makes a new Event the manager's current
 * event and opens an EventDetailDialog for it with the stored date. That dialog is then registered
 * on the activity in turn.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.adapters.EventListAdapter;
import org.torvevan.eBSR.containers.Event;

public class EventDialog extends Dialog implements android.view.View.OnClickListener {

	public Activity c;
	public ListView events;
	public Button add;
	public Button cancel;
	public EventListAdapter adapter;
	public String date;
	public ArrayList<Event>tmpList;

	public EventDialog(Activity a, ArrayList<Event> tmpList, String date) {
		super(a);
        this.c = a;
        this.tmpList = tmpList;
        this.date = date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The activity's dialog field points here only from onCreate on, that is, once the dialog
        // has been shown.
        MainActivity.getManager().getAct().dialog = this;
        setContentView(R.layout.event_dialog);
        cancel = findViewById(R.id.dialog_button_event_cancel);
        add = findViewById(R.id.dialog_button_event_add);
        events = findViewById(R.id.dialog_event_list_view);
        adapter = new EventListAdapter(c.getApplicationContext(),R.layout.event_row,tmpList,this);
        // When tmpList is null the list view gets no adapter and stays empty.
        if(tmpList!=null && adapter!=null)
        	events.setAdapter(adapter);
        cancel.setOnClickListener(this);
        add.setOnClickListener(this);
    }

    public void show() {
        super.show();
        Window window = getWindow();
        window.setLayout((int)(0.60 * DataManager.getScreenWidth()), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_button_event_cancel:
                dismiss();
                break;
            case R.id.dialog_button_event_add:
            	this.dismiss();
            	// The new event is made current before the detail dialog is built, since it is
            	// handed over through getCurrent().
            	MainActivity.getManager().setCurrent(new Event());
	            EventDetailDialog dialog = new EventDetailDialog(MainActivity.getManager().getAct(),true,MainActivity.getManager().getCurrent(),date);
	    		MainActivity.getManager().getAct().dialog = dialog;
	    		dialog.show();
                break;
        }
        // Runs after either case; dismissing a dialog that is no longer showing has no further
        // effect.
        this.dismiss();
    }

}
