/*
 * Owns the app's single socket.io connection and turns its events into app-level work. The
 * constructor opens the socket to HOST_PATH, initialises the notifier and history writer
 * singletons, connects, and then calls registerListeners. registerListeners wires SocketListeners
 * handlers: on connect it subscribes and re-checks authentication, on request it files the message
 * in the history and re-dispatches pending ones from this dispatcher, and on profile it re-checks
 * authentication. Outgoing messages go through post and get, which emit on a background AsyncTask.
 */
package com.telvenex.sockets;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.telvenex.auth.AuthService;
import com.telvenex.events.Event;
import com.telvenex.events.EventDispatcher;
import com.telvenex.events.IEventHandler;
import com.telvenex.manusham.service.HistoryFileWriterService;
import com.telvenex.manusham.service.NotifierService;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.utils.UtilityScripts;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends EventDispatcher
{
    protected Context context;
    protected SocketListeners socketListeners;

    private Socket mSocket;

    /**
     * Only used by getDataWithHandshake, which sends the result of UtilityScripts.MD5 on it rather
     * than the value itself.
     */
    private final String HANDSHAKE = "HANDSHAKE_SECRET_PLACEHOLDER";

    private static SocketService ourInstance;
    private HistoryFileWriterService historyFileWriterService;

    /**
     * Tracks whether connect or disconnect was called last, not whether the socket actually
     * reached the server; connect and disconnect use it to skip repeat calls.
     */
    private Boolean isConnected = false;

    /**
     * Creates the instance on the first call only, and later calls ignore their context; the
     * no-argument overload returns null until this has run.
     */
    public static SocketService getInstance(Context context)
    {
        if (ourInstance == null)
            ourInstance = new SocketService(context);
        return ourInstance;
    }

    public static SocketService getInstance()
    {
        return ourInstance;
    }

    public SocketService(Context context)
    {
        {
            try {
                // An invalid host URI surfaces as an unchecked RuntimeException, so construction
                // fails instead of leaving mSocket null.
                mSocket = IO.socket(SERVICE_CONSTANTS.HOST_PATH + "?cookie=test");
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        this.context = context;

        NotifierService.getInstance(context);
        historyFileWriterService = HistoryFileWriterService.getInstance(context);

        mSocket.connect();
        isConnected = true;
        registerListeners();
    }

    protected void registerListeners()
    {
        Log.d("SocketListeners", "adding listeners");
        // Each call builds a fresh SocketListeners, so the hasEventListener checks below look at
        // that new instance.
        socketListeners = SocketListeners.getInstance(context, mSocket);
        socketListeners.addListeners();

        if (!socketListeners.hasEventListener(SocketEvent.CONNECT))
        {
            socketListeners.addEventListener(SocketEvent.CONNECT, new IEventHandler() {
                @Override
                public void callback(Event event)
                {
                    // Whenever connected the subscription to the socket should take place
                    subscribe();

                    AuthService authService = AuthService.getInstance();
                    authService.checkAuthentication();
                }
            });
        }

        if (!socketListeners.hasEventListener(SocketEvent.REQUEST))
        {
            // Stores incoming requests in the history files and re-dispatches pending ones
            socketListeners.addEventListener(SocketEvent.REQUEST, new IEventHandler() {
                @Override
                public void callback(Event event)
                {
                    SocketEvent sockEve = (SocketEvent) event;
                    JSONObject jsonObject = sockEve.getData();

                    try
                    {
                        // getInt throws JSONException when error is missing or not numeric, which
                        // lands in the catch below; only 0 is handled, and any other code is
                        // dropped without logging.
                        Integer error_code = jsonObject.getInt("error");

                        if (error_code == 0)
                        {
                            JSONObject result = jsonObject.getJSONObject("result");
                            // The value is discarded, but a result without message throws here,
                            // and nothing is filed.
                            result.getString("message");

                            SocketClient socketClient = SocketClient.getInstance();
                            // Requests arriving before setClient has stored a user are ignored.
                            if (socketClient.getClient() != null)
                            {
                                String receivedFromId;

                                // Where the sender id sits depends on the viewer's role: donors
                                // read result.from_donor.id, and other users read
                                // result.from_user.
                                if (socketClient.getClient().isDonor())
                                    receivedFromId = result.getJSONObject("from_donor").getString("id");
                                else
                                    receivedFromId = result.getString("from_user");

                                // Example: client id 42 and from_user 42 mean the user's own
                                // request echoed back, so it goes to the send file and is not
                                // re-dispatched.
                                if (receivedFromId.equals(socketClient.getClient().id))
                                {
                                    // Since the request description is from the same user add into send file
                                    historyFileWriterService.pushMessageInSendFile(result);
                                }
                                else
                                {
                                    // jsonObject contains the message sent by the donor
                                    historyFileWriterService.pushMessageInReceivedFile(result);

                                    // A missing status throws JSONException after the message has
                                    // already been written to the received file.
                                    if (result.getString("status").equals("pending"))
                                    {
                                        // dispatchEvent a global event indicating data should be pushed into current activity
                                        dispatchEvent(new SocketEvent(SocketEvent.REQUEST, result));
                                    }
                                }
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.d("Revision JSONE", e.getMessage());
                    }

                }
            });
        }

        if (!socketListeners.hasEventListener(SocketEvent.PROFILE))
        {
            // Re-checks authentication whenever a profile event arrives
            socketListeners.addEventListener(SocketEvent.PROFILE, new IEventHandler() {
                @Override
                public void callback(Event event)
                {
                    SocketEvent sockEve = (SocketEvent) event;
                    JSONObject jsonObject = sockEve.getData();

                    Log.d("Profile", "" + jsonObject);

                    AuthService authService = AuthService.getInstance();
                    authService.checkAuthentication();
                }
            });
        }
    }

    public void disconnect()
    {
        if (isConnected)
        {
            mSocket.disconnect();
            isConnected = false;
        }
    }

    public void connect()
    {
        if (!isConnected)
        {
            mSocket.connect();
            isConnected = true;
        }
    }

    /**
     * Returns an object with a single handshake key, or null when put throws.
     */
    public JSONObject getDataWithHandshake()
    {
        JSONObject returnJSON = new JSONObject();
        try
        {
            returnJSON.put("handshake", UtilityScripts.MD5(HANDSHAKE));
        }
        catch (JSONException e)
        {
            Log.d("getDataWithHash JSONE", e.getMessage());
            returnJSON = null;
        }

        return returnJSON;
    }

    public void subscribe()
    {
        JSONObject sendObj = new JSONObject();
        JSONObject sendData = getDataWithHandshake();

        try
        {
            // The payload names its target route in url and carries the handshake under data, and
            // it is emitted under the socket event name post.
            sendObj.put("url", SERVICE_CONSTANTS.SUBSCRIBE_SOCKET_PATH);
            sendObj.put("data", sendData);

            post(sendObj);
        }
        catch (JSONException e)
        {
            Log.d("subscribe", e.getMessage());
        }
    }

    /**
     * Each call creates a new AsyncTask because an AsyncTask instance can be executed only once;
     * the string passed to execute becomes the emitted event name.
     */
    public void post(JSONObject data)
    {
        SocketAsyncTask socketAsyncTask = new SocketAsyncTask(data);
        socketAsyncTask.execute("post");
    }

    public void get(JSONObject data)
    {
        SocketAsyncTask socketAsyncTask = new SocketAsyncTask(data);
        socketAsyncTask.execute("get");
    }

    private class SocketAsyncTask extends AsyncTask<String, String, String>
    {
        protected JSONObject sendData;

        public SocketAsyncTask(JSONObject data)
        {
            sendData = data;
        }

        @Override
        protected String doInBackground(String... arguments)
        {
            // Example: post(obj) gives arguments[0] = post, so mSocket.emit sends obj under the
            // event post; the returned null is not used.
            String type = arguments[0];
            Log.d("Socket Emit type", type);

            mSocket.emit(type, sendData);

            return null;
        }
    }
}
