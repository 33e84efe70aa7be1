/*
 * Syncs manufacturing routes from pdm_route into qcbd_qmcroute and merges their process rows. The
 * request JSON gives route ids, which are split into groups. For each group, initQmcRoute first
 * creates the missing qmc routes through RouteSyncHelper. Then alterProcessEntryRows loads both
 * route types and copies each pdm process row onto a qmc row, matched by link id or by parent and
 * operation number. Every group runs inside one required transaction, so an exception in any group
 * rolls back all of them, and the returned JSON then carries the stack trace as its message.
 */
package kd.qmc.qcbd.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.commonmodel.mservice.MserviceResult;
import kd.qmc.qcbd.business.helper.RouteSyncHelper;
import kd.qmc.qcbd.common.util.AverageAssignUtil;
import kd.qmc.qcbd.common.util.CopyUtil;
import kd.qmc.qcbd.common.util.StringQMCUtil;
import kd.qmc.qcbd.mservice.api.IManufactureRouteSyncService;

public class ManufactureRouteSyncServiceImpl implements IManufactureRouteSyncService {

    private final static Log logger = LogFactory.getLog(ManufactureRouteSyncServiceImpl.class);

    /**
     * {
     * "routerIds":["1394797234461684736","1394797234461684737"]
     * }
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONObject alterProcessEntry(String routParamStr) {
        MserviceResult<String> result = MserviceResult.newSuccessInstance();
        JSONObject resObj = null;
        logger.info("alterProcessEntry begin:" + routParamStr);
        try (TXHandle h = TX.required("alterProcessEntry")) {
            try {
                JSONObject routParam = JSON.parseObject(routParamStr);
                // If routerIds is absent, routParamArray is null and size() throws; the catch
                // below turns that into a fail result.
                JSONArray routParamArray = routParam.getJSONArray("routerIds");
                List<Long> routIds = new ArrayList<Long>(16);
                for (int i = 0; i < routParamArray.size(); i++) {
                    routIds.add(routParamArray.getLong(i));
                }
                // Ids are grouped with a maximum size of 10000, which keeps each IN filter below
                // bounded.
                List<List<Long>> routeIdGrp = AverageAssignUtil.getAssignListByMaxSize(routIds, 10000);
                // Order matters per group: alterProcessEntryRows loads qcbd_qmcroute rows that
                // initQmcRoute may have just created.
                for (List<Long> sRouteIDs : routeIdGrp) {
                    // 将工艺路线新数据插入qmc旧表中
                    initQmcRoute(sRouteIDs);
                    // 更新单据中的工艺路线分录
                    alterProcessEntryRows(sRouteIDs);
                }
            } catch (Exception ex) {
                // Rollback covers groups already processed before the failing one, not only the
                // current group.
                h.markRollback();
                result = MserviceResult.newFailInstance();
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
                result.setRetMsg(errMsg);
                logger.error("alterProcessEntry  error:" + errMsg);
            } finally {
                // Serializing and reparsing in finally means resObj is built from whichever
                // result, success or fail, is current.
                resObj = JSONObject.parseObject(JSONObject.toJSONString(result), JSONObject.class);
            }
        }
        logger.info("alterProcessEntry end:" + JSON.toJSONString(resObj));
        return resObj;
    }

    /**
     * 将工艺路线新数据插入qmc旧表中
     */
    private void initQmcRoute(List<Long> sRouteIDs) {
        QFilter qfilters = new QFilter("id", "in", sRouteIDs);
        DynamicObjectCollection qmcRoutes = QueryServiceHelper.query("qcbd_qmcroute", "id", qfilters.toArray());
        // 找出未同步的id
        List<Long> pdmRouteIDs = new ArrayList<Long>(16);
        for (Long sRouteID : sRouteIDs) {
            // Each requested id is scanned against the found qmc routes; ids already present count
            // as synced and are dropped.
            Optional<DynamicObject> routeOp = qmcRoutes.stream().filter(p -> p.getLong("id") == sRouteID).findFirst();
            if (routeOp.isPresent()) {
                // 排除已同步的
                continue;
            }
            pdmRouteIDs.add(sRouteID);
        }
        // When every id is already synced, no pdm query or helper call is made.
        if (pdmRouteIDs.size() <= 0) {
            return;
        }
        qfilters = new QFilter("id", "in", pdmRouteIDs);
        // Only audited routes (status "C") qualify, and only if some process row has checktype
        // "1013" or firstcheck true.
        qfilters.and("status", "=", "C");
        QFilter ctQfilters = new QFilter("processentry.checktype", "=", "1013");
        ctQfilters.or("processentry.firstcheck", "=", true);
        qfilters.and(ctQfilters);
        // 工艺路线基础表
        DynamicObjectCollection pdmRoutes = QueryServiceHelper.query("pdm_route", "id", qfilters.toArray());
        List<String> businesskeys = pdmRoutes.stream().map(p -> p.getString("id")).collect(Collectors.toList());
        // The qualifying ids are passed as strings with the "audit" action.
        new RouteSyncHelper().dealRoute(businesskeys, "audit");
    }

