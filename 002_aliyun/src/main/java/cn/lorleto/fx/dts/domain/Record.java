/*
 * Holds one row image as ordered column-name to text-value pairs, together with its database,
 * table, id and execute time, all filled through add() and the setters and read back through get()
 * and the getters.
 */
package cn.lorleto.fx.dts.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a changed table, as it was before or after the change
 */
public class Record {
    /**
     * Insertion order is kept, so toString lists the columns in the order they were added; adding
     * a field a second time replaces its value without moving it.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private String database;
    private String table;
    private Long id;
    private Long executeTime;

    public void add(final String field, final String value) {
        values.put(field, value);
    }

    /**
     * Gives null both for a field never added and for a field added with a null value; only
     * toString shows the difference.
     */
    public String get(final String field) {
        return values.get(field);
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(final String database) {
        this.database = database;
    }

    public String getTable() {
        return table;
    }

    public void setTable(final String table) {
        this.table = table;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    /** Execute time in milliseconds. */
    public Long getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(final Long executeTime) {
        this.executeTime = executeTime;
    }

    @Override
    public String toString() {
        return database + "." + table + "{id=" + id + ", executeTime=" + executeTime + ", values=" + values + "}";
    }
}
