/*
 * Links quality route process entries that lack a route-process entry id to the matching
 * operations in the supply chain route operation table. The hook runs synchronously. It reads the
 * unlinked entries of routes with forigin 'A' from the qmc database, groups them by route id, and
 * passes route ids in batches of up to 10000 to updateRoute. updateRoute loads the operations for
 * a batch from the scm database, matches rows by parent id and operation number, and writes the
 * found entry ids back in one batch update. A failing batch is logged and the next one still runs,
 * and the returned result is always empty.
 */
package kd.qmc.qcbd.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.common.errorcode.QmcErrorCodeUtils;
import kd.qmc.qcbd.common.util.AverageAssignUtil;
import kd.qmc.qcbd.common.util.UpgradeSqlUtil;

/**
 * Holds no state besides the logger; the ORM instance is created per call and passed down to
 * updateRoute.
 */
public class QmcRouteServiceImpl implements IUpgradeService {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(QmcRouteServiceImpl.class);
    
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String qmcRouteKey,
        String sqlFileName) {
        
        try {
            // orm模型
            ORM orm = ORM.create();
            DBRoute routeQmc = DBRoute.of("qmc");
            // t_qcbd_qroute
            SqlBuilder sbSql = new SqlBuilder();
            sbSql.append("select routeEntry.fid,routeEntry.fentryid,routeEntry.frouteprocentryid,routeEntry.fsrcopentryid,routeEntry.fparentid,routeEntry.foperationno from t_qcbd_qroute route ");
            sbSql.append("inner join t_qcbd_rproentry routeEntry on route.fid =routeEntry.fid ");
            // Rows qualify while frouteprocentryid is 0 or null, so entries linked by an earlier
            // run drop out of this query.
            sbSql.append("where  route.forigin='A' and (routeEntry.frouteprocentryid=0 or routeEntry.frouteprocentryid is null)");
            DataSet routeRS =
                DB.queryDataSet(QmcRouteServiceImpl.class.getName(), routeQmc, sbSql);
            // 按工艺路线ID分组的质量工艺工序分录
            DynamicObjectCollection routeObj = orm.toPlainDynamicObjectCollection(routeRS);
            routeRS.close();
            // routeMap holds every selected entry of a route under its fid and is only read by
            // each updateRoute call.
            Map<Long, List<DynamicObject>> routeMap =
                routeObj.stream().collect(Collectors.groupingBy(x -> x.getLong("fid")));
            // idLst gets one element per entry row, so a route id appears once for each of its
            // unlinked entries.
            List<Long> idLst = routeObj.stream().map(p -> p.getLong("fid")).collect(Collectors.toList());
            List<List<Long>> routeIdLstGrp = AverageAssignUtil.getAssignListByMaxSize(idLst, 10000);
            // The counter only numbers batches in the log.
            int i = 0;
            for (List<Long> routeIdLst : routeIdLstGrp) {
                try {
                    i = i + 1;
                    logger.info("AssignList Count" + i);
                    // Catching per batch lets the remaining batches run after one throws, for
                    // example when updateRoute rejects a missing scm table.
                    updateRoute(orm, routeMap, routeIdLst);
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        } catch (Exception ex) {
            logger.error("beforeExecuteSqlWithResult AssignList" + ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
        return new UpgradeResult();
    }

    /**
     * 更新质量工艺数据
     */
    private void updateRoute(ORM orm, Map<Long, List<DynamicObject>> routeMap, List<Long> routeIdLst) {
        // 质量管理数据库
        DBRoute routeQmc = DBRoute.of("qmc");
        // 供应链数据库
        DBRoute routeMMC = DBRoute.of("scm");
        // 校验工艺路线工序表是否存在
        if (!DB.exitsTable(routeMMC, "t_pdm_routeoperation")) {
            // Thrown when the operation table is absent on scm, and the caller logs it per batch.
            throw new KDException(
                QmcErrorCodeUtils.create("exsittablet_pdm_routeoperation", "error no table t_pdm_routeoperation")
                    .getErrorCode());
        }
        // t_pdm_routeoperation
        SqlBuilder sbSql = new SqlBuilder();
        // 判断是否存在源工序分录字段
        Boolean existSrcOpentryIdCol = DB.existColumn(routeMMC, "t_pdm_routeoperation", "fsrcopentryid");
        // fsrcopentryid is selected only when the column exists, and the later read of it is
        // guarded by the same flag.
        sbSql.append("select fid,fentryid,fparentid,foperationno");
        if (existSrcOpentryIdCol) {
            sbSql.append(",fsrcopentryid");
        }
        sbSql.append(" from t_pdm_routeoperation where");
        sbSql.appendIn("fid", routeIdLst.toArray());
        DataSet routeMMCRS =
            DB.queryDataSet(QmcRouteServiceImpl.class.getName(), routeMMC, sbSql);
        
        DynamicObjectCollection routeMMCObj = orm.toPlainDynamicObjectCollection(routeMMCRS);
        routeMMCRS.close();
        Map<Long, List<DynamicObject>> routeMMCMap =
            routeMMCObj.stream().collect(Collectors.groupingBy(x -> x.getLong("fid")));
        
        List<Object[]> paramList = new ArrayList<>();
        // Route ids missing from either side are skipped, so only routes present in both databases
        // get linked.
        for (Long routId : routeIdLst) {
            List<DynamicObject> routeRows = routeMap.get(routId);
            List<DynamicObject> routeMMCRows = routeMMCMap.get(routId);
            if (routeRows != null && routeRows.size() > 0 && routeMMCRows != null && routeMMCRows.size() > 0) {
                //routeid相同才做关联
                for (DynamicObject routeRow : routeRows) {
                    String fparentid = routeRow.getString("fparentid");
                    String foperationno = routeRow.getString("foperationno");
                    Long fentryIdQmc = routeRow.getLong("fentryid");
                    // A qmc entry matches an operation when both fparentid and foperationno are
                    // equal, ignoring case.
                    List<DynamicObject> routeMMCRowsMatch = routeMMCRows.stream()
                        .filter(p -> StringUtils.equalsIgnoreCase(fparentid, p.getString("fparentid"))
                            && StringUtils.equalsIgnoreCase(foperationno, p.getString("foperationno")))
                        .collect(Collectors.toList());
                    
                    if (routeMMCRowsMatch != null && routeMMCRowsMatch.size() > 0) {
                        // When several operations match, the first in query order is used, and
                        // entries with no match are left unchanged.
                        DynamicObject routeMMCRow = routeMMCRowsMatch.get(0);
                        Long entryIDMMC = routeMMCRow.getLong("fentryid");
                        Long srcopentryidMMC = entryIDMMC;
                        if (existSrcOpentryIdCol) {
                            Long srcopentryidMMCS = routeMMCRow.getLong("fsrcopentryid");
                            // The source id falls back to the operation's own entry id when the
                            // column is absent or 0. Example: entry 501 with source 0 writes 501
                            // to both columns, while source 300 writes 501 and 300.
                            if (0 != srcopentryidMMCS) {
                                srcopentryidMMC = srcopentryidMMCS;
                            }
                        }
                        // The parameter order follows the update placeholders: route-process entry
                        // id, source entry id, route id, qmc entry id.
                        Object[] param = new Object[] {entryIDMMC, srcopentryidMMC, routId, fentryIdQmc};
                        paramList.add(param);
                    }
                }
            }
        }
        String updateSql =
            "update t_qcbd_rproentry set frouteprocentryid=?,fsrcopentryid=?  where fid =? and fentryid =?";
        // Nothing is sent when no entry in the batch matched.
        if (paramList.size() > 0) {
            UpgradeResult result = UpgradeSqlUtil.excuteSqlBatch(QmcRouteServiceImpl.class.getName(), updateSql,
                routeQmc, paramList);
            if(!result.isSuccess()) {
                // A failed batch update becomes a KDException carrying the error info, which the
                // caller logs before moving on.
                throw new KDException(QmcErrorCodeUtils.create("updaterproentry", result.getErrorInfo()).getErrorCode());
            }
        }
    }
}
