/*
 * Holds one judgement result, echoing the request's projUuid and sampleId.
 */
package kd.qmc.qcbd.mservice.dto;

public class JudgeMeasureRes {

    private String projUuid = "";

    private Long sampleId = 0L;

    /**
     * Defaults to N, but the service always overwrites it, with an empty string when no strategy
     * matches.
     */
    private String measureResult = "N";

    public String getProjUuid() {
        return projUuid;
    }

    public void setProjUuid(String projUuid) {
        this.projUuid = projUuid;
    }

    public Long getSampleId() {
        return sampleId;
    }

    public void setSampleId(Long sampleId) {
        this.sampleId = sampleId;
    }

    public String getMeasureResult() {
        return measureResult;
    }

    public void setMeasureResult(String measureResult) {
        this.measureResult = measureResult;
    }
}
