package com.telvenex.sqlite.dao;

/*
* A column of one table that holds the primary key of another table
* */
public class ForeignKey {
    private String column;
    private String table;

    public ForeignKey(String column, String table) {
        this.column = column;
        this.table = table;
    }

    public String getColumn() {
        return column;
    }

    public String getTable() {
        return table;
    }
}
