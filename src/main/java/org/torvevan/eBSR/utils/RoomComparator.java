/*
 * Sorts rooms in ascending order of their order value by subtracting r2's value from r1's.
 */
package org.torvevan.eBSR.utils;

import java.util.Comparator;

import org.torvevan.eBSR.containers.Room;

public class RoomComparator implements Comparator<Room> {

    @Override
    public int compare(Room r1, Room r2) {
        return r1.getOrder() - r2.getOrder();
    }
}
