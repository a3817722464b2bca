/*
 * Fragment base that makes any fragment an IEventDispatcher by passing listener adds, removals,
 * checks and dispatches to an EventDispatcher held by each fragment instance, so listeners set on
 * one fragment do not reach another.
 */
package com.telvenex.manusham;

import android.support.v4.app.Fragment;

import com.telvenex.events.Event;
import com.telvenex.events.EventDispatcher;
import com.telvenex.events.IEventDispatcher;
import com.telvenex.events.IEventHandler;

public class BaseFragment extends Fragment implements IEventDispatcher {

    protected EventDispatcher eventDispatcher = new EventDispatcher();

    /**
     * Each method is a one-line delegate; listeners live as long as this fragment's dispatcher.
     */
    @Override
    public void addEventListener(String type, IEventHandler handler) {
        eventDispatcher.addEventListener(type,handler);
    }
    @Override
    public void removeEventListener(String type) {
        eventDispatcher.removeEventListener(type);
    }
    @Override
    public void dispatchEvent(Event event) {
        eventDispatcher.dispatchEvent(event);
    }
    @Override
    public Boolean hasEventListener(String type) {
        return eventDispatcher.hasEventListener(type);
    }
    @Override
    public void removeAllListeners() {
        eventDispatcher.removeAllListeners();
    }
}
