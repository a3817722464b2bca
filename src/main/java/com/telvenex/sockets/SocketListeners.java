/*
 * Turns raw socket.io callbacks into SocketEvent objects dispatched through EventDispatcher on the
 * UI thread. Each listener field casts the stored Context to Activity and posts a Runnable with
 * runOnUiThread. That Runnable either only logs or wraps args[0] as a JSONObject in a SocketEvent
 * of the matching type. addListeners binds the fields to the socket and must run before any
 * callback can fire, and handlers added with addEventListener then receive the events.
 */
package com.telvenex.sockets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.telvenex.events.EventDispatcher;

import org.json.JSONObject;

public class SocketListeners extends EventDispatcher
{
    private Context context;

    /**
     * Replaced by every call to the two-argument getInstance; the no-argument getInstance returns
     * the latest instance, or null before the first call.
     */
    private static SocketListeners ourInstance;
    private Socket mSocket;

    /**
     * Always builds a new instance, so handlers registered on an earlier instance stay on that one
     * and are not carried over.
     */
    public static SocketListeners getInstance(Context context, Socket socket)
    {
        ourInstance = new SocketListeners(context, socket);
        return ourInstance;
    }

    public static SocketListeners getInstance()
    {
        return ourInstance;
    }

    public SocketListeners(Context context, Socket socket)
    {
        this.context = context;
        mSocket = socket;
    }

    /**
     * Public so the socket can hold it. Socket callbacks may arrive on another thread, so dispatch
     * hops to the UI thread; a Context that is not an Activity makes the cast throw.
     */
    public Emitter.Listener onConnect = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("Emitter.Listener", "connected");

                    SocketEvent socketEvent = new SocketEvent(SocketEvent.CONNECT);
                    dispatchEvent(socketEvent);
                }
            });
        }
    };

    public Emitter.Listener onAuthenticate = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Assumes the server sends at least one argument and that the first is a
                    // JSONObject; otherwise the index or the cast throws inside the Runnable.
                    JSONObject data = (JSONObject) args[0];
                    Log.d("onAuthenticate", data.toString());

                    SocketEvent socketEvent = new SocketEvent(SocketEvent.AUTH, data);
                    dispatchEvent(socketEvent);
                }
            });
        }
    };

    /**
     * Only logs, and no SocketEvent is dispatched, so DISCONNECT handlers receive nothing from
     * here.
     */
    public Emitter.Listener onDisconnect = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("Emitter.Listener", "disconnected");
                }
            });
        }
    };

    public Emitter.Listener onRequest = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject data = (JSONObject) args[0];
                    Log.d("onRequest", data.toString());

                    SocketEvent socketEvent = new SocketEvent(SocketEvent.REQUEST, data);
                    dispatchEvent(socketEvent);
                }
            });
        }
    };

    public Emitter.Listener onRevision = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject data = (JSONObject) args[0];
                    Log.d("onRevision", data.toString());

                    SocketEvent socketEvent = new SocketEvent(SocketEvent.REVISION, data);
                    dispatchEvent(socketEvent);
                }
            });
        }
    };

    /**
     * Follows the same pattern as onRevision but dispatches with type PROFILE.
     */
    public Emitter.Listener onProfile = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject data = (JSONObject) args[0];
                    Log.d("onRevision", data.toString());

                    SocketEvent socketEvent = new SocketEvent(SocketEvent.PROFILE, data);
                    dispatchEvent(socketEvent);
                }
            });
        }
    };

    /**
     * Connection events are bound by socket.io's own names and the rest by the SocketEvent
     * constants, so the string values of AUTH, REQUEST, REVISION and PROFILE must match the event
     * names the server emits.
     */
    public void addListeners()
    {
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on(SocketEvent.AUTH, onAuthenticate);
        mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        mSocket.on(SocketEvent.REQUEST, onRequest);
        mSocket.on(SocketEvent.REVISION, onRevision);
        mSocket.on(SocketEvent.PROFILE, onProfile);
    }

}
