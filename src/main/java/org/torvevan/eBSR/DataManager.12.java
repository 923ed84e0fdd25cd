/*
 * Loads an event's inventories from the local database and prepares its output inventory, each job
 * inside an AsyncTask that shows a non-cancelable spinner dialog while the database work runs in
 * the background. LoadTask reads the event's inventory rows into its input and output inventory
 * objects, may rebuild the event's room list from the input inventory's assessments, hands the
 * event to updateEvent and then opens InventoryActivity. DuplicateTask either copies the input
 * inventory's assessments, warnings and custom values into a still-empty output inventory or loads
 * the rooms the output inventory already has, makes that room list the event's, and then starts
 * inventory sync. Both tasks share the adapter fields below, opening each one before their queries
 * and closing it when their work is done.
 */
package org.torvevan.eBSR;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.sql.AssessmentDBAdapter;
import org.torvevan.eBSR.sql.CustomValuesDBAdapter;
import org.torvevan.eBSR.sql.ExtraFieldsDBAdapter;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.sql.ResolutionDBAdapter;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.WarningDBAdapter;

public class DataManager {
    /*database adapters*/
    private InventoryDBAdapter inventoryAdapter;
    /**
     * Each adapter is opened by a task just before its queries and closed again at the end of that
     * task's work, so callers never find one left open between tasks.
     */
    private AssessmentDBAdapter assessmentAdapter;
    private RoomDBAdapter roomAdapter;
    private HesitationDBAdapter hesitationAdapter;
    private WarningDBAdapter warningAdapter;
    private ResolutionDBAdapter resolutionAdapter;
    private ExtraFieldsDBAdapter extraFieldsDBAdapter;
    private CustomValuesDBAdapter customValuesDBAdapter;

    /**
     * This AsyncTask loads the inventory data of an event from the database.
     * It fills the input and output inventory attributes and, if the input inventory is current,
     * rebuilds the room list of the event from the assessments of the input inventory.
     * AsyncTask so we can show a LoadingScreen to the user while the data is filled.
     * Afterwards the InventoryActivity is started.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Built in the constructor with back-press cancel disabled; it is shown in onPreExecute,
         * and whether it is still showing in onPostExecute decides whether InventoryActivity gets
         * started.
         */
        ProgressDialog progress;
        MainActivity activity;
        /**
         * The event whose inventories and room list are filled in place; the same object is handed
         * to updateEvent at the end of doInBackground.
         */
        Event event;

