/*
 * Handles routings only when the operation is audit. It loads each pdm_route by id and copies its
 * non-entry fields into a new qcbd_qmcroute marked with origin A. All copies are then saved in one
 * call.
 */
package kd.qmc.qcbd.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.common.util.CopyUtil;

/**
 * 工艺路线同步到质量工艺路线
 */
public class RouteSyncHelper {

    private static final Log logger = LogFactory.getLog(RouteSyncHelper.class);

    /**
     * 工艺路线审核（opKey 为 audit）时，生成同 id 的质量工艺路线，表头字段取自工艺路线，来源为 A；
     * 工序分录由调用方合并。
     */
    public void dealRoute(List<String> ids, String opKey) {
        if (!"audit".equals(opKey)) {
            return;
        }
        // Duplicate ids are dropped so each routing is loaded and copied once. Each id must parse
        // as a long, or Long.valueOf throws NumberFormatException.
        Object[] routeIds = ids.stream().distinct().map(Long::valueOf).toArray();
        DynamicObject[] pdmRoutes =
            BusinessDataServiceHelper.load(routeIds, EntityMetadataCache.getDataEntityType("pdm_route"));
        List<DynamicObject> qmcRoutes = new ArrayList<>(pdmRoutes.length);
        for (DynamicObject pdmRoute : pdmRoutes) {
            DynamicObject qmcRoute = BusinessDataServiceHelper.newDynamicObject("qcbd_qmcroute");
            // The empty ignore set means no property is skipped except the entry collections that
            // CopyUtil always leaves out.
            CopyUtil.copy(pdmRoute, qmcRoute, new HashSet<>());
            qmcRoute.set("origin", "A");
            qmcRoutes.add(qmcRoute);
        }
        SaveServiceHelper.save(qmcRoutes.toArray(new DynamicObject[0]));
        logger.info("dealRoute created qcbd_qmcroute:" + qmcRoutes.size());
    }
}
