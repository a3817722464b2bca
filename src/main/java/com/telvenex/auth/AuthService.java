/*
 * Handles user sign-up and sign-in for the app. Registration and user creation go over HTTP, while
 * sign-in goes over the shared socket service. A socket "auth" listener, registered in the
 * constructor, turns each sign-in reply into an AUTH_SUCCESS or AUTH_ERROR event. After a
 * successful sign-in it saves the returned user JSON to a private file. checkAuthentication later
 * reads that file back and signs in again with the stored mobile. The Context passed to
 * getInstance(Context) backs every file operation, so that overload must run before the others are
 * used.
 */
package com.telvenex.auth;

import android.content.Context;
import android.util.Log;

import com.telvenex.events.Event;
import com.telvenex.events.EventDispatcher;
import com.telvenex.events.IEventHandler;
import com.telvenex.services.HTTPService;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketEvent;
import com.telvenex.sockets.SocketListeners;
import com.telvenex.sockets.SocketService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthService extends EventDispatcher {

    // Socket Service
    private SocketService socketService;
    private SocketListeners socketListeners;
    private SocketClient socketClient;


    // Events
    public static final String AUTH_SUCCESS = "auth_success",
            AUTH_ERROR = "auth_error",
            REGISTER_SUCCESS = "register_success",
            REGISTER_ERROR = "register_error";


    // Singleton
    private static AuthService ourInstance;

    /**
     * Supplies the app's private files directory for openFileOutput, openFileInput and
     * getFilesDir.
     */
    private Context context;

    // File operation
    private String MY_FILE_NAME = "auth.log";
    /**
     * Characters pulled per read call: a 250-character file takes reads of 100, 100 and 50, then
     * -1 ends the loop.
     */
    static final int READ_BLOCK_SIZE = 100;


    /**
     * The singletons are fetched before addListeners runs because the "auth" handler uses
     * socketListeners and socketClient.
     */
    public AuthService(Context context) {
        // Socket Service
        this.socketService = SocketService.getInstance();
        this.socketListeners = SocketListeners.getInstance();
        this.socketClient = SocketClient.getInstance();

        this.context = context;
        addListeners();
    }

    /**
     * Every call builds a fresh instance, which runs addListeners again, and replaces the stored
     * one.
     */
    public static AuthService getInstance(Context context) {
        ourInstance = new AuthService(context);
        return ourInstance;
    }

    /**
     * Returns the instance from the last getInstance(Context) call, or null if there has been
     * none.
     */
    public static AuthService getInstance() {
        return ourInstance;
    }


    // Adding listeners
    protected void addListeners() {
        // Handles every sign-in reply; the payload is expected as {"error": int, "result": {...}}.
        socketListeners.addEventListener("auth", new IEventHandler() {
            @Override
            public void callback(Event event) {
                SocketEvent socketEvent = (SocketEvent) event;
                JSONObject jsonObject = socketEvent.getData();

                Log.d("AUTH_RESP", jsonObject.toString());

                try {
                    // A missing or non-numeric "error" throws here and ends in the AUTH_ERROR
                    // branch below.
                    Integer error_code = jsonObject.getInt("error");
                    if (error_code == 0) {
                        JSONObject result = jsonObject.getJSONObject("result");

                        // Fails with JSONException when the result has no mobile, which counts as an auth error
                        result.getString("mobile");

                        read();

                        // Replaces auth.log with the whole result object, so checkAuthentication
                        // can later find "mobile" in it.
                        write(result.toString());

                        // The client is stored before AUTH_SUCCESS fires, so handlers of that
                        // event can already read it from SocketClient.
                        socketClient.setClient(result);
                        Event authSuccess = new Event(AUTH_SUCCESS);
                        dispatchEvent(authSuccess);


                    } else {
                        Event authError = new Event(AUTH_ERROR);
                        dispatchEvent(authError);
                    }

                } catch (JSONException e) {
                    Log.d("Auth JSONE", e.getMessage());
                    // Any missing key is reported the same way as a non-zero error code.
                    dispatchEvent(new Event(AUTH_ERROR));
                }

            }
        });
    }

    // Register a new User
    public void register(JSONObject params) {
        Log.d("register", "register calling");

        // Each call uses its own HTTPService, and its listener is attached before the post is
        // issued.
        final HTTPService httpService = new HTTPService();

        // Add an event listener for the event "service_response"
        httpService.addEventListener("service_response", new IEventHandler() {
            @Override
            public void callback(Event event) {
                // The response arrives as event params and is reparsed from its string form.
                String response = event.getParams().toString();
                Log.d("Register Response", response);

                String mobile = null;

                try {
                    JSONObject responseObj = new JSONObject(response);
                    JSONObject result = responseObj.getJSONObject("result");
                    mobile = result.getString("mobile");

                    // Success or failure of this sign-in arrives later through the "auth" socket
                    // listener, not here.
                    authenticate(mobile);

                } catch (JSONException e) {
                    Log.d("Register JSONE", e.getMessage());
                    // Parse failures raise AUTH_ERROR because registration is followed by sign-in,
                    // whose outcome callers listen for.
                    dispatchEvent(new Event(AUTH_ERROR));
                }

            }
        });

        // HTTP call
        httpService.post(SERVICE_CONSTANTS.REGISTER_PATH, params);

    }

    // Add a new User
    public void addUser(JSONObject params) {

        Log.d("addUser","add user called"+params.toString());
        // Posts to the same path as register, but only reports REGISTER_SUCCESS or REGISTER_ERROR
        // and never signs in.
        final HTTPService httpService = new HTTPService();

        // Add an event listener for the event "service_response"
        httpService.addEventListener("service_response", new IEventHandler() {
            @Override
            public void callback(Event event) {
                String response = event.getParams().toString();
                Log.d("Register Response", "response  :" + response);

                String mobile = null;

                try {
                    JSONObject responseObj = new JSONObject(response);
                    JSONObject result = responseObj.getJSONObject("result");
                    // A reply without result.mobile counts as a failed registration.
                    mobile = result.getString("mobile");
                    Log.d("Callback", " mobile num " + mobile);

                    Event registerSuccess = new Event(REGISTER_SUCCESS);
                    dispatchEvent(registerSuccess);

                } catch (JSONException e) {
                    Log.d("Register JSONE", e.getMessage());
                    Event registerError = new Event(REGISTER_ERROR);
                    dispatchEvent(registerError);
                }

            }
        });

        // HTTP call
        httpService.post(SERVICE_CONSTANTS.REGISTER_PATH, params);

    }




    // Authenticate the user
    public void authenticate(String mobile) {
        JSONObject sendData = new JSONObject();
        // The handshake payload from socketService gets "mobile" added and is sent as {"url":
        // AUTH_PATH, "data": payload}.
        JSONObject data = socketService.getDataWithHandshake();
        try {
            data.put("mobile", mobile);

            sendData.put("url", SERVICE_CONSTANTS.AUTH_PATH);
            sendData.put("data", data);

            socketService.post(sendData);

        } catch (JSONException e) {
            // On failure nothing is sent and no event is dispatched.
            Log.d("Signin JSONE", e.getMessage());
        }
    }

    public void checkAuthentication(){
        // read yields "" when the file is absent or unreadable; then no request is sent and no
        // event fires.
        String data = read();

        Log.d("checkAuthentication", data);
        if(!data.equals("")) {
            try {
                JSONObject dataJSON = new JSONObject(data);
                // The file holds the result saved after the last successful sign-in.
                String mobile = dataJSON.getString("mobile");
                authenticate(mobile);
            } catch (JSONException e) {
                Log.d("AUTH JSONE", e.getMessage());
            }
        }
    }


    // Saving the auth.log
    public void write(String string){
        try {
            // MODE_PRIVATE truncates any existing file, so each write replaces the previous
            // content.
            FileOutputStream fileout = context.openFileOutput(MY_FILE_NAME, Context.MODE_PRIVATE);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);
            outputWriter.write(string);
            outputWriter.close();
        } catch (Exception e) {
            // Errors are only printed, so the caller cannot tell whether the save succeeded.
            e.printStackTrace();
        }
    }


    // Read the auth.log
    public String read() {

        String s = "";
        Log.d("READ", context.getFilesDir().toString());
        // Same path that openFileInput uses; checking it first turns a missing file into "" rather
        // than an exception.
        File myFile = new File(context.getFilesDir() , MY_FILE_NAME);

        if(myFile.exists()) {
            try {
                // open the file for reading
                FileInputStream fileIn=context.openFileInput(MY_FILE_NAME);

                // Create a new Reader for reading
                InputStreamReader InputRead= new InputStreamReader(fileIn);

                // Create a buffer to read the characters into
                char[] inputBuffer= new char[READ_BLOCK_SIZE];

                // Read from the file into the buffer.
                // read returns the number of characters read
                int charRead;
                // read returns -1 at end of stream, which stops the loop.
                while ((charRead = InputRead.read(inputBuffer)) > 0)
                {
                    // char to string conversion and add to the data String
                    String readstring = String.copyValueOf(inputBuffer, 0, charRead);
                    s += readstring;
                }
                InputRead.close();
            } catch (Exception e) {
                // On an error, whatever was read before it is still returned.
                e.printStackTrace();
            }
        }

        return s;

    }


    public void isUserDonor() {
        socketClient.getClient();
    }
}
