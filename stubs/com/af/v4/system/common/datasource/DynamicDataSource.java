package com.af.v4.system.common.datasource;

import com.alibaba.druid.DbType;
import com.alibaba.druid.util.JdbcUtils;

/**
 * 动态数据源
 * <p>
 * 替身：代替厂商 datasource 模块的 DynamicDataSource，只有本模块用到的成员。
 * 当前数据源的 JDBC URL 取自系统属性 spring.datasource.url。
 */
public class DynamicDataSource {

    /** 当前数据源的数据库类型，未配置 URL 时为 null */
    public static DbType getDbType() {
        return JdbcUtils.getDbTypeRaw(System.getProperty("spring.datasource.url"), null);
    }
}
