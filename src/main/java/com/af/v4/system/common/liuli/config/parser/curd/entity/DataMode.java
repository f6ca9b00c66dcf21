/*
 * Holds seven on/off flags for the data modes a CRUD field takes part in. It offers a shared
 * default and a factory that builds the flags from a JSON array of mode names.
 */
package com.af.v4.system.common.liuli.config.parser.curd.entity;

import org.json.JSONArray;

/**
 * 数据模式
 */
public record DataMode(
        boolean queryForm,
        boolean table,
        boolean addOrEditForm,
        boolean sqlQueryItem,
        boolean sqlQueryCondition,
        boolean excelImportItem,
        boolean group
) {
    
    /**
     * Default enables the query form, table, add/edit form, SQL query item and SQL condition, and
     * leaves Excel import and grouping off.
     */
    private static final DataMode DEFAULT_VALUE = new DataMode(
            true,
            true,
            true,
            true,
            true,
            false,
            false
    );

    /**
     * Returns the same instance on every call, which is harmless because record components cannot
     * be reassigned.
     */
    public static DataMode getDefaultValue() {
        return DEFAULT_VALUE;
    }
    
    /**
     * Every flag starts false, and each recognised name in the array sets its flag; unknown names
     * are ignored and repeats change nothing. An empty array therefore yields all false, unlike
     * the default. Example: ["table","group"] gives table and group true and the rest false.
     * Elements must be strings.
     */
    public static DataMode getDataMode(final JSONArray dataModeArray) {
        boolean queryForm = false;
        boolean table = false;
        boolean addOrEditForm = false;
        boolean sqlQueryItem = false;
        boolean sqlQueryCondition = false;
        boolean excelImportItem = false;
        boolean group = false;
        for (Object item : dataModeArray) {
            switch ((String) item) {
                case "queryForm" -> queryForm = true;
                case "table" -> table = true;
                case "addOrEditForm" -> addOrEditForm = true;
                case "sqlQueryItem" -> sqlQueryItem = true;
                case "sqlQueryCondition" -> sqlQueryCondition = true;
                case "excelImportItem" -> excelImportItem = true;
                case "group" -> group = true;
            }
        }
        return new DataMode(queryForm, table, addOrEditForm, sqlQueryItem, sqlQueryCondition, excelImportItem, group);
    }
}
