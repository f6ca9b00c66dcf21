/*
 * Spring component for DICTIONARY configs. parse hands back the very object it receives,
 * unchanged, so the caller and the result share one instance.
 */
package com.af.v4.system.common.liuli.config.parser.dict;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 字典配置解析器
 */
@Component
public class DictionaryConfigParser extends ConfigParser {

    @Override
    public JSONObject parse(final JSONObject params) {
        return params;
    }

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.DICTIONARY;
    }
}
