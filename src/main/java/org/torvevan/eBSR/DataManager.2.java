/*
 * Moves inventory data between the SQLite table adapters and the in-memory Event, Room, Stock and
 * Position objects. loadFullEventFromDb reads an event's input and output inventory rows and
 * rebuilds the room list of whichever one is current. duplicateAssessments seeds the output
 * inventory from the input one, or reloads it if it already exists, and then starts a sync.
 * createStockInDb, createSingleStock and savePositions write hesitation, warning, custom value and
 * position rows, and write the new ids back onto the passed objects. prepareRender turns the
 * current inventory into an HTML report file. Each method opens the adapters it uses and closes
 * them before returning.
 */
package org.torvevan.eBSR;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.ExtraField;
import org.torvevan.eBSR.containers.Position;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.sql.AssessmentDBAdapter;
import org.torvevan.eBSR.sql.CustomValuesDBAdapter;
import org.torvevan.eBSR.sql.ExtraFieldsDBAdapter;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.sql.PositionDBAdapter;
import org.torvevan.eBSR.sql.ResolutionDBAdapter;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.WarningDBAdapter;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.ReportFactory;

public class DataManager {

    /**
     * Shared by every instance and passed unchanged to createHesitation in both creation methods;
     * nothing in this class assigns it.
     */
    private static int tabId;
    /**
     * Searched only by fetchRoomById. It is separate from the room lists held by Event and its
     * inventories.
     */
    private ArrayList<Room> roomList;

    /**
     * Each adapter wraps one table. A method opens several at once when it links rows across
     * tables, for example a warning to a hesitation and an assessment.
     */
    private AssessmentDBAdapter assessmentAdapter;
    private InventoryDBAdapter inventoryAdapter;
    private WarningDBAdapter warningAdapter;
    private HesitationDBAdapter hesitationAdapter;
    private PositionDBAdapter positionAdapter;
    private RoomDBAdapter roomAdapter;
    private CustomValuesDBAdapter customValuesDBAdapter;
    private ExtraFieldsDBAdapter extraFieldsDBAdapter;
    private ResolutionDBAdapter resolutionAdapter;

    /*************************************************
     * DATABASE OPERATIONS
     **************************************************/


