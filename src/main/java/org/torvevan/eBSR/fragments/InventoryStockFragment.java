/*
 * Shows an inventory's room list next to the selected room's map with one pin per stock position,
 * all read from and written back to the current inventory held by MainActivity's manager. onCreate
 * reads the floor and type counts and subscribes to network-state updates. onCreateView groups the
 * rooms by floor or by type, then updateContent picks the current room and cleanAll rebuilds the
 * map before draw places the pins. Pan and zoom go through PanAndZoomListener, which is handed
 * this fragment, and drawAfterZoom repositions pins for a zoomed view. The end and add-room
 * buttons record a pending action in mTestConnectivity, and onNetworkStateUpdate carries it out
 * when a success status arrives.
 */
package org.torvevan.eBSR.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.torvevan.eBSR.InventoryActivity;
import org.torvevan.eBSR.MainActivity;
import org.torvevan.eBSR.R;
import org.torvevan.eBSR.adapters.ExpandableRoomListAdapter;
import org.torvevan.eBSR.containers.Room;
import org.torvevan.eBSR.containers.RoomGroup;
import org.torvevan.eBSR.containers.Stock;
import org.torvevan.eBSR.containers.TypeOf;
import org.torvevan.eBSR.dialogs.EndInventoryDialog;
import org.torvevan.eBSR.dialogs.StockDialog;
import org.torvevan.eBSR.sql.RoomDBAdapter;
import org.torvevan.eBSR.sql.TypeOfDBAdapter;
import org.torvevan.eBSR.utils.FileManager;
import org.torvevan.eBSR.utils.ImagesCache;
import org.torvevan.eBSR.utils.InventoreStockPinListener;
import org.torvevan.eBSR.utils.PanAndZoomListener;
import org.torvevan.eBSR.utils.RxManager;

/**
 * Every lifecycle method and handler casts getActivity() to InventoryActivity, so this fragment
 * must be attached to that activity.
 */
public class InventoryStockFragment extends Fragment {
    public static final String TAG = "InventoryStockFragment";
    /**
     * Codes for the pending action kept in mTestConnectivity while a connectivity test runs:
     * nothing, open the end-of-inventory dialog, or switch the activity to view 0.
     */
    public static final int TEST_CONNECTIVITY_NONE = 0;
    public static final int TEST_CONNECTIVITY_EXIT = 1;
    public static final int TEST_CONNECTIVITY_ADD_ROOM = 2;

    /**
     * Counts read once in onCreate; onCreateView uses them to choose the grouping and to decide
     * whether any list adapter is built.
     */
    int nbFloor;
    int nbTypes;
    /**
     * Scale factors from map-image pixels to view pixels, set in cleanAll and used by draw and
     * drawAfterZoom to place pins.
     */
    float ratioh;
    float ratiow;
    /**
     * Static, so every instance of this fragment shares the measured map size; nothing here resets
     * it, so once set, later instances draw at once instead of waiting for a layout pass.
     */
    static float width;
    static float height;
    /**
     * True while the stock detail panel takes the room list's place; changed only through
     * hideRoomList and hideStockInfos.
     */
    boolean stockSelected;
    FrameLayout view;
    FrameLayout imgHolder;
    PanAndZoomListener panAndZoomListener;
    Button back;
    RelativeLayout roomListLayout;
    RelativeLayout stockInfoLayout;
    Button stockInfoBack;
    TextView stockInfoReference;
    TextView stockInfoFurniture;
    ImageView stockImage;
    TextView stockInfoItem;
    TextView stockInfoComment;
    Button stockInfoManage;
    ProgressDialog progress;
    Button end;
    TextView addRoom;
    Button manageFurniture;
    ExpandableListView roomListView;
    /**
     * Groups keyed 0..n-1 in display order; the child-click handler looks up rooms by group
     * position, so the keys must stay consecutive.
     */
    SparseArray<RoomGroup> expRoomGroup = new SparseArray<RoomGroup>();
    ExpandableRoomListAdapter expAdapterList;
    Button floorDisplay;
    Button typeDisplay;
    /**
     * Grouping mode of the room list, loaded from the activity in onCreateView and handed back to
     * it in onPause so it survives view recreation.
     */
    public boolean displayByType = false;
    TextView totalStock;
    TextView resolvedStock;
    TextView unresolvedStock;
    TextView header;
    ImageView logo;
    Button addStock;
    Button manageStock;
    Room selectedRoom;
    List<Room> rooms;
    private ImageView img;
    private ImagesCache cache;
    private RoomDBAdapter roomAdapter = MainActivity.getManager().getRoomAdapter();
    private TypeOfDBAdapter typeAdapter = MainActivity.getManager().getTypeOfAdapter();

