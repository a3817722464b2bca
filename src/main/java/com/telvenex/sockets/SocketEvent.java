/*
 * Carries an event type string and an optional JSON payload; several of the type constants double
 * as socket.io event names when listeners are bound.
 */
package com.telvenex.sockets;

import com.telvenex.events.Event;

import org.json.JSONObject;

public class SocketEvent extends Event
{
    public static final String CONNECT    = "connect";
    public static final String DISCONNECT = "disconnect";
    public static final String REQUEST    = "request";
    public static final String REVISION   = "revision";
    public static final String AUTH       = "auth";
    public static final String PROFILE    = "profile";

    private JSONObject jsonObject;

    /**
     * Leaves the payload null, so getData returns null for events built this way, such as CONNECT.
     */
    public SocketEvent(String type) {
        super(type);
    }

    public SocketEvent(String type, JSONObject data)
    {
        super(type);
        this.jsonObject = data;
    }

    public JSONObject getData()
    {
        return this.jsonObject;
    }
}