    /*
        Load all possible data from an event
     */
    public void loadFullEventFromDb(Event e) {
        /*
           Load the event's Inventories, and select which one is current (output or input)
         */
        long eventId = e.getDbId();

        // Holds every inventory row of the event; the "type" column says whether a row is the
        // input or the output inventory.
        Cursor inventory;

        inventoryAdapter.open();
        inventory = inventoryAdapter.getInventoryByEventId(eventId);


        // With no rows, only a notice is printed and both inventory objects keep whatever values
        // they already had.
        if (inventory != null && inventory.getCount() > 0) {
            inventory.moveToFirst();
            while (!inventory.isAfterLast()) {
                // The row type picks the inventory object to fill, with type code 0 for input and
                // 1 for output, the same codes prepareRender uses. Rows of any other type are
                // skipped, and a later row of the same type overwrites an earlier one.
                if (inventory.getString(inventory.getColumnIndex("type")).contentEquals("input")) {
                    e.getInputInv().setDbId(inventory.getLong(inventory.getColumnIndex("id")));
                    e.getInputInv().setUid(inventory.getLong(inventory.getColumnIndex("uid")));
                    e.getInputInv().setType(0);
                    // is_finished always sets finished and current to opposite values, so each
                    // inventory ends up either finished or current, never both.
                    if (inventory.getInt(inventory.getColumnIndex("is_finished")) == 0) {
                        e.getInputInv().setFinished(true);
                        e.getInputInv().setCurrent(false);
                    } else {
                        e.getInputInv().setFinished(false);
                        e.getInputInv().setCurrent(true);
                    }
                } else if (inventory.getString(inventory.getColumnIndex("type")).contentEquals("output")) {
                    e.getOutputInv().setDbId(inventory.getLong(inventory.getColumnIndex("id")));
                    e.getOutputInv().setUid(inventory.getLong(inventory.getColumnIndex("uid")));
                    e.getOutputInv().setType(1);
                    if (inventory.getInt(inventory.getColumnIndex("is_finished")) == 0) {
                        e.getOutputInv().setFinished(true);
                        e.getOutputInv().setCurrent(false);
                    } else {
                        e.getOutputInv().setFinished(false);
                        e.getOutputInv().setCurrent(true);
                    }
                }
                inventory.moveToNext();
            }
        } else System.out.println("NO INV FOR EVENT : " + e.getTitle());
        // Closed on the empty path too, before the adapter itself is closed.
        if(inventory!=null && !inventory.isClosed()){inventory.close();}
        inventoryAdapter.close();


        /*
            Load the assessments/rooms from current inventory
         */
        assessmentAdapter.open();
        roomAdapter.open();

        // Input rooms load only when the input is current, has a saved row (db id above 0) and the
        // event has no rooms yet, so a repeated call does not add the same rooms twice.
        if (e.getInputInv().isCurrent() && (e.getRoomList().size()==0) && e.getInputInv().getDbId() > 0)
        {
            Cursor rooms;
            rooms = assessmentAdapter.getAssessmentByInventoryId(e.getInputInv().getDbId());
            if (rooms!=null && rooms.getCount() > 0)
            {
                rooms.moveToFirst();
                while( ! rooms.isAfterLast() )
                {
                    // Each assessment row ties one room to the inventory; its own id is the
                    // assessment id that fillRoomWithStock receives for that room.
                    long roomId = rooms.getLong(rooms.getColumnIndex("room_id"));
                    Room r = roomAdapter.getRoomObjectByDbId(roomId) ;

                    this.fillRoomWithStock(e, r, e.getInputInv().getDbId(), rooms.getLong(rooms.getColumnIndex("id")));

                    e.getRoomList().add(r);
                    rooms.moveToNext();
                }
            }
            if(rooms!=null && !rooms.isClosed()){rooms.close();}
        }

        roomAdapter.close();
        assessmentAdapter.close();


        /*
            Load assessments/room from current inventory (output)
         */
        assessmentAdapter.open();
        roomAdapter.open();

        // Runs only if the input branch added no rooms, so an event with rooms already loaded
        // never gets output rooms mixed in.
        if (e.getOutputInv().isCurrent() && (e.getRoomList().size()==0))
        {
            if (e.getOutputInv().getDbId() > 0){
                Cursor rooms;
                rooms = assessmentAdapter.getAssessmentByInventoryId(e.getOutputInv().getDbId());
                if (rooms!=null && rooms.getCount() > 0)
                {
                    rooms.moveToFirst();
                    while(! rooms.isAfterLast())
                    {
                        long roomId = rooms.getLong(rooms.getColumnIndex("room_id"));

                        Room r = roomAdapter.getRoomObjectByDbId(roomId) ;

                        this.fillRoomWithStock(e, r, e.getOutputInv().getDbId(), rooms.getLong(rooms.getColumnIndex("id")));

                        e.getRoomList().add(r);
                        rooms.moveToNext();
                    }
                }
                if(rooms!=null && !rooms.isClosed()){rooms.close();}
            }
            roomAdapter.close();
            assessmentAdapter.close();
        }


        // The input inventory takes the event's room list only if its own list is empty.
        if (e.getInputInv().getRoomList().isEmpty())
            e.getInputInv().setRoomList(e.getRoomList());
        // Once the input is finished, the output inventory is given the event's room list as well.
        if (e.getInputInv().isFinished()){
                e.getOutputInv().setRoomList(e.getRoomList());
        }

        // Called last, after both inventories have their room lists set.
        updateEvent(e);

    }

