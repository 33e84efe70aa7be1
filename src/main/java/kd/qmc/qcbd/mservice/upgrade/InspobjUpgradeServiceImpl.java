/*
 * Fills the first-entry key and entry number of inspection-object detail rows for four kinds of
 * inspection bill, limited to rows whose entries are unjoined and not second checks. The upgrade
 * hook runs the four repairs in sequence inside one named background task, logs any exception and
 * returns an empty result without waiting. An exception in one repair stops the repairs after it.
 * Each repair checks that both tables and the finspfirstentrykey column exist, collects the
 * matching entry ids, and then updates the detail table in batches of 10000 ids.
 */
package kd.qmc.qcbd.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * 兼容检验对象等相关单据检验项目明细表的分录ID刷新
 */
public class InspobjUpgradeServiceImpl implements IUpgradeService {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(InspobjUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String qmcRouteKey,
        String sqlFileName) {

        ThreadPools.executeOnce("InspobjUpgradeServiceImpl", () -> {
            try {
                // Each call pairs an inspection entry table with its object detail table and with
                // the entity number that detail rows store in fentitynumberid.
                repairDatas("t_qcp_inspentry", "t_qcbd_qcpo_entry","qcp_incominginspct");
                repairDatas("t_qcpp_inspentry", "t_qcbd_qcppo_entry","qcpp_manuinspec");
                repairDatas("t_qcas_inspentry", "t_qcbd_qcas_entry","qcas_saleinspec");
                repairDatas("t_qcnp_inspentry", "t_qcbd_otho_entry","qcnp_invbalinspec");
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });

        return new UpgradeResult();
    }

    private void repairDatas(String inspectTableName, String inspObjTableName, String inspectEntityName) {
        // 质量管理库路由键
        String qmcRouteKey = "qmc";
        DBRoute dbRoute = new DBRoute(qmcRouteKey);

        // 是否存在所需要的检验对象明细表
        if (!DB.exitsTable(dbRoute, inspectTableName) || !DB.exitsTable(dbRoute, inspObjTableName)) {
            // 如果找到不对应的表结构，直接返回
            return;
        }

        // 当新字段finspfirstentrykey不存在时，直接返回
        List<String> columnNames = DB.getColumnNames(dbRoute, inspObjTableName);
        // Column names are compared ignoring case, so the check holds whichever case the database
        // reports.
        if (columnNames.stream().noneMatch(o -> StringUtils.equalsIgnoreCase(o, "finspfirstentrykey"))) {
            return;
        }

        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append(String.format("select fentryid from %s", inspectTableName));
        // Only entries with fjoinqty 0 and fsecondck '0' are selected, and their fentryid values
        // become the fbillentryid keys to update.
        selectSql.append("where fjoinqty = 0 and fsecondck = '0'");
        DataSet rows = DB.queryDataSet(this.getClass().getName(), dbRoute, selectSql);
        List<Object> entryIds = new ArrayList<>();
        for (Row row : rows) {
            entryIds.add(row.getString("fentryid"));
        }
        rows.close();
        
        // 分批更新，每批10000条
        int entryIdsSize = entryIds.size();
        // Example: 25000 ids give i = 0, 1 and 2, with ranges 0–10000, 10000–20000 and
        // 20000–25000.
        for (int i = 0; i <= entryIdsSize / 10000; i++) {
            int endIndex = Math.min(entryIdsSize, (i + 1) * 10000);
            // Each slice is passed straight into the IN list of one update statement.
            List<Object> onceIdList = entryIds.subList(i * 10000, endIndex);
            updateOnce(inspObjTableName, inspectEntityName, dbRoute, onceIdList);
        }
    }

    /**
     * 分批刷数据
     */
    private void updateOnce(String inspObjTableName, String inspectEntityName, DBRoute dbRoute,
        List<Object> onceIdList) {
        SqlBuilder updateSql = new SqlBuilder();
        updateSql.append(String.format("update %s", inspObjTableName));
        // Sets finspfirstentrykey to "matintoentity_" plus the row's own fbillentryid (id 123
        // gives "matintoentity_123") and sets fentrynumber to "matintoentity", limited to rows of
        // the given entity.
        updateSql.append(
            "set finspfirstentrykey = concat('matintoentity_', fbillentryid), fentrynumber = 'matintoentity' where fentitynumberid = ? and",
            inspectEntityName);
        updateSql.appendIn("fbillentryid", onceIdList);
        DB.update(dbRoute, updateSql);
    }

}
