/*
 * Wraps a platform ErrorCode whose code gets the qmc.qcbd. prefix, e.g. create("001", msg) yields
 * qmc.qcbd.001.
 */
package kd.qmc.qcbd.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 质量管理错误码
 */
public class QmcErrorCodeUtils {

    private final ErrorCode errorCode;

    /**
     * Private, so instances come only from create.
     */
    private QmcErrorCodeUtils(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public static QmcErrorCodeUtils create(String code, String message) {
        return new QmcErrorCodeUtils(new ErrorCode("qmc.qcbd." + code, message));
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