    /**
     * Picks the current inventory, input first, and builds its label and path part. For example,
     * an event uid of 42 with the output current gives "42_output". If neither is current, type
     * stays -1, the name is "42_" and no report is attached.
     */
    public void prepareRender(Event e) {
            String inventoryPath = "";
            String inventoryStatus = "";
            String inventoryUid = Long.toString(e.getUid());
            int type = -1;


            if (e.getInputInv().isCurrent()) {
                inventoryPath = "input";
                inventoryStatus = getAct().getResources().getString(R.string.label_input);
                type = 0;
            } else if (e.getOutputInv().isCurrent()) {
                inventoryPath = "output";
                inventoryStatus = getAct().getResources().getString(R.string.label_output);
                type = 1;
            }


            /*
                GENERATE & SAVE INVENTORY HTML DATA
             */

            String content = ReportFactory.generateInventoryHTML(e, inventoryStatus, type);
            // The file name combines the event uid with the inventory path chosen above.
            String fileName = inventoryUid + "_" + inventoryPath;

            FileManager fm = new FileManager();
            // Built from the same directory index 3 and file name, plus ".html", that the save
            // call below receives. The File only records this path.
            String reportFilePath = FileManager.getDirPath(3) + fileName + ".html";
            fm.saveFileInDir(fileName, content, 3);

            File report = new File(reportFilePath);



            // The report goes to the inventory that matches the type code chosen at the top.
            if (type == 0)
                e.getInputInv().setReport(report);
            else if (type == 1)
                e.getOutputInv().setReport(report);


    }
    /**
     * Saves one stock under the hesitation whose uid is assessmUid, then saves each of its pins as
     * a position linked to that hesitation's db id.
     */
    public void createSingleStock(Stock warning, long assessmUid)
    {
        // The resolution with value 1 is looked up once, and its db id is stored on the hesitation
        // whether it is updated or created.
        resolutionAdapter.open();
        hesitationAdapter.open();

        long hesitId;
        long warnId;
        long resolId = resolutionAdapter.getResolutionDbIdByValue(1);

        // A hesitation is matched by uid here, not by db id. If one exists, it is updated in place
        // and keeps its db id.
        Cursor hes = hesitationAdapter.getHesitationByUid(assessmUid);
        if (hes != null && hes.getCount() > 0 )
        {
            /*
        Update current Hesitation or Create if does not exists
         */

            hesitId = hes.getLong(hes.getColumnIndex("id"));
            hesitationAdapter.updateHesitation(hesitId,
                        assessmUid,
                        getCurrentDay(),
                        0,
                        warning.getRoom().getDbId(),
                        warning.getPlace().getDbId(),
                        warning.getFurniture().getDbId(),
                        resolId,
                        warning.getAspect().getDbId(),
                        warning.getRecipient().getDbId(),
                        0);

            hesitId = hes.getLong(hes.getColumnIndex("id"));
        }
        else
        {
            // In this branch, assessmUid becomes the new hesitation's uid, and the flag passed is
            // true, where createStockInDb passes false.
            hesitId = hesitationAdapter.createHesitation(assessmUid,
                                                            getCurrentDay(),
                                                            getCurrentDay(),
                                                            warning.getRoom().getDbId(),
                                                            warning.getPlace().getDbId(),
                                                            warning.getFurniture().getDbId(),
                                                            resolId,
                                                            warning.getRecipient().getDbId(),
                                                            warning.getAspect().getDbId(),
                                                            true,
                                                            tabId,
                                            warning.getId());
        }

        if (hes!=null)
            hes.close();
        hesitationAdapter.close();

        Log.d("Single", "hesId: " + hesitId);

        /*
        *   Update current Position(s) or Create if does not exists
         */
        long uid;
        Cursor w;
        roomAdapter.open();
        positionAdapter.open();
        // A pin whose db id finds a stored row is updated with its existing uid. Any other pin
        // gets a fresh uid from getCurrentDay, is created under hesitId, and has its new db id
        // written back so a later save updates it instead of creating it again.
        for(int i=0; i<warning.getPins().getPositions().size(); i++) {
            Position p = warning.getPins().getPositions().get(i);
            w = positionAdapter.getPositionByDbId(p.getDbId());
            if (w != null && w.getCount() > 0) {
                warnId = p.getDbId();

                positionAdapter.updatePosition(warnId,
                                                p.getUid(),
                                                getCurrentDay(),
                                                0,
                                                p.getCoord().x,
                                                p.getCoord().y);
            } else {
                warnId = 0;
                uid = getCurrentDay();
                p.setUid(uid);
                warnId = positionAdapter.createPosition(warnId,
                        uid,
                        getCurrentDay(),
                        getCurrentDay(),
                        p.getCoord().x,
                        p.getCoord().y,
                        hesitId);
                p.setDbId(warnId);
            }

            // Each position cursor is closed inside the loop, so only one is open at a time.
            if (w != null && !w.isClosed()) w.close();
        }
        roomAdapter.close();



        resolutionAdapter.close();




    }


