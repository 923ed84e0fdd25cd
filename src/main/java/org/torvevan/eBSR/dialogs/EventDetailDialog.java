/*
 * Shows one Event in a dialog and lets the user create it, edit it, or open and claim its input or
 * output inventory. onCreate picks the mode from isNew and from the inventories' finished state,
 * then onClick routes every button. Save and claim paths check the form through DataManager, write
 * rows through EventDBAdapter and InventoryDBAdapter (each use wrapped in open/close), then start
 * a sync on the manager. The dialog closes later, when the subscription made in
 * listenNetworkRequestResult reports success; on failure it shows a retry alert, and isCreateNow
 * decides which sync the retry reruns.
 */
package org.torvevan.eBSR.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.containers.Event;
import org.torvevan.eBSR.sql.EventDBAdapter;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.RxManager;

/**
 * A dialog tied to one Event (current) and to the MainActivity that opened it; it registers itself
 * as the activity's dialog in onCreate and handles every button click in its single onClick.
 */
public class EventDetailDialog extends Dialog implements View.OnClickListener {


    /**
     * For an existing event this field is disabled through manageEntries(false) until modify mode
     * is entered; its text becomes the event title on save.
     */
    public EditText title;
    /**
     * Holds the organizer name; on save this text is used to look up the organizer object by name,
     * and the view itself is handed to ClientDialog and NewClientDialog.
     */
    public TextView orga;
    /**
     * The start and end date views hold the dates as text; the save paths validate and re-format
     * this text rather than reading the dates from current.
     */
    public TextView startDate;
    public TextView endDate;
    /**
     * The button names group them by the mode whose controls they are: detail (cancel, modify,
     * inventory), modify, add and inventory.
     */
    public Button cancel;
    public Button modify;
    public Button inventory;
    public Button modify_add;
    public Button modify_cancel;
    public Button add_add;
    public Button add_cancel;
    public Button add_inventory;
    public Button inventory_cancel;
    public Button inventory_input;
    public Button inventory_output;
    public Button inventory_synthesis;
    /**
     * Shown when modify mode starts and set to GONE when it ends.
     */
    public RelativeLayout modifyLayout;
    public RelativeLayout addLayout;
    public LinearLayout inventoryLayout;
    public ImageButton addOrga;
    public ImageButton setStartDate;
    public ImageButton setEndDate;
    /**
     * Activity used for strings, toasts, date pickers, view refresh and the network-state toast.
     */
    public MainActivity act;
    /**
     * Set from the constructor's isFresh flag; selects the creation layout in onCreate and stops
     * modify mode from starting.
     */
    public boolean isNew;
    /**
     * The event being shown; the save paths write the form values into it in place before storing
     * it.
     */
    public Event current;
    /**
     * True while modify mode is active; entering and leaving both check it, so repeated clicks do
     * not toggle the layout twice.
     */
    public boolean mod = false;
    /**
     * Builder reused for the report viewers; the wv field is only assigned by the input-report
     * case, because the output case declares its own local WebView.
     */
    public AlertDialog.Builder alert;
    public WebView wv;
    /**
     * Both adapters are fetched in onCreate, so onClick relies on onCreate having run first.
     */
    private EventDBAdapter eventA;
    private InventoryDBAdapter invA;

    /**
     * Set to true once a new event has been saved and a stock sync started; the retry button reads
     * it to choose which sync to rerun, and success clears it.
     */
    private boolean isCreateNow = false;
    /**
     * Holds the subscription to network-request results; once disposed it is replaced rather than
     * reused.
     */
    private CompositeDisposable mCompositeDisposable;

    /**
     * Created lazily on the first error and kept, so later errors show the same alert instance
     * instead of stacking new ones.
     */
    private AlertDialog mAlertDialog;

    /**
     * For a fresh event both dates are set from repId through DataManager.formatDate here, before
     * onCreate displays them; current must be non-null because fresh mode calls its setters at
     * once.
     */
    public EventDetailDialog(MainActivity act, boolean isFresh, Event current, String repId) {
        super(act);
        this.act = act;
        this.current = current;
        this.isNew = isFresh;
        // Taps outside the window leave the dialog open, so it closes only through its buttons,
        // the back key or a dismiss call.
        this.setCanceledOnTouchOutside(false);
        if (isFresh) {
            this.current.setStartDate(DataManager.formatDate(repId));
            this.current.setEndDate(DataManager.formatDate(repId));
        }
    }