    /**
     * 处理单据中的工艺路线分录
     * 1、单据中的工艺路线可能不存在
     * 2、单据中的工艺分录对应关系可能不存在
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void alterProcessEntryRows(List<Long> sRouteIDs) {
        // 根据工艺路线id找到单据并处理
        DynamicObject[] qmcRoutes = BusinessDataServiceHelper.load(sRouteIDs.toArray(), EntityMetadataCache.getDataEntityType("qcbd_qmcroute"));
        // Both loads use the same ids; a route missing from either table is simply absent from
        // that array.
        DynamicObject[] pdmRoutes = BusinessDataServiceHelper.load(sRouteIDs.toArray(), EntityMetadataCache.getDataEntityType("pdm_route"));
        Map<Long, List<DynamicObject>> pdmRouteMap =
                Arrays.stream(pdmRoutes).collect(Collectors.groupingBy(x -> x.getLong("id")));
        for (DynamicObject qmcRoute : qmcRoutes) {
            Long id = qmcRoute.getLong("id");
            String origin = qmcRoute.getString("origin");
            List<DynamicObject> pdmRouteLst = pdmRouteMap.get(id);
            // A qmc route with no matching pdm route is left unchanged but is still saved below.
            if (pdmRouteLst == null || pdmRouteLst.size() < 1) {
                continue;
            }
            // Only routes whose origin is "A" get their rows merged.
            if (StringQMCUtil.inside(origin, new String[]{"A"})) {
                // 来源为A时，将工艺路线分录合并到单据中
                DynamicObject pdmRoute = pdmRouteLst.get(0);
                DynamicObjectCollection fromEntity = pdmRoute.getDynamicObjectCollection("processentry");
                DynamicObjectCollection toEntity = qmcRoute.getDynamicObjectCollection("processentry");
                if (toEntity == null) {
                    continue;
                }
                for (DynamicObject fromEntry : fromEntity) {
                    Long idFrom = fromEntry.getLong("id");// 原始单据的分录ID
                    Optional<DynamicObject> toRowOp =
                            toEntity.stream().filter(p -> p.getLong("route_procentryid") == idFrom).findFirst();
                    if (!toRowOp.isPresent()) {
                        String parent = fromEntry.getString("parent");
                        String operationno = fromEntry.getString("operationno");
                        List<DynamicObject> toRowLst = toEntity.stream()
                                .filter(p -> StringUtils.equalsIgnoreCase(p.getString("parent"), parent)
                                        && StringUtils.equalsIgnoreCase(p.getString("operationno"), operationno)
                                        && p.getLong("route_procentryid") == 0).collect(Collectors.toList());
                        // The row is linked only when exactly one row matches. With zero or two or
                        // more candidates, a new row is appended instead.
                        if (toRowLst.size() == 1) {
                            toRowLst.get(0).set("route_procentryid", idFrom);
                            toRowOp = toEntity.stream().filter(p -> p.getLong("route_procentryid") == idFrom).findFirst();
                        }
                    }
                    DynamicObject toNewEntry = null;
                    Set<String> ignoreKeys = new HashSet<String>();
                    if (toRowOp.isPresent()) {
                        // 更新的行
                        toNewEntry = toRowOp.get();
                        // Keeping the qmc row's own id stops the copy from overwriting the
                        // existing row's primary key.
                        ignoreKeys.add("id");
                    } else {
                        toNewEntry = toEntity.addNew();
                        // A new row records the pdm row id so later runs find it through the first
                        // lookup.
                        toNewEntry.set("route_procentryid", fromEntry.get("id"));
                    }
                    CopyUtil.copy(fromEntry, toNewEntry, ignoreKeys);
                }
            }
        }
        // Every loaded qmc route is saved in one call, whether or not its rows changed.
        SaveServiceHelper.save(qmcRoutes);
    }

}
