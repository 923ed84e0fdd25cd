/*
 * Collects local database rows changed since the last sync-up and packs them into one JSON object
 * for upload. The single method reads the tables in a fixed order: aspects, places, items, rooms,
 * organizers, events, inventories, patterns, positions, resolutions, recipients, assessments,
 * hesitations and warnings. For each table it opens the adapters it needs, reads the whole table
 * through a cursor, keeps rows whose updated_at is later than getLastSyncUpTimestamp(), and closes
 * the adapters again. Exported rows are keyed by uid. Every foreign key stored as a local database
 * id is swapped for the target row's uid through a second adapter lookup, so the output refers to
 * rows only by uid. The adapter fields are the only shared state, and all of them must be non-null
 * before the method runs, since each block calls open() on them.
 */
package org.torvevan.eBSR;
import android.database.Cursor;
import org.torvevan.eBSR.sql.AspectDBAdapter;
import org.torvevan.eBSR.sql.AssessmentDBAdapter;
import org.torvevan.eBSR.sql.EventDBAdapter;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.sql.ItemDBAdapter;
import org.torvevan.eBSR.sql.ItemPlacesDBAdapter;
import org.torvevan.eBSR.sql.OrganizerDBAdapter;
import org.torvevan.eBSR.sql.PatternDBAdapter;
import org.torvevan.eBSR.sql.PatternRoomsDBAdapter;
import org.torvevan.eBSR.sql.PlaceAspectsDBAdapter;
import org.torvevan.eBSR.sql.PlaceDBAdapter;
import org.torvevan.eBSR.sql.PositionDBAdapter;
import org.torvevan.eBSR.sql.RecipientDBAdapter;
import org.torvevan.eBSR.sql.ResolutionDBAdapter;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.RoomItemsDBAdapter;
import org.torvevan.eBSR.sql.WarningDBAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	// VARIABLES
	private EventDBAdapter eventAdapter;
	private RoomDBAdapter roomAdapter;
	private PlaceDBAdapter placeAdapter;
	private ItemDBAdapter itemAdapter;
	private PositionDBAdapter positionAdapter;
	private WarningDBAdapter warningAdapter;
	private RecipientDBAdapter recipientAdapter;
	private OrganizerDBAdapter organizerAdapter;
	private InventoryDBAdapter inventoryAdapter;
	private ResolutionDBAdapter resolutionAdapter;
	private AssessmentDBAdapter assessmentAdapter;
	private HesitationDBAdapter hesitationAdapter;
	private AspectDBAdapter aspectAdapter;
	private ImageDBAdapter imageAdapter;
	private PatternDBAdapter patternAdapter;
	/**
	 * The next five adapters serve link tables. Their rows pair a local id with another table's
	 * local id (aspect_id, place_id, room_id, item_id, image_id), and lastDBtoJSON walks them to
	 * build the uid arrays nested inside each exported object.
	 */
	private PlaceAspectsDBAdapter placeAspectAdapter;
	private ItemPlacesDBAdapter itemPlaceAdapter;
	private PatternRoomsDBAdapter patternRoomAdapter;
	private RoomItemsDBAdapter roomItemAdapter;
	private HesitationImagesDBAdapter hesitationImageAdapter;

	// METHODS

	/**
	 * Exports every database entry updated after the last sync-up
	 * into one JSON object, keyed by table name and then by uid.
	 * @return JSON object of all changed objects in database
	 * @throws JSONException 
	 */
	public JSONObject lastDBtoJSON() throws JSONException {
		// Each block below puts its table key into content exactly once, with either the changed
		// rows or an empty object. A caller therefore sees every key even when nothing changed,
		// unless an exception ends the method early.
		JSONObject content = new JSONObject();
		
		/*
		 * ASPECTS
		 */
		aspectAdapter.open();
		// The query returns the full table; the change filter is applied row by row in Java, so
		// every row is visited whether or not it changed.
		Cursor cur = aspectAdapter.getAllAspects();
		// A null or empty cursor falls to the else branch and writes an empty object under
		// "aspects". A non-empty cursor with no changed rows also ends up as an empty object.
		if(cur != null && cur.getCount() > 0){
			JSONObject aspectTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					// The key is the uid as a string, giving output such as {"42":
					// {"updated":1500,"deleted":...,"name":...}}. A later row with the same uid
					// would overwrite the earlier one.
					aspectTemp.put(String.valueOf(cur.getLong(cur.getColumnIndex("uid"))), temp);
				}
				cur.moveToNext();
			}
			content.put("aspects", aspectTemp);
		}else{
			content.put("aspects", new JSONObject());
		}
		// The cursor is closed before the variable is reused for the next table, and the adapter
		// is closed only after its cursor.
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		aspectAdapter.close();
		
		/*
		 * ITEMS
		 */
		placeAdapter.open();
		placeAspectAdapter.open();
		aspectAdapter.open();
		cur = placeAdapter.getAllPlaces();
		if(cur != null && cur.getCount() > 0){
			JSONObject itemTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					// dbId is the local row id used to query the link table; uid is the id written
					// to the output.
					long dbId = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					
					//get place - aspects
					Cursor aspectsForPlace = placeAspectAdapter.getAspectByPlaceId(dbId);
					if(aspectsForPlace != null && aspectsForPlace.getCount() > 0){
						JSONArray aspects = new JSONArray();
						aspectsForPlace.moveToFirst();
						while(!aspectsForPlace.isAfterLast()){
							Cursor aspectById = aspectAdapter.getAspectByDbId(aspectsForPlace.getLong(aspectsForPlace.getColumnIndex("aspect_id")));
							// An aspect id with no matching row is skipped, so the array can be
							// shorter than the number of link rows.
							if(aspectById != null && aspectById.getCount() > 0){
								aspects.put(aspectById.getLong(aspectById.getColumnIndex("uid")));
							}
							if(aspectById != null && !aspectById.isClosed()) aspectById.close();
							
							aspectsForPlace.moveToNext();
						}
						// When a place has no link rows, the "aspects" key is left out of its
						// object rather than set to an empty array.
						temp.put("aspects", aspects);
					}
					if(aspectsForPlace!= null && !aspectsForPlace.isClosed()){
						aspectsForPlace.close();
					}
					itemTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("items", itemTemp);
		}else{
			content.put("items", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		// The three adapters are closed in the reverse order of opening, after the outer cursor is
		// closed.
		aspectAdapter.close();
		placeAspectAdapter.close();
		placeAdapter.close();
		
		
		/*
		 * FURNITURES
		 */
		itemAdapter.open();
		itemPlaceAdapter.open();
		placeAdapter.open();
		cur = itemAdapter.getAllItems();
		if(cur != null && cur.getCount() > 0){
			JSONObject itemTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long dbId = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("type")));
					
					//get items/places
					Cursor places = itemPlaceAdapter.getPlaceByItemId(dbId);
					if(places != null && places.getCount() > 0){
						JSONArray store = new JSONArray();
						places.moveToFirst();
						while(!places.isAfterLast()){
							Cursor placeById = placeAdapter.getPlaceByDbId(places.getLong(places.getColumnIndex("place_id")));
							if(placeById != null && placeById.getCount() > 0){
								store.put(placeById.getLong(placeById.getColumnIndex("uid")));
							}
							if(placeById != null && !placeById.isClosed()) placeById.close();
							
							places.moveToNext();
						}
						// The "items" array appears only when the item has at least one link row.
						temp.put("items", store);
					}
					if(places!= null && !places.isClosed()){
						places.close();
					}
					itemTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("furnitures", itemTemp);
		}else{
			content.put("furnitures", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		placeAdapter.close();
		itemPlaceAdapter.close();
		itemAdapter.close();
		
		
		/*
		 * ROOMS
		 */
		roomAdapter.open();
		roomItemAdapter.open();
		itemAdapter.open();
		cur = roomAdapter.getAllRooms();
		if(cur != null && cur.getCount() > 0){
			JSONObject roomTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long dbId = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("status", cur.getString(cur.getColumnIndex("status")));
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					temp.put("floor", cur.getInt(cur.getColumnIndex("floor")));
					
					//get furnitures
					Cursor furnitures = roomItemAdapter.getItemByRoomId(dbId);
					if(furnitures != null && furnitures.getCount() > 0){
						JSONArray itemUids = new JSONArray();
						furnitures.moveToFirst();
						while(!furnitures.isAfterLast()){
							Cursor itemObject = itemAdapter.getItemByDbId(furnitures.getLong(furnitures.getColumnIndex("item_id")));
							if(itemObject != null && itemObject.getCount() > 0){
								itemUids.put(itemObject.getLong(itemObject.getColumnIndex("uid")));
							}
							if(itemObject != null && !itemObject.isClosed()) itemObject.close();
							
							furnitures.moveToNext();
						}
						temp.put("furnitures", itemUids);
					}
					if(furnitures!= null && !furnitures.isClosed()){
						furnitures.close();
					}
					roomTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("rooms", roomTemp);
		}else{
			content.put("rooms", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		itemAdapter.close();
		roomItemAdapter.close();
		roomAdapter.close();
		
		
		/*
		 * ORGANIZERS
		 */
		organizerAdapter.open();
		cur = organizerAdapter.getAllOrganizer();
		if(cur != null && cur.getCount() > 0){
			JSONObject organizerTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					
					organizerTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("organizers", organizerTemp);
		}else{
			content.put("organizers", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		organizerAdapter.close();
		
		
		/*
		 * EVENTS
		 */
		eventAdapter.open();
		cur = eventAdapter.getAllEvents();
		if(cur != null && cur.getCount() > 0){
			JSONObject eventTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("start_at", cur.getLong(cur.getColumnIndex("start_date")));
					temp.put("shape", 0);
					temp.put("end_at", cur.getLong(cur.getColumnIndex("end_date")));
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("title")));
					
					//get organizer uid
					organizerAdapter.open();
					// The organizer is fetched as an object whose getUid() supplies the value
					// written out. The local organizer_id itself never reaches the JSON.
					long organizerId = organizerAdapter.getOrganizerObjectByDbId(cur.getLong(cur.getColumnIndex("organizer_id"))).getUid();
					organizerAdapter.close();
					temp.put("organizer", organizerId);
					
					eventTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("events", eventTemp);
		}else{
			content.put("events", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		eventAdapter.close();
		
		
		/*
		 * INVENTORIES
		 */
		inventoryAdapter.open();
		cur = inventoryAdapter.getAllInventories();
		if(cur != null && cur.getCount() > 0){
			JSONObject inventoryTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("type", cur.getString(cur.getColumnIndex("type")));
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					
					//get event uid
					eventAdapter.open();
					Cursor event = eventAdapter.getEventByDbId(cur.getLong(cur.getColumnIndex("event_id")));
					long eventId = event.getLong(event.getColumnIndex("uid"));
					eventAdapter.close();
					temp.put("event", eventId);
					
					//transform true/false value for finished field
					if(cur.getInt(cur.getColumnIndex("is_finished")) == 0){
						temp.put("finished", true);
					}else{
						temp.put("finished", false);
					}
					
					inventoryTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("inventories", inventoryTemp);
		}else{
			content.put("inventories", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		inventoryAdapter.close();
		
		/*
		 * PATTERNS (SHAPES)
		 */
		patternAdapter.open();
		patternRoomAdapter.open();
		roomAdapter.open();
		cur = patternAdapter.getAllPatterns();
		if(cur != null && cur.getCount() > 0){
			JSONObject shapesTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long id = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					
					// Each room_id from the link table is resolved through roomAdapter, and room
					// ids with no matching row are dropped from the array.
					Cursor roomFromPattern = patternRoomAdapter.getRoomByPatternId(id);
					if(roomFromPattern != null && roomFromPattern.getCount() > 0){
						JSONArray roomUids = new JSONArray();
						roomFromPattern.moveToFirst();
						while(!roomFromPattern.isAfterLast()){
							Cursor room = roomAdapter.getRoomByDbId(roomFromPattern.getLong(roomFromPattern.getColumnIndex("room_id")));
							if(room != null && room.getCount() > 0){
								roomUids.put(room.getLong(room.getColumnIndex("uid")));
							}
							if(room != null && !room.isClosed()) room.close();
							
							roomFromPattern.moveToNext();
						}
						temp.put("rooms", roomUids);
					}
					if(roomFromPattern!= null && !roomFromPattern.isClosed()){
						roomFromPattern.close();
					}
					
					shapesTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			
			content.put("shapes", shapesTemp);
		}else{
			content.put("shapes", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		patternAdapter.close();
		patternRoomAdapter.close();
		roomAdapter.close();
		
		
		/*
		 * POSITIONS
		 */
		positionAdapter.open();
		hesitationAdapter.open();
		cur = positionAdapter.getAllPositions();
		if(cur != null && cur.getCount() > 0){
			JSONObject positionsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("x", cur.getFloat(cur.getColumnIndex("x")));
					temp.put("y", cur.getFloat(cur.getColumnIndex("y")));
					
					//get hesitation uid
					long h_id = 0;
					Cursor hesitation = hesitationAdapter.getHesitationByDbId(cur.getLong(cur.getColumnIndex("hesitation_id")));
					if(hesitation != null && hesitation.getCount() > 0){
						h_id = hesitation.getLong(hesitation.getColumnIndex("uid"));
					}
					if(hesitation!= null && !hesitation.isClosed()){
						hesitation.close();
					}
					temp.put("hesitation", h_id);
					positionsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}			
			content.put("positions", positionsTemp);
		}else{
			content.put("positions", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		hesitationAdapter.close();
		positionAdapter.close();
		
		
		
		/*
		 * RESOLUTIONS
		 */
		resolutionAdapter.open();
		cur = resolutionAdapter.getAllResolutions();
		if(cur != null && cur.getCount() > 0){
			JSONObject resolutionsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("value_of", cur.getInt(cur.getColumnIndex("value_of")));
					
					resolutionsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("resolutions", resolutionsTemp);
		}else{
			content.put("resolutions", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		resolutionAdapter.close();
		
		
		/*
		 * RECIPIENTS
		 */
		recipientAdapter.open();
		cur = recipientAdapter.getAllRecipients();
		if(cur != null && cur.getCount() > 0){
			JSONObject recipientsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("name", cur.getString(cur.getColumnIndex("name")));
					
					recipientsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("recipients", recipientsTemp);
		}else{
			content.put("recipients", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		recipientAdapter.close();
		
		/*
		 * ASSESMENTS
		 */
		assessmentAdapter.open();
		cur = assessmentAdapter.getAllAssessments();
		if(cur != null && cur.getCount() > 0){
			JSONObject assessmentsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					
					//get inventory uid
					inventoryAdapter.open();
					Cursor inventory = inventoryAdapter.getInventoryByDbId(cur.getLong(cur.getColumnIndex("inventory_id")));
					// moveToFirst both positions the cursor and tests that a row exists. With no
					// inventory row, the "inventory" key is left out of the assessment.
					if(inventory != null && inventory.moveToFirst()){
						temp.put("inventory", inventory.getLong(inventory.getColumnIndex("uid")));
					}					
					inventoryAdapter.close();
					
					//get room uid
					roomAdapter.open();
					// The room is fetched as an object and its getUid() gives the value written
					// under "room".
					long roomId = roomAdapter.getRoomObjectByDbId(cur.getLong(cur.getColumnIndex("room_id"))).getUid();
					roomAdapter.close();
					temp.put("room", roomId);
					
					temp.put("added_on", cur.getInt(cur.getColumnIndex("added_on")));
					assessmentsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("assessments", assessmentsTemp);
		}else{
			content.put("assessments", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		assessmentAdapter.close();
		
		
		/*
		 * HESITATIONS
		 */
		hesitationAdapter.open();
		cur = hesitationAdapter.getAllHesitations();
		if(cur != null && cur.getCount() > 0){
			JSONObject hesitationTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					// dbId is kept for the image link lookup below; uid is the output key.
					long dbId = cur.getLong(cur.getColumnIndex("id"));
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("created_on", cur.getInt(cur.getColumnIndex("created_on")));
					temp.put("reference", cur.getString(cur.getColumnIndex("reference")));
					
					//get furniture uid
					itemAdapter.open();
					long itemId = itemAdapter.getItemObjectByDbId(cur.getLong(cur.getColumnIndex("furniture_id"))).getUid();
					itemAdapter.close();
					temp.put("furniture", itemId);
					
					//get aspect uid
					aspectAdapter.open();
					long aspectId = aspectAdapter.getAspectObjectByDbId(cur.getLong(cur.getColumnIndex("aspect_id"))).getUid();
					aspectAdapter.close();
					temp.put("aspect", aspectId);
					
					//get item uid (through place)
					placeAdapter.open();
					long placeId = placeAdapter.getPlaceObjectByDbId(cur.getLong(cur.getColumnIndex("item_id"))).getUid();
					placeAdapter.close();
					temp.put("item", placeId);
					
					//get room uid
					roomAdapter.open();
					long roomId = roomAdapter.getRoomObjectByDbId(cur.getLong(cur.getColumnIndex("room_id"))).getUid();
					roomAdapter.close();
					temp.put("room", roomId);
					
					//get recipient uid
					recipientAdapter.open();
					long recipientId = recipientAdapter.getRecipientObjectByDbId(cur.getLong(cur.getColumnIndex("recipient_id"))).getUid();
					recipientAdapter.close();
					temp.put("recipient", recipientId);
					
					//get resolution uid
					long r_id = 0;
					resolutionAdapter.open();
					// The resolution's uid is read from the cursor returned by getResolutionByDbId
					// and written under "resolution".
					Cursor resolution = resolutionAdapter.getResolutionByDbId(cur.getLong(cur.getColumnIndex("resolution_id")));
					r_id = resolution.getLong(resolution.getColumnIndex("uid"));
					resolutionAdapter.close();
					temp.put("resolution", r_id);
					
					//get image uids
					hesitationImageAdapter.open();
					imageAdapter.open();
					Cursor imagesCursor = hesitationImageAdapter.getImageByHesitationId(dbId);
					if(imagesCursor != null && imagesCursor.getCount() > 0){
						JSONArray imagesUids = new JSONArray();
						imagesCursor.moveToFirst();
						while(!imagesCursor.isAfterLast()){
							Cursor imageFinding = imageAdapter.getImageByDbId(imagesCursor.getLong(imagesCursor.getColumnIndex("image_id")));
							imagesUids.put(imageFinding.getLong(imageFinding.getColumnIndex("uid")));
							imagesCursor.moveToNext();
						}
						temp.put("images", imagesUids);
					}
					if(imagesCursor!= null && !imagesCursor.isClosed()){
						imagesCursor.close();
					}
					imageAdapter.close();
					hesitationImageAdapter.close();
					
					hesitationTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}	
			content.put("hesitations", hesitationTemp);
		}else{
			content.put("hesitations", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		hesitationAdapter.close();
		
		
		/*
		 * WARNINGS
		 */
		warningAdapter.open();
		cur = warningAdapter.getAllWarnings();
		if(cur != null && cur.getCount() > 0){
			JSONObject warningsTemp = new JSONObject();
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				//check updated status
				if(cur.getLong(cur.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()){
					JSONObject temp = new JSONObject();
					long uid = cur.getLong(cur.getColumnIndex("uid"));
					
					temp.put("updated", cur.getLong(cur.getColumnIndex("updated_at")));
					temp.put("deleted", cur.getLong(cur.getColumnIndex("deleted_at")));
					temp.put("price", cur.getFloat(cur.getColumnIndex("price")));
					temp.put("comment", cur.getString(cur.getColumnIndex("comment")));
					temp.put("coverage", cur.getInt(cur.getColumnIndex("coverage")));
					
					//transform true/false value for recurring field
					if(cur.getLong(cur.getColumnIndex("recurring")) == 0){
						temp.put("recurring", true);
					}else{
						temp.put("recurring", false);
					}					
					
					//get hesitation uid
					hesitationAdapter.open();
					// hesitationAdapter was closed at the end of the hesitations block, so it is
					// reopened for each warning. The hesitation's uid is written under "origin".
					Cursor hesitation = hesitationAdapter.getHesitationByDbId(cur.getLong(cur.getColumnIndex("hesitation_id")));
					long h_id = hesitation.getLong(hesitation.getColumnIndex("uid"));
					hesitationAdapter.close();
					temp.put("origin", h_id);
					
					//get aspect uid
					aspectAdapter.open();
					long aspectId = aspectAdapter.getAspectObjectByDbId(cur.getLong(cur.getColumnIndex("aspect_id"))).getUid();
					aspectAdapter.close();
					temp.put("aspect", aspectId);
					
					//get assessment uid
					assessmentAdapter.open();
					Cursor assessment = assessmentAdapter.getAssessmentByDbId(cur.getLong(cur.getColumnIndex("assessment_id")));
					// As with inventories, the "assessment" key is written only when the lookup
					// finds a row; otherwise it is absent from the warning.
					if(assessment != null && assessment.moveToFirst()){
						long a_id = assessment.getLong(assessment.getColumnIndex("uid"));
						assessment.close();
						temp.put("assessment", a_id);
					}					
					assessmentAdapter.close();
					
					//get resolution uid
					resolutionAdapter.open();
					// The resolution lookup follows the same pattern as in the hesitations block
					// and fills "resolution".
					Cursor resolution = resolutionAdapter.getResolutionByDbId(cur.getLong(cur.getColumnIndex("resolution_id")));
					long r_id = resolution.getLong(resolution.getColumnIndex("uid"));
					resolutionAdapter.close();
					temp.put("resolution", r_id);
					
					warningsTemp.put(String.valueOf(uid), temp);
				}
				cur.moveToNext();
			}
			content.put("warnings", warningsTemp);
		}else{
			content.put("warnings", new JSONObject());
		}
		if(cur!= null && !cur.isClosed()){
			cur.close();
		}
		warningAdapter.close();
		
		// The returned object holds fourteen keys, each mapping uid strings to per-row objects.
		// Nothing in this method stores a new sync time.
		return content;
	}
}
