/*
 * Repairs item rows in the inspection item table whose stored entry count (fitementryqty) is zero
 * by recounting their rows in the entry table and writing that count back. The upgrade hook hands
 * the work to a one-off background task and returns an empty result at once, so the upgrade
 * neither waits for nor sees the outcome, and any exception is only logged. repairDatas reads the
 * zero-count ids and splits them into batches of 1000. For each batch it runs one grouped count
 * query and one multi-statement update.
 */
package kd.qmc.qcbd.mservice.upgrade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.common.util.AverageAssignUtil;

/**
 * 兼容已统计检验项目组的检验项目下检验项目数量为0问题
 */
public class InspectionItemsServiceImpl implements IUpgradeService {

    /**
     * Shared logger, used only to record the stack trace of a failed background repair.
     */
    private static Log logger = LogFactory.getLog(InspectionItemsServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String qmcRouteKey,
        String sqlFileName) {

        // executeOnce with a fixed key runs the repair in the background under that name, and the
        // UpgradeResult below is built without waiting for it to finish.
        ThreadPools.executeOnce("InspectionItemsServiceImpl", () -> {
            try {
                String inspectTableName = "t_qcbd_inspecitems_entry";
                String inspObjTableName = "t_qcbd_inspectionitems";
                repairDatas(inspectTableName, inspObjTableName);
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });

        return new UpgradeResult();
    }

    private void repairDatas(String inspectTableName, String inspObjTableName) {
        // 质量管理库路由键
        String qmcRouteKey = "qmc";
        // The method does nothing when either table is absent on the qmc route or when no item has
        // a zero count.
        DBRoute dbRoute = new DBRoute(qmcRouteKey);

        // 是否存在所需要的表
        if (!DB.exitsTable(dbRoute, inspectTableName) || !DB.exitsTable(dbRoute, inspObjTableName)) {
            // 如果找到不对应的表结构，直接返回
            return;
        }

        // 筛选检验项目数量为0的检验项目ID集合
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append(String.format("select fid from %s", inspObjTableName));
        selectSql.append("where fitementryqty = 0");
        DataSet dsBills = getRowsData(dbRoute, selectSql);
        // The data set is copied into a plain collection and closed before the id list is built,
        // so no query cursor stays open across the later updates.
        DynamicObjectCollection billColls = new ORMImpl().toPlainDynamicObjectCollection(dsBills);
        dsBills.close();
        List<Long> billIdList = billColls.stream().map(p -> p.getLong("fid")).collect(Collectors.toList());
        if (billIdList.isEmpty()) {
            return;
        }

        // 单次操作数据量：1000
        List<List<Long>> billSetRows = AverageAssignUtil.getAssignShardList(billIdList, 1000);
        // Example: 2500 zero-count ids give shards of about 1000 ids each, and each shard bounds
        // the IN list of one count query.
        for (List<Long> billSetRow : billSetRows) {
            // 汇总分录的数据 检验项目分录的fid: count(fid)
            SqlBuilder strSql = new SqlBuilder();
            strSql.append(String.format("select fid,count(fid) from %s", inspectTableName));
            strSql.append("where");
            strSql.appendIn("fid", billSetRow.toArray());
            strSql.append("group by fid ;");
            // Ids that have no entry rows produce no group, so they never reach the map and keep
            // their zero count.
            try (DataSet rows = getRowsData(dbRoute, strSql)) {
                // <"检验项目明细表 fid", "明细记录数：count(fid)">
                HashMap<Long, Integer> billIdMap = new HashMap<>(16);
                for (Row row : rows) {
                    // The count column is read by its literal expression name "count(fid)" because
                    // the query gives it no alias.
                    billIdMap.put(row.getLong("fid"), row.getInteger("count(fid)"));
                }

                // 更新检验项目下分录的数量
                SqlBuilder updateSql = new SqlBuilder();
                Iterator<Map.Entry<Long, Integer>> iterator = billIdMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, Integer> entry = iterator.next();
                    // Each map entry appends one parameterised update ended by ";", so a shard
                    // with n counted ids sends n statements in a single DB.update call.
                    updateSql.append(String.format("update %s", inspObjTableName));
                    updateSql.append("set fitementryqty = ?", entry.getValue());
                    updateSql.append("where fid = ?", entry.getKey());
                    updateSql.append(";");
                }
                // Skipped when the shard found no entry rows, so no empty statement is sent.
                if (!updateSql.isEmpty()) {
                    updateSqls(dbRoute, updateSql);
                }
            }
        }
    }

    private void updateSqls(DBRoute dbRoute, SqlBuilder updateSql) {
        DB.update(dbRoute, updateSql);
    }

    private DataSet getRowsData(DBRoute dbRoute, SqlBuilder strSql) {
        return DB.queryDataSet(getClass().getName(), dbRoute, strSql);
    }

}
