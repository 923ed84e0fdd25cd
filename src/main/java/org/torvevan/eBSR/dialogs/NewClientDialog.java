/*
 * Lets the user enter a new organizer name, saves it and attaches it to an event. On confirm the
 * name must be non-empty and not among the existing organizer names. The organizer is then created
 * in the database, read back by its row id, shown in the eventOrga label and set on both the
 * manager's current event and the given event, and that event is updated in the database. Each
 * database adapter is opened just before its calls and closed right after.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.Organizer;
import org.torvevan.eBSR.sql.EventDBAdapter;
import org.torvevan.eBSR.sql.OrganizerDBAdapter;

public class NewClientDialog extends Dialog implements android.view.View.OnClickListener {
    public Activity c;
    public Button yes;
    public Button no;
    public TextView org_2;
    public Event event;
    public TextView eventOrga;

    public OrganizerDBAdapter ca;
	public EventDBAdapter ea;

    public NewClientDialog(Activity a, Event e, TextView eventOrga) {
        super(a);
        this.c = a;
        this.event = e;
        this.eventOrga = eventOrga;
        this.ea = MainActivity.getManager().getEventAdapter();
		this.ca = MainActivity.getManager().getOrganizerAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recipient_dialog);

        // The field is declared as TextView but the view is cast to EditText, so a layout entry of
        // another type throws ClassCastException here.
        org_2 = (EditText) findViewById(R.id.recip_entry);


        yes = findViewById(R.id.alert_recip_yes);
        no = findViewById(R.id.alert_recip_no);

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
        InputMethodManager imm = (InputMethodManager)MainActivity.getManager().getAct().getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (view.getId()) {
	        case R.id.alert_recip_yes:
				// An empty name shows the fill_error toast and leaves the dialog open.
				if(!org_2.getText().toString().isEmpty() && !org_2.getText().toString().contentEquals("")){
					// A name already returned by getOrganizersNames() shows the organizer_error
					// toast and leaves the dialog open.
					if(!(ca.getOrganizersNames().contains(org_2.getText().toString()))){
						long currentTime = DataManager.getCurrentTimeMillis();
						Organizer org = null;
						ca.open();
						// All three date fields get the current time. The returned row id is used
						// to read the stored organizer back.
						long res = ca.createOrganizer(currentTime, currentTime, currentTime, org_2.getText().toString());
						org = ca.getOrganizerObjectByDbId(res);
						ca.close();
						 eventOrga.setText(org.getName());
						 // The organizer goes onto both the manager's current event and the passed
						 // event, but only the passed event is written back with updateEvent.
						 MainActivity.getManager().getCurrent().setOrganizer(org);
	 						event.setOrganizer(org);
	 						ea.open();
	 						ea.updateEvent(event,0L);
	 						ea.close();
	 						dismiss();
					}else {
						Toast.makeText(this.getContext(), c.getResources().getString(R.string.organizer_error), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this.getContext(), c.getResources().getString(R.string.fill_error), Toast.LENGTH_SHORT).show();
				}
				// The keyboard is hidden whether the entry was accepted or rejected; the dialog
				// itself is dismissed only after a successful save.
				imm.hideSoftInputFromWindow(org_2.getWindowToken(), 0);
				break;
			case R.id.alert_recip_no:
				imm.hideSoftInputFromWindow(org_2.getWindowToken(), 0);
				dismiss();
				break;
        }
    }

}
