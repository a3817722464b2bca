/*
 * One shared builder for CREATE TABLE statements: table starts a statement and clears the columns,
 * each field call appends one, and execute or getQueryString renders them. The state lives in the
 * singleton, so builds must not interleave.
 */
package com.telvenex.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
* Builds CREATE TABLE from the schema's fields, each {"type": an SQLite type, "primaryKey": true
* where it is the key}
* */
public class CreateTable implements ICreateTable {
    private static CreateTable ourInstance = new CreateTable();

    private String tableName;
    private List<String> columns = new ArrayList<String>();

    public static CreateTable getInstance() {
        return ourInstance;
    }

    private CreateTable() {
    }

    @Override
    public ICreateTable table(String tableName) {
        this.tableName = tableName;
        this.columns.clear();
        return this;
    }

    @Override
    public ICreateTable field(String field, JSONObject attr) {
        // For example id with {"type":"INTEGER","primaryKey":true} becomes "id INTEGER PRIMARY
        // KEY", and name with an empty attr becomes "name TEXT".
        String column = field + " " + attr.optString("type", "TEXT");
        if (attr.optBoolean("primaryKey", false)) {
            column += " PRIMARY KEY";
        }
        columns.add(column);
        return this;
    }

    @Override
    public void execute(SQLiteDatabase db) {
        String query = getQueryString();
        Log.d("CreateTable", query);
        db.execSQL(query);
    }

    @Override
    public String getQueryString() {
        // IF NOT EXISTS makes a rerun on an existing table do nothing, and its schema is left
        // unchanged.
        StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " (");
        for (int i = 0; i < columns.size(); i++) {
            query.append(i > 0 ? ", " : "").append(columns.get(i));
        }
        return query.append(")").toString();
    }
}
