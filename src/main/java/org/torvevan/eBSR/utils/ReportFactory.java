/*
 * Builds a printable HTML inventory report for one event and returns it as a single string.
 * generateInventoryHTML builds the page from the section builders below: the room list, one stock
 * table per room, the staff signature block and the client signature block. It joins them with
 * inline CSS, the event title, the booking dates and runs of line breaks from jumpLine. Labels
 * come from the app's string resources, reached through MainActivity.getManager(). Event, room,
 * stock and person text goes through escapeHtml. The class holds no state; each call reads the
 * event, the current user and the signature directory afresh.
 */
package org.torvevan.eBSR.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.containers.Organizer;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.Stock;

public class ReportFactory {

    /**
     * Formats the current moment in the default locale as the full weekday name, a two-digit day,
     * the full month name, a four-digit year, a literal "à" and the 24-hour time. Each signature
     * block is stamped with the time the report is built.
     */
    public static String getStringCurrentDay(){
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy à HH:mm");
        Calendar c = Calendar.getInstance();

        return sdf.format(c.getTime());
    }

    /**
     * The sections are built first and then spliced into the page in a fixed order: header, event
     * name, booking dates, room list, per-room tables, staff signature, then client signatures.
     * displayMode is handed on to the per-room tables, where the value 1 adds a coverage column.
     * title goes into the h1 as raw markup, so the caller supplies it ready for HTML.
     */
    public static String generateInventoryHTML(Event e, String title, int displayMode){
        String roomsRecap = generateRoomsRecap(e);
        String generalRecap = generateRoomRecap(e, displayMode);
        String staffTable = generateStaffSignatures(e, displayMode);
        String clientsTable = generateClientSignatures(e, displayMode);

        String inventoryHTML = "<html><head><meta charset=\"UTF-8\"><style>" +
                "p { font-size: 36; text-align:center; }" +
                " table.signature { font-size: 28; border: 2px solid; empty-cells: show;}" +
                ".recap { border-style: solid; border-width: 2px; }" +
                ".stock td { padding:4px; text-align:center; font-size:18; }" +
                ".half { width:50%; }" +
                ".vbig { width:20%; }" +
                ".big { width:17%; }" +
                ".normal { width:12%; }" +
                ".small { width:8%; }" +
                ".vsmal { width:5%; }" +
                "</style></head><body>" +
                "</br><h1 style=\"font-size : 42;text-align:center\">" + title+ "</h1>" +
                "<h2 style=\"font-size: 22; text-align: center\">" + MainActivity.getManager().getAct().getResources().getString(R.string.recap) + "</h2>" +
                "</br><h2><table class=\"recap\" cellpadding=\"8\" align=\"center\" width=\"80%\" frame=\"border\">" +
                "<tr><th style=\"font-size : 36;text-align:left\">"+ MainActivity.getManager().getAct().getResources().getString(R.string.report_event_name) + ":</th></tr>" +
                "<tr><td style=\"font-size: 30; text-align:center\"><u><b>" + escapeHtml(e.getTitle()) + "</b></u></td></tr>" +
                "<tr><th style=\"font-size : 36;text-align:left\">" + MainActivity.getManager().getAct().getResources().getString(R.string.report_given_at) + "</th><tr>" +
                "</table></h2>" +
                "</br><h2 style=\"font-size : 30;text-align:center\">" + MainActivity.getManager().getAct().getResources().getString(R.string.report_booking_start) + e.getStartDate() + "</br>" + MainActivity.getManager().getAct().getResources().getString(R.string.report_booking_end) + e.getEndDate() + "</h2>" +
                jumpLine(20) +
                roomsRecap +
                jumpLine(20) +
                generalRecap +
                jumpLine(20) +
                "<h2 style=\"font-size : 36;text-align:center\">Signatures</br>" + jumpLine(2) +
                staffTable +
                jumpLine(2) +
                clientsTable +
                "</h2></body></html>";

        return inventoryHTML;
    }

    /**
     * Builds the block for the logged-in staff member: the date stamp, an image whose source is
     * the second element of the manager's user signature, and the last and first names from user
     * data indexes 1 and 0. Each name is capitalized by upper-casing its first character, so
     * "alice" becomes "Alice". That step needs a non-empty string, because substring(0, 1) throws
     * on an empty one.
     */
    public static String generateStaffSignatures(Event e, int displayMode){
        String currentUserSignature = (String)MainActivity.getManager().getUserSignature().second;

        String staffSignature = "<table class=\"signature\" cellpadding=\"8\" align=\"center\" style=\"width:90%;\">" +
                "<tr><th align=\"center\" colspan=\"4\">" + MainActivity.getManager().getAct().getResources().getString(R.string.report_for_staff) + "</th></tr>";
            staffSignature += "<tr style=\"outline: thin solid\">";
            staffSignature += "<tr><td>" + MainActivity.getManager().getAct().getResources().getString(R.string.the) + " " + getStringCurrentDay() + "</td><td rowspan=\"4\"><img src=\"" + currentUserSignature + "\" width=\"120\" height=\"120\" border=\"1\"></img></td></tr>";
            staffSignature += "<tr><td>" + MainActivity.getManager().getAct().getResources().getString(R.string.last_name) + " : " + escapeHtml(MainActivity.getManager().getUserData()[1].substring(0, 1).toUpperCase() + MainActivity.getManager().getUserData()[1].substring(1)) + "</td></tr>";
            staffSignature += "<tr><td>" + MainActivity.getManager().getAct().getResources().getString(R.string.first_name) + " : " + escapeHtml(MainActivity.getManager().getUserData()[0].substring(0, 1).toUpperCase() + MainActivity.getManager().getUserData()[0].substring(1))+ "</td></tr>";

        staffSignature += "</table>";

        return staffSignature;
    }

