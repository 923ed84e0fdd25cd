/*
 * Keeps stock objects and their database records in step through six SQL adapters, and checks
 * connectivity for the session. Positions of a stock's hesitation are reloaded into a fresh Pin. A
 * stock's edits are written back to its warning, its hesitation and the custom values of both.
 * Hesitations of a room still marked for resolution get new warnings. Stocks are ordered by the
 * month and counter encoded in their ids, which getCreateDateFromId also reads. Most database
 * methods open the adapters they use and close them before returning, so no adapter stays open
 * between calls.
 */
package org.torvevan.eBSR;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.ExtraField;
import org.torvevan.eBSR.containers.Pin;
import org.torvevan.eBSR.containers.Position;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.sql.CustomValuesDBAdapter;
import org.torvevan.eBSR.sql.ExtraFieldsDBAdapter;
import org.torvevan.eBSR.sql.HesitationDBAdapter;
import org.torvevan.eBSR.sql.PositionDBAdapter;
import org.torvevan.eBSR.sql.ResolutionDBAdapter;
import org.torvevan.eBSR.sql.WarningDBAdapter;

/*
    DataManager class: manager for the database interactions
 */

public class DataManager {

    // Adapters for access to the database
    private WarningDBAdapter warningAdapter;
    private ResolutionDBAdapter resolutionAdapter;
    private HesitationDBAdapter hesitationAdapter;
    private PositionDBAdapter positionAdapter;
    private ExtraFieldsDBAdapter extraFieldsDBAdapter;
    private CustomValuesDBAdapter customValuesDBAdapter;

    // Field storing the network state of the current session
    private int networkState;

    // Main activity reference
    private MainActivity mAct;


    /**
     * Rebuilds the stock's pin positions from the database. It finds the hesitation whose
     * reference matches s.getId(), then turns every position row of that hesitation into a
     * Position of id, uid and point. Coordinates are read as integers and widened into the PointF.
     * The stock's pins are replaced only when a hesitation is found; a hesitation with no position
     * rows still replaces them with an empty Pin.
     */
    public void resetPositions(Stock s) {
        hesitationAdapter.open();
        positionAdapter.open();
        Cursor mCursorHesitation = hesitationAdapter.getHesitationByRef(s.getId());
        if (null != mCursorHesitation && mCursorHesitation.getCount() > 0) {
            long id = mCursorHesitation.getLong(mCursorHesitation.getColumnIndex("id"));
            Cursor mCursor = positionAdapter.getPositionByHesitationId(id);
            // A new Pin is built on every call, so the one set on the stock holds only the rows
            // read here.
            Pin p = new Pin();
            if ((mCursor != null) && (mCursor.getCount() > 0)) {
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {
                    PointF point = new PointF(0.0f, 0.0f);
                    if (mCursor != null && mCursor.getCount() > 0) {
                        point.x = mCursor.getInt(mCursor.getColumnIndex("x"));
                        point.y = mCursor.getInt(mCursor.getColumnIndex("y"));
                        p.getPositions().add(new Position(mCursor.getLong(mCursor.getColumnIndex("id")), mCursor.getLong(mCursor.getColumnIndex("uid")), point));
                    }
                    mCursor.moveToNext();
                }
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }
            s.setPins(p);
        }
        // Both adapters are closed on every path, including when no hesitation matches.
        hesitationAdapter.close();
        positionAdapter.close();
    }

