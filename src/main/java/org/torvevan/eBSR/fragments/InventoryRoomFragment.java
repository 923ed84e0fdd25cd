/*
 * Lets the user choose rooms for the current inventory from two lists: rooms still available on
 * the left (tmp, or the expTmp groups) and chosen rooms on the right (sel, or the expSel groups).
 * onCreate reads the floor and type counts, and onCreateView uses them to pick a flat or a grouped
 * layout and to wire the click handlers. FetchRoomsTask then fills the lists off the main thread
 * and attaches adapters. Clicks and the select-all toggle move Room objects between the two sides.
 * The valid button runs BackgroundTask, which adds the new rooms to the current event and starts
 * the inventory sync, while an RxManager subscription shows or dismisses a retry dialog.
 */
package org.torvevan.eBSR.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.adapters.ExpandableRoomListAdapter;
import org.torvevan.eBSR.adapters.RoomListAdapter;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.RoomGroup;
import org.torvevan.eBSR.containers.TypeOf;
import org.torvevan.eBSR.sql.AssessmentDBAdapter;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.TypeOfDBAdapter;
import org.torvevan.eBSR.utils.RxManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the flat state and the grouped state side by side; which one is live depends on nbFloor
 * and nbTypes, which are tested in several places with slightly different conditions.
 */
