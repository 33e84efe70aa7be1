/*
 * Holds one measured-value judgement request, as parsed from the JSON array that
 * InspectJudgeMeasureServiceImpl receives. Its fields are copied into a check model, with
 * matchflag first translated from an id to a number.
 */
package kd.qmc.qcbd.mservice.dto;

import java.math.BigDecimal;

public class JudgeMeasureReq {

    /**
     * String fields default to empty strings and ids to 0, so an omitted JSON property leaves
     * these values rather than null; the BigDecimal fields default to null.
     */
    private String projUuid = "";

    private Long sampleId = 0L;

    private String normtype = "";

    /**
     * Id of a match flag record. Only ids of records with status C and enable 1 resolve to a
     * number; any other id leaves the strategy lookup with a null flag.
     */
    private Long matchflag = 0L;

    private String specvalue = "";
    /**
     * 标准值最大
     */
    private BigDecimal topvalue;
    /**
     * 标准值最小
     */
    private BigDecimal downvalue;

    /**
     * 实测值(自由判定)
     */
    private String measuredValDeter = "";

    /**
     * 实测值(比率)
     */
    private BigDecimal measuredValRat;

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

    public String getNormtype() {
        return normtype;
    }

    public void setNormtype(String normtype) {
        this.normtype = normtype;
    }

    public Long getMatchflag() {
        return matchflag;
    }

    public void setMatchflag(Long matchflag) {
        this.matchflag = matchflag;
    }

    public String getSpecvalue() {
        return specvalue;
    }

    public void setSpecvalue(String specvalue) {
        this.specvalue = specvalue;
    }

    public BigDecimal getTopvalue() {
        return topvalue;
    }

    public void setTopvalue(BigDecimal topvalue) {
        this.topvalue = topvalue;
    }

    public BigDecimal getDownvalue() {
        return downvalue;
    }

    public void setDownvalue(BigDecimal downvalue) {
        this.downvalue = downvalue;
    }

    public String getMeasuredValDeter() {
        return measuredValDeter;
    }

    public void setMeasuredValDeter(String measuredValDeter) {
        this.measuredValDeter = measuredValDeter;
    }

    public BigDecimal getMeasuredValRat() {
        return measuredValRat;
    }

    public void setMeasuredValRat(BigDecimal measuredValRat) {
        this.measuredValRat = measuredValRat;
    }
}
