/*
 * Singleton DAO for the district table; its fields rename id to did, machine_name to
 * district_macname and name to district, the key the district spinner reads.
 */
package com.telvenex.manusham.db.dao;

import com.telvenex.sqlite.dao.SqliteDAO;

public class District extends SqliteDAO {
    private static District ourInstance = new District();

    public static District getInstance() {
        return ourInstance;
    }

    private District() {
        this.primaryKey = "id";
        this.table_name = "district";
        this.fields = new String[]{
                "id as did",
                "machine_name as district_macname",
                "name as district"
        };
    }
}
