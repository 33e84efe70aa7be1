/*
 * Generic result holder for micro-service calls, with a code string, a message and a typed
 * payload. The two factories preset only the code, to "0" or "-1", and leave the message and data
 * null for the caller to fill.
 */
package kd.qmc.qcbd.business.commonmodel.mservice;

/**
 * 微服务返回结果：retCode "0" 成功，"-1" 失败
 */
public class MserviceResult<T> {

    private String retCode;

    private String retMsg;

    private T data;

    public static <T> MserviceResult<T> newSuccessInstance() {
        MserviceResult<T> result = new MserviceResult<>();
        result.setRetCode("0");
        return result;
    }

    /**
     * Callers set retMsg and data themselves after creating the instance.
     */
    public static <T> MserviceResult<T> newFailInstance() {
        MserviceResult<T> result = new MserviceResult<>();
        result.setRetCode("-1");
        return result;
    }

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