        public LoadTask(Event evnt) {
            // The activity comes from the enclosing DataManager and serves both as the dialog's
            // context and as the starter of InventoryActivity.
            activity = getAct();
            event = evnt;
            progress = new ProgressDialog(activity);
            progress.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the spinner is already visible while
            // the database is read.
            progress.setMessage(activity.getResources().getString(R.string.stock_loading));
            progress.setIndeterminate(true);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // InventoryActivity is opened only when the dialog is still showing, so if it was
            // dismissed elsewhere in the meantime no navigation happens.
            if (progress.isShowing()) {
                progress.dismiss();

                Intent actIntent = new Intent(activity, InventoryActivity.class);
                activity.startActivity(actIntent);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor_inv;
            long eId = event.getDbId();
            // The inventory adapter is opened and closed around this single query, before the
            // assessment and room adapters are opened below.
            inventoryAdapter.open();
            cursor_inv = inventoryAdapter.getInventoryByEventId(eId);
            if (cursor_inv != null) {
                // Each row is one inventory of the event, and its type column picks which object
                // receives it: "input" fills getInputInv() with type code 0, "output" fills
                // getOutputInv() with type code 1, and rows of any other type are skipped. If two
                // rows share a type, the later row overwrites the earlier one.
                if (cursor_inv.getCount() > 0) { //if there is an inventory in it

                    //move to first element and go through until end of table
                    //fill inventory object
                    cursor_inv.moveToFirst();
                    while (!cursor_inv.isAfterLast()) {
                        if (cursor_inv.getString(cursor_inv.getColumnIndex("type")).contentEquals("input")) {
                            event.getInputInv().setDbId(cursor_inv.getLong(cursor_inv.getColumnIndex("id")));
                            event.getInputInv().setUid(cursor_inv.getLong(cursor_inv.getColumnIndex("uid")));
                            event.getInputInv().setType(0);
                            // The is_finished value sets both flags together: 0 gives finished
                            // true and current false, any other value gives finished false and
                            // current true, so the two flags always end up opposite after loading.
                            if (cursor_inv.getInt(cursor_inv.getColumnIndex("is_finished")) == 0) {
                                event.getInputInv().setFinished(true);
                                event.getInputInv().setCurrent(false);
                            } else {
                                event.getInputInv().setFinished(false);
                                event.getInputInv().setCurrent(true);
                            }

                        } else if (cursor_inv.getString(cursor_inv.getColumnIndex("type")).contentEquals("output")) {
                            event.getOutputInv().setDbId(cursor_inv.getLong(cursor_inv.getColumnIndex("id")));
                            event.getOutputInv().setUid(cursor_inv.getLong(cursor_inv.getColumnIndex("uid")));
                            event.getOutputInv().setType(1);
                            if (cursor_inv.getInt(cursor_inv.getColumnIndex("is_finished")) == 0) {
                                event.getOutputInv().setFinished(true);
                                event.getOutputInv().setCurrent(false);
                            } else {
                                event.getOutputInv().setFinished(false);
                                event.getOutputInv().setCurrent(true);
                            }
                        }
                        cursor_inv.moveToNext();
                    }
                }
            }
            // The cursor is closed whether or not it held rows, which also covers the empty case
            // skipped above.
            if (cursor_inv != null && !cursor_inv.isClosed()) {
                cursor_inv.close();
            }
            inventoryAdapter.close();

            assessmentAdapter.open();
            Cursor cursor_asmt;
            // Both adapters stay open for the whole loop because every assessment row needs a room
            // lookup.
            roomAdapter.open();

            // load Input inventory
            if (event.getInputInv().isCurrent() && event.getRoomList().size() != 0) {
                event.setRoomList(new ArrayList<Room>());

                // A database id of 0 or less means the input inventory has no row, which leaves
                // the freshly created empty list in place.
                if (event.getInputInv().getDbId() > 0) {
                    cursor_asmt = assessmentAdapter.getAssessmentByInventoryId(event.getInputInv().getDbId());
                    long rid;
                    if (cursor_asmt != null) {
                        if (cursor_asmt.getCount() > 0) {
                            cursor_asmt.moveToFirst();
                            while (!cursor_asmt.isAfterLast()) {
                                // Each assessment row links the input inventory to one room, so
                                // the rebuilt list gets one Room per assessment, in cursor order.
                                rid = cursor_asmt.getLong(cursor_asmt.getColumnIndex("room_id"));

                                Room r = roomAdapter.getRoomObjectByDbId(rid);
                                // fillRoomWithStock receives the input inventory's id and the
                                // current assessment's id, so the stock it loads belongs to this
                                // assessment only.
                                fillRoomWithStock(this.event, r, event.getInputInv().getDbId(), cursor_asmt.getLong(cursor_asmt.getColumnIndex("id"))); // fill room with its stock

                                event.getRoomList().add(r);
                                cursor_asmt.moveToNext();
                            }
                        }
                    }
                    if (cursor_asmt != null && !cursor_asmt.isClosed()) {
                        cursor_asmt.close();
                    }

                }

            }
            roomAdapter.close();
            assessmentAdapter.close();
            //then save the roomlist to the input inventory
            this.event.getInputInv().setRoomList(this.event.getRoomList());

            // hand this over to updateEvent
            updateEvent(this.event);

            return null;
        }
    }

