/*
 * Runs the end of an inventory under Robolectric. The inventory is ended through
 * EndInventoryDialog, and signatures are captured in CaptureSignature activities whose results are
 * fed back by hand. The tests also cover finishing and uploading, resolving a stock in the exit
 * inventory, and the refresh menu. The private helpers must run in a fixed order: endInventory
 * before nextSignature, and nextSignature before sign, because sign returns its result against the
 * intent that nextSignature stored in lastSignIntent.
 */
package org.torvevan.eBSR;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.torvevan.eBSR.dialogs.EndInventoryDialog;
import org.torvevan.eBSR.dialogs.UsersListDialog;
import org.torvevan.eBSR.fragments.InventoryStockFragment;
import org.torvevan.eBSR.fragments.InventoryViewerFragment;
import org.torvevan.eBSR.fragments.StockFragment;
import org.torvevan.eBSR.utils.CaptureSignature;

/** End the inventory and sign, saved signers, finish and send, the refresh menu. */
public class EndInventoryTest extends InventoryTestBase {

    @Test
    public void theOwnerAndAClientSignAndTheReportShowsBothSignatures() throws Exception {
        InventoryActivity inv = inventoryWithRooms("Room A");
        endInventory(inv);

        // The owner's signature, asked for right away: the staff signer is picked from the saved ones,
        // after forgetting another.
        CaptureSignature owner = nextSignature(inv, 1, false);
        // The users button opens the list of saved signers, and each row has a delete button and
        // an info button.
        view(owner, R.id.signature_users).performClick();
        idle();
        UsersListDialog users = (UsersListDialog) ShadowDialog.getLatestDialog();
        userRow(users, "Mary").findViewById(R.id.user_row_delete).performClick();
        idle();
        // Deleting only stamps deleted_at, so the row is still there and the query reads it as
        // deleted.
        assertEquals(Arrays.asList("fname=Mary deleted=1"), query("SELECT fname, deleted_at > 0 AS deleted FROM users WHERE fname = 'Mary'"));
        userRow(users, "John").findViewById(R.id.user_row_infos).performClick();
        idle();
        // Choosing a saved signer fills the signature form, checked here through its last name.
        assertEquals("Smith", this.<EditText>view(owner, R.id.signature_lname).getText().toString());
        sign(inv, owner);

        // A client signs from the report screen, as a new signer.
        view(inv, R.id.button_signature_client).performClick();
        CaptureSignature client = nextSignature(inv, 2, true);
        this.<EditText>view(client, R.id.signature_fname).setText("Alice");
        this.<EditText>view(client, R.id.signature_lname).setText("Martin");
        view(client, R.id.signature_save).performClick();
        // Saving with the mail field still empty is refused with a toast, and the same screen is
        // then completed and saved.
        assertEquals(string(R.string.fill_error), toast());
        this.<EditText>view(client, R.id.signature_mail).setText("alice.martin@example.com");
        sign(inv, client);

        File report = MainActivity.getManager().getCurrent().getCurrentInv().getReport();
        // The report is written in the background, so the test polls until the file contains the
        // client signature's image name, not merely until the file exists.
        waitUntil("the report with both signatures", () -> report != null && report.exists()
                && new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("_client_0.png"));
        String html = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        // The owner's signature image is named after the event title and ends in _user.png, while
        // the client's ends in _client_0.png.
        assertTrue(html.contains("Spring Conference_input_signature_") && html.contains("_user.png"));
        assertTrue(html.contains("Martin"));
        assertTrue(html.contains("<table cellpadding=\"4\" align=\"center\""));
        // Each stock row's cells are Nb, furniture, place (problem), aspect.
        assertTrue(html.contains("<tr><th>Nb</th><th>" + string(R.string.report_stock_furniture) + "</th><th>"
                + string(R.string.report_stock_problem) + "</th><th>" + string(R.string.report_stock_aspect) + "</th>"));
        assertEquals(Arrays.asList("lname=Martin type_of=1 is_saved=1"), query("SELECT lname, type_of, is_saved FROM users WHERE mail = 'alice.martin@example.com'"));
    }

