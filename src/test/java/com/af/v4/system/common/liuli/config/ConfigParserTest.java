/*
 * Tests the parsers and the SQL building inside one Spring context shared by all tests. Most tests
 * parse src/test/resources/crud-form.json with the CRUD_FORM parser, then feed its queryParamsMap
 * and a conditions object to SQLParserUtil and compare the SQL text. The expected strings fix the
 * exact layout: a newline before FROM, WHERE and ORDER BY, and tab-indented JOIN and AND lines.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.GetResUtil;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigParserTest {

    /**
     * Expected join text: the org join comes before the dept join, since d is reached through
     * o.f_dept_id.
     */
    private static final String JOINS = "\n\tLEFT JOIN t_org o on o.id = u.f_org_id\n\tLEFT JOIN t_dept d on d.id = o.f_dept_id";

    /**
     * Expected WHERE body; the quotes in values and the tab-indented AND lines must match exactly.
     */
    private static final String CONDITION = "u.f_state = '有效'\n\tAND d.f_dept_name = '研发部'\n\tAND u.f_name LIKE '%张%'";

    private static final String WHERE = "\nWHERE " + CONDITION;

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        // The package scan registers the @Component parsers and SpringUtils before any test runs.
        context = new AnnotationConfigApplicationContext("com.af.v4.system.common");
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * The path resolves against the working directory, so the tests must run from the module root.
     */
    private static JSONObject read(final String name) throws IOException {
        return new JSONObject(Files.readString(Path.of("src/test/resources", name)));
    }

    private static List<String> keys(final JSONArray columns) {
        List<String> keys = new ArrayList<>();
        columns.forEach(column -> keys.add(((JSONObject) column).getString("key")));
        return keys;
    }

    private static JSONObject queryParamsMap(final JSONObject config) {
        return ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(config).getJSONObject("queryParamsMap");
    }

    /**
     * Parses a fresh crud-form.json on every call, so tests that edit a parsed map do not affect
     * each other.
     */
    private static JSONObject query(final JSONObject conditions, final String sortField, final String sortOrder)
            throws IOException {
        return SQLParserUtil.getQuerySQL(queryParamsMap(read("crud-form.json")), conditions, sortField, sortOrder);
    }

    @Test
    void eachTypeBuildsItsOwnParser() {
        // CRUD_FORM is skipped below because this config lacks the tableAliasName and column
        // entries that its parse reads; every other parser must return this same instance.
        JSONObject config = new JSONObject().put("name", "配置");
        for (LiuLiConfigTypeEnum type : LiuLiConfigTypeEnum.values()) {
            ConfigParser parser = ConfigParser.build(type);
            assertEquals(type, parser.getType());
            if (type != LiuLiConfigTypeEnum.CRUD_FORM) {
                assertSame(config, parser.parse(config));
            }
        }
    }

    @Test
    void crudFormPutsColumnsByDataMode() throws IOException {
        JSONObject result = ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(read("crud-form.json"));
        // Sorting by data mode can put one column in several lists: u.f_name is in queryForm,
        // table and addOrEditForm, while u.f_date reaches only queryForm and group.
        assertEquals(List.of("u.f_name", "u.f_age", "u.f_type", "u.f_date"), keys(result.getJSONArray("queryForm")));
        assertEquals(List.of("u.f_name", "u.f_age", "u.f_type", "o.f_org_name"), keys(result.getJSONArray("table")));
        assertEquals(List.of("u.f_name", "u.f_age", "u.f_type"), keys(result.getJSONArray("addOrEditForm")));
        assertEquals(List.of("d.f_dept_name"), keys(result.getJSONArray("excelImportItem")));
        assertEquals(List.of("u.f_date"), keys(result.getJSONArray("group")));

        JSONObject queryParamsMap = result.getJSONObject("queryParamsMap");
        // Only select items appear here, each aliased with its first dot turned into an
        // underscore, e.g. o.f_org_name o_f_org_name.
        assertEquals("SELECT u.f_name u_f_name, u.f_age u_f_age, u.f_type u_f_type, o.f_org_name o_f_org_name\nFROM t_user u",
                queryParamsMap.getString("querySql"));
        assertEquals("SELECT COUNT(0)\nFROM t_user u", queryParamsMap.getString("countSql"));
        // Six condition keys, more than the four select items.
        assertEquals(6, queryParamsMap.getJSONObject("selectColumn").length());
        JSONArray joins = queryParamsMap.getJSONArray("canJoinTableNameArray");
        // Only o is joined at parse time because o.f_org_name is a select item; d.f_dept_name is
        // not, so its join appears only once a condition uses it.
        assertEquals(1, joins.length());
        assertEquals("LEFT JOIN t_org o on o.id = u.f_org_id", joins.getJSONObject(0).getString("value"));
        // parse passes false to putJoinCondition for every select item, and this entry is expected
        // to carry useJoinByCount false.
        assertFalse(joins.getJSONObject(0).getBoolean("useJoinByCount"));
    }

    @Test
    void sampleConditionsJoinWhatTheyNeedInOrder() throws IOException {
        // With no sort field or order, ORDER BY falls back to u.id DESC.
        JSONObject sql = query(read("crud-conditions.json"), null, null);
        assertEquals("SELECT u.f_name u_f_name, u.f_age u_f_age, u.f_type u_f_type, o.f_org_name o_f_org_name\nFROM t_user u"
                + JOINS + WHERE + "\nORDER BY u.id DESC", sql.getString("querySql"));
        // The sample conditions reach the dept name, so the count SQL needs both joins as well.
        assertEquals("SELECT COUNT(0)\nFROM t_user u" + JOINS + WHERE, sql.getString("countSql"));
    }

    @Test
    void eachQueryTypeMakesItsCondition() throws IOException {
        // The text "null" asks for IS NULL, JSON array text feeds IN, and a two-date array becomes
        // a BETWEEN whose ends get 00:00:00 appended.
        JSONObject conditions = new JSONObject().put("u_f_age", "null").put("u_f_type", "[\"a\",\"b'c\"]")
                .put("u_f_date", "[\"2024-01-01\",\"2024-01-31\"]");
        // The sort order "descend" turns into DESC.
        JSONObject sql = query(conditions, "u.f_name", "descend");
        String querySql = sql.getString("querySql");
        assertTrue(querySql.contains("\n\tAND u.f_type IN ('a','b''c')"));
        assertTrue(querySql.contains("\n\tAND u.f_date BETWEEN '2024-01-01 00:00:00' AND '2024-01-31 00:00:00'"));
        assertTrue(querySql.contains("\n\tAND u.f_age IS NULL"));
        assertTrue(querySql.contains("FROM t_user u\n\tLEFT JOIN t_org o"));
        assertTrue(querySql.endsWith("\nORDER BY u.f_name DESC"));
        // No condition touches o or d here, so the count SQL has no join, while the query SQL
        // keeps the o join for its select item.
        assertFalse(sql.getString("countSql").contains("JOIN"));
    }

    @Test
    void plainTextInListQuotesEachValue() throws IOException {
        // Plain comma text is split and each part quoted, giving the same IN list as JSON array
        // text, with b'c written as 'b''c'.
        JSONObject conditions = new JSONObject().put("u_f_type", "a,b'c");
        assertTrue(query(conditions, null, null).getString("querySql").contains("\n\tAND u.f_type IN ('a','b''c')"));
        JSONObject config = read("crud-form.json");
        // Switching the third column's queryType to "not in" changes only the operator; the values
        // are handled the same way.
        config.getJSONArray("column").getJSONObject(2).put("queryType", "not in");
        String querySql = SQLParserUtil.getQuerySQL(queryParamsMap(config), conditions, null, null).getString("querySql");
        assertTrue(querySql.contains("\n\tAND u.f_type NOT IN ('a','b''c')"));
    }

    @Test
    void oracleDatesUseToDate() throws IOException {
        // An Oracle JDBC URL makes the date bounds go through TO_DATE.
        System.setProperty("spring.datasource.url", "jdbc:oracle:thin:@//localhost:1521/orcl");
        try {
            String querySql = query(new JSONObject().put("u_f_date", "[\"2024-01-01\",\"2024-01-31\"]"), null, null)
                    .getString("querySql");
            assertTrue(querySql.contains("BETWEEN TO_DATE('2024-01-01 00:00:00', 'yyyy-MM-dd HH24:mi:ss')"));
        } finally {
            // Cleared in finally so that the other tests, which run in any order, keep the default
            // date form.
            System.clearProperty("spring.datasource.url");
        }
    }

    @Test
    void singleStyleGivesTheQueryParts() throws IOException {
        // Single style returns the query parts without the SELECT, FROM and WHERE keywords;
        // condition carries the ORDER BY, countCondition does not.
        JSONObject result = SQLParserUtil.getSingleStyleQuerySQL(queryParamsMap(read("crud-form.json")),
                read("crud-conditions.json"), null, null);
        assertEquals("u.f_name u_f_name, u.f_age u_f_age, u.f_type u_f_type, o.f_org_name o_f_org_name",
                result.getString("items"));
        assertEquals("t_user u" + JOINS, result.getString("tableName"));
        assertEquals(CONDITION + "\nORDER BY u.id DESC", result.getString("condition"));
        assertEquals("COUNT(0)", result.getString("countItems"));
        assertEquals("t_user u" + JOINS, result.getString("countTableName"));
        assertEquals(CONDITION, result.getString("countCondition"));
    }

    @Test
    void badConfigOrConditionsThrow() throws IOException {
        // A condition key with no matching column gives code 400.
        assertEquals(400, assertThrows(ServiceException.class,
                () -> query(new JSONObject().put("u_f_nothing", "x"), null, null)).getCode());

        JSONObject queryParamsMap = queryParamsMap(read("crud-form.json"));
        // "like" matches none of the QueryTypeEnum values, and editing selectColumn after parse is
        // enough to make getQuerySQL reject it.
        queryParamsMap.getJSONObject("selectColumn").getJSONObject("u.f_name").put("queryType", "like");
        assertThrows(ServiceException.class,
                () -> SQLParserUtil.getQuerySQL(queryParamsMap, new JSONObject().put("u_f_name", "张"), null, null));

        JSONObject config = read("crud-form.json");
        // Without a join definition for o, parse fails on the select item o.f_org_name.
        config.getJSONObject("joinTableNameObject").remove("o");
        assertThrows(ServiceException.class, () -> queryParamsMap(config));
    }

    @Test
    void totalPagesRoundUp() {
        // Pages round up: 10 rows at 5 per page give 2 pages and 11 rows give 3, and the
        // BigInteger overload must agree.
        assertEquals(2, GetResUtil.getTotalPages(10, 5));
        assertEquals(3, GetResUtil.getTotalPages(11, 5));
        assertEquals(2, GetResUtil.getTotalPages(BigInteger.valueOf(10), 5));
        assertEquals(3, GetResUtil.getTotalPages(BigInteger.valueOf(11), 5));
    }
}