    /*
        CREATE STOCK IN DB
     */

    public Stock createStockInDb(Event e, Stock stock) {
        // w is the same object as the argument, so the caller's Stock receives the new db id and
        // uid. If no assessment matches, it is returned unchanged.
        Stock w = stock;

        hesitationAdapter.open();
        warningAdapter.open();
        assessmentAdapter.open();
        resolutionAdapter.open();
        roomAdapter.open();
        customValuesDBAdapter.open();
        extraFieldsDBAdapter.open();


        long hesitationId = 0;
        long assessmId;
        long recurringHes=0;
        long resolId = 0, warnId = 0;
        Cursor ass;

        resolId = resolutionAdapter.getResolutionDbIdByValue(1);

        // The assessment is found by the stock's room and the current inventory of the
        // MainActivity manager's current event. The Event parameter is not used for this lookup.
        ass = assessmentAdapter.getAssessmentByRoomInv(stock.getRoom().getDbId(), MainActivity.getManager().getCurrent().getCurrentInv().getDbId() );

        if (ass != null && ass.getCount() > 0)
        {
            assessmId = ass.getLong(ass.getColumnIndex("id"));



            /*
                create Hesitation
            */


            try {Thread.sleep(300);} catch (InterruptedException ee) {Thread.currentThread().interrupt();}
                // One getCurrentDay value serves as the hesitation's uid and both of its
                // timestamps. The custom values below are linked through this uid, not through the
                // hesitation's db id.
                recurringHes = getCurrentDay();
                hesitationId = hesitationAdapter.createHesitation(recurringHes,
                                                        recurringHes,
                                                        recurringHes,
                                                        stock.getRoom().getDbId(),
                                                        stock.getPlace().getDbId(),
                                                        stock.getFurniture().getDbId(),
                                                        resolId,
                                                        stock.getRecipient().getDbId(),
                                                        stock.getAspect().getDbId(),
                                                        false,
                                                        tabId,
                                        stock.getId());


                // Extra fields are pairs of field and value. Only the first two are stored; the
                // first is stored when present, and the second only when the list has two or more
                // entries.
                if (stock.getExtraFields().size()>0 && stock.getExtraFields().get(0) != null && stock.getExtraFields().size() >=1) {
                    long recurringCV = getCurrentDay();
                    customValuesDBAdapter.createCustomValue(recurringCV,
                                                            recurringCV,
                                                            recurringCV,
                                                            stock.getExtraFields().get(0).first.getUid(),
                                                            recurringHes,
                                                            stock.getExtraFields().get(0).second,
                                                            0
                                                            );
                    if (stock.getExtraFields().size() >= 2) {
                        long recurringCV2 = getCurrentDay();
                        customValuesDBAdapter.createCustomValue(recurringCV2,
                                                                recurringCV2,
                                                                recurringCV2,
                                                                stock.getExtraFields().get(1).first.getUid(),
                                                                recurringHes,
                                                                stock.getExtraFields().get(1).second,
                                                                0);
                    }
                }

            // Pauses 300 ms before the next getCurrentDay value is taken. An interrupt ends the
            // pause early and sets the thread's interrupt flag again.
            try {Thread.sleep(300);} catch (InterruptedException ee) {Thread.currentThread().interrupt();}

            /*
                create Warning
            */
                long recurringWarn = getCurrentDay();
                // The warning links to the hesitation's db id and the assessment's db id, and
                // carries the stock's price, coverage and comment, the value-1 resolution and a
                // false flag.
                warnId = warningAdapter.createWarning(recurringWarn,
                                                        recurringWarn,
                                                        recurringWarn,
                                                        hesitationId,
                                                        assessmId,
                                                        stock.getAspect().getDbId(),
                                                        stock.getPrice(),
                                                        stock.getCoverage(),
                                                        stock.getComment(),
                                                        resolId,
                        false);

                // The new db id and uid are written back onto the stock that the method returns.
                w.setDbId(warnId);
                w.setUid(recurringWarn);

                // The same extra fields are stored again, this time against the warning's uid with
                // the hesitation link set to 0. Each field therefore ends up in two custom value
                // rows; two extra fields give four rows in total.
                if (stock.getExtraFields().size()>0 && stock.getExtraFields().get(0) != null) {
                    long recurringCV = getCurrentDay();
                    customValuesDBAdapter.createCustomValue(recurringCV,
                                                            recurringCV,
                                                            recurringCV,
                                                            stock.getExtraFields().get(0).first.getUid(),
                                                            0,
                                                            stock.getExtraFields().get(0).second,
                                                            recurringWarn);
                    if (stock.getExtraFields().size() >= 2) {
                        long recurringCV2 = getCurrentDay();
                        customValuesDBAdapter.createCustomValue(recurringCV2,
                                recurringCV2,
                                recurringCV2,
                                stock.getExtraFields().get(1).first.getUid(),
                                0,
                                stock.getExtraFields().get(1).second,
                                recurringWarn);
                    }
                }

        }
        if (ass != null)
            ass.close();



        extraFieldsDBAdapter.close();
        customValuesDBAdapter.close();
        roomAdapter.close();
        resolutionAdapter.close();
        assessmentAdapter.close();
        warningAdapter.close();
        hesitationAdapter.close();




        return w;
    }

