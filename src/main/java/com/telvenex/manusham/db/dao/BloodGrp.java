/*
 * Singleton DAO for the bloodgrp table; its fields expose id as bloodgroup_id and name as
 * bloodgroup, the key the blood-group spinner reads.
 */
package com.telvenex.manusham.db.dao;

import com.telvenex.sqlite.dao.SqliteDAO;

public class BloodGrp extends SqliteDAO {
    private static BloodGrp ourInstance = new BloodGrp();

    public static BloodGrp getInstance() {
        return ourInstance;
    }

    private BloodGrp() {
        this.primaryKey = "id";
        this.table_name = "bloodgrp";
        this.fields = new String[]{
                "id as bloodgroup_id",
                "name as bloodgroup"
        };
    }

}
