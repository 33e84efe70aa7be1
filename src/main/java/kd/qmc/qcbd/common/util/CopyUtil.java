/*
 * Copies field values from one data object to another by walking the source type's properties.
 */
package kd.qmc.qcbd.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 数据对象字段复制
 */
public class CopyUtil {

    /**
     * 将 from 的字段值复制到 to，跳过 ignoreKeys 中的字段和分录
     */
    public static void copy(DynamicObject from, DynamicObject to, Set<String> ignoreKeys) {
        for (IDataEntityProperty property : from.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = from.get(name);
            // Entry collections are skipped, so the target's entries stay as they were.
            if (!ignoreKeys.contains(name) && !(value instanceof DynamicObjectCollection)) {
                to.set(name, value);
            }
        }
    }
}
