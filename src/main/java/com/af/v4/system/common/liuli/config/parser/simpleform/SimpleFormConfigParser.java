/*
 * Spring component for SIMPLE_FORM configs whose parse returns the given object as is, the same
 * instance, without reading any of its fields.
 */
package com.af.v4.system.common.liuli.config.parser.simpleform;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 简单表单配置解析器
 */
@Component
public class SimpleFormConfigParser extends ConfigParser {

    @Override
    public JSONObject parse(final JSONObject params) {
        return params;
    }

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.SIMPLE_FORM;
    }
}
