package com.telvenex.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
* Keeps any number of handlers for each event type and calls them in the order they were added
* */
public class EventDispatcher implements IEventDispatcher
{
    private Map<String, List<IEventHandler>> listeners = new HashMap<String, List<IEventHandler>>();

    @Override
    public void addEventListener(String event, IEventHandler eventHandlerObj)
    {
        List<IEventHandler> handlers = listeners.get(event);
        if (handlers == null)
        {
            handlers = new ArrayList<IEventHandler>();
            listeners.put(event, handlers);
        }
        handlers.add(eventHandlerObj);
    }

    @Override
    public void removeEventListener(String event)
    {
        listeners.remove(event);
    }

    @Override
    public void removeAllListeners()
    {
        listeners.clear();
    }

    @Override
    public Boolean hasEventListener(String event)
    {
        return listeners.containsKey(event);
    }

    @Override
    public void dispatchEvent(Event event)
    {
        List<IEventHandler> handlers = listeners.get(event.getType());
        if (handlers != null)
        {
            // A copy, so a handler may add or remove listeners while this runs
            for (IEventHandler handler : new ArrayList<IEventHandler>(handlers))
            {
                handler.callback(event);
            }
        }
    }
}
