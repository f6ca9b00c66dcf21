/*
 * Command-line demo. It starts a Spring context by package scan, parses the config file with the
 * parser for the named type and prints the result. For CRUD_FORM with a conditions file, it also
 * prints the single-style query parts.
 */
package com.af.v4.system.common.liuli;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：在 Spring 容器中解析一份琉璃配置
 * <p>
 * 参数：配置类型 配置文件 [查询条件文件 [排序字段 [排序顺序]]]
 */
public class ConfigParserExample {

    public static void main(final String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common")) {
            // args[0] must be a constant name such as CRUD_FORM, spelled exactly; otherwise
            // valueOf throws IllegalArgumentException.
            LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.valueOf(args[0]);
            JSONObject result = ConfigParser.build(type).parse(new JSONObject(Files.readString(Path.of(args[1]))));
            System.out.println(result.toString(2));
            if (type == LiuLiConfigTypeEnum.CRUD_FORM && args.length > 2) {
                JSONObject conditions = new JSONObject(Files.readString(Path.of(args[2])));
                // When the sort field or sort order argument is missing, null is passed in its
                // place.
                System.out.println(SQLParserUtil.getSingleStyleQuerySQL(result.getJSONObject("queryParamsMap"), conditions,
                        args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null).toString(2));
            }
        }
    }
}
