/*
 * Mutable holder for a timestamp, a response and an error text. The constructor and reset both set
 * these to 0 and empty strings.
 */
package org.torvevan.eBSR.utils;

public class SyncPackage {
    public long ts;
    public String response;
    public String error;

    public SyncPackage(){
        ts = 0;
        response = "";
        error = "";
    }

    public void reset(){
        ts = 0;
        response = "";
        error = "";
    }
}
