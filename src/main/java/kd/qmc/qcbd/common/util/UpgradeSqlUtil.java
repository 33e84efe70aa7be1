/*
 * Helpers for upgrade scripts that check whether quality tables hold data and that run SQL. The
 * execution methods catch any exception, log it and return a failed UpgradeResult instead of
 * throwing.
 */
package kd.qmc.qcbd.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 升级脚本 SQL 工具：执行失败时返回 success 为 false 且带错误信息的 UpgradeResult，不抛出异常
 */
public class UpgradeSqlUtil {

    private static final Log logger = LogFactory.getLog(UpgradeSqlUtil.class);

    /**
     * 表中是否有数据
     */
    public static boolean existRecord(String algoKey, DBRoute route, String table) {
        // The DataSet is closed by try-with-resources even when reading fails.
        try (DataSet rows = DB.queryDataSet(algoKey, route, "select top 1 1 from " + table)) {
            return rows.hasNext();
        }
    }

    /**
     * 新客户：质量管理库中还没有检验方案
     */
    public static boolean isNewCustomer(String algoKey) {
        DBRoute route = DBRoute.of("qmc");
        // A missing table counts as new. Because || short-circuits, existRecord runs only when the
        // table exists.
        return !DB.exitsTable(route, "t_qcbd_inspectpro") || !existRecord(algoKey, route, "t_qcbd_inspectpro");
    }

    /**
     * 在独立事务中批量执行
     */
    public static UpgradeResult excuteSqlBatch(String algoKey, String sql, DBRoute route, List<Object[]> params) {
        // requiresNew runs the batch apart from any outer transaction. markRollback undoes it on
        // failure, and closing the handle ends the transaction either way.
        try (TXHandle txHandle = TX.requiresNew()) {
            UpgradeResult result = excuteSqlBatchNoTransaction(sql, route, params);
            if (!result.isSuccess()) {
                txHandle.markRollback();
            }
            return result;
        }
    }

    public static UpgradeResult excuteSqlBatchNoTransaction(String sql, DBRoute route, List<Object[]> params) {
        UpgradeResult result = new UpgradeResult();
        try {
            // All parameter rows run as one batch. Any exception marks the result failed, with the
            // stack trace as its message.
            DB.executeBatch(route, sql, params);
        } catch (Exception e) {
            buildResult(result, Boolean.FALSE, ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    public static UpgradeResult updateBySqlBuild(DBRoute route, SqlBuilder sql) {
        UpgradeResult result = new UpgradeResult();
        try {
            // The number of updated rows is discarded.
            DB.update(route, sql);
        } catch (Exception e) {
            buildResult(result, Boolean.FALSE, ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    public static UpgradeResult buildResult(UpgradeResult result, Boolean success, String message) {
        result.setSuccess(success);
        result.setErrorInfo(message);
        // Only failures are logged, at error level.
        if (!success) {
            logger.error(message);
        }
        return result;
    }
}
