/*
 * Singleton DAO for the location table, which holds latitude, longitude, and area and district
 * columns declared as foreign keys to those tables. Its id is aliased to location_id, and building
 * it creates the Area and District singletons first.
 */
package com.telvenex.manusham.db.dao;

import com.telvenex.sqlite.dao.ForeignKey;
import com.telvenex.sqlite.dao.SqliteDAO;

public class Location extends SqliteDAO{
    private static Location ourInstance = new Location();

    public static Location getInstance() {
        return ourInstance;
    }

    private Location() {
        this.primaryKey = "id";

        this.foreignKeys.add(new ForeignKey("area", Area.getInstance().getTable()));
        this.foreignKeys.add(new ForeignKey("district", District.getInstance().getTable()));

        this.table_name = "location";
        this.fields = new String[]{
                "id as location_id",
                "district",
                "area",
                "latitude",
                "longitude"
        };
    }
}