    /**
     * Adds one signature block per file in the signature directory whose absolute path contains
     * "_client_". The blank fallback block (no image source, empty names) is used only when the
     * event has no organizers or the directory is absent. If the directory exists but holds no
     * matching file, the table keeps just its heading row.
     */
    public static String generateClientSignatures(Event e, int displayMode){

        File dirSignature = new File(FileManager.getDirPath(FileManager.SIGNATURE));
        String clientName = "";
        String clientSignature;
        String clientLname;
        String clientFname;

        String clientSignatures = "<table class=\"signature\" cellpadding=\"8\" align=\"center\" style=\"width:90%;\">" +
                "<tr><th align=\"center\" colspan=\"4\">" + MainActivity.getManager().getAct().getResources().getString(R.string.report_for_client) + "</th></tr>";

        boolean isEmpty = false;
        if(e.getOrganizerData().size() > 0 && dirSignature.exists()){
            File[] filesClientSignature = dirSignature.listFiles();

            // Files are visited in the order listFiles returns them, which is not sorted, so
            // client blocks can appear in any order.
            for (int i = 0; i != filesClientSignature.length; i++) {
                if(filesClientSignature[i].getAbsolutePath().contains("_client_")){
                    clientName = filesClientSignature[i].getAbsolutePath();
                    // The organizer index is encoded in the file name after "_client_"
                    int orgIndex = Integer.parseInt(clientName.substring(clientName.indexOf("_client_")).replace("_client_", "").replace(".png", ""));
                    Organizer clientData = e.getOrganizerData().get(orgIndex);
                    clientSignature = clientName;
                    clientLname = clientData.getLname();
                    clientFname = clientData.getFname();

                    clientSignatures += "<tr style=\"outline: thin solid\">";
                        // The path is escaped before it goes into the src attribute, so quotes or
                        // ampersands in it stay inside the attribute value.
                        clientSignatures += "<tr><td>"+ MainActivity.getManager().getAct().getResources().getString(R.string.the) + " " + getStringCurrentDay() + "</td><td rowspan=\"4\"><img src=\"" + escapeHtml(clientSignature) + "\" width=\"120\" height=\"120\" border=\"1\"></img></td></tr>";
                        // Uses the same first-letter capitalization as the staff block, so an
                        // empty last or first name makes substring(0, 1) throw.
                        clientSignatures += "<tr><td>" + MainActivity.getManager().getAct().getResources().getString(R.string.last_name) + " : " + escapeHtml(clientLname.substring(0, 1).toUpperCase() + clientLname.substring(1))+ "</td></tr>";
                        clientSignatures += "<tr><td>" + MainActivity.getManager().getAct().getResources().getString(R.string.first_name) + " : " + escapeHtml(clientFname.substring(0, 1).toUpperCase() + clientFname.substring(1))+ "</td></tr>";

                }
            }
        }
        else{
            isEmpty = true;
        }

        // The placeholder has the same rows as a real client block but no image source and no
        // names.
        if(isEmpty){
            clientSignatures += "<tr style=\"outline: thin solid\">";
                clientSignatures += "<tr><td>" + MainActivity.getManager().getAct().getResources().getString(R.string.the) + " " + getStringCurrentDay() + "</td><td rowspan=\"4\"><img width=\"120\" height=\"120\" border=\"1\"></img></td></tr>";
                clientSignatures += "<tr><td>" + MainActivity.getManager().getAct().getResources().getString(R.string.last_name) + " : " + "</td></tr>";
                clientSignatures += "<tr><td>" + MainActivity.getManager().getAct().getResources().getString(R.string.first_name) + " : " + "</td></tr>";
        }

        clientSignatures += "</table>";
        return clientSignatures;
    }

