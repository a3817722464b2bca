/*
 * Builds and runs SQL over the table named by table_name, collecting SELECT results as a JSON
 * array of column-name objects. A query goes in order: a starting call resets the per-query
 * fields, join, where and sort add to them, execute runs the statement, and json returns the rows;
 * insert and deleteRow run at once.
 */
package com.telvenex.sqlite.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvenex.sqlite.SqliteAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Query builder over one table of the app's database. find, findLast, select and update each start
* a fresh query; joins follow the foreign keys; where conditions are joined with AND; values of
* inserts and updates go in as bound parameters.
* */
public class SqliteDAO implements ISqliteDAO {
    /**
     * findLast orders by this column, and joins match other tables' foreign keys against it.
     */
    protected String primaryKey = "id";
    protected String table_name;
    protected String[] fields;
    /**
     * Subclasses list the columns that point at other tables; on scans them in order and uses the
     * first match.
     */
    protected List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();

    private String selectList;
    private StringBuilder joins = new StringBuilder();
    private String joinTable;
    private List<String> conditions = new ArrayList<String>();
    private String orderBy;
    private String limit;
    /**
     * Shared by fields, which insert reads, and by update, which overwrites it; call fields again
     * before an insert that follows an update.
     */
    private String[] columns;
    private Object[] updateValues;
    private JSONArray rows = new JSONArray();

    protected SQLiteDatabase getDatabase() {
        return SqliteAdapter.getInstance().getWritableDatabase();
    }

    @Override
    public String getTable() {
        return table_name;
    }

    private void startQuery() {
        selectList = null;
        joins = new StringBuilder();
        conditions = new ArrayList<String>();
        orderBy = null;
        limit = null;
        updateValues = null;
        rows = new JSONArray();
    }

    @Override
    public ISqliteDAO find() {
        return select();
    }

    @Override
    public ISqliteDAO findLast() {
        select();
        // For example "SELECT t.* FROM t ORDER BY t.id DESC LIMIT 1" when table t names no fields.
        orderBy = table_name + "." + primaryKey + " DESC";
        limit = "1";
        return this;
    }

    @Override
    public ISqliteDAO select(ISqliteDAO... daos) {
        // Clears the previous query first, so select must come before join, where and sort; each
        // extra DAO must be a SqliteDAO, or the cast throws.
        startQuery();
        StringBuilder list = new StringBuilder(columnList(this));
        for (ISqliteDAO dao : daos) {
            list.append(", ").append(columnList((SqliteDAO) dao));
        }
        selectList = list.toString();
        return this;
    }

    // The DAO's fields qualified by its table, or all of its columns when it names none
    private static String columnList(SqliteDAO dao) {
        if (dao.fields == null) {
            return dao.table_name + ".*";
        }
        StringBuilder list = new StringBuilder();
        for (String field : dao.fields) {
            list.append(list.length() > 0 ? ", " : "").append(dao.table_name).append(".").append(field);
        }
        return list.toString();
    }

    @Override
    public ISqliteDAO join(String table) {
        joinTable = table;
        return this;
    }

    @Override
    public ISqliteDAO join(ISqliteDAO dao) {
        // Joins dao's table on this DAO's foreign key to it, e.g. table t with ForeignKey("a_id",
        // "a") gives " JOIN a ON t.a_id = a.id".
        return join(dao.getTable()).on(this, dao);
    }

    // Joins the pending table on from's foreign key that points at to's table
    @Override
    public ISqliteDAO on(ISqliteDAO from, ISqliteDAO to) {
        SqliteDAO source = (SqliteDAO) from;
        SqliteDAO target = (SqliteDAO) to;
        for (ForeignKey foreignKey : source.foreignKeys) {
            if (foreignKey.getTable().equals(target.table_name)) {
                joins.append(" JOIN ").append(joinTable).append(" ON ")
                        .append(source.table_name).append(".").append(foreignKey.getColumn())
                        .append(" = ").append(target.table_name).append(".").append(target.primaryKey);
                return this;
            }
        }
        // With no matching key, joins stay unchanged and the chain stops with this exception.
        throw new IllegalArgumentException("No foreign key from " + source.table_name + " to " + target.table_name);
    }