    /**
     * This AsyncTask duplicates an Inventory when creating a new one.
     * It is done that way so we can show a LoadingScreen so the user can see that something is going on.
     * If the output inventory has no assessments yet, it duplicates the assessment, hesitation, warning and
     * custom value data of the input inventory to the output inventory; otherwise it loads the rooms
     * of the output inventory.
     */
    public class DuplicateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built in the constructor; its message is picked in onPreExecute depending on whether the
         * output inventory already has assessments.
         */
        ProgressDialog progress;
        Event event;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Cursor check_cursor;
            assessmentAdapter.open();
            // This query runs on the UI thread only to choose the dialog text; doInBackground
            // repeats the same query to decide which branch to take.
            check_cursor = assessmentAdapter.getAssessmentByInventoryId(event.getOutputInv().getDbId());
            if (check_cursor != null) {
                // Zero assessments means the output inventory is about to be filled from the
                // input, so the duplicate message is shown; otherwise the retrieve message is
                // shown, and a null cursor leaves the message unset.
                if (check_cursor.getCount() == 0) {
                    progress.setMessage(getAct().getResources().getString(R.string.stock_duplicate));
                } else {
                    progress.setMessage(getAct().getResources().getString(R.string.stock_retrieve));
                }
            }
            if (check_cursor != null && !check_cursor.isClosed()) {
                check_cursor.close();
            }
            assessmentAdapter.close();
            progress.setIndeterminate(true);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progress.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progress.isShowing()) {
                progress.dismiss();
                // Sync starts only after the dialog was still showing, so it follows the
                // duplication or loading done in doInBackground.
                MainActivity.getManager().getSyncManager().startInventorySync(MainActivity.getManager().getAct());
            }
        }

        public DuplicateTask(Event evnt) {
            event = evnt;
            progress = new ProgressDialog(getAct());
            progress.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor_asmt_input;

            // Both ids are read once up front; the output id becomes the owner of every new
            // assessment and the input id is the source of the rooms that get copied.
            long outputInventory = this.event.getOutputInv().getDbId();

            long inputInventory = this.event.getInputInv().getDbId();

            // rid holds each room_id, iid the hesitation's uid, hid its id, ai the new
            // assessment's id, woi the new warning's id, das the current day and isRe the
            // recurring column.
            long rid, iid, hid, woi, ai, das, isRe;

            int vof;

            // All of these adapters stay open for the whole copy and are closed together at the
            // end; the inventory adapter is opened separately for each room.
            assessmentAdapter.open();
            hesitationAdapter.open();
            warningAdapter.open();
            roomAdapter.open();

            resolutionAdapter.open();
            extraFieldsDBAdapter.open();
            customValuesDBAdapter.open();

            // The output inventory is checked first, and copying only happens when it has zero
            // assessments, so running the task a second time loads the existing rooms instead of
            // copying them again.
            cursor_asmt_input = assessmentAdapter.getAssessmentByInventoryId(outputInventory);

            if (cursor_asmt_input != null && cursor_asmt_input.getCount() == 0) {
                if (cursor_asmt_input != null && !cursor_asmt_input.isClosed()) {
                    cursor_asmt_input.close();
                }

                // The same cursor variable is reused for the input inventory's assessments, which
                // drive one copied room each.
                cursor_asmt_input = assessmentAdapter.getAssessmentByInventoryId(inputInventory);

                if (cursor_asmt_input != null && cursor_asmt_input.getCount() > 0) {
                    //create copy of each room from inventory input
                    cursor_asmt_input.moveToFirst();
                    while (!cursor_asmt_input.isAfterLast()) {

                        rid = cursor_asmt_input.getLong(cursor_asmt_input.getColumnIndex("room_id"));

                        Room r = roomAdapter.getRoomObjectByDbId(rid);

                        //creates new room assessed row in inventory belonging to this room id
                        ai = assessmentAdapter.createAssessment(getCurrentDay(), getCurrentDay(), getCurrentDay(), outputInventory, r.getDbId(), 0);

                        // update inventory
                        inventoryAdapter.open();
                        // The output inventory is refreshed after every new assessment rather than
                        // once after the loop.
                        inventoryAdapter.refreshInventory(outputInventory);
                        inventoryAdapter.close();

                        //hesitation cursor for the room id
                        Cursor hesitationCursor = hesitationAdapter.getHesitationByRoomId(rid);

                        if (hesitationCursor != null && hesitationCursor.getCount() > 0) {   //fill hesitations and if there warning and extra fields
                            hesitationCursor.moveToFirst();
                            while (!hesitationCursor.isAfterLast()) {
                                hid = hesitationCursor.getLong(hesitationCursor.getColumnIndex("id"));
                                iid = hesitationCursor.getLong(hesitationCursor.getColumnIndex("uid"));
                                // Each hesitation's resolution decides whether it turns into a
                                // warning in the output inventory.
                                final long p = hesitationCursor.getLong(hesitationCursor.getColumnIndex("resolution_id"));
                                Cursor resolutionCursor = resolutionAdapter.getResolutionByDbId(p);
                                if (resolutionCursor != null && resolutionCursor.getCount() > 0) {
                                    vof = resolutionCursor.getInt(resolutionCursor.getColumnIndex("value_of"));
                                    // value of 1 is warning
                                    if (vof == 1) {
                                        das = getCurrentDay();
                                        //take same Warning as hesitation
                                        Cursor warningCursor = warningAdapter.getWarningByHesitationId(hid);
                                        // The new warning takes aspect_id, price and comment from
                                        // the hesitation's existing warning and is linked to the
                                        // hesitation hid, the new assessment ai and the
                                        // resolution's id, with a status argument of 0.
                                        if (warningCursor != null && warningCursor.getCount() > 0) {
                                            isRe = warningCursor.getLong(warningCursor.getColumnIndex("recurring"));
                                            woi = warningAdapter.createWarning(das, das, das, hid, ai, warningCursor.getLong(warningCursor.getColumnIndex("aspect_id")), warningCursor.getFloat(warningCursor.getColumnIndex("price")), 0, warningCursor.getString(warningCursor.getColumnIndex("comment")), resolutionCursor.getLong(resolutionCursor.getColumnIndex("id")), (isRe == 0L));
                                            // extra fields
                                            Cursor extraFields = extraFieldsDBAdapter.getAllExtraFields();
                                            if (extraFields != null && extraFields.getCount() > 0) {
                                                extraFields.moveToFirst();
                                                while (!extraFields.isAfterLast()) {
                                                    // Custom values are looked up by the hesitation's
                                                    // uid and the field's uid; a match makes two new
                                                    // rows of the same type, one carrying woi with 0 in
                                                    // the slot that elsewhere gets iid, and one carrying
                                                    // iid with 0 in place of woi.
                                                    Cursor customValues = customValuesDBAdapter.getCustomValueByHesitationExtra(iid, extraFields.getLong(extraFields.getColumnIndex("uid")));
                                                    if (customValues != null && customValues.getCount() > 0) {
                                                        das = getCurrentDay();
                                                        customValuesDBAdapter.createCustomValue(das, das, das, customValues.getLong(customValues.getColumnIndex("extra_field_id")), 0l, customValues.getString(customValues.getColumnIndex("type")), woi);
                                                        das = getCurrentDay();
                                                        customValuesDBAdapter.createCustomValue(das, das, das, extraFields.getLong(extraFields.getColumnIndex("uid")), iid, customValues.getString(customValues.getColumnIndex("type")), 0l);

                                                        if (extraFields.moveToNext()) {
                                                            Cursor customValues2 = customValuesDBAdapter.getCustomValueByHesitationExtra(iid, extraFields.getLong(extraFields.getColumnIndex("uid")));
                                                            if (customValues2 != null && customValues2.getCount() > 0) {
                                                                das = getCurrentDay();

                                                                customValuesDBAdapter.createCustomValue(das, das, das, customValues2.getLong(customValues2.getColumnIndex("extra_field_id")), 0L, customValues2.getString(customValues2.getColumnIndex("type")), woi);
                                                                das = getCurrentDay();
                                                                customValuesDBAdapter.createCustomValue(das, das, das, extraFields.getLong(extraFields.getColumnIndex("uid")), iid, customValues2.getString(customValues2.getColumnIndex("type")), 0L);

                                                            }
                                                        }
                                                    }
                                                    extraFields.moveToNext();
                                                }
                                                if (!extraFields.isClosed()) {
                                                    extraFields.close();
                                                }
                                            }
                                        } else {
                                            // no warning found for this hesitation, create one
                                            Log.d("ORPHAN", "ORPHAN CREATION");

                                            woi = warningAdapter.createWarning(das, das, das, hid, ai, hesitationCursor.getLong(hesitationCursor.getColumnIndex("aspect_id")), 0f, 0, "", resolutionCursor.getLong(resolutionCursor.getColumnIndex("id")), false);
                                            // Custom values here are found by the hesitation's uid
                                            // alone, and a match gives the same pair of rows as
                                            // above: one tied to woi, one tied to iid.
                                            Cursor customValuesPosted = customValuesDBAdapter.getCustomValueByHesitationId(iid);
                                            if (customValuesPosted != null && customValuesPosted.getCount() > 0) {
                                                das = getCurrentDay();
                                                customValuesDBAdapter.createCustomValue(das, das, das, customValuesPosted.getLong(customValuesPosted.getColumnIndex("extra_field_id")), 0L, customValuesPosted.getString(customValuesPosted.getColumnIndex("type")), woi);
                                                das = getCurrentDay();
                                                customValuesDBAdapter.createCustomValue(das, das, das, customValuesPosted.getLong(customValuesPosted.getColumnIndex("extra_field_id")), iid, customValuesPosted.getString(customValuesPosted.getColumnIndex("type")), 0L);
                                                if (!customValuesPosted.isClosed()) {
                                                    customValuesPosted.close();
                                                }
                                            }
                                        }

                                        if (warningCursor != null && !warningCursor.isClosed()) {
                                            warningCursor.close();
                                        }

                                    }
                                }
                                // The resolution cursor is closed for every hesitation, including
                                // those that did not become warnings.
                                if (resolutionCursor != null && !resolutionCursor.isClosed()) {
                                    resolutionCursor.close();
                                }
                                hesitationCursor.moveToNext();
                            }
                        }
                        // Closed after the loop over hesitations, including when the room had
                        // none.
                        if (hesitationCursor != null && !hesitationCursor.isClosed()) {
                            hesitationCursor.close();
                        }

                        // The room is filled with the stock of the new assessment ai in the output
                        // inventory, not with the input inventory's stock.
                        Room finalRoom = fillRoomWithStock(this.event, r, outputInventory, ai);

                        // In this branch the output inventory's list is not reset first, so copied
                        // rooms are appended to whatever it already holds.
                        this.event.getOutputInv().getRoomList().add(finalRoom);
                        // go to next room/assessment
                        cursor_asmt_input.moveToNext();
                    }
                }
            } else {
                //output inventory already has assessments: load its rooms

                if (cursor_asmt_input != null && cursor_asmt_input.getCount() > 0) {
                    // The list is replaced before loading, so rooms already held in memory are not
                    // duplicated.
                    this.event.getOutputInv().setRoomList(new ArrayList<Room>());
                    cursor_asmt_input.moveToFirst();
                    while (!cursor_asmt_input.isAfterLast()) {
                        rid = cursor_asmt_input.getLong(cursor_asmt_input.getColumnIndex("room_id"));
                        Room r = roomAdapter.getRoomObjectByDbId(rid);
                        // Each room is filled using its existing assessment id in the output
                        // inventory.
                        Room finalRoom = fillRoomWithStock(this.event, r, outputInventory, cursor_asmt_input.getLong(cursor_asmt_input.getColumnIndex("id")));
                        this.event.getOutputInv().getRoomList().add(finalRoom);

                        // go to next room/assessment
                        cursor_asmt_input.moveToNext();
                    }
                    cursor_asmt_input.close();
                }
            }

            // Covers the cursors that were never closed above, such as an empty input inventory's
            // cursor in the copy branch.
            if (cursor_asmt_input != null && !cursor_asmt_input.isClosed()) {
                cursor_asmt_input.close();
            }
            // From here on the event's room list is the output inventory's, whichever branch ran.
            this.event.setRoomList(this.event.getOutputInv().getRoomList());
            // All adapters opened at the start of doInBackground are closed here on both paths.
            extraFieldsDBAdapter.close();
            customValuesDBAdapter.close();
            roomAdapter.close();
            resolutionAdapter.close();
            warningAdapter.close();
            hesitationAdapter.close();
            assessmentAdapter.close();

            return null;
        }
    }
}
