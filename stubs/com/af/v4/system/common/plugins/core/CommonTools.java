package com.af.v4.system.common.plugins.core;

import org.json.JSONArray;

import java.util.StringJoiner;

/**
 * 通用工具
 * <p>
 * 替身：代替厂商 plugins 模块的 CommonTools，只有本模块用到的成员。
 */
public class CommonTools {

    /** 把数组各项拼成 IN 条件用的字符串列表，如 'a','b''c' */
    public static String union(final JSONArray array) {
        StringJoiner joiner = new StringJoiner(",");
        for (Object item : array) {
            joiner.add("'" + String.valueOf(item).replace("'", "''") + "'");
        }
        return joiner.toString();
    }
}
