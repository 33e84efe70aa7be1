package kd.bos.service.upgrade;

/**
 * Stand-in for the platform: the outcome of an upgrade step; a success until set otherwise.
 */
public class UpgradeResult {

    private boolean success = true;

    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