    /**
     * Builds the view, then chooses a layout: the creation bar for a new event; for an existing
     * one, the detail bar when neither inventory is finished, otherwise the inventory bar.
     * Listeners and the network subscription are attached last, after every view has been found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before content is set, so this comes
        // ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Registers this dialog with the activity so other code can reach the open dialog through
        // the manager.
        MainActivity.getManager().getAct().dialog = this;
        eventA = MainActivity.getManager().getEventAdapter();
        invA = MainActivity.getManager().getInventoryAdapter();
        setContentView(R.layout.event_detail_dialog);
        title = this.findViewById(R.id.event_detail_title);
        orga = this.findViewById(R.id.event_detail_orga);
        startDate = this.findViewById(R.id.event_detail_start_date);
        endDate = this.findViewById(R.id.event_detail_end_date);
        cancel = this.findViewById(R.id.button_event_detail_cancel);
        modify = this.findViewById(R.id.button_event_detail_modify);
        inventory = this.findViewById(R.id.button_event_detail_inventory);
        modify_add = this.findViewById(R.id.button_event_modify_add);
        modify_cancel = this.findViewById(R.id.button_event_modify_cancel);
        add_add = this.findViewById(R.id.button_event_new_add);
        add_cancel = this.findViewById(R.id.button_event_new_cancel);
        add_inventory = this.findViewById(R.id.button_event_new_inventory);
        inventory_cancel = this.findViewById(R.id.button_inventory_cancel);
        inventory_input = this.findViewById(R.id.button_inventory_input);
        inventory_output = this.findViewById(R.id.button_inventory_output);
        inventory_synthesis = this.findViewById(R.id.button_inventory_synthesis);
        modifyLayout = this.findViewById(R.id.modifyEventLayout);
        addLayout = this.findViewById(R.id.newEventLayout);
        inventoryLayout = this.findViewById(R.id.inventoryEventLayout);
        addOrga = this.findViewById(R.id.add_new_orga);
        setStartDate = this.findViewById(R.id.start_date_button);
        setEndDate = this.findViewById(R.id.end_date_button);


        // New event: only the creation bar is visible and the detail-bar buttons are hidden.
        if (isNew) {
            addLayout.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.INVISIBLE);
            modify.setVisibility(View.INVISIBLE);
            inventory.setVisibility(View.INVISIBLE);

        } else {

            // The event is reloaded from the database before its title, organizer and inventory
            // states are read below.
            MainActivity.getManager().loadEventFromDb(current);
            title.setText(current.getTitle());
            orga.setText(current.getOrganizer().getName());
            // The organizer view is disabled, the title and date buttons are locked, and the
            // creation buttons ignore clicks while an existing event is shown.
            orga.setEnabled(false);
            this.manageEntries(false);
            add_add.setClickable(false);
            add_cancel.setClickable(false);
            add_inventory.setClickable(false);
            modifyLayout.setVisibility(View.INVISIBLE);
            // The modify button is shown dimmed at half opacity and disabled.
            modify.setAlpha(.5f);
            modify.setEnabled(false);

            // The detail bar is shown only when both inventories are unfinished; if either one is
            // finished (for example input finished, output not), the inventory bar replaces it.
            if (!current.getInputInv().isFinished() && !current.getOutputInv().isFinished()) {
                addLayout.setVisibility(View.INVISIBLE);
                cancel.setVisibility(View.VISIBLE);
                modify.setVisibility(View.VISIBLE);
                inventory.setVisibility(View.VISIBLE);
            } else {
                inventoryLayout.setVisibility(View.VISIBLE);
                addLayout.setVisibility(View.INVISIBLE);
                cancel.setVisibility(View.INVISIBLE);
                modify.setVisibility(View.INVISIBLE);
                inventory.setVisibility(View.INVISIBLE);
                // The synthesis button is dimmed and made unclickable in this mode.
                inventory_synthesis.setAlpha(0.5f);
                inventory_synthesis.setClickable(false);
                // A dbId of 0 means no stored inventory row, so only existing rows relabel their
                // button. A finished one gets a report path made of the INVENTORY directory, the
                // event uid and a suffix; for uid 42 this is the directory path followed by
                // 42_input.html.
                if (current.getInputInv().getDbId() != 0) {
                    inventory_input.setText(act.getString(R.string.inventory_input));
                    if (current.getInputInv().isFinished()) {
                        inventory.setClickable(false);
                        current.getInputInv().setReport(new File(FileManager.getDirPath(FileManager.INVENTORY) + current.getUid() + "_input.html"));
                        inventory_input.setText(act.getString(R.string.inventory_report_input));
                    }
                }
                if (current.getOutputInv().getDbId() != 0) {
                    inventory_output.setText(act.getString(R.string.inventory_output));
                    if (current.getOutputInv().isFinished()) {
                        current.getOutputInv().setReport(new File(FileManager.getDirPath(FileManager.INVENTORY) + current.getUid() + "_output.html"));
                        inventory_output.setText(act.getString(R.string.inventory_report_output));
                    }
                }
            }
        }
        // Dates are shown in every mode; for a fresh event they are the values the constructor
        // derived from repId.
        startDate.setText(DataManager.formatDate(current.getStartDate()));
        endDate.setText(DataManager.formatDate(current.getEndDate()));

        addOrga.setOnClickListener(this);
        orga.setOnClickListener(this);
        cancel.setOnClickListener(this);
        modify.setOnClickListener(this);
        inventory.setOnClickListener(this);
        modify_add.setOnClickListener(this);
        modify_cancel.setOnClickListener(this);
        add_add.setOnClickListener(this);
        add_cancel.setOnClickListener(this);
        add_inventory.setOnClickListener(this);
        inventory_cancel.setOnClickListener(this);
        inventory_input.setOnClickListener(this);
        inventory_output.setOnClickListener(this);
        inventory_synthesis.setOnClickListener(this);
        setStartDate.setOnClickListener(this);
        setEndDate.setOnClickListener(this);
        // The subscription is made last so that no result can arrive before the views and
        // listeners are ready.
        mCompositeDisposable = new CompositeDisposable();
        listenNetworkRequestResult();
    }

    /**
     * onStop disposes the composite, and a disposed CompositeDisposable disposes anything added to
     * it later, so a new one is created and the listener resubscribed. On the first start after
     * onCreate the composite is still live, so nothing is subscribed twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mCompositeDisposable.isDisposed()) {
            mCompositeDisposable = new CompositeDisposable();
            listenNetworkRequestResult();
        }
    }

    @Override
    protected void onStop() {
        // Stops reacting to network results while the dialog is not visible.
        mCompositeDisposable.dispose();
        super.onStop();
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        super.setOnDismissListener(listener);
        mCompositeDisposable.dispose();
    }

    @Override
    public void show() {
        // After showing, the window is widened to the full screen width, with its height wrapping
        // the content; this runs on every show.
        super.show();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Toggles only the title and the two date buttons; the organizer view keeps the state onCreate
     * gave it.
     */
    public void manageEntries(boolean state) {
        title.setEnabled(state);
        setStartDate.setEnabled(state);
        setEndDate.setEnabled(state);
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the id of the clicked view; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.event_detail_orga:
                // The names of all organizers are passed to ClientDialog together with the event
                // and the organizer view.
                ArrayList<String> organizersNames = MainActivity.getManager().getOrganizerAdapter().getOrganizersNames();
                ClientDialog dialogC = new ClientDialog(act, organizersNames, current, orga);
                dialogC.show();
                break;
            case R.id.add_new_orga:
                NewClientDialog dialogN = new NewClientDialog(act, current, orga);
                dialogN.show();
                break;
            case R.id.start_date_button:
                StartDateDialog();
                break;
            case R.id.end_date_button:
                EndDateDialog();
                break;
            // Builds an alert containing a WebView. The report is loaded only when a report file
            // is set and exists on disk; otherwise the alert shows an empty page.
            case R.id.button_inventory_input:

                alert = new AlertDialog.Builder(MainActivity.getManager().getAct());
                alert.setTitle(act.getResources().getString(R.string.report_input) + " : " + current.getTitle());
                wv = new WebView(MainActivity.getManager().getAct());
                if (current.getInputInv().getReport() != null) {
                    if (new File(current.getInputInv().getReport().getAbsolutePath()).exists()) {

                        wv.loadUrl("file:///" + current.getInputInv().getReport().getAbsolutePath());
                        // Returning true after loading the URL itself keeps link clicks inside
                        // this WebView instead of handing them to another app.
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }
                        });
                    }
                }
                alert.setView(wv);
                alert.setNegativeButton(act.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                break;
            // Marks the output inventory as current first. A finished inventory opens its report
            // as in the input case; otherwise the inventory is found or created and claimed, which
            // needs a network connection.
            case R.id.button_inventory_output:
                current.getOutputInv().setCurrent(true);
                if (current.getOutputInv().isFinished()) {
                    alert = new AlertDialog.Builder(MainActivity.getManager().getAct());
                    alert.setTitle(act.getResources().getString(R.string.report_output) + " : " + current.getTitle());
                    WebView wv = new WebView(MainActivity.getManager().getAct());

                    if (current.getOutputInv().getReport() != null) {

                        if (new File(current.getOutputInv().getReport().getAbsolutePath()).exists()) {

                            wv.loadUrl("file:///" + current.getOutputInv().getReport().getAbsolutePath());
                            wv.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    view.loadUrl(url);
                                    return true;
                                }
                            });
                        }
                    }
                    alert.setView(wv);
                    alert.setNegativeButton(act.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                } else {

                    if (MainActivity.getManager().getAct().isNetworkConnected()) {

                        invA.open();
                        // Looks up the stored output row for this event and, if one exists, copies
                        // its uid, id, device id and finished state into the output inventory.
                        Cursor c2 = invA.getOutputInventoryByEventId(this.current.getDbId());
                        invA.close();

                        if (c2 != null && c2.getCount() > 0) {
                            long id = c2.getLong(c2.getColumnIndex("uid"));
                            current.getOutputInv().setUid(id);
                            current.getOutputInv().setDbId(c2.getLong(c2.getColumnIndex("id")));
                            current.getOutputInv().setDeviceId(c2.getInt(c2.getColumnIndex("device_id")));
                            if (c2.getInt(c2.getColumnIndex("is_finished")) == 0)
                                current.getOutputInv().setFinished(true);
                            else current.getOutputInv().setFinished(false);
                        } else {
                            /*Si l inventaire de sortie n existe pas encore il faut le creer*/

                            invA.open();
                            // The uid and both dates of the new inventory all come from
                            // DataManager.getCurrentTimeMillis().
                            long uid = DataManager.getCurrentTimeMillis();
                            current.getOutputInv().setUid(uid);
                            // Arguments: the new uid, two timestamps, type "output", not finished,
                            // the event's database id, an empty string and the current device id;
                            // the returned row id becomes the inventory's dbId.
                            long rowId = invA.createInventory(uid, DataManager.getCurrentTimeMillis(), DataManager.getCurrentTimeMillis(), "output", false, current.getDbId(), "", current.getOutputInv().getDeviceId());
                            current.getOutputInv().setDbId(rowId);
                            invA.close();

                        }
                        // Closed in both branches; the cursor may be null when the query returned
                        // nothing.
                        if (c2 != null) {
                            c2.close();
                        }

                        // A device id of 0 means no device holds the inventory. If another device
                        // holds it, a toast names that device and nothing is claimed: with
                        // deviceId 3 and tabId 5 the toast shows 3, while deviceId 5 or 0 goes
                        // ahead.
                        if (current.getOutputInv().getDeviceId() != 0 && current.getOutputInv().getDeviceId() != MainActivity.getManager().getTabId()) {
                            Toast.makeText(MainActivity.getManager().getAct(), this.act.getResources().getString(R.string.inventory_already_open) + " " + current.getOutputInv().getDeviceId(), Toast.LENGTH_LONG).show();
                        } else {
                            invA.open();
                            // Writes this device's id into the row, claiming the inventory, before
                            // the event becomes the manager's current one and a light sync starts.
                            invA.updateInventory(current.getOutputInv().getDbId(), current.getOutputInv().getUid(), DataManager.getCurrentTimeMillis(), 0, false, "", MainActivity.getManager().getTabId());
                            invA.close();
                            MainActivity.getManager().setCurrent(current);
                            // setCurrent must come first so that getCurrent returns this event
                            // here.
                            MainActivity.getManager().getCurrent().getCurrentInv().setType(1);
                            MainActivity.getManager().getSyncManager().lightSync();
                            /* Une fois qu on sait que l on va travailler sur cette inventaire on peut fermer le dialog*/
                            this.dismiss();
                        }
                    } else {
                        // Without a network connection nothing is written and the dialog stays
                        // open.
                        act.showWifiStateToast();
                    }
                }
                break;
            case R.id.button_event_detail_cancel:
                this.dismiss();
                break;
            case R.id.button_inventory_cancel:
                this.dismiss();
                break;
            // Modify mode starts only once and never for a new event.
            case R.id.button_event_detail_modify:
                Log.d("INFO", "Bouton detail dialog");
                if (!mod && !isNew) {
                    mod = true;
                    modifyLayout.setVisibility(View.VISIBLE);
                    this.manageEntries(true);
                }
                break;
            case R.id.button_event_modify_cancel:
                if (mod) {
                    mod = false;
                    modifyLayout.setVisibility(View.GONE);
                    this.manageEntries(false);
                }
                break;

            // Checks run in order: non-empty title and organizer, both dates well formed, start
            // and end logical; the first check that fails shows its own toast. On success the
            // event is updated in memory and in the database, the current fragment is redrawn and
            // the dialog closes.
            case R.id.button_event_modify_add:
                Log.d("INFO", "Bouton modify puis add");
                if (title.length() > 0 && !title.getText().toString().contentEquals("") && orga.getText().toString().length() > 0) {
                    if (DataManager.isDateFormatGood(startDate.getText().toString()) && DataManager.isDateFormatGood(endDate.getText().toString())) {
                        if (DataManager.areDatesLogical(startDate.getText().toString(), endDate.getText().toString())) {
                            current.setTitle(title.getText().toString());
                            // The organizer is resolved from the displayed name, so the stored
                            // event gets whatever object the adapter returns for that name.
                            current.setOrganizer(MainActivity.getManager().getOrganizerAdapter().getOrganizerObjectByName(orga.getText().toString()));
                            current.setStartDate(DataManager.formatDate(startDate.getText().toString()));
                            current.setEndDate(DataManager.formatDate(endDate.getText().toString()));
                            // The manager's copy is updated before the database row; the second
                            // argument to updateEvent is 0.
                            MainActivity.getManager().updateEvent(current);
                            eventA.open();
                            eventA.updateEvent(current, 0);
                            eventA.close();
                            act.changeView(MainActivity.getFragmentIndex());
                            this.dismiss();
                            // This break skips the mode reset below, so only a failed check
                            // reaches it.
                            break;
                        } else
                            Toast.makeText(act, act.getResources().getString(R.string.date_logical_error), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this.getContext(), act.getResources().getString(R.string.date_format_error), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(act, act.getResources().getString(R.string.fill_error), Toast.LENGTH_SHORT).show();
                // Une saisie invalide quitte aussi le mode modification
                if (mod) {
                    // Any failed check also ends modify mode, so the user must press modify again
                    // to retry.
                    mod = false;
                    modifyLayout.setVisibility(View.GONE);
                    this.manageEntries(false);
                }
                break;
            case R.id.button_event_new_cancel:
                this.dismiss();
                break;

            // Same checks as modify, plus a name check: if checkEventName returns true the
            // event_name_error toast is shown. On success the event is stored, isCreateNow is set
            // and a stock sync starts; the dialog stays open until the network result arrives.
            case R.id.button_event_new_add:
                Log.d("INFO", "Bouton ajout puis retour cal");
                if (title.length() > 0 && !title.getText().toString().contentEquals("") && orga.getText().toString().length() > 0) {
                    if (!MainActivity.getManager().checkEventName(title.getText().toString())) {
                        if (DataManager.isDateFormatGood(startDate.getText().toString()) && DataManager.isDateFormatGood(endDate.getText().toString())) {
                            if (DataManager.areDatesLogical(startDate.getText().toString(), endDate.getText().toString())) {
                                current.setTitle(title.getText().toString());
                                current.setOrganizer(MainActivity.getManager().getOrganizerAdapter().getOrganizerObjectByName(orga.getText().toString()));
                                current.setStartDate(DataManager.formatDate(startDate.getText().toString()));
                                current.setEndDate(DataManager.formatDate(endDate.getText().toString()));
                                MainActivity.getManager().getEventList().add(current);
                                // Clears the manager's current event, so a newly created event is
                                // not the one being worked on.
                                MainActivity.getManager().setCurrent(null);
                                eventA.open();
                                eventA.createEvent(current);
                                eventA.close();
                                isCreateNow = true;
                                MainActivity.getManager().getSyncManager().singleStockSync();
                            } else
                                Toast.makeText(act, act.getResources().getString(R.string.date_logical_error), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(this.getContext(), act.getResources().getString(R.string.date_format_error), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this.getContext(), act.getResources().getString(R.string.event_name_error), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(act, act.getResources().getString(R.string.fill_error), Toast.LENGTH_SHORT).show();
                break;

            // Same checks as creation, plus a network check before anything is written, so offline
            // nothing is stored. The event row is created, its id kept, an input inventory row
            // created with a fresh uid, the event reloaded and made current, and an inventory sync
            // started.
            case R.id.button_event_new_inventory:
                Log.d("INFO", "Bouton add puis debut edl");
                if (title.length() > 0 && !title.getText().toString().contentEquals("") && orga.getText().toString().length() > 0) {
                    if (!MainActivity.getManager().checkEventName(title.getText().toString())) {
                        if (DataManager.isDateFormatGood(startDate.getText().toString()) && DataManager.isDateFormatGood(endDate.getText().toString())) {
                            if (DataManager.areDatesLogical(startDate.getText().toString(), endDate.getText().toString())) {
                                if (MainActivity.getManager().getAct().isNetworkConnected()) {
                                    current.setTitle(title.getText().toString());
                                    current.setOrganizer(MainActivity.getManager().getOrganizerAdapter().getOrganizerObjectByName(orga.getText().toString()));
                                    current.setStartDate(DataManager.formatDate(startDate.getText().toString()));
                                    current.setEndDate(DataManager.formatDate(endDate.getText().toString()));
                                    MainActivity.getManager().getEventList().add(current);
                                    eventA.open();
                                    // The id returned by createEvent is kept here because the
                                    // input inventory row below refers to it.
                                    current.setDbId(eventA.createEvent(current));
                                    eventA.close();
	                                /*On crée l'inventaire d'entrée*/
                                    invA.open();
                                    // The uid and both timestamps of the new input inventory come
                                    // from DataManager.getCurrentTimeMillis().
                                    long uid = DataManager.getCurrentTimeMillis();
                                    current.getInputInv().setCurrent(true);
                                    long rowId = invA.createInventory(uid, DataManager.getCurrentTimeMillis(), DataManager.getCurrentTimeMillis(), "input", false, current.getDbId(), "", current.getInputInv().getDeviceId());
                                    current.getInputInv().setDbId(rowId);
                                    invA.close();
                                    current.getInputInv().setUid(uid);
                                    MainActivity.getManager().loadEventFromDb(current);
                                    MainActivity.getManager().setCurrent(current);
                                    // isCreateNow stays false on this path, so a retry after a
                                    // failure reruns the inventory sync.
                                    MainActivity.getManager().getSyncManager().startInventorySync(act);
                                } else {
                                    act.showWifiStateToast();
                                }
                            } else
                                Toast.makeText(act, act.getResources().getString(R.string.date_logical_error), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(this.getContext(), act.getResources().getString(R.string.date_format_error), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this.getContext(), act.getResources().getString(R.string.event_name_error), Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this.getContext(), act.getResources().getString(R.string.fill_error), Toast.LENGTH_SHORT).show();
                break;

            // Starts or resumes the input inventory of an existing event: find or create its row,
            // check which device holds it, claim it and start the sync. Offline the dialog closes
            // and the network toast is shown.
            case R.id.button_event_detail_inventory:
                Log.d("INFO", "Bouton event exist debut edl");
                if (MainActivity.getManager().getAct().isNetworkConnected()) {

                    current.getInputInv().setCurrent(true);
                    invA.open();

                    // A non-zero dbId means a row exists, so its id, uid and device id are read
                    // back from the database; otherwise a new input row is created.
                    if (current.getInputInv().getDbId() != 0) {

                        Cursor c2 = invA.getInputInventoryByEventId(this.current.getDbId());
                        current.getInputInv().setDbId(c2.getLong(c2.getColumnIndex("id")));
                        current.getInputInv().setUid(c2.getLong(c2.getColumnIndex("uid")));
                        current.getInputInv().setDeviceId(c2.getInt(c2.getColumnIndex("device_id")));
                        c2.close();

                    } else {
                        long uid = DataManager.getCurrentTimeMillis();
                        current.getInputInv().setUid(uid);
                        long rowId = invA.createInventory(uid, DataManager.getCurrentTimeMillis(), DataManager.getCurrentTimeMillis(), "input", false, current.getDbId(), "", current.getInputInv().getDeviceId());
                        current.getInputInv().setDbId(rowId);
                    }
                    invA.close();

                    // Same lock rule as the output case: another device's non-zero id blocks the
                    // claim and is shown in the toast.
                    if (current.getInputInv().getDeviceId() != 0 && current.getInputInv().getDeviceId() != MainActivity.getManager().getTabId()) {
                        Toast.makeText(MainActivity.getManager().getAct(), this.act.getResources().getString(R.string.inventory_already_open) + " " + current.getInputInv().getDeviceId(), Toast.LENGTH_LONG).show();
                    } else {
                        MainActivity.getManager().setCurrent(current);
                        invA.open();
                        invA.updateInventory(current.getInputInv().getDbId(), current.getInputInv().getUid(), DataManager.getCurrentTimeMillis(), 0, false, "", MainActivity.getManager().getTabId());
                        invA.close();

                        // An event with no rooms only starts the sync; otherwise the current
                        // inventory is marked as not new and the manager's LoadTask runs on the
                        // event after the sync starts.
                        if (current.getRoomList().size() == 0) {
                            MainActivity.getManager().getSyncManager().startInventorySync(act);
                        } else {
                            MainActivity.getManager().getCurrent().getCurrentInv().setNew(false);
                            MainActivity.getManager().getSyncManager().startInventorySync(act);
                            MainActivity.getManager().new LoadTask(current).execute();
                        }
                    }
                } else {
                    // The dialog is closed before the network toast is shown.
                    dismiss();
                    act.showWifiStateToast();
                }
                break;
            default:
        }
    }

    /**
     * Work is subscribed on the io scheduler, while results are observed on the main thread so the
     * handlers can touch views. A result of true closes the dialog; false shows the retry alert.
     */
    private void listenNetworkRequestResult() {
        mCompositeDisposable.add(RxManager.getInstance().getNetworkRequestObserver().isSuccess()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        if (success) {
                            onNetworkRequestSuccess();
                        } else {
                            handleError();
                        }
                    }
                })
        );
    }

    /**
     * Any success seen while subscribed closes the error alert if present, clears isCreateNow and
     * dismisses this dialog.
     */
    private void onNetworkRequestSuccess() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        isCreateNow = false;
        dismiss();
    }

    /**
     * The retry button hides rather than dismisses the alert, so the same instance can be shown
     * again; it is not cancelable, so only retry closes it. Retry reruns the stock sync after a
     * creation and the inventory sync otherwise.
     */
    private void handleError() {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.connection_error)
                    .setMessage(R.string.internet_connect_dialog)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertDialog.hide();
                            if (isCreateNow) {
                                MainActivity.getManager().getSyncManager().singleStockSync();
                            }
                            else {
                                MainActivity.getManager().getSyncManager().startInventorySync(act);
                            }
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .create();
        }

        mAlertDialog.show();
    }


    /**
     * Opens a date picker on the event's stored start date, which is split on "/" with index 0 as
     * day, 1 as month and 2 as year. The picked date is written only to the text view; current
     * changes only when the form is saved.
     */
    public void StartDateDialog() {
        final String date = current.getStartDate();
        final String[] splitDate = date.split("/");
        DatePickerDialog.OnDateSetListener date_Listener
                = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker picker, int year, int month,
                                  int day) {
                // DatePicker months are zero-based, so the month is raised by one here and lowered
                // by one when the picker is opened.
                startDate.setText(DataManager.formatDate(day + "/" + (month + 1) + "/" + year));
            }
        };

        DatePickerDialog dpDialog = new DatePickerDialog(act, date_Listener, Integer.parseInt(splitDate[2]), Integer.parseInt(splitDate[1]) - 1, Integer.parseInt(splitDate[0]));
        dpDialog.show();
    }

    /**
     * Same as StartDateDialog but for the end date. The picker opens on the stored end date, not
     * on a date picked earlier in this dialog.
     */
    public void EndDateDialog() {
        final String date = current.getEndDate();
        final String[] splitDate = date.split("/");

        DatePickerDialog.OnDateSetListener date_Listener
                = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker picker, int year, int month,
                                  int day) {

                endDate.setText(DataManager.formatDate(day + "/" + (month + 1) + "/" + year));
            }
        };

        DatePickerDialog dpDialog = new DatePickerDialog(act, date_Listener, Integer.parseInt(splitDate[2]), Integer.parseInt(splitDate[1]) - 1, Integer.parseInt(splitDate[0]));
        dpDialog.show();
    }
}
