/*
 * Singleton DAO for the revision table; getLatest reads the row that findLast returns and reports
 * its id.
 */
package com.telvenex.manusham.db.dao;

import android.util.Log;

import com.telvenex.sqlite.dao.SqliteDAO;

import org.json.JSONArray;
import org.json.JSONException;

public class Revision extends SqliteDAO {
    private static Revision ourInstance = new Revision();

    public static Revision getInstance() {
        return ourInstance;
    }

    private Revision() {
        this.primaryKey = "id";
        this.table_name = "revision";
    }
    /**
     * Returns 0 when the query yields no rows, because getJSONObject(0) on an empty array throws
     * JSONException; the same happens when the row has no integer id.
     */
    public Integer getLatest(){
        JSONArray revisions = findLast().execute().json();
        Integer id;
            try{
                id = revisions.getJSONObject(0).getInt("id");
            }catch (JSONException e){
                Log.d("Revision JSONE",e.getMessage());
                id = 0;
            }

        return id;
    }

    public void insertNewCount(int i) {
    }
}
