package org.torvevan.eBSR.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.TypeOfDBAdapter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows show a room's name and its floor on a tinted badge. With occupation true a status suffix
 * and colour are added; otherwise the floor and room type are read from the database.
 */
public class RoomListAdapter extends ArrayAdapter<Room>{


	Context context;
	List<Room> list;
	boolean occupation;

	/**
	 * Generic ArrayAdapter constructor
	 * @param context : the application context
	 * @param textViewResourceId : the resource id of the layout defined for each row
	 */
	public RoomListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
	}

	/**
	 * Custom Constructor
	 * @param context : the application context
	 * @param textViewResourceId : the resource id of the layout defined for each row
	 * @param rooms : the list of rooms to display
	 * @param occupation : is the list an occupation list
	 */
	public RoomListAdapter(Context context, int textViewResourceId, List<Room> rooms, boolean occupation) {
		super(context, textViewResourceId, rooms);
		this.context = context;
		this.list = rooms;
		this.occupation = occupation;
		// Collections.sort reorders the same list object the caller passed in, which is also the
		// list this adapter displays.
		order();
		if (MainActivity.getManager().getCurrent() != null) {
			InventoryActivity.findIndex(rooms, MainActivity.getManager().getCurrent().getCurrentRoom());
		}
	}

	// Automatically order the list after adding an item
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		order();
	}

	/**
	 * Order rooms in the list by floor ASC and name ASC
	 */
	private void order() {
		if (list == null) {
			return;
		}
		Collections.sort(list, new Comparator<Room>() {

			@Override
			public int compare(Room r1, Room r2) {
				// Rooms are sorted by floor, lowest first, then by name using case-sensitive
				// String.compareTo. For example, floor 1 "B" comes before floor 2 "A".
				if (r1.getFloor() == r2.getFloor()) {
					return r1.getName().compareTo(r2.getName());
				} else {
					return r1.getFloor() - r2.getFloor();
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		// Init of the View
		View view = convertView;

		// Create the new row if convertView does not already hold a reusable View
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			view = vi.inflate(R.layout.room_row, parent, false);
		}

		// We get the room for this row
		Room room = getItem(position);

		if (room != null) {

			RoomDBAdapter rdba = MainActivity.getManager().getRoomAdapter();
			TypeOfDBAdapter tdba = MainActivity.getManager().getTypeOfAdapter();
			// Both database adapters stay open for the whole row and are closed together at the
			// end of the room block.
			rdba.open();
			tdba.open();
			TextView labelView = view.findViewById(R.id.row_room_data_label);
			TextView floorView = view.findViewById(R.id.row_room_floor);
			// The different shades of colors are compute automatically
			int o = (room.getFloor()*194)%0xFF;
			floorView.setText(Integer.toString(room.getFloor()));
			floorView.setBackgroundColor(Color.rgb(127, o, 127));

			if (labelView != null) {
				String txt = "" + room.getName();
				if (!occupation) {
					// In this case, we want to see the details of the room
					txt = txt + " ";
					Cursor c = rdba.getRoomByDbId(room.getDbId());
					if (c != null && c.getCount() > 0) {
						// Adding floor
						int floor = c.getInt(c.getColumnIndex("floor"));
						String f = context.getResources().getString(R.string.floor);
						txt = txt + System.getProperty("line.separator");
						txt += f + " " + floor;
						// Adding type of room
						Cursor typeC = tdba.getTypeOfByUid(c.getLong(c.getColumnIndex("type_of")));
						if (typeC != null && typeC.getCount() > 0) {
							// The type name is stored as JSON keyed by locale. The text is "JSON
							// error" if it does not parse, and "error getting name" if the current
							// locale key is absent.
							String name = "JSON error";
							try {
								JSONObject json = new JSONObject(typeC.getString(typeC.getColumnIndex("name")));
								name = json.optString(MainActivity.getManager().getLocale(), "error getting name"); 
								}catch (JSONException e){}
							txt = txt + System.getProperty("line.separator");
							txt += name;
						}
						if (typeC != null) {
							typeC.close();
						}
					}
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
				// The checks run in the order free, occupied, open, and the first match wins. A
				// room matching none of them keeps the text colour the view already had.
				if (occupation) {
					if (room.isFree()) {
						labelView.setTextColor(context.getResources().getColor(R.color.green));
						txt = txt + " (" + context.getResources().getString(R.string.room_occupation_free) + ")";
					} else if (room.isOccupied()) {
						labelView.setTextColor(context.getResources().getColor(R.color.red));
						txt = txt + " (" + context.getResources().getString(R.string.room_occupation_occupied) + ")";
					} else if (room.isOpen()) {
						labelView.setTextColor(context.getResources().getColor(R.color.dark_gray));
						txt = txt + " (" + context.getResources().getString(R.string.room_occupation_open) + ")";
						view.setFocusable(false);
						view.setClickable(false);
					}
				}
				labelView.setText(txt);
			}
			tdba.close();
			rdba.close();
		}

		return view;
	}
}
