/*
 * Builds the JSON payloads that upload local changes. Each section reads every row of one table,
 * keeps only the rows whose updated_at is newer than the last sync-up timestamp, and keys each row
 * by its uid. Columns that hold local database ids of other rows are turned into those rows' uids
 * through the matching adapter. generateWarningSyncUp covers inventories and warnings, and
 * generateSyncUp covers rooms, organizers, events, positions, assessments, hesitations and
 * recipients. Each adapter is opened just before its cursor is read and closed afterwards, so a
 * nested lookup reopens an adapter that the enclosing section has already closed.
 */
package org.torvevan.eBSR;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import org.torvevan.eBSR.sql.AspectDBAdapter;
import org.torvevan.eBSR.sql.AssessmentDBAdapter;
import org.torvevan.eBSR.sql.EventDBAdapter;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.HesitationImagesDBAdapter;
import org.torvevan.eBSR.sql.ImageDBAdapter;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.sql.ItemDBAdapter;
import org.torvevan.eBSR.sql.OrganizerDBAdapter;
import org.torvevan.eBSR.sql.PlaceDBAdapter;
import org.torvevan.eBSR.sql.PositionDBAdapter;
import org.torvevan.eBSR.sql.RecipientDBAdapter;
import org.torvevan.eBSR.sql.ResolutionDBAdapter;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.WarningDBAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    /**
     * Every adapter is used in an open, query, close pattern. A Cursor is read while its adapter
     * is open, and the adapter is closed only after that cursor's last read.
     */
    private HesitationDBAdapter hesitationAdapter;
    private WarningDBAdapter warningAdapter;
    private RecipientDBAdapter recipientAdapter;
    private OrganizerDBAdapter organizerAdapter;
    private EventDBAdapter eventAdapter;
    private PositionDBAdapter positionAdapter;
    private RoomDBAdapter roomAdapter;
    private AssessmentDBAdapter assessmentAdapter;
    private ResolutionDBAdapter resolutionAdapter;
    private AspectDBAdapter aspectAdapter;
    private InventoryDBAdapter inventoryAdapter;
    private HesitationImagesDBAdapter hesitationImageAdapter;
    private ImageDBAdapter imageAdapter;
    private ItemDBAdapter itemAdapter;
    private PlaceDBAdapter placeAdapter;

    /**
     * Generates the warning sync up.
     * @return The JSON object with the inventories and warnings parts.
     * @throws JSONException
     */
    public JSONObject generateWarningSyncUp () throws JSONException {
        // The result always gets both the "inventories" and "warnings" keys. A section with no
        // rows, or a null cursor, is sent as an empty object rather than left out.
        JSONObject results = new JSONObject();

        // The cutoff is read once, so both sections compare against the same value. A row is sent
        // only when its updated_at is strictly greater: with a cutoff of 1000, a row at 1000 is
        // skipped and a row at 1001 is sent.
        long timestamp = this.getLastSyncUpTimestamp();

        inventoryAdapter.open();

        // The query returns every inventory. The changed-since filter is applied row by row in the
        // loop below, not in SQL.
        Cursor inventories = inventoryAdapter.getAllInventories();
        if (inventories != null && inventories.getCount() > 0) {
            JSONObject inventoriesObject = new JSONObject();

            // The cursor must be moved to its first row before any column read. The loop ends once
            // isAfterLast reports that moveToNext has passed the last row.
            inventories.moveToFirst();
            while (!inventories.isAfterLast()) {
                if (inventories.getLong(inventories.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject inventoryObject = new JSONObject();
                    // Only SQLException is caught here. If the event lookup fails, the inventory
                    // is still sent, just without an "event" key.
                    try {
                        eventAdapter.open();
                        // event_id holds the local database id of the event, and the payload needs
                        // the event's uid in its place.
                        Cursor event = eventAdapter.getEventByDbId(inventories.getLong(inventories.getColumnIndex("event_id")));
                        // moveToFirst returns false on an empty cursor. When no event matches, the
                        // "event" key is left out instead of being sent as 0.
                        if (event != null && event.moveToFirst()) {
                            inventoryObject.put("event", event.getLong(event.getColumnIndex("uid")));
                        }
                        eventAdapter.close();
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }

                    inventoryObject.put("type", inventories.getString(inventories.getColumnIndex("type")));

                    // A stored 0 is sent as finished true and any other value as false. For
                    // example, is_finished 1 gives "finished": false.
                    if (inventories.getInt(inventories.getColumnIndex("is_finished")) == 0) {
                        inventoryObject.put("finished", true);
                    } else {
                        inventoryObject.put("finished", false);
                    }

                    inventoryObject.put("updated", inventories.getLong(inventories.getColumnIndex("updated_at")));
                    inventoryObject.put("deleted", inventories.getLong(inventories.getColumnIndex("deleted_at")));
                    inventoryObject.put("device_id", inventories.getInt(inventories.getColumnIndex("device_id")));
                    // Inventories from this method are always marked as not drafts.
                    inventoryObject.put("draft", false);
                    // Entries are keyed by the uid as a string. If two rows share a uid, the later
                    // row overwrites the earlier one in the object.
                    inventoriesObject.put(String.valueOf(inventories.getLong(inventories.getColumnIndex("uid"))), inventoryObject);
                }
                inventories.moveToNext();
            }
            results.put("inventories", inventoriesObject);
        } else {
            results.put("inventories", new JSONObject());
        }
        // The cursor is closed before its adapter. The isClosed check keeps a second close from
        // being attempted.
        if(inventories != null && !inventories.isClosed()) {
            inventories.close();
        }
        inventoryAdapter.close();

        warningAdapter.open();

        // Warnings follow the same pattern: every row is read and filtered by updated_at against
        // the same cutoff as inventories.
        Cursor warnings = warningAdapter.getAllWarnings();
        if (warnings != null && warnings.getCount() > 0) {
            JSONObject warningsObject = new JSONObject();

            warnings.moveToFirst();
            while (!warnings.isAfterLast()) {
                if (warnings.getLong(warnings.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject warning = new JSONObject();

                    hesitationAdapter.open();
                    // hesitation_id is a local database id. It is swapped for the hesitation's uid
                    // and sent as "origin".
                    Cursor hesitation = hesitationAdapter.getHesitationByDbId(warnings.getLong(warnings.getColumnIndex("hesitation_id")));
                    long uid = hesitation.getLong(hesitation.getColumnIndex("uid"));
                    hesitationAdapter.close();
                    warning.put("origin", uid);

                    assessmentAdapter.open();
                    // The assessment link is resolved the same way, from assessment_id to the
                    // assessment row's uid.
                    Cursor assessment = assessmentAdapter.getAssessmentByDbId(warnings.getLong(warnings.getColumnIndex("assessment_id")));
                    long assessmentId = assessment.getLong(assessment.getColumnIndex("uid"));
                    assessmentAdapter.close();
                    warning.put("assessment", assessmentId);

                    aspectAdapter.open();
                    // The aspect is fetched as an object and its uid taken from getUid, not read
                    // from a cursor column.
                    long aspectId = aspectAdapter.getAspectObjectByDbId(warnings.getLong(warnings.getColumnIndex("aspect_id"))).getUid();
                    aspectAdapter.close();
                    warning.put("aspect", aspectId);

                    // The mapping matches the inventory finished flag: a stored 0 becomes
                    // recurring true, and anything else becomes false.
                    if (warnings.getLong(warnings.getColumnIndex("recurring")) == 0) {
                        warning.put("recurring", true);
                    } else {
                        warning.put("recurring", false);
                    }

                    resolutionAdapter.open();
                    Cursor resolution = resolutionAdapter.getResolutionByDbId(warnings.getLong(warnings.getColumnIndex("resolution_id")));
                    // The uid variable is reused here to hold the resolution's uid rather than the
                    // hesitation's.
                    uid = resolution.getLong(resolution.getColumnIndex("uid"));
                    resolutionAdapter.close();
                    warning.put("resolution", uid);
                    // Boxing the value as a Float selects put(String, Object) instead of
                    // put(String, double), so the float is not widened to a double. The String
                    // round trip parses back to the same float value.
                    warning.put("price", Float.valueOf(String.valueOf(warnings.getFloat(warnings.getColumnIndex("price")))));
                    warning.put("comment", warnings.getString(warnings.getColumnIndex("comment")));
                    warning.put("coverage", warnings.getInt(warnings.getColumnIndex("coverage")));
                    warning.put("updated", warnings.getLong(warnings.getColumnIndex("updated_at")));
                    warning.put("deleted", warnings.getLong(warnings.getColumnIndex("deleted_at")));

                    // Warnings are keyed by their own uid. The hesitation, assessment, aspect and
                    // resolution uids go inside each entry.
                    warningsObject.put(String.valueOf(warnings.getLong(warnings.getColumnIndex("uid"))), warning);
                }
                warnings.moveToNext();
            }
            results.put("warnings", warningsObject);
        } else {
            results.put("warnings", new JSONObject());
        }
        if(warnings != null && !warnings.isClosed()) {
            warnings.close();
        }
        // The warning cursor was closed just before, so the adapter can now be released.
        warningAdapter.close();

        return results;
    }

    /**
     * Generates the JSON for synchronize up.
     * @return The JSON object.
     * @throws JSONException
     */
    public JSONObject generateSyncUp () throws JSONException {
        // The sections are built in this order: rooms, organizers, events, positions, assessments,
        // hesitations, recipients. Every key is always present, with an empty object when its
        // table returns nothing.
        JSONObject results = new JSONObject();

        // One cutoff for all sections. Every section except recipients keeps a row only when
        // updated_at is strictly greater than it.
        long timestamp = this.getLastSyncUpTimestamp();

        roomAdapter.open();
        Cursor rooms = roomAdapter.getAllRooms();
        if (rooms != null && rooms.getCount() > 0) {
            JSONObject roomsObject = new JSONObject();

            rooms.moveToFirst();
            while (!rooms.isAfterLast()) {
                // Rows at or before the cutoff are skipped, but the cursor still advances at the
                // end of the loop.
                if (rooms.getLong(rooms.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject room = new JSONObject();

                    // Status
                    room.put("status", rooms.getString(rooms.getColumnIndex("status")));

                    // Name
                    JSONObject roomName = new JSONObject(rooms.getString(rooms.getColumnIndex("name")));
                    // The name column holds JSON text that is parsed into an object just before
                    // this line. Text that does not parse throws JSONException, and that ends the
                    // whole method, not just this room.
                    room.put("locales_name", roomName);

                    room.put("floor", rooms.getInt(rooms.getColumnIndex("floor")));
                    room.put("updated", rooms.getLong(rooms.getColumnIndex("updated_at")));
                    room.put("deleted", rooms.getLong(rooms.getColumnIndex("deleted_at")));

                    // Rooms are keyed by uid. Other sections refer to rooms by this same uid
                    // through getRoomObjectByDbId(...).getUid().
                    roomsObject.put(String.valueOf(rooms.getLong(rooms.getColumnIndex("uid"))), room);
                }
                rooms.moveToNext();
            }
            results.put("rooms", roomsObject);
        } else {
            results.put("rooms", new JSONObject());
        }
        if(rooms != null && !rooms.isClosed()) {
            rooms.close();
        }
        roomAdapter.close();

        organizerAdapter.open();
        // Organizers carry only a name and the updated and deleted values. They have no links to
        // resolve.
        Cursor organizers = organizerAdapter.getAllOrganizer();
        if (organizers != null && organizers.getCount() > 0) {
            JSONObject organizersObject = new JSONObject();

            organizers.moveToFirst();

            while (!organizers.isAfterLast()) {
                if (organizers.getLong(organizers.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject organizer = new JSONObject();
                    organizer.put("name", organizers.getString(organizers.getColumnIndex("name")));
                    organizer.put("updated", organizers.getLong(organizers.getColumnIndex("updated_at")));
                    organizer.put("deleted", organizers.getLong(organizers.getColumnIndex("deleted_at")));
                    // Keyed by uid, which events reference through their organizer lookup further
                    // down.
                    organizersObject.put(String.valueOf(organizers.getLong(organizers.getColumnIndex("uid"))), organizer);
                }
                organizers.moveToNext();
            }

            results.put("organizers", organizersObject);
        } else {
            results.put("organizers", new JSONObject());
        }
        if (organizers != null && !organizers.isClosed()) {
            organizers.close();
        }
        organizerAdapter.close();

        eventAdapter.open();
        Cursor events = eventAdapter.getAllEvents();
        if (events != null && events.getCount() > 0) {
            JSONObject eventsObject = new JSONObject();

            events.moveToFirst();

            while (!events.isAfterLast()) {
                if (events.getLong(events.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject event = new JSONObject();
                    // Only SQLException is caught. If the organizer lookup throws, the fields put
                    // before it stay, while "updated", "deleted" and "organizer" are left out, and
                    // the event is still added.
                    try {
                        event.put("start_at", events.getLong(events.getColumnIndex("start_date")));
                        // shape is always sent as 0. No column feeds it.
                        event.put("shape", 0);
                        event.put("end_at", events.getLong(events.getColumnIndex("end_date")));
                        // The title column is sent under the "name" key.
                        event.put("name", events.getString(events.getColumnIndex("title")));

                        // The organizer adapter was closed once the organizer section finished, so
                        // it is reopened for each event that passes the cutoff.
                        organizerAdapter.open();
                        long organizer = organizerAdapter.getOrganizerObjectByDbId(events.getLong(events.getColumnIndex("organizer_id"))).getUid();
                        organizerAdapter.close();

                        event.put("updated", events.getLong(events.getColumnIndex("updated_at")));
                        event.put("deleted", events.getLong(events.getColumnIndex("deleted_at")));
                        event.put("organizer", organizer);
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    }
                    eventsObject.put(String.valueOf(events.getLong(events.getColumnIndex("uid"))), event);
                }
                events.moveToNext();
            }

            results.put("events", eventsObject);
        } else {
            results.put("events", new JSONObject());
        }
        if (events != null && !events.isClosed()) {
            events.close();
        }
        eventAdapter.close();

        // Unlike the other sections, the hesitation adapter stays open for the whole positions
        // loop and is closed only after it. The hesitation section below opens it again.
        positionAdapter.open();
        hesitationAdapter.open();
        Cursor positions = positionAdapter.getAllPositions();
        if (positions != null && positions.getCount() > 0) {
            JSONObject positionsObject = new JSONObject();

            positions.moveToFirst();

            while (!positions.isAfterLast()) {
                if (positions.getLong(positions.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject position = new JSONObject();
                    position.put("x", positions.getFloat(positions.getColumnIndex("x")));
                    position.put("y", positions.getFloat(positions.getColumnIndex("y")));
                    // 0 is sent as the hesitation when neither lookup finds a row.
                    long hesitationId = 0;
                    // hesitation_id is first treated as a local database id. Only if that yields
                    // no rows is the same number looked up as a uid. For example, a value of 42
                    // with no row whose id is 42 is retried as uid 42.
                    Cursor hesitation = hesitationAdapter.getHesitationByDbId(positions.getLong(positions.getColumnIndex("hesitation_id")));
                    if (hesitation == null || hesitation.getCount() < 1) {
                        Log.d("position", "Search by uid");
                        hesitation = hesitationAdapter.getHesitationByUid(positions.getLong(positions.getColumnIndex("hesitation_id")));
                    }
                    // The found row's uid replaces the default 0.
                    if (hesitation != null && hesitation.getCount() > 0) {
                        hesitationId = hesitation.getLong(hesitation.getColumnIndex("uid"));
                    }
                    // The per-row hesitation cursor is closed on every iteration, whichever lookup
                    // produced it.
                    if (hesitation != null && !hesitation.isClosed()) {
                        hesitation.close();
                    }
                    position.put("updated", positions.getLong(positions.getColumnIndex("updated_at")));
                    position.put("deleted", positions.getLong(positions.getColumnIndex("deleted_at")));
                    position.put("hesitation", hesitationId);
                    positionsObject.put(String.valueOf(positions.getLong(positions.getColumnIndex("uid"))), position);
                }
                positions.moveToNext();
            }

            results.put("positions", positionsObject);
        } else {
            results.put("positions", new JSONObject());
        }
        if (positions != null && !positions.isClosed()) {
            positions.close();
        }
        // Both adapters opened before the positions loop are closed here, once the positions
        // cursor is closed.
        hesitationAdapter.close();
        positionAdapter.close();

        assessmentAdapter.open();
        Cursor assessments = assessmentAdapter.getAllAssessments();
        if (assessments != null && assessments.getCount() > 0) {
            JSONObject assessmentsObject = new JSONObject();

            assessments.moveToFirst();

            while (!assessments.isAfterLast()) {
                if (assessments.getLong(assessments.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject assessment = new JSONObject();

                    // A missing inventory leaves the "inventory" key out of the entry. The room
                    // lookup that follows has no such check.
                    inventoryAdapter.open();
                    Cursor inventory = inventoryAdapter.getInventoryByDbId(assessments.getLong(assessments.getColumnIndex("inventory_id")));
                    if (inventory != null && inventory.moveToFirst()) {
                        assessment.put("inventory", inventory.getLong(inventory.getColumnIndex("uid")));
                    }
                    inventoryAdapter.close();

                    roomAdapter.open();
                    // room_id is a local database id, turned into the room's uid through the room
                    // adapter.
                    long room = roomAdapter.getRoomObjectByDbId(assessments.getLong(assessments.getColumnIndex("room_id"))).getUid();
                    roomAdapter.close();

                    assessment.put("room", room);
                    // added_on is read and sent as an int, while updated and deleted are longs.
                    assessment.put("added_on", assessments.getInt(assessments.getColumnIndex("added_on")));
                    assessment.put("updated", assessments.getLong(assessments.getColumnIndex("updated_at")));
                    assessment.put("deleted", assessments.getLong(assessments.getColumnIndex("deleted_at")));
                    assessmentsObject.put(String.valueOf(assessments.getLong(assessments.getColumnIndex("uid"))), assessment);
                }
                assessments.moveToNext();
            }
            results.put("assessments", assessmentsObject);
        } else {
            results.put("assessments", new JSONObject());
        }
        if (assessments != null && !assessments.isClosed()) {
            assessments.close();
        }
        assessmentAdapter.close();

        // The hesitation adapter is reopened for its own section after the positions section
        // closed it.
        hesitationAdapter.open();
        Cursor hesitations = hesitationAdapter.getAllHesitations();
        if (hesitations != null && hesitations.getCount() > 0) {
            JSONObject hesitationsObject = new JSONObject();

            hesitations.moveToFirst();

            while (!hesitations.isAfterLast()) {
                if (hesitations.getLong(hesitations.getColumnIndex("updated_at")) > timestamp) {
                    JSONObject hesitation = new JSONObject();

                    // The local id is kept to join the image link table. The uid is kept as this
                    // entry's key in the result.
                    long dbId = hesitations.getLong(hesitations.getColumnIndex("id"));
                    long uid = hesitations.getLong(hesitations.getColumnIndex("uid"));
                    int isSingle = hesitations.getInt(hesitations.getColumnIndex("is_single"));

                    hesitation.put("reference", hesitations.getString(hesitations.getColumnIndex("reference")));
                    hesitation.put("created_on", hesitations.getInt(hesitations.getColumnIndex("created_on")));

                    itemAdapter.open();
                    // furniture_id is resolved through the item adapter, and item_id, a few lines
                    // on, through the place adapter. Each resulting uid is sent under the key
                    // shown.
                    long furnitureId = itemAdapter.getItemObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("furniture_id"))).getUid();
                    itemAdapter.close();
                    hesitation.put("furniture", furnitureId);

                    placeAdapter.open();
                    long itemId = placeAdapter.getPlaceObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("item_id"))).getUid();
                    placeAdapter.close();
                    hesitation.put("item", itemId);

                    aspectAdapter.open();
                    long aspectId = aspectAdapter.getAspectObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("aspect_id"))).getUid();
                    aspectAdapter.close();
                    hesitation.put("aspect", aspectId);

                    roomAdapter.open();
                    long roomId = roomAdapter.getRoomObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("room_id"))).getUid();
                    roomAdapter.close();
                    hesitation.put("room", roomId);

                    recipientAdapter.open();
                    // Recipient, like aspect and room, is resolved by loading the object and
                    // taking its getUid.
                    long recipientId = recipientAdapter.getRecipientObjectByDbId(hesitations.getLong(hesitations.getColumnIndex("recipient_id"))).getUid();
                    recipientAdapter.close();
                    hesitation.put("recipient", recipientId);

                    resolutionAdapter.open();
                    Cursor resolution = resolutionAdapter.getResolutionByDbId(hesitations.getLong(hesitations.getColumnIndex("resolution_id")));
                    long resolutionId = resolution.getLong(resolution.getColumnIndex("uid"));
                    resolutionAdapter.close();
                    hesitation.put("resolution", resolutionId);

                    // orphan is true exactly when is_single is 0. For example, is_single 1 gives
                    // "orphan": false.
                    hesitation.put("orphan", isSingle == 0);

                    // Images
                    hesitationImageAdapter.open();
                    // Both image adapters stay open for this hesitation's image loop and are
                    // closed once the hesitation's fields are written.
                    imageAdapter.open();
                    // The link table is queried with the local database id, not the uid.
                    Cursor hesitationImages = hesitationImageAdapter.getImageByHesitationId(dbId);
                    if (hesitationImages != null && hesitationImages.getCount() > 0) {
                        JSONArray hesitationImagesArray = new JSONArray();
                        hesitationImages.moveToFirst();

                        while (!hesitationImages.isAfterLast()) {
                            // Each link row's image_id is looked up in the image table. Only
                            // images that are found add their uid, so the array can be shorter
                            // than the number of link rows.
                            Cursor hesitationImage = imageAdapter.getImageByDbId(hesitationImages.getLong(hesitationImages.getColumnIndex("image_id")));
                            if (hesitationImage != null && hesitationImage.getCount() > 0) {
                                hesitationImagesArray.put(hesitationImage.getLong(hesitationImage.getColumnIndex("uid")));
                            }
                            hesitationImages.moveToNext();
                        }
                        // The "images" key is added only when the hesitation has at least one link
                        // row. Otherwise it is absent, not an empty array.
                        hesitation.put("images", hesitationImagesArray);
                    }
                    if (hesitationImages != null && !hesitationImages.isClosed()) {
                        hesitationImages.close();
                    }

                    hesitation.put("updated", hesitations.getLong(hesitations.getColumnIndex("updated_at")));
                    hesitation.put("deleted", hesitations.getLong(hesitations.getColumnIndex("deleted_at")));

                    imageAdapter.close();
                    hesitationImageAdapter.close();

                    // The key is the uid read at the start of this row, not a value from the
                    // nested lookups.
                    hesitationsObject.put(String.valueOf(uid), hesitation);
                }
                hesitations.moveToNext();
            }

            results.put("hesitations", hesitationsObject);
        } else {
            results.put("hesitations", new JSONObject());
        }
        if (hesitations != null && !hesitations.isClosed()) {
            hesitations.close();
        }
        hesitationAdapter.close();

        recipientAdapter.open();
        Cursor recipients = recipientAdapter.getAllRecipients();
        if (recipients != null && recipients.getCount() > 0) {
            JSONObject recipientsObject = new JSONObject();

            recipients.moveToFirst();

            while (!recipients.isAfterLast()) {
                // Recipients use >=, so a row whose updated_at equals the cutoff is sent. With a
                // cutoff of 1000, a recipient at 1000 is included, while a room at 1000 is not.
                if (recipients.getLong(recipients.getColumnIndex("updated_at")) >= timestamp) {
                    JSONObject recipient = new JSONObject();
                    recipient.put("name", recipients.getString(recipients.getColumnIndex("name")));
                    recipient.put("updated", recipients.getLong(recipients.getColumnIndex("updated_at")));
                    recipient.put("deleted", recipients.getLong(recipients.getColumnIndex("deleted_at")));
                    // Recipients are keyed by uid. Hesitations refer to them by this uid through
                    // getRecipientObjectByDbId.
                    recipientsObject.put(String.valueOf(recipients.getLong(recipients.getColumnIndex("uid"))), recipient);
                }
                recipients.moveToNext();
            }

            results.put("recipients", recipientsObject);
        } else {
            results.put("recipients", new JSONObject());
        }
        if (recipients != null && !recipients.isClosed()) {
            recipients.close();
        }
        recipientAdapter.close();

        // The object holds all seven sections, each mapping uid strings to entry objects, and
        // possibly empty.
        return results;
    }

}
