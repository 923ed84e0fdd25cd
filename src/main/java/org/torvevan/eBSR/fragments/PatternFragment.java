/*
 * Lets the user pick a room pattern, shows its rooms, and on confirmation adds each of those rooms
 * that the current inventory lacks, then starts the pre-inventory sync. Clicking a pattern
 * replaces sel, which the validate button and BackgroundTask both read. The validate button opens
 * a confirm dialog, and its positive button starts BackgroundTask. BackgroundTask shows a spinner,
 * and for each missing room creates an assessment, warnings and stock. It keeps the room list
 * sorted by floor then name and shares that list between the current object and its current
 * inventory. onPostExecute then dismisses the spinner and calls beforeInventorySync.
 */
package org.torvevan.eBSR.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.torvevan.eBSR.DataManager;
import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.adapters.RoomListAdapter;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.sql.AssessmentDBAdapter;
import org.torvevan.eBSR.sql.InventoryDBAdapter;
import org.torvevan.eBSR.sql.PatternDBAdapter;
import org.torvevan.eBSR.sql.PatternRoomsDBAdapter;
import org.torvevan.eBSR.sql.RoomDBAdapter;

public class PatternFragment extends Fragment {

    private InventoryDBAdapter inventoryA;
    private AssessmentDBAdapter assessmentA;
    private RoomDBAdapter roomA;
    private PatternDBAdapter patternA;
    private PatternRoomsDBAdapter patternRA;
    /**
     * Pattern names shown in the left list; onCreateView replaces it with the manager's list, and
     * the adapter wraps that same object.
     */
    ArrayList<String> patterns = new ArrayList<String>();
    /**
     * Rooms of the last clicked pattern. It is empty until a click, so validating first only shows
     * the toast.
     */
    ArrayList<Room> sel = new ArrayList<Room>();

    TextView leftHeader;

    ListView listView;
    ListView selView;

    ArrayAdapter<String> patternAdapter;

    RoomListAdapter adapterSel;

    View rootView;

    int position;

    Button back;
    Button valid;

    public static PatternFragment newInstance() {
        PatternFragment fragment = new PatternFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_inv_room, container, false);

        assessmentA = MainActivity.getManager().getAssessmentAdapter();
        inventoryA = MainActivity.getManager().getInventoryAdapter();
        roomA = MainActivity.getManager().getRoomAdapter();
        patternA = MainActivity.getManager().getPatternAdapter();
        patternRA = MainActivity.getManager().getPatternRoomAdapter();


        leftHeader = view.findViewById(R.id.left_list_header);
        leftHeader.setText(MainActivity.getManager().getAct().getResources().getString(R.string.inv_room_patterns));

        listView = view.findViewById(R.id.inventory_room_list);

        selView = view.findViewById(R.id.selected_room_list);

        back = view.findViewById(R.id.button_inventory_room_back);
        valid = view.findViewById(R.id.button_inventory_room_valid);



        // The adapter is built over this list, so the click position below indexes it directly.
        patterns = MainActivity.getManager().getPatternList();

        patternAdapter = new ArrayAdapter<String>(MainActivity.getManager().getAct(), R.layout.simple_row, patterns);
        listView.setAdapter(patternAdapter);

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String pat = patterns.get(position);


                // Each click replaces sel and builds a new adapter, so the earlier pattern's rooms
                // are dropped, not merged.
                sel = MainActivity.getManager().getRoomsFromPattern(pat);

