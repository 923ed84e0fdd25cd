/*
 * Describes one recorded entry that links an item, place, room, aspect and recipient with pins,
 * picture paths, extra field values, a price and flags. state holds STATE_RESOLVED or
 * STATE_UNRESOLVED and starts unresolved. coverage holds REGIE, COORD or CLIENT, and
 * getCoverageString turns it into a localized label. The no-argument constructor creates fresh
 * default objects for every reference field, while the four-argument one takes the item, place,
 * room and aspect from the caller.
 */
package org.torvevan.eBSR.containers;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.torvevan.eBSR.R;

public class Stock {
    private long uid;
    private long dbId;
    private String id;
    private Item furniture;
    private Place place;
    private Room room;
    private Aspect aspect;
    private int state;
    private String comment;
    private Recipient recipient;
    private String creationDate;
    private Pin pins;
    private ArrayList<String> pictures;
    private int coverage;
    private List<Pair<ExtraField, String>> extraFields;
    private float price;
    private boolean recurring;
    private boolean fromHesitation;
    /**
     * Coverage codes. REGIE is 0, which is also the default coverage, so a new entry labels as
     * REGIE.
     */
    public static final int COORD = 1;
    public static final int CLIENT = 2;
    public static final int REGIE = 0;
    /**
     * State codes reuse the values 0 and 1 that the coverage codes also use, so a bare int does
     * not tell which field it belongs to.
     */
    public static final int STATE_RESOLVED = 0;
    public static final int STATE_UNRESOLVED = 1;

    public Stock(){
        uid = 0;
        dbId = 0;
        coverage = 0;
        price = 0.0f;
        recurring = false;
        fromHesitation = false;
        setId("");
        furniture = new Item();
        place = new Place();
        room = new Room();
        aspect = new Aspect();
        setState(STATE_UNRESOLVED);
        setComment("");
        setRecipient(new Recipient());
        setCreationDate("");
        pins = new Pin();
        setPictures(new ArrayList<String>());
        setExtraFields(new ArrayList<Pair<ExtraField, String>>());
    }

    /**
     * The four given references are stored as they are, so a null argument stays null. Ids,
     * coverage, price and both flags keep Java's zero and false defaults, which equal what the
     * other constructor sets.
     */
    public Stock(Item furniture, Place place, Room room, Aspect aspect) {
        setId("");
        this.furniture = furniture;
        this.place = place;
        this.room = room;
        this.aspect = aspect;
        setState(STATE_UNRESOLVED);
        setComment("");
        setRecipient(new Recipient());
        setCreationDate("");
        pins = new Pin();
        setPictures(new ArrayList<String>());
        setExtraFields(new ArrayList<Pair<ExtraField, String>>());
    }

    public Pin getPins() {
        return pins;
    }

    public void setPins(Pin pins) {
        this.pins = pins;
    }

    public Item getFurniture() {
        return furniture;
    }

    public void setFurniture(Item furniture) {
        this.furniture = furniture;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public Aspect getAspect() {
        return aspect;
    }

    public void setAspect(Aspect aspect) {
        this.aspect = aspect;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public void setRecipient(Recipient recipient) {
        this.recipient = recipient;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Removes the position at index i only when i is below the current size. For example, with
     * three positions, i = 2 removes the last one and i = 3 does nothing.
     */
    public void deletePointByPinNb(int i) {
        if(pins.getPositions().size() > i){
            pins.getPositions().remove(i);
        }
    }

    public ArrayList<String> getPictures() {
        return pictures;
    }

    public void setPictures(ArrayList<String> pictures) {
        this.pictures = pictures;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public boolean isFromHesitation() {
        return fromHesitation;
    }

    public void setFromHesitation(boolean fromHesitation) {
        this.fromHesitation = fromHesitation;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * Looks up a string resource through the given context for the coverage code; any code other
     * than 0, 1 or 2 gives an empty string. For example, coverage 2 returns
     * R.string.coverage_client.
     */
    public String getCoverageString(Context ctx){
        switch (coverage){
            case REGIE:
                return ctx.getString(R.string.coverage_regie);
            case COORD:
                return ctx.getString(R.string.coverage_coord);
            case CLIENT:
                return ctx.getString(R.string.coverage_client);
            default:
                return "";
        }
    }

    public int getCoverage() {
        return coverage;
    }

    public void setCoverage(int coverage) {
        this.coverage = coverage;
    }

    public List<Pair<ExtraField, String>> getExtraFields() {
        return extraFields;
    }

    public void setExtraFields(List<Pair<ExtraField, String>> extraFields) {
        this.extraFields = extraFields;
    }

    /**
     * Builds "Extrafields [" followed by one {field,value} group per pair, with no separator
     * between groups; an empty list gives "Extrafields []". Each pair's first element needs to be
     * non-null, since its toString is called.
     */
    public String extraFieldToString(){
        String res = "Extrafields [";
        for(Pair<ExtraField, String> e : extraFields){
            res += "{";
            res += e.first.toString();
            res+= "," + e.second;
            res += "}";
        }
        res += "]";
        return res;
    }

    /**
     * Prints only pictures, pins, the recurring flag and the creation date; the room, item and
     * other links are left out.
     */
    @Override
    public String toString() {
        return "Stock{" +
                "pictures=" + pictures +
                ", pins=" + pins +
                ", recurring=" + recurring +
                ", creationDate='" + creationDate + '\'' +
                '}';
    }
}
