/*
 * Flattens the app's local database tables into one JSON document. The single method walks the
 * tables in a fixed sequence. For each table it opens the needed adapters, iterates an Android
 * Cursor row by row, writes one JSONObject per row keyed by that row's uid, and then closes its
 * cursors and adapters before moving on. Links between rows, whether stored in join tables or in
 * foreign-key columns, are translated from local "id" values into the linked row's "uid" through a
 * second lookup on the target table's adapter. Only aspects are filtered by
 * getLastSyncUpTimestamp; every other table is exported whole.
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

/**
 * saveDBtoJSON calls open() directly on these adapter fields, so each one must be assigned before
 * that method runs.
 */
public class DataManager {
    /**
     * The same adapter instances are reused across sections: an adapter is opened, closed, and
     * later opened again. For example, aspectAdapter serves the aspect section and the place
     * links, then is opened once per hesitation row and once per warning row.
     */
    private AspectDBAdapter aspectAdapter;
    private AssessmentDBAdapter assessmentAdapter;
    private EventDBAdapter eventAdapter;
    private HesitationDBAdapter hesitationAdapter;
    private HesitationImagesDBAdapter hesitationImageAdapter;
    private ImageDBAdapter imageAdapter;
    private InventoryDBAdapter inventoryAdapter;
    private ItemDBAdapter itemAdapter;
    private ItemPlacesDBAdapter itemPlaceAdapter;
    private OrganizerDBAdapter organizerAdapter;
    private PatternDBAdapter patternAdapter;
    private PatternRoomsDBAdapter patternRoomAdapter;
    private PlaceDBAdapter placeAdapter;
    private PlaceAspectsDBAdapter placeAspectAdapter;
    private PositionDBAdapter positionAdapter;
    private RecipientDBAdapter recipientAdapter;
    private ResolutionDBAdapter resolutionAdapter;
    private RoomDBAdapter roomAdapter;
    private RoomItemsDBAdapter roomItemAdapter;
    private WarningDBAdapter warningAdapter;

    /**
     * METHODS FOR SAVING THE ENTIRE DATABASE TO JSON
     */