                adapterSel = new RoomListAdapter(getActivity().getApplicationContext(), R.layout.room_row, sel, true);
                selView.setAdapter(adapterSel);
                adapterSel.notifyDataSetChanged();

            }
        });

        valid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection shows a toast. Otherwise a confirm dialog opens, and its
                // buttons are handled by dialogClickListener.
                if (sel.size() > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Attention plusieurs des salles choisies sont occup\u00e9es.").setPositiveButton("Ajouter", dialogClickListener)
                            .setNegativeButton("Retour", dialogClickListener).show();
                } else {
                    Toast.makeText(getActivity(), "Veuillez s\u00e9lectionner au moins une salle avant de continuer.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InventoryActivity) getActivity()).finish();
            }
        });
        return view;
    }

    /**
     * The positive button starts BackgroundTask and the negative one only closes; both cancel the
     * dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:


                    // The activity is passed so the task's ProgressDialog can attach to it;
                    // execute() is called here on the UI thread, as AsyncTask requires.
                    BackgroundTask task = new BackgroundTask(getActivity());
                    task.execute();

                    dialog.cancel();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    dialog.cancel();
                    break;
            }
        }
    };

    private class BackgroundTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progress;


        public BackgroundTask(Context context) {
            progress = new ProgressDialog(context);
            // Non-cancelable, so the spinner stays until onPostExecute dismisses it.
            progress.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {

            progress.setMessage("G\u00e9n\u00e9ration des r\u00e9serves existantes");
            progress.setIndeterminate(true);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            InventoryActivity activity = (InventoryActivity) getActivity();
            // If the fragment was detached while the task ran, it returns early; the spinner is
            // not dismissed and no sync starts.
            if (activity == null) {
                return;
            }
            if (progress.isShowing()) {
                progress.dismiss();
            }
            // Called only after doInBackground has finished adding rooms.
            MainActivity.getManager().getSyncManager().beforeInventorySync(activity);
        }


        @Override
        protected Void doInBackground(Void... params) {


            // For each selected room, the full Room is loaded by its database id. It is added only
            // if the current room list lacks it and the current inventory has a database id above
            // 0.
            for(int i = 0 ; i<sel.size();i++){
								
				/*
				 * Récupération des pièces
				 */
                Room currentRoom = MainActivity.getManager().fetchRoomById(sel.get(i).getDbId());


				/*
				 * Ajout d'un oublié
				 */
                if (!DataManager.isRoomInList(MainActivity.getManager().getCurrent().getRoomList(), sel.get(i))) {

                    if (MainActivity.getManager().getCurrent().getCurrentInv().getDbId() > 0) {

                        // The room's database id is looked up again by name; the adapter is opened
                        // and closed around each query.
                        roomA.open();
                        long roomId = roomA.getRoomObjectByName(currentRoom.getName()).getDbId();
                        roomA.close();

                        assessmentA.open();
                        // Start, end and the third date all use the current time. The new
                        // assessment ties this room to the current inventory.
                        long assId = assessmentA.createAssessment(DataManager.getCurrentTimeMillis(),
                                DataManager.getCurrentTimeMillis(), DataManager.getCurrentTimeMillis(),
                                MainActivity.getManager().getCurrent().getCurrentInv().getDbId(), roomId, 0);
                        assessmentA.close();

                        // Warnings and stock are both tied to the new assessment id assId.
                        MainActivity.getManager().createWarningsFromRoom(MainActivity.getManager().getCurrent(), currentRoom, assId);
                        MainActivity.getManager().fillRoomWithStock(MainActivity.getManager().getCurrent(), currentRoom, MainActivity.getManager().getCurrent().getCurrentInv().getDbId(), assId);

                        // The room is added before sorting, so the list stays ordered after each
                        // insert.
                        MainActivity.getManager().getCurrent().getRoomList().add(currentRoom);

                        // sort rooms !
                        Collections.sort(MainActivity.getManager().getCurrent().getRoomList(), new Comparator<Room>() {
							/**
							 * Code compare 0 means strictly equals. 
							 * 
							 * Code compare negative means operand 1 is strictly below operand 2
							 * Code compare positive means operand 1 is strictly upper operand 2
							 * 
							 */
                            @Override
                            public int compare(Room r1, Room r2) {
                                // Orders by floor, then by name on the same floor. For example,
                                // floor 1 "B" comes before floor 2 "A", and on one floor "A101"
                                // comes before "B2".
                                if (r1.getFloor() == r2.getFloor()) {
                                    return r1.getName().compareTo(r2.getName());
                                } else {
                                    return r1.getFloor() - r2.getFloor();
                                }
                            }
                        });

                        // The inventory now holds the same list object as the current object, so
                        // later changes show in both.
                        MainActivity.getManager().getCurrent().getCurrentInv().setRoomList(MainActivity.getManager().getCurrent().getRoomList());

                        MainActivity.getManager().getCurrent().getCurrentInv().setCurrentRoom(currentRoom);

                        InventoryActivity.findIndex(MainActivity.getManager().getCurrent().getCurrentInv().getRoomList(), currentRoom);

                    }
                }
            }

            // Runs even when no room was added, so the current object ends up holding the
            // inventory's room list.
            MainActivity.getManager().getCurrent().setRoomList(MainActivity.getManager().getCurrent().getCurrentInv().getRoomList());

            return null;

        }
    }
}
