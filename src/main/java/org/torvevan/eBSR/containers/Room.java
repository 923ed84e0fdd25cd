/*
 * Holds one room's data in memory: two long ids, a name, lists of events, items and stock entries,
 * two map strings, an order, a floor, a type number, an image size and seven status flags. The
 * constructor gives every field a default, so the lists start empty and the strings start empty
 * rather than null. Three helpers walk the stock list linearly: one finds an entry by database id
 * and two count entries by state. A fourth walks the item list by type. Setters store the given
 * references directly, so a list passed in stays shared with the caller.
 */
package org.torvevan.eBSR.containers;

import android.util.Pair;

import java.util.ArrayList;

public class Room {
    private long uid;
    private long dbId;
    private String name;
    private ArrayList<Event> eventList;
    private ArrayList<Item> itemList;
    private ArrayList<Stock> stockList;
    private String mapSrc;
    private String pinMap;
    private int order;
    private int floor;
    private long type_of;
    /**
     * Pair of floats that is (0.0, 0.0) until a size is set.
     */
    private Pair<Float, Float> imgSize;
    private boolean isSelected;
    private boolean isReady;
    private boolean free;
    private boolean occupied;
    private boolean open;
    private boolean filled;
    private boolean sorted;

    /**
     * The lists are created through their setters, so construction uses the same assignment path
     * as later replacement.
     */
    public Room(){
        uid = 0;
        dbId = 0;
        name = "";
        mapSrc ="";
        pinMap = "";
        order = 0;
        floor = 0;
        type_of = 0;
        imgSize = new Pair<>(0.0f, 0.0f);
        isSelected = false;
        isReady = false;
        // free is the only flag that starts true; the other six start false.
        free = true;
        occupied = false;
        open = false;
        filled = false;
        sorted = false;
        setEventList(new ArrayList<Event>());
        setItemList(new ArrayList<Item>());
        setStockList(new ArrayList<Stock>());
    }

    /**
     * Returns the first stock entry whose getDbId equals id, or null when none matches or the list
     * is empty. For example, with entries of ids 3, 7 and 7, asking for 7 returns the second entry
     * and never reaches the third.
     */
    public Stock getStockInList(long id){
        for(int i = 0; i < stockList.size(); i++){
            if(stockList.get(i).getDbId() == id){
                return stockList.get(i);
            }
        }
        return null;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Event> getEventList() {
        return eventList;
    }

    public void setEventList(ArrayList<Event> eventList) {
        this.eventList = eventList;
    }

    public ArrayList<Item> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<Item> itemList) {
        this.itemList = itemList;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    /**
     * True as soon as any listed item has a type equal to the given item's type by ==, so a
     * different item of the same type also counts. An empty list gives false without calling
     * getType on the argument.
     */
    public boolean isItemInList(Item it){
        for(int i = 0; i<this.itemList.size(); i++){
            if(itemList.get(i).getType() == it.getType()){
                return true;
            }
        }
        return false;
    }

    public ArrayList<Stock> getStockList() {
        return stockList;
    }

    public void setStockList(ArrayList<Stock> stockList) {
        this.stockList = stockList;
    }

    /**
     * Counts entries whose state equals Stock.STATE_RESOLVED. A state equal to neither constant is
     * counted here and in getUnresolvedStockCount by neither, so the two counts need not add up to
     * the list size.
     */
    public int getResolvedStockCount(){
        int res = 0;
        for(int i = 0; i < stockList.size(); i++) {
            if (stockList.get(i).getState() == Stock.STATE_RESOLVED) {
                res++;
            }
        }
        return res;
    }

    /**
     * Same scan for Stock.STATE_UNRESOLVED, the state every Stock is given by its constructors.
     */
    public int getUnresolvedStockCount(){
        int unres = 0;
        for(int i = 0; i < stockList.size(); i++) {
            if (stockList.get(i).getState() == Stock.STATE_UNRESOLVED) {
                unres++;
            }
        }
        return unres;
    }

    public String getMapSrc() {
        return mapSrc;
    }

    public void setMapSrc(String mapSrc) {
        this.mapSrc = mapSrc;
    }

    public String getPinMap() {
        return pinMap;
    }

    public void setPinMap(String pinMap) {
        this.pinMap = pinMap;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public Pair<Float, Float> getImgSize() {
        return imgSize;
    }

    public void setImgSize(Pair<Float, Float> imgSize) {
        this.imgSize = imgSize;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isSorted() {
        return sorted;
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    public boolean isOccupied() {
        return occupied;
    }

    public void setOccupied(boolean occupied) {
        this.occupied = occupied;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public long getTypeOf() {
        return type_of;
    }

    public void setTypeOf(long type_of) {
        this.type_of = type_of;
    }

    /**
     * Lists every field, and the three lists print each element's own toString. Stock.toString
     * prints no room, so a room whose stock points back at it does not recurse here.
     */
    @Override
    public String toString() {
        return "Room{" +
                "uid=" + uid +
                ", dbId=" + dbId +
                ", name='" + name + '\'' +
                ", eventList=" + eventList +
                ", itemList=" + itemList +
                ", stockList=" + stockList +
                ", mapSrc='" + mapSrc + '\'' +
                ", pinMap='" + pinMap + '\'' +
                ", order=" + order +
                ", floor=" + floor +
                ", type_of=" + type_of +
                ", imgSize=" + imgSize +
                ", isSelected=" + isSelected +
                ", isReady=" + isReady +
                ", free=" + free +
                ", occupied=" + occupied +
                ", open=" + open +
                ", filled=" + filled +
                ", sorted=" + sorted +
                '}';
    }
}
