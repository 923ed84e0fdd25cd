package org.torvevan.eBSR.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.RoomGroup;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.TypeOfDBAdapter;

/**
 * Custom ExpandableListAdapter used to display rooms in "accordion" lists,
 * grouped either by floor or by room type.
 */
public class ExpandableRoomListAdapter extends BaseExpandableListAdapter {

    // The SparseArray used to stock rooms' information by group
    private final SparseArray<RoomGroup> groups;
    // Reference to the Activity context
    public Activity activity;
    // Layout Inflater object
    public LayoutInflater inflater;
    // Shortcut to the selected room (by default, null)
    private Room selectedRoom = null;
    private boolean assessmentCreation; //Is the list used in the assessment creation pop up context ?
    //If true... room rows display occupation information and free room counts
    //Else room row won't display occupation information nor free room count
    // A boolean to know if the list is displayed by type
    private boolean displayByType = false;

    /**
     * Constructor of the ExpandableRoomListAdapter.
     * @param groups SparseArray (associative array) used to stored rooms by room types
     * @param activity Activity context reference
     * @param inflater LayoutInflater to get XML elements by their XML ID
     * @param displayByType boolean used to define if the list should be displayed by type or by floor
     */
    public ExpandableRoomListAdapter(SparseArray<RoomGroup> groups, Activity activity, LayoutInflater inflater, boolean displayByType, boolean assessmentCreation) {
        this.groups = groups;
        this.activity = activity;
        this.inflater = inflater;
        this.displayByType = displayByType;
        this.assessmentCreation = assessmentCreation;
        // Sorting happens in place, so the caller's room lists are reordered too.
        order();
    }
    /**
     * Constructor of the ExpandableRoomListAdapter that set a default selected room.
     * @param groups SparseArray (associative array) used to stored rooms by room types
     * @param activity Activity context reference
     * @param inflater LayoutInflater to get XML elements by their XML ID
     * @param displayByType boolean used to define if the list should be displayed by type or by floor
     * @param selectedRoom Default selected room
     */
    public ExpandableRoomListAdapter(SparseArray<RoomGroup> groups, Activity activity, LayoutInflater inflater, boolean displayByType, boolean assessmentCreation, Room selectedRoom) {
        this.groups = groups;
        this.activity = activity;
        this.inflater = inflater;
        this.displayByType = displayByType;
        this.assessmentCreation = assessmentCreation;
        this.selectedRoom = selectedRoom;
        order();
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * @param position Position of the group
     * @param type Position of the requested Room instance in its group
     * @return Room instance
     */
    @Override
    public Object getChild(int position, int type) {
        // The SparseArray is read by key using the group position, so its keys must be exactly 0
        // to size()-1.
        return groups.get(position).roomList.get(type);
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * @param position Position of the group
     * @param type Position of the requested Room instance in its group
     * @return Room id
     */
    @Override
    public long getChildId(int position, int type) {
        return groups.get(position).roomList.get(type).getDbId();
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * Create the room row and fill it with room attributes
     * @param position Position of the group
     * @param type Position of the requested Room instance in its group
     * @param isLastChild Is this room the last one of its group ?
     * @param view Already existent row
     * @param parent Parent of this row
     * @return View filled with room attributes
     */
    @Override
    public View getChildView(final int position, final int type, final boolean isLastChild, View view, ViewGroup parent) {
        Room room = (Room) getChild(position, type);
        // A new row is always inflated and the recycled view is ignored, so the selected
        // background and the non-clickable state never carry over to another room.
        view = inflater.inflate(R.layout.room_row_details, null);
        TextView details = view.findViewById(R.id.roomLabel);
        TextView roomExtraInfo = view.findViewById(R.id.roomExtraInfo);
        if ((details != null)&&(room!=null)) {
            // Concatenating with "" turns a null name into the text "null".
            String name = "" + room.getName();
            if (!displayByType) {
                // A typeOf of 0 or less means no type is assigned. Otherwise the type name is
                // looked up in the database once per row.
                if (room.getTypeOf() > 0) {
                    TypeOfDBAdapter typeOfDBAdapter = MainActivity.getManager().getTypeOfAdapter();
                    typeOfDBAdapter.open();
                    roomExtraInfo.setText(typeOfDBAdapter.getTypeOfObjectByUid(room.getTypeOf()).getType());
                    typeOfDBAdapter.close();
                } else roomExtraInfo.setText(activity.getResources().getString(R.string.no_type_of));
            }
            else roomExtraInfo.setText(activity.getResources().getString(R.string.floor) +" " + room.getFloor());

            // Rooms are matched by database id, so a different Room instance of the same room is
            // still highlighted.
            if (selectedRoom != null && room.getDbId() == selectedRoom.getDbId()) {
                view.setBackgroundResource(R.color.selected);
                view.setSelected(true);
            }

            // The first matching state wins, in this order: free, occupied, open. Only open rooms
            // are made non-focusable and non-clickable.
            if (assessmentCreation) {
                if (room.isFree() == true) {
                    details.setTextColor(activity.getResources().getColor(R.color.green));
                    name += " (" + activity.getResources().getString(R.string.room_occupation_free) + ")";
                } else if (room.isOccupied() == true) {
                    details.setTextColor(activity.getResources().getColor(R.color.red));
                    name += " (" + activity.getResources().getString(R.string.room_occupation_occupied) + ")";
                } else if (room.isOpen() == true) {
                    details.setTextColor(activity.getResources().getColor(R.color.dark_gray));
                    name += " (" + activity.getResources().getString(R.string.room_occupation_open) + ")";
                    view.setFocusable(false);
                    view.setClickable(false);
                }
            }
            details.setText(name);
        }
        return view;
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * @param position Position of the requested group
     * @return Number of rooms in the requested group
     */
    @Override
    public int getChildrenCount(int position) {
        return groups.get(position).roomList.size();
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * @param groupPosition Position of the requested group
     * @return RoomGroup instance
     */
    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * @return Number of groups in this ExpandableList
     */
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * Automatically called when a group stops being displayed
     * @param groupPosition Position of the concerned group
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * Automatically called when a group starts being displayed
     * @param groupPosition Position of the concerned group
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * Automatically called when a group must be displayed.
     * @param groupPosition Position of the concerned group
     * @param isExpanded Is the group currently displayed ?
     * @param view Already existent group view
     * @param parent Parent of this group
     * @return Group view
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        TextView roomRowFloor;
        TextView roomRowNbRoom;
        if (!displayByType) { //If the list is displayed by floor...
            RoomGroup group = (RoomGroup) getGroup(groupPosition);
            view = inflater.inflate(R.layout.room_row_group, null);
            roomRowFloor = view.findViewById(R.id.roomRowGroup);
            roomRowFloor.setText(group.floor);
            roomRowNbRoom = view.findViewById(R.id.roomRowFloor);
            //If it is displayed in the assessment creation pop up... display the free room count
            //Else, display the room count of the group
            if (assessmentCreation) roomRowNbRoom.setText(group.getNbRoom() + "/" + group.getTotalRoom());
            else roomRowNbRoom.setText(Integer.toString(group.getTotalRoom()));
        }
        else {
            RoomGroup group = (RoomGroup) getGroup(groupPosition);
            view = inflater.inflate(R.layout.room_row_group, null);
            roomRowFloor = view.findViewById(R.id.roomRowGroup);
            roomRowFloor.setText(group.getType().getType());
            roomRowNbRoom = view.findViewById(R.id.roomRowFloor);

            RoomDBAdapter roomDBAdapter = MainActivity.getManager().getRoomAdapter();
            roomDBAdapter.open();

            //If it is displayed in the assessment creation pop up... display the free room count
            //Else, display the room count of the group
            if (assessmentCreation) {
                Cursor typeCursor = roomDBAdapter.getRoomByTypeOf(group.getType().getUid());
                roomRowNbRoom.setText(group.getNbRoom() + "/" + typeCursor.getCount());
                typeCursor.close();
            }
            else roomRowNbRoom.setText(Integer.toString(group.getNbRoom()));
            roomDBAdapter.close();
        }

        return view;
    }

    /**
     * Override the BaseExpandableListAdapter default method.
     * Must be called when a change is made in rooms of this list.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable because every group reports id 0.
        return false;
    }

    @Override
    public long getGroupId(int arg0) {
        return 0;
    }

    /**
     * Clears the selected room and refreshes the list
     */
    public void resetSelectedViewBackground() {
        // The list is only refreshed when a room was selected.
        if (selectedRoom != null) {
            selectedRoom = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Get the position of a room in the Groups
     */
    public int getGroupPosition(Room r) {
        // Matches rooms by database id and returns the index of the first group that contains the
        // room, or -1 when no group does.
        int i;
        for (i = 0; i < groups.size(); i++) {

            List<Room> rs = groups.get(i).roomList;

            for (Room rr : rs) if (rr.getDbId() == r.getDbId()) return i;
        }
        return -1;
    }

    /**
     * Get the position of a room in the group
     */
    public int getChildPosition(Room r) {
        // indexOf uses Room.equals, while the group lookup matches by database id.
        return groups.get(getGroupPosition(r)).roomList.indexOf(r);
    }

    private void order() {
        // Names are compared case-sensitively with String.compareTo, so "B1" sorts before "a1".
        for (int i =0; i != groups.size(); i++) {
            Collections.sort(groups.get(i).roomList, new Comparator<Room>(){
                public int compare(final Room first, final Room second) {
                    return first.getName().compareTo(second.getName());
                }
            });
        }
    }
}