    /**
     * Writes the edited stock back. It updates its warning row, the hesitation that warning points
     * to, and one custom value per extra field on each of them. Every touched row gets
     * getCurrentDay() as its new timestamp. Nothing is written when no warning has the stock's
     * database id.
     */
    public void updateWarningFromStock(Stock s) {
        warningAdapter.open();
        resolutionAdapter.open();
        hesitationAdapter.open();
        customValuesDBAdapter.open();
        extraFieldsDBAdapter.open();

        Cursor mCursorWarning = warningAdapter.getWarningByDbId(s.getDbId());
        if (null != mCursorWarning && mCursorWarning.getCount() > 0) {
            // The warning's hesitation_id links to the hesitation updated below, and its uid keys
            // the warning's custom values.
            long hesitationDbId = mCursorWarning.getLong(mCursorWarning.getColumnIndex("hesitation_id"));
            long warningUid = mCursorWarning.getLong(mCursorWarning.getColumnIndex("uid"));
            long resId = 0;

            // If the warning has not to be resolved
            if (s.getState() == 0) {
                // State 0 maps to the resolution whose value is 0; any other state, not just 1,
                // maps to the resolution with value 1. The same resId is stored on both the
                // warning and the hesitation.
                resId = resolutionAdapter.getResolutionDbIdByValue(0);
            }
            // The warning has to be resolved
            else {
                resId = resolutionAdapter.getResolutionDbIdByValue(1);
            }

            // Update the warning
            warningAdapter.updateWarning(s.getDbId(),
                    s.getUid(),
                    getCurrentDay(),
                    0L,
                    hesitationDbId,
                    s.getAspect().getDbId(),
                    s.getPrice(),
                    s.getCoverage(),
                    s.getComment(),
                    resId,
                    s.isRecurring()
            );

            // Handle custom values
            for(Pair p : s.getExtraFields()) {
                // Update or insert per extra field: an existing custom value for this warning and
                // field is updated by its uid, otherwise a new one is created. The created row
                // carries the warning uid as the last argument and 0 in the hesitation slot, so it
                // is linked to the warning only.
                Cursor mCursor = customValuesDBAdapter.getCustomValueByWarningExtra(warningUid, ((ExtraField)p.first).getUid());
                if (null != mCursor && mCursor.getCount() > 0) {
                    customValuesDBAdapter.updateCustomValue(
                            mCursor.getLong(mCursor.getColumnIndex("uid")),
                            (String)p.second
                    );
                } else {
                    long currentTime = getCurrentDay();
                    customValuesDBAdapter.createCustomValue(currentTime,
                            currentTime,
                            currentTime,
                            ((ExtraField)p.first).getUid(),
                            0L,
                            (String)p.second,
                            warningUid
                    );
                }
            }

            // The hesitation is found by the database id read from the warning row, not by
            // anything on the stock.
            Cursor mCursorHesitation = hesitationAdapter.getHesitationByDbId(hesitationDbId);
            if (null != mCursorHesitation && mCursorHesitation.getCount() > 0) {
                long mUid = mCursorHesitation.getLong(mCursorHesitation.getColumnIndex("uid"));
                Cursor mCursor = null;
                // Room, place, furniture, aspect and recipient come from the stock, while uid and
                // is_single are kept from the existing hesitation row.
                hesitationAdapter.updateHesitation(mCursorHesitation.getLong(mCursorHesitation.getColumnIndex("id")),
                        mUid,
                        getCurrentDay(),
                        0L,
                        s.getRoom().getDbId(),
                        s.getPlace().getDbId(),
                        s.getFurniture().getDbId(),
                        resId,
                        s.getAspect().getDbId(),
                        s.getRecipient().getDbId(),
                        mCursorHesitation.getInt(mCursorHesitation.getColumnIndex("is_single"))
                );

                // Handle custom values
                for(Pair p : s.getExtraFields()) {
                    // Same update-or-insert as for the warning, but keyed by the hesitation uid.
                    // Created rows carry the hesitation uid and 0 for the warning, the mirror of
                    // the warning's rows.
                    mCursor = customValuesDBAdapter.getCustomValueByHesitationExtra(mUid, ((ExtraField)p.first).getUid());
                    if (null != mCursor && mCursor.getCount() > 0) {
                        customValuesDBAdapter.updateCustomValue(
                                mCursor.getLong(mCursor.getColumnIndex("uid")),
                                (String)p.second
                        );
                    } else {
                        long currentTime = getCurrentDay();
                        customValuesDBAdapter.createCustomValue(currentTime,
                                currentTime,
                                currentTime,
                                ((ExtraField)p.first).getUid(),
                                mUid,
                                (String)p.second,
                                0L
                        );
                    }
                }
            }
            if (mCursorHesitation != null) {
                mCursorHesitation.close();
            }
        }
        if (mCursorWarning != null && !mCursorWarning.isClosed()) {
            mCursorWarning.close();
        }
        // All five adapters opened at the start are closed here, whether or not a warning was
        // found.
        customValuesDBAdapter.close();
        extraFieldsDBAdapter.close();
        resolutionAdapter.close();
        warningAdapter.close();
        hesitationAdapter.close();
    }

    /**
     * Reports only that the system has an active network. True does not mean it is connected or
     * reaches the internet; isNetworkConnected checks that.
     */
    public boolean isNetworkEnabled() {
        //Check for connectivity
        ConnectivityManager connManager = (ConnectivityManager)mAct.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return (info != null);
    }

