/*
 * Refreshes the multi-language data of the name field for fifteen quality base-data entities
 * through GLDataServiceHelper.repairData. The work runs once as a named background task, so the
 * upgrade hook returns an empty result immediately. The entities are repaired in the listed order.
 * The first exception stops the remaining entities and is only logged.
 */
package kd.qmc.qcbd.mservice.upgrade;

import java.util.ArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * 刷质量管理基础数据的多语言数据
 */
public class MultiLanguageRepairServiceImpl implements IUpgradeService {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(MultiLanguageRepairServiceImpl.class);
    
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The fixed key given to executeOnce names the task, and none of the hook's parameters,
        // including dbKey, are used.
        ThreadPools.executeOnce("MultiLanguageRepairServiceImpl", () -> {
            try {
                // One list holding only "name" is reused for every entity, so each repair covers
                // just that field.
                ArrayList<String> repairFieldList = new ArrayList<String>(1);
                repairFieldList.add("name");
                GLDataServiceHelper.repairData("qcbd_authorize_object", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_improveway", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_inspectconclusion", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_inspectionitems", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_inspectionitemsgrp", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_inspectpro", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_invimpschem", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_qcteammanage", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_sampplangroup", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_sampscheme", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_seriouslevel", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_serious_evascheme", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_suspicious", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_sysconfig", repairFieldList);
                GLDataServiceHelper.repairData("qcbd_transactype", repairFieldList);
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });
        // The result carries no status, so a failure inside the task shows up only in the log.
        return new UpgradeResult();
    }
}
