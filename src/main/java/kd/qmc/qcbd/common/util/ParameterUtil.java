/*
 * Reads the key/value entry rows of the qcbd_sysconfig record with a given number into a map.
 */
package kd.qmc.qcbd.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 质量管理系统参数（qcbd_sysconfig）
 */
public class ParameterUtil {

    /**
     * 指定编码的系统参数分录：attrkey -> attrvalue；没有时为空 Map
     */
    public static Map<String, String> getQmcSystemPropMap(String number) {
        // LinkedHashMap keeps the query's row order, and a repeated key keeps its last value.
        Map<String, String> props = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("qcbd_sysconfig",
            "entryentity.attrkey attrkey,entryentity.attrvalue attrvalue", new QFilter("number", "=", number).toArray())) {
            // Rows with a blank attrkey are dropped.
            if (StringUtils.isNotBlank(row.getString("attrkey"))) {
                props.put(row.getString("attrkey"), row.getString("attrvalue"));
            }
        }
        return props;
    }

    public static String getQmcSystemProp(String number, String key) {
        // Runs the full query on every call and returns null when the number or key is absent.
        return getQmcSystemPropMap(number).get(key);
    }
}
