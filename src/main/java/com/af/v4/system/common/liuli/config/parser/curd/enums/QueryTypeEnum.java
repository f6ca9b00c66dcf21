/*
 * Query types keyed by the exact operator text a column config names, such as "between" or
 * "%like%"; toType maps that text back to a constant.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

/**
 * 查询类型
 */
public enum QueryTypeEnum {
    EQUALS("="),
    NO_EQUALS("!="),
    LESS_THAN("<"),
    LESS_THAN_EQUALS("<="),
    GREATER_THAN(">"),
    GREATER_THAN_EQUALS(">="),
    INNER_LIKE("%like%"),
    LEFT_LIKE("%like"),
    RIGHT_LIKE("like%"),
    IN("in"),
    NOT_IN("not in"),
    BETWEEN("between");

    private final String value;

    QueryTypeEnum(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 是否为已有的查询类型 */
    public static boolean is(final String value) {
        return toType(value) != null;
    }

    /** 由查询类型的值得到枚举，没有时为 null */
    public static QueryTypeEnum toType(final String value) {
        // Linear, case-sensitive search: "not in" finds NOT_IN, but "NOT IN", "like" and a null
        // value all give null.
        for (QueryTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
