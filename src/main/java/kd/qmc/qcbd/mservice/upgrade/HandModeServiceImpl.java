/*
 * Adds missing bill-type rows to the entries of audited, enabled, non-preset qcbd_badhandmode
 * records. For each entry whose bill type is a key of the fixed map from getBillTypeReflex, it
 * appends one row for each mapped new type that the record does not yet hold, copying billform and
 * isshow from the source entry. It returns early when no entity object named qcbd_badhandmode is
 * registered or when UpgradeSqlUtil reports a new customer. Otherwise it edits the loaded records
 * in memory, saves them all at once, and records the outcome under "handmode_updata": "1" after
 * the save, "2" on any exception.
 */
package kd.qmc.qcbd.mservice.upgrade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.repairtool.DataRepairUpgradeHelper;
import kd.qmc.qcbd.common.util.UpgradeSqlUtil;

/**
 * 不良处理方式分录中按单据类型映射补齐新的单据类型行
 */
public class HandModeServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(HandModeServiceImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String qmcRouteKey,
			String sqlFileName) {
		// The version, iteration, route and file arguments are ignored; every call runs the same
		// repair.
		return repaireHandmode();
	}

	public UpgradeResult repaireHandmode() {
		UpgradeResult result = new UpgradeResult();
		try {
			QFilter filter = new QFilter("number", "=", "qcbd_badhandmode");
			boolean containEntity = QueryServiceHelper.exists("bos_entityobject",
					new QFilter[] { filter });
			if (!containEntity) {
				// The early returns skip the status update entirely, so "handmode_updata" keeps
				// whatever value it had.
				return result;
			}
			boolean newCustomer = UpgradeSqlUtil.isNewCustomer(this.getClass().getName());
			if (newCustomer) {
				return result;
			}

			Map<Long, Long[]> billTypeReflex = getBillTypeReflex();
			QFilter[] filters = new QFilter("status", "=", "C")
					.and("enable", "=", "1").and("ispreset", "=", '0').toArray();
			DynamicObject[] handModeObjs = BusinessDataServiceHelper.load("qcbd_badhandmode",
					"entryentity.seq, billform,modebilltype,isshow", filters);
			logger.info("handModeObjs.length" + handModeObjs.length);
			for (DynamicObject handModeObj : handModeObjs) {
				logger.info("handModeObj.getPkValue()" + handModeObj.getPkValue());
				DynamicObjectCollection entryentity = handModeObj
						.getDynamicObjectCollection("entryentity");
				// The loop walks this snapshot, so rows appended to entryentity below are not
				// themselves expanded by this loop.
				List<DynamicObject> tempList = new LinkedList<>(entryentity);
				logger.info("tempList" + tempList);
				// These are the bill types already present in this record; rows are only added for
				// mapped types missing from it.
				Set<Long> billTypeIdSet = tempList.stream()
						.filter(x -> null != x.getDynamicObject("modebilltype"))
						.map(x -> x.getDynamicObject("modebilltype").getLong("id"))
						.collect(Collectors.toSet());
				logger.info("billTypeIdSet" + billTypeIdSet);
				for (DynamicObject tempObj : tempList) {
					DynamicObject billTypeObj = tempObj.getDynamicObject("modebilltype");
					if (null == billTypeObj) {
						continue;
					}
					logger.info("billTypeObj" + billTypeObj.getPkValue());
					Long billTypeId = billTypeObj.getLong("id");
					logger.info("billTypeId" + billTypeId);
					if (!billTypeReflex.containsKey(billTypeId)) {
						continue;
					}
					logger.info("billTypeReflex" + billTypeReflex);
					DynamicObject billform = tempObj.getDynamicObject("billform");
					Boolean isshow = tempObj.getBoolean("isshow");

					Long[] reflexBillTypeIds = billTypeReflex.get(billTypeId);
					// Example: an entry with key 980217244858723328 maps to three new ids; if the
					// record already holds one of them, only the other two rows are added.
					Set<Long> newBillTypeIdSet = Arrays.stream(reflexBillTypeIds)
							.filter(x -> !billTypeIdSet.contains(x)).collect(Collectors.toSet());
					logger.info("newBillTypeIdSet" + newBillTypeIdSet);
					for (Long billTypeIdTemp : newBillTypeIdSet) {
						logger.info("billTypeIdTemp" + billTypeIdTemp);
						DynamicObject rowTemp = entryentity.addNew();
						// addNew has already grown the collection, so with 3 existing rows the new
						// row gets seq 4.
						rowTemp.set("seq", entryentity.size());
						rowTemp.set("modebilltype", billTypeIdTemp);
						rowTemp.set("billform", billform);
						rowTemp.set("isshow", isshow);
						// Recording the added type stops a second source entry that maps to the
						// same new type from adding it again.
						billTypeIdSet.add(billTypeIdTemp);
					}
				}
			}
			// Every loaded record is saved, including ones that got no new rows.
			SaveServiceHelper.save(handModeObjs);
		} catch (Exception e) {
			String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error(errMsg);
			// A failure at any point, including the save, marks the repair as "2"; the caller
			// still receives a result that was never marked failed.
			DataRepairUpgradeHelper.updateDataStatusByDb("handmode_updata", "2");
			return result;
		}
		// 成功
		DataRepairUpgradeHelper.updateDataStatusByDb("handmode_updata", "1");
		return result;
	}

	/**
	 * InspectType 单据类型1.0 单据类型2.0 的映射关系
	 * */
	private Map<Long, Long[]> getBillTypeReflex() {
		// Keys are old bill type ids and values are the new ids that an old type expands into; one
		// key maps to three new ids.
		Map<Long, Long[]> billTypeReflex = new HashMap<>(16);
		// 采购检验 -> 采购送检单
		Long[] idArrQcp = { 1570894272322863104L };
		billTypeReflex.put(954855398727483392L, idArrQcp);
		// 生产检验 -> 生产过程检验单、生产过程出库检验单、生产过程入库检验单
		Long[] idArrQcpp = { 1570897606375113728L, 1570902839465608192L, 1570904348945285120L };
		billTypeReflex.put(980217244858723328L, idArrQcpp);
		// 委外检验 -> 委外送检单
		Long[] idArrQcas = { 1570905273999032320L };
		billTypeReflex.put(1157799514862828544L, idArrQcas);
		return billTypeReflex;
	}
}