    /**
     * Returns true only when a network is connected and no captive portal is reported. On failure
     * it records the cause in networkState: 1 when there is no active network, 2 when a captive
     * portal is detected. Other false results leave networkState unchanged. The path depends on
     * the API level, since getActiveNetwork needs API 23 and getAllNetworks and
     * NetworkCapabilities need API 21.
     */
    public boolean isNetworkConnected() {
        //Check for connectivity
        ConnectivityManager connManager = (ConnectivityManager)mAct.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!isNetworkEnabled()) {
            // Network disabled
            networkState = 1;
            Log.d("DEBUG", "NETWORK DISABLED");
            return false;
        } else {
            //Check for API level >= 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above only the active network is inspected.
                Network network = connManager.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                // obtain a NetworkInfo object and check the connectivity
                // and check for captive portal
                else if (connManager.getNetworkInfo(network).isConnected()) {
                    NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
                    Log.d("DEBUG", networkCapabilities.toString());
                    // A connected network that reports the captive portal capability counts as not
                    // connected; its full capabilities are logged just before.
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                        Log.d("DEBUG", "NET_CAPABILITY_CAPTIVE_PORTAL");
                        // Captive portal
                        networkState = 2;
                        return false;
                    } else {
                        Log.d("DEBUG", "NO PORTAL DETECTED");
                        return true;
                    }
                } else {
                    return false;
                }
            }
            //Check for API level 21 and 22
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and 22 have no getActiveNetwork, so every network is scanned. Any
                // connected one behind a captive portal makes the whole check fail, even if
                // another network is usable.
                Network[] networkArray = connManager.getAllNetworks();
                if (networkArray == null || networkArray.length == 0) {
                    Log.d("DEBUG", "NO NETWORK DETECTED");
                    return false;
                }
                // and check for captive portal
                else {
                    for(Network network : networkArray) {
                        if(connManager.getNetworkInfo(network).isConnected()) {
                            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
                            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                                Log.d("DEBUG", "NET_CAPABILITY_CAPTIVE_PORTAL");
                                // Captive portal
                                networkState = 2;
                                return false;
                            }
                        }
                    }
                }
                // With no portal found, the answer falls back to the active network's own
                // connected state.
                return connManager.getActiveNetworkInfo().isConnected();
            }

            //Check for API level < 21
            else {
                // Below API 21 no captive portal check is made, so a connected active network is
                // enough.
                return connManager.getActiveNetworkInfo().isConnected();
            }
        }
    }

    /** Get the creation date of the stock, based on its UID
     * @param id The UID of the stock
     * @return The date
     */
    public static String getCreateDateFromId(String id) {
        // Takes the part before the first hyphen and inserts a dot after its second character, for
        // example 0521-004 gives 05.21. orderStocks places its dot before the last two characters
        // instead, which agrees with this only for a four-character prefix. A prefix shorter than
        // two characters makes insert throw StringIndexOutOfBoundsException.
        String[] params = id.split("-");
        StringBuffer buffer = new StringBuffer(params[0]);
        buffer.insert(2, ".");
        return buffer.toString();
    }

    /** Sort stocks of the room
     * @param r The room
     */
    public void sortStockList(Room r) {
        // The room is flagged as sorted and given the new ordered list; orderStocks builds that
        // list without changing the old one.
        ArrayList<Stock> mList = null;
        mList = orderStocks(r.getStockList());
        r.setSorted(true);
        r.setStockList(mList);
    }

    /**
     * Returns a new list ordered by the id's month and year prefix, latest first, then by its
     * numeric counter, highest first. Each id of the form MMyy-NNN is parsed into a Date and
     * Integer pair. The pairs are sorted, rebuilt into id strings and matched back to stocks. For
     * example, ids 0521-004, 0621-012 and 0521-010 come out as 0621-012, 0521-010, 0521-004.
     */
    public ArrayList<Stock> orderStocks(ArrayList<Stock> unordered) {
        ArrayList<Pair<Date, Integer>> listPair = new ArrayList<Pair<Date, Integer>>();
        ArrayList<Pair<Date, ArrayList<Pair<Date, Integer>>>> listDatePair = new ArrayList<Pair<Date, ArrayList<Pair<Date, Integer>>>>();
        ArrayList<String> orderedListId = new ArrayList<String>();
        ArrayList<Stock> finalOrderedList = new ArrayList<Stock>();
        // First step -> dates sorting
        SimpleDateFormat sdf = new SimpleDateFormat("MM.yy");
        // Fill the list of pairs
        for (int i = 0; i < unordered.size(); i++) {
            String[] params = unordered.get(i).getId().split("-");
            // Get the date
            StringBuilder data = new StringBuilder(params[0]);
            // The dot goes before the last two characters so the MM.yy pattern parses, e.g. 0521
            // becomes 05.21. A prefix shorter than two characters, or an id with no hyphen so that
            // params[1] is missing, throws an exception that the catches below do not handle.
            data.insert(data.length()-2, ".");
            params[0] = data.toString();
            // Add the pair to the list
            try {
                // Ids whose prefix does not parse as a date, or whose counter is not an integer,
                // are printed and skipped, so those stocks are left out of the result.
                listPair.add(new Pair<Date, Integer>(sdf.parse(params[0]), Integer.valueOf(params[1])));
            } catch(NumberFormatException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Sort the list
        Collections.sort(listPair, new Comparator<Pair<Date, Integer>>() {
            @Override
            public int compare(Pair<Date, Integer> t1, Pair<Date, Integer> t2) {
                // Comparing t2 to t1 gives descending order, newest month first.
                return t2.first.compareTo(t1.first);
            }
        });

        // Fill the listDatePair with ArrayList of dates -> reunite pairs with same date
        for(int i = 0; i < listPair.size(); ) {
            // Choose a date
            Date currentDate = listPair.get(i).first;
            // Create a new list
            ArrayList<Pair<Date, Integer>> newList = new ArrayList<Pair<Date, Integer>>();
            // Fill it with pairs with this date
            for( ; i < listPair.size(); i++) {
                // The outer loop has no increment. This inner loop advances i past every pair with
                // the current date and stops at the first different one, which starts the next
                // group. Grouping works because the previous sort placed equal dates next to each
                // other.
                if (listPair.get(i).first.equals(currentDate))
                    newList.add(listPair.get(i));
                else
                    break;
            }
            // Sort this list
            Collections.sort(newList, new Comparator<Pair<Date, Integer>>() {
                @Override
                public int compare(Pair<Date, Integer> t1, Pair<Date, Integer> t2) {
                    // Within one month the counters are sorted descending as well.
                    return t2.second.compareTo(t1.second);
                }
            });
            // Add the sorted list in listDatePair
            listDatePair.add(new Pair<Date, ArrayList<Pair<Date, Integer>>>(currentDate, newList));
        }

        // Create the ordered list of IDs
        for(int i = 0; i < listDatePair.size(); i++) {
            for(int j = 0; j < listDatePair.get(i).second.size(); j++) {
                // Counters are left-padded with zeros to three digits, e.g. 4 becomes 004 and 12
                // becomes 012. Four or more digits are kept as they are.
                String IDAdd = String.valueOf(listDatePair.get(i).second.get(j).second);
                // Pad the number to three digits
                if(IDAdd.length() == 1) {
                    StringBuilder IDBuilder = new StringBuilder(IDAdd);
                    IDBuilder.insert(0, "00");
                    IDAdd = IDBuilder.toString();
                } else if (IDAdd.length() == 2) {
                    StringBuilder IDBuilder = new StringBuilder(IDAdd);
                    IDBuilder.insert(0, "0");
                    IDAdd = IDBuilder.toString();
                }
                // The rebuilt id is MMyy-NNN: the date is formatted back to MM.yy and the dot
                // removed, so 05.21 with counter 4 gives 0521-004.
                orderedListId.add(sdf.format(listDatePair.get(i).second.get(j).first).replace(".", "") + "-" + IDAdd );
            }

        }
        // Fill the final list
        for(int i = 0; i < orderedListId.size(); i++) {
            String id = orderedListId.get(i);
            for (int j = 0; j < unordered.size(); j++) {
                // A stock is placed only if its id equals the rebuilt string exactly. An id stored
                // without zero padding, such as 0521-4, is not matched and is left out. Because of
                // the break, an id that occurs twice yields the first matching stock both times.
                if (unordered.get(j).getId().contentEquals(id)) {
                    finalOrderedList.add(unordered.get(j));
                    break;
                }
            }
        }
        return finalOrderedList;
    }

    /** Create new warnings for the hesitations of a room that have to be resolved
     * @param current_event The current event
     * @param r The current room
     * @param id The identifier stored with the new warnings
     */
    public void createWarningsFromRoom(Event current_event, Room r, long id) {
        // For each hesitation in the room whose resolution has value_of 1, creates a new warning
        // dated today and tagged with id. Only customValuesDBAdapter is opened and closed here;
        // the hesitation, resolution and warning adapters are used in the state they are already
        // in.
        long dbId = r.getDbId();
        customValuesDBAdapter.open();
        Cursor mCursor = hesitationAdapter.getHesitationByRoomId(dbId);

        // Retrieve old data to recreate warnings
        if (null != mCursor && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                long mUid = mCursor.getLong(mCursor.getColumnIndex("uid"));
                // The hesitation's resolution_id decides whether it needs a new warning.
                // Hesitations whose resolution has any other value_of are skipped.
                Cursor resCursor = resolutionAdapter.getResolutionByDbId(mCursor.getLong(mCursor.getColumnIndex("resolution_id")));
                if (null != resCursor && resCursor.getCount() > 0) {
                    // If the warning has to be resolved
                    if (resCursor.getInt(resCursor.getColumnIndex("value_of")) == 1) {
                        // Get the current day
                        long currentDay = getCurrentDay();

                        // Create a new warning from the last warning of the hesitation
                        long mHesitationId = mCursor.getLong(mCursor.getColumnIndex("id"));
                        // The most recent warning of the hesitation serves as the template: its
                        // aspect, comment and recurring flag are copied. The two numeric values
                        // after the aspect start at zero, and the new warning points to the
                        // hesitation's current resolution.
                        Cursor lastWarningCursor = warningAdapter.getLastWarningByHesitation(mHesitationId);
                        if (null != lastWarningCursor && lastWarningCursor.getCount() > 0) {
                            warningAdapter.createWarning(0L,
                                    currentDay,
                                    currentDay,
                                    currentDay,
                                    mHesitationId,
                                    id,
                                    lastWarningCursor.getLong(lastWarningCursor.getColumnIndex("aspect_id")),
                                    0.0F,
                                    0,
                                    lastWarningCursor.getString(lastWarningCursor.getColumnIndex("comment")),
                                    resCursor.getLong(resCursor.getColumnIndex("id")),
                                    lastWarningCursor.getInt(lastWarningCursor.getColumnIndex("recurring"))
                            );
                            // Get the custom value associated with the hesitation
                            Cursor customValueHesitationCursor = customValuesDBAdapter.getCustomValueByHesitationId(mUid);
                            if (null != customValueHesitationCursor && customValueHesitationCursor.getCount() > 0) {
                                // Create the custom value associated with the warning
                                long mCurrentDay = getCurrentDay();
                                customValuesDBAdapter.createCustomValue(mCurrentDay,
                                        mCurrentDay,
                                        mCurrentDay,
                                        customValueHesitationCursor.getLong(customValueHesitationCursor.getColumnIndex("extra_field_id")),
                                        0L,
                                        customValueHesitationCursor.getString(customValueHesitationCursor.getColumnIndex("type")),
                                        currentDay
                                );
                                if (!customValueHesitationCursor.isClosed()) {
                                    customValueHesitationCursor.close();
                                }
                            }
                        }
                        // No warning linked with the hesitation
                        else {
                            // An orphan hesitation has no earlier warning, so the new one takes
                            // the aspect from the hesitation row, an empty comment and a recurring
                            // flag of 1.
                            Log.d("ORPHAN", "ORPHAN CREATION");
                            // Create a recurring warning with the hesitation's data
                            warningAdapter.createWarning(0L,
                                    currentDay,
                                    currentDay,
                                    currentDay,
                                    mHesitationId,
                                    id,
                                    mCursor.getLong(mCursor.getColumnIndex("aspect_id")),
                                    0.0F,
                                    0,
                                    "",
                                    resCursor.getLong(resCursor.getColumnIndex("id")),
                                    1
                            );
                            // Get the custom value associated with the hesitation
                            Cursor customValueHesitationCursor = customValuesDBAdapter.getCustomValueByHesitationId(mHesitationId);
                            if (null != customValueHesitationCursor && customValueHesitationCursor.getCount() > 0) {
                                // Create the custom value associated with the new warning
                                long mCurrentDay = getCurrentDay();
                                customValuesDBAdapter.createCustomValue(mCurrentDay,
                                        mCurrentDay,
                                        mCurrentDay,
                                        customValueHesitationCursor.getLong(customValueHesitationCursor.getColumnIndex("extra_field_id")),
                                        0L,
                                        customValueHesitationCursor.getString(customValueHesitationCursor.getColumnIndex("type")),
                                        currentDay
                                );
                                if (!customValueHesitationCursor.isClosed()) {
                                    customValueHesitationCursor.close();
                                }
                            }
                        }
                        // The template cursor is closed in both branches, after the custom value
                        // step.
                        if (null != lastWarningCursor && !lastWarningCursor.isClosed()) {
                            lastWarningCursor.close();
                        }
                    }
                }
                // The resolution cursor is closed for every hesitation, also when no warning was
                // created.
                if (resCursor != null && !resCursor.isClosed()) {
                    resCursor.close();
                }
                mCursor.moveToNext();
            }
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        // Only the adapter opened at the start of this method is closed here.
        customValuesDBAdapter.close();
    }
}
