/*
 * Checks the app's SQLite database through its schema and the DataManager adapters. The first test
 * compares the table list read from sqlite_master with TABLES, both after a fresh launch and after
 * cleanDb(), which must empty every table without dropping any. The second logs in so the sync
 * fills the tables, runs the read queries the screens use, and checks that nothing is queued for
 * upload. The third feeds JSON rows straight into createTableFromJSON to check how the download
 * stores stocks, positions and warnings, and what generateSyncUp sends back.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.torvevan.eBSR.sql.DBAdapterInterface;

/** The local database: every table after a fresh install and after cleanDb(), and the adapters' queries on synced data. */
public class DatabaseTest extends AppTest {
    /**
     * Kept in alphabetical order because tables() sorts by name and the check is a list equality,
     * so a new table must be inserted here at its sorted place.
     */
    private static final List<String> TABLES = Arrays.asList("aspects", "assessments", "comments", "custom_values",
            "default_libraries", "events", "extra_fields", "hesitation_images", "hesitations", "images", "inventories",
            "item_places", "items", "organizers", "pattern_rooms", "patterns", "place_aspects", "places", "positions",
            "recipients", "resolutions", "room_items", "rooms", "type_ofs", "users", "warnings");

    @Test
    public void aFreshInstallAndCleanDbBothLeaveEveryTableInPlace() throws Exception {
        launch();
        assertEquals(TABLES, tables());

        loginToCalendar();
        // Rooms hold rows after login, so the emptiness checked below comes from cleanDb() and not
        // from a database that was never filled.
        assertTrue(count("SELECT * FROM rooms") > 0);
        MainActivity.getManager().getSqlManager().cleanDb();
        assertEquals(TABLES, tables());
        // The table name is the assertion message, so a failure names the table that kept rows.
        for (String table : TABLES) assertEquals(table, 0, count("SELECT * FROM " + table));
    }

    @Test
    public void theAdaptersQueriesRunOnTheSyncedTables() throws Exception {
        loginToCalendar();
        DataManager m = MainActivity.getManager();

        // What the calendar, pattern, stock and report screens read.
        assertEquals(Arrays.asList("Spring Conference"), m.getMonthEventlist(2025, 5));
        assertEquals(1, count(m.getEventsAtDate(1748908800000L)));
        assertEquals(Arrays.asList("Standard layout"), m.getPatternList());
        assertEquals(2, m.getRoomsFromPattern("Standard layout").size());
        assertEquals(2, m.getRoomAdapter().getFloorCount());
        assertEquals(1, count(m.getRoomAdapter().getRoomsByFloor(1)));
        assertEquals(2, m.getRoomAdapter().getRoomList().size());
        assertEquals(2, m.getOrganizerAdapter().getOrganizersNames().size());
        assertEquals("Acme Events", m.getOrganizerAdapter().getOrganizerObjectByUid(81).getName());
        // Item and place uids are turned into local row ids first, because the item-place and
        // place-aspect lookups take the database id, not the server uid.
        long table = m.getItemAdapter().getItemObjectByUid(31).getDbId();
        assertEquals(2, count(m.getItemPlaceAdapter().getPlaceByItemId(table)));
        long top = m.getPlaceAdapter().getPlaceObjectByUid(21).getDbId();
        assertEquals(2, count(m.getPlaceAspectAdapter().getAspectByPlaceId(top)));
        assertEquals(1, count(m.getDefaultLibrariesAdapter().searchCouple(31, 21, 11)));
        assertTrue(m.getUserAdapter().shouldShowPrice("jsmith"));
        assertFalse(m.getUserAdapter().shouldShowPrice("mjones"));
        assertTrue(m.getResolutionAdapter().getResolutionDbIdByValue(1) > 0);
        assertEquals(2, count(m.getExtraFieldsAdapter().getAllExtraFields()));
        assertEquals(2, m.getTypeOfAdapter().getTypeOfCount());
        assertEquals("Venue", m.getRecipientAdapter().getRecipientObjectByUid(121).getName());

        // Tables that only the inventories fill: their lookups run on the empty tables (callers open these adapters first).
        assertEquals(0, count(m.getHesitationAdapter().open().getSimilarHesitations(1, 1, 1)));
        assertEquals(0, count(m.getHesitationAdapter().open().getHesitationLikeRef("0625", 0)));
        assertEquals(0, count(m.getWarningAdapter().open().getLastWarningByHesitation(1)));
        assertEquals(0, count(m.getInventoryAdapter().open().getInputInventoryByEventId(1)));
        assertEquals(0, count(m.getAssessmentAdapter().open().getAssessmentByRoomInv(1, 1)));
        assertEquals(0, count(m.getPositionAdapter().open().getPositionByHesitationId(1)));
        assertEquals(0, count(m.getCustomValuesAdapter().open().getCustomValueByHesitationExtra(1, 1)));
        assertEquals(0, count(m.getHesitationImageAdapter().open().getImageByHesitationId(1)));
        assertEquals(0, count(m.getCommentAdapter().open().getTopComments(3)));
        assertEquals(0, m.getImageAdapter().open().getNonResolvedImageUids().size());

        // What the uploads send: nothing changed since the download.
        for (DBAdapterInterface adapter : new DBAdapterInterface[] {m.getRoomAdapter(), m.getOrganizerAdapter(),
                m.getEventAdapter(), m.getPositionAdapter(), m.getAssessmentAdapter(), m.getHesitationAdapter(),
                m.getWarningAdapter(), m.getInventoryAdapter(), m.getRecipientAdapter(), m.getCustomValuesAdapter(),
                m.getCommentAdapter(), m.getUserAdapter()}) {
            adapter.open();
            // A zero-length JSON from every adapter, measured from the last sync-up timestamp,
            // means the download itself marks nothing as changed; the adapter's JSON name labels
            // any failure.
            assertEquals(adapter.getJSONName(), 0, adapter.generateSyncUp(m.getLastSyncUpTimestamp()).length());
        }
        // saveDBtoJSON keys its backup by table name, and the rooms section holds one entry per
        // synced room, two here.
        JSONObject backup = m.saveDBtoJSON();
        assertEquals(2, backup.getJSONObject("rooms").length());
    }