    /**
     * For each room in list order, emits a heading with its name and a table of its stock entries.
     * Each row holds the row number, furniture type, place name, aspect type, comment, solved
     * flag, the optional coverage and the stock id. The header row and the data rows apply the
     * same displayMode == 1 test, so the coverage column lines up.
     */
    public static String generateRoomRecap(Event e, int displayMode){
        String recap = "";

        for(int i = 0; i < e.getRoomList().size(); i++){
            Room curRoom = e.getRoomList().get(i);
            recap += "<h2 style=\"font-size : 36;text-align:center\"; >" + escapeHtml(curRoom.getName()) + "</h2>";
            recap += jumpLine(2);

            recap += "<table cellpadding=" + "\"4" + "\" align=\"center\" style=\"width:100%; border-style: solid; border-width: 2px; font-size:20;\">";
                // The unlabeled header cell sits above the comment column, which gets the wide
                // vbig class in the data rows.
                recap += "<tr><th>Nb</th><th>" + MainActivity.getManager().getAct().getResources().getString(R.string.report_stock_furniture) + "</th><th>" + MainActivity.getManager().getAct().getResources().getString(R.string.report_stock_problem) + "</th><th>" + MainActivity.getManager().getAct().getResources().getString(R.string.report_stock_aspect) + "</th><th></th><th>" + MainActivity.getManager().getAct().getResources().getString(R.string.report_stock_solved) + "</th>";

            if(displayMode == 1){
                recap += "<th>" + MainActivity.getManager().getAct().getResources().getString(R.string.report_coverage) + "</th>";
            }

            recap += "<th>Reference</th></tr>";

            for(int j = 0; j < curRoom.getStockList().size(); j++){
                Stock curStock = curRoom.getStockList().get(j);
                String coverage = "";
                // Only STATE_RESOLVED yields the "yes" label; every other state reads as "no".
                String isSolved = (curStock.getState() == Stock.STATE_RESOLVED) ? MainActivity.getManager().getAct().getResources().getString(R.string.yes) : MainActivity.getManager().getAct().getResources().getString(R.string.no);

                if(displayMode == 1){
                    // Coverage codes 0, 1 and 2 map to three labels. Any other code leaves the
                    // cell empty.
                    switch(curStock.getCoverage()){
                        case 0:
                            coverage = MainActivity.getManager().getAct().getResources().getString(R.string.coverage_regie);
                            break;
                        case 1:
                            coverage = MainActivity.getManager().getAct().getResources().getString(R.string.coverage_coord);
                            break;
                        case 2:
                            coverage = MainActivity.getManager().getAct().getResources().getString(R.string.coverage_client);
                            break;
                    }
                }

                // The first cell is the zero-based position j in the room's stock list, so the
                // first entry shows 0. The stock id goes in the last cell instead.
                recap += "<tr class=\"stock\"><td>" + j + "</td><td>" + escapeHtml(curStock.getFurniture().getType()) + "</td><td>" + escapeHtml(curStock.getPlace().getName()) + "</td><td>" + escapeHtml(curStock.getAspect().getType()) + "</td><td class=\"vbig\">" + escapeHtml(curStock.getComment()) + "</td><td>" + isSolved + "</td>";
                if(displayMode == 1){
                    recap += "<td>" + coverage + "</td>";
                }
                recap += "<td>" + curStock.getId() + "</td></tr>";
            }
            recap += "</table>";

            recap += jumpLine(20);
        }

        return recap;
    }

    /**
     * Builds a table with a grey heading row and one row per room name in list order. With no
     * rooms, only the heading remains. The trailing break separates it from the next section.
     */
    public static String generateRoomsRecap(Event e){
        String recap = "";

        recap += "<table cellpadding=\"16\" align=\"center\" style=\"width:75%; border-style: solid; border-width: 2px; border-collapse: collapse\">";
            recap += "<tr bgcolor=\"#828282\"><th style=\"font-size : 34;text-align:center\">" + MainActivity.getManager().getAct().getResources().getString(R.string.report_room_list) + "</th></tr>";
            for(int i = 0; i < e.getRoomList().size(); i++){
                recap += "<tr><td style=\"font-size : 30;text-align:left\"> - " + escapeHtml(e.getRoomList().get(i).getName()) + "</td></tr>";
            }
        recap += "</table>";

        recap += "</br>";

        return recap;
    }

    /**
     * Replaces the five characters that are special in HTML text and attribute values with
     * entities and copies every other character unchanged. For example, "Tom & 'Jo'" becomes "Tom
     * &amp; &#39;Jo&#39;". Because String.valueOf is used, a null value becomes the text "null"
     * and other objects are escaped through their toString.
     */
    private static String escapeHtml(Object value){
        String text = String.valueOf(value);
        // The capacity is only a starting size; the builder grows when entities make the text
        // longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Returns jumpLine copies of "</br>", so 3 gives "</br></br></br>". Zero or a negative count
     * gives an empty string.
     */
    public static String jumpLine(int jumpLine){
        String line = "";
        for(int i = 0; i < jumpLine; i++){
            line += "</br>";
        }
        return line;
    }
}
