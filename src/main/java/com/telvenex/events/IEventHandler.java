/*
 * Declares the single callback that receives each dispatched Event.
 */
package com.telvenex.events;

public interface IEventHandler {
    void callback(Event event);
}
