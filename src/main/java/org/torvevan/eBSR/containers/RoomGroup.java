/*
 * Groups rooms under one key, either a floor label or a TypeOf, depending on the constructor used;
 * the other key stays null. roomList is public and final, so callers add rooms to it directly.
 * nbRoom and totalRoom start at zero and change only through their setters.
 */
package org.torvevan.eBSR.containers;

import java.util.ArrayList;
import java.util.List;

public class RoomGroup {
    public final List<Room> roomList = new ArrayList<>();
    public String floor;
    private TypeOf type;
    private int nbRoom;
    private int totalRoom;

    public RoomGroup(String floor) {
        this.floor = floor;
        this.totalRoom = 0;
        this.nbRoom = 0;
    }

    public RoomGroup(TypeOf type){
        this.type = type;
        this.totalRoom = 0;
        this.nbRoom = 0;
    }

    public void setNbRoom(int nbRoom) {
        this.nbRoom = nbRoom;
    }

    public int getNbRoom() {
        return nbRoom;
    }

    public void setTotalRoom(int totalRoom) {
        this.totalRoom = totalRoom;
    }

    public int getTotalRoom() {
        return totalRoom;
    }

    public void setType(TypeOf type) {
        this.type = type;
    }

    public TypeOf getType() {
        return type;
    }
}
