/*
 * Copies audited quality-inspection business-group templates from the qmc database into the
 * operator-group tables of the sys database, either once as a background upgrade step or on demand
 * for a given ID list. dataMigration first loads every header ID, entry ID and number/create-org
 * key already in the target tables, then handles the source IDs in batches of 100. For each batch,
 * updateSrcId writes the target ID of every header and entry into FSRCID and FSRCENTRYID in its
 * own transaction. insertIntoOrg then reads those columns back to build the inserts and presets
 * control-org use ranges. If an insert fails, the source IDs are reset to 0.
 */
package kd.qmc.qcbd.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.mservice.api.QualityOrgManualMigrationService;

import org.apache.commons.collections4.ListUtils;

/**
 * 质检业务组数据迁移，迁移已审核数据到业务组。
 */
public class QualityOrgDataMigrationServiceImpl implements IUpgradeService, QualityOrgManualMigrationService {

    private static final Log logger = LogFactory.getLog(QualityOrgDataMigrationServiceImpl.class);

    /**
     * Source template tables are read and updated through the qmc route; operator-group tables are
     * read and written through the sys route.
     */
    private static final String ROUTEKEY_QMC = "qmc";
    private static final String ROUTEKEY_SYS = "sys";

    /**
     * 每批拆分数量
     */
    private static final int count = 100;

    /**
     * Starts the migration as a one-off background task and returns at once, so the upgrade does
     * not wait for it and a failure is only logged.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce("PomProcessReportUpgradeServiceImpl", () -> {
            try {
                List<Long> qualityIdList = new ArrayList<>(16);
                // Only audited templates whose FSRCID is still 0 are picked; a failed batch is
                // reset to 0, so a later run selects it again.
                String qualityOrgSql = "SELECT FID FROM T_QCBD_QUALITYORGTPL WHERE FSTATUS = 'C' AND FSRCID = 0";
                try (DataSet qualityOrgDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(ROUTEKEY_QMC), qualityOrgSql)) {
                    qualityOrgDataSet.forEach(f -> qualityIdList.add(f.getLong("FID")));
                }
                logger.info("开始迁移数据。");
                dataMigration(qualityIdList);
                logger.info("数据迁移完成。");
            } catch (Exception e) {
                logger.error("数据迁移失败。", e);
            }
        });
        // An empty result is returned whether or not the background migration later succeeds.
        return new UpgradeResult();
    }

    /**
     * 手动迁移
     * @param qualityIdList 质检业务组信息ID
     */
    @Override
    public void migration(List<Long> qualityIdList) {
        // Exceptions are logged and rethrown, so the caller learns that the migration failed.
        try {
            logger.info("开始迁移数据。");
            dataMigration(qualityIdList);
            logger.info("数据迁移完成。");
        } catch (Exception e) {
            logger.error("数据迁移失败。", e);
            throw e;
        }
    }

    /**
     * 数据迁移
     */
    private void dataMigration(List<Long> qualityIdList) {
        // 业务组已审核ID
        HashSet<String> qualityNumOrgSet = new HashSet<>(16);
        // idSet gets every header FID already in T_BD_OPERATORGROUP, entryIdSet every entry
        // FENTRYID in T_BD_OPERATORGROUPENTRY, and qualityNumOrgSet every "number_createOrgId"
        // key.
        HashSet<Long> idSet = new HashSet<>(16);
        HashSet<Long> entryIdSet = new HashSet<>(16);
        // The target tables are read once for the whole run, not once per batch.
        getData(qualityNumOrgSet, idSet, entryIdSet);
        // 将qualityIdList分成多组，每组count个数据
        List<List<Long>> qualityIdSplitList = ListUtils.partition(qualityIdList, count);
        logger.info("质检业务组数据分组数" + qualityIdSplitList.size());
        for (List<Long> qualityIdBatchList : qualityIdSplitList) {
            // Fresh copies are passed because batchInsertData narrows the sets with retainAll;
            // passing the originals would leave later batches with only the first batch's
            // collisions.
            batchInsertData(qualityNumOrgSet, new HashSet<>(idSet), new HashSet<>(entryIdSet), qualityIdBatchList);
        }
    }