    /**
     * Fills the output inventory's room list. If the output has no assessments, it copies the
     * input's rooms into new output assessments; otherwise it reloads the existing output
     * assessments. Afterwards the event's room list points at the output list.
     */
    public void duplicateAssessments(Event e) {
        

        long outputInvId = e.getOutputInv().getDbId();
        long inputInvId = e.getInputInv().getDbId();
        Cursor rooms, hesitations, warnings, resol;
        Room r;
        long assessmId;

        assessmentAdapter.open();
        hesitationAdapter.open();
        warningAdapter.open();
        roomAdapter.open();
        resolutionAdapter.open();

        rooms = assessmentAdapter.getAssessmentByInventoryId(outputInvId);


        // The output assessment count picks the branch: 0 means the rooms are copied from the
        // input inventory, and any positive count means the existing output rooms are reloaded.
        if (rooms != null && (rooms.getCount() ==0)) {
            rooms = assessmentAdapter.getAssessmentByInventoryId(inputInvId);
            if (rooms != null && rooms.getCount() > 0) {

                rooms.moveToFirst();
                while (!rooms.isAfterLast()) {   //loop trough Rooms

                    long roomId = rooms.getLong(rooms.getColumnIndex("room_id"));
                    r = roomAdapter.getRoomObjectByDbId(roomId);
                    // Each input room gets a new output assessment with fresh getCurrentDay
                    // identifiers and a last argument of 1. Its db id is used both for the copied
                    // warnings and for filling the room.
                    assessmId = assessmentAdapter.createAssessment(getCurrentDay(),
                            getCurrentDay(),
                            getCurrentDay(),
                            outputInvId,
                            r.getDbId(),
                            1);

                    // Hesitations are fetched by room id, not by inventory, so every hesitation
                    // recorded for that room is considered.
                    hesitations = hesitationAdapter.getHesitationByRoomId(roomId);
                    if (hesitations!= null && hesitations.getCount() > 0){
                        hesitations.moveToFirst();

                        while(!hesitations.isAfterLast()) {
                            long hesiId = hesitations.getLong(hesitations.getColumnIndex("id"));
                            warnings = warningAdapter.getWarningByHesitationId(hesiId);
                            if (warnings != null && warnings.getCount() > 0) {

                                // The hesitation's resolution_id picks the resolution row, and a
                                // warning is copied only when that row's value_of is 1.
                                resol = resolutionAdapter.getResolutionByDbId(hesitations.getLong(hesitations.getColumnIndex("resolution_id")));
                                if (resol!=null && resol.getCount()>0){
                                    if (resol.getInt(resol.getColumnIndex("value_of")) == 1) {

                                        long uid = getCurrentDay();
                                        boolean recurring = warnings.getLong(warnings.getColumnIndex("recurring")) == 0;
                                        // The copy stays on the same hesitation but moves to the
                                        // new assessment. It keeps the aspect, comment and
                                        // resolution, and resets price and coverage to 0.
                                        warningAdapter.createWarning(uid, uid, uid,
                                                hesiId,
                                                assessmId,
                                                warnings.getLong(warnings.getColumnIndex("aspect_id")),
                                                (float) 0.0,
                                                0,
                                                warnings.getString(warnings.getColumnIndex("comment")),
                                                resol.getLong(resol.getColumnIndex("id")),
                                                recurring);
                                    }
                                }


                                if (resol != null && !resol.isClosed())
                                    resol.close();
                            }

                            if (warnings != null && !warnings.isClosed())
                                warnings.close();


                            hesitations.moveToNext();
                        }
                    }

                    if (hesitations != null && !hesitations.isClosed())
                        hesitations.close();

                    // The room is filled after its warnings are copied, so the copies are included
                    // in what fillRoomWithStock loads for the new assessment.
                    Room res = fillRoomWithStock(e, r, outputInvId, assessmId);

                    e.getOutputInv().getRoomList().add(res);
                    rooms.moveToNext();
                }
            }

            if (rooms!=null && !rooms.isClosed())
                rooms.close();
        }
        else if (rooms != null && rooms.getCount() > 0)
        {
            // Starts from a fresh list so that reloading does not add rooms to ones already held.
            e.getOutputInv().setRoomList(new ArrayList<Room>());
            rooms.moveToFirst();
            while( ! rooms.isAfterLast() )
            {
                long roomId = rooms.getLong(rooms.getColumnIndex("room_id"));
                r = roomAdapter.getRoomObjectByDbId(roomId) ;

                Room res = fillRoomWithStock(e, r, outputInvId, rooms.getLong(rooms.getColumnIndex("id")));

                e.getOutputInv().getRoomList().add(res);
                rooms.moveToNext();
            }
        }

        if (rooms!=null && !rooms.isClosed()){
            rooms.close();
        }
        // After either branch, the event's room list is the output inventory's list.
        e.setRoomList(e.getOutputInv().getRoomList());

        roomAdapter.close();
        resolutionAdapter.close();
        warningAdapter.close();
        hesitationAdapter.close();
        assessmentAdapter.close();

        // The inventory sync starts only after every adapter opened here has been closed.
        MainActivity.getManager().getSyncManager().startInventorySync(MainActivity.getManager().getAct());

    }