    @Override
    public ISqliteDAO where(String condition) {
        // Conditions are raw SQL text, pasted in as given and not bound as parameters.
        conditions.add(condition);
        return this;
    }

    @Override
    public ISqliteDAO sort(String field, String order) {
        // Replaces any earlier ordering, including the one findLast set.
        orderBy = field + " " + order;
        return this;
    }

    private String whereClause() {
        StringBuilder clause = new StringBuilder();
        for (String condition : conditions) {
            // For example ["x = 1", "y = 2"] gives " WHERE x = 1 AND y = 2", and no conditions
            // give an empty string.
            clause.append(clause.length() == 0 ? " WHERE " : " AND ").append(condition);
        }
        return clause.toString();
    }

    @Override
    public ISqliteDAO execute() {
        // Only update leaves updateValues non-null, so only it picks this branch; columns and
        // values pair by index, and with no where every row is updated.
        if (updateValues != null) {
            StringBuilder sql = new StringBuilder("UPDATE " + table_name + " SET ");
            for (int i = 0; i < columns.length; i++) {
                sql.append(i > 0 ? ", " : "").append(columns[i]).append(" = ?");
            }
            sql.append(whereClause());
            getDatabase().execSQL(sql.toString(), bindValues(updateValues));
            rows = new JSONArray();
            return this;
        }

        String sql = "SELECT " + selectList + " FROM " + table_name + joins + whereClause()
                + (orderBy != null ? " ORDER BY " + orderBy : "")
                + (limit != null ? " LIMIT " + limit : "");
        Log.d("SqliteDAO", sql);
        rows = new JSONArray();
        // Rows are rebuilt from scratch each run; a JSON error stops reading but keeps the rows
        // already added, and finally closes the cursor either way.
        Cursor cursor = getDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Keys are bare column names, so when joined tables share a name such as id,
                    // each row keeps only the later column's value.
                    row.put(cursor.getColumnName(i), columnValue(cursor, i));
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            Log.d("SqliteDAO JSONE", e.getMessage());
        } finally {
            cursor.close();
        }
        return this;
    }

    private static Object columnValue(Cursor cursor, int index) {
        // Integers come out as Long and floats as Double; text and any other type are read as
        // strings, and SQL NULL as JSONObject.NULL.
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                return JSONObject.NULL;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            default:
                return cursor.getString(index);
        }
    }

    // JSON null becomes SQL NULL; numbers, strings and booleans bind as they are
    private static Object[] bindValues(Object[] values) {
        Object[] bound = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            bound[i] = JSONObject.NULL.equals(values[i]) ? null : values[i];
        }
        return bound;
    }

    @Override
    public JSONArray json() {
        return rows;
    }

    @Override
    public ISqliteDAO table(String tableName) {
        table_name = tableName;
        return this;
    }

    @Override
    public ISqliteDAO fields(String[] columns) {
        this.columns = columns;
        return this;
    }

    @Override
    public void insert(Object[] values) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        // For example columns {"a", "b"} give "INSERT INTO t (a, b) VALUES (?, ?)"; the values
        // must match the columns in count and order.
        for (int i = 0; i < columns.length; i++) {
            names.append(i > 0 ? ", " : "").append(columns[i]);
            marks.append(i > 0 ? ", " : "").append("?");
        }
        getDatabase().execSQL("INSERT INTO " + table_name + " (" + names + ") VALUES (" + marks + ")", bindValues(values));
    }

    @Override
    public ISqliteDAO update(String[] columns, Object[] values) {
        startQuery();
        this.columns = columns;
        updateValues = values;
        return this;
    }

    @Override
    public void deleteRow(String column, String value) {
        // The value is bound as a string, and every matching row is removed.
        getDatabase().delete(table_name, column + " = ?", new String[]{value});
    }
}
