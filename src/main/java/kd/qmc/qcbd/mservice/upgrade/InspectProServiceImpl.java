/*
 * Repairs inspection-plan data during an upgrade by handing the work to ThreadPools.executeOnce
 * under the class name and returning a fresh, unrelated UpgradeResult. The task skips everything
 * and marks "insppro_biztype_updata" done when t_qcbd_inspectpro is missing or empty. Otherwise it
 * runs three steps in order. It rewrites fbiztypeid from the combo value using a system parameter
 * and registers those pairs in a sysconfig entry. It inserts auxiliary dimension rows for plans
 * that have none. It fills zero fstdentryid references by matching inspection-standard entries.
 * All three share one UpgradeResult that any failure marks failed, and the done flag is set only
 * when it stays successful. The two row repairs query at most 100000 rows per pass and write them
 * in non-transactional batches of 5000.
 */
package kd.qmc.qcbd.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.repairtool.DataRepairUpgradeHelper;
import kd.qmc.qcbd.common.util.AverageAssignUtil;
import kd.qmc.qcbd.common.util.ParameterUtil;
import kd.qmc.qcbd.common.util.UpgradeSqlUtil;

/**
 * 检验方案升级修补
 */
public class InspectProServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(InspectProServiceImpl.class);
	/**
	 * Every query and batch statement in this class goes through this route.
	 */
	private static final DBRoute dbRoute = new DBRoute("qmc");
	/**
	 * Each array lists the auxiliary dimension ids that getDimenIdsByBiztype assigns to a
	 * business-type group; repairDimen inserts one t_qcbd_pro_mulpmd row per id per plan.
	 */
	private static final Long[] dimenIdsWithSup = { 1615104834913007616L, 1599303399160004608L, 1599887438686307328L };
	private static final Long[] dimenIdsQroute = { 1615104834913007616L, 1599908243205898240L, 1599908442980597760L,
			1599908959274254336L };
	private static final Long[] dimenIdsMat = { 1615104834913007616L, 1599303399160004608L };
	private static final Long[] DIMENIDS_QROUTEWITHMAT_E = { 1615104834913007616L, 1599908243205898240L,
			1599908442980597760L, 1599908959274254336L, 1599303399160004608L };

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String qmcRouteKey,
			String sqlFileName) {
		String className = this.getClass().getName();
		// The returned UpgradeResult is not the one this task fills, so failures show only in the
		// log and in the status flag staying unset.
		ThreadPools.executeOnce(className, () -> {
			UpgradeResult result = new UpgradeResult();
			try {
				// 1.主表不存在或无数据时，直接标记为完成
				String tableName = "t_qcbd_inspectpro";
				boolean exitsMainTable = DB.exitsTable(dbRoute, tableName);
				// A table that exists but has no records counts as nothing to repair and is marked
				// done the same way as a missing table.
				if (!exitsMainTable
						|| !UpgradeSqlUtil.existRecord(this.getClass().getName(), dbRoute, tableName)) {
					DataRepairUpgradeHelper.updateDataStatusByDb("insppro_biztype_updata", "1");
					return;
				}
				// 2.检验方案的元数据不全部更新为E版,需手工指定这些元数据
				repairBiztypeValueExtend(result);
				// 3.根据业务类型和检验辅助维度ID，补偿辅助维度
				repairDimen(result, "", null, null);
				// 4.补偿检验方案分录的检验标准明细引用
				repairProjEntryStdid(result);
				if (result.isSuccess()) {
					DataRepairUpgradeHelper.updateDataStatusByDb("insppro_biztype_updata", "1");
				}
			} catch (Exception e) {
				// Exceptions reaching here leave the status flag unchanged; the three repair
				// methods catch their own exceptions into result instead.
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				return;
			} finally {
				// Runs on every exit, including the early return for a missing or empty table,
				// logging the shared result's state.
				logger.info(result.isSuccess() + "：" + result.getErrorInfo());
			}
		});
		return new UpgradeResult();
	}

	/**
	 * 1.检验方案的元数据不全部更新为E版,需手工指定这些元数据
	 * 
	 * @return UpgradeResult
	 */
	public UpgradeResult repairBiztypeValueExtend(UpgradeResult result) {
		try {
			// #region 更新数据库
			String updateSql = "update t_qcbd_inspectpro set fbiztypeid = ? where fbizstypeid = ?";
			List<Object[]> paramsList = new ArrayList<>(10);
			// 下拉框缓存数据准备
			List<Map<String, Object>> maps = new ArrayList<>(10);
			// 指定E版中新的单据类型
			Map<String, String> inspproBiztypeReflexE = ParameterUtil
					.getQmcSystemPropMap("insppro_biztype_reflex_E");
			for (Map.Entry<String, String> entry : inspproBiztypeReflexE.entrySet()) {
				Object[] param = new Object[2];
				Long newBizTypeId = Long.valueOf(entry.getValue());
				// 新的业务类型id
				param[0] = newBizTypeId;
				String bizTypeComboValue = entry.getKey();
				param[1] = bizTypeComboValue;
				paramsList.add(param);

				// #region 准备缓存单据类型下拉框的数据
				Map<String, Object> map = new HashMap<>(3);
				map.put("bizTypeId", newBizTypeId);
				map.put("biztypeStr", bizTypeComboValue);
				// New sysconfig entries get a single-space caption.
				map.put("biztypeName", " ");
				maps.add(map);
				// #endregion
			}
			// With an empty parameter map no update runs, but addBiztypeReflex below still loads
			// and saves the sysconfig record.
			if (!CollectionUtils.isEmpty(paramsList)) {
				UpgradeResult batchResult = UpgradeSqlUtil.excuteSqlBatchNoTransaction(updateSql, dbRoute, paramsList);
				if (!batchResult.isSuccess()) {
					UpgradeSqlUtil.buildResult(result, Boolean.FALSE, batchResult.getErrorInfo());
				}
			}

			// Runs even when the batch update failed, so the sysconfig entries can be added while
			// the table update is not.
			addBiztypeReflex(maps);
			// #endregion
		} catch (Exception e) {
			String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
		}
		return result;
	}

	/**
	 * 2.补偿检验方案 分录的检验标准明细引用
	 * 
	 * @return UpgradeResult
	 */
	public UpgradeResult repairProjEntryStdid(UpgradeResult result) {
		try {
			// 校验表名
			String projTableName = "t_qcbd_schemeproj";
			// A missing table marks the shared result failed, which keeps the status flag from
			// being set.
			if (!DB.exitsTable(dbRoute, projTableName)) {
				String errMsg = String.format(
						ResManager.loadKDString("表名%s不存在。", "InspectProServiceImpl_0",
								"qmc-qcbd-mservice"),
						projTableName);
				return UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
			}
			boolean excuteStatus = true;
			// One ORMImpl converts every query result in this method.
			ORMImpl orm = new ORMImpl();
			// A batch of fewer than 100000 rows, the query's top limit, ends the loop. A full
			// batch means more rows may remain, so the query runs again, unless it repaired
			// nothing: then the same rows would come back.
			while (excuteStatus) {
				DynamicObjectCollection repairData = getRepairData(orm);
				// 未查到任何需补偿的数据
				if (repairData.size() <= 0) {
					return result;
				}

				// 不足10万条时为最后一批
				if (100000 > repairData.size()) {
					excuteStatus = false;
				}

				DynamicObjectCollection stdEntryCollection = getStdEntryCollection(orm, repairData);
				// 循环赋值并更新问题分录
				Map<Long, List<DynamicObject>> stdEntryGroupByFid = stdEntryCollection.stream()
						.collect(Collectors.groupingBy(o -> o.getLong("fid")));

				// Example: a full batch of 100000 rows becomes 20 lists of 5000, each sent as one
				// batch statement.
				List<List<DynamicObject>> assignList = AverageAssignUtil.getAssignListByMaxSize(repairData,
						5000);

				// #region 更新数据库
				StringBuilder updateSql = new StringBuilder();
				updateSql.append("update t_qcbd_schemeproj set fstdentryid = ? where fdetailid = ?");
				List<Object[]> paramsList = null;
				boolean repaired = false;
				for (List<DynamicObject> proEntrysOnce : assignList) {
					paramsList = new ArrayList<>(32);
					for (DynamicObject proEntry : proEntrysOnce) {
						Object[] param = new Object[2];
						// A standard without detail entries gives no match, and the entry stays 0.
						List<DynamicObject> stdEntrys = stdEntryGroupByFid
								.getOrDefault(proEntry.getLong("finspectstdid"), new ArrayList<>(0));
						int seq = proEntry.getInt("fseq");
						long checkItemId = proEntry.getLong("fcheckitemsid");
						long detailId = proEntry.getLong("fdetailid");
						String checkContent = proEntry.getString("fcheckcontent");
						// 获取标准的引用分录
						Optional<DynamicObject> stdEntryOpt = stdEntrys.stream()
								.filter(o -> seq == o.getInt("fseq")
										&& checkItemId == o.getLong("fcheckitems")
										&& StringUtils.equals(checkContent,
												o.getString("fcheckcontent")))
								.findFirst();
						if (!stdEntryOpt.isPresent()) {
							stdEntryOpt = stdEntrys.stream()
									.filter(o -> checkItemId == o.getLong("fcheckitems")
											&& StringUtils.equals(checkContent,
													o.getString("fcheckcontent")))
									.findFirst();
						}
						// Unmatched rows are skipped and keep fstdentryid 0, so the next query
						// returns them again.
						if (stdEntryOpt.isPresent()) {
							param[0] = stdEntryOpt.get().getLong("fentryid");
							param[1] = detailId;
							paramsList.add(param);
						}
					}
					if (!CollectionUtils.isEmpty(paramsList)) {
						// A failed chunk marks result as failed, and a later chunk does not reset it.
						UpgradeResult batchResult = UpgradeSqlUtil.excuteSqlBatchNoTransaction(updateSql.toString(), dbRoute, paramsList);
						// Any successful chunk counts as progress; a pass where every chunk fails
						// or none has a match ends the loop.
						repaired |= batchResult.isSuccess();
						if (!batchResult.isSuccess()) {
							UpgradeSqlUtil.buildResult(result, Boolean.FALSE, batchResult.getErrorInfo());
						}
					}
					// #endregion
				}
				if (!repaired) {
					excuteStatus = false;
				}
			}
		} catch (Exception e) {
			String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
		}
		return result;
	}

	/**
	 * 3.补偿方案的辅助维度,根据业务类型对应的辅助维度进行补偿
	 * 
	 * @Param oldBiztypeId 指定时只补偿该业务类型的检验方案
	 * @Param ids 指定时只补偿这些检验方案
	 * @Param dimenIds 指定时直接使用这些辅助维度，否则按业务类型取
	 * @return UpgradeResult
	 */
	public UpgradeResult repairDimen(UpgradeResult result, String oldBiztypeId, Long[] ids, Long[] dimenIds) {
		try {
			// 校验表名
			String dimenTableName = "t_qcbd_pro_mulpmd";
			// Without the dimension table the step fails before any insert.
			if (!DB.exitsTable(dbRoute, dimenTableName)) {
				String errMsg = String.format(
						ResManager.loadKDString("表名%s不存在。", "InspectProServiceImpl_0",
								"qmc-qcbd-mservice"),
						dimenTableName);
				return UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
			}
			boolean excuteStatus = true;
			// A pass that inserts no rows ends the loop too: its plans would be selected again.
			while (excuteStatus) {
				// 根据oldBiztypeId获取需要补偿的数据
				DynamicObjectCollection repairData = getRepairDimenData(oldBiztypeId, ids);
				// 不足10万条时为最后一批
				if (100000 > repairData.size()) {
					excuteStatus = false;
				}
				List<List<DynamicObject>> assignList = AverageAssignUtil.getAssignListByMaxSize(repairData,
						5000);

				// #region 更新数据库
				StringBuilder insertSql = new StringBuilder();
				insertSql.append("insert into t_qcbd_pro_mulpmd (fpkid,fid,fbasedataid) values (?,?,?)");
				List<Object[]> paramsList = null;
				boolean repaired = false;
				for (List<DynamicObject> onceRepairBills : assignList) {
					// Each chunk starts with an empty id pool, so getPkid generates a fresh block
					// of 10000 ids on its first call in the chunk.
					List<Long> pkIdList = new ArrayList<>(10000);
					ORMImpl impl = new ORMImpl();
					paramsList = new ArrayList<>(32);
					for (DynamicObject singleBill : onceRepairBills) {
						// 1.取出该检验方案的业务类型id，用于后面配置辅助维度使用
						String biztypeId = singleBill.getString("fbizstypeid");
						// 2.取出辅助维度（若指定了就不用按规则去配）
						Long[] dimenIdSingle = null;
						// Explicit dimenIds apply the same dimensions to every selected plan;
						// otherwise each plan's business type decides.
						if (ArrayUtils.isEmpty(dimenIds)) {
							dimenIdSingle = getDimenIdsByBiztype(biztypeId);
						} else {
							dimenIdSingle = dimenIds;
						}

						// An unknown business type yields an empty array, so that plan gets no
						// rows and is selected again on the next pass.
						for (Long dimenId : dimenIdSingle) {
							Object[] param = new Object[3];
							// 取出最新的pkid
							param[0] = getPkid(pkIdList, impl);
							param[1] = singleBill.get("fid");
							param[2] = dimenId;
							paramsList.add(param);
						}
					}
					// 更新多维度
					if (!CollectionUtils.isEmpty(paramsList)) {
						UpgradeResult batchResult = UpgradeSqlUtil.excuteSqlBatchNoTransaction(insertSql.toString(), dbRoute, paramsList);
						repaired |= batchResult.isSuccess();
						if (!batchResult.isSuccess()) {
							UpgradeSqlUtil.buildResult(result, Boolean.FALSE, batchResult.getErrorInfo());
						}
					}
					// #endregion
				}
				if (!repaired) {
					excuteStatus = false;
				}
			}
		} catch (Exception e) {
			String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
		}
		return result;
	}

	private DynamicObjectCollection getRepairDimenData(String oldBiztypeId, Long[] ids) {
		// 需补偿的数据（由于补偿过程中，数据已经补偿过了，故重新执行时则自动跳过）
		SqlBuilder sql = new SqlBuilder();
		// The left join with b.fid null keeps only plans with no dimension rows, and plans with a
		// blank business type are excluded.
		sql.append("select top 100000 a.fid,a.fbizstypeid,b.fbasedataid from t_qcbd_inspectpro a "
				+ "left join t_qcbd_pro_mulpmd b on a.fid = b.fid"
				+ " where b.fid is null and a.fbizstypeid!=' '");
		// An optional filter limits the repair to one old business type.
		if (StringUtils.isNotBlank(oldBiztypeId)) {
			sql.append("and a.fbizstypeid = ?", oldBiztypeId);
		}
		// 指定了检验方案id时，只取这些方案
		if (!ArrayUtils.isEmpty(ids)) {
			// An optional filter limits the repair to the given plan ids.
			sql.appendIn("and a.fid", ids);
		}
		DataSet rows = DB.queryDataSet(this.getClass().getName(), dbRoute, sql);
		DynamicObjectCollection repairData = new ORMImpl().toPlainDynamicObjectCollection(rows);
		// The rows have already been copied into the collection, so the DataSet can be closed
		// here.
		rows.close();
		return repairData;
	}

	private DynamicObjectCollection getRepairData(ORMImpl orm) {
		// 查询需要补偿的方案数据
		SqlBuilder sql = new SqlBuilder();
		// Selects project rows whose fstdentryid is still 0, together with the standard id from
		// their plan entry.
		sql.append("select top 100000 a.finspectstdid,b.fdetailid,b.fcheckcontent,b.fcheckitemsid,b.fseq "
				+ "from t_qcbd_inspro_ent a inner join t_qcbd_schemeproj b on a.fentryid = b.fentryid where b.fstdentryid = 0;");
		DataSet rows = DB.queryDataSet(this.getClass().getName(), dbRoute, sql);
		DynamicObjectCollection repairData = orm.toPlainDynamicObjectCollection(rows);
		rows.close();
		return repairData;
	}

	private DynamicObjectCollection getStdEntryCollection(ORMImpl orm, DynamicObjectCollection repairData) {
		// 过滤去重
		Set<Long> stdIds = repairData.stream().map(o -> o.getLong("finspectstdid"))
				.collect(Collectors.toSet());
		// 查询检验标准明细数据
		SqlBuilder selectStdSql = new SqlBuilder();
		selectStdSql
				.append("select fid,fentryid,fcheckitems,fcheckcontent,fseq from t_qcbd_inspectionstdentry where");
		selectStdSql.appendIn("fid", stdIds.toArray());
		DataSet rows = DB.queryDataSet(this.getClass().getName(), dbRoute, selectStdSql);
		DynamicObjectCollection stdEntryCollection = orm.toPlainDynamicObjectCollection(rows);
		rows.close();
		return stdEntryCollection;
	}

	private Long[] getDimenIdsByBiztype(String biztypeId) {
		Map<String, String> inspectproMatchtypeE = ParameterUtil
				.getQmcSystemPropMap("inspectpro_matchtype_E");
		// When the parameter map is present, its three comma-separated lists of type codes are
		// checked first; a type in none of them falls through to the built-in switch.
		if (!CollectionUtils.isEmpty(inspectproMatchtypeE)) {
			String[] bizMatWithSups = inspectproMatchtypeE.get("bizMatWithSup").split(",");
			String[] bizMatNoSups = inspectproMatchtypeE.get("bizMatNoSup").split(",");
			String[] bizTecs = inspectproMatchtypeE.get("bizTec").split(",");
			if (ArrayUtils.contains(bizMatWithSups, biztypeId)) {
				return dimenIdsWithSup;
			} else if (ArrayUtils.contains(bizMatNoSups, biztypeId)) {
				return dimenIdsMat;
			} else if (ArrayUtils.contains(bizTecs, biztypeId)) {
				// 参数inspectpro_dimen_E中该业务类型配置了mat时使用DIMENIDS_QROUTEWITHMAT_E,否则使用dimenIdsQroute
				String inspectproDimenE = ParameterUtil.getQmcSystemProp("inspectpro_dimen_E", biztypeId);
				if (StringUtils.isNotBlank(inspectproDimenE)
						&& ArrayUtils.contains(inspectproDimenE.split(","), "mat")) {
					return DIMENIDS_QROUTEWITHMAT_E;
				} else {
					return dimenIdsQroute;
				}
			}
		}

		// Built-in grouping of business-type codes used when the parameter map is empty or does
		// not list the type.
		switch (biztypeId) {
			case "0": // 采购
			case "9": // 采购送检检验
				return dimenIdsWithSup;
			case "4": // 生产
			case "5": // 受托
			case "8": // 外协qc
				return dimenIdsQroute;
			case "1": // 受托加工发料检验
			case "2": // 受托加工退料检验
			case "3": // 委外加工发料检验
			case "6": // 委外加工退料检验
			case "7": // 受托加工带料入库检验
				return dimenIdsMat;
			default:
				// Any other code gets no dimensions.
				return new Long[] {};
		}
	}

	/**
	 * 获取PKId
	 * 
	 * @param pkIdList 预先批量生成的pkid集合，取出即移除
	 * @param orm      orm
	 * @return 下一个可用的pkid
	 */
	private static Long getPkid(List<Long> pkIdList, ORM orm) {
		// Ids are generated in blocks of 10000 and taken from the head; the first call fills the
		// list, returns the first id and leaves 9999.
		if (CollectionUtils.isEmpty(pkIdList)) {
			// 集合用完时批量生成一批pkid
			long[] pkIdArray = orm.genLongIds("qcp_inspecpbill", 10000);
			for (int i = 0; i < pkIdArray.length; i++) {
				pkIdList.add(pkIdArray[i]);
			}
		}
		Long pkId = pkIdList.get(0);
		pkIdList.remove(0);
		return pkId;
	}

	/**
	 * 补充单据类型到下拉框参数中，以备后用
	 * 
	 * @param maps
	 */
	public static void addBiztypeReflex(List<Map<String, Object>> maps) {
		// 检验方案单据类型
		DynamicObject inspproBiztypeReflex = BusinessDataServiceHelper.loadSingleFromCache(
				1597180334154288128L, "qcbd_sysconfig");
		DynamicObjectCollection reflexEntrys = inspproBiztypeReflex
				.getDynamicObjectCollection("entryentity");

		for (Map<String, Object> map : maps) {
			Long bizTypeId = (Long) map.get("bizTypeId");
			String biztypeStr = map.get("biztypeStr").toString();
			String biztypeName = map.get("biztypeName").toString();
			// Keys already present are neither duplicated nor overwritten, so a rerun adds only
			// new combo values.
			boolean noneMatch = reflexEntrys.stream()
					.noneMatch(o -> StringUtils.equals(biztypeStr, o.getString("attrkey")));
			if (noneMatch) {
				// 数据带到分录字段
				DynamicObject reflexEntry = reflexEntrys.addNew();
				// Sequence numbers here are zero-based: with two existing rows the new row gets 2.
				reflexEntry.set("seq", reflexEntrys.size() - 1);
				reflexEntry.set("attrkey", biztypeStr);
				// 值：单据类型id
				reflexEntry.set("attrvalue", bizTypeId);
				reflexEntry.set("attrvalue_tag", bizTypeId);
				// 显示值(文本)
				reflexEntry.set("attrkeycaption", biztypeName);
			}
		}
		// The record is saved even when no entry was added.
		SaveServiceHelper.save(new DynamicObject[] { inspproBiztypeReflex });
	}
}