    /**
     * Linear search by room db id; returns the first match, or null when no room has that id.
     */
    public Room fetchRoomById(long roomId) {
        Room r;

        for (int i = 0; i<roomList.size(); i++) {
            if (roomList.get(i).getDbId() == roomId) {
                r = roomList.get(i);
                return r;
            }
        }

        return null;
    }



    public void savePositions(Stock w) {
        // Positions are linked to the stock's hesitation, which is read from the stored warning
        // row.
        Cursor warn, pos;
        long warnId, hesitationId;

        warningAdapter.open();
        positionAdapter.open();

        Log.d("POSITION", "Stock dbid: " + w.getDbId());
        warn = warningAdapter.getWarningByDbId(w.getDbId());

        // With no warning row for the stock's db id, no positions are saved.
        if (warn != null && warn.getCount() > 0) {
            hesitationId = warn.getLong(warn.getColumnIndex("hesitation_id"));
            Log.d("POSITION", "hesid: " + hesitationId);
            for(int i=0; i<w.getPins().getPositions().size(); i++) {
                Position p = w.getPins().getPositions().get(i);
                pos = positionAdapter.getPositionByDbId(p.getDbId());
                if (pos != null && pos.getCount() > 0) {
                    warnId = p.getDbId();
                    positionAdapter.updatePosition(warnId,
                            p.getUid(),
                            getCurrentDay(),
                            0,
                            p.getCoord().x,
                            p.getCoord().y);
                } else {
                    // A new position gets a fresh uid and is created under the warning's
                    // hesitation. Both the new db id and the uid are written back onto the pin so
                    // a later call updates it instead of creating it again.
                    long uid = getCurrentDay();
                    warnId = 0;
                    warnId = positionAdapter.createPosition(warnId,
                            uid,
                            getCurrentDay(),
                            getCurrentDay(),
                            p.getCoord().x,
                            p.getCoord().y,
                            hesitationId);
                    p.setDbId(warnId);
                    p.setUid(uid);
                }
                // Each position cursor is closed as soon as its pin is handled.
                if(pos!=null && !pos.isClosed())
                    pos.close();
            }
        }

        if(warn!=null && !warn.isClosed())
            warn.close();

        warningAdapter.close();
        positionAdapter.close();
    }
}
