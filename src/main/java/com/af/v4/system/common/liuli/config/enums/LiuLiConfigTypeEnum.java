/*
 * Config kinds; each one is the getType value of exactly one parser shown here.
 */
package com.af.v4.system.common.liuli.config.enums;

/**
 * 琉璃配置类型
 */
public enum LiuLiConfigTypeEnum {
    CRUD_FORM,
    SIMPLE_FORM,
    LOGIC,
    SQL,
    REPORT,
    XML,
    DICTIONARY,
    WORK_FLOW,
    JSON
}
