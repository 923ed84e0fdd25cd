/*
 * Lets the user pick one room for a single stock entry and, on confirmation, loads the stock
 * records stored for that room and passes them, with the room, to the hosting SingleStockActivity.
 * onCreate counts floors and room types. onCreateView picks a flat two-list layout when there is
 * at most one floor and at most one type, and an expandable layout grouped by floor or type
 * otherwise; it wires the click handlers, then starts FetchRoomsTask to fill the lists off the UI
 * thread. Available rooms live in tmp or expTmp and the choice in sel or expSel; picking a new
 * room sends the previous choice back to the available side.
 */
package org.torvevan.eBSR.fragments.single;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.SingleStockActivity;
import org.torvevan.eBSR.adapters.ExpandableRoomListAdapter;
import org.torvevan.eBSR.adapters.RoomListAdapter;
import org.torvevan.eBSR.containers.Aspect;
import org.torvevan.eBSR.containers.Item;
import org.torvevan.eBSR.containers.Pin;
import org.torvevan.eBSR.containers.Place;
import org.torvevan.eBSR.containers.Position;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.RoomGroup;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.containers.TypeOf;
import org.torvevan.eBSR.sql.AssessmentDBAdapter;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.TypeOfDBAdapter;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleStockRoomFragment extends Fragment {

	/**
	 * Mirrors the grouping flag passed to the expandable adapters: true when groups are built by
	 * type, false when built by floor.
	 */
	public boolean displayByType = false;
	/**
	 * Static, so it is shared by every instance of this fragment; fillRoomsByType checks rooms
	 * without a type against it and places matches straight into the selected group and sel.
	 */
	static ArrayList<Room> tmpSel = new ArrayList<Room>();
	/**
	 * Rooms offered in the flat layout, filled from the manager's room list by FetchRoomsTask.
	 */
	ArrayList<Room> tmp = new ArrayList<Room>();
	/**
	 * The chosen room; each click-driven pick leaves it holding one room, and the valid button
	 * reads only index 0.
	 */
	ArrayList<Room> sel = new ArrayList<Room>();
	/**
	 * Available rooms grouped per floor or type, keyed by the group's cursor position; expSel uses
	 * the same keys, so key i on each side refers to the same floor or type.
	 */
	SparseArray<RoomGroup> expTmp = new SparseArray<RoomGroup>();
	/**
	 * Selected-room counterpart of expTmp; its groups start empty but carry the same total-room
	 * count as their available twin.
	 */
	SparseArray<RoomGroup> expSel = new SparseArray<RoomGroup>();
	/**
	 * position holds the flat-list index clicked last, so dialogClickListener can act on it after
	 * the dialog closes; nbFloor and nbTypes are counted once in onCreate and decide the layout
	 * and grouping.
	 */
	int position, nbFloor, nbTypes;

	private LayoutInflater inflater;
	Stock current;
	/**
	 * The database adapters come from the shared manager when the fragment is constructed; roomA
	 * and typeA are opened just before each batch of queries here and closed afterwards.
	 */
	private AssessmentDBAdapter assessmentA = MainActivity.getManager().getAssessmentAdapter();
	private InventoryDBAdapter inventoryA = MainActivity.getManager().getInventoryAdapter();
	private RoomDBAdapter roomA = MainActivity.getManager().getRoomAdapter();
	private TypeOfDBAdapter typeA = MainActivity.getManager().getTypeOfAdapter();
	/**
	 * Handles the occupied-room warning in the flat layout: the positive button performs the same
	 * swap as a click on a free room, using the index saved in position; the negative button
	 * leaves both lists unchanged.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (sel.size() > 0)
				{
					// The previous choice is appended to the end of tmp, so the saved index still
					// points at the clicked room. Example: tmp [A,B,C], sel [X], position 1 gives
					// tmp [A,C,X] and sel [B].
					tmp.add(sel.get(0));
					sel.remove(0);
				}
				sel.add(tmp.get(position));
				tmp.remove(position);
				
				adapterList.notifyDataSetChanged();
				adapterSel.notifyDataSetChanged();
			}
		}
	};
	RoomListAdapter adapterList;
	RoomListAdapter adapterSel;
	ExpandableRoomListAdapter expAdapterList, expAdapterSel;

	ListView listView, selView;
	ExpandableListView expListView, expSelView;
	View rootView;
	ToggleButton toggle;
	Button back, valid, floorDisplay, typeDisplay;
	TextView header, selHeader, roomHelp1, roomHelp2;

	public static SingleStockRoomFragment newInstance() {
		return new SingleStockRoomFragment();
	}

	/**
	 * Builds one available group and one empty selected group per floor returned by getFloors,
	 * fills the available group with that floor's rooms, and stores both under the floor cursor's
	 * position. Called in the background by FetchRoomsTask or from the floor button, which clears
	 * both maps and sel first.
	 */
	public void fillRoomsByFloor() {
		roomA.open();
		Cursor cur = roomA.getFloors();
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			while (!cur.isAfterLast()) {
				int floor = cur.getInt(cur.getColumnIndex("floor"));

				// Both groups get the same title; the selected one stays empty until a room is
				// picked.
				RoomGroup group = new RoomGroup(getActivity().getResources().getString(R.string.floor) + " " + floor);
				RoomGroup sGroup = new RoomGroup(getActivity().getResources().getString(R.string.floor) + " " + floor);

				Cursor curInFloor = roomA.getRoomsByFloor(floor);

				if (curInFloor != null && curInFloor.getCount() > 0) {
					curInFloor.moveToFirst();

					while (!curInFloor.isAfterLast()) {
						String name = "JSON error";
						JSONObject obj = null;
						try {
							// The name column holds a JSON object keyed by locale; the name for
							// the manager's locale is used to load the Room, and a parse failure
							// leaves the placeholder name, which is then looked up as is.
							obj = new JSONObject(curInFloor.getString(curInFloor.getColumnIndex("name")));
							name = obj.optString(MainActivity.getManager().getLocale(), "error getting name");
						} catch (JSONException e) {
						}
						Room room = roomA.getRoomObjectByName(name);
						group.roomList.add(room);
						// The room count is refreshed after every add so it matches the list size.
						group.setNbRoom(group.roomList.size());

						curInFloor.moveToNext();
					}

					// Both groups record the floor's full room count, so the selected side carries
					// the same total while empty.
					group.setTotalRoom(curInFloor.getCount());
					sGroup.setTotalRoom(curInFloor.getCount());

				}
				// Closed outside the count check, so an empty floor cursor is closed too.
				if (curInFloor != null && !curInFloor.isClosed()) {
					curInFloor.close();
				}

				// Keys come from the floor cursor's row position, 0 for the first floor, not from
				// the floor number itself.
				expSel.append(cur.getPosition(), sGroup);
				expTmp.append(cur.getPosition(),group);

				cur.moveToNext();
			}

		}

		if (cur != null && !cur.isClosed())
			cur.close();

		roomA.close();
	}
	
	/**
	 * Same grouping as fillRoomsByFloor, but with one group pair per type from getAllTypeOf,
	 * followed by an extra group for rooms of type id 0 titled with the no-type string. Only that
	 * extra group consults tmpSel, moving rooms found there into the selected group and into sel.
	 */
	public void fillRoomsByType() {
		roomA.open();
		typeA.open();
		Cursor cur = typeA.getAllTypeOf();
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();

			while (!cur.isAfterLast()) {
				long uid = cur.getLong(cur.getColumnIndex("uid"));

				TypeOf type = typeA.getTypeOfObjectByUid(uid);

				RoomGroup group = new RoomGroup(type);
				RoomGroup sGroup = new RoomGroup(type);

				Cursor curInType = roomA.getRoomByTypeOf(type.getUid());

				if (curInType != null && curInType.getCount() > 0) {
					curInType.moveToFirst();

					while (!curInType.isAfterLast()) {
						String name = "JSON error";
						JSONObject obj = null;
						try {
							obj = new JSONObject(curInType.getString(curInType.getColumnIndex("name")));
							name = obj.optString(MainActivity.getManager().getLocale(), "error getting name");
						} catch (JSONException e) {
						}
						Room room = roomA.getRoomObjectByName(name);
						group.roomList.add(room);
						group.setNbRoom(group.roomList.size());

						curInType.moveToNext();
					}

					group.setTotalRoom(curInType.getCount());
					sGroup.setTotalRoom(curInType.getCount());

					if (curInType != null && !curInType.isClosed()) {
						curInType.close();
					}
				}

				// Groups are keyed by the type cursor's row position, while the rooms query above
				// uses the type's uid.
				expSel.append(cur.getPosition(), sGroup);
				expTmp.append(cur.getPosition(),group);

				cur.moveToNext();
			}
			{
				// After the loop the type cursor sits past its last row, so getPosition returns
				// the type count and this group takes the next key after the last type. Example:
				// three types use keys 0, 1 and 2, and this group key 3.
				TypeOf type = new TypeOf();
				type.setType(getActivity().getResources().getString(R.string.no_type_of));
				RoomGroup group = new RoomGroup(type);
				RoomGroup sGroup = new RoomGroup(type);

				// Type id 0 is queried for the rooms placed in the no-type group.
				Cursor curInType = roomA.getRoomByTypeOf(0L);

				if (curInType != null && curInType.getCount() > 0) {
					curInType.moveToFirst();

					while (!curInType.isAfterLast()) {
						String name = "JSON error";
						JSONObject obj = null;
						try {
							obj = new JSONObject(curInType.getString(curInType.getColumnIndex("name")));
							name = obj.optString(MainActivity.getManager().getLocale(), "error getting name");
						} catch (JSONException e) {
						}
						Room room = roomA.getRoomObjectByName(name);

						// isRoomInList checks tmpSel; matched rooms go straight to the selected
						// side and into sel.
						if (DataManager.isRoomInList(tmpSel, room)) {
							sGroup.roomList.add(room);
							sGroup.setNbRoom(sGroup.roomList.size());
							sel.add(room);
						} else {
							group.roomList.add(room);
							group.setNbRoom(group.roomList.size());
						}
						curInType.moveToNext();
					}

					if (curInType != null && !curInType.isClosed()) {
						curInType.close();
					}
				}
				// The selected group is stored if either side has rooms, the available one only if
				// it still has rooms; with neither, no group is added for rooms without a type.
				if (sGroup.getNbRoom() > 0 || group.getNbRoom() > 0)
					expSel.append(cur.getPosition(), sGroup);
				if (group.getNbRoom() > 0)
					expTmp.append(cur.getPosition(),group);
			}

			if (cur != null && !cur.isClosed())
				cur.close();
		}

		roomA.close();
		typeA.close();
	}

	/**
	 * Reads the floor and type counts once per fragment creation; onCreateView and FetchRoomsTask
	 * branch on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		roomA.open();
		nbFloor = roomA.getFloorCount();
		roomA.close();
		
		typeA.open();
		nbTypes = typeA.getTypeOfCount();
		typeA.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater_, ViewGroup container, Bundle savedInstanceState) {
		inflater = inflater_;
		current = ((SingleStockActivity) getActivity()).getStock();
		
		// One floor and at most one type need no grouping, so two plain lists are used; anything
		// else gets the expandable layout.
		if (nbFloor <= 1 && nbTypes <= 1)
		{
			// rootView is a field that outlives a single call, so a later call detaches the old
			// view before inflating a new one.
			if (rootView == null)
				rootView = inflater.inflate(R.layout.fragment_inv_room, container, false);
			else {
				// On detache la vue de la vue du dessus.
				((ViewGroup) rootView.getParent()).removeView(rootView);
				rootView = inflater.inflate(R.layout.fragment_inv_room, container, false);
			}
	
			header = rootView.findViewById(R.id.inventory_room_list_header);
			header.setText(getActivity().getResources().getString(R.string.single_stock_room_header));
	
			selHeader = rootView.findViewById(R.id.right_list_header);
			selHeader.setText(getActivity().getResources().getString(R.string.single_stock_sel_list_header));
	
			roomHelp1 = rootView.findViewById(R.id.roomHelp1);
			roomHelp1.setText(getActivity().getResources().getString(R.string.room_selection_help_single_stock1));
			roomHelp2 = rootView.findViewById(R.id.roomHelp2);
			roomHelp2.setText(getActivity().getResources().getString(R.string.room_selection_help_single_stock2));
	
			listView = rootView.findViewById(R.id.inventory_room_list);
			selView = rootView.findViewById(R.id.selected_room_list);
	
			listView.setSelector(R.drawable.list_selector);
			selView.setSelector(R.drawable.list_selector);
	
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// Saved before the state checks so the occupied-room dialog can use it.
					position = pos;
					if (tmp.get(pos).isFree())
					{
						// Free rooms are swapped in at once, with the same swap and index
						// reasoning as dialogClickListener. Rooms that are neither free nor
						// occupied are ignored in this layout.
						if (sel.size() > 0)
						{
							tmp.add(sel.get(0));
							sel.remove(0);
						}
						sel.add(tmp.get(pos));
						tmp.remove(pos);
						
						adapterList.notifyDataSetChanged();
						adapterSel.notifyDataSetChanged();
					}
					else if (tmp.get(pos).isOccupied())
					{
						// Occupied rooms only move if the user confirms in the dialog.
						position = pos;
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Attention la salle que vous souhaitez réserver est déjà occupée.").setPositiveButton("Ajouter", dialogClickListener)
								.setNegativeButton("Retour", dialogClickListener).show();
					}
				}
			});
	
			selView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clicking a selected room returns it to the end of the available list, which
					// empties sel when it held one room.
					tmp.add(sel.get(position));
					sel.remove(position);
					
					adapterList.notifyDataSetChanged();
					adapterSel.notifyDataSetChanged();
				}
			});
		}
		else
		{
			rootView = inflater.inflate(R.layout.fragment_exp_inv_room, container, false);
	
			header = rootView.findViewById(R.id.inventory_room_list_header);
			header.setText(getActivity().getResources().getString(R.string.single_stock_room_header));
	
			selHeader = rootView.findViewById(R.id.right_list_header);
			selHeader.setText(getActivity().getResources().getString(R.string.single_stock_sel_list_header));
	
			roomHelp1 = rootView.findViewById(R.id.roomHelp1);
			roomHelp1.setText(getActivity().getResources().getString(R.string.room_selection_help_single_stock1));
			roomHelp2 = rootView.findViewById(R.id.roomHelp2);
			roomHelp2.setText(getActivity().getResources().getString(R.string.room_selection_help_single_stock2));
	
			expListView = rootView.findViewById(R.id.exp_inventory_room_list);
			expSelView = rootView.findViewById(R.id.exp_selected_room_list);
	
			// Free rooms replace the current choice directly, occupied rooms ask first through
			// dialogExpClickListener, and open rooms only show a toast. Returning true marks the
			// click as handled.
			expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View view, int groupPos, int childPos, long id) {
					Room room = expTmp.get(groupPos).roomList.get(childPos);
					if (room.isFree()) {
						// Every non-empty selected group hands its first room back to the matching
						// available group and is then cleared, so only the newly picked room ends
						// up selected. The loop uses i as a key, relying on groups keyed 0, 1, 2
						// and so on.
						for(int i = 0; i != expSel.size(); i++)
						{
							if (expSel.get(i).roomList.size() > 0)
							{
								expTmp.get(i).roomList.add(expSel.get(i).roomList.get(0));
								expTmp.get(i).setNbRoom(expTmp.get(i).roomList.size());
								
								expSel.get(i).roomList.clear();
								expSel.get(i).setNbRoom(expSel.get(i).roomList.size());
							}
						}
						
						// Any returned room was appended at the end of the available list, so
						// childPos still points at the clicked room when it is removed.
						expSel.get(groupPos).roomList.add(room);
						expSel.get(groupPos).setNbRoom(expSel.get(groupPos).roomList.size());
						expTmp.get(groupPos).roomList.remove(childPos);
						expTmp.get(groupPos).setNbRoom(expTmp.get(groupPos).roomList.size());
						
						expAdapterSel.notifyDataSetChanged();
						expAdapterList.notifyDataSetChanged();
						
						// sel mirrors the expandable selection so the valid button reads the
						// chosen room the same way in both layouts.
						if (sel.size() > 0)
							sel.clear();
						
						sel.add(room);
	
						// The group that received the room is expanded in the selected list so the
						// room is visible there.
						expSelView.expandGroup(groupPos);
						expSelView.setSelectionFromTop(groupPos, childPos);
					} 
					else if (room.isOccupied())
					{
						// Saved for dialogExpClickListener, which runs after the dialog closes.
						tmpGroupPosition = groupPos;
						tmpChildPosition = childPos;
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getActivity().getResources().getString(R.string.room_selection_warn_2)).setPositiveButton(getActivity().getResources().getString(R.string.add), dialogExpClickListener)
								.setNegativeButton(getActivity().getResources().getString(R.string.back), dialogExpClickListener).show();
	
					}
					else if (room.isOpen())
					{
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.room_unbookable), Toast.LENGTH_LONG).show();
	
					}
					return true;
				}
			});
			
			expSelView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View view, int groupPos, int childPos, long id) {
					// Moves the clicked room back to the end of its group's available list, drops
					// it from sel, then expands that group in the available list.
					Room room = expSel.get(groupPos).roomList.get(childPos);
					expTmp.get(groupPos).roomList.add(room);
					expTmp.get(groupPos).setNbRoom(expTmp.get(groupPos).roomList.size());
					expSel.get(groupPos).roomList.remove(childPos);
					expSel.get(groupPos).setNbRoom(expSel.get(groupPos).roomList.size());
					
					expAdapterSel.notifyDataSetChanged();
					expAdapterList.notifyDataSetChanged();
					
					sel.remove(room);
	
					expListView.expandGroup(groupPos);
					expListView.setSelectionFromTop(groupPos, childPos);
					return true;
				}
			});
		}

		toggle = rootView.findViewById(R.id.togglebutton_select_all);
		// Select-all is hidden; this screen keeps a single choice.
		toggle.setVisibility(View.GONE);
		
		// With several floors and at least one type the user can switch grouping; each button
		// clears both maps and sel, refills them, and attaches new expandable adapters. Unlike the
		// first fill, these refills run on the UI thread.
		if (nbTypes > 0 && nbFloor > 1)
		{
			typeDisplay = rootView.findViewById(R.id.display_type);
			typeDisplay.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
					displayByType = true;
					
					expSel.clear();
					expTmp.clear();
					sel.clear();
					
					// Refilling drops the current choice, since sel was cleared above.
					fillRoomsByType();
					
	
					if (inflater != null && expListView != null) {
						expAdapterList = new ExpandableRoomListAdapter(expTmp, getActivity(), inflater, true, true);
						expListView.setAdapter(expAdapterList);
					}
					if (inflater != null && expSelView != null) {
						expAdapterSel = new ExpandableRoomListAdapter(expSel, getActivity(), inflater, true, true);
						expSelView.setAdapter(expAdapterSel);
					}
				}
			});
			floorDisplay = rootView.findViewById(R.id.display_floor);
			floorDisplay.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
					displayByType = false;
					if (nbFloor > 1) {
						expSel.clear();
						expTmp.clear();
						sel.clear();
						
						fillRoomsByFloor();
	
						if (inflater != null && expListView != null) {
							expAdapterList = new ExpandableRoomListAdapter(expTmp, getActivity(), inflater, false, true);
							expListView.setAdapter(expAdapterList);
						}
						if (inflater != null && expSelView != null) {
							expAdapterSel = new ExpandableRoomListAdapter(expSel, getActivity(), inflater, false, true);
							expSelView.setAdapter(expAdapterSel);
						}
	
					}
				}
			});
		}
		else
		{
			// Without a grouping choice both buttons are hidden; findViewById returns null when
			// the layout has no such view, hence the checks.
			floorDisplay = rootView.findViewById(R.id.display_floor);
			typeDisplay = rootView.findViewById(R.id.display_type);
			if (floorDisplay != null)
				floorDisplay.setVisibility(View.GONE);
			if (typeDisplay != null)
				typeDisplay.setVisibility(View.GONE);

			// Several types on a single floor: grouping by type is built here on the UI thread.
			// FetchRoomsTask still runs afterwards and, with nbFloor at most 1, fills tmp, whose
			// adapters it attaches only when listView and selView are set.
			if (nbTypes > 1)
			{
				displayByType = true;

				expSel.clear();
				expTmp.clear();
				
				fillRoomsByType();
				

				if (inflater != null && expListView != null) {
					expAdapterList = new ExpandableRoomListAdapter(expTmp, getActivity(), inflater, true, true);
					expListView.setAdapter(expAdapterList);
				}
				if (inflater != null && expSelView != null) {
					expAdapterSel = new ExpandableRoomListAdapter(expSel, getActivity(), inflater, true, true);
					expSelView.setAdapter(expAdapterSel);
				}
			}
		}

		back = rootView.findViewById(R.id.button_inventory_room_back);
		valid = rootView.findViewById(R.id.button_inventory_room_valid);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
		valid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only the first selected room is used. Each stock record stored for it, read from
				// the hesitation adapter by room id, is rebuilt as a Stock with the room, ids,
				// reference, linked item, place, aspect, pictures, pin positions and recipient.
				if (sel.size() > 0) {
					
					long roomId = sel.get(0).getDbId();
					ArrayList<Stock> stocks = new ArrayList<Stock>();
					
					Cursor hesitations = MainActivity.getManager().getHesitationAdapter().getHesitationByRoomId(roomId);
					
					if (hesitations != null && hesitations.getCount() > 0)
					{
						hesitations.moveToFirst();
						
						while (!hesitations.isAfterLast())
						{
							Stock s = new Stock();
							s.setRoom(sel.get(0));
							s.setDbId(hesitations.getLong(hesitations.getColumnIndex("id")));
							s.setUid(hesitations.getLong(hesitations.getColumnIndex("uid")));
							Log.d("Single", "UID: " + s.getUid());
							s.setId(hesitations.getString(hesitations.getColumnIndex("reference")));
							// The creation date is derived from the reference string by
							// DataManager.
							s.setCreationDate(DataManager.getCreateDateFromId(s.getId()));
							
							long furnitureId = hesitations.getLong(hesitations.getColumnIndex("furniture_id"));
							long placeId 	 = hesitations.getLong(hesitations.getColumnIndex("item_id"));
							long aspectId	 = hesitations.getLong(hesitations.getColumnIndex("aspect_id"));
							
							Item fur = MainActivity.getManager().getItemAdapter().getItemObjectByDbId(furnitureId);
							Place pla = MainActivity.getManager().getPlaceAdapter().getPlaceObjectByDbId(placeId);
							Aspect asp = MainActivity.getManager().getAspectAdapter().getAspectObjectByDbId(aspectId);
							
							// Each linked object is set only when its lookup returns one;
							// otherwise the Stock keeps its own value.
							if (fur != null)
								s.setFurniture(fur);
							
							if (pla != null)
								s.setPlace(pla);
							
							if (asp != null)
								s.setAspect(asp);
							
							Cursor hesitationImages = MainActivity.getManager().getHesitationImageAdapter().getImageByHesitationId(s.getDbId());
							
							if (hesitationImages != null && hesitationImages.getCount() > 0) {
								
								hesitationImages.moveToFirst();
								while (!hesitationImages.isAfterLast()) {
									
									
									// Each image link row points to an image row whose path is
									// added to the pictures; a path already present is skipped.
									long imageId = hesitationImages.getLong(hesitationImages.getColumnIndex("image_id"));
								
									
									Cursor image = MainActivity.getManager().getImageAdapter().getImageByDbId(imageId);
									
									if (image != null && image.getCount() > 0)
									{
										image.moveToFirst();
										String path = image.getString(image.getColumnIndex("path"));
										
										if (!s.getPictures().contains(path))
											s.getPictures().add(path);
									}
									
									if (image != null && !image.isClosed())
										image.close();
									
									hesitationImages.moveToNext();
								}
								
								if (hesitationImages != null && !hesitationImages.isClosed())
									hesitationImages.close();	
							}
							if (hesitationImages != null)
								hesitationImages.close();	
							
							Cursor pos = MainActivity.getManager().getPositionAdapter().getPositionByHesitationId(s.getDbId());
							
							// The Pin collects one Position per position row, with x and y read as
							// integers, and is set on the stock only when at least one row exists.
							Pin pin = new Pin();
							
							if (pos != null && pos.getCount() > 0) {
								
								pos.moveToFirst();
								while (!pos.isAfterLast()) {
									
									PointF temp = new PointF(0,0);
									
									if (pos != null && pos.getCount() > 0) {
										
										temp.x = pos.getInt(pos.getColumnIndex("x"));
										temp.y = pos.getInt(pos.getColumnIndex("y"));
										
										pin.getPositions().add(new Position(pos.getLong(pos.getColumnIndex("id")),
															pos.getLong(pos.getColumnIndex("uid")), temp));
									}
									
									pos.moveToNext();
								}
								
								if (pos != null && !pos.isClosed())
									pos.close();	
						
								s.setPins(pin);
							}
							if (pos != null && !pos.isClosed())
								pos.close();
							
							long recipientId = hesitations.getLong(hesitations.getColumnIndex("recipient_id"));
							
							s.setRecipient(MainActivity.getManager().getRecipientAdapter().getRecipientObjectByDbId(recipientId));
							
							stocks.add(s);
							hesitations.moveToNext();
						}
					}
					// Once the cursor is closed, the stocks list, empty when the room has no
					// records, goes to the activity together with the chosen room, and the
					// activity moves to view 1.
					if (hesitations != null)
						hesitations.close();	
					
					
					((SingleStockActivity) getActivity()).setStocksInRoom(stocks);
					
					((SingleStockActivity) getActivity()).getStock().setRoom(sel.get(0)); //Set the room to the selected room
							
					((SingleStockActivity) getActivity()).changeView(1);					
				} else {
					Toast.makeText(getActivity(), "Veuillez sélectionner au moins une salle avant de continuer.", Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Started after all views and listeners exist, so onPostExecute can attach adapters to
		// them.
		new FetchRoomsTask(getActivity()).execute();
		return rootView;
	}

	/**
	 * Fills the room data in the background behind a spinner the user can't dismiss, then attaches
	 * adapters on the UI thread. Both steps choose between floor groups and the flat list using
	 * nbFloor alone.
	 */
	private class FetchRoomsTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progress;
		Context co;

		/**
		 * The dialog is built with the given context; setCancelable(false) keeps the back key from
		 * dismissing it while rooms load.
		 */
		FetchRoomsTask(Context co) {
			this.co = co;
			progress = new ProgressDialog(this.co);
			progress.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progress.setMessage(co.getResources().getString(R.string.rooms_loading));
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			
			// With several floors the expandable adapters show floor groups; otherwise the flat
			// adapters wrap tmp and sel. Each view is checked for null because the inflated layout
			// provides only one pair of list views.
			if(nbFloor > 1)
			{
				if (inflater != null && expListView != null)
				{
					expAdapterList = new ExpandableRoomListAdapter(expTmp, getActivity(), inflater, false, true);
					expListView.setAdapter(expAdapterList);
				}
				if (inflater != null && expSelView != null)
				{
					expAdapterSel = new ExpandableRoomListAdapter(expSel, getActivity(), inflater,false, true);
					expSelView.setAdapter(expAdapterSel);
				}
				
			}
			else
			{

				if (inflater != null && listView != null) {			
					// The flat adapters are backed directly by tmp and sel, so
					// notifyDataSetChanged after a swap refreshes them.
					adapterList = new RoomListAdapter(getActivity().getApplicationContext(), R.layout.room_row, tmp, true);
					listView.setAdapter(adapterList);
				}
				if (inflater != null && selView != null) {
					adapterSel = new RoomListAdapter(getActivity().getApplicationContext(), R.layout.room_row, sel, true);
					selView.setAdapter(adapterSel);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... arg) {
			// Floor groups are built here off the UI thread; otherwise every room in the manager's
			// list is appended to tmp.
			if (nbFloor > 1)
			{
				fillRoomsByFloor();
			}
			else
			{
				for(int i = 0; i < MainActivity.getManager().getRoomList().size(); i++)
				{
					tmp.add(MainActivity.getManager().getRoomList().get(i));
				}
			}
			return null;
		}
	}

	/**
	 * Group and child of the occupied room awaiting confirmation in the expandable layout.
	 */
	int tmpGroupPosition, tmpChildPosition;

	/**
	 * The positive button repeats the free-room move from the expandable child click using the
	 * saved positions: earlier choices go back to their groups, the room joins its selected group,
	 * and sel holds only it.
	 */
	DialogInterface.OnClickListener dialogExpClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The room is read before the loop appends returned rooms, and those land at list
				// ends, so tmpChildPosition still matches it when it is removed.
				Room tmpRoom = expTmp.get(tmpGroupPosition).roomList.get(tmpChildPosition);
				
				for(int i = 0; i != expSel.size(); i++)
				{
					if (expSel.get(i).roomList.size() > 0)
					{
						expTmp.get(i).roomList.add(expSel.get(i).roomList.get(0));
						expTmp.get(i).setNbRoom(expTmp.get(i).roomList.size());
						
						expSel.get(i).roomList.clear();
						expSel.get(i).setNbRoom(expSel.get(i).roomList.size());
					}
				}
				
				expSel.get(tmpGroupPosition).roomList.add(tmpRoom);
				expSel.get(tmpGroupPosition).setNbRoom(expSel.get(tmpGroupPosition).roomList.size());
				expTmp.get(tmpGroupPosition).roomList.remove(tmpChildPosition);
				expTmp.get(tmpGroupPosition).setNbRoom(expTmp.get(tmpGroupPosition).roomList.size());
				
				expAdapterSel.notifyDataSetChanged();
				expAdapterList.notifyDataSetChanged();
				
				if (sel.size() > 0)
					sel.clear();
				
				sel.add(tmpRoom);

				expSelView.expandGroup(tmpGroupPosition);
				expSelView.setSelectionFromTop(tmpGroupPosition, tmpChildPosition);
			}
		}
	};
}