    private CompositeDisposable mCompositeDisposable;
    /**
     * Written just before a connectivity test is requested; the answer arrives later through the
     * subscription, and onNetworkStateUpdate acts on this value and resets it.
     */
    private int mTestConnectivity = TEST_CONNECTIVITY_NONE;

    /*******************************************************************************************
     * 							MORTAL OVERRIDE METHODS
     *******************************************************************************************/
    public static InventoryStockFragment newInstance() {
        return new InventoryStockFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter stays open only for the count query; fillRoomsByType opens it again when it
        // needs it.
        roomAdapter.open();
        nbFloor = roomAdapter.getFloorCount();
        roomAdapter.close();

        typeAdapter.open();
        nbTypes = typeAdapter.getTypeOfCount();
        typeAdapter.close();

        mCompositeDisposable = new CompositeDisposable();
        // The subscription lasts from onCreate to onDestroy, so it outlives any single view
        // created by onCreateView.
        listenNetworkState();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inv_stock, container, false);
        ((InventoryActivity)getActivity()).setRoomIndex(0);

        cache = ImagesCache.getInstance();

        roomListLayout = rootView.findViewById(R.id.room_list_layout);
        stockInfoLayout = rootView.findViewById(R.id.stock_info_layout);
        stockInfoBack = rootView.findViewById(R.id.stock_info_back);
        stockInfoReference = rootView.findViewById(R.id.stock_info_reference);
        stockInfoFurniture = rootView.findViewById(R.id.stock_info_furniture);
        stockImage = rootView.findViewById(R.id.stock_info_photo);
        stockInfoItem = rootView.findViewById(R.id.stock_info_item);
        stockInfoComment = rootView.findViewById(R.id.stock_info_comment);
        stockInfoManage = rootView.findViewById(R.id.stock_info_manage);

        stockInfoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideStockInfos();
            }
        });

        view = rootView.findViewById(R.id.map);
        imgHolder = new FrameLayout(getActivity());
        end = rootView.findViewById(R.id.button_inventory_end);
        addRoom = (Button)rootView.findViewById(R.id.button_inventory_add_room);
        manageFurniture = rootView.findViewById(R.id.button_inventory_manage_furniture);

        header = rootView.findViewById(R.id.stock_layout_header);
        logo = rootView.findViewById(R.id.logo);
        Bitmap bm = FileManager.loadImgFromDir((FileManager.getDirPath(FileManager.PICTURE))+"logo.jpg");
        logo.setImageBitmap(bm);

        addStock = rootView.findViewById(R.id.button_inventory_add_stock);
        manageStock = rootView.findViewById(R.id.button_inventory_manage_stock);
        rooms = MainActivity.getManager().getCurrent().getCurrentInv().getRoomList();

        roomListView = rootView.findViewById(R.id.inventory_room_list);
        roomListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        typeDisplay = rootView.findViewById(R.id.display_type);
        floorDisplay = rootView.findViewById(R.id.display_floor);

        if(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom() != null) {
            InventoryActivity.findIndex(rooms, MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom());
        }

        this.displayByType = ((InventoryActivity)getActivity()).isRoomListByType();

        selectedRoom = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom();

        // By-type grouping is used only when at least one type exists; otherwise floors are used,
        // and with no floors either, no adapter is created.
        if (this.displayByType && nbTypes > 0) {
            expRoomGroup.clear();
            fillRoomsByType();
            if (inflater != null && roomListView != null)
                expAdapterList = new ExpandableRoomListAdapter(expRoomGroup, getActivity(), inflater, true, false, selectedRoom);
        } else {
            if (nbFloor > 0) {
                fillRoomsByFloor();
                expAdapterList = new ExpandableRoomListAdapter(expRoomGroup, getActivity(), inflater, false, false, selectedRoom);
            }
        }

        // An adapter is attached only when the inventory has at least one room.
        if (rooms.size()>0) {
            roomListView.setAdapter(expAdapterList);
        }

        // Sets the header and current room now, but the map and pins appear only once width and
        // height are known; on first creation that happens in the layout listener below.
        updateContent();

        roomListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Clears the highlight of the previously chosen row; returning false keeps the
                // default expand and collapse behaviour.
                expAdapterList.resetSelectedViewBackground();
                return false;
            }
        });

        roomListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                expAdapterList.resetSelectedViewBackground();
                // The old room's map bitmap is dropped from the cache before switching, and the
                // new room's map is loaded and cached afterwards.
                cache.removeImageFromWarehouse(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getMapSrc());
                selectedRoom = expRoomGroup.get(groupPosition).roomList.get(childPosition);
                MainActivity.getManager().getCurrent().getCurrentInv().setCurrentRoom(selectedRoom);
                MainActivity.getManager().getCurrent().setCurrentRoom(selectedRoom);
                // The activity's room index is matched to the chosen room by uid because
                // updateContent selects the room from that index, not from selectedRoom.
                for (int i = 0; i < rooms.size(); i++) {
                    if (rooms.get(i).getUid() == selectedRoom.getUid())
                        ((InventoryActivity)getActivity()).setRoomIndex(i);
                }
                cache.addImageToWarehouse(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getMapSrc(), FileManager.loadImgFromDir(MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getMapSrc()));
                updateContent();
                return false;
            }
        });

        stockInfoManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InventoryActivity)getActivity()).changeView(2);
            }
        });


        typeDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fill methods append keys from 0, so the groups must be cleared before
                // regrouping.
                displayByType = true;
                expRoomGroup.clear();
                fillRoomsByType();
                if (inflater != null && roomListView != null) {
                    expAdapterList = new ExpandableRoomListAdapter(expRoomGroup, getActivity(), inflater, true, false, selectedRoom);
                    roomListView.setAdapter(expAdapterList);
                    // Expands the group that holds selectedRoom so the current room stays visible
                    // after regrouping.
                    roomListView.expandGroup(expAdapterList.getGroupPosition(selectedRoom));
                }
            }
        });

        floorDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayByType = false;
                expRoomGroup.clear();

                fillRoomsByFloor();
                if (inflater != null && roomListView != null) {
                    expAdapterList = new ExpandableRoomListAdapter(expRoomGroup, getActivity(), inflater, false, false, selectedRoom);
                    roomListView.setAdapter(expAdapterList);
                    roomListView.expandGroup(expAdapterList.getGroupPosition(selectedRoom));
                }
            }
        });

        manageFurniture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Furniture management is blocked from this screen; the button only shows a
                // message.
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.not_allowed), Toast.LENGTH_SHORT).show();
            }
        });

        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two checks: the local network state first, then the sync manager's connectivity
                // test, whose result reaches onNetworkStateUpdate through the subscription.
                if (MainActivity.getManager().isNetworkConnected()) {
                    mTestConnectivity = TEST_CONNECTIVITY_EXIT;
                    MainActivity.getManager().getSyncManager().testConnectivity();
                } else {
                    ((InventoryActivity) getActivity()).showWifiStateToast();
                }
            }
        });

        addRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.getManager().isNetworkConnected()) {
                    mTestConnectivity = TEST_CONNECTIVITY_ADD_ROOM;
                    MainActivity.getManager().getSyncManager().testConnectivity();
                } else {
                    ((InventoryActivity) getActivity()).showWifiStateToast();
                }
            }
        });

        addStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the current stock means view 2 opens with no stock selected, unlike the
                // manage button in the detail panel, which switches views without clearing it.
                MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(null);
                ((InventoryActivity)getActivity()).changeView(2);
            }
        });

        manageStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the inventory's current room, which updateContent and the
                // child-click handler keep up to date.
                StockDialog dial = new StockDialog((InventoryActivity)getActivity(), MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom());
                dial.show();
            }
        });

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (left == 0 && right == 0 && top == 0 && bottom == 0) {
                    // layout has not yet been finalized
                    return;
                }
                else {
                    int w = view.getMeasuredWidth();
                    int h = view.getMeasuredHeight();
                    // The size is captured only while both static fields are still zero, so later
                    // layout changes do not update it.
                    if (height == 0 && width == 0) {
                        height = (float) h;
                        width = (float) w;
                        // Runs the redraw again now that cleanAll's size guard can pass.
                        updateContent();
                    }
                }
            }
        });

        // Restores the list's scroll and expansion state that onPause saved in the activity.
        if (((InventoryActivity)getActivity()).getRoomListState() != null)
            roomListView.onRestoreInstanceState(((InventoryActivity) getActivity()).getRoomListState());

        return rootView;
    }

    private void listenNetworkState() {
        // Work is subscribed on the io scheduler and results are observed on the main thread, so
        // onNetworkStateUpdate can touch views and show dialogs.
        mCompositeDisposable.add(RxManager.getInstance().getRxNetworkConnectivityUpdate()
                .getState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer s) throws Exception {
                        onNetworkStateUpdate(s);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError();
                    }
                }));
    }
    private void handleError() {

    }

    private void onNetworkStateUpdate(Integer status) {
        // 5: connectivity test succeeded
        if (status == 5) {
            if (mTestConnectivity == TEST_CONNECTIVITY_EXIT) {
                new EndInventoryDialog((InventoryActivity)getActivity()).show();
            } else if (mTestConnectivity == TEST_CONNECTIVITY_ADD_ROOM) {
                ((InventoryActivity)getActivity()).changeView(0);
                InventoryActivity.postSync = true;
            }
            // Reset happens only after a success, so any other status leaves the pending action
            // waiting for a later success.
            mTestConnectivity = TEST_CONNECTIVITY_NONE;
        }
    }

    @Override
    public void onPause() {
        // Hands the grouping mode and list state to the activity; onCreateView reads both back.
        super.onPause();
        ((InventoryActivity)getActivity()).saveRoomListDisplay(displayByType, roomListView.onSaveInstanceState());
    }

    @Override
    public void onDestroy() {
        // Disposing ends the network subscription, so no further status reaches this fragment
        // after destruction.
        mCompositeDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only if a map was drawn before: the holder is rebuilt with the existing img alone,
        // which drops the old pin views, and the pins are drawn again.
        if(imgHolder.getChildAt(0) != null) {
            imgHolder.removeAllViews();
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imgHolder.addView(img, lp);
            draw();
        }
    }

    /*******************************************************************************************
     * 							OTHERS METHODS
     *******************************************************************************************/

    public void fillRoomsByFloor() {
        // Each floor row becomes one group of the rooms on that floor; floors with none of this
        // inventory's rooms are skipped, and nbGroup advances only on append, keeping keys
        // consecutive. Example: floors 0, 1 and 2 with rooms only on 0 and 2 give key 0 for floor
        // 0 and key 1 for floor 2.
        Cursor cursor = roomAdapter.getFloors();
        if (cursor != null && cursor.getCount() > 0) {
            int nbGroup = 0;
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                int floor = cursor.getInt(cursor.getColumnIndex("floor"));
                RoomGroup group = new RoomGroup(getActivity().getResources().getString(R.string.floor)+" "+floor);
                for (Room room : rooms) {
                    if (room.getFloor() == floor) {
                        group.roomList.add(room);
                        // Kept equal to the list size after every add, so at the end it matches
                        // totalRoom.
                        group.setNbRoom(group.roomList.size());
                    }
                }
                if (group.roomList.size() > 0) {
                    group.setTotalRoom(group.roomList.size());
                    expRoomGroup.append(nbGroup, group);
                    nbGroup++;
                }
                cursor.moveToNext();
            }
            if (!cursor.isClosed())
                cursor.close();
        } else {
            // With no floor rows, every room goes into a single group under the no-floor label at
            // key 0.
            if (cursor != null)
                cursor.close();
            RoomGroup group = new RoomGroup(getActivity().getResources().getString(R.string.no_floor));
            for (Room room : rooms) {
                group.roomList.add(room);
                group.setNbRoom(group.roomList.size());
            }
            group.setTotalRoom(group.roomList.size());
            expRoomGroup.append(0, group);
        }
        roomAdapter.close();
    }

    /**
     * Same shape as fillRoomsByFloor, but each type row is looked up as a TypeOf and rooms are
     * matched on their type uid.
     */
    public void fillRoomsByType() {
        Log.d("DEBUG", "FILL ROOMS BY TYPE");
        roomAdapter.open();
        typeAdapter.open();
        Cursor cursor = typeAdapter.getAllTypeOf();
        if (cursor != null && cursor.getCount() > 0) {
            int nbGroup = 0;
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                final long typeUid = cursor.getLong(cursor.getColumnIndex("uid"));
                RoomGroup group = null;
                TypeOf ot = typeAdapter.getTypeOfObjectByUid(typeUid);
                // A lookup that returns uid 0 gets the generic no-type label instead of its own
                // name.
                if (ot.getUid() == 0) {
                    TypeOf t = new TypeOf();
                    t.setType(getActivity().getResources().getString(R.string.no_type_of));
                    group = new RoomGroup(t);
                } else {
                    group = new RoomGroup(ot);
                }
                for (Room room : rooms) {
                    if (room.getTypeOf() == ot.getUid()) {
                        group.roomList.add(room);
                        group.setNbRoom(group.roomList.size());
                    }
                }
                if (group.roomList.size() > 0) {
                    group.setTotalRoom(group.roomList.size());
                    expRoomGroup.append(nbGroup, group);
                    nbGroup++;
                }
                cursor.moveToNext();
            }
            if (!cursor.isClosed())
                cursor.close();
        } else {
            // With no type rows, all rooms go into a single no-type group at key 0.
            if (cursor != null)
                cursor.close();
            TypeOf t = new TypeOf();
            t.setType(getActivity().getResources().getString(R.string.no_type_of));
            RoomGroup group = new RoomGroup(t);
            for (Room room : rooms) {
                group.roomList.add(room);
                group.setNbRoom(group.roomList.size());
            }
            group.setTotalRoom(group.roomList.size());
            expRoomGroup.append(0, group);
        }
        // Closes both adapters opened at the start of this method.
        typeAdapter.close();
        roomAdapter.close();
    }

    public void updateContent() {
        // Clamps the stored index: if it equals the room count it is moved to the last room, an
        // empty list resets it to 0, and otherwise it is kept. Example: 3 rooms with index 3
        // becomes index 2.
        if (((InventoryActivity)getActivity()).getRoomIndex() == rooms.size() && rooms.size() !=0) {
            ((InventoryActivity)getActivity()).setRoomIndex(((InventoryActivity)getActivity()).getRoomIndex() - 1);
        } else {
            if (rooms.size() == 0) {
                ((InventoryActivity)getActivity()).setRoomIndex(0);
            } else {
                ((InventoryActivity) getActivity()).setRoomIndex(((InventoryActivity) getActivity()).getRoomIndex());
            }
        }
        if (rooms.size() > 0)
            MainActivity.getManager().getCurrent().getCurrentInv().setCurrentRoom(rooms.get(((InventoryActivity) getActivity()).getRoomIndex()));
        selectedRoom = rooms.get(((InventoryActivity) getActivity()).getRoomIndex());
        String type = "";
        // Inventory type 0 is labelled as input and 1 as output; any other value leaves the label
        // empty.
        if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 0) {
            type = getActivity().getResources().getString(R.string.label_input);
        } else if (MainActivity.getManager().getCurrent().getCurrentInv().getType() == 1) {
            type = getActivity().getResources().getString(R.string.label_output);
        }
        // The header has two lines: title and type label, then the current room's name, joined
        // with the platform line separator.
        String tmp = MainActivity.getManager().getCurrent().getTitle() + " - " + type + System.getProperty("line.separator") + MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom().getName();
        header.setText(tmp);
        cleanAll();
    }

    /**
     * Rebuilds the map area from scratch for selectedRoom and does nothing until the map size is
     * known. The bitmap is taken from the cache, or loaded from its file and cached; a new
     * ImageView, new ratios and a new pan-and-zoom listener are set up before draw adds the pins.
     */
    public void cleanAll() {
        if(width > 0 && height > 0) {
            view.removeAllViews();
            imgHolder.removeAllViews();
            img = new ImageView(getActivity());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            img.setScaleType(ImageView.ScaleType.FIT_XY);

            String mapSrc = selectedRoom.getMapSrc();
            Bitmap bm = cache.getImageFromWarehouse(mapSrc);
            if (bm != null) {
                img.setImageBitmap(bm);
            } else {
                bm = FileManager.loadImgFromDir(mapSrc);
                img.setImageBitmap(bm);
                cache.addImageToWarehouse(mapSrc, bm);
            }
            // Example: a view 1000 wide and 800 high, with an image size pair of first 1600 and
            // second 2000, gives ratiow = 1000 / 2000 = 0.5 and ratioh = 800 / 1600 = 0.5.
            ratiow = width / (float) selectedRoom.getImgSize().second;
            ratioh = height / (float) selectedRoom.getImgSize().first;

            imgHolder.addView(img, lp);
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The listener receives the holder, the image and this fragment, so it can reach
            // drawAfterZoom.
            panAndZoomListener = new PanAndZoomListener(imgHolder, img, 1, null, null, null, null, InventoryStockFragment.this);
            imgHolder.setOnTouchListener(panAndZoomListener);
            view.addView(imgHolder, lp2);
            draw();
        }
    }

    /**
     * Keeps only the holder's first child, the map image that cleanAll adds first, and removes
     * every pin view; it expects that image to be present.
     */
    public void clean() {
        View v = imgHolder.getChildAt(0);
        imgHolder.removeAllViews();
        imgHolder.addView(v, 0);
    }

    /**
     * Adds one 48-by-48 pin per stored position of each stock in selectedRoom: blue for recurring
     * unresolved stock, green for resolved stock, and the plain pin otherwise.
     */
    public void draw() {
        for (int i = 0; i < selectedRoom.getStockList().size(); i++) {
            if (selectedRoom.getStockList().get(i).getPins().getPositions().size() > 0) {
                for (int j = 0; j < selectedRoom.getStockList().get(i).getPins().getPositions().size(); j++) {
                    ImageView pin = new ImageView(MainActivity.getManager().getAct());
                    if (selectedRoom.getStockList().get(i).isRecurring() && selectedRoom.getStockList().get(i).getState() == Stock.STATE_UNRESOLVED) {
                        pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.blue_pin));
                    } else if (selectedRoom.getStockList().get(i).getState() == Stock.STATE_RESOLVED) {
                        pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_pin));
                    } else {
                        pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.pin));
                    }
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(48, 48);
                    // The stored coordinate is shifted by (24, 45), mapped through the inverse
                    // image matrix, scaled by the ratios and shifted back. Example with an
                    // identity matrix, coordinate (100, 200) and both ratios 0.5: (124, 245)
                    // becomes margins (62, 122), then (38, 77).
                    float x = (selectedRoom.getStockList().get(i).getPins().getPositions().get(j).getCoord().x)+24;
                    float y = (selectedRoom.getStockList().get(i).getPins().getPositions().get(j).getCoord().y)+45;
                    Matrix inverse = new Matrix();
                    img.getImageMatrix().invert(inverse);
                    float[] pts = {x, y};
                    inverse.mapPoints(pts);
                    int x2 = (int)pts[0];
                    int y2 = (int)pts[1];
                    layoutParams.leftMargin = (int)(ratiow*x2);
                    layoutParams.topMargin = (int)(ratioh*y2);
                    layoutParams.leftMargin -= 24;
                    layoutParams.topMargin -= 45;
                    // Each pin's listener gets its stock and the detail-panel views, together with
                    // this fragment.
                    pin.setOnClickListener(new InventoreStockPinListener(getActivity(), selectedRoom.getStockList().get(i), this, stockInfoReference, stockInfoFurniture, stockInfoItem, stockInfoComment, stockImage));
                    imgHolder.addView(pin, layoutParams);
                }
            }
        }
    }

    /**
     * Recomputes each pin's unzoomed margins as draw does, keeps only the pins inside the zoomed
     * window, and rescales them relative to that window's top-left corner. Positions are read from
     * the inventory's current room, while the listener gets selectedRoom's stock at the same
     * index.
     */
    public void drawAfterZoom(float scaleFactor, PointF normalized) {
        clean();
        Log.d("drawafterzoom", "width: "+String.valueOf(selectedRoom.getImgSize().second)
                +" height: "+String.valueOf(selectedRoom.getImgSize().first));
        Room r = MainActivity.getManager().getCurrent().getCurrentInv().getCurrentRoom();
        for (int i = 0; i < r.getStockList().size(); i++) {
            Stock s = r.getStockList().get(i);
            for (int j = 0; j < s.getPins().getPositions().size(); j++) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(48, 48);
                float x = (s.getPins().getPositions().get(j).getCoord().x)+24;
                float y = (s.getPins().getPositions().get(j).getCoord().y)+45;
                Matrix inverse = new Matrix();
                img.getImageMatrix().invert(inverse);
                float[] pts = {x, y};
                inverse.mapPoints(pts);
                int x2 = (int)pts[0];
                int y2 = (int)pts[1];
                layoutParams.leftMargin = (int)(ratiow*x2);
                layoutParams.topMargin = (int)(ratioh*y2);
                layoutParams.leftMargin -= 24;
                layoutParams.topMargin -= 45;

                // Example: scaleFactor 2, normalized (200, 100) and a 1000-by-800 map give left
                // 100, top 50, right 400 and bottom 350.
                int leftBoundary = (int)Math.abs(normalized.x / scaleFactor);
                int topBoundary = (int)Math.abs(normalized.y / scaleFactor);
                int rightBoundary = (int)Math.abs((width - normalized.x) / scaleFactor);
                int bottomBoundary = (int) Math.abs((height - normalized.y) / scaleFactor);

                // only pins inside the visible area are drawn, repositioned for the zoom
                if(layoutParams.leftMargin < rightBoundary+24 && layoutParams.leftMargin > leftBoundary-24
                        && layoutParams.topMargin < bottomBoundary+48 && layoutParams.topMargin > topBoundary-48) {
                    // Continuing the example, a pin with margins (150, 80) passes the check; (150
                    // - 100) * 2 = 100 and (80 - 50) * 2 = 60.
                    int xScaleFactor = (int)((float)(layoutParams.leftMargin-leftBoundary)*scaleFactor);
                    int yScaleFactor = (int)((float)(layoutParams.topMargin-topBoundary)*scaleFactor);

                    // At scale 2 this adds 24 and 45, so the pin from the example above ends at
                    // margins (124, 105).
                    xScaleFactor += (int)(24*(scaleFactor-1));
                    yScaleFactor += (int)(45*(scaleFactor-1));

                    layoutParams.leftMargin = xScaleFactor;
                    layoutParams.topMargin = yScaleFactor;

                    ImageView pin = new ImageView(MainActivity.getManager().getAct());
                    if (s.isRecurring() && s.getState() == Stock.STATE_UNRESOLVED) {
                        pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.blue_pin));
                    } else if (s.getState() == Stock.STATE_RESOLVED) {
                        pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.green_pin));
                    } else {
                        pin.setImageDrawable(MainActivity.getManager().getAct().getResources().getDrawable(R.drawable.pin));
                    }
                    InventoreStockPinListener listener = new InventoreStockPinListener(getActivity(), selectedRoom.getStockList().get(i), this, stockInfoReference, stockInfoFurniture, stockInfoItem, stockInfoComment, stockImage);
                    pin.setOnClickListener(listener);
                    imgHolder.addView(pin, layoutParams);
                }
            }
        }
    }

    /**
     * Clears the current stock and puts the room list back in place of the detail panel.
     */
    public void hideStockInfos() {
        setStockSelected(false);
        MainActivity.getManager().getCurrent().getCurrentInv().setCurrentStock(null);
        stockInfoLayout.setVisibility(View.GONE);
        roomListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the detail panel in place of the room list; isStockSelected reports true until
     * hideStockInfos runs.
     */
    public void hideRoomList() {
        setStockSelected(true);
        roomListLayout.setVisibility(View.GONE);
        stockInfoLayout.setVisibility(View.VISIBLE);
    }

    public boolean isStockSelected() {
        return stockSelected;
    }

    public void setStockSelected(boolean stockSelected) {
        this.stockSelected = stockSelected;
    }
}
