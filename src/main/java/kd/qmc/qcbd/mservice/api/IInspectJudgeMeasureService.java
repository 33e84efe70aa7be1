/*
 * Contract for judging measured values: one request string in, one reply string out.
 */
package kd.qmc.qcbd.mservice.api;

/**
 * 实测值判定服务
 */
public interface IInspectJudgeMeasureService {

    String judgeMeasureValResult(String reqObj);
}
