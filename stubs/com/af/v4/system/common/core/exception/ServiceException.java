package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 * <p>
 * 替身：代替厂商 core 模块的 ServiceException，只有本模块用到的成员。
 */
public class ServiceException extends RuntimeException {

    private final int code;

    public ServiceException(final String message, final int code) {
        super(message);
        this.code = code;
    }

    /** 错误码 */
    public int getCode() {
        return code;
    }
}