    /*
     * Builds a JSONObject holding the rows of every table, each table keyed by row uid.
     */
    public JSONObject saveDBtoJSON() throws JSONException {

        // The root object always receives one key per table. A table whose cursor is null or empty
        // still gets an empty JSONObject, so every key exists in the result. The keys are
        // "aspects", "items", "furnitures", "rooms", "organizers", "events", "inventories",
        // "shapes", "positions", "resolutions", "recipients", "assessments", "hesitations" and
        // "warnings".
        JSONObject json = new JSONObject();
        // The per-table containers are created only inside each non-empty branch. The else
        // branches put a fresh empty object instead, so these variables are never read while
        // unassigned.
        JSONObject aspectObject;
        JSONObject placeObject;
        JSONObject itemObject;
        JSONObject roomObject;
        JSONObject organizerObject;
        JSONObject eventObject;
        JSONObject inventoryObject;
        JSONObject patternObject;
        JSONObject positionObject;
        JSONObject resolutionObject;
        JSONObject recipientObject;
        JSONObject assessmentObject;
        JSONObject hesitateObject;
        JSONObject warningObject;

        // Serializing aspects updated since the last sync
        aspectAdapter.open();

        // Unlike every later section, this pass reads all aspect rows but exports only those whose
        // updated_at is greater than getLastSyncUpTimestamp().
        Cursor aspectCursor = aspectAdapter.getAllAspects();

        // An aspect table in which no row passes the timestamp test still produces an empty
        // "aspects" object, not a missing key, because the container is created before filtering.
        if ((aspectCursor != null) && (aspectCursor.getCount() > 0)) {
            aspectObject = new JSONObject();

            aspectCursor.moveToFirst();

            while (!aspectCursor.isAfterLast()) {

                // The comparison is strict, so a row whose updated_at equals the stored timestamp
                // is skipped. With a last-sync value of 1000, rows at 999 and 1000 are left out
                // and a row at 1001 is written. getLastSyncUpTimestamp() is evaluated again for
                // every row.
                if (aspectCursor.getLong(aspectCursor.getColumnIndex("updated_at")) > getLastSyncUpTimestamp()) {
                    JSONObject aspectChildObject = new JSONObject();

                    aspectChildObject.put(
                            "updated",
                            aspectCursor.getLong(aspectCursor
                                    .getColumnIndex("updated_at"))
                    );
                    aspectChildObject.put(
                            "deleted",
                            aspectCursor.getLong(aspectCursor
                                    .getColumnIndex("deleted_at"))
                    );
                    aspectChildObject.put(
                            "name",
                            aspectCursor.getString(aspectCursor
                                    .getColumnIndex("name"))
                    );

                    // The uid becomes a String key. Because org.json put replaces an existing key,
                    // two rows with the same uid leave only the later row's object. For example,
                    // uid 42 yields "aspects": {"42": {"updated": ..., "deleted": ..., "name":
                    // ...}}.
                    aspectObject.put(
                            String.valueOf(aspectCursor.getLong(aspectCursor
                                    .getColumnIndex("uid"))),
                            aspectChildObject
                    );
                }
                //Move to next row
                aspectCursor.moveToNext();
            }
            // The object is stored even when the filter skipped every row, which gives the same
            // empty result as the else branch.
            json.put("aspects", aspectObject);
        } else {
            json.put("aspects", new JSONObject());
        }

        // The cursor is closed before its adapter, so no cursor outlives the adapter that produced
        // it. Every section repeats this close order.
        if (aspectCursor != null && !aspectCursor.isClosed()) {
            aspectCursor.close();
        }
        // aspectAdapter is closed here and reopened a few lines below, because the place section
        // needs it to translate aspect ids.
        aspectAdapter.close();

        // Serializing all places
        placeAdapter.open();
        // Three adapters are open together: places for the outer rows, the place-aspect join table
        // for the links, and aspects to turn each linked aspect's local id into its uid.
        placeAspectAdapter.open();
        aspectAdapter.open();

        // Every place row is exported regardless of updated_at, and the result goes under the key
        // "items".
        Cursor placeCursor = placeAdapter.getAllPlaces();

        if ((placeCursor != null) && (placeCursor.getCount() > 0)) {

            placeObject = new JSONObject();

            placeCursor.moveToFirst();

            while (!placeCursor.isAfterLast()) {

                JSONObject placeChildObject = new JSONObject();

                // The local "id" is used only to query the join table. The exported key and all
                // cross-references use "uid".
                long dbid = placeCursor.getLong(placeCursor.getColumnIndex("id"));
                long uid = placeCursor.getLong(placeCursor.getColumnIndex("uid"));

                placeChildObject.put(
                        "updated",
                        placeCursor.getLong(placeCursor
                                .getColumnIndex("updated_at"))
                );
                placeChildObject.put(
                        "deleted",
                        placeCursor.getLong(placeCursor
                                .getColumnIndex("deleted_at"))
                );
                placeChildObject.put(
                        "name",
                        placeCursor.getString(placeCursor
                                .getColumnIndex("name"))
                );

                // Each join row returned here carries an aspect_id holding the local id of an
                // aspect, not its uid.
                Cursor placeAspectCursor = placeAspectAdapter.getAspectByPlaceId(dbid);

                // When the place has no join rows, no "aspects" key is added to its object at all,
                // so readers see an absent key rather than an empty array.
                if ((placeAspectCursor != null) && (placeAspectCursor.getCount() > 0)) {

                    JSONArray placeAspectArray = new JSONArray();

                    placeAspectCursor.moveToFirst();

                    while (!placeAspectCursor.isAfterLast()) {

                        // This second lookup translates the aspect's local id into its uid. For
                        // example, place id 7 has join rows with aspect_id 3 and 5; if those
                        // aspects have uids 88 and 91, the place gets "aspects": [88, 91].
                        Cursor aspectCursor1 = aspectAdapter.getAspectByDbId(placeAspectCursor.getLong(placeAspectCursor.getColumnIndex("aspect_id")));

                        // A join row pointing at a missing aspect yields an empty cursor and adds
                        // nothing, so the array can be shorter than the join cursor.
                        if ((aspectCursor1 != null) && (aspectCursor1.getCount() > 0)) {
                            placeAspectArray.put(aspectCursor1.getLong(aspectCursor1.getColumnIndex("uid")));
                        }

                        // Each lookup cursor is closed inside the loop, so at most one lookup
                        // cursor is open alongside the join cursor.
                        if (aspectCursor1 != null && !aspectCursor1.isClosed()) {
                            aspectCursor1.close();
                        }

                        //Move to next row
                        placeAspectCursor.moveToNext();
                    }

                    placeChildObject.put("aspects", placeAspectArray);
                }

                if (placeAspectCursor != null && !placeAspectCursor.isClosed()) {
                    placeAspectCursor.close();
                }

                // The place object is added even when it has no aspects; only the inner "aspects"
                // key is omitted.
                placeObject.put(
                        String.valueOf(uid),
                        placeChildObject
                );

                //Move to next row
                placeCursor.moveToNext();
            }
            // The place table is written under "items". The next section writes the item table
            // under "furnitures", and the hesitation section follows the same mapping: its "item"
            // value comes from places and its "furniture" value from items.
            json.put("items", placeObject);
        } else {
            json.put("items", new JSONObject());
        }

        // Same cleanup as the aspect section: first the outer cursor, then the adapters in the
        // reverse of their opening order.
        if (placeCursor != null && !placeCursor.isClosed()) {
            placeCursor.close();
        }
        aspectAdapter.close();
        placeAspectAdapter.close();
        placeAdapter.close();

        // Serializing all items
        itemAdapter.open();
        // Same three-adapter pattern as for places: items for the outer rows, the item-place join
        // table for the links, and places to turn each linked place id into its uid.
        itemPlaceAdapter.open();
        placeAdapter.open();

        Cursor itemCursor = itemAdapter.getAllItems();

        if ((itemCursor != null) && (itemCursor.getCount() > 0)) {

            itemObject = new JSONObject();

            itemCursor.moveToFirst();

            while (!itemCursor.isAfterLast()) {

                JSONObject itemChildObject = new JSONObject();

                // The local id is needed only for the join lookup; the uid becomes this item's key
                // under "furnitures".
                long dbid = itemCursor.getLong(itemCursor.getColumnIndex("id"));
                long uid = itemCursor.getLong(itemCursor.getColumnIndex("uid"));

                itemChildObject.put(
                        "updated",
                        itemCursor.getLong(itemCursor
                                .getColumnIndex("updated_at"))
                );
                itemChildObject.put(
                        "deleted",
                        itemCursor.getLong(itemCursor
                                .getColumnIndex("deleted_at"))
                );
                // The "name" value comes from the item's "type" column, not a name column.
                itemChildObject.put(
                        "name",
                        itemCursor.getString(itemCursor
                                .getColumnIndex("type"))
                );

                // Each join row returned here holds a place_id, which is a local place id that is
                // converted below.
                Cursor itemPlaceCursor = itemPlaceAdapter.getPlaceByItemId(dbid);

                if ((itemPlaceCursor != null) && (itemPlaceCursor.getCount() > 0)) {

                    JSONArray itemPlaceArray = new JSONArray();

                    itemPlaceCursor.moveToFirst();

                    while (!itemPlaceCursor.isAfterLast()) {

                        // The place is looked up by local id so that its uid, not its id, goes
                        // into the array. A place_id with no matching place adds nothing.
                        Cursor placeCursor1 = placeAdapter.getPlaceByDbId(itemPlaceCursor.getLong(itemPlaceCursor.getColumnIndex("place_id")));

                        if ((placeCursor1 != null) && (placeCursor1.getCount() > 0)) {
                            itemPlaceArray.put(placeCursor1.getLong(placeCursor1.getColumnIndex("uid")));
                        }

                        if (placeCursor1 != null && !placeCursor1.isClosed()) {
                            placeCursor1.close();
                        }

                        //Move to next row
                        itemPlaceCursor.moveToNext();
                    }

                    // The linked place uids go under "items" inside each item object, matching the
                    // top-level "items" key that holds places. The key is omitted when the item
                    // has no join rows.
                    itemChildObject.put("items", itemPlaceArray);
                }

                if (itemPlaceCursor != null && !itemPlaceCursor.isClosed()) {
                    itemPlaceCursor.close();
                }

                itemObject.put(
                        String.valueOf(uid),
                        itemChildObject
                );

                //Move to next row
                itemCursor.moveToNext();
            }
            // Items are stored under "furnitures"; rooms refer to them under the same name below.
            json.put("furnitures", itemObject);
        } else {
            json.put("furnitures", new JSONObject());
        }

        if (itemCursor != null && !itemCursor.isClosed()) {
            itemCursor.close();
        }
        placeAdapter.close();
        itemPlaceAdapter.close();
        itemAdapter.close();

        //Serialize all rooms
        roomAdapter.open();
        // Rooms link to items through the room-item join table, and itemAdapter translates each
        // item_id into a uid.
        roomItemAdapter.open();
        itemAdapter.open();

        Cursor roomCursor = roomAdapter.getAllRooms();

        if ((roomCursor != null) && (roomCursor.getCount() > 0)) {

            roomObject = new JSONObject();

            roomCursor.moveToFirst();

            while (!roomCursor.isAfterLast()) {

                JSONObject roomChildObject = new JSONObject();

                // As in the sections above, the local id drives the join query and the uid becomes
                // the key.
                long dbid = roomCursor.getLong(roomCursor.getColumnIndex("id"));
                long uid = roomCursor.getLong(roomCursor.getColumnIndex("uid"));

                // Rooms are the only table here that also exports "status" (as a string) and
                // "floor" (as an int).
                roomChildObject.put(
                        "status",
                        roomCursor.getString(roomCursor.getColumnIndex("status"))
                );
                roomChildObject.put(
                        "updated",
                        roomCursor.getLong(roomCursor.getColumnIndex("updated_at"))
                );
                roomChildObject.put(
                        "deleted",
                        roomCursor.getLong(roomCursor.getColumnIndex("deleted_at"))
                );
                roomChildObject.put(
                        "name",
                        roomCursor.getString(roomCursor.getColumnIndex("name"))
                );
                roomChildObject.put(
                        "floor",
                        roomCursor.getInt(roomCursor.getColumnIndex("floor"))
                );

                // The join rows returned here list the items placed in this room, by local item
                // id.
                Cursor roomItemCursor = roomItemAdapter.getItemByRoomId(dbid);

                if ((roomItemCursor != null) && (roomItemCursor.getCount() > 0)) {

                    JSONArray roomItemArray = new JSONArray();

                    roomItemCursor.moveToFirst();

                    while (!roomItemCursor.isAfterLast()) {
                        long item_id = roomItemCursor.getLong(roomItemCursor.getColumnIndex("item_id"));

                        Cursor itemCursor1 = itemAdapter.getItemByDbId(item_id);

                        if ((itemCursor1 != null) && (itemCursor1.getCount() > 0)) {
                            // For example, room id 2 with join rows item_id 10 and 11, whose items
                            // have uids 500 and 501, gets "furnitures": [500, 501]. An item_id
                            // with no matching item is skipped.
                            roomItemArray.put(itemCursor1.getLong(itemCursor1.getColumnIndex("uid")));
                        }

                        if (itemCursor1 != null && !itemCursor1.isClosed()) {
                            itemCursor1.close();
                        }

                        //Move to next row
                        roomItemCursor.moveToNext();
                    }

                    // The array is stored under "furnitures", the same name as the top-level key
                    // for items, and is omitted when the room has no join rows.
                    roomChildObject.put("furnitures", roomItemArray);
                }

                if (roomItemCursor != null && !roomItemCursor.isClosed()) {
                    roomItemCursor.close();
                }

                // The room's key is its uid, which is the value that patterns, assessments and
                // hesitations later write when they refer to a room.
                roomObject.put(
                        String.valueOf(uid),
                        roomChildObject
                );

                //Move to next row
                roomCursor.moveToNext();
            }
            json.put("rooms", roomObject);
        } else {
            json.put("rooms", new JSONObject());
        }

        if (roomCursor != null && !roomCursor.isClosed()) {
            roomCursor.close();
        }
        // The adapters are closed in reverse order of opening. itemAdapter and roomAdapter are
        // opened again later, once per row, in the assessment and hesitation sections.
        itemAdapter.close();
        roomItemAdapter.close();
        roomAdapter.close();

        // Serialize all Organizers
        organizerAdapter.open();

        // Organizers have no links, so each row becomes a flat object with updated, deleted and
        // name.
        Cursor organizerCursor = organizerAdapter.getAllOrganizer();

        if ((organizerCursor != null) && (organizerCursor.getCount() > 0)) {

            organizerObject = new JSONObject();

            organizerCursor.moveToFirst();

            while (!organizerCursor.isAfterLast()) {

                JSONObject organizerChildObject = new JSONObject();

                long uid = organizerCursor.getLong(organizerCursor.getColumnIndex("uid"));

                organizerChildObject.put(
                        "updated",
                        organizerCursor.getLong(organizerCursor.getColumnIndex("updated_at"))
                );
                organizerChildObject.put(
                        "deleted",
                        organizerCursor.getLong(organizerCursor.getColumnIndex("deleted_at"))
                );
                organizerChildObject.put(
                        "name",
                        organizerCursor.getString(organizerCursor.getColumnIndex("name"))
                );

                // The object is keyed by the organizer's uid; events refer to organizers by this
                // same value under "organizer".
                organizerObject.put(
                        String.valueOf(uid),
                        organizerChildObject
                );

                //Move to next row
                organizerCursor.moveToNext();
            }
            json.put("organizers", organizerObject);
        } else {
            json.put("organizers", new JSONObject());
        }

        if (organizerCursor != null && !organizerCursor.isClosed()) {
            organizerCursor.close();
        }
        // Because organizerAdapter is closed here, the event loop below must reopen it for every
        // event row.
        organizerAdapter.close();

        eventAdapter.open();

        // Serialize all Events
        Cursor eventCursor = eventAdapter.getAllEvents();

        // Event fields are renamed on output: start_date becomes "start_at", end_date becomes
        // "end_at" and title becomes "name".
        if ((eventCursor != null) && (eventCursor.getCount() > 0)) {

            eventObject = new JSONObject();

            eventCursor.moveToFirst();

            while (!eventCursor.isAfterLast()) {

                JSONObject eventChildObject = new JSONObject();

                eventChildObject.put(
                        "start_at",
                        eventCursor.getLong(eventCursor.getColumnIndex("start_date"))
                );
                // "shape" is always the constant 0; it is not read from the event row.
                eventChildObject.put(
                        "shape",
                        0
                );
                eventChildObject.put(
                        "end_at",
                        eventCursor.getLong(eventCursor.getColumnIndex("end_date"))
                );
                eventChildObject.put(
                        "updated",
                        eventCursor.getLong(eventCursor.getColumnIndex("updated_at"))
                );
                eventChildObject.put(
                        "deleted",
                        eventCursor.getLong(eventCursor.getColumnIndex("deleted_at"))
                );
                eventChildObject.put(
                        "name",
                        eventCursor.getString(eventCursor.getColumnIndex("title"))
                );

                // The organizer adapter is opened and closed around a single lookup per event, so
                // an export with N events opens it N times.
                organizerAdapter.open();

                // The organizer_id column, a local id, is translated into the organizer's uid
                // through the object the adapter returns, so "organizer" matches a key under
                // "organizers".
                long organizer_uid = organizerAdapter.getOrganizerObjectByDbId(eventCursor.getLong(eventCursor.getColumnIndex("organizer_id"))).getUid();

                organizerAdapter.close();

                eventChildObject.put("organizer", organizer_uid);

                eventObject.put(
                        String.valueOf(eventCursor.getLong(eventCursor.getColumnIndex("uid"))),
                        eventChildObject
                );

                //Move to next row
                eventCursor.moveToNext();
            }
            // Each event is keyed by its own uid, read directly from the event row; inventories
            // refer to events by this value.
            json.put("events", eventObject);
        } else {
            json.put("events", new JSONObject());
        }

        if (eventCursor != null && !eventCursor.isClosed()) {
            eventCursor.close();
        }
        eventAdapter.close();

        // eventAdapter was closed above, so it is reopened once per inventory row to resolve
        // event_id.
        inventoryAdapter.open();

        // Serialize all Inventories
        Cursor inventoryCursor = inventoryAdapter.getAllInventories();

        if ((inventoryCursor != null) && (inventoryCursor.getCount() > 0)) {

            inventoryObject = new JSONObject();

            inventoryCursor.moveToFirst();

            while (!inventoryCursor.isAfterLast()) {

                JSONObject inventoryChildObject = new JSONObject();

                // For inventories, only "type", the timestamps, the event link and the finished
                // flag are exported.
                inventoryChildObject.put(
                        "type",
                        inventoryCursor.getString(inventoryCursor.getColumnIndex("type"))
                );
                inventoryChildObject.put(
                        "updated",
                        inventoryCursor.getLong(inventoryCursor.getColumnIndex("updated_at"))
                );
                inventoryChildObject.put(
                        "deleted",
                        inventoryCursor.getLong(inventoryCursor.getColumnIndex("deleted_at"))
                );
                eventAdapter.open();

                // The inventory's local event_id is converted into the event's uid, which matches
                // a key under "events".
                Cursor eventCursor1 = eventAdapter.getEventByDbId(inventoryCursor.getLong(inventoryCursor.getColumnIndex("event_id")));

                long event_uid = eventCursor1.getLong(eventCursor1.getColumnIndex("uid"));

                eventAdapter.close();

                inventoryChildObject.put("event", event_uid);

                // The flag is read as an int so that it can be mapped to a JSON boolean below.
                int value = inventoryCursor.getInt(inventoryCursor.getColumnIndex("is_finished"));

                // A stored 0 is exported as finished
                if (value == 0) {
                    // For example, is_finished 0 exports "finished": true and is_finished 1
                    // exports "finished": false. Any non-zero value counts as not finished.
                    inventoryChildObject.put("finished", true);
                } else {
                    inventoryChildObject.put("finished", false);
                }

                // The inventory is keyed by its uid; assessments refer to inventories by this
                // value under "inventory".
                inventoryObject.put(
                        String.valueOf(inventoryCursor.getLong(inventoryCursor.getColumnIndex("uid"))),
                        inventoryChildObject
                );

                //Move to next row
                inventoryCursor.moveToNext();
            }
            json.put("inventories", inventoryObject);
        } else {
            json.put("inventories", new JSONObject());
        }

        if (inventoryCursor != null && !inventoryCursor.isClosed()) {
            inventoryCursor.close();
        }
        inventoryAdapter.close();


        // Serialize all Patterns
        patternAdapter.open();
        // Patterns link to rooms through the pattern-room join table, and roomAdapter converts
        // each room_id into a uid.
        patternRoomAdapter.open();
        roomAdapter.open();

        Cursor patternCursor = patternAdapter.getAllPatterns();

        if ((patternCursor != null) && (patternCursor.getCount() > 0)) {

            patternObject = new JSONObject();
            JSONObject patternChildObject;

            patternCursor.moveToFirst();

            while (!patternCursor.isAfterLast()) {

                patternChildObject = new JSONObject();
                long dbid = patternCursor.getLong(patternCursor.getColumnIndex("id"));
                // The local id is used for the join query, and the uid becomes the key under
                // "shapes".
                long uid = patternCursor.getLong(patternCursor.getColumnIndex("uid"));

                patternChildObject.put(
                        "updated",
                        patternCursor.getLong(patternCursor.getColumnIndex("updated_at"))
                );
                patternChildObject.put(
                        "deleted",
                        patternCursor.getLong(patternCursor.getColumnIndex("deleted_at"))
                );
                patternChildObject.put(
                        "name",
                        patternCursor.getString(patternCursor.getColumnIndex("name"))
                );

                // The join rows returned here list the rooms of this pattern, by local room id.
                Cursor patternRoomCursor = patternRoomAdapter.getRoomByPatternId(dbid);

                if ((patternRoomCursor != null) && (patternRoomCursor.getCount() > 0)) {

                    JSONArray patternRoomArray = new JSONArray();

                    patternRoomCursor.moveToFirst();

                    while (!patternRoomCursor.isAfterLast()) {
                        long room_id = patternRoomCursor.getLong(patternRoomCursor.getColumnIndex("room_id"));

                        Cursor roomCursor1 = roomAdapter.getRoomByDbId(room_id);

                        if ((roomCursor1 != null) && (roomCursor1.getCount() > 0)) {
                            // For example, pattern id 4 with room_id 2 and 6, whose rooms have
                            // uids 300 and 301, gets "rooms": [300, 301]. Missing rooms are
                            // skipped, and a pattern with no join rows gets no "rooms" key.
                            patternRoomArray.put(roomCursor1.getLong(roomCursor1.getColumnIndex("uid")));
                        }

                        if (roomCursor1 != null && !roomCursor1.isClosed()) {
                            roomCursor1.close();
                        }

                        //Move to next row
                        patternRoomCursor.moveToNext();
                    }

                    patternChildObject.put("rooms", patternRoomArray);
                }

                if (patternRoomCursor != null && !patternRoomCursor.isClosed()) {
                    patternRoomCursor.close();
                }

                patternObject.put(
                        String.valueOf(uid),
                        patternChildObject
                );

                //Move to next row
                patternCursor.moveToNext();
            }
            // Patterns are written under "shapes", not "patterns".
            json.put("shapes", patternObject);
        } else {
            json.put("shapes", new JSONObject());
        }

        if (patternCursor != null && !patternCursor.isClosed()) {
            patternCursor.close();
        }
        // roomAdapter is closed here and reopened later, once per assessment row and once per
        // hesitation row.
        patternAdapter.close();
        patternRoomAdapter.close();
        roomAdapter.close();

        // Both adapters stay open for the whole position loop, so the hesitation lookups here do
        // not reopen an adapter per row.
        positionAdapter.open();
        hesitationAdapter.open();

        // Serialize all Positions
        Cursor positionCursor = positionAdapter.getAllPositions();

        if ((positionCursor != null) && (positionCursor.getCount() > 0)) {
            positionObject = new JSONObject();

            positionCursor.moveToFirst();

            while (!positionCursor.isAfterLast()) {

                JSONObject positionChildObject = new JSONObject();

                positionChildObject.put(
                        "updated",
                        positionCursor.getLong(positionCursor.getColumnIndex("updated_at"))
                );
                positionChildObject.put(
                        "deleted",
                        positionCursor.getLong(positionCursor.getColumnIndex("deleted_at"))
                );
                // Coordinates are read as floats and exported as "x" and "y".
                positionChildObject.put(
                        "x",
                        positionCursor.getFloat(positionCursor.getColumnIndex("x"))
                );
                positionChildObject.put(
                        "y",
                        positionCursor.getFloat(positionCursor.getColumnIndex("y"))
                );

                //Find the associated hesitation and insert its uid, 0 when there is none
                Cursor hesitationcursor = hesitationAdapter.getHesitationByDbId(
                        positionCursor.getLong(positionCursor.getColumnIndex(
                                "hesitation_id"))
                );
                // The 0 default holds whenever the lookup cursor is null or empty, so every
                // position object carries a numeric "hesitation" value.
                long hesitationid = 0;
                if (hesitationcursor != null && hesitationcursor.getCount() > 0) {
                    hesitationid = hesitationcursor.getLong(hesitationcursor.getColumnIndex("uid"));
                }
                if (hesitationcursor != null && !hesitationcursor.isClosed()) {
                    hesitationcursor.close();
                }
                positionChildObject.put("hesitation", hesitationid);


                // The position is keyed by its uid, read from the outer cursor after the
                // hesitation lookup has finished.
                positionObject.put(
                        String.valueOf(positionCursor.getLong(positionCursor
                                .getColumnIndex("uid"))),
                        positionChildObject
                );

                //Move to next row
                positionCursor.moveToNext();
            }
            json.put("positions", positionObject);
        } else {
            json.put("positions", new JSONObject());
        }
        if (positionCursor != null && !positionCursor.isClosed()) {
            positionCursor.close();
        }
        // Both adapters are closed here; hesitationAdapter is opened again for the hesitation
        // section itself.
        hesitationAdapter.close();
        positionAdapter.close();

        // Serialize all Resolutions
        resolutionAdapter.open();

        // Resolutions are flat rows, and "value_of" is exported as an int.
        Cursor resolutionCursor = resolutionAdapter.getAllResolutions();

        if ((resolutionCursor != null) && (resolutionCursor.getCount() > 0)) {

            resolutionObject = new JSONObject();

            resolutionCursor.moveToFirst();

            while (!resolutionCursor.isAfterLast()) {

                JSONObject resolutionChildObject = new JSONObject();

                resolutionChildObject.put(
                        "updated",
                        resolutionCursor.getLong(resolutionCursor.getColumnIndex("updated_at"))
                );
                resolutionChildObject.put(
                        "deleted",
                        resolutionCursor.getLong(resolutionCursor.getColumnIndex("deleted_at"))
                );
                resolutionChildObject.put(
                        "value_of",
                        resolutionCursor.getInt(resolutionCursor.getColumnIndex("value_of"))
                );

                // The resolution is keyed by its uid; hesitations and warnings refer to
                // resolutions by this value.
                resolutionObject.put(
                        String.valueOf(resolutionCursor.getLong(resolutionCursor
                                .getColumnIndex("uid"))),
                        resolutionChildObject
                );

                //Move to next row
                resolutionCursor.moveToNext();
            }
            json.put("resolutions", resolutionObject);
        } else {
            json.put("resolutions", new JSONObject());
        }
        if (resolutionCursor != null && !resolutionCursor.isClosed()) {
            resolutionCursor.close();
        }
        resolutionAdapter.close();

        // Serialize all Recipients
        recipientAdapter.open();

        // Recipients are flat rows with a name and the two timestamps; hesitations refer to them
        // by uid.
        Cursor recipientCursor = recipientAdapter.getAllRecipients();

        if ((recipientCursor != null) && (recipientCursor.getCount() > 0)) {

            recipientObject = new JSONObject();

            recipientCursor.moveToFirst();

            while (!recipientCursor.isAfterLast()) {

                JSONObject recipientChildObject = new JSONObject();

                recipientChildObject.put(
                        "updated",
                        recipientCursor.getLong(recipientCursor.getColumnIndex("updated_at"))
                );
                recipientChildObject.put(
                        "deleted",
                        recipientCursor.getLong(recipientCursor.getColumnIndex("deleted_at"))
                );
                recipientChildObject.put(
                        "name",
                        recipientCursor.getString(recipientCursor.getColumnIndex("name"))
                );

                recipientObject.put(
                        String.valueOf(recipientCursor.getLong(recipientCursor
                                .getColumnIndex("uid"))),
                        recipientChildObject
                );

                //Move to next row
                recipientCursor.moveToNext();
            }
            json.put("recipients", recipientObject);
        } else {
            json.put("recipients", new JSONObject());
        }
        if (recipientCursor != null && !recipientCursor.isClosed()) {
            recipientCursor.close();
        }
        recipientAdapter.close();

        // Serialize all Assessments
        assessmentAdapter.open();

        // Each assessment references an inventory and a room. Both are resolved to uids by
        // reopening their adapters once per row.
        Cursor assessmentCursor = assessmentAdapter.getAllAssessments();

        if ((assessmentCursor != null) && (assessmentCursor.getCount() > 0)) {
            assessmentObject = new JSONObject();

            assessmentCursor.moveToFirst();

            while (!assessmentCursor.isAfterLast()) {

                JSONObject assessmentChildObject = new JSONObject();

                assessmentChildObject.put(
                        "updated",
                        assessmentCursor.getLong(assessmentCursor.getColumnIndex("updated_at"))
                );
                assessmentChildObject.put(
                        "deleted",
                        assessmentCursor.getLong(assessmentCursor.getColumnIndex("deleted_at"))
                );
                inventoryAdapter.open();

                Cursor inventoryCursor1 = inventoryAdapter.getInventoryByDbId(assessmentCursor.getLong(assessmentCursor.getColumnIndex("inventory_id")));

                // Unlike most lookups, this one tests moveToFirst, so the "inventory" key is
                // written only when the inventory row exists and is otherwise left out.
                if ((inventoryCursor1) != null && (inventoryCursor1.moveToFirst())) {

                    long inventoryUid = inventoryCursor1.getLong(inventoryCursor1.getColumnIndex("uid"));

                    assessmentChildObject.put("inventory", inventoryUid);
                }

                inventoryAdapter.close();

                // The room uid is written for every assessment, with no existence check comparable
                // to the inventory check above.
                roomAdapter.open();

                long roomUid = roomAdapter.getRoomObjectByDbId(assessmentCursor.getLong(assessmentCursor.getColumnIndex("room_id"))).getUid();

                roomAdapter.close();

                assessmentChildObject.put("room", roomUid);
                // "added_on" is read as an int, not as a long like the timestamps.
                assessmentChildObject.put(
                        "added_on",
                        assessmentCursor.getInt(assessmentCursor.getColumnIndex("added_on"))
                );


                // The assessment is keyed by its uid; warnings refer to assessments by this value.
                assessmentObject.put(
                        String.valueOf(assessmentCursor.getLong(assessmentCursor
                                .getColumnIndex("uid"))),
                        assessmentChildObject
                );

                //Move to next row
                assessmentCursor.moveToNext();
            }
            json.put("assessments", assessmentObject);
        } else {
            json.put("assessments", new JSONObject());
        }
        if (assessmentCursor != null && !assessmentCursor.isClosed()) {
            assessmentCursor.close();
        }
        assessmentAdapter.close();

        // Serialize all Hesitations
        hesitationAdapter.open();

        // Each hesitation links to seven other tables: item, aspect, place, room, recipient,
        // resolution and images. Every link is resolved from a local id column to the target's
        // uid, and each adapter other than hesitationAdapter is opened and closed around its own
        // lookup, once per row.
        Cursor hesitationCursor = hesitationAdapter.getAllHesitations();

        if ((hesitationCursor != null) && (hesitationCursor.getCount() > 0)) {
            hesitateObject = new JSONObject();

            hesitationCursor.moveToFirst();

            while (!hesitationCursor.isAfterLast()) {

                JSONObject hesitationChildObject = new JSONObject();

                // The local id is kept for the image join lookup, and the uid is the output key.
                long dbid = hesitationCursor.getLong(hesitationCursor.getColumnIndex("id"));
                long uid = hesitationCursor.getLong(hesitationCursor.getColumnIndex("uid"));

                hesitationChildObject.put(
                        "updated",
                        hesitationCursor.getLong(hesitationCursor.getColumnIndex("updated_at"))
                );
                hesitationChildObject.put(
                        "deleted",
                        hesitationCursor.getLong(hesitationCursor.getColumnIndex("deleted_at"))
                );
                hesitationChildObject.put(
                        "reference",
                        hesitationCursor.getString(hesitationCursor.getColumnIndex("reference"))
                );
                // "created_on" is read as an int.
                hesitationChildObject.put(
                        "created_on",
                        hesitationCursor.getInt(hesitationCursor.getColumnIndex("created_on"))
                );

                itemAdapter.open();

                // furniture_id is resolved through the item adapter, so "furniture" holds an item
                // uid that matches a key under "furnitures".
                long furnitureid = itemAdapter.getItemObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("furniture_id"))).getUid();

                itemAdapter.close();

                hesitationChildObject.put("furniture", furnitureid);

                aspectAdapter.open();

                // aspect_id is resolved to the aspect's uid, which matches a key under "aspects"
                // only if that aspect passed the timestamp filter in the first section.
                long aspectUid = aspectAdapter.getAspectObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("aspect_id"))).getUid();

                aspectAdapter.close();

                hesitationChildObject.put("aspect", aspectUid);

                placeAdapter.open();

                // item_id is resolved through the place adapter, so "item" holds a place uid that
                // matches a key under the top-level "items", which holds places.
                long itemUid = placeAdapter.getPlaceObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("item_id"))).getUid();

                placeAdapter.close();

                hesitationChildObject.put("item", itemUid);

                roomAdapter.open();

                // room_id is converted to the room's uid, which matches a key under "rooms".
                long roomUid = roomAdapter.getRoomObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("room_id"))).getUid();

                roomAdapter.close();

                hesitationChildObject.put("room", roomUid);

                recipientAdapter.open();

                // recipient_id is converted to the recipient's uid, which matches a key under
                // "recipients".
                long recipientUid = recipientAdapter.getRecipientObjectByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("recipient_id"))).getUid();

                recipientAdapter.close();

                hesitationChildObject.put("recipient", recipientUid);

                resolutionAdapter.open();

                // resolution_id is looked up so that "resolution" carries the uid used as a key
                // under "resolutions".
                Cursor resolutionCursor1 = resolutionAdapter.getResolutionByDbId(hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id")));

                long resolutionUid = resolutionCursor1.getLong(resolutionCursor1.getColumnIndex("uid"));

                resolutionAdapter.close();

                hesitationChildObject.put("resolution", resolutionUid);

                // The image join table and the image table are open together for the whole image
                // loop of this hesitation.
                hesitationImageAdapter.open();
                imageAdapter.open();

                // The join rows returned here list this hesitation's images, by local image id.
                Cursor hesitationImageCursor = hesitationImageAdapter.getImageByHesitationId(dbid);

                JSONArray imageIdsArray;

                // No "images" key is written when the hesitation has no join rows.
                if ((hesitationImageCursor != null) && (hesitationImageCursor.getCount() > 0)) {

                    imageIdsArray = new JSONArray();

                    hesitationImageCursor.moveToFirst();

                    while (!hesitationImageCursor.isAfterLast()) {
                        long imageid = hesitationImageCursor.getLong(hesitationImageCursor.getColumnIndex("image_id"));

                        Cursor imageCursor = imageAdapter.getImageByDbId(imageid);

                        // Each join row contributes one uid, translated from its image_id. For
                        // example, image ids 12 and 13 with uids 700 and 701 give "images": [700,
                        // 701].
                        long imageUid = imageCursor.getLong(imageCursor.getColumnIndex("uid"));

                        imageIdsArray.put(imageUid);

                        //Move to next row
                        hesitationImageCursor.moveToNext();
                    }
                    hesitationChildObject.put("images", imageIdsArray);
                }
                if (hesitationImageCursor != null && !hesitationImageCursor.isClosed()) {
                    hesitationImageCursor.close();
                }

                imageAdapter.close();
                hesitationImageAdapter.close();

                // Hesitations are keyed by uid like every other table, so a later row with the
                // same uid replaces an earlier one.
                hesitateObject.put(
                        String.valueOf(uid),
                        hesitationChildObject
                );

                //Move to next row
                hesitationCursor.moveToNext();
            }
            json.put("hesitations", hesitateObject);
        } else {
            json.put("hesitations", new JSONObject());
        }
        if (hesitationCursor != null && !hesitationCursor.isClosed()) {
            hesitationCursor.close();
        }
        hesitationAdapter.close();

        // Serialize all Warnings
        warningAdapter.open();

        // Warnings carry the most fields: price as a float, comment, coverage as an int, a
        // recurring flag, and links to a hesitation, an aspect, an assessment and a resolution.
        Cursor warningCursor = warningAdapter.getAllWarnings();

        if ((warningCursor != null) && (warningCursor.getCount() > 0)) {

            warningObject = new JSONObject();

            warningCursor.moveToFirst();

            while (!warningCursor.isAfterLast()) {
                JSONObject warningChildObject = new JSONObject();

                warningChildObject.put(
                        "updated",
                        warningCursor.getLong(warningCursor.getColumnIndex("updated_at"))
                );
                warningChildObject.put(
                        "deleted",
                        warningCursor.getLong(warningCursor.getColumnIndex("deleted_at"))
                );
                // Price is read with getFloat, so it is exported as a floating-point JSON number.
                warningChildObject.put(
                        "price",
                        warningCursor.getFloat(warningCursor.getColumnIndex("price"))
                );

                warningChildObject.put(
                        "comment",
                        warningCursor.getString(warningCursor.getColumnIndex("comment"))
                );
                warningChildObject.put(
                        "coverage",
                        warningCursor.getInt(warningCursor.getColumnIndex("coverage"))
                );

                // A stored 0 is exported as recurring
                if (warningCursor.getLong(warningCursor.getColumnIndex("recurring")) == 0) {
                    // For example, a recurring column of 0 exports true and 1 exports false, the
                    // same mapping as the inventory finished flag.
                    warningChildObject.put("recurring", true);
                } else {
                    warningChildObject.put("recurring", false);
                }

                hesitationAdapter.open();

                // hesitation_id is resolved to the linked hesitation's uid, which is written under
                // "origin" and matches a key under "hesitations".
                Cursor hesitationCursor1 = hesitationAdapter.getHesitationByDbId(warningCursor.getLong(warningCursor.getColumnIndex("hesitation_id")));

                long hesitationUid = hesitationCursor1.getLong(hesitationCursor1.getColumnIndex("uid"));

                hesitationAdapter.close();

                warningChildObject.put("origin", hesitationUid);

                aspectAdapter.open();

                // aspect_id is resolved through the aspect object's getUid(), the same way
                // hesitations resolve their aspect link.
                long aspect_uid = aspectAdapter.getAspectObjectByDbId(warningCursor.getLong(warningCursor.getColumnIndex("aspect_id"))).getUid();

                aspectAdapter.close();

                warningChildObject.put("aspect", aspect_uid);

                assessmentAdapter.open();
                Cursor assessmentCursor1 = assessmentAdapter.getAssessmentByDbId(warningCursor.getLong(warningCursor.getColumnIndex("assessment_id")));

                // As with the assessment-to-inventory lookup, "assessment" is written only when
                // the assessment row exists, and is otherwise left out.
                if (assessmentCursor1 != null && assessmentCursor1.moveToFirst()) {
                    long assessment_uid = assessmentCursor1.getLong(assessmentCursor1.getColumnIndex("uid"));
                    assessmentCursor1.close();
                    warningChildObject.put("assessment", assessment_uid);
                }
                assessmentAdapter.close();

                resolutionAdapter.open();

                Cursor resolutionCursor1 = resolutionAdapter.getResolutionByDbId(warningCursor.getLong(warningCursor.getColumnIndex("resolution_id")));

                long resolution_uid = resolutionCursor1.getLong(resolutionCursor1.getColumnIndex("uid"));

                resolutionAdapter.close();

                // The resolution uid goes under "resolution", matching a key under "resolutions".
                warningChildObject.put("resolution", resolution_uid);

                warningObject.put(
                        String.valueOf(warningCursor.getLong(warningCursor
                                .getColumnIndex("uid"))),
                        warningChildObject
                );

                //Move to next row
                warningCursor.moveToNext();
            }
            // Warnings are the last section, so when this key is written every table key has been
            // set on the root object.
            json.put("warnings", warningObject);
        } else {
            json.put("warnings", new JSONObject());
        }
        if (warningCursor != null && !warningCursor.isClosed()) {
            warningCursor.close();
        }
        warningAdapter.close();

        // On a normal return, every adapter that the method opened has been closed again, because
        // each section closes what it opened.
        return json;
    }
}
