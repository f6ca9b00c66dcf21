/*
 * Turns a CRUD form config into field lists and query parameters. Each column goes into any of the
 * lists queryForm, table, addOrEditForm, excelImportItem and group, according to its DataMode, or
 * the default DataMode when the column has no dataMode array. Columns flagged as SQL query items
 * build the SELECT list and the join candidates, and columns flagged as conditions are indexed by
 * key in selectColumn. Everything needed for SQL building is gathered in queryParamsMap, which the
 * tests hand to SQLParserUtil.
 */
package com.af.v4.system.common.liuli.config.parser.curd;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.entity.DataMode;
import com.af.v4.system.common.liuli.config.parser.curd.utils.ConfigUtil;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;

import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 增删改查表单配置解析器
 */
@Component
public class CRUDFormConfigParser extends ConfigParser {

    /**
     * 按各字段的数据模式组织表单、表格等字段列表，并生成查询参数
     *
     * @param params 增删改查表单配置
     * @return 各数据模式的字段列表和查询参数 queryParamsMap
     */
    @Override
    public JSONObject parse(final JSONObject params) {
        // getString throws JSONException if tableAliasName is missing; the alias is used in the
        // FROM clause and in each join lookup.
        String tableAliasName = params.getString("tableAliasName");
        // Falls back to an empty object; this same object goes to every putJoinCondition call and
        // into queryParamsMap.
        JSONObject joinTableNameObject = params.optJSONObject("joinTableNameObject", new JSONObject());
        JSONArray canJoinTableNameArray = new JSONArray();
        JSONObject selectColumn = new JSONObject();
        StringJoiner items = new StringJoiner(", ");
        JSONObject result = new JSONObject();
        // All five lists exist up front, so putIf never meets a missing key, and a list that no
        // column qualifies for stays empty.
        for (String name : new String[]{"queryForm", "table", "addOrEditForm", "excelImportItem", "group"}) {
            result.put(name, new JSONArray());
        }
        for (Object item : params.getJSONArray("column")) {
            JSONObject column = (JSONObject) item;
            String key = column.getString("key");
            DataMode dataMode = column.has("dataMode")
                    ? DataMode.getDataMode(column.getJSONArray("dataMode")) : DataMode.getDefaultValue();
            putIf(result, "queryForm", dataMode.queryForm(), column);
            putIf(result, "table", dataMode.table(), column);
            putIf(result, "addOrEditForm", dataMode.addOrEditForm(), column);
            putIf(result, "excelImportItem", dataMode.excelImportItem(), column);
            putIf(result, "group", dataMode.group(), column);
            if (dataMode.sqlQueryItem()) {
                // E.g. key u.f_name gives the item u.f_name u_f_name; only the first dot becomes
                // an underscore.
                items.add(ConfigUtil.parseKey(key) + " " + key.replaceFirst("\\.", "_"));
                // The table alias is the text before the first dot, so a select key without a dot
                // makes substring throw.
                SQLParserUtil.putJoinCondition(key.substring(0, key.indexOf('.')), tableAliasName,
                        joinTableNameObject, canJoinTableNameArray, false);
            }
            if (dataMode.sqlQueryCondition()) {
                // A later column with the same key replaces the earlier one.
                selectColumn.put(key, column);
            }
        }
        String from = "\nFROM " + params.getString("tableName") + " " + tableAliasName;
        JSONObject queryParamsMap = new JSONObject();
        queryParamsMap.put("querySql", "SELECT " + items + from);
        // The count SQL starts with no joins; the tests show joins added only when the conditions
        // need them.
        queryParamsMap.put("countSql", "SELECT COUNT(0)" + from);
        queryParamsMap.put("tableAliasName", tableAliasName);
        queryParamsMap.put("joinTableNameObject", joinTableNameObject);
        queryParamsMap.put("canJoinTableNameArray", canJoinTableNameArray);
        queryParamsMap.put("condition", params.optString("condition", "1=1"));
        // opt gives null for a missing orderBy, and org.json put with a null value leaves the key
        // out of the map.
        queryParamsMap.put("orderBy", params.opt("orderBy"));
        queryParamsMap.put("selectColumn", selectColumn);
        result.put("queryParamsMap", queryParamsMap);
        return result;
    }

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.CRUD_FORM;
    }

    /**
     * Appends the column to the named list only when the data mode flag is set, so each list keeps
     * the order of the column array.
     */
    private static void putIf(final JSONObject result, final String name, final boolean has, final JSONObject column) {
        if (has) {
            result.getJSONArray(name).put(column);
        }
    }
}
