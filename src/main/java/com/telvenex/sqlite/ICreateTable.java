/*
 * Declares a chainable table builder: table and field return the builder, and execute runs the
 * built statement on a database.
 */
package com.telvenex.sqlite;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

public interface ICreateTable {
    ICreateTable table(String tableName);
    ICreateTable field(String field, JSONObject attr);
    void execute(SQLiteDatabase db);
    String getQueryString();
}
