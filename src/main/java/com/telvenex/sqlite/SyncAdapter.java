/*
 * Keeps the local database in step with server revisions over a socket, and signals completion to
 * listeners with a "sync" event. sync posts the latest local revision number and, when online,
 * starts a two-second timer that dispatches "sync" if no reply comes. A "revision" socket message
 * cancels that timer, applies each create, update or delete row change through SqliteDAO, records
 * each revision id and dispatches "sync". The class is a singleton and registers its socket
 * listener once, in the constructor.
 */
package com.telvenex.sqlite;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.telvenex.auth.AuthService;
import com.telvenex.events.Event;
import com.telvenex.events.EventDispatcher;
import com.telvenex.events.IEventHandler;
import com.telvenex.manusham.db.dao.Revision;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.sockets.SocketEvent;
import com.telvenex.sockets.SocketListeners;
import com.telvenex.sockets.SocketService;
import com.telvenex.sqlite.dao.ISqliteDAO;
import com.telvenex.sqlite.dao.SqliteDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdapter extends EventDispatcher {

    private SocketService socketService;
    protected AuthService authService;
    protected SocketListeners socketListeners;
    private static SyncAdapter ourInstance = null;
    private Context context;
    /**
     * Event name dispatched once a sync attempt ends, whether it succeeded, failed or timed out.
     */
    static public final String SYNC = "sync";
    /**
     * Fetched once when the adapter is built; sync reads the latest revision number from it.
     */
    private Revision revision = Revision.getInstance();
    /**
     * Fallback timer; only one is kept, because startTimer cancels the previous one first.
     */
    private CountDownTimer cdt;

    /**
     * Subscribes to the socket before adding the revision listener. The listener is added only
     * here, so it is registered once per singleton.
     */
    private SyncAdapter(Context parContext){
        context = parContext;
        socketService = SocketService.getInstance(parContext);
        authService = AuthService.getInstance(parContext);
        socketListeners = SocketListeners.getInstance();
        socketService.subscribe();
        this.addSyncEventListeners();
    }

    /**
     * The context is used only when the instance is first created.
     */
    public static SyncAdapter getInstance(Context parContext) {
        if(ourInstance == null){
            ourInstance = new SyncAdapter(parContext);
        }
        return ourInstance;
    }

    /**
     * Throws IllegalArgumentException until getInstance(Context) has run once.
     */
    public static SyncAdapter getInstance() {
        if(ourInstance == null){
            throw new IllegalArgumentException("Parameter context missing");
        }
        return ourInstance;
    }

    /**
     * Stopping the timer first keeps the timeout from firing a second "sync" after the reply. The
     * success, empty-result, error-code and JSON-error paths each dispatch "sync" once.
     */
    private void addSyncEventListeners(){
        socketListeners.addEventListener("revision", new IEventHandler() {
            @Override
            public void callback(Event event) {
                stopTimer();
                SocketEvent socketEvent = (SocketEvent)event;
                JSONObject jsonObject = socketEvent.getData();
                try {
                    Integer error_code = jsonObject.getInt("error");
                    // Changes are applied only when the error code is 0 and the result holds
                    // entries.
                    if(error_code == 0){
                        JSONArray result = jsonObject.getJSONArray("result");
                        if(result.length() > 0){
                            Log.d("addSyncEventListeners", result.toString());
                            setUpRevisions(result);
                            dispatchEvent(new Event(SyncAdapter.SYNC));
                        }else{
                            dispatchEvent(new Event(SyncAdapter.SYNC));
                        }
                    }else{
                        dispatchEvent(new Event(SyncAdapter.SYNC));
                    }
                }catch (JSONException e){
                    Log.d("Revision JSONE", e.getMessage());
                    dispatchEvent(new Event(SyncAdapter.SYNC));
                }

            }
        });
    }

    private void stopTimer(){
        if(cdt != null){
            cdt.cancel();
        }
    }

    /**
     * Fires onFinish 2000 ms after start. The 1000 ms ticks only log, and onFinish dispatches
     * "sync" as the timeout fallback.
     */
    private void startTimer(){
        stopTimer();
        cdt = new CountDownTimer(2000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d("CountDownTimer", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Log.d("CountDownTimer", "done!");
                dispatchEvent(new Event(SyncAdapter.SYNC));
            }
        }.start();
    }

    /**
     * When offline, the post is still attempted but "sync" is dispatched at once instead of
     * waiting on the timer.
     */
    public void sync(Boolean isNetworkAvailable){
        Log.d("sync", "sync called");
        try{
            Integer latestRevision = revision.getLatest();
            Log.d("latestRevision", ""+latestRevision);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", SERVICE_CONSTANTS.SYNC_PATH);
                // The revision number is attached only when handshake data exists; otherwise
                // "data" is put as null.
                JSONObject jsonData = socketService.getDataWithHandshake();
                if(jsonData != null){
                    jsonData.put("revision", latestRevision);
                }
                jsonObject.put("data", jsonData);
                Log.d("sync", "POST sync");
                socketService.post(jsonObject);
                if(isNetworkAvailable){
                    startTimer();
                }else{
                    dispatchEvent(new Event(SyncAdapter.SYNC));
                }
            }catch (JSONException e){
                Log.d("sync JSONE", e.getMessage());
            }

        }catch (Exception e){
            // Any other failure, such as reading the revision, falls back to rebuilding tables
            // from the server schema, which requires SqliteAdapter to be created already.
            Log.d("DB Error", "" + e.getMessage());
            SqliteAdapter.getInstance().initialize();
        }

    }

    /**
     * Each entry needs tableName, crud and data. An unknown crud value changes nothing, but its id
     * is still stored in the revision table. A JSON error skips the entry before its id is
     * recorded, so that revision is not stored.
     */
    private void setUpRevisions(JSONArray revisions){
        for(int i = 0; i < revisions.length(); i++){
            try {
                JSONObject revisionObj = (JSONObject)revisions.get(i);
                String tableName = revisionObj.getString("tableName");
                String crud = revisionObj.getString("crud");
                JSONObject data = revisionObj.getJSONObject("data");
                Log.d("Delete", tableName + ">>" + data);
                switch (crud){
                    case "create":
                        this.create(tableName, data);
                        break;
                    case "update":
                        Log.d("UpdateData", tableName + ">>" + data);
                        this.update(tableName, data);
                        break;
                    case "delete":
                        Log.d("Delete", tableName + ">>" + data);
                        this.deleteRow(tableName, data);
                        break;
                }
                // Storing the id after applying the change is what later makes revision.getLatest
                // move forward.
                this.create("revision", new JSONObject().put("id", revisionObj.getInt("id")));
            }catch (JSONException e){
                Log.d("setUpRevisions", e.getMessage());
            }

        }
    }

    /**
     * Inserts one row whose columns are the JSON keys, built the same way as the schema seed rows.
     */
    private void create(String tableName, JSONObject data){
        ISqliteDAO sqliteDAO = new SqliteDAO();
        sqliteDAO.table(tableName);
        List<String> columnList = new ArrayList<String>();
        List<Object> valueList = new ArrayList<Object>();
        String[] columns = new String[0];
        Object[] values = new Object[0];
        try {
            Iterator<String> fieldkeys = data.keys();
            Integer counter = 0;

            //Field
            while (fieldkeys.hasNext()) {
                String fieldName = fieldkeys.next();
                columnList.add(fieldName);
                // Rebuilt on each key so that columns and values stay equal in length.
                columns = new String[columnList.size()];
                columnList.toArray(columns);
                Object value = data.get(fieldName);
                valueList.add(value);
                values = new Object[valueList.size()];
                valueList.toArray(values);
                counter++;
            }
            sqliteDAO.fields(columns);
            sqliteDAO.insert(values);
        }catch (JSONException e){
            Log.d("create JSONE", e.getMessage());
        }
    }

    /**
     * Sets every field except id, matched by id. For {"id":"a'b","n":2}, it sets n=2 where
     * id='a''b'; an object holding only id gives empty column and value arrays.
     */
    private void update(String tableName, JSONObject data){
        ISqliteDAO sqliteDAO = new SqliteDAO();
        sqliteDAO.table(tableName);
        List<String> columnList = new ArrayList<String>();
        List<Object> valueList = new ArrayList<Object>();
        String[] columns = new String[0];
        Object[] values = new Object[0];
        try {
            Iterator<String> fieldkeys = data.keys();
            Integer counter = 0;
            //Field
            while (fieldkeys.hasNext()) {
                String fieldName = fieldkeys.next();
                // id is left out of the SET columns because it is used only in the WHERE clause.
                if(!fieldName.equals("id")){
                    columnList.add(fieldName);
                    columns = new String[columnList.size()];
                    columnList.toArray(columns);
                    Object value = data.get(fieldName);
                    valueList.add(value);
                    values = new Object[valueList.size()];
                    valueList.toArray(values);
                }
                counter++;
            }
            try {
                Log.d("UpdateData", columns.length + " -- " + values.length);
                // Escape quotes so the id stays a single SQL string literal
                Log.d("UpdateData",sqliteDAO.update(columns, values).where("id='"+data.getString("id").replace("'", "''")+"'").execute().json().toString());
            }catch (Exception e){
                Log.d("UpdateData", "" + e.getMessage());
            }
        }catch (JSONException e){
            Log.d("UpdateData JSONE", e.getMessage());
        }
    }

    /**
     * A missing id is logged as a JSON error, and no delete is attempted.
     */
    private void deleteRow(String tableName, JSONObject data){
        ISqliteDAO sqliteDAO = new SqliteDAO();
        sqliteDAO.table(tableName);
        try{
            String id = data.getString("id");
            try {
                // Delegates the match on column id to the DAO; the log line that follows only
                // describes the delete as SQL text.
                sqliteDAO.deleteRow("id", id);
                Log.d("Delete", "DELETE FROM " + tableName + " WHERE id = '" + id + "'");
            }catch (Exception e){
                Log.d("Delete", "" + e.getMessage());
            }
        }catch (JSONException e){
            Log.d("Delete JSONE", e.getMessage());
        }
    }
}
