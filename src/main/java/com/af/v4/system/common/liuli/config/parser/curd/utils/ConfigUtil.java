package com.af.v4.system.common.liuli.config.parser.curd.utils;

/**
 * 配置工具
 */
public class ConfigUtil {

    /** 把配置里写的字段或 JOIN 表达式转为查询 SQL 中的文本 */
    public static String parseKey(final String key) {
        // Only trims; a null key throws NullPointerException.
        return key.trim();
    }
}
