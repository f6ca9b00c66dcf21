/*
 * Spring component for REPORT configs; parse returns its argument unchanged as the same object, so
 * later edits show in both.
 */
package com.af.v4.system.common.liuli.config.parser.report;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 报表配置解析器
 */
@Component
public class ReportConfigParser extends ConfigParser {

    @Override
    public JSONObject parse(final JSONObject params) {
        return params;
    }

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.REPORT;
    }
}