    @Test
    public void finishingTheInventoryMarksItReleasesTheTabletAndSendsIt() throws Exception {
        InventoryActivity inv = finishedEntryInventoryWithAStock();
        // The sent inventory is looked up by the entry inventory's uid in the server's inventories
        // section.
        JSONObject sent = serverSection("inventories").getJSONObject(String.valueOf(MainActivity.getManager().getCurrent().getInputInv().getUid()));
        assertTrue(sent.getBoolean("finished"));
        // A device_id of 0, both on the server and locally below, means that no tablet holds the
        // inventory any more.
        assertEquals(0, sent.getInt("device_id"));
        assertEquals(1, serverRows("warnings").size());
        assertEquals("Cracked", serverRows("warnings").get(0).getString("comment"));
        assertEquals(Arrays.asList("device_id=0"), query("SELECT device_id FROM inventories"));
        assertTrue(inv.isFinishing());
    }

    @Test
    public void inTheExitInventoryAStockIsResolvedAndItsPayerChosen() throws Exception {
        finishedEntryInventoryWithAStock();
        // Finishing the entry inventory returns to the calendar, where the same event's exit
        // button starts the output inventory.
        openSpringConference(main).findViewById(R.id.button_inventory_output).performClick();
        InventoryActivity exit = nextInventoryActivity(main);
        waitUntil("the plan", () -> shown(exit) instanceof InventoryStockFragment);
        idle();
        view(exit, R.id.button_inventory_manage_stock).performClick();
        idle();
        ListView stocks = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_stock_list_view);
        // Row 0 is the one stock added in the entry inventory.
        stocks.performItemClick(null, 0, 0);
        waitUntil("the stock form", () -> shown(exit) instanceof StockFragment);
        idle();
        assertTrue(view(exit, R.id.coverageClient).isEnabled());
        view(exit, R.id.resolution_solved).performClick();
        view(exit, R.id.coverageClient).performClick();
        view(exit, R.id.button_stock_save).performClick();
        waitUntil("the plan", () -> shown(exit) instanceof InventoryStockFragment);

