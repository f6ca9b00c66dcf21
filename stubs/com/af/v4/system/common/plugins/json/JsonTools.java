package com.af.v4.system.common.plugins.json;

import org.json.JSONArray;

/**
 * JSON 工具
 * <p>
 * 替身：代替厂商 plugins 模块的 JsonTools，只有本模块用到的成员。
 */
public class JsonTools {

    /** 把文本解析为 JSON 数组 */
    public static JSONArray parseArray(final String text) {
        return new JSONArray(text);
    }
}
