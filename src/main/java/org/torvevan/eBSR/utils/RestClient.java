package org.torvevan.eBSR.utils;

/**
 * Only the type of an unused field of Synchronization.
 */
public class RestClient {
}
