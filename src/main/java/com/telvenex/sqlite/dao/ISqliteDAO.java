/*
 * A chainable query contract over one table: a query starts with find, findLast, select or update,
 * then gains joins, conditions and sorting, runs on execute, and json hands back its rows.
 */
package com.telvenex.sqlite.dao;

import org.json.JSONArray;

public interface ISqliteDAO {
    String getTable();
    ISqliteDAO find();
    ISqliteDAO findLast();
    ISqliteDAO select(ISqliteDAO... daos);
    ISqliteDAO join(String table);
    ISqliteDAO join(ISqliteDAO dao);
    ISqliteDAO on(ISqliteDAO from, ISqliteDAO to);
    ISqliteDAO where(String condition);
    ISqliteDAO sort(String field, String order);
    ISqliteDAO execute();
    JSONArray json();
    ISqliteDAO table(String tableName);
    ISqliteDAO fields(String[] columns);
    void insert(Object[] values);
    ISqliteDAO update(String[] columns, Object[] values);
    void deleteRow(String column, String value);
}
