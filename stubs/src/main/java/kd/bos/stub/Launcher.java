package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's part of calling a service: {@code Launcher <class> <method> <json>...}.
 * Makes the class with its no-arg constructor, converts each JSON text to the declared parameter type
 * (a String may also be given as plain text; DynamicObject or List&lt;DynamicObject&gt; as
 * {"entity":"...","ids":[...]}, loaded from the store), calls the method and prints the result as JSON.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        Class<?> type = Class.forName(args[0]);
        Method method = Arrays.stream(type.getMethods())
            .filter(m -> m.getName().equals(args[1]) && m.getParameterCount() == args.length - 2).findFirst()
            .orElseThrow(() -> new NoSuchMethodException(args[1] + " with " + (args.length - 2) + " parameters"));
        Type[] types = method.getGenericParameterTypes();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            params[i] = convert(args[i + 2], types[i]);
        }
        Object result = method.invoke(type.getConstructor().newInstance(), params);
        System.out.println(result instanceof String ? result : JSON.toJSONString(result));
    }

    private static Object convert(String text, Type type) {
        if (type == String.class) {
            try {
                return JSON.parseObject(text, String.class);
            } catch (JSONException e) {
                return text;
            }
        }
        boolean list = type instanceof ParameterizedType
            && ((ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class;
        if (type == DynamicObject.class || list) {
            JSONObject ref = JSON.parseObject(text);
            DynamicObject[] objects = BusinessDataServiceHelper.load(ref.getJSONArray("ids").toArray(),
                EntityMetadataCache.getDataEntityType(ref.getString("entity")));
            return list ? Arrays.asList(objects) : objects[0];
        }
        return JSON.parseObject(text, type);
    }
}
