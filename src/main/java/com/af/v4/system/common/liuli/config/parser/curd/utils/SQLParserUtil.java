/*
 * Builds a list query and a matching count query from a prepared configuration map. That map holds
 * the base SQL texts, per-field column settings, join definitions and a default sort. getQuerySQL
 * appends the needed JOIN clauses and a WHERE built from the request parameters, then an ORDER BY
 * on the list query only; getSingleStyleQuerySQL also cuts both results into select list, table
 * part and condition. While conditions are built, putJoinCondition adds to the map's
 * canJoinTableNameArray every join a filtered field needs, chaining through intermediate tables,
 * and flags which joins the count query must carry too. Conditions must be built before joins are
 * emitted, because building them fills that array.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import cn.hutool.core.date.DateException;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Tuple;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.liuli.config.parser.curd.enums.JoinTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.QueryTypeEnum;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.json.JsonTools;
import com.alibaba.druid.DbType;

import java.util.Iterator;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLParserUtil {

    /**
     * A request value equal to this marker is skipped like an empty value, so choosing the all
     * option adds no filter for that field.
     */
    private static final String DEFAULT_ALL_VALUE = "全部";

    /**
     * Matched case-insensitively by the comparison query types, so a value such as "null" produces
     * IS NULL instead of a quoted literal.
     */
    private static final String DEFAULT_NULL_VALUE = "NULL";

    public static JSONObject getSingleStyleQuerySQL(final JSONObject queryParamsMap, final JSONObject params,
                                                    final String sortField,
                                                    final String sortOrder) {
        // Cuts at the first SELECT, FROM and WHERE of each statement, so those keywords must
        // appear uppercase, and their first occurrences must be the outer ones.
        JSONObject querySqlMap = getQuerySQL(queryParamsMap, params, sortField, sortOrder);
        final String querySql = querySqlMap.getString("querySql");
        final String countSql = querySqlMap.getString("countSql");
        JSONObject result = new JSONObject();
        result.put("items", extractSqlPart(querySql, "SELECT", "FROM"));
        // The table part runs from FROM to WHERE, so it also contains every JOIN clause that was
        // appended.
        result.put("tableName", extractSqlPart(querySql, "FROM", "WHERE"));
        // For the list query this tail includes the trailing ORDER BY; the count query has none,
        // so its condition ends with the WHERE expression.
        result.put("condition", querySql.substring(querySql.indexOf("WHERE") + "WHERE".length()).trim());
        result.put("countItems", extractSqlPart(countSql, "SELECT", "FROM"));
        result.put("countTableName", extractSqlPart(countSql, "FROM", "WHERE"));
        result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + "WHERE".length()).trim());
        result.put("querySql", querySql);
        result.put("countSql", countSql);
        return result;
    }

    /**
     * 获取查询SQL
     *
     * @param queryParamsMap 查询参数
     * @param params         查询条件
     * @param sortField      排序字段
     * @param sortOrder      排序顺序
     * @return 返回查询SQL和查询数量SQL
     */
    public static JSONObject getQuerySQL(final JSONObject queryParamsMap, final JSONObject params,
                                         final String sortField,
                                         final String sortOrder) {
        // Both builders start from the configured base statements; they receive the same WHERE,
        // but only the list query receives ORDER BY.
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        appendWhereAndJoinCondition(querySql, countSql, queryParamsMap, params);
        appendOrderBy(querySql, queryParamsMap, sortField, sortOrder);
        JSONObject result = new JSONObject();
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());
        return result;
    }

    /**
     * 添加JOIN表条件
     *
     * @param joinTableAlias        JOIN的表别名
     * @param tableAliasName        主表的别名
     * @param joinTableNameObject   JOIN表对象
     * @param canJoinTableNameArray 可JOIN表数组
     * @param useJoinByCount        是否用于查询数量
     */
    public static void putJoinCondition(final String joinTableAlias, final String tableAliasName, final JSONObject joinTableNameObject,
                                        final JSONArray canJoinTableNameArray, final Boolean useJoinByCount) {
        // 1. 判断 joinTableAlias 是否为 tableAliasName
        if (joinTableAlias.equals(tableAliasName) || joinTableAlias.equals("$")) {
            // The main table and the "$" pseudo alias, used for fields with no real table, need no
            // JOIN.
            return;
        }
        // 2. 判断 joinTableNameObject 是否包含 joinTableAlias
        if (!joinTableNameObject.has(joinTableAlias)) {
            // Any other alias referenced by a field must have a join definition, otherwise the
            // request is rejected with code 400.
            throw new ServiceException("在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息", 400);
        }
        // 3. 判断 canJoinTableNameArray 是否包含 joinTableAlias
        JSONObject joinTableOBJ = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias);
        boolean isContains = joinTableOBJ != null;
        // 4. 若不包含 joinTableAlias：获取 joinTableNameObject 中的 joinTableAlias
        if (!isContains) {
            // First time this alias is needed: an entry is created and appended.
            addNewJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, tableAliasName, useJoinByCount);
        }
        // 5. 若已经包含 joinTableAlias，看看当前是否应该使用该JOIN表
        else {
            // Alias already recorded: only its count-query flag, and those of the tables it
            // depends on, are revisited.
            updateJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, tableAliasName, useJoinByCount);
        }
    }

    /**
     * Builds an entry {type, alias, useJoinByCount, value}. For type "join" the alias this join
     * hangs on is resolved first, and putJoinCondition runs for it before this entry is appended,
     * so dependencies come earlier in the array and in the emitted SQL. Example: main alias t,
     * definition "join b on b.x = a.y": a is processed and appended first, then b.
     */
    private static void addNewJoinCondition(final JSONArray canJoinTableNameArray,
                                            final JSONObject joinTableNameObject,
                                            final String joinTableAlias,
                                            final String tableAliasName,
                                            final boolean useJoinByCount) {
        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        String joinType = joinObj.getString("type");
        String joinCondition = joinObj.getString("value");
        JSONObject params = new JSONObject();
        params.put("type", joinType);
        params.put("alias", joinTableAlias);
        params.put("useJoinByCount", useJoinByCount);
        if (joinType.equals("join")) {
            // Lowercased so the " on " search in getShouldJoinTableAlias matches; the stored
            // clause text is lowercased as a whole.
            joinCondition = joinCondition.toLowerCase();
            final String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
            if (shouldJoinTableAlias != null) {
                putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, useJoinByCount);
            }
            // A "join" definition is emitted with the LEFT_OUT_JOIN keyword text prefixed, then
            // passed through ConfigUtil.parseKey.
            params.put("value", ConfigUtil.parseKey(JoinTypeEnum.LEFT_OUT_JOIN.getValue() + " " + joinCondition));
        } else {
            // Any other type keeps its configured text unchanged.
            params.put("value", joinCondition);
        }
        canJoinTableNameArray.put(params);
    }

    /**
     * The flag takes the value of the latest call. When it is true and the entry is a "join" that
     * depends on a non-main alias, that alias is flagged as well, and the walk continues up the
     * dependency chain through putJoinCondition.
     */
    private static void updateJoinCondition(final JSONArray canJoinTableNameArray, final JSONObject joinTableNameObject,
                                            final String joinTableAlias, final String tableAliasName, final boolean useJoinByCount) {
        JSONObject params = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias);
        assert params != null;
        params.put("useJoinByCount", useJoinByCount);
        if (!useJoinByCount) {
            return;
        }
        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        String joinType = joinObj.getString("type");
        if (!joinType.equals("join")) {
            return;
        }
        String joinCondition = joinObj.getString("value").toLowerCase();
        String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
        if (shouldJoinTableAlias == null) {
            return;
        }
        params = getCanJoinTableItem(canJoinTableNameArray, shouldJoinTableAlias);
        // The dependency entry is expected to exist because addNewJoinCondition appended it first;
        // assert only runs with assertions enabled.
        assert params != null;
        params.put("useJoinByCount", true);
        // The alias is already in the array, so this call reaches updateJoinCondition again and
        // flags the next link in the chain.
        putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
    }

    private static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameArray, String alias) {
        JSONObject joinTableOBJ = null;
        for (Object itemObject : canJoinTableNameArray) {
            JSONObject item = (JSONObject) itemObject;
            if (item.getString("alias").equals(alias)) {
                joinTableOBJ = item;
                break;
            }
        }
        return joinTableOBJ;
    }

    /**
     * Reads the part after " on " as "first.col = second.col". The first alias is the text before
     * the first dot, and the second is the text between the last "=" and the last dot. Returns
     * null when either side is the main alias; otherwise returns whichever side is not the join
     * itself. Example: "left join b on b.id = a.bid", main alias t: first "b", second " a" trimmed
     * to "a", so the result is "a".
     */
    private static String getShouldJoinTableAlias(String joinTableAlias, String tableAliasName, String joinCondition) {
        String onCondition = joinCondition.substring(joinCondition.indexOf(" on ") + 4);
        String firstAlias = onCondition.substring(0, onCondition.indexOf("."));
        String secondAlias = onCondition.substring(onCondition.lastIndexOf("=") + 1, onCondition.lastIndexOf(".")).trim();
        if (firstAlias.equals(tableAliasName) || secondAlias.equals(tableAliasName)) {
            return null;
        }
        return firstAlias.equals(joinTableAlias) ? secondAlias : firstAlias;
    }

    /**
     * 在 SQL 语句中追加查询条件
     *
     * @param condition   生成 SQL 语句
     * @param queryParams 查询参数
     * @param key         键：前端绑定的字段名
     * @param realKey     真实字段名
     * @param value       值
     * @param dbType      数据库类型
     */
    private static void appendConditionByType(final StringBuilder condition, final JSONObject queryParams,
                                              final String key, final String realKey, String value, final DbType dbType) {
        // The query type comes from the field's configuration, not from the request, and must be
        // one of the enum's names.
        final String queryTypeStr = queryParams.getString("queryType");
        if (!QueryTypeEnum.is(queryTypeStr)) {
            throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr, 400);
        }
        final QueryTypeEnum queryType = QueryTypeEnum.toType(queryTypeStr);
        switch (queryType) {
            // Comparison types use the enum's value as the operator, and single quotes in the
            // value are doubled, e.g. O'Neil becomes 'O''Neil'.
            case EQUALS, NO_EQUALS, LESS_THAN, LESS_THAN_EQUALS, GREATER_THAN, GREATER_THAN_EQUALS -> {
                String mark = queryType.getValue();
                // The NULL marker gives IS NULL whatever the operator.
                if (DEFAULT_NULL_VALUE.equalsIgnoreCase(value)) {
                    condition.append("\n\tAND ").append(realKey).append(" IS NULL");
                } else {
                    condition.append("\n\tAND ").append(realKey).append(" ").append(mark).append(" '").append(value.replace("'", "''")).append("'");
                }
            }
            case INNER_LIKE -> {
                // Value ab gives '%ab%' here, '%ab' for LEFT_LIKE (ends with) and 'ab%' for
                // RIGHT_LIKE (starts with).
                condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(value.replace("'", "''")).append("%'");
            }
            case LEFT_LIKE -> {
                condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(value.replace("'", "''")).append("'");
            }
            case RIGHT_LIKE -> {
                condition.append("\n\tAND ").append(realKey).append(" LIKE '").append(value.replace("'", "''")).append("%'");
            }
            case IN -> {
                // Accepts JSON array text or a comma list, e.g. "a,b" is split into ["a","b"];
                // either way CommonTools.union produces the text inside the parentheses.
                if (value.startsWith("[") && value.endsWith("]")) {
                    JSONArray jsonArray = JsonTools.parseArray(value);
                    value = CommonTools.union(jsonArray);
                } else {
                    value = CommonTools.union(new JSONArray(value.split(",")));
                }
                condition.append("\n\tAND ").append(realKey).append(" IN (").append(value).append(")");
            }
            case NOT_IN -> {
                if (value.startsWith("[") && value.endsWith("]")) {
                    JSONArray jsonArray = JsonTools.parseArray(value);
                    value = CommonTools.union(jsonArray);
                } else {
                    value = CommonTools.union(new JSONArray(value.split(",")));
                }
                condition.append("\n\tAND ").append(realKey).append(" NOT IN (").append(value).append(")");
            }
            case BETWEEN -> {
                // The value must be JSON array text whose first two elements are the lower and
                // upper bounds.
                JSONArray array = new JSONArray(value);
                String beginValue = array.get(0).toString();
                String endValue = array.get(1).toString();
                try {
                    // When both bounds parse as dates, they are re-rendered through the parsed
                    // date's text form before quoting.
                    beginValue = DateUtil.parse(beginValue).toString();
                    endValue = DateUtil.parse(endValue).toString();
                    if (DbType.oracle == dbType) {
                        // On Oracle, text of at most 10 characters is treated as date-only, and
                        // longer text as a date-time, when choosing the TO_DATE mask.
                        if (beginValue.length() <= 10) {
                            beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd')";
                            endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd')";
                        } else {
                            beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                            endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                        }
                    } else {
                        beginValue = "'" + beginValue + "'";
                        endValue = "'" + endValue + "'";
                    }
                } catch (DateException e) {
                    // Bounds that are not dates are quoted as plain strings with quotes doubled,
                    // e.g. ["1","5"] gives BETWEEN '1' AND '5'.
                    beginValue = "'" + beginValue.replace("'", "''") + "'";
                    endValue = "'" + endValue.replace("'", "''") + "'";
                }
                condition.append("\n\tAND ").append(realKey).append(" BETWEEN ").append(beginValue)
                        .append(" AND ").append(endValue);
            }
            // Types that pass the check above but have no branch here are rejected with code 400.
            default ->
                throw new ServiceException("不支持的查询类型：" + queryType.getValue(), 400);
        }
    }

    /**
     * 添加 WHERE 和 JOIN 条件
     *
     * @param querySql      查询 SQL
     * @param countSql      查询条数 SQL
     * @param queryParamsMap       查询参数
     * @param params        查询条件
     */
    private static void appendWhereAndJoinCondition(StringBuilder querySql, StringBuilder countSql, final JSONObject queryParamsMap,
                                                    final JSONObject params) {
        JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        JSONArray canJoinTableNameArray = queryParamsMap.getJSONArray("canJoinTableNameArray");
        String tableAliasName = queryParamsMap.getString("tableAliasName");
        String conditionStr = queryParamsMap.getString("condition");
        // Must run before the loop below: building the conditions is what adds the needed joins to
        // canJoinTableNameArray.
        String whereConditionStr = getConditionValue(queryParamsMap.getJSONObject("selectColumn"),
                params, tableAliasName, joinTableNameObject, canJoinTableNameArray, conditionStr);
        // Array order is SQL order. Every join goes into the list query, but only flagged joins go
        // into the count query.
        canJoinTableNameArray.forEach(item -> {
            JSONObject joinObject = (JSONObject) item;
            String condition = joinObject.getString("value");
            querySql.append("\n\t").append(condition);
            boolean useJoinByCount = joinObject.getBoolean("useJoinByCount");
            if (useJoinByCount) {
                countSql.append("\n\t").append(condition);
            }
        });

        // Each generated filter starts with "AND", so the configured base condition must be a
        // complete expression, such as 1=1, for the WHERE to be valid.
        querySql.append("\nWHERE ").append(whereConditionStr);
        countSql.append("\nWHERE ").append(whereConditionStr);
    }

    /**
     * 添加排序条件
     *
     * @param querySql   查询 SQL
     * @param queryParamsMap    查询参数
     * @param sortField  排序字段
     * @param sortOrder  排序顺序
     */
    private static void appendOrderBy(StringBuilder querySql, final JSONObject queryParamsMap, final String sortField,
                                      final String sortOrder) {
        String orderBy;
        // Without a requested sort field, the configured default ORDER BY text is used as is.
        if (sortField == null) {
            orderBy = queryParamsMap.getString("orderBy");
        } else {
            JSONObject selectColumn = queryParamsMap.getJSONObject("selectColumn");
            // The requested sort field must be a configured column; its real column expression
            // becomes the sort key.
            JSONObject queryParams = selectColumn.getJSONObject(sortField);
            Tuple tuple = getRealKeyAndTableAlias(queryParams, sortField);
            String realKey = tuple.get(0);
            // Only "descend" adds DESC; null or any other order leaves the key bare, so the
            // database default ascending order applies.
            orderBy = Optional.ofNullable(sortOrder).filter("descend"::equals)
                    .map(o -> realKey + " DESC")
                    .orElse(realKey);
        }
        querySql.append("\nORDER BY ").append(orderBy);
    }

    /**
     * 获取查询条件值
     *
     * @param queryMap              查询映射
     * @param params                查询参数
     * @param tableAliasName        表别名
     * @param joinTableNameObject   关联表对象
     * @param canJoinTableNameArray 可关联表名数组
     * @param conditionStr          查询条件字符串
     * @return 查询条件值
     */
    private static String getConditionValue(final JSONObject queryMap, final JSONObject params,
                                            final String tableAliasName,
                                            final JSONObject joinTableNameObject,
                                            final JSONArray canJoinTableNameArray,
                                            final String conditionStr) {
        // The current data source's database type matters only for how BETWEEN date bounds are
        // written.
        DbType dbType = DynamicDataSource.getDbType();
        StringBuilder condition = new StringBuilder(conditionStr);
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Non-string values are turned into text; a JSON null becomes "null", which the
            // comparison types turn into IS NULL.
            String value = String.valueOf(params.get(key));
            if (value.isEmpty() || DEFAULT_ALL_VALUE.equals(value)) {
                continue;
            }
            // Keys without a dot, or starting with "$_", have their first underscore changed to a
            // dot, e.g. "t_name" becomes "t.name" and "$_total" becomes "$.total".
            if (key.indexOf('.') == -1 || key.startsWith("$_")) {
                key = key.replaceFirst("_", ".");
            }
            // Every non-empty request key must match a configured column, otherwise the whole
            // query is rejected with code 400.
            if (!queryMap.has(key)) {
                throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为没有配置这个字段的相关信息", 400);
            }
            JSONObject queryParams = queryMap.getJSONObject(key);
            Tuple tuple = getRealKeyAndTableAlias(queryParams, key);
            appendConditionByType(condition, queryParams, key, tuple.get(0), value, dbType);
            // The filtered column's table is joined and flagged for the count query, since both
            // statements share this WHERE.
            putJoinCondition(tuple.get(1), tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
        }
        return condition.toString();
    }

    /**
     * Returns the real column expression and its table alias. The alias is the text before the
     * first dot of the configured "key", which must therefore contain a dot. For the "$" alias the
     * column instead comes from the request key after the same underscore-to-dot rewrite: its
     * first space-separated token minus the leading "$.", e.g. "$_total" gives "total". The column
     * then passes through ConfigUtil.parseKey.
     */
    private static Tuple getRealKeyAndTableAlias(final JSONObject queryParams, String key) {
        if (key.indexOf('.') == -1 || key.startsWith("$_")) {
            key = key.replaceFirst("_", ".");
        }
        String realKey = queryParams.getString("key");
        String tableAlias = realKey.substring(0, realKey.indexOf('.'));
        if (tableAlias.equals("$")) {
            String[] splitKeyArray = key.split(" ");
            realKey = splitKeyArray[0].substring(2);
        }
        realKey = ConfigUtil.parseKey(realKey);
        return new Tuple(realKey, tableAlias);
    }

    /**
     * Returns the trimmed text between the first startKeyword and the next endKeyword after it,
     * matched case-sensitively, e.g. "SELECT a, b FROM t WHERE 1=1" with SELECT and FROM gives "a,
     * b".
     */
    private static String extractSqlPart(String sql, String startKeyword, String endKeyword) {
        int startIndex = sql.indexOf(startKeyword) + startKeyword.length();
        int endIndex = sql.indexOf(endKeyword, startIndex);
        return sql.substring(startIndex, endIndex).trim();
    }
}
