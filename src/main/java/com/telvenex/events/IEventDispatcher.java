/*
 * Defines how objects register named listeners, remove them and dispatch events to them.
 */
package com.telvenex.events;

public interface IEventDispatcher {
    // Defining methods
    void dispatchEvent(Event event);
    void addEventListener(String event, IEventHandler eventHandlerObj);
    void removeEventListener(String event);
    void removeAllListeners();
    Boolean hasEventListener(String event);
}
