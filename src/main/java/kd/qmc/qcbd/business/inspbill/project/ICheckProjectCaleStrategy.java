package kd.qmc.qcbd.business.inspbill.project;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

/**
 * 检验项目判定策略
 */
public interface ICheckProjectCaleStrategy {

    /**
     * @return Y 合格，N 不合格
     */
    String judgmentResultMain(CheckProjectCaleModel model);
}