    @Test
    public void theDownloadKeepsStocksWithoutPicturesPinsBetweenPixelsAndNoDeletedNewWarningAndMissingLinksGoUpAsZero() throws Exception {
        loginToCalendar();
        DataManager m = MainActivity.getManager();
        // A stock of another tablet with no pictures: its upload has no "images".
        m.getHesitationAdapter().open().createTableFromJSON(new JSONObject("{\"301\":{\"room\":61,\"furniture\":31,\"item\":21,"
                + "\"resolution\":111,\"aspect\":11,\"recipient\":null,\"orphan\":false,\"created_on\":1,\"reference\":\"0625-001\",\"updated\":1},"
                + "\"302\":{\"room\":61,\"furniture\":31,\"item\":21,\"resolution\":999,\"aspect\":11,\"recipient\":null,\"orphan\":false,"
                + "\"created_on\":1,\"reference\":\"0625-002\",\"updated\":1}}"));
        // The local row id, not the uid 301, is what the warning lookup below takes.
        long hesitation = number("SELECT id FROM hesitations WHERE uid = 301");
        m.getPositionAdapter().open().createTableFromJSON(new JSONObject("{\"501\":{\"hesitation\":301,\"x\":12.75,\"y\":3.5,\"updated\":1}}"));
        // The stored coordinates keep their fractions; rows() joins a row's columns with '|'.
        assertEquals(Arrays.asList("12.75|3.5"), rows("SELECT x, y FROM positions"));

        // Shared body of three warnings that differ only in uid, comment and the deleted flag, all
        // pointing at stock 301.
        String warning = "\"origin\":301,\"assessment\":0,\"aspect\":11,\"resolution\":111,\"price\":\"0\",\"coverage\":0,\"recurring\":false,\"updated\":1";
        m.getWarningAdapter().open().createTableFromJSON(new JSONObject("{\"1000\":{\"comment\":\"old\"," + warning + "},"
                + "\"2000\":{\"comment\":\"new\"," + warning + "},\"3000\":{\"comment\":\"gone\",\"deleted\":1," + warning + "}}"));
        // A row sent with deleted set is not stored at all.
        assertEquals(0, count("SELECT id FROM warnings WHERE uid = 3000"));
        // The newest warning of a stock is the template of the next inventory's.
        Cursor last = m.getWarningAdapter().open().getLastWarningByHesitation(hesitation);
        assertEquals("new", last.getString(last.getColumnIndex("comment")));
        last.close();
        // A warning whose assessment was not here, and a stock whose resolution was not, go up with 0.
        assertEquals(0, m.getWarningAdapter().open().generateSyncUp(0).getJSONObject("2000").getLong("assessment"));
        assertEquals(0, m.getHesitationAdapter().open().generateSyncUp(0).getJSONObject("302").getLong("resolution"));
    }

    /**
     * Lists the user tables by name, leaving out the two Android and SQLite bookkeeping tables so
     * that the list can match TABLES.
     */
    private static List<String> tables() {
        return rows("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence') ORDER BY name");
    }

    /**
     * Closes the cursor after reading its row count, so callers can pass a fresh query result
     * inline without leaking it.
     */
    private static int count(Cursor c) {
        try (Cursor closing = c) {
            return closing.getCount();
        }
    }
}
