package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stand-in for the platform: calls another app's service; the stand-in reaches the class kd.bos.stub.&lt;serviceName&gt;.
 */
public class DispatchServiceHelper {

    /**
     * cloudId and appId go unused here; the platform routes the call by them.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        try {
            Class<?> type = Class.forName("kd.bos.stub." + serviceName);
            Method method = Arrays.stream(type.getMethods()).filter(m -> m.getName().equals(methodName)).findFirst()
                .orElseThrow(() -> new NoSuchMethodException(methodName));
            return method.invoke(type.getConstructor().newInstance(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
