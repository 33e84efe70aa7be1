/*
 * Upserts a repair status in t_qcbd_repairstatus on the qmc route. It updates first and inserts
 * only when no row matched.
 */
package kd.qmc.qcbd.business.repairtool;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 数据修复状态（t_qcbd_repairstatus）
 */
public class DataRepairUpgradeHelper {

    /**
     * 记录指定数据修复的状态：已有则更新，否则新增
     */
    public static void updateDataStatusByDb(String key, String status) {
        DBRoute route = DBRoute.of("qmc");
        SqlBuilder updateSql = new SqlBuilder();
        updateSql.append("update t_qcbd_repairstatus set fstatus = ? where fkey = ?", status, key);
        // Zero updated rows means the key is not stored yet, so the insert adds it with the given
        // status.
        if (DB.update(route, updateSql) == 0) {
            DB.execute(route, "insert into t_qcbd_repairstatus (fkey,fstatus) values (?,?)", new Object[] {key, status});
        }
    }
}
