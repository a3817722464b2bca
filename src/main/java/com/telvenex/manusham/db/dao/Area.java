/*
 * Singleton DAO for the area table; its fields rename id to aid and name to area, so joined rows
 * and spinners read the name under "area".
 */
package com.telvenex.manusham.db.dao;

import com.telvenex.sqlite.dao.SqliteDAO;

public class Area extends SqliteDAO {
    private static Area ourInstance = new Area();

    public static Area getInstance() {
        return ourInstance;
    }

    private Area() {
        this.primaryKey = "id";
        this.table_name = "area";
        this.fields = new String[]{
                "id as aid",
                "machine_name as area_macname",
                "name as area"
        };
    }
}
