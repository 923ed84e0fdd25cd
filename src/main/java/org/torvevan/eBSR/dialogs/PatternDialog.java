/*
 * Asks how rooms are to be selected before an inventory starts; the dialog cannot be closed by
 * touching outside it. Both the room-list and all-rooms buttons start InventoryActivity with the
 * same plain intent and then dismiss, so the choice is not passed on. No width is set, so the
 * window keeps its default size.
 */
package org.torvevan.eBSR.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Event;

public class PatternDialog extends Dialog implements android.view.View.OnClickListener {

    public Button allRoom;
    public Button roomList;
    public TextView header;
    public MainActivity c;
    public Event event;

    public PatternDialog(MainActivity a, Event e) {
        super(a);
        this.c = a;
        event = e;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_pattern);
        header = findViewById(R.id.alert_pattern_header);
        // The header text is set in code from the room_selection string rather than from the
        // layout.
        header.setText(c.getResources().getString(R.string.room_selection));

        allRoom = findViewById(R.id.alert_pattern_allroom);
        roomList = findViewById(R.id.alert_pattern_roomlist);
        
        allRoom.setOnClickListener(this);
        roomList.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Built before the switch, so an Intent is created on every click even when no case
        // matches.
        Intent intent = new Intent(c, InventoryActivity.class);
        switch (view.getId()) {
        	case R.id.alert_pattern_roomlist:
                c.startActivity(intent);
                dismiss();
                break;
        	case R.id.alert_pattern_allroom:
                c.startActivity(intent);
                dismiss();
                break;
        }
    }

}
