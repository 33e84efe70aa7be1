package kd.bos.servicehelper.devportal;

/**
 * Stand-in for the platform: in the stand-in an app's id is its number.
 */
public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