    /**
     * Migrates one batch: finds the batch's entries, works out which header and entry IDs already
     * exist in the target, writes target IDs into the source, then inserts. The steps must run in
     * this order, because the inserts read the source-ID columns that the update writes.
     */
    private void batchInsertData(HashSet<String> qualityNumOrgSet, HashSet<Long> idSet, HashSet<Long> entryIdSet, List<Long> qualityIdList) {
        HashSet<Long> qualityEntryIdSet = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Loads every entry ID under the batch's headers, whatever the entry's own state.
        sqlBuilder.append("SELECT FENTRYID FROM T_QCBD_QUALITYORGENTRY WHERE").appendIn("FID", qualityIdList.toArray());
        try (DataSet qualityEntryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(ROUTEKEY_QMC), sqlBuilder)) {
            qualityEntryDataSet.forEach(f -> qualityEntryIdSet.add(f.getLong("FENTRYID")));
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("查询质检业务组已审核分录数据失败。", "QualityOrgDataMigrationServiceImpl_1", "qmc-qcbd-mservice"), e);
        }
        logger.info("查询到质检业务组已审核分录数：" + qualityEntryIdSet.size());
        // 避免重复插入数据
        idSet.retainAll(qualityIdList);
        entryIdSet.retainAll(qualityEntryIdSet);
        // Keyed "id" and "entryId", each mapping a colliding source ID to its new target ID; it
        // stays empty if the update fails, but the rethrow stops the method before it is used.
        HashMap<String, HashMap<Long, Long>> frontBackIdMap = new HashMap<>(16);
        // Runs in its own transaction, which commits when the handle closes and so before the
        // inserts below. The inserts read FSRCID and FSRCENTRYID as target keys, so these updates
        // must be visible first. On failure the updates roll back and the error is rethrown, so
        // nothing is inserted.
        try (TXHandle h1 = TX.requiresNew()) {
            try {
                frontBackIdMap = updateSrcId(qualityIdList, idSet, qualityEntryIdSet, entryIdSet);
            } catch (Exception e) {
                h1.markRollback();
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
        logger.info("将数据插入到业务组中。");
        try {
            // qualityIdList and qualityEntryIdSet again hold every ID of the batch here, because
            // updateSrcId adds the removed ones back.
            insertIntoOrg(qualityIdList, qualityEntryIdSet, frontBackIdMap, qualityNumOrgSet);
        } catch (RuntimeException e) {
            // 插入失败时源ID复位为0，下次迁移重新选中这些数据
            SqlBuilder resetSql = new SqlBuilder();
            // The reset covers the whole batch, both colliding and non-colliding IDs; entries are
            // reset only when the batch has any, so no IN clause is built on an empty set.
            resetSql.append("UPDATE T_QCBD_QUALITYORGTPL SET FSRCID = 0 WHERE").appendIn("FID", qualityIdList.toArray());
            if (!qualityEntryIdSet.isEmpty()) {
                resetSql.append("; UPDATE T_QCBD_QUALITYORGENTRY SET FSRCENTRYID = 0 WHERE").appendIn("FENTRYID", qualityEntryIdSet.toArray());
            }
            // This runs outside the earlier transaction, whose updates were already committed.
            DB.execute(new DBRoute(ROUTEKEY_QMC), resetSql);
            throw e;
        }
        logger.info("数据插入业务组成功。");
    }

    /**
     * Builds one SQL script of inserts for headers, entries and both multilingual tables, runs it
     * on the sys route, then presets control-org use ranges for the new headers.
     */
    private void insertIntoOrg(List<Long> qualityIdList, HashSet<Long> qualityEntryIdSet, HashMap<String, HashMap<Long, Long>> frontBackIdMap, HashSet<String> qualityNumOrgSet) {
        // Only colliding IDs appear in these maps; any other ID keeps its source value in the
        // target.
        HashMap<Long, Long> idMap = frontBackIdMap.get("id");
        HashMap<Long, Long> entryIdMap = frontBackIdMap.get("entryId");
        String qualityField = "FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCREATEORGID,FORGID,FCTRLSTRATEGY,FOPERATORGROUPTYPE,FDESCRIPTION,FNAME,FSRCCREATEORGID,FSRCID";
        String orgInsertField = "FID,FNUMBER,FOPERATORGROUPTYPE,FORGID,FENABLE,FSTATUS,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FMASTERID,FCTRLSTRATEGY,FCREATEORGID,FNAME,FDESCRIPTION,FSRCCREATEORGID,FGROUPDATASHARE";
        SqlBuilder qualitySql = new SqlBuilder();
        // FSRCID is read here, after the update transaction committed, so each row already carries
        // its target ID.
        qualitySql.append(String.format("SELECT %s FROM T_QCBD_QUALITYORGTPL WHERE", qualityField)).appendIn("FID", qualityIdList.toArray());
        SqlBuilder sql = new SqlBuilder();
        try (DataSet qualityDataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute(ROUTEKEY_QMC), qualitySql)) {
            if (!qualityDataSet.isEmpty()) {
                while (qualityDataSet.hasNext()) {
                    Row row = qualityDataSet.next();
                    String number = row.getString("FNUMBER");
                    // Built the same way as the keys in getData, so the check matches numbers
                    // already used by the same create org.
                    String qualityNumOrg = row.getString("FNUMBER") + "_" + row.getLong("FCREATEORGID");
                    if (qualityNumOrgSet.contains(qualityNumOrg)) {
                        // For example, number "A01" from create org 10, when "A01_10" already
                        // exists, is inserted as "QMC_A01".
                        number = "QMC_" + number;
                    }
                    // Every statement goes into the same builder and nothing runs until the single
                    // execute call after all four reads.
                    sql.append(String.format("INSERT INTO T_BD_OPERATORGROUP (%s) VALUES", orgInsertField));
                    // FID takes FSRCID, which is either the source FID or a newly generated ID;
                    // the trailing '0' is written to FGROUPDATASHARE.
                    sql.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", new Object[]{
                            row.get("FSRCID"),
                            number,
                            row.get("FOPERATORGROUPTYPE"),
                            row.get("FORGID"),
                            row.get("FENABLE"),
                            row.get("FSTATUS"),
                            row.get("FCREATORID"),
                            row.get("FCREATETIME"),
                            row.get("FMODIFIERID"),
                            row.get("FMODIFYTIME"),
                            row.get("FMASTERID"),
                            row.get("FCTRLSTRATEGY"),
                            row.get("FCREATEORGID"),
                            row.get("FNAME"),
                            row.get("FDESCRIPTION"),
                            row.get("FSRCCREATEORGID"),
                            '0'});
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (!qualityEntryIdSet.isEmpty()) {
            String selectEntryField = "FID,FENTRYID,FSEQ,FOPERATORID,FOPERATORNUMBER,FOPERATORNAME,FOPERGRPNUMBER,FOPERGRPNAME,FOPERGRPTYPE,FINVALID,FSRCENTRYID";
            String orgInsertEntryField = "FID,FENTRYID,FSEQ,FOPERATORID,FOPERATORNUMBER,FOPERGRPNUMBER,FOPERGRPTYPE,FOPERATORNAME,FOPERGRPNAME,FINVALID,FCHARGE";
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(String.format("SELECT %s FROM T_QCBD_QUALITYORGENTRY WHERE", selectEntryField)).appendIn("FENTRYID", qualityEntryIdSet.toArray());
            try (DataSet qualityEntryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(ROUTEKEY_QMC), sqlBuilder)) {
                if (!qualityEntryDataSet.isEmpty()) {
                    while (qualityEntryDataSet.hasNext()) {
                        Row row = qualityEntryDataSet.next();
                        Object fid = row.get("FID");
                        // An entry whose header was given a new ID is attached to that new ID;
                        // otherwise it keeps its source FID.
                        if (idMap.containsKey(row.get("FID"))) {
                            fid = idMap.get(row.get("FID"));
                        }
                        sql.append(String.format("INSERT INTO T_BD_OPERATORGROUPENTRY (%s) VALUES ", orgInsertEntryField));
                        // FENTRYID comes from FSRCENTRYID, set by updateSrcId; the trailing '0'
                        // fills FCHARGE.
                        sql.append("(?,?,?,?,?,?,?,?,?,?,?);", new Object[]{
                                fid,
                                row.get("FSRCENTRYID"),
                                row.get("FSEQ"),
                                row.get("FOPERATORID"),
                                row.get("FOPERATORNUMBER"),
                                row.get("FOPERGRPNUMBER"),
                                row.get("FOPERGRPTYPE"),
                                row.get("FOPERATORNAME"),
                                row.get("FOPERGRPNAME"),
                                row.get("FINVALID"),
                                '0'});
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        String gl = "FPKID,FID,FLOCALEID,FNAME,FDESCRIPTION";
        SqlBuilder glSql = new SqlBuilder();
        glSql.append(String.format("SELECT %s FROM T_QCBD_QUALITYORGTPL_L WHERE", gl)).appendIn("FID", qualityIdList.toArray());
        try (DataSet glDataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute(ROUTEKEY_QMC), glSql)) {
            if (!glDataSet.isEmpty()) {
                // Rows are counted on a copy so glDataSet itself can still be iterated; one new
                // string key is made per row for FPKID.
                DataSet copyGLDataSet = glDataSet.copy();
                String[] glPkId = DB.genStringIds("T_BD_OPERATORGROUP_L", copyGLDataSet.count("FPKID", false));
                copyGLDataSet.close();
                // i walks the generated keys in row order, so each row gets a distinct FPKID.
                int i = 0;
                while (glDataSet.hasNext()) {
                    Row row = glDataSet.next();
                    Object fid = row.get("FID");
                    // Multilingual rows follow the same header ID mapping as the entries.
                    if (idMap.containsKey(row.get("FID"))) {
                        fid = idMap.get(row.get("FID"));
                    }
                    sql.append(String.format("INSERT INTO T_BD_OPERATORGROUP_L (%s) VALUES ", gl));
                    sql.append("(?,?,?,?,?);", new Object[]{
                            glPkId[i],
                            fid,
                            row.get("FLOCALEID"),
                            row.get("FNAME"),
                            row.get("FDESCRIPTION")});
                    i++;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (!qualityEntryIdSet.isEmpty()) {
            String entryGL = "FPKID,FENTRYID,FLOCALEID,FOPERATORNAME,FOPERGRPNAME";
            SqlBuilder entryGLSql = new SqlBuilder();
            entryGLSql.append(String.format("SELECT %s FROM T_QCBD_QUALITYORGENTRY_L WHERE", entryGL)).appendIn("FENTRYID", qualityEntryIdSet.toArray());
            try (DataSet entryGLDataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute(ROUTEKEY_QMC), entryGLSql)) {
                if (!entryGLDataSet.isEmpty()) {
                    DataSet copyEntryGLDataSet = entryGLDataSet.copy();
                    // As for the header translations, one new FPKID is generated per translation
                    // row before the rows are iterated.
                    String[] entryGLPkId = DB.genStringIds("T_BD_OPERATORGROUPENTRY_L", copyEntryGLDataSet.count("FPKID", false));
                    copyEntryGLDataSet.close();
                    int i = 0;
                    while (entryGLDataSet.hasNext()) {
                        Row row = entryGLDataSet.next();
                        Object fentryId = row.get("FENTRYID");
                        // Entry translations use entryIdMap, so they point to the entry's target
                        // FENTRYID.
                        if (entryIdMap.containsKey(row.get("FENTRYID"))) {
                            fentryId = entryIdMap.get(row.get("FENTRYID"));
                        }
                        sql.append(String.format("INSERT INTO T_BD_OPERATORGROUPENTRY_L (%s) VALUES ", entryGL));
                        sql.append("(?,?,?,?,?);", new Object[]{
                                entryGLPkId[i],
                                fentryId,
                                row.get("FLOCALEID"),
                                row.get("FOPERATORNAME"),
                                row.get("FOPERGRPNAME")});
                        i++;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // All accumulated inserts for the batch run here in one call on the sys route.
        DB.execute(new DBRoute(ROUTEKEY_SYS), sql);
        HashSet<Long> repairId = new HashSet<>(16);
        // Collects the target ID of each header: the new ID for colliding ones, otherwise the
        // source ID.
        for (Long qualityId : qualityIdList) {
            if (idMap.containsKey(qualityId)) {
                repairId.add(idMap.get(qualityId));
            } else {
                repairId.add(qualityId);
            }
        }
        // 组织修复权限
        if (!repairId.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", repairId);
            // Headers whose control strategy is "5" are left out of the use-range preset.
            qFilter.and("ctrlstrategy", "!=", "5");
            DynamicObject[] operatorGroup = BusinessDataServiceHelper.load("bd_operatorgroup", "id,ctrlstrategy,createorg", new QFilter[]{qFilter});
            String entity = "bd_operatorgroup";
            String tableName = "T_BD_OPERATORGROUP";
            Map<Long, Long> dataOrgMap = new HashMap<>(16);
            // Maps each target header ID to its create-org ID, which is the input the preset
            // helper takes.
            Arrays.stream(operatorGroup).forEach(f -> dataOrgMap.put(f.getLong("id"), f.getLong("createorg_id")));
            boolean isTreeType = false;
            // The operator-group entity is preset as a non-tree base-data type.
            BaseDataServiceHelper.presetCtrlOrgUseRangData("sys", entity, tableName, dataOrgMap, isTreeType);
        }
    }

    /**
     * 更新数据到源单据ID字段
     */
    private HashMap<String, HashMap<Long, Long>> updateSrcId(List<Long> qualityIdList, HashSet<Long> idSet, HashSet<Long> qualityEntryIdSet, HashSet<Long> entryIdSet) {
        // Sets the target IDs in the source tables. Non-colliding rows reuse their own ID through
        // one bulk update, and colliding rows each get a newly generated ID. Both lists are
        // restored before returning. The returned maps send each colliding source ID to its new
        // ID.
        HashMap<String, HashMap<Long, Long>> frontBackIdMap = new HashMap<>(16);
        HashMap<Long, Long> idMap = new HashMap<>(16);
        HashMap<Long, Long> entryIdMap = new HashMap<>(16);
        // 移除重复ID
        qualityIdList.removeAll(idSet);
        qualityEntryIdSet.removeAll(entryIdSet);
        // An empty list is skipped, so no update is issued with an empty IN clause.
        if (!qualityIdList.isEmpty()) {
            SqlBuilder qmcSql = new SqlBuilder();
            qmcSql.append("UPDATE T_QCBD_QUALITYORGTPL SET FSRCID = FID WHERE").appendIn("FID", qualityIdList.toArray());
            DB.execute(new DBRoute(ROUTEKEY_QMC), qmcSql);
        }
        if (!qualityEntryIdSet.isEmpty()) {
            SqlBuilder qmcEntrySql = new SqlBuilder();
            qmcEntrySql.append("UPDATE T_QCBD_QUALITYORGENTRY SET FSRCENTRYID = FENTRYID WHERE").appendIn("FENTRYID", qualityEntryIdSet.toArray());
            DB.execute(new DBRoute(ROUTEKEY_QMC), qmcEntrySql);
        }
        if (!idSet.isEmpty()) {
            // One new target ID is generated per colliding header, taken in the set's iteration
            // order.
            long[] newIds = DB.genLongIds("T_BD_OPERATORGROUP", idSet.size());
            List<Object[]> params = new ArrayList<>(idSet.size());
            String repetition = "UPDATE T_QCBD_QUALITYORGTPL SET FSRCID = ? WHERE FID = ?";
            int i = 0;
            // For example, with idSet {2} and a generated ID 5000, source row 2 gets FSRCID 5000
            // and idMap holds 2 → 5000.
            for (Long id : idSet) {
                params.add(new Object[]{newIds[i], id});
                // 前后ID
                idMap.put(id, newIds[i]);
                i++;
            }
            DB.executeBatch(new DBRoute(ROUTEKEY_QMC), repetition, params);
        }
        if (!entryIdSet.isEmpty()) {
            // The same renumbering is applied to colliding entries, filling entryIdMap.
            long[] newEntryIds = DB.genLongIds("T_BD_OPERATORGROUPENTRY", entryIdSet.size());
            List<Object[]> entryParams = new ArrayList<>(entryIdSet.size());
            String entryRepetition = "UPDATE T_QCBD_QUALITYORGENTRY SET FSRCENTRYID = ? WHERE FENTRYID = ?";
            int i = 0;
            for (long entryId : entryIdSet) {
                entryParams.add(new Object[]{newEntryIds[i], entryId});
                // 前后ID
                entryIdMap.put(entryId, newEntryIds[i]);
                i++;
            }
            DB.executeBatch(new DBRoute(ROUTEKEY_QMC), entryRepetition, entryParams);
        }
        // The colliding IDs are added back so insertIntoOrg covers the whole batch; they are now
        // at the end of the list.
        qualityIdList.addAll(idSet);
        qualityEntryIdSet.addAll(entryIdSet);
        frontBackIdMap.put("id", idMap);
        frontBackIdMap.put("entryId", entryIdMap);
        return frontBackIdMap;
    }

    /**
     * 获取数据
     */
    private void getData(HashSet<String> qualityNumOrgSet, HashSet<Long> idSet, HashSet<Long> entryIdSet) {
        // Reads the whole target header table on the sys route to find IDs and number/create-org
        // keys already in use.
        String orgSql = "SELECT FID,FNUMBER,FCREATEORGID FROM T_BD_OPERATORGROUP";
        try (DataSet orgDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(ROUTEKEY_SYS), orgSql)) {
            orgDataSet.forEach(f -> {
                idSet.add(f.getLong("FID"));
                // The key joins number and create-org ID with "_", for example "A01_10".
                qualityNumOrgSet.add(f.getString("FNUMBER") + "_" + f.getLong("FCREATEORGID"));
            });
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("查询业务组已审核数据失败。", "QualityOrgDataMigrationServiceImpl_2", "qmc-qcbd-mservice"), e);
        }
        String orgEntrySql = "SELECT FENTRYID FROM T_BD_OPERATORGROUPENTRY";
        try (DataSet orgEntryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(ROUTEKEY_SYS), orgEntrySql)) {
            // Every existing entry ID is kept so that a colliding source entry can be given a new
            // ID.
            orgEntryDataSet.forEach(f -> entryIdSet.add(f.getLong("FENTRYID")));
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("查询业务组分录数据失败。", "QualityOrgDataMigrationServiceImpl_3", "qmc-qcbd-mservice"), e);
        }
    }
}