        long output = MainActivity.getManager().getCurrent().getOutputInv().getDbId();
        // The warning copied into the exit inventory keeps the entry comment, takes coverage 2
        // from the client choice, and points at the solved resolution, whose value_of is 0.
        assertEquals(Arrays.asList("coverage=2 value_of=0 comment=Cracked"), query("SELECT w.coverage, r.value_of, w.comment FROM warnings w"
                + " JOIN assessments a ON w.assessment_id = a.id JOIN resolutions r ON w.resolution_id = r.id WHERE a.inventory_id = " + output));
    }

    @Test
    public void theRefreshMenuSendsTheInventoryNow() throws Exception {
        InventoryActivity inv = inventoryWithRooms("Room A");
        addStock(inv, "Cracked");
        // Nothing has reached the server yet, so only the refreshes below can send the stock.
        assertEquals(0, serverSection("warnings").length());
        // With the server out of reach the refresh fails, and the next one still sends the stock.
        stopServer();
        shadowOf(inv).clickMenuItem(R.id.action_refresh);
        // The syncing flag drops back to false after a failed upload as well, so this wait does
        // not mean that anything was sent.
        waitUntil("the failed upload", () -> !MainActivity.getManager().getSyncManager().syncing);
        // The server is started again so that the second refresh can reach it.
        runStandIn();
        shadowOf(inv).clickMenuItem(R.id.action_refresh);
        waitUntil("the upload", () -> !MainActivity.getManager().getSyncManager().syncing);
        // Both sections are checked because the stock and its warning go up as separate rows in
        // separate sections.
        waitUntil("the stock sent", () -> serverSection("warnings").length() == 1 && serverSection("hesitations").length() == 1);
        assertEquals("Cracked", serverRows("warnings").get(0).getString("comment"));
        assertEquals(string(R.string.sync_ended), toast());
    }

    /** Entry inventory of Room A with one stock, ended, signed by the owner and finished: back on the calendar. */
    private InventoryActivity finishedEntryInventoryWithAStock() throws Exception {
        InventoryActivity inv = inventoryWithRooms("Room A");
        addStock(inv, "Cracked");
        endInventory(inv);
        CaptureSignature owner = nextSignature(inv, 1, false);
        this.<EditText>view(owner, R.id.signature_fname).setText("John");
        this.<EditText>view(owner, R.id.signature_lname).setText("Smith");
        this.<EditText>view(owner, R.id.signature_mail).setText("john.smith@example.com");
        sign(inv, owner);
        // The generate button finishes and sends the inventory, and the activity closing is the
        // sign that the upload went through.
        view(inv, R.id.button_generate).performClick();
        waitUntil("the inventory closed once sent", inv::isFinishing);
        return inv;
    }

    private void addStock(InventoryActivity inv, String comment) throws Exception {
        newStock(inv, "Table", "Leg", "Broken");
        this.<EditText>view(inv, R.id.stock_comment).setText(comment);
        view(inv, R.id.button_stock_save).performClick();
        waitUntil("the plan", () -> shown(inv) instanceof InventoryStockFragment);
    }

    private void endInventory(InventoryActivity inv) throws Exception {
        view(inv, R.id.button_inventory_end).performClick();
        waitUntil("the end question", () -> ShadowDialog.getLatestDialog() instanceof EndInventoryDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_finish_yes).performClick();
        waitUntil("the report screen", () -> shown(inv) instanceof InventoryViewerFragment);
    }

    /**
     * Takes the next activity that the inventory started for a result, checks its request code (1
     * for the owner and 2 for the client here) and its client flag, then builds that
     * CaptureSignature from the same intent. The default passed to getBooleanExtra is the opposite
     * of the expected value, so a missing extra fails the check.
     */
    private CaptureSignature nextSignature(InventoryActivity inv, int requestCode, boolean client) throws Exception {
        waitUntil("the signature screen", () -> shadowOf(inv).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(inv).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(client, started.intent.getBooleanExtra("client", !client));
        // Stored for sign(), which must hand this same intent back through receiveResult.
        lastSignIntent = started.intent;
        CaptureSignature sign = Robolectric.buildActivity(CaptureSignature.class, started.intent).setup().get();
        idle();
        return sign;
    }

    /**
     * Set by nextSignature and read by sign; it holds the intent of the signature screen that was
     * started last.
     */
    private Intent lastSignIntent;

    /** Draws a stroke on the pad, saves, and hands the result back to the inventory as Android does. */
    private void sign(InventoryActivity inv, CaptureSignature sign) throws Exception {
        View pad = view(sign, R.id.signature_pad);
        // The three events share one down time and step their event times by 10 ms, which gives
        // the pad a single stroke from (10,10) to (60,40).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
        view(sign, R.id.signature_save).performClick();
        // A valid save finishes the screen with RESULT_OK, and Robolectric does not deliver that
        // result to the inventory by itself, hence the receiveResult call.
        assertTrue(sign.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        shadowOf(inv).receiveResult(lastSignIntent, Activity.RESULT_OK, shadowOf(sign).getResultIntent());
        waitUntil("the report screen", () -> shown(inv) instanceof InventoryViewerFragment);
        idle();
    }

    /**
     * Finds a saved signer's row by its trimmed first name; populateItems lays out the rows so
     * that getChildAt can reach them, and a missing name fails the test.
     */
    private static View userRow(Dialog users, String fname) {
        ListView list = users.findViewById(R.id.user_list_list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.user_row_fname);
            if (t.getText().toString().trim().equals(fname)) return list.getChildAt(i);
        }
        throw new AssertionError("no saved signer " + fname);
    }
}
