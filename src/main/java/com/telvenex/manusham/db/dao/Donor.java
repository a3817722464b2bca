/*
 * Singleton DAO for the donor table, whose columns are selected without aliases. It declares
 * bloodgroup and location as foreign keys to those tables. Constructing it therefore creates
 * BloodGrp and Location first, and Location in turn creates Area and District.
 */
package com.telvenex.manusham.db.dao;

import com.telvenex.sqlite.dao.ForeignKey;
import com.telvenex.sqlite.dao.SqliteDAO;

public class Donor extends SqliteDAO{
    private  static  Donor ourInstance =  new Donor();

    public static Donor getInstance(){
        return  ourInstance;
    }

    private Donor(){
        this.primaryKey="id";

        this.foreignKeys.add(new ForeignKey("bloodgroup", BloodGrp.getInstance().getTable()));
        this.foreignKeys.add(new ForeignKey("location", Location.getInstance().getTable()));

        this.table_name = "donor";
        this.fields = new String[]{
                "id",
                "fullname",
                "mobile",
                "bloodgroup",
                "age",
                "location"
        };
    }
}
