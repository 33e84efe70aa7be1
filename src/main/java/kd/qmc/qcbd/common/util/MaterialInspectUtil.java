/*
 * Builds filters and queries qcbd_materialinspect records for an org and business type, optionally
 * narrowed to one material.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料检验信息（qcbd_materialinspect）查询
 */
public class MaterialInspectUtil {

    private static final String ENTITY = "qcbd_materialinspect";

    /**
     * 质检组织的物料检验信息中，分录业务类型为 bizType 的记录；第一个过滤条件可再追加物料条件
     */
    public static QFilter[] buildInspectQfilter(String bizType, Long orgId) {
        // The conditions are ANDed into one QFilter, so the array has a single element that
        // callers can extend.
        return new QFilter("org.id", "=", orgId).and("entryentity.biztype.number", "=", bizType).toArray();
    }

    public static DynamicObjectCollection queryInspectMaterial(QFilter[] filters) {
        // Each row carries the record id, the material master id, the no-check flag and a supplier
        // id from the entries.
        return QueryServiceHelper.query(ENTITY, "id,masterid,entryentity.nocheckflag,entryqcp.supplier.id", filters);
    }

    public static DynamicObjectCollection queryInspectMaterial(Long materialId, Long orgId, String bizType) {
        QFilter[] filters = buildInspectQfilter(bizType, orgId);
        // Relies on QFilter.and changing filters[0] itself, since its return value is discarded.
        filters[0].and("masterid", "=", materialId);
        return queryInspectMaterial(filters);
    }
}
