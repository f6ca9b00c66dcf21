/*
 * Picks the concrete parser class for a configuration type and hands back the Spring-managed bean
 * of that class, so callers get the container's instance rather than constructing one. Every
 * subclass supplies parse, which turns a request JSON into a result JSON, and getType, which
 * reports the type it handles.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.CRUDFormConfigParser;
import com.af.v4.system.common.liuli.config.parser.dict.DictionaryConfigParser;
import com.af.v4.system.common.liuli.config.parser.json.JSONConfigParser;
import com.af.v4.system.common.liuli.config.parser.json.LogicConfigParser;
import com.af.v4.system.common.liuli.config.parser.report.ReportConfigParser;
import com.af.v4.system.common.liuli.config.parser.simpleform.SimpleFormConfigParser;
import com.af.v4.system.common.liuli.config.parser.sql.SQLConfigParser;
import com.af.v4.system.common.liuli.config.parser.workflow.WorkFlowConfigParser;
import com.af.v4.system.common.liuli.config.parser.xml.XMLConfigParser;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public abstract class ConfigParser {

    /**
     * Maps the type to a subclass with a switch; any type value not listed among the cases falls
     * through to the JSON parser.
     */
    public static ConfigParser build(LiuLiConfigTypeEnum liuLiConfigTypeEnum) {
        Class<? extends ConfigParser> clazz;
        switch (liuLiConfigTypeEnum) {
            case CRUD_FORM -> clazz = CRUDFormConfigParser.class;
            case SIMPLE_FORM -> clazz = SimpleFormConfigParser.class;
            case LOGIC -> clazz = LogicConfigParser.class;
            case SQL -> clazz = SQLConfigParser.class;
            case REPORT -> clazz = ReportConfigParser.class;
            case XML -> clazz = XMLConfigParser.class;
            case DICTIONARY -> clazz = DictionaryConfigParser.class;
            case WORK_FLOW -> clazz = WorkFlowConfigParser.class;
            default -> clazz = JSONConfigParser.class;
        }
        // Looks the parser up in the Spring context by class, so that subclass must be registered
        // as a bean for this call to return it.
        return SpringUtils.getBean(clazz);
    }

    /**
     * Receives the caller's parameter object and returns the parsed configuration; each subclass
     * defines the expected keys.
     */
    public abstract JSONObject parse(JSONObject params);

    public abstract LiuLiConfigTypeEnum getType();

}
