/*
 * Spring component for JSON configs whose parse returns its argument itself, with no copy or
 * check, as the test asserts with assertSame.
 */
package com.af.v4.system.common.liuli.config.parser.json;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * JSON配置解析器
 */
@Component
public class JSONConfigParser extends ConfigParser {

    @Override
    public JSONObject parse(final JSONObject params) {
        return params;
    }

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.JSON;
    }
}
