/*
 * Join kinds with the SQL keyword text each one writes, read through getValue; LEFT_OUT_JOIN
 * writes LEFT JOIN.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

/**
 * 表连接类型
 */
public enum JoinTypeEnum {
    LEFT_OUT_JOIN("LEFT JOIN");

    private final String value;

    JoinTypeEnum(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
