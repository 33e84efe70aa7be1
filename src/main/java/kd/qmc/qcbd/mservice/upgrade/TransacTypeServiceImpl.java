/*
 * Fills in the transaction type (ftransactypeid) on quality bills whose value is still 0 during
 * upgrade, and copies the same id onto the matching rows of the app's inspection result table.
 * Bills are read in pages of up to 100000 and split into chunks of 5000. Within a chunk they are
 * grouped by inspection-flow flag, organization and business type. Each group gets a transaction
 * type found by business type, flow flag and the org's inspection-item-mode parameter, or one
 * created along with its group and dimensions. The three entry points differ only in which
 * entities or bill ids they pass to repairDataSingleBill, and the two bulk ones record the
 * "transactype_updata" status as "1" when the repair succeeds.
 */
package kd.qmc.qcbd.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.repairtool.DataRepairUpgradeHelper;
import kd.qmc.qcbd.common.util.AverageAssignUtil;
import kd.qmc.qcbd.common.util.ParameterUtil;
import kd.qmc.qcbd.common.util.UpgradeSqlUtil;

/**
 * Upgrade service entry points: asynchronous repair chosen by SQL file name, a full standard run
 * over four apps, and a run limited to given bill ids.
 */
public class TransacTypeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TransacTypeServiceImpl.class);
    /**
     * Every query, update and insert in this class runs on the "qmc" route, including the t_qcbd_*
     * transaction type tables.
     */
    private static final DBRoute dbRoute = new DBRoute("qmc");
    /**
     * Business type ids for which getTransacTypeId never auto-creates a transaction type; a
     * missing match for them yields 0.
     */
    private static final Long[] stdBiztypeArr = new Long[] {959929179238017024L, 959929527046481920L, 960041773667747840L,
        960042738642880512L, 960042976074041344L, 1377522299225319424L, 1408539848628799488L, 1157790804945938432L,
        1157791038325170176L, 1176040910430171136L};
    /**
     * Dimension base data ids written to t_qcbd_tra_mulpmd for a newly created transaction type;
     * autoCreateDimens picks one of these four arrays from the business type's category in the QMC
     * system properties.
     */
    private static final Long[] DIMENIDS_WITHSUP =
        new Long[] {1615104834913007616L, 1599303399160004608L, 1599887438686307328L};
    private static final Long[] DIMENIDS_QROUTE =
        new Long[] {1615104834913007616L, 1599908243205898240L, 1599908442980597760L, 1599908959274254336L};
    private static final Long[] DIMENIDS_MAT = new Long[] {1615104834913007616L, 1599303399160004608L};
    private static final Long[] DIMENIDS_QROUTEWITHMAT_E =
        new Long[] {1615104834913007616L, 1599908243205898240L, 1599908442980597760L, 1599908959274254336L,
            1599303399160004608L};

    /**
     * The repair is handed to ThreadPools.executeOnce under the class name, and the method returns
     * a fresh UpgradeResult whatever the repair's outcome; success or failure only reaches the log
     * and the status flag.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String qmcRouteKey,
        String sqlFileName) {
        String className = this.getClass().getName();
        ThreadPools.executeOnce(className, () -> {
            UpgradeResult result = new UpgradeResult();
            try {
                // For a new customer there is no old data to repair, so the status is marked done
                // at once and nothing is scanned.
                boolean newCustomer = UpgradeSqlUtil.isNewCustomer(this.getClass().getName());
                if (newCustomer) {
                    DataRepairUpgradeHelper.updateDataStatusByDb("transactype_updata", "1");
                    return;
                }
                // The SQL file name decides which app's entities are repaired; "_qcbd_" maps to
                // the example entities and the others to their own app's bills. A name matching
                // none of them leaves result as constructed.
                if (sqlFileName.contains("_qcbd_")) {
                    result = repairDataSingleApp(
                        new String[] {"qcp_inspecapbill_example", "qcp_inspecpbill_example", "qcp_baddealpbill_example",
                            "qcbd_joininspect_example"},
                        null);
                } else if (sqlFileName.contains("_qcp_")) {
                    result = repairDataSingleApp(new String[] {"qcp_inspecapply", "qcp_incominginspct", "qcp_baddeal",
                        "qcp_joininspect", "qcp_taiguinspct"}, null);
                } else if (sqlFileName.contains("_qcpp_")) {
                    result = repairDataSingleApp(new String[] {"qcpp_manuinspecapply", "qcpp_manuinspec",
                        "qcpp_manubaddeal", "qcpp_joininspect"}, null);
                } else if (sqlFileName.contains("_qcas_")) {
                    result = repairDataSingleApp(new String[] {"qcas_inspecapply", "qcas_saleinspec", "qcas_salebaddeal",
                        "qcas_joininspect"}, null);
                } else if (sqlFileName.contains("_qcnp_")) {
                    result = repairDataSingleApp(new String[] {"qcnp_inspecapply", "qcnp_invbalinspec",
                        "qcnp_invbalbaddeal", "qcnp_joininspect"}, null);
                }
                // The status flag is written only after a successful run, so a failed run can be
                // picked up again later.
                if (result.isSuccess()) {
                    DataRepairUpgradeHelper.updateDataStatusByDb("transactype_updata", "1");
                }
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));

            } finally {
                // Logs the outcome as "success：error info", also after an exception, which leaves
                // the last assigned result in place.
                logger.info(result.isSuccess() + "：" + result.getErrorInfo());
            }
        });
        return new UpgradeResult();
    }

    /**
     * 标准版执行
     */
    @Override
    public UpgradeResult executeStd() {
        // Repairs the qcp, qcpp, qcas and qcnp bills one app after another; a failure in one app
        // does not stop the later ones, and their error texts are joined in order.
        UpgradeResult result = new UpgradeResult();
        StringBuilder errMsg = new StringBuilder();
        UpgradeResult resultQcp = repairDataSingleApp(new String[] {"qcp_inspecapply", "qcp_incominginspct",
            "qcp_baddeal", "qcp_joininspect", "qcp_taiguinspct"}, null);
        if (!resultQcp.isSuccess()) {
            errMsg.append(resultQcp.getErrorInfo());
        }
        UpgradeResult resultQcpp = repairDataSingleApp(new String[] {"qcpp_manuinspecapply", "qcpp_manuinspec",
            "qcpp_manubaddeal", "qcpp_joininspect"}, null);
        if (!resultQcpp.isSuccess()) {
            errMsg.append(resultQcpp.getErrorInfo());
        }
        UpgradeResult resultQcas = repairDataSingleApp(new String[] {"qcas_inspecapply", "qcas_saleinspec",
            "qcas_salebaddeal", "qcas_joininspect"}, null);
        if (!resultQcas.isSuccess()) {
            errMsg.append(resultQcas.getErrorInfo());
        }
        UpgradeResult resultQcnp = repairDataSingleApp(new String[] {"qcnp_inspecapply", "qcnp_invbalinspec",
            "qcnp_invbalbaddeal", "qcnp_joininspect"}, null);
        if (!resultQcnp.isSuccess()) {
            errMsg.append(resultQcnp.getErrorInfo());
        }
        // The status flag is set only when all four apps succeeded; otherwise the joined messages
        // become the failure info.
        if (StringUtils.isNotBlank(errMsg)) {
            result.setSuccess(false);
            result.setErrorInfo(errMsg.toString());
        } else {
            DataRepairUpgradeHelper.updateDataStatusByDb("transactype_updata", "1");
        }
        return result;
    }

    /**
     * Repairs only the listed bills of one entity; a null params map returns a default result
     * without touching data.
     */
    @Override
    public UpgradeResult executeAccurate(Map<String, Object> params) {
        UpgradeResult result = new UpgradeResult();
        if (Objects.nonNull(params)) {
            // "dataid_tag" holds comma-separated bill ids, e.g. "101,102" gives [101, 102]; a
            // non-numeric part throws NumberFormatException.
            Long[] dataIdArray =
                Arrays.stream(params.get("dataid_tag").toString().split(",")).map(Long::valueOf).toArray(Long[]::new);
            String entityName = params.get("entryobjectid").toString();
            result = repairDataSingleBill(entityName, null, dataIdArray);
        }
        return result;
    }

    /**
     * Repairs each entity in turn, continuing after failures; biztypeIdArr limits the bills by
     * business type when not null.
     */
    private UpgradeResult repairDataSingleApp(String[] entityArr, Object[] biztypeIdArr) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder errMsg = new StringBuilder();
        for (String entity : entityArr) {
            logger.info(entity + "repari start；");
            result = repairDataSingleBill(entity, biztypeIdArr, null);
            if (!result.isSuccess()) {
                errMsg.append(entity);
                errMsg.append(" exeute fail:");
                errMsg.append(result.getErrorInfo());
                errMsg.append("\r\n");
                logger.error(errMsg.toString());
            }
            logger.info(entity + "repari end；");
        }
        // When any entity failed, the last result is turned into a failure carrying all entity
        // errors, one per line; otherwise the last entity's result is returned as is.
        if (StringUtils.isNotBlank(errMsg)) {
            result.setSuccess(false);
            result.setErrorInfo(errMsg.toString());
        }
        return result;
    }

    /**
     * 核心逻辑处理方法
     */
    public UpgradeResult repairDataSingleBill(String entityName, Object[] bizTypeIds, Long[] dataIdArray) {
        // Checks the bill table and its ftransactypeid column first and fails with a localized
        // message if either is absent, then repairs page by page until nothing is left to do. The
        // three caches live only for this call, so each entity run queries parameters and
        // transaction types anew.
        UpgradeResult result = new UpgradeResult();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        String tableName = mainEntityType.getAlias();
        String appNumber = mainEntityType.getBizAppNumber();
        // The table name is the entity's alias; the bill table must sit on the qmc route for the
        // repair to run.
        if (!DB.exitsTable(dbRoute, tableName)) {
            String errMsg = String.format(
                ResManager.loadKDString("表名%s不存在。", "TransacTypeServiceImpl_0", "qmc-qcbd-mservice"),
                tableName);
            return UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
        }

        List<String> columnNames = DB.getColumnNames(dbRoute, tableName);
        if (!containsFieldIgnoreCase(columnNames, "ftransactypeid")) {
            String errMsg = String.format(
                ResManager.loadKDString("表%s字段ftransactypeid不存在。", "TransacTypeServiceImpl_1", "qmc-qcbd-mservice"),
                tableName);
            return UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
        }
        // 检验流程标记字段不是所有单据都有
        boolean hasJoinField = containsFieldIgnoreCase(columnNames, "fjoininspectflag");
        // Older tables name the business type column fbiztype, so the column actually present is
        // used in every select and grouping below.
        String biztypeField =
            containsFieldIgnoreCase(columnNames, "fbiztypeid") ? "fbiztypeid" : "fbiztype";

        // Keyed by app number plus org id, holding whether inspection item mode is on for that
        // org.
        Map<String, Boolean> cacheMap = new HashMap<>(16);
        boolean excuteStatus = true;
        // Keyed by "bizTypeId_joinFlag_itemModFlag", holding the transaction type id found or
        // created, 0 included.
        Map<String, Long> transacTypeIdCacheMap = new HashMap<>(16);
        // Business type id to transaction type group id, so a group is looked up or created once
        // per business type.
        Map<Long, Long> biztypeTraGrpCacheMap = new HashMap<>(16);
        // Each query selects only rows with ftransactypeid = 0, so every pass picks up the rows
        // not yet updated; a page shorter than 100000 ends the loop after it is processed, and so
        // does a page in which no bill got a type, since the same bills would be selected again.
        while (excuteStatus) {
            DynamicObjectCollection bills = getRepairBills(bizTypeIds, tableName, hasJoinField, biztypeField, dataIdArray);
            // An empty page ends the repair; on the first pass this returns the default result,
            // later it returns the last group's successful result.
            if (bills.size() <= 0L) {
                return result;
            }
            if (100000 > bills.size()) {
                excuteStatus = false;
            }
            // Chunks of at most 5000 bills keep the IN lists of the join-flag lookups and updates
            // bounded.
            List<List<DynamicObject>> assignList = AverageAssignUtil.getAssignListByMaxSize(bills, 5000);
            boolean repaired = false;
            for (List<DynamicObject> onceRepairBills : assignList) {
                // Without a fjoininspectflag column the select returns the constant '1';
                // setJoinFlag replaces it from the source bills when the entity has a material
                // entry.
                if (!hasJoinField) {
                    setJoinFlag(mainEntityType, onceRepairBills);
                }
                // 单据分录按：检验流程_组织_业务类型进行分类
                Map<Object, List<DynamicObject>> orgGroupMap =
                    onceRepairBills.stream().collect(Collectors.groupingBy((o) -> {
                        // Group key, e.g. flag 1, org 100, business type 200 gives "1_100_200";
                        // all bills in a group share one transaction type.
                        return o.getInt("fjoininspectflag") + "_" + o.getLong("forgid") + "_"
                            + o.getLong(biztypeField);
                    }));
                for (Map.Entry<Object, List<DynamicObject>> groupEntry : orgGroupMap.entrySet()) {
                    List<DynamicObject> dyoList = groupEntry.getValue();
                    DynamicObject afterGroupDyo = dyoList.get(0);
                    long bizTypeId = afterGroupDyo.getLong(biztypeField);
                    long orgId = afterGroupDyo.getLong("forgid");
                    // Reads the app parameter only on the first sight of this app and org.
                    cacheIsInspItemMod(cacheMap, appNumber, orgId);
                    // 检验项目模式：是1 否0
                    String inspitemmodflg = cacheMap.get(appNumber + orgId) ? "1" : "0";
                    // Any flag value other than 1, such as 0 or a missing source flag, counts as
                    // not in inspection flow.
                    String joininspectflag = afterGroupDyo.getInt("fjoininspectflag") == 1 ? "1" : "0";
                    SqlBuilder updateSql = new SqlBuilder();
                    updateSql.append(String.format("update %s", tableName));
                    // 处理交易类型
                    Long transacTypeId =
                        getTransacTypeId(transacTypeIdCacheMap, biztypeTraGrpCacheMap, bizTypeId, joininspectflag, inspitemmodflg);
                    // transacTypeId is 0 for a standard business type without a matching type. For
                    // any other business type, 0 means the type could not be created.
                    if (transacTypeId == 0L && !ArrayUtils.contains(stdBiztypeArr, bizTypeId)) {
                        String errMsg = String.format(ResManager.loadKDString("业务类型%s自动创建交易类型失败。",
                            "TransacTypeServiceImpl_2", "qmc-qcbd-mservice"), bizTypeId);
                        return UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
                    }
                    // A page counts as progress only if at least one group received a non-zero
                    // type.
                    repaired |= transacTypeId != 0L;
                    updateSql.append(" set ftransactypeid = ? where", transacTypeId);
                    // The same bill ids drive both updates: fid in the bill table and fassbillid
                    // in the result table.
                    List<Object> fids = dyoList.stream().map(o -> o.getLong("fid")).collect(Collectors.toList());
                    updateSql.appendIn("fid", fids);
                    // The bill update and the inspection result update share one new transaction,
                    // so a failure in either rolls both back for this group and ends the repair of
                    // this entity with that failure.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try {
                            result = UpgradeSqlUtil.updateBySqlBuild(dbRoute, updateSql);
                            if (!result.isSuccess()) {
                                // Returning here still runs the finally below, which sees the
                                // failed result and marks the transaction for rollback.
                                return result;
                            }
                            // 修改检验结果
                            result = repairInspResultByEntity(appNumber, entityName, fids, transacTypeId);
                        } finally {
                            // Stopping the loop and rolling back together means neither table is
                            // left with only half of the group updated.
                            if (!result.isSuccess()) {
                                excuteStatus = false;
                                txHandle.markRollback();
                            }
                        }
                    }
                    if (!result.isSuccess()) {
                        return result;
                    }
                }
            }
            // If every group resolved to 0, which is possible only for standard business types,
            // the next query would return the same bills, so the loop stops.
            if (!repaired) {
                excuteStatus = false;
            }
        }
        return result;
    }

    /**
     * 根据实体更新检验结果的交易类型
     */
    private UpgradeResult repairInspResultByEntity(String appNumber, String entityName, List<Object> fids,
        Long transacTypeId) {
        // Updates the result table of the bill's own app; a missing table or column is reported as
        // a failure, which rolls back the bill update made in the same transaction.
        UpgradeResult result = new UpgradeResult();
        // Built from the app number, e.g. "qcp" gives "t_qcp_inspresult".
        String resultTableName = "t_" + appNumber + "_inspresult";
        if (!DB.exitsTable(dbRoute, resultTableName)) {
            String errMsg = String.format(
                ResManager.loadKDString("表名%s不存在。", "TransacTypeServiceImpl_0", "qmc-qcbd-mservice"),
                resultTableName);
            return UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
        }
        List<String> columnNames = DB.getColumnNames(dbRoute, resultTableName);
        if (!containsFieldIgnoreCase(columnNames, "ftransactypeid")) {
            String errMsg = String.format(
                ResManager.loadKDString("表%s字段ftransactypeid不存在。", "TransacTypeServiceImpl_1", "qmc-qcbd-mservice"),
                resultTableName);
            return UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
        }

        SqlBuilder updateSql = new SqlBuilder();
        updateSql.append(
            String.format("update %s a set ftransactypeid = ? where fassentitynumberid = ? and", resultTableName),
            transacTypeId, entityName);
        // Bill ids are compared as strings here, so each Long is converted with toString before
        // going into the IN list.
        updateSql.appendIn("a.fassbillid", fids.stream().map(o -> o.toString()).toArray());

        return UpgradeSqlUtil.updateBySqlBuild(dbRoute, updateSql);
    }

    /**
     * 获取交易类型为0的单据
     */
    private DynamicObjectCollection getRepairBills(Object[] bizTypeIds, String tableName, boolean hasJoinField,
        String biztypeField, Long[] dataIdArray) {

        // At most 100000 rows per query; because only rows still at 0 are selected, repeated calls
        // walk through the rest of the table.
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append("select top 100000 fid,forgid,");
        selectSql.append(biztypeField);
        if (hasJoinField) {
            // 是否检验流程（0代表否，1代表是）
            selectSql
                .append(String.format(",fjoininspectflag from %s where ftransactypeid = 0 and", tableName));
        } else {
            // The constant '1' stands in for the flag when the table lacks the column, so later
            // code can read fjoininspectflag from every row.
            selectSql.append(String.format(",'1' fjoininspectflag from %s where ftransactypeid = 0 and", tableName));
        }
        // Filter priority: explicit bill ids first, then business type ids, and otherwise every
        // bill with a non-zero business type, so bills without one are never repaired.
        if (!ArrayUtils.isEmpty(dataIdArray)) {
            selectSql.appendIn("fid", dataIdArray);
        } else if (Objects.nonNull(bizTypeIds)) {
            selectSql.appendIn(biztypeField, bizTypeIds);
        } else {
            selectSql.append(biztypeField + "!=0");
        }
        DataSet rows = DB.queryDataSet(this.getClass().getName(), dbRoute, selectSql);
        // The data set is turned into plain objects and closed, so the bills can be modified and
        // kept after the query ends.
        DynamicObjectCollection bills = new ORMImpl().toPlainDynamicObjectCollection(rows);
        rows.close();
        return bills;
    }

    /**
     * 设置检验流程标记
     */
    private void setJoinFlag(MainEntityType mainEntityType, List<DynamicObject> bills) {
        // Entities without a material entry keep the flag value from the select; only those with
        // one get the flag from their source bills.
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        if (allEntities.containsKey("materialentry")) {
            List<Object> billPks = bills.stream().map(o -> o.get("fid")).collect(Collectors.toList());
            // 物料明细
            String matTable = allEntities.get("materialentry").getAlias();
            SqlBuilder getSrcTableSql = new SqlBuilder();
            // Collects the distinct source entity names of the chunk's material rows; blank names
            // are skipped, so entries without a source add no lookup.
            getSrcTableSql.append(String.format("select fsrcbillentity from %s where", matTable));
            getSrcTableSql.appendIn("fid", billPks);
            DataSet srcEntityRows =
                DB.queryDataSet(this.getClass().getName(), dbRoute, getSrcTableSql);
            Set<String> srcEntitySet = new HashSet<>(16);
            for (Row srcEntityRow : srcEntityRows) {
                String srcEntity = srcEntityRow.getString("fsrcbillentity");
                if (StringUtils.isNotBlank(srcEntity)) {
                    srcEntitySet.add(srcEntity);
                }
            }
            srcEntityRows.close();
            // Bill id to the source bill's inspection flow flag, filled across all source
            // entities.
            Map<Object, Integer> badBillFidJoinFlagMap = new HashMap<>(16);
            for (String srcEntity : srcEntitySet) {
                String srcTableName = MetadataServiceHelper.getDataEntityType(srcEntity).getAlias();
                // Sources are read one entity at a time; when a bill links to several, a later
                // entity's flag overwrites the earlier one.
                buildBadFidJoinFlagMap(billPks, matTable, badBillFidJoinFlagMap, srcTableName);
            }
            for (DynamicObject bill : bills) {
                //检验流程的单据标记未维护的默认为否
                Integer joinFlag = badBillFidJoinFlagMap.get(bill.get("fid"));
                bill.set("fjoininspectflag", Objects.isNull(joinFlag) ? 0 : joinFlag);
            }
        }
    }

    /**
     * Joins material rows to the source table on fsrcbillid and records each bill's source flow
     * flag; a source table without fjoininspectflag is skipped and leaves its bills at the default
     * 0.
     */
    private void buildBadFidJoinFlagMap(List<Object> billPks, String matTable,
        Map<Object, Integer> badBillFidJoinFlagMap, String srcTableName) {
        if (!containsFieldIgnoreCase(DB.getColumnNames(dbRoute, srcTableName),
            "fjoininspectflag")) {
            return;
        }
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append(
            String.format("select bad.fid fid,insp.fjoininspectflag fjoininspectflag from %s bad,", matTable));
        selectSql.append(String.format("%s insp where bad.fsrcbillid = insp.fid and", srcTableName));
        selectSql.appendIn("bad.fid", billPks);
        DataSet badRows = DB.queryDataSet(this.getClass().getName(), dbRoute, selectSql);
        DynamicObjectCollection badBills = new ORMImpl().toPlainDynamicObjectCollection(badRows);
        badRows.close();
        // A bill with several material rows appears once per row; the merge function keeps the
        // first flag seen instead of throwing on the duplicate key.
        badBillFidJoinFlagMap.putAll(badBills.stream().collect(
            Collectors.toMap(item -> item.get("fid"), item -> item.getInt("fjoininspectflag"),
                (a, b) -> a)));
    }

    /**
     * 获取交易类型主键
     */
    private Long getTransacTypeId(Map<String, Long> transacTypeIdCacheMap, Map<Long, Long> biztypeTraGrpCacheMap,
        long bizTypeId, String joininspectflag, String inspitemmodflg) {
        // Stays 0 when no type is found and the business type is a standard one, or when creation
        // fails.
        Long transacTypeId = 0L;
        // E.g. business type 200 in inspection flow without item mode gives "200_1_0".
        String key = bizTypeId + "_" + joininspectflag + "_" + inspitemmodflg;
        Long cacheValue = transacTypeIdCacheMap.get(key);
        if (Objects.nonNull(cacheValue)) {
            transacTypeId = cacheValue;
        } else {
            SqlBuilder selectSql = new SqlBuilder();
            selectSql.append("select fid from t_qcbd_transactype where fbiztypeid = ? ", bizTypeId);
            selectSql.append(" and fjoininspectflag = ?", joininspectflag);
            selectSql.append(" and finspitemmodflg = ?;", inspitemmodflg);
            DataSet rows = DB.queryDataSet(this.getClass().getName(), dbRoute, selectSql);
            // Any matching row is taken; if several types match, which one is used depends on the
            // database's row order.
            if (rows.iterator().hasNext()) {
                transacTypeId = rows.iterator().next().getLong("fid");
            } else {
                // 标准业务类型不需要创建交易类型
                if (!ArrayUtils.contains(stdBiztypeArr, bizTypeId)) {
                    transacTypeId =
                        autoCreateTransacType(biztypeTraGrpCacheMap, bizTypeId, joininspectflag, inspitemmodflg, transacTypeId);
                }
            }
            rows.close();
            // A 0 result is cached too, so a failed creation is not retried for the same key
            // within this entity's run, and the caller reports it as a failure.
            transacTypeIdCacheMap.put(key, transacTypeId);
        }
        return transacTypeId;
    }

    /**
     * 自动创建交易类型
     */
    private Long autoCreateTransacType(Map<Long, Long> biztypeTraGrpCacheMap, long bizTypeId, String joininspectflag,
        String inspitemmodflg, Long transacTypeId) {
        // Loads every business type's number and name; the new group takes the number and the new
        // type's name starts with the name.
        Map<Long, Map<String, String>> bizTypeMap = new HashMap<>();
        String biztypeSql = "select fid,fnumber,fname from t_qcbd_biztype";
        DataSet bizTypes = DB.queryDataSet("TransacTypeServiceImpl", dbRoute, biztypeSql);
        for (Row bizType : bizTypes) {
            Map<String, String> map = new HashMap<>(2);
            map.put("number", bizType.getString("fnumber"));
            map.put("name", bizType.getString("fname"));
            bizTypeMap.put(bizType.getLong("fid"), map);
        }
        bizTypes.close();
        // Group and type inserts run in their own transaction; any exception rolls them back and
        // the method returns the transacTypeId passed in, which the caller passes as 0.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // A business type id absent from t_qcbd_biztype gives a null map here, which ends
                // in the catch below and returns 0.
                Map<String, String> bizType = bizTypeMap.get(bizTypeId);
                String number = bizType.get("number");
                String name = bizType.get("name");
                Long transacTypeGrpId = biztypeTraGrpCacheMap.get(bizTypeId);
                if (Objects.isNull(transacTypeGrpId)) {
                    SqlBuilder selectGrpSql = new SqlBuilder();
                    // A group is reused when its number equals the business type's number;
                    // otherwise one is created under that number.
                    selectGrpSql.append("select fid from t_qcbd_transactypegrp where fnumber = ?", number);
                    DataSet grpRows = DB.queryDataSet(this.getClass().getName(), dbRoute, selectGrpSql);
                    if (grpRows.iterator().hasNext()) {
                        transacTypeGrpId = grpRows.iterator().next().getLong("fid");
                    } else {
                        // 创建交易类型组
                        long id = DB.genLongId("T_QCBD_TRANSACTYPEGRP");
                        // The new id serves as FID and FMASTERID; the three %s slots carry the
                        // root org id as create, owning and using org.
                        transacTypeGrpId = id;
                        String sql = String.format(
                            "INSERT INTO T_QCBD_TRANSACTYPEGRP (FID,FNUMBER,FSTATUS,FCREATORID,FMODIFIERID,"
                                + "FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FLONGNUMBER,FLEVEL,FISLEAF,FPARENTID,FCREATEORGID,FORGID,"
                                + "FUSEORGID,FCTRLSTRATEGY,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,FTEXTFIELD) VALUES "
                                + "(?,?,'C',1,1,'1',{ts'2018-08-08 18:08:08'},{ts'2018-08-08 18:08:08'},?,?,1,'1',0,%s,%s,%s,'5',0,0,0,' ');",
                            OrgUnitServiceHelper.getRootOrgId(), OrgUnitServiceHelper.getRootOrgId(),
                            OrgUnitServiceHelper.getRootOrgId());
                        Object[] params = new Object[] {id, number, id, number};
                        DB.execute(dbRoute, sql, params);
                        String uuid = DB.genStringId("T_QCBD_TRANSACTYPEGRP_L");
                        String uuid_tw = DB.genStringId("T_QCBD_TRANSACTYPEGRP_L");
                        sql = "INSERT INTO T_QCBD_TRANSACTYPEGRP_L (FPKID,FID,FLOCALEID,FNAME,FFULLNAME) VALUES (?,?,'zh_CN',?,?);"
                            + "INSERT INTO T_QCBD_TRANSACTYPEGRP_L (FPKID,FID,FLOCALEID,FNAME,FFULLNAME) VALUES (?,?,'zh_TW',?,?);";
                        // One name row per locale, zh_CN and zh_TW, with the business type's name
                        // as both FNAME and FFULLNAME.
                        params = new Object[] {uuid, id, name, name, uuid_tw, id, name, name};
                        DB.execute(dbRoute, sql, params);
                    }
                    grpRows.close();
                    biztypeTraGrpCacheMap.put(bizTypeId, transacTypeGrpId);
                }
                // 生成交易类型
                long id = DB.genLongId("T_QCBD_TRANSACTYPE");
                // Starting at 1 means the first generated number is ZDYSW_001 when no existing
                // number ends in digits.
                long amount = 1;
                // The next sequence follows the highest ZDYSW_ number, compared as a number, e.g.
                // ZDYSW_007 gives 8 and the new number ZDYSW_008, and ZDYSW_1000 beats ZDYSW_999;
                // with no numeric one found the sequence starts at 1.
                DataSet traNumbers = DB.queryDataSet(this.getClass().getName(), dbRoute,
                    "select fnumber from T_QCBD_TRANSACTYPE where fnumber like'%ZDYSW_%' order by fnumber desc");
                for (Row traNumberRow : traNumbers) {
                    String fnumber = traNumberRow.getString("fnumber");
                    String amountStr = fnumber.substring(fnumber.lastIndexOf("_") + 1);
                    if (amountStr.matches("\\d+")) {
                        amount = Math.max(amount, Long.parseLong(amountStr) + 1);
                    }
                }
                traNumbers.close();
                // 编码格式：ZDYSW_三位序号
                String traNumber = "ZDYSW_" + getThreeNumberAmount(amount);
                // The root org id fills FORGID and FCREATEORGID; the flow and item-mode flags are
                // stored exactly as the strings used in the lookup, so the next lookup with the
                // same key finds this row.
                String sql = String.format(
                    "INSERT INTO T_QCBD_TRANSACTYPE (FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,"
                        + "FMODIFYTIME,FMASTERID,FGROUPID,FORGID,FCREATEORGID,FCTRLSTRATEGY,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,FAUDITORID,"
                        + "FAUDITDATE,FJOININSPECTFLAG,FINSPITEMMODFLG,FINSPSAMPPROJFLAG,FCKVALFLAG,FSAMPNUMRULE,FSUSPICIOUSRULE,FISPRESET,FBIZTYPEID,"
                        + "FMATCHMATTYPE,FMATCHPRIORITY,FISDEFAULT) "
                        + "VALUES (?,?,?,'C',1,1,'1',{ts'2018-08-08 18:08:08'},{ts'2018-08-08 18:08:08'},?,?,"
                        + "%s,%s,'5',0,0,0,1,{ts'2018-08-08 18:08:08'},?,?,'1','1','A',' ','0',?,'0','0','0');",
                    OrgUnitServiceHelper.getRootOrgId(), OrgUnitServiceHelper.getRootOrgId());
                // E.g. business type name "Incoming" with sequence 8 gives "Incoming_008",
                // matching the number's suffix.
                String transacTypeName = name + "_" + getThreeNumberAmount(amount);
                // The new id is also the master id, and the business type links the type back so
                // the getTransacTypeId query matches it.
                Object[] params = new Object[] {id, traNumber, transacTypeName, id, transacTypeGrpId,
                    joininspectflag, inspitemmodflg, bizTypeId};
                DB.execute(dbRoute, sql, params);
                String uuid = DB.genStringId("T_QCBD_TRANSACTYPEGRP_L");
                String uuid_tw = DB.genStringId("T_QCBD_TRANSACTYPEGRP_L");
                sql = "INSERT INTO T_QCBD_TRANSACTYPE_L (FPKID,FID,FLOCALEID,FNAME) VALUES (?,?,'zh_CN',?);"
                    + "INSERT INTO T_QCBD_TRANSACTYPE_L (FPKID,FID,FLOCALEID,FNAME) VALUES (?,?,'zh_TW',?)";
                params = new Object[] {uuid, id, transacTypeName, uuid_tw, id, transacTypeName};
                DB.execute(dbRoute, sql, params);
                // 设置维度
                autoCreateDimens(bizTypeId, id);
                // Set only after all inserts and the dimension setup returned, so any exception
                // above leaves the 0 passed in.
                transacTypeId = id;
            } catch (Exception e) {
                logger.error("execute DB fail:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                txHandle.markRollback();
            }
        }
        return transacTypeId;
    }

    /**
     * 自动设置交易类型维度
     */
    private static void autoCreateDimens(long bizTypeId, long id) {
        // Property map from a combo value to a business type id; the first entry whose value
        // equals bizTypeId decides the category, and a business type missing from it gets no
        // dimensions at all.
        Map<String, String> inspproBiztypeReflexE = ParameterUtil.getQmcSystemPropMap("insppro_biztype_reflex_E");
        Optional<Map.Entry<String, String>> bizTypeReflexOpt =
            inspproBiztypeReflexE.entrySet().stream().filter(o -> Long.parseLong(o.getValue()) == bizTypeId).findFirst();
        if (bizTypeReflexOpt.isPresent()) {
            String bizTypeProComboValue = bizTypeReflexOpt.get().getKey();
            // Stays empty when the match-type map is empty or the combo value is in none of its
            // three lists, so no rows are inserted.
            Long[] dimenIds = new Long[0];
            Map<String, String> inspectproMatchtypeE = ParameterUtil.getQmcSystemPropMap("inspectpro_matchtype_E");
            if (!CollectionUtils.isEmpty(inspectproMatchtypeE)) {
                // Each list is a comma-separated set of combo values; a missing key in the map
                // makes split throw, which the caller's catch turns into a rollback.
                String[] bizMatWithSups = inspectproMatchtypeE.get("bizMatWithSup").split(",");
                String[] bizMatNoSups = inspectproMatchtypeE.get("bizMatNoSup").split(",");
                String[] bizTecs = inspectproMatchtypeE.get("bizTec").split(",");
                if (ArrayUtils.contains(bizMatWithSups, bizTypeProComboValue)) {
                    dimenIds = DIMENIDS_WITHSUP;
                } else if (ArrayUtils.contains(bizMatNoSups, bizTypeProComboValue)) {
                    dimenIds = DIMENIDS_MAT;
                } else if (ArrayUtils.contains(bizTecs, bizTypeProComboValue)) {
                    // For this category the combo value's own dimension property is consulted: if
                    // it lists "mat", the material dimension is added to the route dimensions.
                    String inspectproDimenE =
                        ParameterUtil.getQmcSystemProp("inspectpro_dimen_E", bizTypeProComboValue);
                    if (StringUtils.isNotBlank(inspectproDimenE)
                        && ArrayUtils.contains(inspectproDimenE.split(","), "mat")) {
                        dimenIds = DIMENIDS_QROUTEWITHMAT_E;
                    } else {
                        dimenIds = DIMENIDS_QROUTE;
                    }
                }
            }
            StringBuilder insertSql = new StringBuilder();
            insertSql
                .append("insert into t_qcbd_tra_mulpmd (fpkid,fid,fbasedataid) values (?,?,?)");
            List<Object[]> paramsList = new ArrayList<>(32);
            // One generated primary key per dimension row; all rows share the new transaction type
            // id as fid.
            long[] ids = DB.genLongIds("t_qcbd_tra_mulpmd", dimenIds.length);
            for (int i = 0; i < dimenIds.length; i++) {
                Object[] param = new Object[3];
                param[0] = ids[i];
                param[1] = id;
                param[2] = dimenIds[i];
                paramsList.add(param);
            }
            // Rows are inserted only when a category matched.
            if (!CollectionUtils.isEmpty(paramsList)) {
                UpgradeSqlUtil.excuteSqlBatchNoTransaction(insertSql.toString(), dbRoute, paramsList);
            }
        }
    }

    /**
     * 是否检验项目模式
     */
    public static void cacheIsInspItemMod(Map<String, Boolean> cacheMap, String appNumber, Long orgId) {
        // Cache key is the app number followed by the org id, e.g. "qcp" and 100 give "qcp100";
        // the app id lookup runs before the cache check, on every call.
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        String key = appNumber + orgId;
        if (cacheMap.containsKey(key)) {
            return;
        }
        AppParam appParam = new AppParam(appId, orgId);
        // Only a parameter value equal to Boolean.TRUE counts as item mode; null or any other
        // value gives false.
        Boolean param = Boolean.TRUE
            .equals(SystemParamServiceHelper.loadAppParameterFromCache(appParam, "inspitemmod"));
        cacheMap.put(key, param);
    }

    /**
     * 字段是否存在，忽略大小写
     */
    private boolean containsFieldIgnoreCase(List<String> columnNames, String field) {
        // Column names returned by the database may differ in case from the names used here, so
        // matching ignores case.
        return columnNames.stream().anyMatch(o -> StringUtils.equalsIgnoreCase(o, field));
    }

    /**
     * 获取3位序号后缀
     */
    private String getThreeNumberAmount(long amount) {
        // Pads to three digits: 7 gives "007", 42 gives "042", and 1000 or more is left as is,
        // e.g. "1000".
        String amountStr;
        if (amount < 10L) {
            amountStr = "00" + amount;
        } else if (10L <= amount && amount < 100L) {
            amountStr = "0" + amount;
        } else {
            amountStr = String.valueOf(amount);
        }
        return amountStr;
    }
}
