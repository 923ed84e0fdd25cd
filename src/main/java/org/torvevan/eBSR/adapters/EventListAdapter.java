/*
 * Renders each Event as a row with its title and date range, reusing recycled views. The row
 * button makes that event current in MainActivity's manager and loads it from the database. It
 * then dismisses the EventDialog and asks the sync manager to retrieve the sync.
 */
package org.torvevan.eBSR.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.dialogs.EventDialog;

/**
 * Custom ArrayAdapter used to display events in a list.
 */
public class EventListAdapter extends ArrayAdapter<Event> {
    /**
     * Set only by the four-argument constructor; the row button dismisses it.
     */
    EventDialog dial;
    Context context;

    public EventListAdapter(Context context, int layoutId, List<Event> events, EventDialog mainAct) {
        super(context, layoutId, events);
        this.context = context;
        this.dial = mainAct;
    }

    public EventListAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.event_row, parent, false);
        }
        final Event e = getItem(position);
        if (e != null) {
            TextView row = v.findViewById(R.id.row_event_data_label);
            Button show_details = v.findViewById(R.id.row_event_data_button);

            // For a title "Expo" this gives "Expo - " followed by the from string, the start date,
            // the to string and the end date.
            String text = e.getTitle() + " - " + context.getResources().getString(R.string.from) + " " + e.getStartDate() + " " + context.getResources().getString(R.string.to) + " " + e.getEndDate();
            if (row != null) row.setText(text);
            show_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The event is made current before it is loaded, and the sync is requested
                    // only after the dialog closes.
                    MainActivity.getManager().setCurrent(e);
                    MainActivity.getManager().loadEventFromDb(e);
                    dial.dismiss();
                    MainActivity.getManager().getSyncManager().retrieveSync();
                }
            });
        }
        return v;
    }


}