public class InventoryRoomFragment extends Fragment {
	/**
	 * Static, so it is shared by every instance and outlives a single view. It records rooms
	 * picked in the grouped lists, so fillRoomsByFloor and fillRoomsByType put them back on the
	 * right after a regrouping. It is emptied by onDestroy, the back button and the valid button.
	 */
	static ArrayList<Room> tmpSel = new ArrayList<Room>();
	RoomListAdapter adapterList;
	RoomListAdapter adapterSel;
	/**
	 * In the flat layout tmp backs adapterList and sel backs adapterSel, so a move removes from
	 * one list, adds to the other and notifies both adapters. sel also collects every chosen room
	 * in the grouped layout, and BackgroundTask reads only sel.
	 */
	ArrayList<Room> tmp = new ArrayList<Room>(); // used to create an
													// "unselectable" carousel
													// on the left
	ArrayList<Room> sel = new ArrayList<Room>(); // used to create an
													// "unselectable" carousel
													// on the right
	ExpandableRoomListAdapter expAdapterList;
	ExpandableRoomListAdapter expAdapterSel;
	/**
	 * Keys are the cursor positions from the fill methods, so they run 0, 1, 2 and so on and match
	 * the group positions the ExpandableListView passes to the click handlers. expSel uses the
	 * same keys, so one index names the same floor or type on both sides.
	 */
	SparseArray<RoomGroup> expTmp = new SparseArray<RoomGroup>(); // used to
																	// create an
																	// "unselectable"
																	// carousel
																	// on the
																	// left
	SparseArray<RoomGroup> expSel = new SparseArray<RoomGroup>(); // used to
																	// create an
																	// "unselectable"
																	// carousel
																	// on the
																	// right
	ExpandableListView expListView;
	ExpandableListView expSelView;
	ListView listView;
	ListView selView;
	ToggleButton toggle;
	Button floorDisplay, typeDisplay;
	/**
	 * Read once in onCreate; they decide the layout, the grouping used by selectAll and
	 * deselectAll, and whether the floor and type switch buttons are shown.
	 */
	int nbFloor, nbTypes;
	View rootView;
	/**
	 * Kept on a field because the occupied-room dialog fires after the click handler has returned,
	 * and dialogClickListener then moves tmp.get(position).
	 */
	int position; // position of the selected room in the "unselectable" carousel of
					// free rooms
	int tmpGroupPosition, tmpChildPosition; // allows to store the position of the clicked room
	/**
	 * Confirms adding an occupied room in the flat layout. The positive button moves the room at
	 * position from tmp to sel; the negative button leaves both lists unchanged.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { 

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				sel.add(tmp.get(position));
				tmp.remove(position);
				adapterList.notifyDataSetChanged();
				adapterSel.notifyDataSetChanged();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};
	/**
	 * Grouped counterpart of dialogClickListener. It moves the stored child from expTmp into the
	 * same group in expSel and records the room in sel and tmpSel. It then expands that group on
	 * the right and selects its new last child, so the user sees where the room went.
	 */
	DialogInterface.OnClickListener dialogExpClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Room tmpRoom = expTmp.get(tmpGroupPosition).roomList
						.get(tmpChildPosition);
				expSel.get(tmpGroupPosition).roomList.add(tmpRoom);
				// The group counts are refreshed after every add or remove, so each count stays
				// equal to roomList.size().
				expSel.get(tmpGroupPosition).setNbRoom(
						expSel.get(tmpGroupPosition).roomList.size());
				expTmp.get(tmpGroupPosition).roomList
						.remove(tmpChildPosition);
				expTmp.get(tmpGroupPosition).setNbRoom(
						expTmp.get(tmpGroupPosition).roomList.size());
				expAdapterSel.notifyDataSetChanged();
				expAdapterList.notifyDataSetChanged();
				sel.add(tmpRoom);
				// tmpSel lets a later regrouping by floor or by type keep this pick on the right.
				tmpSel.add(tmpRoom);
				expSelView.expandGroup(tmpGroupPosition);
				expSelView.setSelectedChild(tmpGroupPosition,
						expSel.get(tmpGroupPosition).roomList.size() - 1, true);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};
	/**
	 * Handles the answer to the select-all warning. Both buttons run selectAll; the answer only
	 * decides whether occupied rooms are moved as well. The dialog is built not cancelable.
	 */
	DialogInterface.OnClickListener authorizeOccupiedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				authorizeOccupied = true;
				selectAll();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				authorizeOccupied = false;
				selectAll();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Set by authorizeOccupiedListener just before selectAll and reset to false at the end of
	 * selectAll, so it applies to one select-all only.
	 */
	private boolean authorizeOccupied = false;
	/**
	 * Incremented for each occupied room met by fillRoomsByFloor, fillRoomsByType or
	 * FetchRoomsTask. Any value above zero makes the select-all toggle ask first.
	 */
	private int occupiedRooms = 0;
	/**
	 * The database adapters are taken from the DataManager when the fragment is constructed, so
	 * MainActivity.getManager() must already be set up by then. The code here opens them before
	 * its queries and closes them afterwards.
	 */
	private AssessmentDBAdapter assessmentA = MainActivity.getManager().getAssessmentAdapter();
	private InventoryDBAdapter inventoryA = MainActivity.getManager().getInventoryAdapter();
	private RoomDBAdapter roomA = MainActivity.getManager().getRoomAdapter();
	private TypeOfDBAdapter typeA = MainActivity.getManager().getTypeOfAdapter();
	/**
	 * True while the groups are by type. It is set by the type and floor buttons, and on creation
	 * when a single floor has several types.
	 */
	public boolean displayByType = false;
	Button back, valid;
	/**
	 * Holds the network-result subscription. It is created in onCreate, cleared in onPause and
	 * refilled in onResume only when it is empty, so at most one subscription is active.
	 */
	private CompositeDisposable mCompositeDisposable;
	/**
	 * Connection-error dialog. It is built on the first failure and reused after that; retry hides
	 * it and a success dismisses it.
	 */
	private AlertDialog mAlertDialog;
	 /**
	  * Saved from onCreateView. Every place that builds adapters checks that it is not null first.
	  */
	 private LayoutInflater inflater;

	public static InventoryRoomFragment newInstance() {
		InventoryRoomFragment fragment = new InventoryRoomFragment();
		return fragment;
	}

	/**
	 * Builds one pair of groups per floor. A room goes to the available group unless the current
	 * event's room list or tmpSel already holds it; in that case it goes to the selected group and
	 * also into the sel field. Each pair is appended to expTmp and expSel at the floor cursor's
	 * position, so floors are keyed 0, 1, 2 in cursor order. It runs on FetchRoomsTask's
	 * background thread or from the floor button.
	 */
	public void fillRoomsByFloor() {
		roomA.open();
		Cursor floorCursor = roomA.getFloors();
		if (floorCursor != null && floorCursor.getCount() > 0) {
			floorCursor.moveToFirst();
			while (!floorCursor.isAfterLast()) { // for every floor
				int floor = floorCursor.getInt(floorCursor
						.getColumnIndex("floor"));
				// These locals shadow the tmp and sel fields; this.sel further down refers to the
				// field.
				RoomGroup tmp = new RoomGroup(getActivity().getResources()
						.getString(R.string.floor) + " " + floor);
				RoomGroup sel = new RoomGroup(getActivity().getResources()
						.getString(R.string.floor) + " " + floor);
				Cursor roomCursor = roomA.getRoomsByFloor(floor);
				if (roomCursor != null && roomCursor.getCount() > 0) {
					roomCursor.moveToFirst();
					while (!roomCursor.isAfterLast()) { // for every room
						String name = "";
						try {
							// The name column holds a JSON object keyed by locale. The room object
							// is then looked up by the text for the current locale, or by the
							// fallback text when the key is missing or the JSON cannot be parsed.
							JSONObject json = new JSONObject(
									roomCursor.getString(roomCursor
											.getColumnIndex("name")));
							name = json.optString(MainActivity.getManager().getLocale(),
									"error getting name");
						} catch (JSONException e) {
							name = "JSON error";
						}
						Room roomObj = roomA.getRoomObjectByName(name);
						// Occupied rooms are counted whichever side they end up on.
						if (roomObj.isOccupied())
							occupiedRooms++;
						if (!DataManager.isRoomInList(MainActivity.getManager().getCurrent().getRoomList(), roomObj) && !DataManager.isRoomInList(tmpSel, roomObj)) {
							tmp.roomList.add(roomObj);
							tmp.setNbRoom(tmp.roomList.size());
						}
						else {
							sel.roomList.add(roomObj);
							sel.setNbRoom(sel.roomList.size());
							this.sel.add(roomObj);
						}
						roomCursor.moveToNext();
					}
					// Both groups of a floor record the floor's full room count, whichever side
					// each room fell on. Example: a floor with 5 rooms, 2 of them already chosen,
					// gives nbRoom 3 on the left and 2 on the right, with totalRoom 5 on each
					// side.
					tmp.setTotalRoom(roomCursor.getCount());
					sel.setTotalRoom(roomCursor.getCount());
					if (!roomCursor.isClosed())
						roomCursor.close();
				} else if (roomCursor != null)
					roomCursor.close();
				int nbRoom = sel.roomList.size();
				// Groups are appended even when a floor has no rooms, which keeps the keys aligned
				// with floor positions.
				expSel.append(floorCursor.getPosition(), sel);
				expTmp.append(floorCursor.getPosition(), tmp);
				floorCursor.moveToNext();
			}
			if (!floorCursor.isClosed())
				floorCursor.close();
		}
		// roomA is closed even when the floor cursor returned no rows.
		roomA.close();
	}

	/**
	 * Same grouping as fillRoomsByFloor, but by room type from typeA's list, plus a last group for
	 * rooms whose type id is 0. Unlike the floor grouping, it sets no total count on the groups.
	 */
	public void fillRoomsByType() {
		roomA.open();
		typeA.open();
		Cursor typeCursor = typeA.getAllTypeOf();
		if (typeCursor != null && typeCursor.getCount() > 0) {
			typeCursor.moveToFirst();
			while (!typeCursor.isAfterLast()) { // for every typeOf
				// Each type row is turned into a TypeOf object through its uid, and that uid then
				// selects the type's rooms.
				TypeOf type = typeA.getTypeOfObjectByUid(typeCursor.getLong(typeCursor.getColumnIndex("uid")));
				RoomGroup tmp = new RoomGroup(type);
				RoomGroup sel = new RoomGroup(type);
				Cursor roomCursor = roomA.getRoomByTypeOf(type.getUid());
				if (roomCursor != null && roomCursor.getCount() > 0) {
					roomCursor.moveToFirst();
					while (!roomCursor.isAfterLast()) { // for every room
						String name = "";
						try {
							JSONObject json = new JSONObject(
									roomCursor.getString(roomCursor
											.getColumnIndex("name")));
							name = json.optString(
									MainActivity.getManager().getLocale(),
									"error getting name");
						} catch (JSONException e) {
							name = "JSON error";
						}
						Room roomObj = roomA.getRoomObjectByName(name);
						if (roomObj.isOccupied())
							occupiedRooms++;
						if (!DataManager.isRoomInList(MainActivity
								.getManager().getCurrent().getRoomList(),
								roomObj)
								&& !DataManager.isRoomInList(tmpSel, roomObj)) {
							tmp.roomList.add(roomObj);
							tmp.setNbRoom(tmp.roomList.size());
						} else {
							sel.roomList.add(roomObj);
							sel.setNbRoom(sel.roomList.size());
							this.sel.add(roomObj);
						}
						roomCursor.moveToNext();
					}
					if (!roomCursor.isClosed())
						roomCursor.close();
				} else if (roomCursor != null)
					roomCursor.close();
				// Appended even when empty, so key i matches the i-th type row.
				expSel.append(typeCursor.getPosition(), sel);
				expTmp.append(typeCursor.getPosition(), tmp);
				typeCursor.moveToNext();
			}
			// We get all the rooms without type
			TypeOf fakeType = new TypeOf();
			// The untyped group uses a bare TypeOf whose display text is the only field set here.
			fakeType.setType(getActivity().getResources().getString(
					R.string.no_type_of));
			RoomGroup tmp = new RoomGroup(fakeType);
			RoomGroup sel = new RoomGroup(fakeType);
			// Type id 0 selects the rooms that have no type.
			Cursor roomCursor = roomA.getRoomByTypeOf(0L);
			if (roomCursor != null && roomCursor.getCount() > 0) {
				roomCursor.moveToFirst();
				while (!roomCursor.isAfterLast()) { // for every room
					String name = "";
					try {
						JSONObject json = new JSONObject(
								roomCursor.getString(roomCursor
										.getColumnIndex("name")));
						name = json.optString(
								MainActivity.getManager().getLocale(),
								"error getting name");
					} catch (JSONException e) {
						name = "JSON error";
					}
					Room roomObj = roomA.getRoomObjectByName(name);
					if (roomObj.isOccupied())
						occupiedRooms++;
					// Only tmpSel is checked here, so an untyped room already in the current event
					// starts on the left.
					if (!DataManager.isRoomInList(tmpSel, roomObj)) {
						tmp.roomList.add(roomObj);
						tmp.setNbRoom(tmp.roomList.size());
					} else {
						sel.roomList.add(roomObj);
						sel.setNbRoom(sel.roomList.size());
						this.sel.add(roomObj);
					}
					roomCursor.moveToNext();
				}
				if (!roomCursor.isClosed())
					roomCursor.close();
			} else if (roomCursor != null)
				roomCursor.close();
			// After the loop the cursor sits past the last row, so this group is keyed at the type
			// count. Example: 3 types give keys 0, 1, 2 and 3 for this group. Both sides get it
			// when either side has rooms.
			if (sel.getNbRoom() > 0 || tmp.getNbRoom() > 0) {
				expSel.append(typeCursor.getPosition(), sel);
				expTmp.append(typeCursor.getPosition(), tmp);
			}
			if (!typeCursor.isClosed())
				typeCursor.close();
		}
		// When the type cursor has no rows, no groups are built at all, the untyped group
		// included, but both adapters are still closed.
		typeA.close();
		roomA.close();
	}

	@Override
	public void onDestroy() {
		// Clearing the static list here means the next instance of the fragment starts with no
		// remembered picks.
		tmpSel.clear();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Ends the network-result subscription; onResume makes it again.
		mCompositeDisposable.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate has already subscribed, so the first onResume finds one disposable and adds
		// nothing. After onPause has cleared it, a new subscription is made.
		if (mCompositeDisposable.size() == 0)
			listenNetworkRequestResult();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		roomA.open();
		// These counts must be known before onCreateView runs, because they choose its layout.
		nbFloor = roomA.getFloorCount();
		roomA.close();
		typeA.open();
		nbTypes = typeA.getTypeOfCount();
		typeA.close();
		mCompositeDisposable = new CompositeDisposable();
		listenNetworkRequestResult();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// With more than one floor or type, the expandable layout is used
		if ((nbFloor <= 1) && (nbTypes <= 1)) {
			// The flat lists get their adapters later, in FetchRoomsTask.onPostExecute, once tmp
			// and sel are filled.
			rootView = inflater.inflate(R.layout.fragment_inv_room, container,
					false);

			listView = rootView.findViewById(R.id.inventory_room_list);
			selView = rootView.findViewById(R.id.selected_room_list);

			listView.setSelector(R.drawable.list_selector);
			selView.setSelector(R.drawable.list_selector);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View v,
						int position, long id) {
					// A free room moves at once, an occupied room needs the dialog, and an open
					// room is refused with a toast. A room in none of these states stays where it
					// is.
					InventoryRoomFragment.this.position = position;
					if (tmp.get(position).isFree()) {
						sel.add(tmp.get(position));
						tmp.remove(position);
						adapterList.notifyDataSetChanged();
						adapterSel.notifyDataSetChanged();
					} else if (tmp.get(position).isOccupied()) {
						InventoryRoomFragment.this.position = position;
								new AlertDialog.Builder(getActivity())
								.setMessage(
										getActivity().getResources()
												.getString(
														R.string.room_selection_warn_2))
								.setPositiveButton(
										getActivity().getResources().getString(
												R.string.add),
										dialogClickListener)
								.setNegativeButton(
										getActivity().getResources().getString(
												R.string.back),
										dialogClickListener).show();
					} else if (tmp.get(position).isOpen()){
						Toast.makeText(
								getActivity(),
								getActivity()
										.getResources().getString(
												R.string.room_unbookable), Toast.LENGTH_LONG)
								.show();
					}
				}
			});
			selView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View v,
										int position, long id) {
					// A room the current event already holds cannot be moved back; only rooms
					// picked during this visit return to the left. The flat handlers do not touch
					// tmpSel.
					if (!DataManager.isRoomInList(MainActivity.getManager().getCurrent().getRoomList(), sel.get(position))) {
						tmp.add(sel.get(position));
						sel.remove(position);
						adapterList.notifyDataSetChanged();
						adapterSel.notifyDataSetChanged();
					} else {
						Toast.makeText(
								getActivity(),
								getActivity()
										.getResources().getString(
												R.string.room_deletion), Toast.LENGTH_SHORT)
								.show();
					}
				}
			});

		} 
		else {
			rootView = inflater.inflate(R.layout.fragment_exp_inv_room,
					container, false);
			expListView = (ExpandableListView) rootView
					.findViewById(R.id.exp_inventory_room_list);
			expSelView = (ExpandableListView) rootView
					.findViewById(R.id.exp_selected_room_list);
			// Groups on the right that already hold chosen rooms are expanded. The data itself is
			// loaded by FetchRoomsTask, which is started at the end of this method.
			for (int j = 0; j < expSel.size(); j++)
				if (expSel.get(j).roomList.size() > 0)
					expSelView.expandGroup(j);
			expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// Group and child positions index straight into expTmp, because its keys are
					// consecutive from 0.
					Room tmpRoom = expTmp.get(groupPosition).roomList
							.get(childPosition);
					if (tmpRoom.isFree()) {
						expSel.get(groupPosition).roomList.add(tmpRoom);
						expSel.get(groupPosition)
								.setNbRoom(
										expSel.get(groupPosition).roomList
												.size());
						expTmp.get(groupPosition).roomList
								.remove(childPosition);
						expTmp.get(groupPosition)
								.setNbRoom(
										expTmp.get(groupPosition).roomList
												.size());
						expAdapterSel.notifyDataSetChanged();
						expAdapterList.notifyDataSetChanged();
						sel.add(tmpRoom);
						tmpSel.add(tmpRoom);
						expSelView.expandGroup(groupPosition);
						expSelView.setSelectedChild(groupPosition,
								expSel.get(groupPosition).roomList.size() - 1, true);
					} else if (tmpRoom.isOccupied()) {
						// Stored for dialogExpClickListener, which runs after this handler has
						// returned.
						tmpGroupPosition = groupPosition;
						tmpChildPosition = childPosition;
								new AlertDialog.Builder(getActivity())
								.setMessage(
										getActivity().getResources()
												.getString(
														R.string.room_selection_warn_2))
								.setPositiveButton(
										getActivity().getResources().getString(
												R.string.add),
										dialogExpClickListener)
								.setNegativeButton(
										getActivity().getResources().getString(
												R.string.back),
										dialogExpClickListener).show();
					} else if (tmpRoom.isOpen()) {
						Toast.makeText(
								getActivity(),
								getActivity()
										.getResources().getString(
												R.string.room_unbookable), Toast.LENGTH_LONG)
								.show();
					}
					// Returning true marks the click as handled.
					return true;
				}

			});

			expSelView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// The local tmp shadows the tmp field. A room moved back is appended to the
					// end of its group on the left, and that group is expanded with the room
					// selected.
					Room tmp = expSel.get(groupPosition).roomList
							.get(childPosition);
					if (!DataManager.isRoomInList(MainActivity.getManager().getCurrent().getRoomList(), tmp)) {
						expTmp.get(groupPosition).roomList.add(tmp);
						expTmp.get(groupPosition)
								.setNbRoom(
										expTmp.get(groupPosition).roomList
												.size());
						expSel.get(groupPosition).roomList
								.remove(childPosition);
						expSel.get(groupPosition)
								.setNbRoom(
										expSel.get(groupPosition).roomList
												.size());
						expAdapterSel.notifyDataSetChanged();
						expAdapterList.notifyDataSetChanged();
						// Removing the room from sel and tmpSel as well means neither the valid
						// step nor a later regrouping still counts it as chosen.
						sel.remove(tmp);
						tmpSel.remove(tmp);
						expListView.expandGroup(groupPosition);
						expListView.setSelectedChild(groupPosition,
								expTmp.get(groupPosition).roomList.size() - 1, true);
					} else {
						Toast.makeText(
								getActivity(),
								getActivity()
										.getResources().getString(
												R.string.room_deletion), Toast.LENGTH_SHORT)
								.show();
					}
					return true;
				}

			});
		}

		toggle = (ToggleButton) rootView
				.findViewById(R.id.togglebutton_select_all);
		// Checking the toggle asks first when any occupied room was counted, and the dialog then
		// runs selectAll; with no occupied rooms selectAll runs directly.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					if (occupiedRooms > 0)
						new AlertDialog.Builder(getActivity())
						.setMessage(
								getActivity()
										.getResources()
										.getString(
												R.string.room_selection_warn_rooms_occupied))
						.setPositiveButton(
								getActivity().getResources().getString(
										R.string.room_occupied_add),
								authorizeOccupiedListener)
						.setNegativeButton(
								getActivity().getResources().getString(
										R.string.room_occupied_ignore),
								authorizeOccupiedListener)
						.setCancelable(false).show();
					else
						selectAll();
				} else {
					// Unselect all if the toggle button is clicked again
					deselectAll();
				}
			}
		});

		typeDisplay = rootView.findViewById(R.id.display_type);
		floorDisplay = rootView.findViewById(R.id.display_floor);
		// The floor and type switch is offered only with more than one floor and at least one
		// type. Otherwise both buttons are hidden, and with several types on a single floor the
		// type grouping is built at once.
		if (nbTypes > 0 && nbFloor > 1) {
			typeDisplay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Rebuilds both sides from scratch: the groups and sel are cleared, filled
					// again by type, and new adapters are created with the type flag set to true.
					// tmpSel is kept, so rooms picked in the grouped lists stay on the right.
					displayByType = true;
				    expSel.clear();
				    sel.clear();
				    expTmp.clear();
				    fillRoomsByType();
			        if (InventoryRoomFragment.this.inflater != null
			                && expListView != null) {
			            expAdapterList = new ExpandableRoomListAdapter(expTmp, getActivity(),
								InventoryRoomFragment.this.inflater, true, true);
			            expListView.setAdapter(expAdapterList);
			        }
			        if (InventoryRoomFragment.this.inflater != null
			                && expSelView != null) {
			            expAdapterSel = new ExpandableRoomListAdapter(expSel, getActivity(),
								InventoryRoomFragment.this.inflater, true, true);
			            expSelView.setAdapter(expAdapterSel);
			        }
				}
			});
			
			floorDisplay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same rebuild as the type button, but grouped by floor and with the type flag
					// set to false.
					displayByType = false;
					if (nbFloor > 1) {
						expSel.clear();
						sel.clear();
					    expTmp.clear();
					    fillRoomsByFloor();
				        if (InventoryRoomFragment.this.inflater != null
				                && expListView != null) {
				            expAdapterList = new ExpandableRoomListAdapter(expTmp, getActivity(),
									InventoryRoomFragment.this.inflater, false, true);
				            expListView.setAdapter(expAdapterList);
				        }
				        if (InventoryRoomFragment.this.inflater != null
				                && expSelView != null) {
				            expAdapterSel = new ExpandableRoomListAdapter(expSel, getActivity(),
									InventoryRoomFragment.this.inflater, false, true);
				            expSelView.setAdapter(expAdapterSel);
				        }
					}
				}
			});
		} else {
			if (floorDisplay != null) {
				floorDisplay.setVisibility(View.GONE);
			}
			if (typeDisplay != null) {
				typeDisplay.setVisibility(View.GONE);
			}
			if (nbTypes > 1) {
				// if there are types but on one floor only
				displayByType = true;
			    expSel.clear();
			    expTmp.clear();
			    fillRoomsByType();
			    if (InventoryRoomFragment.this.inflater != null && expListView != null) {
		            expAdapterList = new ExpandableRoomListAdapter(expTmp, getActivity(),
		            		InventoryRoomFragment.this.inflater, true, true);
		            expListView.setAdapter(expAdapterList);
				}
			    if (InventoryRoomFragment.this.inflater != null && expSelView != null) {
		            expAdapterSel = new ExpandableRoomListAdapter(expSel, getActivity(),
		            		InventoryRoomFragment.this.inflater, true, true);
		            expSelView.setAdapter(expAdapterSel);
		        }
			}
		}

		back = rootView.findViewById(R.id.button_inventory_room_back);
		valid = rootView.findViewById(R.id.button_inventory_room_valid);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picks not yet validated are dropped. If the current inventory already has rooms,
				// the activity switches to view 1; otherwise the activity is closed.
				tmpSel.clear();
				if (MainActivity.getManager().getCurrent().getCurrentInv().getRoomList().size()>0)
					((InventoryActivity)getActivity()).changeView(1);
				else
					getActivity().finish();
			}
		});

		valid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving works only while a network connection is reported. The group maps are set
				// to null before BackgroundTask starts, so only sel carries the choice forward;
				// with nothing chosen a toast warns instead.
				if (MainActivity.getManager().isNetworkConnected()) {
					tmpSel.clear();
					if (sel.size() > 0) {
						expTmp = null;
						expSel = null;
						new BackgroundTask(getActivity()).execute();
					} else {
						Toast.makeText(
								getActivity(),
								getActivity()
										.getResources().getString(
												R.string.room_selection_warn), Toast.LENGTH_SHORT)
								.show();
					}
				} else ((InventoryActivity)getActivity()).showWifiStateToast();
			}
		});

		// Loading starts after the views and listeners are in place; its onPostExecute binds the
		// adapters to the views found above.
		new FetchRoomsTask(getActivity()).execute();

		return rootView;
	}

	/**
	 * Subscribes to RxManager's success stream, with results delivered on the main thread because
	 * both outcomes touch dialogs. true dismisses the error dialog and false shows it.
	 */
	private void listenNetworkRequestResult() {
		mCompositeDisposable.add(RxManager.getInstance()
				.getNetworkRequestObserver()
				.isSuccess()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean success) throws Exception {
						if (success) onNetworkRequestSuccess();
						else handleError();
					}
				})
		);
	}

	private void onNetworkRequestSuccess() {
		if (mAlertDialog != null) mAlertDialog.dismiss();
	}

	/**
	 * The dialog is built once and shown again on later failures. Retry hides it and restarts the
	 * inventory sync, whose result comes back through the same subscription.
	 */
	private void handleError() {
		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.connection_error)
					.setMessage(R.string.internet_connect_dialog)
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mAlertDialog.hide();
							MainActivity.getManager().getSyncManager().beforeInventorySync((InventoryActivity)getActivity());
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).create();
		}
		mAlertDialog.show();
	}

	/**
	 * Moves every free room, plus occupied ones when authorized, to the selected side. It uses
	 * groups when there are several floors or types and the flat lists otherwise.
	 */
	private void selectAll() {
		// The grouped data is used when either count exceeds 1. iterator.remove drops the room
		// from the left list without breaking the loop. Example: a group holding free A, occupied
		// B and open C, with no authorization, moves only A.
		if (nbFloor > 1 || nbTypes > 1) {
			for (int i = 0, len = expTmp.size(); i < len; i++) {
				Iterator<Room> iterator = expTmp.get(i).roomList.iterator();
				// iterate over all rooms of each floor and select them
				while (iterator.hasNext()) {
					Room tmpRoom = iterator.next();
					if (tmpRoom.isFree() || (tmpRoom.isOccupied() && authorizeOccupied)) {
						expSel.get(i).roomList.add(tmpRoom);
						expSel.get(i).setNbRoom(expSel.get(i).roomList.size());
						iterator.remove();
						expTmp.get(i).setNbRoom(expTmp.get(i).roomList.size());
						sel.add(tmpRoom);
						tmpSel.add(tmpRoom);
					}							
				}
			}
			expAdapterSel.notifyDataSetChanged();
			expAdapterList.notifyDataSetChanged();
		} else {
			Iterator<Room> iterator = tmp.iterator();
			while (iterator.hasNext()) { // iterate over all rooms bookable
											// in tmp and select them
				Room tmpRoom = iterator.next();
				if (tmpRoom.isFree() || (tmpRoom.isOccupied() && authorizeOccupied)) {
					sel.add(tmpRoom);
					iterator.remove();
				}
			}
			adapterList.notifyDataSetChanged();
			adapterSel.notifyDataSetChanged();
		}
		// If nothing ends up selected, the toggle is flipped back to unchecked; that fires its
		// listener, which runs deselectAll.
		if (sel.size() == 0)
			toggle.toggle();
		authorizeOccupied = false;
	}

	/**
	 * Moves back to the left every chosen room the current event does not already hold; rooms it
	 * does hold stay selected. The grouped branch also updates the counts, sel and tmpSel, while
	 * the flat branch only moves rooms between sel and tmp.
	 */
	private void deselectAll() {
		if (nbFloor > 1 || nbTypes > 1) {
			for (int i = 0, len = expSel.size(); i < len; i++) {
				for (Iterator<Room> iterator = expSel.get(i).roomList.iterator(); iterator.hasNext(); ) {
					Room tmpRoom = iterator.next();
					if (!DataManager.isRoomInList(MainActivity.getManager().getCurrent().getRoomList(), tmpRoom)) {
						expTmp.get(i).roomList.add(tmpRoom);
						expTmp.get(i).setNbRoom(expTmp.get(i).roomList.size());
						iterator.remove();
						expSel.get(i).setNbRoom(expSel.get(i).roomList.size());
						sel.remove(tmpRoom);
						tmpSel.remove(tmpRoom);
					}
				}
			}
			expAdapterSel.notifyDataSetChanged();
			expAdapterList.notifyDataSetChanged();
		} else {
			Iterator<Room> iterator = sel.iterator();
			while (iterator.hasNext()) {
				Room tmpRoom = iterator.next();
				if (!DataManager.isRoomInList(MainActivity.getManager().getCurrent().getRoomList(), tmpRoom)) {
					tmp.add(tmpRoom);
					iterator.remove();
				}
			}
			adapterList.notifyDataSetChanged();
			adapterSel.notifyDataSetChanged();
		}
	}

	/**
	 * Loads the room data behind a non-cancelable spinner. With more than one floor it fills the
	 * floor groups; otherwise it splits the DataManager's room list between sel and tmp.
	 * onPostExecute then runs on the main thread and builds the matching adapters.
	 */
	private class FetchRoomsTask extends AsyncTask<Void, Void, Void> {
		Context co;
        ProgressDialog progress;

        FetchRoomsTask(Context c) {
            this.co = c;
            progress = new ProgressDialog(this.co);
            progress.setCancelable(false); // not cancellable
        }

		@Override
		protected void onPreExecute() {
            progress.setMessage(co.getResources().getString(R.string.rooms_loading));
            progress.setIndeterminate(true);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            progress.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			if (nbFloor > 1) {
		        if (InventoryRoomFragment.this.inflater != null
		                && expListView != null) {
		            expAdapterList = new ExpandableRoomListAdapter(expTmp, getActivity(),
							InventoryRoomFragment.this.inflater, false, true);
		            expListView.setAdapter(expAdapterList);
		        }
		        if (InventoryRoomFragment.this.inflater != null
		                && expSelView != null) {
		            expAdapterSel = new ExpandableRoomListAdapter(expSel, getActivity(),
							InventoryRoomFragment.this.inflater, false, true);
		            expSelView.setAdapter(expAdapterSel);
		        }
			} else {
				if (InventoryRoomFragment.this.inflater != null
						&& listView != null) {
					adapterList = new RoomListAdapter(getActivity()
							.getApplicationContext(), R.layout.room_row, tmp, true);
					listView.setAdapter(adapterList);
				}

				if (InventoryRoomFragment.this.inflater != null
						&& selView != null) {
					adapterSel = new RoomListAdapter(getActivity()
							.getApplicationContext(), R.layout.room_row, sel, true);
					selView.setAdapter(adapterSel);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (nbFloor > 1)
				fillRoomsByFloor();
			else {
				// Rooms the current event holds go to the right and all others to the left,
				// whatever their state; tmpSel is not checked here. Occupied rooms are counted for
				// the select-all warning.
				for (int i = 0; i< MainActivity.getManager().getRoomList().size(); i++) {
					if (MainActivity.getManager().getRoomList().get(i)
							.isOccupied())
						occupiedRooms++;
					if (DataManager.isRoomInList(MainActivity.getManager().getCurrent().getRoomList(),MainActivity.getManager().getRoomList().get(i)))
						sel.add(MainActivity.getManager().getRoomList().get(i));
					else 
						tmp.add(MainActivity.getManager().getRoomList().get(i));
				}
			}
			return null;
		}
	}

	/**
	 * Saves the selection. It handles each room in sel that is not yet in the current event,
	 * provided the current inventory has a database id above 0. For such a room it creates an
	 * assessment when none exists for that room and inventory, then warnings and stock, and adds
	 * the room to the event. The event's room list is then sorted, and onPostExecute starts the
	 * sync.
	 */
	private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progress;
        Context c;

        public BackgroundTask(Context c) {
            progress = new ProgressDialog(c);
            progress.setCancelable(false); // not cancellable
            this.c = c;
        }

		@Override
		protected void onPreExecute() {
            progress.setMessage(c.getResources().getString(R.string.issue_generation));
            progress.setIndeterminate(true);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            progress.show();
		}

		@Override
		protected void onPostExecute(Void result) {
            // Stops when the fragment is no longer attached to an activity. postSync is reset to
            // false before beforeInventorySync is called.
            InventoryActivity activity = (InventoryActivity) getActivity();
            if (activity == null) {
                return;
            }
            if (progress.isShowing()) {
                progress.dismiss();
            }
			InventoryActivity.postSync = false;
			MainActivity.getManager().getSyncManager().beforeInventorySync(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			DataManager dm = MainActivity.getManager();
			// All databases stay open for the whole loop and are closed only after sorting.
			dm.openAllDb();
			for(int j=0; j < sel.size(); j++) {
				Room tmpRoom = sel.get(j); // selected room
				if (!DataManager.isRoomInList(MainActivity.getManager().getCurrent().getRoomList(), tmpRoom)) {
					if (MainActivity.getManager().getCurrent().getCurrentInv().getDbId() > 0){
						long roomDbId = tmpRoom.getDbId();
						Cursor assessmentCursor = assessmentA.getAssessmentByRoomInv(roomDbId, MainActivity.getManager().getCurrent().getCurrentInv().getDbId());
						if (assessmentCursor.getCount() == 0){ // we create one only if it doesn't exist already
							inventoryA.refreshInventory(MainActivity.getManager().getCurrent().getCurrentInv().getDbId()); 
							long assessmentId;
							// postSync chooses the last argument of createAssessment: 1 in the
							// sync case and 0 otherwise. In the sync case, an inventory of type 1
							// also gets an assessment and warnings on its input inventory, which
							// is found through the event's id.
							if (InventoryActivity.postSync){ //in sync case
								//we create a corresponding assessment for the post inventory
								assessmentId = assessmentA.createAssessment(DataManager.getCurrentTimeMillis(),DataManager.getCurrentTimeMillis(),DataManager.getCurrentTimeMillis(), 
																					MainActivity.getManager().getCurrent().getCurrentInv().getDbId(), roomDbId, 1);
								if (MainActivity.getManager().getCurrent().getCurrentInv().getType()==1){//and we look for the input inventory to create its assessment and warnings
									Cursor curVI = inventoryA.getInputInventoryByEventId(MainActivity.getManager().getCurrent().getDbId());
									if (curVI!=null && curVI.getCount()>0){
										long VIInvId = curVI.getLong(curVI.getColumnIndex("id"));
										System.out.println("Input inv id : "+VIInvId);
										long VIAssessmentId =assessmentA.createAssessment(DataManager.getCurrentTimeMillis(),DataManager.getCurrentTimeMillis(),DataManager.getCurrentTimeMillis(), 
																						VIInvId, roomDbId, 1);
										MainActivity.getManager().createWarningsFromRoom(MainActivity.getManager().getCurrent(), tmpRoom, VIAssessmentId);
									}
									if (curVI!=null)
										curVI.close();
								}
							}
							else{ 
								assessmentId = assessmentA.createAssessment(DataManager.getCurrentTimeMillis(),DataManager.getCurrentTimeMillis(),DataManager.getCurrentTimeMillis(), 
																					MainActivity.getManager().getCurrent().getCurrentInv().getDbId(), roomDbId, 0);
							}
							// Warnings and stock use the assessment id just created. The room then
							// joins the event's list, that list is set on the inventory, and the
							// room becomes the inventory's current room.
							MainActivity.getManager().createWarningsFromRoom(MainActivity.getManager().getCurrent(), tmpRoom, assessmentId);
							MainActivity.getManager().fillRoomWithStock(MainActivity.getManager().getCurrent(), tmpRoom, MainActivity.getManager().getCurrent().getCurrentInv().getDbId(), assessmentId);
							MainActivity.getManager().getCurrent().getRoomList().add(tmpRoom); // we add the room to the room list of the current event
							MainActivity.getManager().getCurrent().getCurrentInv().setRoomList(MainActivity.getManager().getCurrent().getRoomList());
							MainActivity.getManager().getCurrent().getCurrentInv().setCurrentRoom(tmpRoom); // We update the current room of the current inventory
							InventoryActivity.findIndex(MainActivity.getManager().getCurrent().getCurrentInv().getRoomList(), tmpRoom);
						}
						assessmentCursor.close();
					}
					else{
						System.out.println("ASSESSMENT ALREADY CREATED FOR ROOM : "+tmpRoom.getName());
					}
				}
			}
			// Sorts by floor, then by name. Example: (1, "B"), (0, "Z") and (1, "A") sort as (0,
			// "Z"), (1, "A"), (1, "B").
			Collections.sort(MainActivity.getManager().getCurrent().getRoomList(), new Comparator<Room>() {
				@Override
				public int compare(Room lhs, Room rhs) {
					return lhs.getFloor() == rhs.getFloor() ? 
							lhs.getName().compareTo(rhs.getName()) : lhs.getFloor() - rhs.getFloor();
				}
			});
			dm.closeAllDb();
			// dismiss the dialog once the selected rooms are processed
            if(progress.isShowing()) {
                progress.dismiss();
            }
            MainActivity.getManager().getCurrent().setRoomList(MainActivity.getManager().getCurrent().getCurrentInv().getRoomList());
          
            return null;
		}

	}
}
