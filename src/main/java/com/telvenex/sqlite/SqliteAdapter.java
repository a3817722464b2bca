/*
 * Provides the app's single SQLite helper, which installs the database file bundled in the assets
 * and can rebuild tables from a server schema. The constructor copies the asset file when none
 * exists, then opens it. If the stored version is older, onUpgrade sets a flag, and the
 * constructor closes, deletes and recopies the file. initialize fetches a JSON schema over HTTP
 * and passes it to createTables, which builds each table and inserts its seed rows through
 * SqliteDAO. A network error opens a dialog, and closing that dialog starts the fetch again.
 */
package com.telvenex.sqlite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.telvenex.events.Event;
import com.telvenex.events.IEventHandler;
import com.telvenex.manusham.R;
import com.telvenex.manusham.activities.SplashActivity;
import com.telvenex.services.HTTPService;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.sqlite.dao.ISqliteDAO;
import com.telvenex.sqlite.dao.SqliteDAO;
import com.telvenex.utils.UtilityScripts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* SQLiteDatabase

|INTEGER |
|TINYINT |
|SMALLINT|
|MEDIUMINT (non-standard)|
|BIGINT|
|UNSIGNED BIG INT|
|INT2|
|INT8|
----------------------------

|CHARACTER(20)|
|VARCHAR(255)|
|VARYING CHARACTER(255)|
|NCHAR(55)|
|NATIVE CHARACTER(70)|
|NVARCHAR(100)|
|TEXT|
|CLOB|

----------------------------
|BLOB no datatype specified|
----------------------------

|REAL|
|DOUBLE|
|DOUBLE PRECISION|
|FLOAT|
----------------------------
|NUMERIC|
|DECIMAL(10,5)|
|BOOLEAN|
|DATE|
|DATETIME|

*/


