package com.af.v4.system.common.core.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 工具：从运行中的 Spring 容器取 Bean
 * <p>
 * 替身：代替厂商 core 模块的 SpringUtils，只有本模块用到的成员。
 */
@Component
public class SpringUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    /** 获取指定类型的 Bean */
    public static <T> T getBean(final Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    @Override
    public void setApplicationContext(final ApplicationContext context) {
        applicationContext = context;
    }
}
