/*
 * Imports a server payload into local tables. syncDown parses one JSON text and hands each
 * recognised top-level section to the matching table adapter obtained from
 * MainActivity.getManager(). Sections are imported in the fixed order written in the method, so
 * the key order inside the payload has no effect. Each section runs in its own try block, so one
 * failure is recorded and sent as a crash and the next section still runs. Afterwards the method
 * closes sqlManager and rebuilds the cached event and room lists from the database.
 */
package org.torvevan.eBSR;

import android.util.Log;
import org.torvevan.eBSR.sql.SQLManager;
import org.torvevan.eBSR.utils.FileManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataManager
 * Handle all the things regarding to database management
 */
public class DataManager {

    /**
     * Shared SQL manager that syncDown closes once, after every section has been attempted.
     */
    private SQLManager sqlManager;

    /**
     * Write every table found in the given JSON into the database, then reload
     * the event and room lists from the database.
     * A table that fails to import is reported as a crash and skipped.
     */
    public void syncDown(String hash) throws JSONException {
        // Start mark for the duration logged at the end of the method; System.nanoTime is
        // monotonic, so only the difference between two readings is meaningful.
        long time = System.nanoTime();
        // If the text does not parse, the JSONException propagates to the caller before any
        // adapter is touched, so no table is written and the lists are not reloaded.
        JSONObject jsonObject = new JSONObject(hash);
        // A section key that is absent is skipped silently; only the keys tested below are read,
        // and any other top-level key in the payload is ignored.
        if (jsonObject.has("aspects")) {
            Log.d("JSON", "aspects");
            try {
                // getJSONObject throws if the value under the key is not a JSON object, for
                // example an array or null; that exception is caught below like any adapter
                // failure.
                MainActivity.getManager().getAspectAdapter().createTableFromJSON(jsonObject.getJSONObject("aspects"));
            } catch (Exception e) {
                // One date value feeds both the saved crash entry and the generated stack text, so
                // the two refer to the same moment.
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                // Sending runs right after each save, so a payload whose sections fail three times
                // triggers three send attempts in one sync.
                FileManager.sendCrashes();

                // The stack trace also goes to standard error after the crash has been recorded;
                // no exception leaves the catch block, so the next section runs.
                e.printStackTrace();
            }
        }
        if (jsonObject.has("items")) {
            Log.d("JSON", "items");
            try {
                // The items section feeds getPlaceAdapter, not an adapter named after items; the
                // key and adapter names differ here on purpose of the mapping as written.
                MainActivity.getManager().getPlaceAdapter().createTableFromJSON(jsonObject.getJSONObject("items"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("furnitures")) {
            Log.d("JSON", "furnitures");
            try {
                // The furnitures section is the one that feeds getItemAdapter; keep this pairing
                // in mind when adding or renaming keys, since items and furnitures do not map by
                // name.
                MainActivity.getManager().getItemAdapter().createTableFromJSON(jsonObject.getJSONObject("furnitures"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("extra_fields")) {
            Log.d("JSON", "extra_fields");
            try {
                MainActivity.getManager().getExtraFieldsAdapter().createTableFromJSON(jsonObject.getJSONObject("extra_fields"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("type_ofs")) {
            Log.d("JSON", "type_ofs");
            try {
                MainActivity.getManager().getTypeOfAdapter().createTableFromJSON(jsonObject.getJSONObject("type_ofs"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("rooms")) {
            Log.d("JSON", "rooms");
            try {
                // Rooms are imported before events; together they are the two tables reloaded into
                // memory at the end of the method.
                MainActivity.getManager().getRoomAdapter().createTableFromJSON(jsonObject.getJSONObject("rooms"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("organizers")) {
            Log.d("JSON", "organizers");
            try {
                MainActivity.getManager().getOrganizerAdapter().createTableFromJSON(jsonObject.getJSONObject("organizers"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("events")) {
            Log.d("JSON", "events");
            try {
                // Events are imported after rooms and organizers in this fixed sequence.
                MainActivity.getManager().getEventAdapter().createTableFromJSON(jsonObject.getJSONObject("events"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("inventories")) {
            Log.d("JSON", "inventories");
            try {
                MainActivity.getManager().getInventoryAdapter().createTableFromJSON(jsonObject.getJSONObject("inventories"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("shapes")) {
            Log.d("JSON", "shapes");
            try {
                // The shapes section feeds getPatternAdapter, another key whose adapter name
                // differs from the key.
                MainActivity.getManager().getPatternAdapter().createTableFromJSON(jsonObject.getJSONObject("shapes"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("resolutions")) {
            Log.d("JSON", "resolutions");
            try {
                MainActivity.getManager().getResolutionAdapter().createTableFromJSON(jsonObject.getJSONObject("resolutions"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("recipients")) {
            Log.d("JSON", "recipients");
            try {
                MainActivity.getManager().getRecipientAdapter().createTableFromJSON(jsonObject.getJSONObject("recipients"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("assessments")) {
            Log.d("JSON", "assessments");
            try {
                // Every block catches Exception rather than only JSONException, so runtime errors
                // thrown by an adapter are recorded and skipped the same way.
                MainActivity.getManager().getAssessmentAdapter().createTableFromJSON(jsonObject.getJSONObject("assessments"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("hesitations")) {
            Log.d("JSON", "hesitations");
            try {
                MainActivity.getManager().getHesitationAdapter().createTableFromJSON(jsonObject.getJSONObject("hesitations"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("positions")) {
            Log.d("JSON", "positions");
            try {
                MainActivity.getManager().getPositionAdapter().createTableFromJSON(jsonObject.getJSONObject("positions"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("warnings")) {
            Log.d("JSON", "warnings");
            try {
                MainActivity.getManager().getWarningAdapter().createTableFromJSON(jsonObject.getJSONObject("warnings"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("custom_values")) {
            Log.d("JSON", "custom_values");
            try {
                MainActivity.getManager().getCustomValuesAdapter().createTableFromJSON(jsonObject.getJSONObject("custom_values"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("comments")) {
            Log.d("JSON", "comments");
            try {
                MainActivity.getManager().getCommentAdapter().createTableFromJSON(jsonObject.getJSONObject("comments"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("default_libraries")) {
            Log.d("JSON", "default_libraries");
            try {
                MainActivity.getManager().getDefaultLibrariesAdapter().createTableFromJSON(jsonObject.getJSONObject("default_libraries"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }
        if (jsonObject.has("users")) {
            Log.d("JSON", "users");
            try {
                // Users are the last section imported; when adding a new section, its position in
                // this sequence sets when it is written relative to the others.
                MainActivity.getManager().getUserAdapter().createTableFromJSON(jsonObject.getJSONObject("users"));
            } catch (Exception e) {
                long date = DataManager.getCurrentDay();
                FileManager.saveCrash(date, FileManager.generateStack(getAct(), e, date).toString());
                FileManager.sendCrashes();

                e.printStackTrace();
            }
        }

        // Close runs whether or not any section failed, because every failure was caught above; it
        // sits outside any try, so an exception from close propagates and skips the list reload
        // and the timing log.
        sqlManager.close();


        // The event list is rebuilt from the database rather than from the JSON, so it reflects
        // what the adapters actually stored, including rows left from earlier syncs for sections
        // that failed or were absent.
        setEventList(generateEventFromDB());
        // The room list is rebuilt after the event list, again from stored rows, so both in-memory
        // lists match the tables once the method returns.
        setRoomList(generateRoomFromDB());

        // Nanoseconds are turned into milliseconds by integer division, so 2,750,000 ns is logged
        // as 2 ms and any run under one millisecond shows 0 ms. The message is logged at error
        // level under the tag TIME.
        Log.e("TIME", "syncdown: " + (System.nanoTime() - time)/1000000 + "ms");
    }




}