public class SqliteAdapter extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "manusham_v5.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; a file with a lower
     * stored version sends the constructor down the replace-from-assets path.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * The open handle that createTables passes to the table builder; reassigned after each reopen.
     */
    private SQLiteDatabase database;

    private HTTPService httpService;
    private Context context;
    /**
     * At most one error dialog is kept; openNetworkErrorDialog dismisses the old one before it
     * builds a new one.
     */
    private Dialog dialog = null;
    /**
     * Lazily created singleton; later getInstance calls return it and ignore any new context.
     */
    private static SqliteAdapter ourInstance = null;
    /**
     * Set only by onUpgrade during getWritableDatabase and read right after that call in the
     * constructor.
     */
    private Boolean upgraded = false;

    /**
     * The context must be a SplashActivity, because copyDatabase casts it and calls initComplete
     * on it.
     */
    public SqliteAdapter(Context parContext) {
        super(parContext, DATABASE_NAME, null, DATABASE_VERSION);
        context = parContext;
        Boolean dbExists = UtilityScripts.doesDBExists(parContext, DATABASE_NAME);
        Log.d("SqliteAdapter", "dbExists = " + dbExists);
        // The copy must come before getWritableDatabase, or the helper would create an empty file
        // and call onCreate instead of opening the bundled one.
        if(!dbExists){
            this.copyDatabase();
        }
        // This call may run onCreate or onUpgrade synchronously, so the upgraded flag is final
        // once it returns.
        database = this.getWritableDatabase();
        if(upgraded){
            // Replace the database with the bundled copy from the assets once it is closed
            this.close();
            context.deleteDatabase(SqliteAdapter.DATABASE_NAME);
            this.copyDatabase();
            database = this.getWritableDatabase();
        }
        Log.d("SqliteAdapter", "version : " + database.getVersion());
    }

    /**
     * The first caller's context is kept for the lifetime of the process, since the constructor
     * stores it in the instance.
     */
    public static SqliteAdapter getInstance(Context parContext) {
        if(ourInstance == null){
            ourInstance = new SqliteAdapter(parContext);
        }
        return ourInstance;
    }

    /**
     * For callers that run after initialisation; throws IllegalArgumentException if no
     * context-taking call has created the instance yet.
     */
    public static SqliteAdapter getInstance() {
        if(ourInstance == null){
            throw new IllegalArgumentException("Parameter context missing");
        }
        return ourInstance;
    }

    /**
     * Copies the whole assets "databases" folder into the app data directory, so its files land
     * under dataDir/databases/. initComplete is signalled only when the listing succeeds.
     */
    private void copyDatabase(){
        SplashActivity appCompatActivity = (SplashActivity)context ;
        Log.d("SqliteAdapter", appCompatActivity.getAssets().toString());
        Boolean revealProcess = this.copyFileOrDir("databases", context.getApplicationInfo().dataDir, appCompatActivity.getAssets());
        Log.d("SqliteAdapter", revealProcess.toString());
        if(revealProcess){
            appCompatActivity.initComplete();
        }
    }

    /**
     * Creates no tables here; tables come either from the bundled file or from createTables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("SqliteAdapter", "in create SQLiteDatabase1");
        database = db;
    }

    /**
     * getWritableDatabase calls this when the file's stored version is below DATABASE_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The open file can't be replaced here: the constructor does it once the helper is done
        upgraded = true;
    }

    // Recursively copies an asset file or directory below dest; false only on an I/O error while listing
    public synchronized Boolean copyFileOrDir(String path, String dest, AssetManager assetManager) {
        Boolean copied = true;
        try {
            String assets[] = assetManager.list(path);
            // A path that lists no children is treated as a file. For example, "databases" holding
            // x.db creates dataDir/databases, then the recursive call on "databases/x.db" lists
            // nothing and copies it. An empty asset folder takes the same branch, and copyFile
            // then only logs the failed open.
            if (assets.length == 0) {
                this.copyFile(path, dest, assetManager);
            } else {
                // Recursive calls keep the same dest and extend path, so the asset tree is
                // mirrored under dest.
                String fullPath = dest + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                for (int i = 0; i < assets.length; ++i) {
                    this.copyFileOrDir(path + "/" + assets[i], dest, assetManager);
                }
            }
        } catch (IOException ex) {
            Log.e("ERROR","I/O Exception", ex);
            copied = false;
        }
        return copied;
    }

    /**
     * Writes dest/filename, which needs the parent folder that copyFileOrDir creates first. Errors
     * are only logged and not returned, so a partly written file can remain.
     */
    public synchronized void  copyFile(String filename, String dest, AssetManager assetManager) {
        InputStream in  = null;
        OutputStream out = null;
        try {
            in  = assetManager.open(filename);
            String newFileName = dest + "/" + filename;
            out = new FileOutputStream(newFileName);

            // Streams in 1 KB chunks; read returns -1 at end of stream, and only the bytes
            // actually read are written each pass.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }  catch (Exception e) {
            e.printStackTrace();
            Log.e("ERROR",e.getMessage());
        } finally {
            // Both streams are closed here, whether or not the copy succeeded.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("ERROR", "" + e.getMessage());
            }
        }
    }

    /**
     * Each call creates a new HTTPService with fresh listeners, so a retry does not stack handlers
     * on an earlier service.
     */
    public void initialize() {
        if(this.database == null){
            this.database = this.getWritableDatabase();
        }
        HTTPService httpService = new HTTPService();
        // The response is parsed as a JSON array of table definitions. initComplete is called even
        // when parsing fails, so startup goes on with whatever tables exist.
        httpService.addEventListener("service_response", new IEventHandler() {
            @Override
            public void callback(Event event) {
                String response = event.getParams().toString();
                Log.d("SqliteAdapter", "service_response"+response);
                try {
                    Log.d("SqliteAdapter", "service_response"+response);
                    JSONArray schema = new JSONArray(response);
                    createTables(schema);
                }catch (JSONException e){
                    Log.d("initialize JSONERROR", e.getMessage());
                }
                SplashActivity appCompatActivity = (SplashActivity)context ;
                appCompatActivity.initComplete();
            }
        });

        // No initComplete on error; startup waits until the dialog is closed and a later fetch
        // succeeds.
        httpService.addEventListener("service_error", new IEventHandler() {
            @Override
            public void callback(Event event) {
                openNetworkErrorDialog();
            }
        });

        httpService.get(SERVICE_CONSTANTS.SCHEMA_PATH);
    }

    /**
     * Does nothing without a context. Dismissing an earlier dialog also runs that dialog's dismiss
     * listener, which calls initialize.
     */
    private void openNetworkErrorDialog(){
        if (context != null) {
            if(dialog != null){
                dialog.dismiss();
            }
            dialog = new Dialog(context);
            dialog.setTitle("Network Error");
            dialog.setContentView(R.layout.network_error_layout);
            addTryAgainListener();
            dialog.setCanceledOnTouchOutside(false);
            // Any dismissal, including the Try again button, triggers a new schema fetch.
            dialog.setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    initialize();
                }
            });
            dialog.show();
        }
    }

    /**
     * Requires the dialog's content view to be set first, because the button is looked up inside
     * it.
     */
    protected void addTryAgainListener(){
        Button button = (Button)dialog.findViewById(R.id.trybutton);
        button.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Log.d("addTryAgainListener","i am clicked");
                // Retrying works through the dismiss listener set in openNetworkErrorDialog, not
                // directly here.
                dialog.dismiss();
            }
        });
    }

    /**
     * Expects entries shaped like {"tableName":"t","fields":{"col":{...}},"data":[{"col":1}]}. One
     * shared builder is given the table name, then each field, and is then executed. A JSON error
     * skips only the rest of that entry; if "data" is missing, the table has already been created.
     */
    protected void createTables(JSONArray schema){
        Log.d("SqliteAdapter", "createTables()");
        CreateTable createTable = CreateTable.getInstance();
        Log.d("SqliteAdapter", schema.toString());
        for (int i = 0; i < schema.length(); i++) {
            try {
                JSONObject table = schema.getJSONObject(i);
                String tableName = table.getString("tableName");
                createTable.table(tableName);
                JSONObject fields = table.getJSONObject("fields");
                Iterator<String> fieldkeys = fields.keys();
                Integer counter = 0;

                //Field
                while (fieldkeys.hasNext()) {
                    String fieldName = fieldkeys.next();
                    Log.d("SqliteAdapter", "Counter " + counter.toString());
                    JSONObject field = fields.getJSONObject(fieldName);
                    createTable.field(fieldName, field);
                    counter++;
                }

                //Table
                createTable.execute(this.database);

                //Data to be inserted
                JSONArray insertData = table.getJSONArray("data");
                // Seed rows are inserted only when the array is non-empty.
                Integer len = insertData.length();
                Log.d("SqliteAdapter ", "insertData"+len.toString());
                if(len > 0){
                    this.insertDataToTable(tableName, insertData);
                }
            }catch (JSONException e){
                Log.d("SqliteAdapter", "JSONException :: "+e.getMessage());
            }
        }
    }

    /**
     * One DAO bound to the table serves all rows. Column names come from each row's keys, so rows
     * may list different columns, and a bad row is logged and skipped.
     */
    protected void insertDataToTable(String table, JSONArray data){
        Log.d("insertDataToTable", "insertDataToTable");
        ISqliteDAO sqliteDAO = new SqliteDAO();
        sqliteDAO.table(table);
        int len = data.length();
        for (int i = 0; i < len; i++) {
            List<String> columnList = new ArrayList<String>();
            List<Object> valueList = new ArrayList<Object>();
            String[] columns = new String[0];
            Object[] values = new Object[0];
            try {
                JSONObject dataJSONObject = data.getJSONObject(i);
                Iterator<String> fieldkeys = dataJSONObject.keys();
                Integer counter = 0;

                //Field
                while (fieldkeys.hasNext()) {
                    String fieldName = fieldkeys.next();
                    columnList.add(fieldName);
                    // The arrays are rebuilt after each key, so columns and values stay the same
                    // length and in step. For {"id":1,"name":"x"}, columns ends as [id, name] and
                    // values as [1, "x"].
                    columns = new String[columnList.size()];
                    columnList.toArray(columns);
                    Object value = dataJSONObject.get(fieldName);
                    valueList.add(value);
                    values = new Object[valueList.size()];
                    valueList.toArray(values);
                    counter++;
                }
                sqliteDAO.fields(columns);
                sqliteDAO.insert(values);
            }catch (JSONException e){
                Log.d("insertDataToTableEx",e.getMessage());
            }

        }

    }
}
